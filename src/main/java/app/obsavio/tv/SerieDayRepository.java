/*
 * Scrapes the series site into map-shaped catalog and detail records. It defines the episode route
 * RESOLVE?post=&episode=&audio= that links the rest: detail emits these routes as embed and next,
 * playbackForm turns one into the POST body that SerieDayEpisodeStream sends, and nextEpisode,
 * hasBackup and backupEpisode inspect them. Every site page address passes through sourceUri,
 * which accepts only plain https URLs on the site host. Catalog requests use a local
 * /series-extra/<region>/ path scheme that catalog maps onto the site's category pages.
 */
package app.obsavio.tv;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

final class SerieDayRepository {
    static final String ORIGIN = "https://www.serieday-z.com", PLAYER = "https://main.24playerhd.com";
    private static final String LOCAL = "/series-extra/", RESOLVE = ORIGIN + "/api/get.php";
    /**
     * REGIONS and PAGES are matched by index, so both arrays must keep the same order and length.
     */
    private static final String[] REGIONS = {"all", "thai", "korea", "japan", "china", "western"};
    private static final String[] PAGES = {"ดูซีรีย์", "ซีรีย์ไทย", "ซีรีย์เกาหลี", "ซีรีย์ญี่ปุ่น", "ซีรีย์จีน", "ซีรีย์ฝรั่ง"};
    /**
     * The page number is 1 to 9999 with no leading zero, and the trailing slash is required; a
     * missing page means page 1.
     */
    private static final Pattern ROUTE = Pattern.compile("/series-extra/(all|thai|korea|japan|china|western)/(?:\\?page=([1-9]\\d{0,3}))?");
    /**
     * These ranges match what detail enforces: post 1..999999999 and episode 1..9999.
     */
    private static final Pattern STREAM = Pattern.compile(Pattern.quote(RESOLVE) + "\\?post=([1-9]\\d{0,8})&episode=([1-9]\\d{0,3})&audio=(thai|sub|original)");
    /**
     * The lazy match stops at the first '}' followed by ';', so nested objects inside the config
     * are still captured whole.
     */
    private static final Pattern CONFIG = Pattern.compile("\\bvar\\s+halim_cfg\\s*=\\s*(\\{.*?\\})\\s*;", Pattern.DOTALL);
    private static final Pattern NUMBER = Pattern.compile("(\\d{1,4})");
    private static final Pattern YEAR = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");
    private static final Pattern IMAGE = Pattern.compile("(?i)/wp-content/uploads/.+\\.(avif|jpe?g|png|webp)");

    private SerieDayRepository() {}

    static boolean catalogPath(String path) { return path != null && ROUTE.matcher(path).matches(); }
    /**
     * Matches a single path segment with a trailing slash, such as /royal-betrothal/. Letters from
     * any script, digits and percent escapes are allowed.
     */
    static boolean detailUrl(String url) { var uri = sourceUri(url); return uri != null && uri.getRawPath().matches("/[\\p{L}0-9%_.~-]+/"); }
    /**
     * Also admits the paged form of a series page, such as /slug/page/2/.
     */
    static boolean metadataUrl(String url) { var uri = sourceUri(url); return detailUrl(url) || uri != null && uri.getRawPath().matches("/[\\p{L}0-9%_.~-]+/page/[1-9]\\d{0,3}/"); }
    static boolean streamUrl(String value) { return value != null && STREAM.matcher(value).matches(); }
    /**
     * Both arguments must be non-null because matcher throws on null. For example, episode=4 to
     * episode=5 with the same post and audio is true, while episode=6 or a change of audio is
     * false.
     */
    static boolean nextEpisode(String current, String next) {
        var left = STREAM.matcher(current); var right = STREAM.matcher(next);
        return left.matches() && right.matches() && left.group(1).equals(right.group(1))
                && left.group(3).equals(right.group(3))
                && Integer.parseInt(right.group(2)) == Integer.parseInt(left.group(2)) + 1;
    }
    /**
     * Returns an empty string when the route is invalid, the series has no mapping, or the audio
     * is original. Otherwise it asks ChineseSeriesRepository for the same episode number and track
     * on the alternate site.
     */
    static String backupEpisode(String stream, String series) throws Exception {
        var matcher = STREAM.matcher(stream);
        if (!matcher.matches() || !detailUrl(series)) return "";
        String slug = backupSeriesPath(series, matcher.group(1));
        String track = matcher.group(3).equals("thai") ? "พากย์ไทย"
                : matcher.group(3).equals("sub") ? "ซับไทย" : "";
        if (slug.isEmpty() || track.isEmpty()) return "";
        return ChineseSeriesRepository.episodeForTrack(
                ChineseSeriesRepository.ORIGIN + slug, Integer.parseInt(matcher.group(2)), track);
    }

    /**
     * Applies the same tests as backupEpisode without any network call, so callers can check
     * availability first.
     */
    static boolean hasBackup(String stream, String series) {
        var matcher = STREAM.matcher(stream);
        return matcher.matches() && detailUrl(series) && !matcher.group(3).equals("original")
                && !backupSeriesPath(series, matcher.group(1)).isEmpty();
    }

