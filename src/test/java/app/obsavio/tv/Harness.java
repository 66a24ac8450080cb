/*
 * Drives the app's activities under Robolectric the way the page and a device would. main() starts
 * the stub sites and then MainActivity, and serve, navigate and api build synthetic requests on
 * the app origin and hand them straight to the WebViewClient found in MainActivity's view tree.
 * Playback tests register a fake H.264 decoder through device(), open PlayerActivity from the
 * intent that a /play navigation starts, and give each new ExoPlayer a surface once. They then
 * poll with until(), which advances the main looper and real time together, so work on other
 * threads gets real time while posted main-thread work runs.
 */
package app.obsavio.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.StubSites;

/** Starts the stub sites and the app's activities, and talks to MainActivity's WebViewClient. */
final class Harness {
  /**
   * Every synthetic request is built on this origin, which is also the root that MainActivity's
   * WebView loads first.
   */
  static final String ORIGIN = "https://appassets.androidplatform.net";

  private Harness() {}

  /**
   * StubSites.start() comes first so the sites answer before MainActivity is created; setup() runs
   * the activity through create, start and resume, so the WebView and its client exist on return.
   */
  static MainActivity main() throws Exception {
    StubSites.start();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The first view of type in the activity's content tree. */
  static <T extends View> T find(Activity activity, Class<T> type) {
    return find(activity.findViewById(android.R.id.content), type);
  }

  /**
   * Depth-first search that checks the view itself before its children, so the first match in
   * child order wins; null when nothing in the subtree matches.
   */
  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The shown view whose text is label, or null. */
  static TextView text(Activity activity, String label) {
    return text(activity.getWindow().getDecorView(), label);
  }

  static TextView text(View view, String label) {
    // contentEquals compares characters, so styled text still matches; a view that is not shown
    // (it or an ancestor is not VISIBLE) is skipped and the search goes on to later children.
    if (view instanceof TextView text && label.contentEquals(text.getText()) && text.isShown()) return text;
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) {
        TextView found = text(group.getChildAt(i), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  static WebViewClient client(WebView web) {
    // The shadow keeps the client the app set on the WebView, so its callbacks can be called
    // directly without a real page.
    return shadowOf(web).getWebViewClient();
  }

  static WebResourceRequest request(String url, boolean mainFrame) {
    Uri uri = Uri.parse(url);
    // A fixed GET with a gesture, no headers and no redirect; only the URL and the main-frame flag
    // vary between calls.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /** What MainActivity serves its WebView for a path on its origin. */
  static WebResourceResponse serve(MainActivity activity, String path) {
    WebView web = find(activity, WebView.class);
    // Called as the WebView would for a subresource (main frame false); the response can carry any
    // status, such as 400, 403 or 404.
    return client(web).shouldInterceptRequest(web, request(ORIGIN + path, false));
  }

  /** A main-frame (or iframe) navigation of the page; true when the app took it over. */
  static boolean navigate(MainActivity activity, String path, boolean mainFrame) {
    WebView web = find(activity, WebView.class);
    // The path is appended to ORIGIN as is, so it must start with a slash, e.g. "/live-tv".
    return client(web).shouldOverrideUrlLoading(web, request(ORIGIN + path, mainFrame));
  }

  static String text(WebResourceResponse response) throws Exception {
    // The whole body is read and decoded as UTF-8, whatever encoding the response names;
    // try-with-resources closes the stream.
    try (InputStream in = response.getData(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      in.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  static JSONObject api(MainActivity activity, String endpoint, String value) throws Exception {
    // Only the catalog endpoint takes a site path (parameter path); every other endpoint takes a
    // full URL (parameter url). The value is URL-encoded, so "/series-extra/thai/?page=2" is sent
    // as %2Fseries-extra%2Fthai%2F%3Fpage%3D2 and its own query stays inside the parameter. A body
    // that is not JSON makes the JSONObject constructor throw.
    String name = endpoint.equals("catalog") ? "path" : "url";
    return new JSONObject(text(serve(activity, "/api/" + endpoint + "?" + name + "="
        + URLEncoder.encode(value, "UTF-8"))));
  }

  static String play(String url, String source, String next) throws Exception {
    // url and source are always present and next only when non-null; each is encoded on its own,
    // so a queue "a|b" keeps its bar as %7C inside the next parameter.
    return "/play?url=" + URLEncoder.encode(url, "UTF-8") + "&source=" + URLEncoder.encode(source, "UTF-8")
        + (next == null ? "" : "&next=" + URLEncoder.encode(next, "UTF-8"));
  }

  /** A video decoder and codec as a device would have them, for ExoPlayer under Robolectric. */
  static void decoder() {
    MediaFormat format = MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 64, 64);
    // The codec is registered under the same name in two places: the shadow codec list, which
    // media3 reads through MediaCodecList when it picks a decoder, and ShadowMediaCodec, which
    // creates it by that name. If the names differ, no decoder can be created. The advertised
    // capabilities are a 64x64 H.264 format, High profile at level 5.2 and the flexible YUV colour
    // format.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setProfileLevels(new CodecProfileLevel[] {profile()})
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
        .build());
    // 250,000-byte input and output buffers, and a codec that copies each input buffer to the
    // output unchanged.
    ShadowMediaCodec.addDecoder("device.avc.decoder",
        new ShadowMediaCodec.CodecConfig(250_000, 250_000, (in, out) -> out.put(in)));
  }

  private static CodecProfileLevel profile() {
    CodecProfileLevel level = new CodecProfileLevel();
    level.profile = CodecProfileLevel.AVCProfileHigh;
    level.level = CodecProfileLevel.AVCLevel52;
    return level;
  }

  static void clearDecoder() {
    // MediaCodecUtil caches decoder lookups statically, so its cache is cleared along with both
    // shadows; otherwise the next test would still see the old codec.
    MediaCodecUtil.clearDecoderInfoCache();
    ShadowMediaCodecList.reset();
    ShadowMediaCodec.clearCodecs();
  }

  /** The device's decoder for each test of a class that plays video. */
  static TestRule device() {
    return new ExternalResource() {
      // ExternalResource runs before() ahead of each test and after() once it ends, even when it
      // fails.
      @Override protected void before() { decoder(); }
      @Override protected void after() { clearDecoder(); }
    };
  }

  /** The player that PlayerActivity shows now, given the video surface a device would give it. */
  static ExoPlayer player(Activity activity) {
    PlayerView view = find(activity, PlayerView.class);
    // Null until PlayerActivity has put a PlayerView with a player in its tree; the player is cast
    // to ExoPlayer.
    ExoPlayer player = view == null ? null : (ExoPlayer) view.getPlayer();
    // The surface is set only the first time a player is seen, so repeated polling doesn't replace
    // it.
    if (player != null && !SURFACED.contains(player)) {
      SURFACED.add(player);
      player.setVideoSurface(new Surface(new SurfaceTexture(false)));
    }
    return player;
  }

  /**
   * Players already given a surface. Weak keys keep no player alive after its test, and the set is
   * shared by every test in the JVM.
   */
  private static final Set<ExoPlayer> SURFACED = Collections.newSetFromMap(new WeakHashMap<>());

  /** Plays on until the activity shows the status text, or fails after the given time. */
  static void status(Activity activity, String label, long millis) throws InterruptedException {
    if (!until(() -> {
      // player() runs on every poll, so a player created during the wait gets its surface before
      // the label is checked.
      player(activity);
      return text(activity, label) != null;
    }, millis)) {
      // The message lists the requests the stub sites have seen, which shows how far loading got.
      throw new AssertionError("No status \"" + label + "\"; requests: " + StubSites.requests());
    }
  }

  /** PlayerActivity as the page's /play navigation starts it. */
  static PlayerActivity open(String url, String source, String next) throws Exception {
    return started(url, source, next).get();
  }

  /** The same, with its controller, to leave and come back to it. */
  static ActivityController<PlayerActivity> started(String url, String source, String next) throws Exception {
    MainActivity main = main();
    // MainActivity must take the /play path as a main-frame navigation; PlayerActivity is then
    // built from the intent that navigation started, with the extras the app put in it.
    if (!navigate(main, play(url, source, next), true)) throw new AssertionError("navigation not taken");
    return Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
  }

  /** Runs the main looper and real time together until the condition holds or time is up. */
  static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
    // The condition is checked before any waiting, so one that already holds returns true at once,
    // even with millis 0. Each round moves the main looper's clock 10 ms and sleeps 10 ms of real
    // time, while the deadline uses the wall clock. A limit of 20_000 is therefore about 20 s of
    // real time and at most that much looper time.
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    return true;
  }
}
