/*
 * Fetches catalogue and detail pages through MainActivity.fetch, hands the HTML to CatalogParser,
 * and then enriches the returned maps in place. For catalogues it sends post ids in batches to the
 * REST posts endpoint to replace dates read from the page, then reorders homepage movies newest
 * first. For TV details it fetches the player page and builds a sorted episode list. Failures
 * during enrichment are swallowed so the parsed page still returns; only errors from the first
 * fetch or parse propagate.
 */
package app.obsavio.tv;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/** Resolves catalogue pages and their post timestamps. */
final class CatalogRepository {
    /**
     * Ids per metadata request; 230 ids are sent as chunks of 100, 100 and 30.
     */
    private static final int WORDPRESS_PAGE_LIMIT = 100;
    /**
     * Shorter timeout used only for the optional metadata and player fetches.
     */
    private static final int METADATA_TIMEOUT_MS = 3_000;

    private CatalogRepository() {
    }

    static Map<String, Object> catalog(String pageUrl) throws Exception {
        Map<String, Object> catalog = CatalogParser.catalog(MainActivity.fetch(pageUrl), pageUrl);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> movies = (List<Map<String, Object>>) catalog.get("movies");
        // Values are lists because several movie entries with different URLs can share one post
        // id, and all of them receive the dates.
        Map<Long, List<Map<String, Object>>> moviesByPost = new LinkedHashMap<>();
        for (Map<String, Object> movie : movies) {
            if (movie.get("postId") instanceof Long) {
                moviesByPost.computeIfAbsent((Long) movie.get("postId"), ignored -> new ArrayList<>())
                        .add(movie);
            }
        }

        List<Long> postIds = new ArrayList<>(moviesByPost.keySet());
        for (int start = 0; start < postIds.size(); start += WORDPRESS_PAGE_LIMIT) {
            int end = Math.min(start + WORDPRESS_PAGE_LIMIT, postIds.size());
            StringJoiner ids = new StringJoiner(",");
            for (Long id : postIds.subList(start, end)) ids.add(Long.toString(id));
            String metadataUrl = CatalogParser.BASE + "/wp-json/wp/v2/posts" +
                    "?include=" + ids + "&per_page=" + (end - start) +
                    "&_fields=id,date_gmt,modified_gmt";
            // The first failed chunk stops the rest: earlier chunks keep their API dates and later
            // movies keep the dates read from the page.
            try {
                applyPostDates(moviesByPost, new JSONArray(MainActivity.fetch(metadataUrl,
                        METADATA_TIMEOUT_MS)));
            } catch (Exception error) {
                // Dates are optional; keep the already parsed page.
                break;
            }
        }

        // Sorts the list held inside the returned map, newest first with undated movies last;
        // List.sort is stable, so equal dates keep page order.
        if (CatalogParser.isHomepage(pageUrl)) {
            movies.sort(Comparator.comparing(CatalogRepository::sourceDate,
                    Comparator.nullsLast(Comparator.reverseOrder())));
        }
        return catalog;
    }

    /**
     * Prefers updatedAt over publishedAt; both come from CatalogParser.timestamp, so Instant.parse
     * accepts them.
     */
    private static Instant sourceDate(Map<String, Object> movie) {
        String timestamp = (String) movie.get("updatedAt");
        if (timestamp == null) timestamp = (String) movie.get("publishedAt");
        return timestamp == null ? null : Instant.parse(timestamp);
    }

    /**
     * Skips non-object entries and ids that were not requested, since a missing id becomes -1; GMT
     * fields carry no offset, hence assumeUtc, and unparseable values leave the existing date
     * untouched.
     */
    private static void applyPostDates(Map<Long, List<Map<String, Object>>> moviesByPost, JSONArray posts) {
        for (int index = 0; index < posts.length(); index++) {
            JSONObject post = posts.optJSONObject(index);
            if (post == null) continue;
            List<Map<String, Object>> movies = moviesByPost.get(post.optLong("id", -1));
            if (movies == null) continue;
            String published = CatalogParser.timestamp(post.optString("date_gmt"), true);
            String updated = CatalogParser.timestamp(post.optString("modified_gmt"), true);
            for (Map<String, Object> movie : movies) {
                if (published != null) movie.put("publishedAt", published);
                if (updated != null) movie.put("updatedAt", updated);
            }
        }
    }