    /**
     * Both the post id and the exact series URL must match a table entry. A known post reached
     * from a different page URL gives an empty string.
     */
    static String backupSeriesPath(String series, String post) {
        return switch (post) {
            case "48226" -> (ORIGIN + "/royal-betrothal/").equals(series)
                    ? "/royal-betrothal-2026/" : "";
            case "50117" -> (ORIGIN + "/dear-song/").equals(series)
                    ? "/dear-song-2026/" : "";
            case "50242" -> (ORIGIN + "/tigers-sniff-the-rose/").equals(series)
                    ? "/tigers-sniff-the-rose-2026/" : "";
            case "50265" -> (ORIGIN + "/bionic-trace/").equals(series)
                    ? "/bionic-trace-2026/" : "";
            default -> "";
        };
    }

    /**
     * For example, /series-extra/thai/?page=2 gives region thai, which maps to PAGES[1]
     * URL-encoded, so the fetch goes to ORIGIN/<encoded>/page/2/.
     */
    static Map<String, Object> catalog(String path) throws Exception {
        var route = ROUTE.matcher(path);
        if (!route.matches()) throw new IOException("Unsupported category");
        String region = route.group(1); int page = route.group(2) == null ? 1 : Integer.parseInt(route.group(2));
        String label = PAGES[Arrays.asList(REGIONS).indexOf(region)];
        String base = ORIGIN + "/" + URLEncoder.encode(label, "UTF-8") + "/";
        String remote = base + (page == 1 ? "" : "page/" + page + "/");
        Document doc = Jsoup.parse(MainActivity.fetch(remote), remote);
        List<Map<String, Object>> movies = new ArrayList<>(); Set<String> unique = new HashSet<>();
        for (Element box : doc.select(".contentmovie .grid-movie .box:has(.p2)")) {
            Element link = box.selectFirst("a[href]");
            // Skips boxes whose link is not a series page, and duplicates by absolute href,
            // keeping the first occurrence.
            if (link == null || !detailUrl(link.absUrl("href")) || !unique.add(link.absUrl("href"))) continue;
            String title = box.select(".p2").text(); if (title.isEmpty()) continue;
            var item = title(link.absUrl("href"), title, poster(box), audio(box.select(".p1").text()));
            item.put("latestEpisode", box.select(".EP").text()); movies.add(item);
        }
        Element next = doc.selectFirst("link[rel=next][href]");
        String nextPath = "";
        // The next path is set only when rel=next is exactly the expected page+1 URL. The 9999 cap
        // keeps the next page within ROUTE's four-digit range.
        if (page < 9999 && next != null) {
            var nextUri = sourceUri(next.absUrl("href"));
            if (URI.create(base + "page/" + (page + 1) + "/").equals(nextUri)) nextPath = LOCAL + region + "/?page=" + (page + 1);
        }
        var result = new LinkedHashMap<String, Object>();
        result.put("movies", movies); result.put("categories", Collections.emptyList());
        result.put("stale", false); result.put("next", nextPath);
        return result;
    }

    static Map<String, Object> detail(String url) throws Exception {
        String html = MainActivity.fetch(url); Document doc = Jsoup.parse(html, url);
        Element heading = doc.selectFirst(".contentmovie .movietext h1");
        // Removes a leading category label and a trailing parenthesised audio tag, so only the
        // series name is left.
        String title = heading == null ? "" : heading.text()
                .replaceFirst("^ดูซีรีย์\\s+", "").replaceFirst("\\s*\\((?:พากย์ไทย|ซับไทย|[ +])+\\)\\s*$", "").trim();
        var matcher = CONFIG.matcher(html);
        if (title.isEmpty() || !matcher.find())
            throw new IOException("Series details unavailable");
        var config = new JSONObject(matcher.group(1));
        long post = config.getLong("post_id");
        // Rejects ids outside the range that STREAM accepts, because episodeUrl builds routes from
        // this value.
        if (post < 1 || post > 999_999_999) throw new IOException("Invalid series identifier");
        // Only numbered dropdown options count; otherwise fall back to the
        // configured episode after validating it.
        Set<Integer> selectable = new TreeSet<>();
        // Uses the first run of up to four digits in each option's text. The TreeSet drops
        // duplicates and keeps episodes in ascending order.
        for (Element option : doc.select("select[name=Sequel_select] option")) {
            var found = NUMBER.matcher(option.text());
            if (found.find() && Integer.parseInt(found.group(1)) > 0)
                selectable.add(Integer.parseInt(found.group(1)));
        }
        if (selectable.isEmpty()) {
            int selected = config.optInt("episode");
            if (selected < 1 || selected > 9999) throw new IOException("No available episodes");
            selectable.add(selected);
        }
        Map<String, String> audios = new LinkedHashMap<>();
        // Audio keys follow the order of the page's options; values other than the two recognised
        // ones are ignored.
        for (Element option : doc.select("#Lang_select option")) {
            String value = option.val().trim();
            if ("Thai".equalsIgnoreCase(value)) audios.put("thai", "พากย์ไทย");
            if ("Sound Track".equalsIgnoreCase(value)) audios.put("sub", "ซับไทย");
        }
        // Joined before the original placeholder is added, so pages with no recognised language
        // show an empty audio label.
        String displayAudio = String.join(" · ", audios.values());
        if (audios.isEmpty()) audios.put("original", "");
        List<Map<String, Object>> episodes = new ArrayList<>();
        // Builds one entry per episode and audio pair. next is set only when episode+1 is also
        // selectable, so with {1,2,4} episode 2 gets an empty next.
        for (int episode : selectable) audios.forEach((audio, label) -> {
            var entry = new LinkedHashMap<String, Object>();
            entry.put("seasonNumber", 1); entry.put("episodeNumber", episode);
            entry.put("title", label); entry.put("embed", episodeUrl(post, episode, audio));
            int forward = episode + 1;
            entry.put("next", selectable.contains(forward) ? episodeUrl(post, forward, audio) : "");
            episodes.add(entry);
        });
        var result = title(url, title, poster(doc), displayAudio);
        result.put("description", doc.select("meta[property=og:description]").attr("content")
                .replaceAll("https?://\\S+", "").trim());
        // Only use source-published dates; never substitute fetch or build time.
        result.put("publishedAt", sourceDate(doc, "published"));
        result.put("updatedAt", sourceDate(doc, "modified"));
        result.put("episodes", episodes);
        // Safe to index because selectable and audios are both non-empty at this point.
        result.put("embed", episodes.get(0).get("embed")); result.put("next", episodes.get(0).get("next"));
        return result;
    }

