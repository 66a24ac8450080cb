/*
 * Turns fetched catalogue and detail HTML into plain maps of strings, numbers and lists. catalog
 * and detail each parse with Jsoup against the page URL so relative links resolve to absolute
 * ones, then keep only links whose origin passes sourceUrl or playerUrl. Shared helpers derive
 * category slugs, query parameters and UTC instants; timestamp is the one date normaliser used by
 * both parsing paths and by CatalogRepository. There is no mutable state, so calls may happen in
 * any order and from any thread.
 */
package app.obsavio.tv;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** Builds a deliberately small view model from the two catalogue origins. */
public final class CatalogParser {
    public static final String BASE = "https://77-hd.net";
    /**
     * Takes the first four-digit group in parentheses anywhere in the title, so "Name (2021) Part
     * 2" yields "2021".
     */
    private static final Pattern YEAR = Pattern.compile("\\((\\d{4})\\)");
    /**
     * At most 18 digits with no leading zero, so Long.parseLong in movie can never overflow,
     * because Long.MAX_VALUE has 19 digits.
     */
    private static final Pattern POST_ID = Pattern.compile("post-([1-9]\\d{0,17})");
    /**
     * Both the detail genre list and categoryKind test membership here, so editing this set
     * changes both.
     */
    private static final Set<String> GENRE_SLUGS = new HashSet<>(Arrays.asList(
            "action", "action-adventure", "adventure", "animation", "comedy",
            "crime", "documentary", "drama", "family", "fantasy", "history",
            "horror", "kids", "music", "mystery", "reality", "romance",
            "sci-fi-fantasy", "science-fiction", "soap", "talk", "thriller",
            "tv-movie", "war", "war-politics", "western"
    ));

    private CatalogParser() {
    }

    public static boolean sourceUrl(String url) {
        return expectedOrigin(url, "77-hd.net", null);
    }

    public static boolean playerUrl(String url) {
        return expectedOrigin(url, "zmdb.net", "/embed");
    }