    static Map<String, Object> detail(String url) throws Exception {
        Map<String, Object> detail = CatalogParser.detail(MainActivity.fetch(url), url);
        String embed = (String) detail.get("embed");
        // An empty embed fails playerUrl, so only TV pages with an accepted player trigger the
        // extra fetch.
        if ("tv".equals(detail.get("mediaType")) && CatalogParser.playerUrl(embed)) {
            try {
                detail.put("episodes", episodes(MainActivity.fetch(embed, METADATA_TIMEOUT_MS), embed));
            } catch (Exception error) {
                // Episodes are optional; keep the already parsed detail.
            }
        }
        return detail;
    }

    /**
     * Yields an empty list unless the URL is a TV player with a positive numeric id and the
     * bootstrap JSON reports TV content for that same id; malformed bootstrap JSON throws.
     */
    static List<Map<String, Object>> episodes(String playerHtml, String playerUrl) throws Exception {
        if (!CatalogParser.playerUrl(playerUrl) || !"tv".equals(CatalogParser.queryParameter(playerUrl, "type"))) {
            return Collections.emptyList();
        }
        String postId = CatalogParser.queryParameter(playerUrl, "id");
        if (!postId.matches("[1-9][0-9]*")) return Collections.emptyList();
        Element script = Jsoup.parse(playerHtml, playerUrl).selectFirst("script#bootstrap[type=application/json]");
        if (script == null) return Collections.emptyList();

        JSONObject bootstrap = new JSONObject(script.data());
        JSONObject content = bootstrap.optJSONObject("content");
        JSONObject query = bootstrap.optJSONObject("query");
        if (content == null || query == null || !"tv".equals(content.optString("mediaType")) ||
                !postId.equals(query.optString("id"))) {
            return Collections.emptyList();
        }
        JSONArray seasons = content.optJSONArray("seasons");
        if (seasons == null) return Collections.emptyList();

        List<Map<String, Object>> episodes = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int seasonIndex = 0; seasonIndex < seasons.length(); seasonIndex++) {
            JSONObject seasonJson = seasons.optJSONObject(seasonIndex);
            if (seasonJson == null) continue;
            // A missing seasonNumber defaults to -1 and the season is skipped, while season 0 is
            // kept.
            int season = seasonJson.optInt("seasonNumber", -1);
            JSONArray episodeArray = seasonJson.optJSONArray("episodes");
            if (season < 0 || episodeArray == null) continue;
            for (int episodeIndex = 0; episodeIndex < episodeArray.length(); episodeIndex++) {
                JSONObject episodeJson = episodeArray.optJSONObject(episodeIndex);
                if (episodeJson == null) continue;
                int number = episodeJson.optInt("episodeNumber");
                // A missing episodeNumber defaults to 0 and is skipped, as is any number below 1;
                // a repeated season:number pair keeps the first entry only.
                if (number < 1 || !seen.add(season + ":" + number)) continue;
                Map<String, Object> episode = new HashMap<>();
                episode.put("seasonNumber", season);
                episode.put("episodeNumber", number);
                // An explicit JSON null title becomes "".
                episode.put("title", episodeJson.isNull("title") ? "" : episodeJson.optString("title"));
                episode.put("publishedAt", CatalogParser.timestamp(episodeJson.optString("publishedAt"), false));
                episode.put("updatedAt", CatalogParser.timestamp(episodeJson.optString("updatedAt"), false));
                // Only episodes that report links get a player URL.
                episode.put("embed", episodeJson.optBoolean("hasLinks") ? "https://zmdb.net/embed?id=" + postId +
                        "&type=tv&season=" + season + "&episode=" + number : "");
                episodes.add(episode);
            }
        }
        // The output is ordered by season and then episode, whatever the input order.
        episodes.sort(Comparator.<Map<String, Object>>comparingInt(episode ->
                        (Integer) episode.get("seasonNumber"))
                .thenComparingInt(episode -> (Integer) episode.get("episodeNumber")));
        return episodes;
    }
}
