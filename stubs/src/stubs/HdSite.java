/*
 * Stand-in for 77-hd.net (WordPress catalogue, title pages, the posts endpoint) and zmdb.net (the
 * embedded player with its script#bootstrap JSON), computed from the titles below.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

final class HdSite {
  static final String BASE = "https://77-hd.net";
  static final int PAGE_SIZE = 4;

  /** slug, name, kind (genre, tv or movie). */
  static final String[][] CATEGORIES = {
      {"action", "แอคชั่น"}, {"ดูซีรี่ส์", "ดูซีรี่ส์"}, {"ดูหนัง", "ดูหนัง"}};

  /** A title: its page shows the page dates, the posts endpoint gives the GMT dates. */
  record Title(long id, String slug, String name, boolean tv, String audio, String genre,
      String published, String modified, String publishedGmt, String modifiedGmt, String description) {}

  /** In WordPress order: newest published first. */
  static final List<Title> TITLES = List.of(
      new Title(1106, "harbor-lights", "Harbor Lights (2026)", false, "พากย์ไทย", "action",
          "2026-07-20T10:00:00+07:00", "2026-07-20T10:00:00+07:00", "2026-07-20T03:00:00", "2026-07-21T03:00:00",
          "A ferry captain keeps the harbour lights burning."),
      new Title(1105, "river-kings", "River Kings (2025)", true, "พากย์ไทย ซับไทย", "action",
          "2026-07-18T10:00:00+07:00", "2026-07-18T10:00:00+07:00", "2026-07-18T03:00:00", "2026-07-25T03:00:00",
          "Two families fight over the river trade."),
      new Title(1104, "quiet-orchard", "Quiet Orchard (2024)", false, "ซับไทย", "drama",
          "2026-07-15T10:00:00+07:00", "2026-07-15T10:00:00+07:00", "2026-07-15T03:00:00", "2026-07-15T03:00:00",
          "An orchard keeper finds an old letter."),
      new Title(1103, "iron-monsoon", "Iron Monsoon (2023)", false, "พากย์ไทย", "action",
          "2026-07-10T10:00:00+07:00", "2026-07-10T10:00:00+07:00", "2026-07-10T03:00:00", "2026-07-23T03:00:00",
          "A storm traps a train in the mountains."),
      new Title(1102, "paper-moon-cafe", "Paper Moon Cafe (2022)", false, "ซับไทย", "comedy",
          "2026-07-05T10:00:00+07:00", "2026-07-05T10:00:00+07:00", "2026-07-05T03:00:00", "2026-07-05T03:00:00",
          "A cafe that opens only at night."),
      new Title(1101, "last-lantern", "Last Lantern (2021)", false, "พากย์ไทย", "drama",
          "2026-07-01T10:00:00+07:00", "2026-07-01T10:00:00+07:00", "2026-07-01T03:00:00", "2026-07-02T03:00:00",
          "The final night of a lantern festival."));

  /** Episodes of the series: season, number, title, whether it has links. */
  static final Object[][] EPISODES = {
      {2, 2, "Flood", true}, {2, 1, "Return", true}, {1, 3, "Ambush", false},
      {1, 1, "Pilot", true}, {1, 2, "Dockside", true}};

  private HdSite() {}

  static void register(Map<String, StubSites.Site> sites) {
    sites.put("77-hd.net", HdSite::site);
    sites.put("zmdb.net", HdSite::player);
  }

  static void site(StubSites.Request request) throws Exception {
    String path = request.path;
    if (path.equals("/wp-json/wp/v2/posts")) {
      posts(request);
      return;
    }
    String term = request.query.get("s");
    if (path.equals("/") || path.startsWith("/page/")) {
      int page = StubSites.page(path.substring(1));
      if (page == 0) return;
      List<Title> titles = new ArrayList<>();
      for (Title title : TITLES) {
        if (term == null || title.name.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) titles.add(title);
      }
      listing(request, titles, page, "/", term);
      return;
    }
    if (path.startsWith("/category/")) {
      String rest = path.substring("/category/".length());
      int slash = rest.indexOf('/');
      if (slash < 0) return;
      String slug = rest.substring(0, slash);
      int page = StubSites.page(rest.substring(slash + 1));
      if (page == 0) return;
      List<Title> titles = new ArrayList<>();
      for (Title title : TITLES) if (categories(title).contains(slug)) titles.add(title);
      if (!titles.isEmpty()) listing(request, titles, page, "/category/" + StubSites.encode(slug) + "/", null);
      return;
    }
    for (Title title : TITLES) {
      if (path.equals("/" + title.slug + "/")) {
        request.html(detail(title));
        return;
      }
    }
  }

  static List<String> categories(Title title) {
    return List.of(title.genre, title.tv ? "ดูซีรี่ส์" : "ดูหนัง");
  }

  static void listing(StubSites.Request request, List<Title> titles, int page, String base, String term)
      throws Exception {
    List<Title> shown = StubSites.slice(titles, page, PAGE_SIZE);
    if (shown == null) return;
    String search = term == null ? "" : "?s=" + StubSites.encode(term);
    StringBuilder html = new StringBuilder("<html><head><title>77-HD</title></head><body class=\"")
        .append(term == null ? "home" : titles.isEmpty() ? "search search-no-results" : "search search-results")
        .append("\"><ul class=\"categories\">");
    for (String[] category : CATEGORIES) {
      html.append("<li class=\"cat-item\"><a href=\"/category/").append(StubSites.encode(category[0]))
          .append("/\">").append(category[1]).append("</a></li>");
    }
    html.append("</ul>");
    if (!shown.isEmpty()) {
      html.append("<div class=\"basic-middle\"><div class=\"basic-grid-holder\">");
      for (Title title : shown) {
        html.append("<article id=\"post-").append(title.id).append("\" class=\"post type-post ")
            .append(title.tv ? "category-867" : "category-22").append("\"><div class=\"basic-grid-box\">")
            .append("<div class=\"basic-feature-img\"><a href=\"").append(BASE).append('/').append(title.slug)
            .append("/\"><img src=\"/wp-content/uploads/").append(title.slug).append(".jpg\"></a></div>")
            .append("<h3 class=\"meta-post-title\">").append(StubSites.escape(title.name)).append("</h3>")
            .append("<span class=\"meta-sound\">").append(title.audio).append("</span>")
            .append("<time itemprop=\"datePublished\" datetime=\"").append(title.published).append("\"></time>")
            .append("<time itemprop=\"dateModified\" datetime=\"").append(title.modified).append("\"></time>")
            .append("</div></article>");
      }
      html.append("</div></div>");
    } else {
      html.append("<p>ไม่พบผลการค้นหา</p>");
    }
    if (page * PAGE_SIZE < titles.size()) {
      html.append("<a class=\"next page-numbers\" href=\"").append(base).append("page/").append(page + 1)
          .append('/').append(search).append("\">ถัดไป</a>");
    }
    request.html(html.append("</body></html>").toString());
  }

  /** The WordPress posts endpoint: only the ids in include, with the GMT dates. */
  static void posts(StubSites.Request request) throws Exception {
    // With no include parameter the id list is one empty string and no post matches, so the answer
    // is an empty array, unlike the WordPress REST API, which then lists the latest posts. Each
    // post here also carries only its id and the two GMT dates.
    List<String> ids = List.of(request.query.getOrDefault("include", "").split(","));
    StringJoiner out = new StringJoiner(",", "[", "]");
    for (Title title : TITLES) {
      if (!ids.contains(Long.toString(title.id))) continue;
      out.add("{\"id\":" + title.id + ",\"date_gmt\":\"" + title.publishedGmt
          + "\",\"modified_gmt\":\"" + title.modifiedGmt + "\"}");
    }
    request.json(out.toString());
  }

  static String detail(Title title) {
    String year = title.name.replaceAll(".*\\((\\d{4})\\).*", "$1");
    StringBuilder html = new StringBuilder("<html><head>")
        .append("<meta property=\"article:published_time\" content=\"").append(title.published).append("\">")
        .append("<meta property=\"article:modified_time\" content=\"").append(title.modified).append("\">")
        .append("</head><body><div class=\"title-bar\"><h2>เรื่องย่อ : ").append(StubSites.escape(title.name))
        .append("</h2></div><div class=\"single-grid-feature-img\"><img src=\"/wp-content/uploads/")
        .append(title.slug).append(".jpg\"></div><div class=\"grid-meta-info\">")
        .append("<span class=\"info-label\">เสียง : ").append(title.audio).append("</span>");
    if (title.tv) html.append("<span class=\"info-label\">ตอนล่าสุด : Season 2</span>");
    html.append("</div><div class=\"basic-single-cat\">");
    for (String slug : categories(title)) {
      String name = slug;
      for (String[] category : CATEGORIES) if (category[0].equals(slug)) name = category[1];
      html.append("<a href=\"/category/").append(StubSites.encode(slug)).append("/\">").append(name).append("</a>");
    }
    return html.append("</div><a href=\"/years/").append(year).append("/\">").append(year).append("</a>")
        .append("<div class=\"synopsis-content\">").append(StubSites.escape(title.description)).append("</div>")
        .append("<div class=\"single-player\"><iframe src=\"https://zmdb.net/embed?id=").append(title.id)
        .append("&amp;type=").append(title.tv ? "tv" : "movie").append("\"></iframe></div></body></html>")
        .toString();
  }

  /** zmdb.net: the embed page of a title, or of one of the series' episodes. */
  static void player(StubSites.Request request) throws Exception {
    if (!request.path.equals("/embed")) return;
    Title title = null;
    for (Title candidate : TITLES) {
      if (Long.toString(candidate.id).equals(request.query.get("id"))) title = candidate;
    }
    if (title == null || !request.query.getOrDefault("type", "").equals(title.tv ? "tv" : "movie")) return;
    StringBuilder seasons = new StringBuilder();
    if (title.tv) {
      for (int season : new int[] {2, 1}) {
        StringJoiner episodes = new StringJoiner(",", "{\"seasonNumber\":" + season + ",\"episodes\":[", "]}");
        for (Object[] episode : EPISODES) {
          if ((int) episode[0] != season) continue;
          episodes.add("{\"episodeNumber\":" + episode[1] + ",\"title\":\"" + episode[2] + "\",\"hasLinks\":"
              + episode[3] + ",\"publishedAt\":\"" + title.published + "\",\"updatedAt\":\"" + title.modified + "\"}");
        }
        seasons.append(seasons.length() == 0 ? "" : ",").append(episodes);
      }
    }
    String bootstrap = "{\"content\":{\"mediaType\":\"" + (title.tv ? "tv" : "movie") + "\",\"title\":\""
        + title.name + "\",\"seasons\":[" + seasons + "]},\"query\":{\"id\":\"" + title.id + "\",\"type\":\""
        + (title.tv ? "tv" : "movie") + "\"}}";
    request.html("<html><head><script id=\"bootstrap\" type=\"application/json\">" + bootstrap
        + "</script></head><body><video src=\"/media/" + title.id + ".mp4\"></video>"
        + "<div data-player-controls><button aria-label=\"Settings\" aria-haspopup=\"dialog\">⚙</button></div>"
        + "</body></html>");
  }
}
