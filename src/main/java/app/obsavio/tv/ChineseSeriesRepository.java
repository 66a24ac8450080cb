/*
 * Turns one catalog site's HTML pages into plain maps for the app. catalog() reads a listing page
 * into title cards and a next-page path. detail() reads a series page into metadata plus a flat
 * episode list, and episodeForTrack() picks one episode's stream in a given audio track. All three
 * fetch HTML, parse it with Jsoup and share episodeVariants(), which groups episode buttons by
 * number into stream addresses. The boolean URL checks decide which addresses count as detail,
 * metadata or stream links. No state survives between calls.
 */
package app.obsavio.tv;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Stateless parser for WOW Drama's Thai-dubbed/subtitled Chinese catalog. */
final class ChineseSeriesRepository {
    static final String ORIGIN = "https://wow-drama.com";
    private static final String CHINA = "/category/doo-free-24/";
    private static final String LOCAL = "/series-china/";
    private static final String PLAY = "https://www.wokcode.com/api/wow-drama/v1/play/";

    /**
     * Matches an "EP"/"EP." prefix or the Thai episode word, then 1–4 digits. The lookahead
     * rejects a number followed by another digit or a dot, so "EP 12.5" yields nothing rather than
     * 12, and "EP 12345" fails instead of giving 1234.
     */
    private static final Pattern EPISODE =
            Pattern.compile("(?:EP\\.?|ตอน(?:ที่)?)\\s*(\\d{1,4})(?![\\d.])", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the whole stream address with a 1–12 digit id and the fixed query; episodeVariants
     * builds addresses in exactly this shape, so every generated embed passes streamUrl.
     */
    private static final Pattern STREAM =
            Pattern.compile(Pattern.quote(PLAY) + "(\\d{1,12})\\.m3u8\\?v=4&delivery=direct");

    private ChineseSeriesRepository() {}

    /**
     * Accepts the local path alone or with a page from 1 to 9999 and no leading zero, e.g.
     * "/series-china/?page=12"; catalog() parses the number assuming this shape.
     */
    static boolean catalogPath(String path) {
        return path != null && path.matches("/series-china/(?:\\?page=[1-9]\\d{0,3})?");
    }

    /**
     * True only for a single-segment path with a trailing slash on the checked origin, e.g.
     * "/some-title/"; "/a/b/" fails.
     */
    static boolean detailUrl(String url) {
        URI uri = sourceUri(url);
        return uri != null && uri.getRawPath().matches("/[\\p{L}0-9%_.~-]+/");
    }

    /**
     * Because && binds tighter than ||, this is detailUrl OR (valid origin AND the category
     * listing or one of its numbered pages).
     */
    static boolean metadataUrl(String url) {
        URI uri = sourceUri(url);
        return detailUrl(url) || uri != null
                && uri.getRawPath().matches("/category/doo-free-24/(?:page/[1-9]\\d{0,3}/)?");
    }

    static boolean streamUrl(String url) {
        return url != null && STREAM.matcher(url).matches();
    }

    /**
     * Returns the numeric id captured by STREAM; the url must already match in full.
     */
    static String episodeId(String url) {
        Matcher match = STREAM.matcher(url);
        if (!match.matches()) throw new IllegalArgumentException("Invalid episode address");
        return match.group(1);
    }

    /**
     * Returns "" when the page is outside the category. get() gives null for an absent episode
     * number, which uniqueEpisodeForTrack also turns into "".
     */
    static String episodeForTrack(String seriesUrl, int episode, String language) throws Exception {
        Document document = Jsoup.parse(MainActivity.fetch(seriesUrl), seriesUrl);
        if (document.selectFirst("article.category-doo-free-24") == null) return "";
        return uniqueEpisodeForTrack(episodeVariants(document).get(episode), language);
    }

    /**
     * Yields null unless the value is https on the exact host with no user info, port, query or
     * fragment; strings URI.create rejects are also mapped to null.
     */
    private static URI sourceUri(String value) {
        if (value == null) return null;
        try {
            URI uri = URI.create(value);
            return ("https".equals(uri.getScheme()) && "wow-drama.com".equals(uri.getHost())
                    && uri.getUserInfo() == null && uri.getPort() == -1
                    && uri.getRawQuery() == null && uri.getFragment() == null) ? uri : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Expects a path that passed catalogPath. For "/series-china/?page=3", skipping the six
     * characters of "?page=" after '?' leaves "3", giving ".../page/3/". Page 1 maps to the
     * category root.
     */
    static Map<String, Object> catalog(String path) throws Exception {
        int separator = path.indexOf('?');
        int page = separator < 0 ? 1 : Integer.parseInt(path.substring(separator + "?page=".length()));
        String url = ORIGIN + CHINA + (page == 1 ? "" : "page/" + page + "/");
        Document document = Jsoup.parse(MainActivity.fetch(url), url);
        List<Map<String, Object>> movies = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        for (Element card : document.select(".list-movie .-movie")) {
            Element anchor = card.selectFirst(".entry-title a[href]");
            if (anchor == null || anchor.text().isEmpty()) continue;
            String address = anchor.absUrl("href");
            // Skips cards whose link is not a detail page, and repeats of an address, keeping the
            // first card seen.
            if (!detailUrl(address) || !seen.add(address)) continue;
            Element image = card.selectFirst("img.wp-post-image");
            Map<String, Object> item = title(address, anchor.text(),
                    image == null ? "" : cover(image), audioLabels(anchor.attr("alt")),
                    card.select(".year").text());
            item.put("latestEpisode", card.select(".epseries").text());
            movies.add(item);
        }

        // A next path is produced only when the page's rel=next link points exactly at page+1, and
        // page is below 9999, so the new path still fits catalogPath's four digits. "" means no
        // further page.
        Element next = document.selectFirst("link[rel=next][href]");
        String nextUrl = ORIGIN + CHINA + "page/" + (page + 1) + "/";
        String nextPath = page >= 9999 || next == null || !nextUrl.equals(next.absUrl("href"))
                ? ""
                : LOCAL + "?page=" + (page + 1);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("movies", movies);
        result.put("categories", Collections.emptyList());
        result.put("next", nextPath);
        result.put("stale", false);
        return result;
    }

    /**
     * Throws IOException when the article is not in the category or has no usable episode buttons.
     * The title falls back to og:title, and the year is the first 20xx number in og:title.
     */
    static Map<String, Object> detail(String url) throws Exception {
        String html = MainActivity.fetch(url);
        Document document = Jsoup.parse(html, url);
        if (document.selectFirst("article.category-doo-free-24") == null) {
            throw new IOException("Series is outside the Chinese catalog");
        }

        String title = document.select("h1.title-name, h1.entry-title").text();
        String ogTitle = meta(document, "og:title");
        Map<String, Object> result = title(url, title.isEmpty() ? ogTitle : title,
                safeCover(meta(document, "og:image")), audioLabels(ogTitle),
                first(ogTitle, "\\b(20\\d{2})\\b"));
        // Removes http(s) links from the description before trimming.
        result.put("description", meta(document, "og:description").replaceAll("https?://\\S+", "").trim());
        result.put("publishedAt", date(html, "datePublished"));
        result.put("updatedAt", date(html, "dateModified"));

        // The TreeMap keeps episode numbers ascending, so episodes are emitted in order.
        Map<Integer, List<Variant>> groups = episodeVariants(document);
        if (groups.isEmpty()) throw new IOException("No episode records");
        List<Map<String, Object>> episodes = new ArrayList<>();
        groups.forEach((number, variants) -> {
            for (int index = 0; index < variants.size(); index++) {
                Variant variant = variants.get(index);
                // A missing next number, e.g. episodes 3 and 5 with no 4, gives an empty group and
                // so an empty next.
                List<Variant> nextGroup = groups.getOrDefault(number + 1, Collections.emptyList());
                // A tracked variant links to the single next-episode variant with the same track.
                // An untracked one links only when this and the next episode each have exactly one
                // variant. If episode 3 is dubbed and subbed and episode 4 only dubbed, 3-dubbed
                // links to 4 and 3-subbed gets "".
                String next = !variant.language.isEmpty()
                        ? uniqueEpisodeForTrack(nextGroup, variant.language)
                        : variants.size() == 1 && nextGroup.size() == 1 ? nextGroup.get(0).url : "";
                Map<String, Object> episode = new LinkedHashMap<>();
                episode.put("seasonNumber", 1);
                episode.put("episodeNumber", number);
                // Uses the track label, or "" for a lone variant, or a Thai option label numbered
                // from 1 when several variants have no track.
                episode.put("title", !variant.language.isEmpty() ? variant.language
                        : variants.size() == 1 ? "" : "ตัวเลือก " + (index + 1));
                episode.put("embed", variant.url);
                episode.put("next", next);
                episodes.add(episode);
            }
        });

        result.put("episodes", episodes);
        // groups is non-empty here, so episodes has at least one entry, and entry 0 is the lowest
        // episode's first variant.
        result.put("embed", episodes.get(0).get("embed"));
        result.put("next", episodes.get(0).get("next"));
        return result;
    }

    /**
     * Returns the url only when exactly one variant has the language; no match, several matches, a
     * null list or an empty language all give "".
     */
    private static String uniqueEpisodeForTrack(List<Variant> variants, String language) {
        if (variants == null || language.isEmpty()) return "";
        String found = "";
        for (Variant variant : variants) {
            if (!language.equals(variant.language)) continue;
            if (!found.isEmpty()) return "";
            found = variant.url;
        }
        return found;
    }

    /**
     * Reads both button styles. The id must be 1–12 digits, and the number comes from the button
     * text, else its title attribute. Episode 0 and repeated ids are dropped, with the first
     * occurrence kept, and the track comes from the title attribute.
     */
    private static Map<Integer, List<Variant>> episodeVariants(Document document) {
        Map<Integer, List<Variant>> groups = new TreeMap<>();
        Set<String> seen = new HashSet<>();
        for (Element button : document.select(".miru-ep-btn[data-ep-id], .mp-ep-btn[data-id]")) {
            String attribute = button.hasAttr("data-ep-id") ? "data-ep-id" : "data-id";
            String id = button.attr(attribute);
            if (!id.matches("\\d{1,12}")) continue;
            Matcher number = EPISODE.matcher(button.text());
            if (!number.find()) {
                number = EPISODE.matcher(button.attr("title"));
                if (!number.find()) continue;
            }
            int episode = Integer.parseInt(number.group(1));
            if (episode == 0 || !seen.add(id)) continue;
            groups.computeIfAbsent(episode, ignored -> new ArrayList<>())
                    .add(new Variant(PLAY + id + ".m3u8?v=4&delivery=direct",
                            language(button.attr("title"))));
        }
        return groups;
    }

    /**
     * Builds the shared card map. year survives only as exactly four digits, so joined text like
     * "2023 2024" becomes "".
     */
    private static Map<String, Object> title(
            String url, String title, String poster, String audio, String year) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("url", url);
        item.put("title", title);
        item.put("poster", poster);
        item.put("audio", audio);
        item.put("year", year.matches("\\d{4}") ? year : "");
        item.put("mediaType", "tv");
        return item;
    }

    /**
     * Tries lazy-load attributes before src; the first absolute URL that passes safeCover wins,
     * else "".
     */
    private static String cover(Element image) {
        for (String attr : new String[]{"data-wpfc-original-src", "data-src", "src"}) {
            String value = safeCover(image.absUrl(attr));
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Keeps only same-origin images under wp-content/uploads with a common image extension,
     * matched case-insensitively.
     */
    private static String safeCover(String value) {
        URI uri = sourceUri(value);
        return uri != null && uri.getRawPath()
                .matches("(?i)/wp-content/uploads/.+\\.(?:avif|gif|jpe?g|png|webp)")
                ? value : "";
    }

    /**
     * Both the dubbed and subtitled words give the combined label; otherwise defers to language().
     */
    private static String audioLabels(String text) {
        if (text.contains("พากย์ไทย") && text.contains("ซับไทย"))
            return "พากย์ไทย · ซับไทย";
        return language(text);
    }

    /**
     * Returns a label only when exactly one of the two words appears; both or neither give "".
     */
    private static String language(String text) {
        boolean dubbed = text.contains("พากย์ไทย");
        boolean subtitle = text.contains("ซับไทย");
        if (dubbed == subtitle) return "";
        return dubbed ? "พากย์ไทย" : "ซับไทย";
    }

    /**
     * Returns the content of the first matching meta tag, or "" when none exists.
     */
    private static String meta(Document document, String property) {
        return document.select("meta[property=" + property + "]").attr("content");
    }

    /**
     * Pulls the quoted value after "key": from the raw HTML by regex and hands it, possibly "", to
     * CatalogParser.timestamp.
     */
    private static String date(String html, String key) {
        return CatalogParser.timestamp(first(html, "\"" + key + "\"\\s*:\\s*\"([^\"]+)\""), false);
    }

    /**
     * Compiles the pattern on each call and returns group 1 of the first match, or "".
     */
    private static String first(String value, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(value);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * One playable stream address plus its track label, "" when the track is unknown.
     */
    private static final class Variant {
        final String url;
        final String language;

        Variant(String url, String language) {
            this.url = url;
            this.language = language;
        }
    }
}
