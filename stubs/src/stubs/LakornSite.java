/*
 * Stand-in for www.watchlakorn.org: the JSON API (get_all, get_series_detail), the episode player
 * pages /oembed/<id>, the content_jw6.php playlist feed and the media under /pegdeny/ and /egde/;
 * cdn.watchlakorn.org holds the images and, for one episode, media outside the allowed addresses.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LakornSite {
  static final String ORIGIN = "https://www.watchlakorn.org";
  static final int PAGE_SIZE = 3;
  /** The episode whose playlist points its segment at cdn.watchlakorn.org, which the app refuses. */
  static final long OFFSITE = 30202;

  /** names: each episode's namepart, in episode order; its air date is firstAir plus a week each. */
  record Series(long id, int group, String title, String synopsis, List<String> names, String firstAir) {}

  static final List<Series> SERIES = List.of(
      new Series(301, 2, "สะใภ้ไร่ส้ม", "เรื่องวุ่น ๆ ในไร่ส้ม", List.of("ตอนที่ 1", "ตอนที่ 2", "ตอนพิเศษ", "ตอนที่ 4", "ตอนที่ 5"), "2026-06-01"),
      new Series(302, 2, "รักข้ามคลอง", "ความรักสองฝั่งคลอง", List.of("ตอนที่ 1", "ตอนที่ 2"), "2026-06-10"),
      new Series(303, 2, "บ้านริมน้ำ", "ครอบครัวริมแม่น้ำ", List.of("ตอนที่ 1"), "2026-06-20"),
      new Series(901, 9, "ดาวพระศุกร์", "ละครรีรัน", List.of("ตอนที่ 1", "ตอนที่ 2"), "2010-01-04"),
      new Series(902, 9, "คู่กรรม", "ละครรีรัน", List.of("ตอนที่ 1", "ตอนที่ 2"), "2011-02-07"),
      new Series(903, 9, "นางทาส", "ละครรีรัน", List.of("ตอนที่ 1"), "2012-03-05"),
      new Series(904, 9, "บ้านทรายทอง", "ละครรีรัน", List.of("ตอนที่ 1", "ตอนที่ 2"), "2013-04-01"));

  private LakornSite() {}

  static void register(Map<String, StubSites.Site> sites) {
    sites.put("www.watchlakorn.org", LakornSite::site);
    sites.put("cdn.watchlakorn.org", LakornSite::media);
  }

  static long episodeId(Series series, int number) {
    return series.id * 100 + number;
  }

  static String card(Series series) {
    return "\"category_id\":" + series.id + ",\"group_id\":" + series.group + ",\"title\":\"" + series.title
        + "\",\"image\":\"//cdn.watchlakorn.org/storage/images/" + series.id + ".jpg\"";
  }

  static void site(StubSites.Request request) throws Exception {
    Map<String, String> query = request.query;
    if (request.path.equals("/api.php") && "get_all".equals(query.get("action"))) {
      int group = Integer.parseInt(query.getOrDefault("group", "0"));
      int page = Integer.parseInt(query.getOrDefault("page", "1"));
      List<Series> all = new ArrayList<>();
      for (Series series : SERIES) if (series.group == group) all.add(series);
      List<Series> shown = StubSites.slice(all, page, PAGE_SIZE);
      StringJoiner items = new StringJoiner(",", "[", "]");
      for (Series series : shown == null ? List.<Series>of() : shown) {
        items.add("{" + card(series) + ",\"latest_episode\":\"" + series.names.size() + "\"}");
      }
      request.json("{\"status\":\"success\",\"current_group\":" + group + ",\"page\":" + page + ",\"total_pages\":"
          + Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE) + ",\"items\":" + items + "}");
    } else if (request.path.equals("/api.php") && "get_series_detail".equals(query.get("action"))) {
      detail(request);
    } else if (request.path.startsWith("/oembed/")) {
      embed(request, request.path.substring("/oembed/".length()));
    } else if (request.path.equals("/content_jw6.php")) {
      String id = query.getOrDefault("id", "");
      if (find(id) == null) return;
      String file = "\"" + ORIGIN + "/egde/" + id + "/index.m3u8\"";
      request.json(Long.parseLong(id) % 4 == 1 ? "[{\"file\":" + file + ",\"label\":\"HD\"}]"
          : "[{\"title\":\"EP\",\"sources\":[{\"file\":" + file + ",\"type\":\"hls\"}]}]");
    } else {
      media(request);
    }
  }

  static void detail(StubSites.Request request) throws Exception {
    Series series = null;
    for (Series candidate : SERIES) if (Long.toString(candidate.id).equals(request.query.get("id"))) series = candidate;
    int page = Integer.parseInt(request.query.getOrDefault("page", "1"));
    if (series == null || !request.query.get("id").equals(request.query.get("category_id"))) {
      request.json("{\"status\":\"error\",\"message\":\"not found\"}");
      return;
    }
    StringJoiner episodes = new StringJoiner(",", "[", "]");
    int last = Math.min(series.names.size(), page * PAGE_SIZE);
    // Each page lists its episodes newest first, as the site does.
    for (int number = last; number > (page - 1) * PAGE_SIZE; number--) {
      String air = java.time.LocalDate.parse(series.firstAir).plusWeeks(number - 1).toString();
      episodes.add("{\"id\":" + episodeId(series, number) + ",\"category_id\":" + series.id + ",\"group_id\":"
          + series.group + ",\"episode\":" + number + ",\"namepart\":\"" + series.names.get(number - 1)
          + "\",\"air_date\":\"" + air + "\"}");
    }
    request.json("{\"status\":\"success\",\"page\":" + page + ",\"total_pages\":"
        + (series.names.size() + PAGE_SIZE - 1) / PAGE_SIZE + ",\"series\":{" + card(series) + ",\"synopsis\":\""
        + series.synopsis + "\"},\"episodes\":" + episodes + "}");
  }

  static Series find(String episode) {
    for (Series series : SERIES) {
      for (int number = 1; number <= series.names.size(); number++) {
        if (Long.toString(episodeId(series, number)).equals(episode)) return series;
      }
    }
    return null;
  }

  /** Even episodes point straight at their playlist, odd ones at the content_jw6.php feed. */
  static void embed(StubSites.Request request, String id) throws Exception {
    if (find(id) == null) return;
    String stream = Long.parseLong(id) % 2 == 0 ? "/pegdeny/" + id + "/index.m3u8" : "/content_jw6.php?id=" + id + "&ts=1";
    request.html("<html><head><script src=\"/js/jwplayer.js\"></script></head><body><div id=\"player\"></div>"
        + "<script>\n  var streamUrl = \"" + stream.replace("/", "\\/") + "\";\n  jwplayer('player').setup({file: streamUrl});\n"
        + "</script></body></html>");
  }

  static void media(StubSites.Request request) throws Exception {
    Matcher media = Pattern.compile("/(pegdeny|egde)/(\\d+)/(index\\.m3u8|seg\\.ts)").matcher(request.path);
    if (!media.matches() || find(media.group(2)) == null) return;
    if (media.group(3).equals("seg.ts")) {
      request.segment();
    } else {
      request.playlist(Long.parseLong(media.group(2)) == OFFSITE
          ? "https://cdn.watchlakorn.org/pegdeny/" + OFFSITE + "/seg.ts" : "seg.ts");
    }
  }
}
