/*
 * Checks the second source, whose series pages offer each episode in two labelled tracks and whose
 * episodes play as HLS streams in an ExoPlayer inside PlayerActivity: catalogue paging, episodes
 * grouped by track with next links, playback followed by the queued episode, the fallback when the
 * resolved stream fails, pausing before the first frame, the toolbar and remote keys, and the load
 * error with focus on reload. stream(id) builds the play address of an episode, and md5(id) the
 * segment path that StubSites expects to be requested once that address is resolved.
 * Harness.device() is applied as a rule around every test.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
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
public class ChineseSeriesTest {
  static final String SERIES = "https://wow-drama.com/royal-betrothal-2026/";
  static final String PLAY = "https://www.wokcode.com/api/wow-drama/v1/play/";

  /**
   * For example stream(7010) ends in "7010.m3u8?v=4&delivery=direct"; the table in the detail test
   * uses these exact strings.
   */
  static String stream(long id) {
    return PLAY + id + ".m3u8?v=4&delivery=direct";
  }

  /** The getplay-cdn.com video of an episode, as the wow-drama.com stub names it. */
  static String md5(long id) throws Exception {
    // The MD5 of "wow-episode-" plus the id is read as a positive BigInteger, so it never prints a
    // minus sign, and %032x pads it with leading zeros to 32 hex digits.
    return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
        .digest(("wow-episode-" + id).getBytes(StandardCharsets.UTF_8))));
  }

  @Rule
  public final TestRule device = Harness.device();

  /**
   * This source pages with a query: the first page holds four cards and links "?page=2", and the
   * second holds two with an empty next.
   */
  @Test
  public void catalogueHasPagesWhileTheSiteLinksThem() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject first = Harness.api(activity, "catalog", "/series-china/");
    assertEquals(4, first.getJSONArray("movies").length());
    JSONObject card = first.getJSONArray("movies").getJSONObject(0);
    assertEquals(SERIES, card.getString("url"));
    // The audio field joins both labels with " · ", and latestEpisode carries the newest episode
    // as text.
    assertEquals("พากย์ไทย · ซับไทย", card.getString("audio"));
    assertEquals("2026", card.getString("year"));
    assertEquals("EP 3", card.getString("latestEpisode"));
    assertEquals("https://wow-drama.com/wp-content/uploads/royal-betrothal-2026.jpg", card.getString("poster"));
    assertEquals("/series-china/?page=2", first.getString("next"));
    JSONObject second = Harness.api(activity, "catalog", "/series-china/?page=2");
    assertEquals(2, second.getJSONArray("movies").length());
    assertEquals("", second.getString("next"));
  }

  @Test
  public void detailGroupsEpisodesByTrackAndLinksTheNextOfTheSameTrack() throws Exception {
    MainActivity activity = Harness.main();
    JSONObject detail = Harness.api(activity, "detail", SERIES);
    assertEquals("ราชันย์หมั้นหมาย", detail.getString("title"));
    assertEquals("เรื่องย่อ ราชันย์หมั้นหมาย", detail.getString("description"));
    JSONArray episodes = detail.getJSONArray("episodes");
    assertEquals(6, episodes.length());
    // Three episodes in two tracks give six rows ordered by episode then track; each next is the
    // following episode of the same track, e.g. episode 1 of the second track, stream(7011), links
    // stream(7021), and episode 3 of either track links nothing.
    String[][] expected = {
        {"1", "พากย์ไทย", stream(7010), stream(7020)}, {"1", "ซับไทย", stream(7011), stream(7021)},
        {"2", "พากย์ไทย", stream(7020), stream(7030)}, {"2", "ซับไทย", stream(7021), stream(7031)},
        {"3", "พากย์ไทย", stream(7030), ""}, {"3", "ซับไทย", stream(7031), ""}};
    for (int i = 0; i < expected.length; i++) {
      JSONObject episode = episodes.getJSONObject(i);
      // get().toString() lets the episode number pass whether it is stored as a number or as a
      // string.
      assertEquals(expected[i][0], episode.get("episodeNumber").toString());
      assertEquals(expected[i][1], episode.getString("title"));
      assertEquals(expected[i][2], episode.getString("embed"));
      assertEquals(expected[i][3], episode.getString("next"));
    }
    // A series whose episodes have one untracked variant each links them in order.
    JSONArray single = Harness.api(activity, "detail", "https://wow-drama.com/moon-gate-2024/").getJSONArray("episodes");
    // An untracked variant has an empty title, and its next is the embed of the following episode.
    assertEquals("", single.getJSONObject(0).getString("title"));
    assertEquals(single.getJSONObject(1).getString("embed"), single.getJSONObject(0).getString("next"));
  }

  @Test
  public void playsTheResolvedStreamThenTheQueuedEpisode() throws Exception {
    // Opened with stream(7020) queued as next; the status text appears once playback of the first
    // stream is under way.
    PlayerActivity player = Harness.open(stream(7010), SERIES, stream(7020));
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
    List<String> requests = StubSites.requests();
    // Playback fetches the segment under md5(7010), not the play address, so the address was
    // resolved first.
    assertTrue(requests.contains("GET getplay-cdn.com/api/stream/" + md5(7010) + "/seg.ts"));
    // The segment ends, autoplay is checked, so episode 2 resolves and plays next.
    String next = "GET getplay-cdn.com/api/stream/" + md5(7020) + "/seg.ts";
    // Polls for up to 20 seconds, calling Harness.player on each round, until the segment of
    // episode 2 has been requested.
    assertTrue(Harness.until(() -> {
      Harness.player(player);
      return StubSites.requests().contains(next);
    }, 20_000));
  }

  @Test
  public void aStreamThatFailsBeforePlayingFallsBackToTheAddressItself() throws Exception {
    // With every segment request failing, the app must still reach the status text within 30
    // seconds and must have requested the play address itself.
    StubSites.failing("getplay-cdn.com/api/stream/", true);
    try {
      PlayerActivity player = Harness.open(stream(7011), SERIES, null);
      Harness.status(player, "MENU แสดงปุ่มควบคุม", 30_000);
      assertTrue(StubSites.requests().contains("GET www.wokcode.com/api/wow-drama/v1/play/7011.m3u8?v=4&delivery=direct"));
    } finally {
      StubSites.failing("getplay-cdn.com/api/stream/", false);
    }
  }

  @Test
  public void aStreamLeftBeforeItsFirstFrameWaitsUntilTheUserIsBack() throws Exception {
    ActivityController<PlayerActivity> controller = Harness.started(stream(7010), SERIES, null);
    PlayerActivity player = controller.get();
    // Left while the stream loads.
    assertTrue(Harness.until(() -> Harness.player(player) != null, 20_000));
    // The player exists but the status text is absent, so the stream has not started; pausing then
    // must clear playWhenReady and resuming set it again.
    assertNull(Harness.text(player, "MENU แสดงปุ่มควบคุม"));
    ExoPlayer loading = Harness.player(player);
    controller.pause();
    assertFalse(loading.getPlayWhenReady());
    controller.resume();
    assertTrue(loading.getPlayWhenReady());
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
    // Left while the stream is still being looked up: the player that comes then waits too.
    Harness.text(player, "โหลดใหม่").performClick();
    controller.pause();
    assertTrue(Harness.until(() -> Harness.player(player) != null && Harness.player(player) != loading, 20_000));
    ExoPlayer reloaded = Harness.player(player);
    assertFalse(reloaded.getPlayWhenReady());
    controller.resume();
    assertTrue(reloaded.getPlayWhenReady());
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
  }

  @Test
  public void toolbarMenuKeysAndSeekControlTheDirectPlayer() throws Exception {
    PlayerActivity player = Harness.open(stream(7031), SERIES, null);
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
    ExoPlayer exo = Harness.player(player);
    Harness.text(player, "เล่น / หยุด").performClick();
    assertNotNull(Harness.text(player, "หยุดชั่วคราว"));
    assertFalse(exo.getPlayWhenReady());
    Harness.text(player, "+10 วิ").performClick();
    // The checks allow any position above 900 ms after +10 s, and expect exactly 0 after −10 s.
    assertTrue(exo.getCurrentPosition() > 900);
    Harness.text(player, "−10 วิ").performClick();
    assertEquals(0, exo.getCurrentPosition());

    // The toolbar is found three parents above the hide button, so this depends on the layout's
    // nesting; a change there makes the test look at the wrong view.
    View menu = (View) Harness.text(player, "ซ่อนเมนู").getParent().getParent().getParent();
    Harness.text(player, "ซ่อนเมนู").performClick();
    assertEquals(View.GONE, menu.getVisibility());
    // With the toolbar hidden the D-pad seeks.
    player.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertTrue(exo.getCurrentPosition() > 900);
    player.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(0, exo.getCurrentPosition());
    // MENU shows the toolbar again, and the media keys set, clear and toggle playWhenReady.
    player.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    assertEquals(View.VISIBLE, menu.getVisibility());
    player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
    assertTrue(exo.getPlayWhenReady());
    player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
    assertFalse(exo.getPlayWhenReady());
    player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    assertTrue(exo.getPlayWhenReady());

    // Reload shows the loading text again before the status text returns.
    Harness.text(player, "โหลดใหม่").performClick();
    assertNotNull(Harness.text(player, "กำลังโหลดตัวเล่น…"));
    Harness.status(player, "MENU แสดงปุ่มควบคุม", 20_000);
  }

  @Test
  public void aStreamThatCannotLoadShowsTheErrorWithFocusOnReload() throws Exception {
    // Both the series page and the play host fail, so neither a resolved stream nor the address
    // itself can load; the error text must appear within 30 seconds.
    StubSites.failing("wow-drama.com/", true);
    StubSites.failing("www.wokcode.com/", true);
    try {
      PlayerActivity player = Harness.open(stream(7020), SERIES, null);
      Harness.status(player, "โหลดตัวเล่นไม่ได้ กดโหลดใหม่เพื่อลองอีกครั้ง", 30_000);
      // Focus on reload lets a remote retry with a single press; both failures are turned off
      // again in finally.
      assertTrue(Harness.text(player, "โหลดใหม่").isFocused());
    } finally {
      StubSites.failing("wow-drama.com/", false);
      StubSites.failing("www.wokcode.com/", false);
    }
  }
}
