/*
 * Checks the live TV screens under Robolectric. MainActivity opens the channel list only for a
 * main-frame /live-tv navigation. LiveTvActivity lays channel tiles out in grids by group and
 * handles D-pad moves at row and group edges. LiveChannelActivity plays a channel's streams in
 * turn in a VideoView, with fallback, pause and failure screens. Device player callbacks are faked
 * by report(), which fires the VideoView's error or info listener and then runs the main looper so
 * the activity's reaction can be seen.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
  static List<View> tiles(LiveTvActivity activity) {
    // Tiles of every group come out in one list in depth-first layout order, which is the order
    // the indexes in the focus test refer to.
    List<View> tiles = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), tiles);
    return tiles;
  }

  static void collect(View view, List<View> tiles) {
    // A tile is recognised only by having a GridLayout as parent; the recursion still goes into
    // tiles, but their children have a tile, not a grid, as parent.
    if (view.getParent() instanceof GridLayout) tiles.add(view);
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), tiles);
  }

  /** Moves the focus, and tells Robolectric's activity where it is, as the window would. */
  static void focus(LiveTvActivity activity, View tile) {
    // Fails at once if the tile can't take focus in the current mode, which is why the grid test
    // leaves touch mode first.
    assertTrue(tile.requestFocus());
    shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
  }

  static LiveChannelActivity channel(String id) throws Exception {
    // A fresh list screen is built for each call, and every tile whose content description equals
    // id is clicked. LiveChannelActivity is then built from the intent that click started.
    LiveTvActivity list = Robolectric.buildActivity(LiveTvActivity.class).setup().get();
    for (View tile : tiles(list)) {
      if (tile.getContentDescription().toString().equals(id)) tile.performClick();
    }
    Intent intent = shadowOf(list).getNextStartedActivity();
    return Robolectric.buildActivity(LiveChannelActivity.class, intent).setup().get();
  }

  static ShadowVideoView video(LiveChannelActivity activity) {
    return shadowOf(Harness.find(activity, VideoView.class));
  }

  /** What a device's media player reports for the stream now playing. */
  static void report(LiveChannelActivity activity, boolean error) {
    VideoView view = Harness.find(activity, VideoView.class);
    if (error) {
      // The error goes through the listener the shadow kept. The MediaPlayer argument is null in
      // both branches, so the activity's listeners are reached without a player object.
      shadowOf(view).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    } else {
      // The info listener is read from VideoView's field by reflection; RENDERING_START is what a
      // device player reports at the first rendered frame.
      MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(view, "mOnInfoListener");
      info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
    }
    // Runs whatever the listeners posted to the main thread before the test checks the screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theLiveTvNavigationOpensTheChannelList() throws Exception {
    MainActivity main = Harness.main();
    // The iframe navigation is still taken (true) but starts nothing; only the main-frame one
    // starts LiveTvActivity.
    assertTrue(Harness.navigate(main, "/live-tv", false));
    assertNull(shadowOf(main).getNextStartedActivity());
    assertTrue(Harness.navigate(main, "/live-tv", true));
    assertEquals(LiveTvActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void channelsAreGroupedInFileOrderFiveToARow() throws Exception {
    // A TV's window is never in touch mode: the D-pad moves the focus.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    ActivityController<LiveTvActivity> controller = Robolectric.buildActivity(LiveTvActivity.class).setup();
    LiveTvActivity activity = controller.get();
    assertNotNull(Harness.text(activity, "ช่องดิจิทัล"));
    assertNotNull(Harness.text(activity, "สถานีการศึกษา DLTV"));
    assertNotNull(Harness.text(activity, "ช่องอื่น ๆ"));
    List<String> names = new ArrayList<>();
    List<View> tiles = tiles(activity);
    for (View tile : tiles) names.add(tile.getContentDescription().toString());
    // Content descriptions give the tile order: the groups follow one another in the order of the
    // channel file, each in its own order.
    assertEquals(List.of("ช่อง 3 HD", "ช่อง 5 HD", "ช่อง 7 HD", "MCOT HD", "Thai PBS", "NBT 2HD",
        "DLTV 1", "DLTV 2", "DLTV 3", "ข่าวด่วน", "ช่องทดลอง"), names);
    // Each tile's tag is its column. The six digital channels fill a row of five and start a
    // second row at column 0, then the three DLTV tiles and the last two each restart at 0.
    assertEquals(List.of(0, 1, 2, 3, 4, 0, 0, 1, 2, 0, 1), tiles.stream().map(View::getTag).toList());
    // The first tile is the one focused on resume until another takes the focus.
    controller.pause().resume();
    assertTrue(tiles.get(0).isFocused());

    KeyEvent left = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
    KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
    // LEFT is consumed on the first tile of the second and third groups (indexes 6 and 9).
    for (int index : new int[] {6, 9}) {
      focus(activity, tiles.get(index));
      assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, left));
    }
    // RIGHT is consumed on the last tile of the first row (4), on the tile alone on its row (5)
    // and on the last DLTV tile (8).
    for (int index : new int[] {4, 5, 8}) {
      focus(activity, tiles.get(index));
      assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
    }
    focus(activity, tiles.get(1));
    // From a tile in the middle of a row (index 1), RIGHT is not consumed by the activity.
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, right));
  }

  @Test
  public void aChannelTriesItsStreamsInOrderAndPausesOnceItRenders() throws Exception {
    LiveChannelActivity activity = channel("ช่อง 3 HD");
    // The first listed stream is tried first; an error moves to the next stream and changes the
    // status, and a rendered frame clears that status.
    assertEquals("https://live-a.tv.example/ch3/index.m3u8", video(activity).getVideoURIString());
    assertNotNull(Harness.text(activity, "ช่อง 3 HD · กำลังเชื่อมต่อ"));
    report(activity, true);
    assertEquals("https://live-b.tv.example/ch3/index.m3u8", video(activity).getVideoURIString());
    assertNotNull(Harness.text(activity, "ช่อง 3 HD · กำลังลองสัญญาณสำรอง"));
    report(activity, false);
    assertNull(Harness.text(activity, "ช่อง 3 HD · กำลังลองสัญญาณสำรอง"));
    KeyEvent center = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    // Both keys toggle playback: CENTER pauses and shows the paused status, and the second press,
    // with the PLAY_PAUSE code, starts the video again and clears it.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, center));
    assertNotNull(Harness.text(activity, "ช่อง 3 HD · หยุดชั่วคราว"));
    assertEquals(ShadowVideoView.PAUSE, video(activity).getCurrentVideoState());
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, center));
    assertEquals(ShadowVideoView.START, video(activity).getCurrentVideoState());
    assertNull(Harness.text(activity, "ช่อง 3 HD · หยุดชั่วคราว"));
  }

  @Test
  public void aStreamWithoutAFrameFor18SecondsGivesWayToTheNext() throws Exception {
    LiveChannelActivity activity = channel("ช่อง 3 HD");
    // Only looper time passes and no frame is reported: after 17 s the first stream is still set,
    // and one more second replaces it, so the timeout is over 17 s and at most 18 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
    assertEquals("https://live-a.tv.example/ch3/index.m3u8", video(activity).getVideoURIString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("https://live-b.tv.example/ch3/index.m3u8", video(activity).getVideoURIString());
  }

  @Test
  public void whenEveryStreamFailsTheExternalLinkAndRetryRemain() throws Exception {
    LiveChannelActivity activity = channel("ช่อง 7 HD");
    // A single error exhausts channel 7's streams, so the failure message shows. Its link button
    // starts a VIEW intent for the channel's site, and retry goes back to connecting.
    report(activity, true);
    assertNotNull(Harness.text(activity, "เปิดช่องนี้ไม่ได้"));
    Harness.text(activity, "เปิดช่องทางรับชม").performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://www.ch7.tv.example/live", view.getDataString());
    Harness.text(activity, "ลองอีกครั้ง").performClick();
    assertNotNull(Harness.text(activity, "ช่อง 7 HD · กำลังเชื่อมต่อ"));

    // After a failure, a region-restricted channel shows its own message, and a channel with no
    // link shows no link button.
    LiveChannelActivity regional = channel("NBT 2HD");
    report(regional, true);
    assertNotNull(Harness.text(regional, "ช่องนี้จำกัดพื้นที่รับชม"));
    LiveChannelActivity plain = channel("ช่อง 5 HD");
    report(plain, true);
    assertNull(Harness.text(plain, "เปิดช่องทางรับชม"));
  }

  @Test
  public void aChannelWithoutStreamsOffersItsLinkOrSaysItHasNoSignal() throws Exception {
    // A channel with no streams but a link shows its name and the link button; the test channel
    // has neither and shows the no-signal message.
    LiveChannelActivity link = channel("DLTV 3");
    assertNotNull(Harness.text(link, "DLTV 3"));
    Harness.text(link, "เปิดช่องทางรับชม").performClick();
    assertEquals("https://www.dltv.tv.example/3", shadowOf(link).getNextStartedActivity().getDataString());
    LiveChannelActivity none = channel("ช่องทดลอง");
    assertNotNull(Harness.text(none, "ช่องนี้ยังไม่มีสัญญาณ"));
  }
}
