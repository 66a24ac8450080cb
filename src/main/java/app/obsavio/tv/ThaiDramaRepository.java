/*
 * Turns a remote drama site's JSON API into the app's catalog and title maps, and turns episode
 * pages into HLS stream URIs. Callers check a path or URL with catalogPath, detailUrl or
 * episodeUrl, then call catalog, detail or resolve. Every card URL is built by seriesUrl, so it
 * always matches DETAIL. All fetching goes through MainActivity.fetch, and api rejects any reply
 * whose status is not success. metadataUrl and mediaUrl act as allowlists for URLs the site hands
 * back, and resolve checks against them before it returns anything.
 */
package app.obsavio.tv;

import android.net.Uri;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ThaiDramaRepository {
  private static final String API =
      "https://www.watchlakorn.org/api.php?action=";
private static final String EMBED =
"https://www.watchlakorn.org/oembed/";
private static final String ORIGIN = "https://www.watchlakorn.org";
/**
 * Accepts only the two sections with an optional page from 1 to 9999 and no leading zero. For
 * example, /thai-drama/reruns/?page=12 matches and ?page=0 does not.
 */
private static final Pattern ROUTE =
Pattern.compile("/thai-drama/(latest|reruns)/(?:\\?page=([1-9]\\d{0,3}))?");
/**
 * The backreference requires the same id in id and category_id, with page 1. This is exactly what
 * seriesUrl(id, 1) produces.
 */
private static final Pattern DETAIL =
Pattern.compile(
Pattern.quote(API) + "get_series_detail&id=([1-9]\\d{0,9})&category_id=\\1&page=1");
private static final Pattern EPISODE =
Pattern.compile(Pattern.quote(EMBED) + "[1-9]\\d{0,9}");
/**
 * Matched against the text after API, so only catalog calls for group 2 or 9 count as metadata.
 */
private static final Pattern CATALOG =
Pattern.compile("get_all&page=[1-9]\\d{0,3}&group=(2|9)");
/**
 * Like DETAIL but allows any page up to 9999, because detail fetches later pages through
 * seriesUrl.
 */
private static final Pattern SERIES =
Pattern.compile(
"get_series_detail&id=([1-9]\\d{0,9})&category_id=\\1&page=[1-9]\\d{0,3}");
// The player page assigns the stream URL as a JavaScript string literal.
private static final Pattern PLAYER_SOURCE =
Pattern.compile("(?m)^\\s*var streamUrl\\s*=\\s*(\"[^\\r\\n]*\")\\s*;");
private static final ZoneId THAILAND =
ZoneId.of("Asia/Bangkok");

private ThaiDramaRepository() {}

static boolean catalogPath(String path) {
return path != null && ROUTE.matcher(path).matches();
}

static boolean detailUrl(String url) {
return url != null && DETAIL.matcher(url).matches();
}

static boolean episodeUrl(String url) {
return url != null && EPISODE.matcher(url).matches();
}

/**
 * True for episode embeds, for catalog or series API calls, and for the playlist endpoint on the
 * site host with a raw query of at most 1024 characters. https first rejects ports, user info and
 * fragments.
 */
static boolean metadataUrl(String url) {
if (url == null) return false;
if (episodeUrl(url)) return true;
if (url.startsWith(API)) {
String query = url.substring(API.length());
return CATALOG.matcher(query).matches()
    || SERIES.matcher(query).matches();
}
URI uri = https(url);
return uri != null
    && uri.getHost().equals("www.watchlakorn.org")
    && uri.getPath().equals("/content_jw6.php")
    && uri.getRawQuery() != null
    && uri.getRawQuery().length() <= 1024;
}

/**
 * && binds tighter than ||, so each host test pairs only with the path prefix written next to it.
 */
static boolean mediaUrl(String url) {
URI uri = https(url);
if (uri == null) return false;
String host = uri.getHost();
String path = uri.getPath();
return host.equals("www.watchlakorn.org")
    && (path.startsWith("/pegdeny/") || path.startsWith("/egde/"))
    || host.equals("im.wlka.site")
    && path.startsWith("/allimpress/")
    || host.matches("[a-z0-9-]+\\.wlk3\\.site")
    && path.startsWith("/img/");
}

static Map<String, Object> catalog(String path) throws Exception {
Matcher matcher = ROUTE.matcher(path);
if (!matcher.matches()) throw new IOException("Invalid Thai drama path");
String section = matcher.group(1);
// Group 9 holds reruns, group 2 the latest dramas.
int group = section.equals("reruns") ? 9 : 2;
int page = matcher.group(2) == null ? 1 : Integer.parseInt(matcher.group(2));
JSONObject json =
    api(API + "get_all&page=" + page + "&group=" + group);
// The reply must echo the requested group and page, or the whole page is rejected.
if (json.optInt("current_group") != group
    || json.optInt("page") != page) {
throw new IOException("Unexpected Thai drama catalog");
}
List<Map<String, Object>> movies = new ArrayList<>();
Set<Long> seen = new HashSet<>();
JSONArray items = json.getJSONArray("items");
for (int i = 0; i < items.length(); i++) {
JSONObject item = items.optJSONObject(i);
// Skips non-objects, items of the other group, blank titles, and invalid or repeated category ids;
// seen keeps only the first card per id.
if (item == null || item.optInt("group_id") != group) continue;
long id = item.optLong("category_id");
String title = item.optString("title").trim();
if (!validId(id) || title.isEmpty() || !seen.add(id)) continue;
Map<String, Object> cardTitle = title(id, item);
String episode = item.optString("latest_episode");
// Only 1 to 5 digits without a leading zero become a badge, so "12" gives "EP 12" and "0" gives
// none.
if (episode.matches("[1-9]\\d{0,4}")) {
cardTitle.put("latestEpisode", "EP " + episode);
}
movies.add(cardTitle);
}
// total_pages defaults to 1 and is capped at 9999 so the next path still matches ROUTE.
int lastPage =
    Math.min(9999, json.optInt("total_pages", 1));
// next is empty on the last page and also when this page produced no cards, which ends paging
// early.
String next = page >= lastPage || movies.isEmpty()
    ? ""
    : "/thai-drama/" + section +
        "/?page=" + (page + 1);
Map<String, Object> result = new LinkedHashMap<>();
result.put("movies", movies);
result.put("categories", Collections.emptyList());
result.put("next", next);
return result;
}

/**
 * Loads page 1 from the given URL, then pages 2 up to total_pages through seriesUrl. It collects
 * unique episodes, sorts them, and links each one to the one after it.
 */
static Map<String, Object> detail(String url) throws Exception {
Matcher matcher = DETAIL.matcher(url);
if (!matcher.matches()) throw new IOException("Invalid Thai drama");
long id = Long.parseLong(matcher.group(1));
JSONObject json = api(url);
JSONObject series = json.getJSONObject("series");
int group = series.optInt("group_id");
// The series must carry the requested id and be in group 2 or 9; that group then filters every
// episode.
if (series.optLong("category_id") != id
    || group != 2 && group != 9) {
throw new IOException("Unexpected Thai drama");
}
List<JSONObject> sources = new ArrayList<>();
Set<Long> eids = new HashSet<>();
appendEpisodes(json, id, group, sources, eids);
int totalPages =
    Math.min(9999, json.optInt("total_pages", 1));
// Stops at the first page that echoes another page or id, or that adds no new episode. Episodes
// gathered so far are kept.
for (int page = 2; page <= totalPages; page++) {
JSONObject pageJson =
    api(seriesUrl(id, page));
if (pageJson.optInt("page") != page
    || pageJson.getJSONObject("series")
        .optLong("category_id") != id
    || !appendEpisodes(
        pageJson, id, group, sources, eids)) {
break;
}
}
// Orders by episode number, with missing numbers last, then by id. For example, episodes 2, none,
// 1 become 1, 2, none.
sources.sort(Comparator
    .comparingInt((JSONObject episode) -> episode.optInt(
            "episode", Integer.MAX_VALUE))
    .thenComparingLong(episode -> episode.optLong("id")));
List<Map<String, Object>> episodes = new ArrayList<>();
String updated = "";
for (int i = 0; i < sources.size(); i++) {
JSONObject source = sources.get(i);
String airDate =
    airDate(source.optString("air_date"));
// Instants from airDate all share one format, so string comparison finds the latest; an empty date
// never wins.
if (airDate.compareTo(updated) > 0) updated = airDate;
Map<String, Object> episode = new LinkedHashMap<>();
episode.put("seasonNumber", 1);
// A missing number falls back to position plus one, and zero or negative numbers become 1.
int number =
    Math.max(1, source.optInt("episode", i + 1));
episode.put("episodeNumber", number);
String alternateTitle =
    source.optString("namepart").trim();
// Drop titles that only repeat the episode number.
episode.put("title",
    alternateTitle.matches("ตอน(?:ที่)?\\s*" + number)
        ? ""
        : alternateTitle);
episode.put("embed",
    EMBED + source.optLong("id"));
if (!airDate.isEmpty()) {
episode.put("airDate", airDate);
}
if (i + 1 < sources.size()) {
episode.put("next",
    EMBED + sources.get(i + 1).optLong("id"));
}
episodes.add(episode);
}
// The series card reuses title, so its url is seriesUrl(id, 1). The description prefers synopsis
// and falls back to description.
Map<String, Object> result = title(id, series);
result.put("description",
series.optString("synopsis",
    series.optString("description")));
result.put("episodes", episodes);
if (!updated.isEmpty()) result.put("airDate", updated);
if (!episodes.isEmpty()) {
result.put("embed", episodes.get(0).get("embed"));
if (episodes.size() > 1) {
result.put("next", episodes.get(0).get("next"));
}
}
return result;
}

/**
 * Appends episodes of this series and group that have a valid, unseen id. Returns whether any were
 * added, and detail stops paging on false.
 */
private static boolean appendEpisodes(
    JSONObject json, long id, int group,
    List<JSONObject> sources, Set<Long> seen)
    throws Exception {
JSONArray episodes = json.getJSONArray("episodes");
boolean added = false;
for (int i = 0; i < episodes.length(); i++) {
JSONObject episode = episodes.optJSONObject(i);
if (episode == null
    || episode.optLong("category_id") != id
    || episode.optInt("group_id") != group) {
continue;
}
long episodeId = episode.optLong("id");
if (validId(episodeId) && seen.add(episodeId)) {
sources.add(episode);
added = true;
}
}
return added;
}

/**
 * Reads the streamUrl literal from the episode page and resolves it against the page URL. An
 * allowed .m3u8 is returned at once; otherwise the literal must be the playlist endpoint. That
 * endpoint's JSON array is then searched for the first allowed .m3u8, either in an item's file or
 * in its sources.
 */
static Uri resolve(String url) throws Exception {
if (!episodeUrl(url)) {
throw new IOException("Invalid Thai drama episode");
}
String html = MainActivity.fetch(url);
Matcher matcher = PLAYER_SOURCE.matcher(html);
if (!matcher.find()) {
throw new IOException("Video unavailable");
}
// Wrapping the literal in brackets lets the JSON parser unescape the JavaScript string; a literal
// that is not valid JSON throws.
String literal =
    new JSONArray("[" + matcher.group(1) + "]")
        .getString(0);
String source =
    URI.create(url).resolve(literal).toString();
if (mediaUrl(source)
    && URI.create(source).getPath()
        .endsWith(".m3u8")) {
return Uri.parse(source);
}
if (!metadataUrl(source)
    || !URI.create(source).getPath()
        .equals("/content_jw6.php")) {
throw new IOException("Playlist unavailable");
}
JSONArray feed = new JSONArray(
    MainActivity.fetch(source));
for (int i = 0; i < feed.length(); i++) {
JSONObject item = feed.optJSONObject(i);
if (item == null) continue;
String file = item.optString("file");
if (mediaUrl(file)
    && URI.create(file).getPath()
        .endsWith(".m3u8")) {
return Uri.parse(file);
}
JSONArray sources = item.optJSONArray("sources");
if (sources == null) continue;
for (int s = 0; s < sources.length(); s++) {
JSONObject sourceItem = sources.optJSONObject(s);
String sourceFile = sourceItem == null
    ? ""
    : sourceItem.optString("file");
if (mediaUrl(sourceFile)
    && URI.create(sourceFile).getPath()
        .endsWith(".m3u8")) {
return Uri.parse(sourceFile);
}
}
}
throw new IOException("Video unavailable");
}

/**
 * Builds the card map shared by catalog and detail. Protocol-relative images get https: first. The
 * poster is then kept only if it is HTTPS on one of the two site hosts under /storage/images/, and
 * is otherwise empty.
 */
private static Map<String, Object> title(
    long id, JSONObject json) {
Map<String, Object> title = new LinkedHashMap<>();
title.put("url", seriesUrl(id, 1));
title.put("title", json.optString("title").trim());
title.put("mediaType", "tv");
title.put("thaiDrama", true);
title.put("audio", "เสียงไทย");
String image = json.optString("image");
if (image.startsWith("//")) image = "https:" + image;
URI imageUri = https(image);
if (imageUri == null
    || (!imageUri.getHost().equals("cdn.watchlakorn.org")
        && !imageUri.getHost().equals("www.watchlakorn.org"))
    || !imageUri.getPath().startsWith("/storage/images/")) {
image = "";
}
title.put("poster", image);
return title;
}

private static JSONObject api(String url) throws Exception {
JSONObject json = new JSONObject(MainActivity.fetch(url));
if (!"success".equals(json.optString("status"))) {
throw new IOException("Thai drama unavailable");
}
return json;
}

private static String seriesUrl(long id, int page) {
return API + "get_series_detail&id=" + id +
"&category_id=" + id + "&page=" + page;
}

/**
 * Converts yyyy-MM-dd to the UTC instant of midnight in Bangkok, which at UTC+7 is the previous
 * day at 17:00Z. Other text, or an impossible day such as month 13, gives an empty string.
 */
private static String airDate(String value) {
if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) return "";
try {
return LocalDate.parse(value)
    .atStartOfDay(THAILAND)
    .toInstant()
    .toString();
} catch (RuntimeException ignored) {
return "";
}
}

/**
 * Returns the URI only for a lowercase https scheme with a host and no user info, explicit port or
 * fragment; malformed syntax gives null.
 */
private static URI https(String url) {
try {
URI uri = URI.create(url);
return "https".equals(uri.getScheme()) && uri.getHost() != null
    && uri.getUserInfo() == null
    && uri.getPort() == -1
    && uri.getFragment() == null
        ? uri
        : null;
} catch (IllegalArgumentException ignored) {
return null;
}
}

/**
 * Ids must lie from 1 to 9,999,999,999, the range the ten-digit id patterns allow.
 */
private static boolean validId(long id) {
return id > 0L && id <= 9_999_999_999L;
}
}
