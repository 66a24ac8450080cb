/*
 * Stand-in for wow-drama.com (the Chinese-series category, title pages with episode buttons, the
 * episode page with its nonce and cookie, admin-ajax.php), getplay-cdn.com (token and tokened HLS
 * stream) and www.wokcode.com (each episode's own playlist), computed from the series below.
 */
package stubs;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WowSite {
  static final String ORIGIN = "https://wow-drama.com";
  static final String CATEGORY = "/category/doo-free-24/";
  static final int PAGE_SIZE = 4;
  private static final String SECRET = Long.toHexString(new SecureRandom().nextLong());

  /** tracks: the audio tracks of each episode ("" for one untracked variant); buttons: miru or mp. */
  record Series(String slug, String title, int year, List<String> tracks, int episodes, boolean miru) {}

  static final List<Series> SERIES = List.of(
      new Series("royal-betrothal-2026", "ราชันย์หมั้นหมาย", 2026, List.of("พากย์ไทย", "ซับไทย"), 3, true),
      new Series("jade-river-2026", "สายน้ำหยก", 2026, List.of("ซับไทย"), 4, false),
      new Series("cloud-palace-2025", "วังเมฆา", 2025, List.of(""), 2, true),
      new Series("silk-letters-2025", "จดหมายไหม", 2025, List.of("พากย์ไทย"), 2, false),
      new Series("moon-gate-2024", "ประตูจันทรา", 2024, List.of(""), 2, true),
      new Series("winter-plum-2024", "เหมันต์เหมย", 2024, List.of("ซับไทย"), 3, true));

  private WowSite() {}

  static void register(Map<String, StubSites.Site> sites) {
    sites.put("wow-drama.com", WowSite::site);
    sites.put("getplay-cdn.com", WowSite::player);
    sites.put("www.wokcode.com", WowSite::direct);
  }

  /** The id of an episode's button: unique per series, episode and track. */
  static long episodeId(int series, int episode, int track) {
    return 7000L + series * 1000L + episode * 10L + track;
  }

  static boolean knownEpisode(long id) {
    for (int s = 0; s < SERIES.size(); s++) {
      Series series = SERIES.get(s);
      for (int e = 1; e <= series.episodes; e++) {
        for (int t = 0; t < series.tracks.size(); t++) if (episodeId(s, e, t) == id) return true;
      }
    }
    return false;
  }

  static String md5(long episode) {
    return StubSites.hex("MD5", "wow-episode-" + episode);
  }

  static String label(Series series) {
    return series.title + " (" + series.year + ") " + String.join(" ", series.tracks).trim();
  }

  static void site(StubSites.Request request) throws Exception {
    String path = request.path;
    if (path.equals("/") && request.query.containsKey("p")) {
      episodePage(request);
    } else if (path.equals("/wp-admin/admin-ajax.php") && request.post()) {
      ajax(request);
    } else if (path.startsWith(CATEGORY)) {
      int page = StubSites.page(path.substring(CATEGORY.length()));
      List<Series> shown = page == 0 ? null : StubSites.slice(SERIES, page, PAGE_SIZE);
      if (shown != null) listing(request, shown, page);
    } else {
      for (int s = 0; s < SERIES.size(); s++) {
        if (path.equals("/" + SERIES.get(s).slug + "/")) request.html(detail(s));
      }
    }
  }

  static void listing(StubSites.Request request, List<Series> shown, int page) throws Exception {
    StringBuilder html = new StringBuilder("<html><head>");
    if (page * PAGE_SIZE < SERIES.size()) {
      html.append("<link rel=\"next\" href=\"").append(ORIGIN).append(CATEGORY).append("page/").append(page + 1).append("/\">");
    }
    html.append("</head><body><div class=\"list-movie\">");
    for (Series series : shown) {
      html.append("<div class=\"-movie\"><img class=\"wp-post-image\" data-src=\"/wp-content/uploads/")
          .append(series.slug).append(".jpg\" src=\"data:image/gif;base64,R0lGOD\"><h2 class=\"entry-title\"><a href=\"/")
          .append(series.slug).append("/\" alt=\"").append(label(series)).append("\">").append(series.title)
          .append("</a></h2><span class=\"year\">").append(series.year).append("</span><span class=\"epseries\">EP ")
          .append(series.episodes).append("</span></div>");
    }
    request.html(html.append("</div></body></html>").toString());
  }

  static String detail(int index) {
    Series series = SERIES.get(index);
    StringBuilder html = new StringBuilder("<html><head><meta property=\"og:title\" content=\"")
        .append(label(series)).append("\"><meta property=\"og:image\" content=\"").append(ORIGIN)
        .append("/wp-content/uploads/").append(series.slug).append(".jpg\"><meta property=\"og:description\" content=\"")
        .append("เรื่องย่อ ").append(series.title).append(" ").append(ORIGIN).append("/?p=1\">")
        .append("<script type=\"application/ld+json\">{\"@type\":\"Article\",\"datePublished\":\"")
        .append(series.year).append("-03-01T10:00:00+07:00\",\"dateModified\":\"").append(series.year)
        .append("-03-0").append(series.episodes).append("T10:00:00+07:00\"}</script></head><body>")
        .append("<article class=\"post category-doo-free-24\"><h1 class=\"entry-title\">").append(series.title)
        .append("</h1><div class=\"episodes\">");
    for (int e = 1; e <= series.episodes; e++) {
      for (int t = 0; t < series.tracks.size(); t++) {
        String title = ("ตอนที่ " + e + " " + series.tracks.get(t)).trim();
        html.append(series.miru
            ? "<button class=\"miru-ep-btn\" data-ep-id=\"" + episodeId(index, e, t) + "\" title=\"" + title + "\">EP " + e + "</button>"
            : "<a class=\"mp-ep-btn\" data-id=\"" + episodeId(index, e, t) + "\" title=\"" + series.tracks.get(t) + "\">ตอนที่ " + e + "</a>");
      }
    }
    return html.append("</div></article></body></html>").toString();
  }

  static String nonce(String episode, String session) {
    return StubSites.hex("SHA-256", SECRET + ":" + episode + ":" + session).substring(0, 10);
  }

  static String cookie(StubSites.Request request) {
    Matcher match = Pattern.compile("wowsid=([0-9a-f]+)").matcher(request.header("Cookie"));
    return match.find() ? match.group(1) : "";
  }

  /** /?p=ID: a fresh session cookie and the nonce that admin-ajax.php expects with it. */
  static void episodePage(StubSites.Request request) throws Exception {
    String id = request.query.get("p");
    if (!id.matches("\\d{1,12}") || !knownEpisode(Long.parseLong(id))) return;
    String session = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    request.header("Set-Cookie", "wowsid=" + session + "; Path=/; HttpOnly");
    request.html("<html><body><div id=\"miru-player\"></div><script>var miruNonce = \""
        + nonce(id, session) + "\";</script></body></html>");
  }

  static void ajax(StubSites.Request request) throws Exception {
    String id = request.form.getOrDefault("ep_id", "");
    if (!"miru_get_api_player_url".equals(request.form.get("action")) || !id.matches("\\d{1,12}")
        || !knownEpisode(Long.parseLong(id))
        || !nonce(id, cookie(request)).equals(request.form.get("nonce"))) {
      request.send(403, "application/json", "{\"success\":false,\"data\":\"bad nonce\"}");
      return;
    }
    request.json("{\"success\":true,\"data\":{\"url\":\"https://getplay-cdn.com/embed/" + md5(Long.parseLong(id))
        + "?autoplay=1\"}}");
  }

  static boolean knownMd5(String md5) {
    for (int s = 0; s < SERIES.size(); s++) {
      for (int e = 1; e <= SERIES.get(s).episodes; e++) {
        for (int t = 0; t < SERIES.get(s).tracks.size(); t++) if (md5(episodeId(s, e, t)).equals(md5)) return true;
      }
    }
    return false;
  }

  static String token(String md5, long expires) {
    return StubSites.hex("SHA-256", md5 + ":" + expires + ":" + SECRET);
  }

  /** getplay-cdn.com: a token for a known md5, then its stream for that token and Referer only. */
  static void player(StubSites.Request request) throws Exception {
    if (request.path.equals("/api/tokenplay") && request.post()) {
      Matcher md5 = Pattern.compile("\"md5\"\\s*:\\s*\"([0-9a-f]{32})\"").matcher(request.body);
      if (!md5.find() || !knownMd5(md5.group(1))) {
        request.send(404, "application/json", "{\"error\":\"unknown video\"}");
        return;
      }
      long expires = System.currentTimeMillis() / 1000 + 3600;
      request.json("{\"token\":\"" + token(md5.group(1), expires) + "\",\"expires\":" + expires + "}");
      return;
    }
    Matcher stream = Pattern.compile("/api/stream/([0-9a-f]{32})/(index\\.m3u8|seg\\.ts)").matcher(request.path);
    if (!stream.matches()) return;
    String md5 = stream.group(1);
    if (!request.header("Referer").equals("https://getplay-cdn.com/embed/" + md5)) {
      request.send(403, "text/plain", "Referer required");
    } else if (stream.group(2).equals("seg.ts")) {
      request.segment();
    } else {
      String expires = request.query.getOrDefault("expires", "0");
      boolean valid = expires.matches("\\d{1,12}") && Long.parseLong(expires) > System.currentTimeMillis() / 1000
          && token(md5, Long.parseLong(expires)).equals(request.query.get("token"));
      if (valid) request.playlist("seg.ts"); else request.send(403, "text/plain", "Invalid token");
    }
  }

  /** www.wokcode.com: the episode's own playlist. */
  static void direct(StubSites.Request request) throws Exception {
    Matcher play = Pattern.compile("/api/wow-drama/v1/play/(\\d{1,12})\\.m3u8").matcher(request.path);
    if (play.matches() && knownEpisode(Long.parseLong(play.group(1)))) {
      request.playlist("seg.ts");
    } else if (request.path.equals("/api/wow-drama/v1/play/seg.ts")) {
      request.segment();
    }
  }
}
