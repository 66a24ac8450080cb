/*
 * Checks the series site support end to end against the stub sites. It covers catalog pages and
 * their next links, and detail pages with one entry per episode and audio track. It also plays
 * through PlayerActivity: the next-episode queue, refusal of media on other hosts, a backup
 * source, and holding playback while the activity is paused. Playback tests get the fake H.264
 * decoder from the device rule, and progress is read from StubSites' request log.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StubSites;

@RunWith(RobolectricTestRunner.class)
public class SerieDayTest {
  static final String SITE = "https://www.serieday-z.com/";

  /**
   * The player endpoint URL that episode embed and next values are expected to equal, e.g.
   * route(52001, 1, "thai") for episode 1 of post 52001 on the thai track.
   */
  static String route(long post, int episode, String audio) {
    return SITE + "api/get.php?post=" + post + "&episode=" + episode + "&audio=" + audio;
  }

  /**
   * Adds the fake decoder before each test and clears it after, so codec state doesn't carry over
   * between tests.
   */
  @Rule
  public final TestRule device = Harness.device();

  @Test
  public void regionsAreListedPageByPage() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject thai = Harness.api(activity, "catalog", "/series-extra/thai/");
    assertEquals(4, thai.getJSONArray("movies").length());
    JSONObject card = thai.getJSONArray("movies").getJSONObject(0);
    assertEquals(SITE + "sunset-village/", card.getString("url"));
    assertEquals("พากย์ไทย", card.getString("audio"));
    assertEquals("2025", card.getString("year"));
    assertEquals("EP 3", card.getString("latestEpisode"));
    assertEquals(SITE + "wp-content/uploads/sunset-village.webp", card.getString("poster"));
    // Four cards fill the first page and one is left, so next points at page 2, which returns that
    // one card and an empty next.
    assertEquals("/series-extra/thai/?page=2", thai.getString("next"));
    JSONObject second = Harness.api(activity, "catalog", "/series-extra/thai/?page=2");
    assertEquals(1, second.getJSONArray("movies").length());
    assertEquals("", second.getString("next"));
    JSONObject korea = Harness.api(activity, "catalog", "/series-extra/korea/");
    assertEquals("พากย์ไทย · ซับไทย", korea.getJSONArray("movies").getJSONObject(0).getString("audio"));
  }

  @Test
  public void detailHasAnEntryPerEpisodeAndTrackLinkedToTheNext() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject detail = Harness.api(activity, "detail", SITE + "seoul-spring/");
    assertEquals("ฤดูใบไม้ผลิโซล 2025", detail.getString("title"));
    assertEquals("พากย์ไทย · ซับไทย", detail.getString("audio"));
    JSONArray episodes = detail.getJSONArray("episodes");
    // Entries run episode by episode, each track within an episode. Next links to the same track's
    // following episode, and the last episode's entries have none.
    String[][] expected = {
        {"พากย์ไทย", route(52001, 1, "thai"), route(52001, 2, "thai")},
        {"ซับไทย", route(52001, 1, "sub"), route(52001, 2, "sub")},
        {"พากย์ไทย", route(52001, 2, "thai"), ""}, {"ซับไทย", route(52001, 2, "sub"), ""}};
    assertEquals(expected.length, episodes.length());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i][0], episodes.getJSONObject(i).getString("title"));
      assertEquals(expected[i][1], episodes.getJSONObject(i).getString("embed"));
      assertEquals(expected[i][2], episodes.getJSONObject(i).getString("next"));
    }
    // With no language select the episodes play the original track.
    JSONObject original = Harness.api(activity, "detail", SITE + "desert-road/");
    assertEquals("", original.getString("audio"));
    assertEquals(route(54001, 1, "original"), original.getString("embed"));
  }

  @Test
  public void playsTheResolvedPlaylistThenTheNextEpisode() throws Exception {
    PlayerActivity player = Harness.open(route(51001, 1, "thai"), SITE + "sunset-village/",
        route(51001, 2, "thai") + "|" + route(51001, 3, "thai"));
    // The status label starting with MENU appears once playback is under way; the POST shows the
    // playlist was resolved through the player endpoint.
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
    assertTrue(StubSites.requests().contains("POST www.serieday-z.com/api/get.php"));
    // Segment requests are counted before the wait. More segments plus a second POST show that the
    // queued next episode was resolved and loaded.
    long before = segments();
    assertTrue(Harness.until(() -> {
      Harness.player(player);
      return segments() > before && StubSites.requests().stream().filter(r -> r.startsWith("POST www.serieday-z.com")).count() >= 2;
    }, 20_000));
  }

  static long segments() {
    return StubSites.requests().stream().filter(r -> r.startsWith("GET www.orbitalkthai.com/file/")).count();
  }

  @Test
  public void theQueueKeepsOnlyTheFollowingEpisodesOfTheSameTrack() throws Exception {
    // Episode 3 queued after episode 1 is not kept, so the autoplay toggle is disabled; episode 2
    // is kept and enables it.
    PlayerActivity broken = Harness.open(route(51001, 1, "thai"), SITE + "sunset-village/", route(51001, 3, "thai"));
    assertFalse(Harness.text(broken, "เล่นต่ออัตโนมัติ").isEnabled());
    PlayerActivity kept = Harness.open(route(51001, 1, "thai"), SITE + "sunset-village/", route(51001, 2, "thai"));
    assertTrue(Harness.text(kept, "เล่นต่ออัตโนมัติ").isEnabled());
  }

  @Test
  public void mediaOffTheAllowedHostsIsRefusedAndTheWowDramaBackupPlays() throws Exception {
    PlayerActivity player = Harness.open(route(48226, 2, "sub"), SITE + "royal-betrothal/", null);
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 30_000);
    List<String> requests = StubSites.requests();
    // The playlist comes from the main player host and nothing is requested from its cdn host, yet
    // playback still reaches the status label.
    assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET main.24playerhd.com/newplaylist/")));
    assertFalse(requests.stream().anyMatch(r -> r.contains("cdn.24playerhd.com")));
    // Episode 2 of the subtitled track on wow-drama.com is the button with id 7021.
    assertTrue(requests.contains("GET wow-drama.com/?p=7021"));
  }

  @Test
  public void theBackupOfAStreamLeftWhileItLoadsPlaysWhenTheUserIsBack() throws Exception {
    // The activity is paused right after setup, so the player is created while it is not resumed.
    // playWhenReady stays false until resume turns it true.
    ActivityController<PlayerActivity> controller =
        Harness.started(route(48226, 2, "sub"), SITE + "royal-betrothal/", null);
    PlayerActivity player = controller.get();
    controller.pause();
    // Waits for a player and for the backup stream request, calling player() so the player gets
    // its surface.
    assertTrue(Harness.until(() -> Harness.player(player) != null
        && StubSites.requests().stream().anyMatch(r -> r.startsWith("GET getplay-cdn.com/api/stream/")), 30_000));
    assertFalse(Harness.player(player).getPlayWhenReady());
    controller.resume();
    assertTrue(Harness.player(player).getPlayWhenReady());
  }
}