    /**
     * Maps thai to Thai, sub to Sound+Track (already form-encoded), and original to undefined. For
     * example, post=5&episode=3&audio=sub gives postid=5&episode=3&server=1&lang=Sound+Track, with
     * nonce and title left empty.
     */
    static String playbackForm(String embed) throws IOException {
        var stream = STREAM.matcher(embed); if (!stream.matches()) throw new IOException("Invalid episode route");
        String lang = stream.group(3).equals("thai") ? "Thai" : stream.group(3).equals("sub") ? "Sound+Track" : "undefined";
        return "action=halim_ajax_player&nonce=&postid=" + stream.group(1)
                + "&episode=" + stream.group(2) + "&server=1&lang=" + lang + "&title=";
    }

    private static String episodeUrl(long post, int episode, String audio) {
        return RESOLVE + "?post=" + post + "&episode=" + episode + "&audio=" + audio;
    }

    /**
     * The year is the first standalone 19xx or 20xx found in the title, or an empty string if
     * there is none.
     */
    private static Map<String, Object> title(String url, String name, String poster, String audio) {
        var year = YEAR.matcher(name); var item = new LinkedHashMap<String, Object>();
        item.put("url", url); item.put("title", name); item.put("mediaType", "tv");
        item.put("poster", poster); item.put("audio", audio);
        item.put("year", year.find() ? year.group(1) : ""); return item;
    }

    private static String audio(String value) {
        // The combined marker is checked first because it would otherwise fall into one of the
        // single-track cases below.
        if (value.contains("Thai+Soundtrack")) return "พากย์ไทย · ซับไทย";
        if (value.contains("Sound Track") || value.contains("ซับไทย")) return "ซับไทย";
        if (value.contains("เสียงไทย") || value.contains("พากย์ไทย")) return "พากย์ไทย";
        return "";
    }

    private static String poster(Element element) {
        Element image = element.selectFirst("img.wp-post-image");
        if (image == null) return "";
        // Lazy-load attributes are tried before src. A missing attribute gives an empty absUrl,
        // which sourceUri rejects, so the next attribute is tried.
        for (String attr : new String[]{"data-lazy-src", "data-src", "src"}) {
            String value = image.absUrl(attr);
            var uri = sourceUri(value);
            // Only site uploads with an avif, jpg, jpeg, png or webp extension are accepted.
            if (uri != null && IMAGE.matcher(uri.getPath()).matches()) return value;
        }
        return "";
    }

    private static String sourceDate(Document document, String kind) {
        // Returns the first meta content that CatalogParser.timestamp accepts, or null when none
        // does.
        for (Element meta : document.select("meta[property=article:" + kind
                + "_time], meta[property=og:article:" + kind + "_time]")) {
            String value = CatalogParser.timestamp(meta.attr("content"), false);
            if (value != null) return value;
        }
        return null;
    }

    private static URI sourceUri(String value) {
        try {
            if (value == null) return null;
            var uri = URI.create(value);
            // Rejects any query string as well, which is why catalog paging uses /page/N/ paths.
            return "https".equals(uri.getScheme()) && "www.serieday-z.com".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getUserInfo() == null
                    && uri.getFragment() == null && uri.getRawQuery() == null ? uri : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }
}
