/*
 * Checks the catalog and detail JSON that MainActivity serves its WebView, built from the pages
 * StubSites returns for the movie source: home-page order, paging and categories, search, the
 * fallback to a cached copy or a 502 when the source fails, details of a movie and of a series
 * with episodes, and the play route that opens PlayerActivity. Each test starts from
 * Harness.main(); Harness.api yields the parsed JSONObject, while Harness.serve returns the
 * WebResourceResponse where the status code or raw body matters.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubSites;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
  /**
   * Collects the title of each entry in "movies" in response order; getJSONArray throws if the key
   * is absent.
   */
  static List<String> titles(JSONObject catalog) throws Exception {
    List<String> titles = new ArrayList<>();
    JSONArray movies = catalog.getJSONArray("movies");
    for (int i = 0; i < movies.length(); i++) titles.add(movies.getJSONObject(i).getString("title"));
    return titles;
  }

  @Test
  public void homeIsNewestFirstByPostDatesWithCategoriesAndPages() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject home = Harness.api(activity, "catalog", "/");
    // The page lists Harbor Lights first; the posts endpoint's modified dates put River Kings first.
    assertEquals(List.of("River Kings (2025)", "Iron Monsoon (2023)", "Harbor Lights (2026)", "Quiet Orchard (2024)"),
        titles(home));
    JSONObject first = home.getJSONArray("movies").getJSONObject(0);
    // updatedAt is an ISO 8601 instant in UTC with a Z suffix, and postId is numeric, read here
    // with getLong.
    assertEquals("2026-07-25T03:00:00Z", first.getString("updatedAt"));
    assertEquals("tv", first.getString("mediaType"));
    assertEquals(1105, first.getLong("postId"));
    // next is a path on the source that can be passed back to api unchanged, as the second request
    // does; the last page answers an empty string rather than omitting the key.
    assertEquals("/page/2/", home.getString("next"));
    JSONArray categories = home.getJSONArray("categories");
    // Three categories are expected, in the order genre, tv, movie.
    assertEquals(3, categories.length());
    assertEquals("genre", categories.getJSONObject(0).getString("kind"));
    assertEquals("tv", categories.getJSONObject(1).getString("kind"));
    assertEquals("movie", categories.getJSONObject(2).getString("kind"));

    JSONObject second = Harness.api(activity, "catalog", "/page/2/");
    assertEquals(List.of("Paper Moon Cafe (2022)", "Last Lantern (2021)"), titles(second));
    assertEquals("", second.getString("next"));

    // The path comes from the categories entry itself, so this follows whatever path the app
    // reports for the tv kind; only the series is listed there.
    JSONObject series = Harness.api(activity, "catalog", categories.getJSONObject(1).getString("path"));
    assertEquals(List.of("River Kings (2025)"), titles(series));
    JSONObject action = Harness.api(activity, "catalog", "/category/action/");
    // A category page keeps the site's order: only the home page is re-sorted.
    assertEquals(List.of("Harbor Lights (2026)", "River Kings (2025)", "Iron Monsoon (2023)"), titles(action));
  }

  @Test
  public void searchFindsMatchesAndAnswersAnEmptyResult() throws Exception {
    MainActivity activity = Harness.main();
    // Search is the path "/?s=..." passed as a catalog path; below it appears percent-encoded,
    // %2F%3Fs%3Dzzz decoding to "/?s=zzz".
    assertEquals(List.of("Harbor Lights (2026)"), titles(Harness.api(activity, "catalog", "/?s=harbor")));
    WebResourceResponse none = Harness.serve(activity, "/api/catalog?path=%2F%3Fs%3Dzzz");
    // A search with no matches is still a 200 with an empty movies array and an empty next, not an
    // error.
    assertEquals(200, none.getStatusCode());
    JSONObject empty = new JSONObject(Harness.text(none));
    assertEquals(0, empty.getJSONArray("movies").length());
    assertEquals("", empty.getString("next"));
  }

  @Test
  public void aFailingSourceServesTheCachedCopyOrA502() throws Exception {
    MainActivity activity = Harness.main();
    // The first fetch succeeds and reports stale as false; the page is then available for the
    // fallback below.
    assertFalse(Harness.api(activity, "catalog", "/category/action/").getBoolean("stale"));
    // Requests matching this prefix fail until the finally block turns it off, so later tests see
    // a working source again.
    StubSites.failing("77-hd.net/", true);
    try {
      JSONObject stale = Harness.api(activity, "catalog", "/category/action/");
      assertTrue(stale.getBoolean("stale"));
      // While failing, the page fetched earlier in this test comes back marked stale with its
      // three movies.
      assertEquals(3, stale.getJSONArray("movies").length());
      // Page 2 was not fetched in this test, so there is no copy to fall back on and the answer is
      // a 502 with an error message.
      WebResourceResponse fresh = Harness.serve(activity, "/api/catalog?path=%2Fpage%2F2%2F");
      assertEquals(502, fresh.getStatusCode());
      assertEquals("แหล่งข้อมูลไม่พร้อมใช้งาน กรุณาลองอีกครั้ง", new JSONObject(Harness.text(fresh)).getString("error"));
    } finally {
      StubSites.failing("77-hd.net/", false);
    }
    // A page with no titles is a failure too, and is not cached.
    assertEquals(502, Harness.serve(activity, "/api/catalog?path=%2Fpage%2F9%2F").getStatusCode());
  }

  @Test
  public void detailsOfAMovieAndOfASeriesWithItsEpisodes() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject movie = Harness.api(activity, "detail", "https://77-hd.net/harbor-lights/");
    // A movie's detail carries title, poster, year, audio, genres, a player address and an empty
    // episodes array.
    assertEquals("Harbor Lights (2026)", movie.getString("title"));
    assertEquals("https://77-hd.net/wp-content/uploads/harbor-lights.jpg", movie.getString("poster"));
    assertEquals("2026", movie.getString("year"));
    assertEquals("พากย์ไทย", movie.getString("audio"));
    assertEquals("[\"แอคชั่น\"]", movie.getJSONArray("genres").toString());
    assertEquals("https://zmdb.net/embed?id=1106&type=movie", movie.getString("embed"));
    assertEquals("movie", movie.getString("mediaType"));
    assertEquals(0, movie.getJSONArray("episodes").length());

    JSONObject series = Harness.api(activity, "detail", "https://77-hd.net/river-kings/");
    assertEquals("tv", series.getString("mediaType"));
    JSONArray episodes = series.getJSONArray("episodes");
    List<String> order = new ArrayList<>();
    for (int i = 0; i < episodes.length(); i++) {
      JSONObject episode = episodes.getJSONObject(i);
      order.add(episode.getInt("seasonNumber") + "x" + episode.getInt("episodeNumber") + ":" + episode.getString("embed"));
    }
    String embed = "https://zmdb.net/embed?id=1105&type=tv";
    // Episodes are ordered by season, then episode, and the player address appends season and
    // episode to the series' base; 1x3 has no address and keeps its place with an empty embed
    // instead of being dropped.
    assertEquals(List.of("1x1:" + embed + "&season=1&episode=1", "1x2:" + embed + "&season=1&episode=2", "1x3:",
        "2x1:" + embed + "&season=2&episode=1", "2x2:" + embed + "&season=2&episode=2"), order);

    // A page outside the source is refused with 400, while a missing page on the source is a 502.
    assertEquals(400, Harness.serve(activity, "/api/detail?url=https%3A%2F%2Fexample.com%2Fx%2F").getStatusCode());
    assertEquals(502, Harness.serve(activity, "/api/detail?url=https%3A%2F%2F77-hd.net%2Fmissing%2F").getStatusCode());
  }

  @Test
  public void playOpensTheWebViewPlayerOnTheSourcePage() throws Exception {
    MainActivity activity = Harness.main();
    String embed = "https://zmdb.net/embed?id=1105&type=tv&season=1&episode=2";
    // navigate returns true for the play route, and the started intent must target PlayerActivity
    // with url, source and no next.
    assertTrue(Harness.navigate(activity, Harness.play(embed, "https://77-hd.net/river-kings/", null), true));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(embed, intent.getStringExtra("url"));
    assertEquals("https://77-hd.net/river-kings/", intent.getStringExtra("source"));
    assertNull(intent.getStringExtra("next"));

    PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    // The player's WebView loads the source page rather than the player address itself.
    assertEquals("https://77-hd.net/river-kings/", shadowOf(Harness.find(player, WebView.class)).getLastLoadedUrl());
    for (String label : new String[] {"‹ กลับ", "เล่น / หยุด", "−10 วิ", "+10 วิ", "โหลดใหม่", "เสียงและซับ",
        "เล่นต่ออัตโนมัติ", "กำลังโหลดตัวเล่น…"}) {
      assertNotNull(label, Harness.text(player, label));
    }

    // A player address of one source with a page of another opens nothing.
    assertTrue(Harness.navigate(activity, Harness.play(embed, "https://wow-drama.com/royal-betrothal-2026/", null), true));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