    /**
     * Requires https, the exact host with no subdomain, no user info and the default or 443 port;
     * when path is given it must match exactly, so a trailing slash such as "/embed/" fails
     * playerUrl. The query is never checked.
     */
    private static boolean expectedOrigin(String url, String host, String path) {
        if (url == null) return false;
        // URI.create throws IllegalArgumentException on malformed input, which is reported as a
        // non-match instead of propagating.
        try {
            URI uri = URI.create(url);
            return "https".equals(uri.getScheme()) && host.equals(uri.getHost()) &&
                    uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443) &&
                    (path == null || path.equals(uri.getPath()));
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    /**
     * Movies are deduplicated by absolute URL and categories by slug, keeping the first occurrence
     * of each in page order.
     */
    public static Map<String, Object> catalog(String html, String pageUrl) {
        Document document = Jsoup.parse(html, pageUrl);
        Map<String, Map<String, Object>> moviesByUrl = new LinkedHashMap<>();
        // When the results grid is absent, cards are collected from the whole document instead.
        Element scope = document.selectFirst(".basic-middle .basic-grid-holder");
        String searchTerm = searchTerm(pageUrl);
        // A search page counts as empty only when the body has the no-results class; a search page
        // with neither that class nor a grid is treated as broken and throws, so a failed response
        // is not shown as an empty result list.
        boolean emptySearch = !searchTerm.isEmpty() &&
                document.body().hasClass("search-no-results");
        if (!searchTerm.isEmpty() && scope == null && !emptySearch) {
            throw new IllegalArgumentException("Missing search results");
        }
        for (Element card : (scope == null ? document : scope).select(".basic-grid-box")) {
            if (emptySearch) break;
            Map<String, Object> movie = movie(card);
            if (movie != null) moviesByUrl.putIfAbsent((String) movie.get("url"), movie);
        }
        Map<String, Map<String, Object>> categories = new LinkedHashMap<>();
        // Category links come from both anchor lists and dropdown options, and options carry the
        // URL in value.
        for (Element link : document.select(".cat-item a[href], option.cat-item[value]")) {
            String url = link.absUrl(link.hasAttr("href") ? "href" : "value");
            if (!sourceUrl(url)) continue;
            String slug = categorySlug(url);
            if (slug.isEmpty()) continue;
            // The raw path keeps percent-encoding, while the slug used as the map key comes from
            // the decoded path.
            String path = URI.create(url).getRawPath();
            Map<String, Object> category = new LinkedHashMap<>();
            category.put("name", link.text());
            category.put("path", path);
            category.put("kind", categoryKind(slug));
            categories.putIfAbsent(slug, category);
        }
        // The next link is accepted only from the source origin and, during a search, only when it
        // carries the same decoded term, so paging cannot drift to another query; the result is
        // path plus raw query, such as "/page/2/?s=abc".
        Element next = document.selectFirst("a.next.page-numbers, a[rel=next]");
        String nextPath = "";
        if (!emptySearch && next != null && sourceUrl(next.absUrl("href")) &&
                (searchTerm.isEmpty() || searchTerm.equals(searchTerm(next.absUrl("href"))))) {
            URI uri = URI.create(next.absUrl("href"));
            nextPath = uri.getRawPath();
            if (uri.getRawQuery() != null) nextPath += "?" + uri.getRawQuery();
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("movies", new ArrayList<>(moviesByUrl.values()));
        result.put("categories", new ArrayList<>(categories.values()));
        result.put("next", nextPath);
        result.put("stale", false);
        return result;
    }

    /**
     * Returns null, and the card is dropped, when it lacks a title, a link, or an on-origin link;
     * a parent id such as "post-1234" becomes postId 1234L, and anything else gives null.
     */
    private static Map<String, Object> movie(Element card) {
        Element title = card.selectFirst(".meta-post-title");
        Element link = card.selectFirst(".basic-feature-img a[href]");
        if (title == null || link == null || !sourceUrl(link.absUrl("href"))) return null;
        Element post = card.closest(".type-post[id^=post-], .post[id^=post-]");
        Matcher id = POST_ID.matcher(post == null ? "" : post.id());
        Element image = card.selectFirst(".basic-feature-img img");
        Matcher year = YEAR.matcher(title.text());
        Map<String, Object> movie = new LinkedHashMap<>();
        movie.put("postId", id.matches() ? Long.parseLong(id.group(1)) : null);
        movie.put("title", title.text());
        movie.put("url", link.absUrl("href"));
        movie.put("poster", image == null ? "" : image.absUrl("src"));
        // Text of every sound marker in the card, joined with spaces.
        movie.put("audio", card.select(".meta-sound, .meta-tag.tag-sound").text());
        movie.put("year", year.find() ? year.group(1) : "");
        movie.put("mediaType", postMediaType(post));
        movie.put("publishedAt", elementDate(card, "time[itemprop=datePublished]"));
        movie.put("updatedAt", elementDate(card, "time[itemprop=dateModified]"));
        return movie;
    }

    /**
     * Exactly one of the two category classes must be present: only category-867 gives "tv", only
     * category-22 gives "movie", and both or neither give "".
     */
    private static String postMediaType(Element post) {
        if (post == null) return "";
        boolean tv = post.hasClass("category-867");
        if (tv == post.hasClass("category-22")) return "";
        return tv ? "tv" : "movie";
    }

    /**
     * Info labels are split at the first colon into label and value, and a later matching label
     * overwrites an earlier one.
     */
    public static Map<String, Object> detail(String html, String pageUrl) {
        Document document = Jsoup.parse(html, pageUrl);
        Element poster = document.selectFirst(".single-grid-feature-img img");
        Element titleElement = document.selectFirst(".title-bar h2");
        String title = titleElement == null ? "" :
                titleElement.text().replaceFirst("^เรื่องย่อ\\s*:\\s*", "");
        String audio = "";
        String latestEpisode = "";
        for (Element info : document.select(".grid-meta-info .info-label")) {
            String[] parts = info.text().split("\\s*:\\s*", 2);
            if (parts.length != 2) continue;
            if ("เสียง".equals(parts[0])) audio = parts[1];
            if ("ตอนล่าสุด".equals(parts[0])) latestEpisode = parts[1];
        }
        Set<String> genres = new LinkedHashSet<>();
        String sourceType = "";
        // Category links supply genre names by link text, deduplicated in order, and a provisional
        // media type; the first accepted player iframe may override that type with its own type
        // parameter.
        for (Element category : document.select(".basic-single-cat a[href]")) {
            String slug = categorySlug(category.absUrl("href"));
            if (GENRE_SLUGS.contains(slug)) genres.add(category.text());
            if ("ดูซีรี่ส์".equals(slug) || "ดูซีรีส์".equals(slug)) sourceType = "tv";
            if ("ดูหนัง".equals(slug)) sourceType = "movie";
        }
        String embed = "";
        for (Element frame : document.select(".single-player iframe[src]")) {
            String url = frame.absUrl("src");
            if (playerUrl(url)) {
                embed = url;
                String playerType = queryParameter(url, "type");
                if ("tv".equals(playerType) || "movie".equals(playerType)) {
                    sourceType = playerType;
                }
                break;
            }
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("url", pageUrl);
        detail.put("title", title);
        detail.put("description", document.select(".synopsis-content").text());
        detail.put("poster", poster == null ? "" : poster.absUrl("src"));
        // Text of all year links, joined with spaces.
        detail.put("year", document.select("a[href*=/years/]").text());
        detail.put("audio", audio);
        detail.put("genres", new ArrayList<>(genres));
        detail.put("embed", embed);
        detail.put("mediaType", sourceType);
        detail.put("latestEpisode", latestEpisode);
        // Always empty here; CatalogRepository.detail fills it for TV pages.
        detail.put("episodes", Collections.emptyList());
        detail.put("publishedAt", articleDate(document, "published", "datePublished"));
        detail.put("updatedAt", articleDate(document, "modified", "dateModified"));
        return detail;
    }

    /**
     * Returns the decoded path after "/category/" without a trailing slash, so "/category/drama/"
     * gives "drama" and "/category/a/b/" gives "a/b"; off-origin URLs and other paths give "".
     */
    private static String categorySlug(String absoluteUrl) {
        if (!sourceUrl(absoluteUrl)) return "";
        String path = URI.create(absoluteUrl).getPath();
        if (!path.startsWith("/category/")) return "";
        return path.substring("/category/".length()).replaceFirst("/$", "");
    }

    /**
     * The genre set is checked before the prefix tests, so a listed genre slug is never classified
     * as tv or movie.
     */
    private static String categoryKind(String slug) {
        if (GENRE_SLUGS.contains(slug)) return "genre";
        if (slug.startsWith("ซีรี") || slug.startsWith("ดูซีรี")) return "tv";
        if (slug.startsWith("หนัง") || slug.startsWith("ดูหนัง")) return "movie";
        return "other";
    }

    /**
     * True only for the root path with no query, so a search URL is never a homepage; a malformed
     * URL throws because URI.create is not caught here.
     */
    static boolean isHomepage(String url) {
        URI uri = URI.create(url);
        return (uri.getPath().isEmpty() || "/".equals(uri.getPath())) && uri.getRawQuery() == null;
    }

    /**
     * Returns the raw, still percent-encoded value of the first matching pair; pairs without "="
     * are skipped and a missing name gives "", so "?type=tv&id=5" gives "5" for "id".
     */
    static String queryParameter(String url, String name) {
        String query = URI.create(url).getRawQuery();
        if (query == null) return "";
        for (String part : query.split("&")) {
            String[] values = part.split("=", 2);
            if (values.length == 2 && name.equals(values[0])) return values[1];
        }
        return "";
    }

    /**
     * Decodes "+" to a space and percent escapes as UTF-8; a malformed escape such as "%zz" makes
     * URLDecoder throw IllegalArgumentException, which propagates to the caller.
     */
    private static String searchTerm(String url) {
        try {
            return URLDecoder.decode(queryParameter(url, "s"), "UTF-8");
        } catch (UnsupportedEncodingException error) {
            // UTF-8 is always supported, so this branch cannot be reached.
            throw new AssertionError(error);
        }
    }

    /**
     * Tries article meta tags, then time elements, then JSON-LD scripts, and returns the first
     * value that parses with an explicit offset, or null when none does.
     */
    private static String articleDate(Document document, String schemaKey, String itemprop) {
        for (Element meta : document.select("meta[property=article:" + schemaKey + "_time]")) {
            String value = timestamp(meta.attr("content"), false);
            if (value != null) return value;
        }
        String value = elementDate(document, "time[itemprop=" + itemprop + "]");
        if (value != null) return value;

        // A regex rather than a JSON parse, so the key matches at any nesting depth and every
        // occurrence is tried in order.
        Pattern quoted = Pattern.compile("\"" + itemprop + "\"\\s*:\\s*\"([^\"]+)\"");
        for (Element schema : document.select("script[type=application/ld+json]")) {
            Matcher date = quoted.matcher(schema.data());
            while (date.find()) {
                value = timestamp(date.group(1), false);
                if (value != null) return value;
            }
        }
        return null;
    }

    /**
     * Returns the first datetime attribute among the matches that parses, or null.
     */
    private static String elementDate(Element element, String selector) {
        for (Element dated : element.select(selector)) {
            String value = timestamp(dated.attr("datetime"), false);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Normalises to a UTC Instant string: a +07:00 offset is subtracted, so 10:00 local becomes
     * 03:00Z; text without an offset gives null unless assumeUtc is set, in which case the
     * wall-clock time is read as UTC.
     */
    static String timestamp(String value, boolean assumeUtc) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return OffsetDateTime.parse(value).toInstant().toString();
        } catch (DateTimeParseException offsetError) {
            if (!assumeUtc) return null;
            try {
                return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toString();
            } catch (DateTimeParseException localError) {
                return null;
            }
        }
    }
}
