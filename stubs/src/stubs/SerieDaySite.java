/*
 * Stand-in for www.serieday-z.com (region pages, title pages with halim_cfg and the episode and
 * language selects, POST /api/get.php), main.24playerhd.com (the playlists) and the CDN hosts that
 * hold the media under /file/, computed from the series below.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SerieDaySite {
  static final String ORIGIN = "https://www.serieday-z.com";
  static final String PLAYER = "https://main.24playerhd.com";
  static final int PAGE_SIZE = 4;
  static final String[][] REGIONS = {
      {"all", "ดูซีรีย์"}, {"thai", "ซีรีย์ไทย"}, {"korea", "ซีรีย์เกาหลี"},
      {"japan", "ซีรีย์ญี่ปุ่น"}, {"china", "ซีรีย์จีน"}, {"western", "ซีรีย์ฝรั่ง"}};

  /** languages: the site's values ("Thai", "Sound Track"); cdn: where its media lie; backup: newplaylist_g. */
  record Series(long post, String slug, String title, String region, List<String> languages, int episodes,
      String cdn, boolean backup) {}

  static final List<Series> SERIES = List.of(
      new Series(48226, "royal-betrothal", "ราชันย์หมั้นหมาย 2026", "china", List.of("Thai", "Sound Track"), 3,
          "cdn.24playerhd.com", false),
      new Series(51001, "sunset-village", "หมู่บ้านตะวันลับ 2025", "thai", List.of("Thai"), 3, "www.orbitalkthai.com", false),
      new Series(51002, "lotus-bridge", "สะพานบัว 2024", "thai", List.of("Thai"), 2, "www.orbitalkthai.com", false),
      new Series(51003, "rain-letter", "จดหมายสายฝน 2024", "thai", List.of("Thai"), 2, "www.orbitalkthai.com", false),
      new Series(51004, "night-market", "ตลาดกลางคืน 2023", "thai", List.of("Thai"), 1, "www.orbitalkthai.com", false),
      new Series(51005, "golden-tide", "กระแสทอง 2023", "thai", List.of("Thai"), 2, "www.orbitalkthai.com", false),
      new Series(52001, "seoul-spring", "ฤดูใบไม้ผลิโซล 2025", "korea", List.of("Thai", "Sound Track"), 2,
          "www.orbitalkthai.com", true),
      new Series(53001, "tokyo-ramen", "ราเมงโตเกียว 2024", "japan", List.of("Sound Track"), 2, "www.orbitalkthai.com", false),
      new Series(54001, "desert-road", "ถนนทะเลทราย 2022", "western", List.of(), 2, "www.orbitalkthai.com", false));

  private SerieDaySite() {}

  static void register(Map<String, StubSites.Site> sites) {
    sites.put("www.serieday-z.com", SerieDaySite::site);
    sites.put("main.24playerhd.com", SerieDaySite::player);
    sites.put("www.orbitalkthai.com", SerieDaySite::media);
    sites.put("cdn.24playerhd.com", SerieDaySite::media);
  }

  static void site(StubSites.Request request) throws Exception {
    if (request.path.equals("/api/get.php") && request.post()) {
      resolve(request);
      return;
    }
    for (String[] region : REGIONS) {
      String base = "/" + region[1] + "/";
      if (!request.path.startsWith(base)) continue;
      int page = StubSites.page(request.path.substring(base.length()));
      List<Series> all = new ArrayList<>();
      for (Series series : SERIES) if (region[0].equals("all") || region[0].equals(series.region)) all.add(series);
      List<Series> shown = page == 0 ? null : StubSites.slice(all, page, PAGE_SIZE);
      if (shown != null) listing(request, region[1], shown, page * PAGE_SIZE < all.size() ? page + 1 : 0);
      return;
    }
    for (Series series : SERIES) if (request.path.equals("/" + series.slug + "/")) request.html(detail(series));
  }

  static String marker(Series series) {
    return series.languages.size() == 2 ? "Thai+Soundtrack"
        : series.languages.contains("Thai") ? "เสียงไทย" : series.languages.isEmpty() ? "" : "Sound Track";
  }

  static void listing(StubSites.Request request, String label, List<Series> shown, int next) throws Exception {
    StringBuilder html = new StringBuilder("<html><head>");
    if (next > 0) {
      html.append("<link rel=\"next\" href=\"").append(ORIGIN).append('/').append(StubSites.encode(label))
          .append("/page/").append(next).append("/\">");
    }
    html.append("</head><body><div class=\"contentmovie\"><div class=\"grid-movie\">");
    for (Series series : shown) {
      html.append("<div class=\"box\"><a href=\"").append(ORIGIN).append('/').append(series.slug)
          .append("/\"><img class=\"wp-post-image\" data-lazy-src=\"/wp-content/uploads/").append(series.slug)
          .append(".webp\"></a><div class=\"p1\">").append(marker(series)).append("</div><div class=\"p2\">")
          .append(series.title).append("</div><div class=\"EP\">EP ").append(series.episodes).append("</div></div>");
    }
    request.html(html.append("</div></div></body></html>").toString());
  }

  static String detail(Series series) {
    String audio = series.languages.isEmpty() ? "" : " (" + String.join("+",
        series.languages.stream().map(l -> l.equals("Thai") ? "พากย์ไทย" : "ซับไทย").toList()) + ")";
    StringBuilder html = new StringBuilder("<html><head><meta property=\"og:description\" content=\"ดูซีรีย์ ")
        .append(series.title).append(" ").append(ORIGIN).append("/\"><meta property=\"article:published_time\" content=\"")
        .append("2026-05-0").append(series.episodes).append("T20:00:00+07:00\"><meta property=\"article:modified_time\" ")
        .append("content=\"2026-06-0").append(series.episodes).append("T20:00:00+07:00\"></head><body>")
        .append("<div class=\"contentmovie\"><div class=\"movietext\"><h1>ดูซีรีย์ ").append(series.title).append(audio)
        .append("</h1></div><img class=\"wp-post-image\" src=\"/wp-content/uploads/").append(series.slug)
        .append(".jpg\"></div><script>var halim_cfg = {\"post_id\":").append(series.post)
        .append(",\"episode\":1,\"server\":1,\"player\":{\"type\":\"iframe\"}};</script><select name=\"Sequel_select\">");
    for (int e = 1; e <= series.episodes; e++) html.append("<option value=\"").append(e).append("\">ตอนที่ ").append(e).append("</option>");
    html.append("</select><select id=\"Lang_select\">");
    for (String language : series.languages) {
      html.append("<option value=\"").append(language).append("\">").append(language).append("</option>");
    }
    return html.append("</select></body></html>").toString();
  }

  static String mediaId(Series series, int episode, String language) {
    return StubSites.hex("MD5", "serieday:" + series.post + ":" + episode + ":" + language);
  }

  /** POST /api/get.php: the player iframe of the posted episode, for its own series page only. */
  static void resolve(StubSites.Request request) throws Exception {
    Map<String, String> form = request.form;
    for (Series series : SERIES) {
      if (!Long.toString(series.post).equals(form.get("postid"))) continue;
      String episode = form.getOrDefault("episode", "");
      String language = form.getOrDefault("lang", "");
      boolean known = episode.matches("[1-9]\\d{0,3}") && Integer.parseInt(episode) <= series.episodes
          && (series.languages.contains(language) || series.languages.isEmpty() && language.equals("undefined"));
      if (!"halim_ajax_player".equals(form.get("action")) || !known
          || !request.header("Referer").equals(ORIGIN + "/" + series.slug + "/")) {
        request.send(403, "text/html", "<p>Forbidden</p>");
        return;
      }
      String id = mediaId(series, Integer.parseInt(episode), language);
      request.html("<iframe class=\"embed-responsive-item\" src=\"https:\\/\\/main.24playerhd.com\\/index.php?id="
          + id + "&amp;backup=" + (series.backup ? 1 : 0) + "\" allowfullscreen><\\/iframe>");
      return;
    }
  }

  /** The series, episode and language whose media id this is, or null. */
  static Object[] media(String id) {
    for (Series series : SERIES) {
      for (int e = 1; e <= series.episodes; e++) {
        for (String language : series.languages.isEmpty() ? List.of("undefined") : series.languages) {
          if (mediaId(series, e, language).equals(id)) return new Object[] {series, e, language};
        }
      }
    }
    return null;
  }

  /** main.24playerhd.com: the playlist of a media id, asked with its player page as Referer. */
  static void player(StubSites.Request request) throws Exception {
    Matcher playlist = Pattern.compile("/(newplaylist|newplaylist_g)/([0-9a-f]{32})/\\2\\.m3u8").matcher(request.path);
    if (!playlist.matches()) return;
    Object[] found = media(playlist.group(2));
    if (found == null || ((Series) found[0]).backup != playlist.group(1).equals("newplaylist_g")) return;
    if (!request.header("Referer").startsWith(PLAYER + "/index.php?id=" + playlist.group(2))) {
      request.send(403, "text/plain", "Referer required");
      return;
    }
    request.playlist("https://" + ((Series) found[0]).cdn + "/file/" + playlist.group(2) + "/seg.ts");
  }

  /** The CDN hosts: the segment of a known media id under /file/. */
  static void media(StubSites.Request request) throws Exception {
    Matcher file = Pattern.compile("/file/([0-9a-f]{32})/seg\\.ts").matcher(request.path);
    if (file.matches() && media(file.group(1)) != null) request.segment();
  }
}
