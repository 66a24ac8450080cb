/*
 * Checks the drama site support against the stub sites. It covers the latest and rerun catalogs
 * with paging, and a detail that joins every episode page in order with the latest air date. It
 * also covers stream resolution by either of two routes, playback of an episode followed by its
 * queued one, and refusal of media served from another host. Playback tests use the fake decoder
 * rule and read progress from StubSites' request log.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubSites;

@RunWith(RobolectricTestRunner.class)
public class ThaiDramaTest {
  static final String API = "https://www.watchlakorn.org/api.php?action=";
  static final String EMBED = "https://www.watchlakorn.org/oembed/";
  /**
   * Catalog cards point at this API call, page 1 of the series' episodes; it is also the source
   * passed to the player.
   */
  static final String SERIES = API + "get_series_detail&id=301&category_id=301&page=1";

  @Rule
  public final TestRule device = Harness.device();

  @Test
  public void latestAndRerunsArePagedUntilTheLastPage() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject latest = Harness.api(activity, "catalog", "/thai-drama/latest/");
    assertEquals(3, latest.getJSONArray("movies").length());
    // Three latest titles fit on one page, so next is empty; the reruns overflow to a second page
    // holding one title.
    assertEquals("", latest.getString("next"));
    JSONObject card = latest.getJSONArray("movies").getJSONObject(0);
    assertEquals(SERIES, card.getString("url"));
    assertEquals("สะใภ้ไร่ส้ม", card.getString("title"));
    assertEquals("https://cdn.watchlakorn.org/storage/images/301.jpg", card.getString("poster"));
    assertEquals("EP 5", card.getString("latestEpisode"));
    assertEquals("/thai-drama/reruns/?page=2", Harness.api(activity, "catalog", "/thai-drama/reruns/").getString("next"));
    JSONObject reruns = Harness.api(activity, "catalog", "/thai-drama/reruns/?page=2");
    assertEquals(1, reruns.getJSONArray("movies").length());
    assertEquals("บ้านทรายทอง", reruns.getJSONArray("movies").getJSONObject(0).getString("title"));
    assertEquals("", reruns.getString("next"));
  }

  @Test
  public void detailGathersEveryPageInOrderWithTheLatestAirDate() throws Exception {
    JSONObject detail = Harness.api(Harness.main(), "detail", SERIES);
    assertEquals("เรื่องวุ่น ๆ ในไร่ส้ม", detail.getString("description"));
    JSONArray episodes = detail.getJSONArray("episodes");
    assertEquals(5, episodes.length());
    // Episodes come out numbered 1 to 5 with consecutive embeds, e.g. episode 1 embeds 30101 and
    // links 30102. The fifth entry has no next, which optString reads as empty whether the key is
    // missing or blank.
    for (int i = 0; i < 5; i++) {
      JSONObject episode = episodes.getJSONObject(i);
      assertEquals(i + 1, episode.getInt("episodeNumber"));
      assertEquals(EMBED + (30101 + i), episode.getString("embed"));
      assertEquals(i < 4 ? EMBED + (30102 + i) : "", episode.optString("next"));
    }
    // Titles that only repeat the number are dropped.
    assertEquals("", episodes.getJSONObject(0).getString("title"));
    assertEquals("ตอนพิเศษ", episodes.getJSONObject(2).getString("title"));
    // Episode 5 aired on 2026-06-29, midnight in Bangkok.
    assertEquals("2026-06-28T17:00:00Z", detail.getString("airDate"));
    // The detail's own embed is the first episode's.
    assertEquals(EMBED + 30101, detail.getString("embed"));
  }

  @Test
  public void resolveFindsTheStreamByEitherRoute() throws Exception {
    // Called only so the stub sites and the app are set up; resolve is static.
    Harness.main();
    // 30102 resolves through a different path route than 30101 and 30103, and each route gives the
    // episode's index.m3u8.
    assertEquals("https://www.watchlakorn.org/pegdeny/30102/index.m3u8", ThaiDramaRepository.resolve(EMBED + 30102).toString());
    assertEquals("https://www.watchlakorn.org/egde/30101/index.m3u8", ThaiDramaRepository.resolve(EMBED + 30101).toString());
    assertEquals("https://www.watchlakorn.org/egde/30103/index.m3u8", ThaiDramaRepository.resolve(EMBED + 30103).toString());
  }

  @Test
  public void playsAnEpisodeThenTheQueuedOne() throws Exception {
    PlayerActivity player = Harness.open(EMBED + 30101, SERIES, EMBED + 30102);
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
    // By the time the status label shows, the first episode's segment has been requested; the wait
    // then needs the queued episode's segment, polling player() so each new player gets a surface.
    assertTrue(StubSites.requests().contains("GET www.watchlakorn.org/egde/30101/seg.ts"));
    assertTrue(Harness.until(() -> {
      Harness.player(player);
      return StubSites.requests().contains("GET www.watchlakorn.org/pegdeny/30102/seg.ts");
    }, 20_000));
  }

  @Test
  public void mediaOutsideTheSiteIsRefused() throws Exception {
    // The playlist for episode 30202 is fetched from the site, but its media on another host is
    // never requested, and the player ends on the reload-failure message.
    PlayerActivity player = Harness.open(EMBED + 30202, API + "get_series_detail&id=302&category_id=302&page=1", null);
    Harness.status(player, "โหลดตัวเล่นไม่ได้ กดโหลดใหม่เพื่อลองอีกครั้ง", 30_000);
    assertTrue(StubSites.requests().contains("GET www.watchlakorn.org/pegdeny/30202/index.m3u8"));
    assertFalse(StubSites.requests().stream().anyMatch(r -> r.startsWith("GET cdn.watchlakorn.org/pegdeny/")));
  }
}
