/*
 * Plays one movie or episode full screen on a TV in one of two modes. In WebView mode it loads a
 * source page, moves the page's matching player iframe into a full-window stage, and talks to it
 * through injected scripts. In direct mode it resolves an HLS stream on a background thread and
 * plays it with ExoPlayer. load() is the entry point for every start and reload: releasePlayback
 * bumps streamGeneration and tears everything down, so late callbacks are dropped. All playback
 * events reach playerEvent, and every command goes out through send.
 */
package app.obsavio.tv;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.PlayerView;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class PlayerActivity extends ComponentActivity {
  /**
   * Origin of the embedded player iframe. The message listener and the embed script are limited to
   * it, and bridge messages must carry exactly this source URI.
   */
  private static final String PLAYER_ORIGIN = "https://zmdb.net";
  /**
   * Only documents on this origin get the mask at document start. The embed script repeats the
   * same origin as a literal when it checks the sender of parent commands, so the two values have
   * to change together.
   */
  private static final String SOURCE_ORIGIN = "https://77-hd.net";
  /**
   * Startup budget in milliseconds. It is armed in load for WebView mode and re-armed by every
   * loadDirectVideo attempt. It is cancelled when playback is ready, or when mounting succeeds
   * without playback observation.
   */
  private static final long STARTUP_TIMEOUT_MS = 22_000;
  /**
   * Delay between retries of mountPlayer while the matching iframe is not yet in the page.
   */
  private static final long FRAME_POLL_MS = 400;
  /**
   * Base idle delay before the toolbar hides itself. On API 29 and above, restartControlsTimeout
   * lets accessibility settings lengthen it.
   */
  private static final int CONTROLS_IDLE_MS = 4_000;
  /**
   * Runs only in the top frame. It adds one style element that blacks out the page, hides every
   * body child except the stage, and stretches the stage's iframe over the window. The id check
   * makes repeat runs no-ops, which matters because mountPlayer prepends it to every poll. If
   * documentElement does not exist yet, a MutationObserver retries until the style lands and then
   * disconnects.
   */
  private static final String PUBLISHER_MASK =
      """
      (() => {
        if (window !== top) return;
        const mount = () => {
          if (!document.documentElement) return false;
          if (document.getElementById('obsavio-publisher-mask')) return true;
          const style = document.createElement('style');
          style.id = 'obsavio-publisher-mask';
          style.textContent = 'html,body{background:#000!important;margin:0!important;overflow:hidden!important}'
            + 'body>:not(#obsavio-player-stage){visibility:hidden!important;pointer-events:none!important}'
            + '#obsavio-player-stage{position:fixed;inset:0;z-index:2147483647;background:#000}'
            + '#obsavio-player-stage>iframe{width:100%;height:100%;display:block;border:0;margin:0}';
          (document.head || document.documentElement).appendChild(style);
          return true;
        };
        if (!mount()) {
          const observer = new MutationObserver(() => { if (mount()) observer.disconnect(); });
          observer.observe(document, {childList:true});
        }
      })();
      """;
  /**
   * Only the body of a function: scriptWithPlayer supplies the opening and the requested player
   * URL. It finds an iframe, in the page or already on the stage, whose origin, path, id and type
   * match the requested URL. It returns false if there is none, so the caller polls again. It then
   * forces a device-width viewport, creates the stage once, and moves the iframe into it. It swaps
   * src only when the requested URL carries an episode parameter. Finally it defines obsavioSend,
   * which posts commands to the iframe addressed to the player origin.
   */
  private static final String MOUNT_PLAYER =
      """
        const player = new URL(requested);
        const frame = [...document.querySelectorAll('.single-player iframe[src], #obsavio-player-stage > iframe')]
          .find(node => {
            const existing = new URL(node.src);
            return existing.origin === player.origin && existing.pathname === player.pathname
              && ['id', 'type'].every(key => existing.searchParams.get(key) === player.searchParams.get(key));
          });
        if (!frame) return false;
        let viewport = document.querySelector('meta[name=viewport]');
        if (!viewport) {
          viewport = document.createElement('meta');
          viewport.name = 'viewport';
          document.head.appendChild(viewport);
        }
        viewport.content = 'width=device-width, initial-scale=1';
        let host = document.getElementById('obsavio-player-stage');
        if (!host) {
          host = document.createElement('div');
          host.id = 'obsavio-player-stage';
          document.body.appendChild(host);
        }
        if (frame.parentElement !== host) {
          if (typeof host.moveBefore === 'function') host.moveBefore(frame, null);
          else host.appendChild(frame);
        }
        if (player.searchParams.has('episode') && frame.src !== player.href) frame.src = player.href;
        window.obsavioSend = command => {
          frame.contentWindow.postMessage({obsavioCommand:command}, player.origin);
          return true;
        };
        return true;
      })()
      """;
  /**
   * Injected at document start on the player origin. It acts only in a child frame at /embed whose
   * id and type match the requested URL. Over obsavioPlayerBridge it reports 'playing' once, after
   * currentTime passes 0.1 while the video plays. It then reports 'paused' and 'resumed',
   * 'options-idle' after four keyless seconds while the player's own controls show, and the
   * autoplay state. It retries play() every 450 ms for up to 23 s, and obeys commands posted by
   * the parent page.
   */
  private static final String EMBED_SCRIPT =
      """
        if (window === top || location.pathname !== '/embed') return;
        const target = new URL(requested);
        const current = new URL(location.href);
        if (['id', 'type'].some(key => target.searchParams.get(key) !== current.searchParams.get(key))) return;
        const send = message => window.obsavioPlayerBridge?.postMessage(message);
        const video = () => document.querySelector('video');
        const storageKey = 'app-stream-player-autoplay';
        const playbackSetting = () => localStorage.getItem(storageKey) !== 'false';
        const control = (selector, names) => [...document.querySelectorAll(selector)]
          .find(button => names.includes(button.getAttribute('aria-label')));
        let started = false;
        let pausedByRemote = false;
        let playingReported = false;
        let embeddedOptions = false;
        let optionsTimer;
        let hiddenControlsObserver;
        const priorDisplay = new Map();
        const setControlsHidden = hidden => {
          if (!hidden) {
            hiddenControlsObserver?.disconnect();
            hiddenControlsObserver = undefined;
            for (const [node, [display, priority]] of priorDisplay) {
              node.style.setProperty('display', display, priority);
            }
            priorDisplay.clear();
            return;
          }
          if (hiddenControlsObserver) return;
          const hide = () => {
            for (const node of priorDisplay.keys()) {
              if (!node.isConnected) priorDisplay.delete(node);
            }
            for (const node of document.querySelectorAll('[data-player-controls]')) {
              if (priorDisplay.has(node)) continue;
              const style = node.style;
              priorDisplay.set(node, [style.getPropertyValue('display'), style.getPropertyPriority('display')]);
              style.setProperty('display', 'none', 'important');
              if (getComputedStyle(node).display === 'none') send('options-hidden');
            }
          };
          hide();
          hiddenControlsObserver = new MutationObserver(hide);
          hiddenControlsObserver.observe(document.documentElement, {childList: true, subtree: true});
        };
        const resetOptionsTimer = () => {
          clearTimeout(optionsTimer);
          if (embeddedOptions && !video()?.paused) {
            optionsTimer = setTimeout(() => send('options-idle'), 4000);
          }
        };

        document.addEventListener('timeupdate', event => {
          if (!(event.target instanceof HTMLVideoElement) || event.target.currentTime <= .1
            || event.target.paused || playingReported) return;
          playingReported = true;
          started = true;
          send('playing');
        }, true);
        document.addEventListener('pause', event => {
          if (playingReported && event.target === video()) {
            resetOptionsTimer();
            send('paused');
          }
        }, true);
        document.addEventListener('playing', event => {
          if (playingReported && event.target === video()) {
            resetOptionsTimer();
            send('resumed');
          }
        }, true);

        const tryPlay = setInterval(() => {
          if (started || pausedByRemote) { clearInterval(tryPlay); return; }
          const media = video();
          if (!media || media.readyState < 2) return;
          if (!media.paused) { started = true; return; }
          media.play().then(() => { started = true; }).catch(() => {});
        }, 450);
        setTimeout(() => clearInterval(tryPlay), 23000);

        window.addEventListener('message', event => {
          if (event.source !== parent || event.origin !== 'https://77-hd.net') return;
          const command = event.data?.obsavioCommand;
          const media = video();
          if (command === 'controls-hide' || command === 'controls-options') {
            embeddedOptions = command === 'controls-options';
            setControlsHidden(!embeddedOptions);
            resetOptionsTimer();
            if (embeddedOptions) {
              window.focus();
              document.querySelector('[data-player-controls] button')?.focus();
            }
          } else if (command === 'play' || command === 'toggle' && media?.paused) {
            pausedByRemote = false;
            media?.play().catch(() => {});
          } else if (command === 'pause' || command === 'toggle') {
            pausedByRemote = true;
            media?.pause();
          } else if (command === 'rewind' && media) {
            media.currentTime = Math.max(0, media.currentTime - 10);
          } else if (command === 'advance' && media && Number.isFinite(media.duration)) {
            media.currentTime = Math.min(media.duration, media.currentTime + 10);
          } else if (command === 'autoplay-yes' || command === 'autoplay-no') {
            const enabled = command === 'autoplay-yes';
            const settings = control('button[aria-haspopup=dialog]', ['Settings','การตั้งค่า','设置']);
            if (settings && settings.getAttribute('aria-expanded') !== 'true') {
              settings.click();
              setTimeout(() => {
                const toggle = control('button[role=switch]',
                  ['Autoplay next episode','เล่นตอนถัดไปอัตโนมัติ','自动播放下一集']);
                if (toggle && (toggle.getAttribute('aria-checked') === 'true') !== enabled) toggle.click();
                if (settings.getAttribute('aria-expanded') === 'true') settings.click();
                localStorage.setItem(storageKey, String(enabled));
                send(playbackSetting() ? 'autoplay-yes' : 'autoplay-no');
              }, 80);
            } else {
              localStorage.setItem(storageKey, String(enabled));
              send(playbackSetting() ? 'autoplay-yes' : 'autoplay-no');
            }
          }
        });
        document.addEventListener('DOMContentLoaded', () => {
          send(playbackSetting() ? 'autoplay-yes' : 'autoplay-no');
        });
        document.addEventListener('keydown', event => {
          resetOptionsTimer();
          const movement = {ArrowLeft:-1, ArrowRight:1, ArrowUp:-1, ArrowDown:1};
          if (!(event.key in movement) || event.target.matches?.('input,select,textarea')) return;
          const controls = [...document.querySelectorAll('button,a[href],[tabindex]')]
            .filter(element => !element.disabled && element.getBoundingClientRect().width
              && element.getBoundingClientRect().height);
          if (!controls.length) return;
          const index = controls.indexOf(document.activeElement);
          controls[(Math.max(0, index + movement[event.key]) + controls.length) % controls.length].focus();
          event.preventDefault();
        });
      })()
      """;

  /**
   * Follow-up episode URLs that passed validation in onCreate; they are filled only in direct
   * mode. When an episode ends with autoplay checked, the head is removed and becomes playerUrl.
   */
  private final ArrayDeque<String> nextEpisodes = new ArrayDeque<>();
  /**
   * Main-looper handler. Background lookup results, timeouts and polls are all posted here, so UI
   * changes happen on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The three runnables are kept as fields so removeCallbacks can cancel exactly the instance that
   * was posted.
   */
  private final Runnable framePoll = this::mountPlayer;
  private final Runnable loadTimeout = this::showLoadError;
  private final Runnable controlsTimeout = () -> hideControls(false);
  /**
   * A single worker runs stream lookups one at a time off the main thread; onDestroy shuts it
   * down.
   */
  private final ExecutorService streamExecutor = Executors.newSingleThreadExecutor();
  private FrameLayout root;
  private LinearLayout playerMenu;
  private LinearLayout toolbar;
  private WebView web;
  private ExoPlayer directPlayer;
  private PlayerView directView;
  private CheckBox autoplay;
  private Button playPause;
  private Button reload;
  private TextView status;
  private View customView;
  private String playerUrl;
  private WebChromeClient.CustomViewCallback customCallback;
  private String sourceUrl;
  /**
   * In WebView mode this is set once MOUNT_PLAYER returns true. In direct mode it is set on the
   * first rendered frame.
   */
  private boolean frameMounted;
  /**
   * True only when both the message listener and document-start scripts are supported. Without
   * them no 'playing' event can arrive, so a successful mount alone ends the startup timeout.
   */
  private boolean canObservePlayback;
  private boolean playbackStarted;
  private boolean playbackPaused;
  private boolean loadFailed;
  private boolean direct;
  private boolean extraSeries;
  /**
   * Set just before a backup stream is loaded; it stops the address check from applying to that
   * stream.
   */
  private boolean playingBackup;
  /**
   * Limits tryBackupEpisode to one attempt per load; load clears it.
   */
  private boolean backupAttempted;
  /**
   * True while the player's own controls are shown inside the iframe instead of this toolbar.
   */
  private boolean embeddedOptions;
  private boolean thaiDrama;
  // Bumped on every reload so results of stale background lookups are ignored.
  private int streamGeneration;
  /**
   * Pending lookup; releasePlayback cancels it with interruption.
   */
  private Future<?> streamRequest;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    playerUrl = getIntent().getStringExtra("url");
    sourceUrl = getIntent().getStringExtra("source");
    // Mode detection. extraSeries and thaiDrama each need both the player URL and the source URL
    // to pass their checks. Because && binds tighter than ||, direct is thaiDrama, or extraSeries,
    // or both ChineseSeriesRepository checks.
    extraSeries = SerieDayRepository.streamUrl(playerUrl)
        && SerieDayRepository.detailUrl(sourceUrl);
    thaiDrama = ThaiDramaRepository.episodeUrl(playerUrl)
        && ThaiDramaRepository.detailUrl(sourceUrl);
    direct = thaiDrama || extraSeries || ChineseSeriesRepository.streamUrl(playerUrl)
        && ChineseSeriesRepository.detailUrl(sourceUrl);
    // A non-direct launch needs both URLs accepted by CatalogParser. Otherwise the activity
    // finishes before any view exists, and the return keeps the rest of setup from running.
    if (!direct && (!CatalogParser.playerUrl(playerUrl) || !CatalogParser.sourceUrl(sourceUrl))) {
      finish();
      return;
    }
    // The "next" extra is a pipe-separated list. A split limit of 101 caps the pieces at 101, and
    // the last piece keeps any remainder unsplit.
    String queue = getIntent().getStringExtra("next");
    if (direct && queue != null) {
      String previous = playerUrl;
      for (String candidate : queue.split("\\|", 101)) {
        // The ternary has lower precedence than &&. For extraSeries, only nextEpisode(previous,
        // candidate) decides. For the other two modes, the URL check also requires that the
        // candidate differs from playerUrl and is not already queued.
        boolean validContinuation = extraSeries
            ? SerieDayRepository.nextEpisode(previous, candidate)
            : (thaiDrama
                ? ThaiDramaRepository.episodeUrl(candidate)
                : ChineseSeriesRepository.streamUrl(candidate))
              && !candidate.equals(playerUrl) && !nextEpisodes.contains(candidate);
        // Stopping at the first rejected candidate means only an unbroken valid prefix is queued.
        // For example, with "a|bad|c" only a is kept.
        if (!validContinuation) break;
        nextEpisodes.add(candidate);
        previous = candidate;
      }
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Immersive sticky full screen, so system bars stay hidden and the layout does not shift when
    // they briefly appear.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.setFocusableInTouchMode(true);
    // While the toolbar is visible, keys fall through so the D-pad can move between buttons.
    // Non-playback keys and key-up events are also ignored. Key repeats are consumed without
    // acting, so holding Left seeks back only once. Up and Down only show the controls; a confirm
    // key shows them and also toggles playback.
    root.setOnKeyListener((view, keyCode, event) -> {
      if (playerMenu.getVisibility() == View.VISIBLE || !isPlaybackKey(keyCode)
          || event.getAction() != KeyEvent.ACTION_DOWN) return false;
      if (event.getRepeatCount() == 0) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_DPAD_LEFT -> send("rewind");
          case KeyEvent.KEYCODE_DPAD_RIGHT -> send("advance");
          default -> {
            showControls();
            if (isConfirmKey(keyCode)) send("toggle");
          }
        }
      }
      return true;
    });
    setContentView(root);
    setupToolbar();
    load();

    // Back first closes a fullscreen custom view from the page, and otherwise finishes the
    // activity.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        if (customView != null) hideFullscreen();
        else finish();
      }
    });
  }

  private void setupToolbar() {
    // Translucent overlay pinned to the top. It holds the horizontally scrolling toolbar and,
    // below it, the status line.
    playerMenu = new LinearLayout(this);
    playerMenu.setOrientation(LinearLayout.VERTICAL);
    playerMenu.setBackgroundColor(0xe6141414);
    root.addView(playerMenu, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    HorizontalScrollView scroller = new HorizontalScrollView(this);
    scroller.setFillViewport(true);
    scroller.setHorizontalScrollBarEnabled(false);
    // The scroller itself takes no focus, so D-pad focus lands directly on the buttons inside it.
    scroller.setFocusable(false);
    playerMenu.addView(scroller, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    toolbar = new LinearLayout(this);
    toolbar.setPadding(dp(12), dp(4), dp(12), dp(4));
    scroller.addView(toolbar, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Buttons are added left to right, which is also the D-pad focus order.
    button("‹ กลับ", this::finish);
    playPause = button("เล่น / หยุด", () -> send("toggle"));
    button("−10 วิ", () -> send("rewind"));
    button("+10 วิ", () -> send("advance"));
    reload = button("โหลดใหม่", this::load);
    // In direct mode this button only hides the menu. In WebView mode it hides the menu and asks
    // the iframe to show its own controls.
    button(direct ? "ซ่อนเมนู" : "เสียงและซับ", () -> hideControls(!direct));
    // The checkbox exists only in direct mode or when the player URL has type=tv. It starts
    // checked but disabled. Direct mode enables it in load when episodes are queued; WebView mode
    // enables it when the embed script reports the player's autoplay state.
    if (direct || "tv".equals(CatalogParser.queryParameter(playerUrl, "type"))) {
      autoplay = new CheckBox(this);
      autoplay.setText("เล่นต่ออัตโนมัติ");
      autoplay.setTextSize(13);
      autoplay.setChecked(true);
      autoplay.setEnabled(false);
      autoplay.setOnClickListener(view -> {
        restartControlsTimeout();
        // Direct mode reads the box only when an episode ends. In WebView mode the change is
        // pushed into the player, which flips its own setting and echoes the result back through
        // playerEvent.
        if (!direct) send(autoplay.isChecked() ? "autoplay-yes" : "autoplay-no");
      });
      addControl(autoplay);
    }

    status = new TextView(this);
    status.setTextColor(Color.WHITE);
    status.setTextSize(14);
    status.setPadding(dp(16), 0, dp(16), dp(8));
    // A polite live region lets screen readers announce each status change.
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    playerMenu.addView(status);
    playPause.requestFocus();
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    // DOM storage is needed because the embed script keeps the autoplay setting in localStorage.
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Lets the embed script's play() calls start playback without a user gesture.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUserAgentString(MainActivity.UA);
    canObservePlayback = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
    if (canObservePlayback) {
      // Besides the origin filter, the callback drops messages from a WebView that has since been
      // replaced, from the main frame, or from any source other than exactly the player origin.
      // Only the embedded player iframe can drive playerEvent.
      WebViewCompat.addWebMessageListener(
          view,
          "obsavioPlayerBridge",
          Collections.singleton(PLAYER_ORIGIN),
          (messageView, message, sourceUri, isMainFrame, replyProxy) -> {
            if (messageView != web || isMainFrame
                || !PLAYER_ORIGIN.equals(sourceUri.toString())) return;
            playerEvent(message.getData());
          });
    }
    // The mask goes onto source-origin documents and the embed script onto player-origin
    // documents. Both run before the page's own scripts.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(
          view,
          PUBLISHER_MASK,
          Collections.singleton(SOURCE_ORIGIN));
      WebViewCompat.addDocumentStartJavaScript(
          view,
          scriptWithPlayer(EMBED_SCRIPT),
          Collections.singleton(PLAYER_ORIGIN));
    }
    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        return request.isForMainFrame()
            ? !isSource(target)
            : !CatalogParser.playerUrl(target) && !"about:blank".equals(target);
      }

      @Override
      public void onPageCommitVisible(WebView view, String finishedUrl) {
        // The first mount attempt starts when the source page becomes visible. After that,
        // framePoll keeps retrying until frameMounted is set or the load fails.
        if (view == web && isSource(finishedUrl) && !frameMounted && !loadFailed) mountPlayer();
      }

      @Override
      public void onReceivedError(
          WebView view,
          WebResourceRequest request,
          WebResourceError error) {
        // Only main-frame failures count. A failing subresource or iframe leaves the startup
        // timeout to decide.
        if (view == web && request.isForMainFrame()) showLoadError();
      }

      @Override
      public void onReceivedHttpError(
          WebView view,
          WebResourceRequest request,
          WebResourceResponse response) {
        if (view == web && request.isForMainFrame()) showLoadError();
      }
    });
    view.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time. A second request is refused at once by
        // reporting it hidden.
        if (customView != null) {
          callback.onCustomViewHidden();
          return;
        }
        customView = view;
        customCallback = callback;
        root.addView(view,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the toolbar drawn above the fullscreen view.
        playerMenu.bringToFront();
      }

      @Override
      public void onHideCustomView() {
        hideFullscreen();
      }
    });
  }

  /**
   * Compares paths with trailing slashes removed, so "/movie/x/" matches "/movie/x". Host and
   * query are not compared here beyond what CatalogParser.sourceUrl checks.
   */
  private boolean isSource(String url) {
    return CatalogParser.sourceUrl(url)
        && withoutTrailingSlash(Uri.parse(url).getPath())
        .equals(withoutTrailingSlash(Uri.parse(sourceUrl).getPath()));
  }

  /**
   * A null path becomes empty. All trailing slashes are stripped, so "/a//" becomes "/a" and "/"
   * becomes "".
   */
  private static String withoutTrailingSlash(String path) {
    return path == null ? "" : path.replaceFirst("/+$", "");
  }

  private String scriptWithPlayer(String body) {
    // JSONObject.quote turns the URL into a JavaScript string literal for the 'requested'
    // constant. This text opens the arrow function that MOUNT_PLAYER and EMBED_SCRIPT close with
    // "})()".
    return "(() => {const requested = " + JSONObject.quote(playerUrl) + ';' + body;
  }

  private void mountPlayer() {
    // The current WebView is captured so that a result arriving after a reload, when web is a
    // different view, is ignored. The result is also ignored if the activity is finishing, loading
    // has failed, or the page has navigated off the source.
    WebView mountedWeb = web;
    mountedWeb.evaluateJavascript(
        PUBLISHER_MASK + scriptWithPlayer(MOUNT_PLAYER),
        result -> {
          if (mountedWeb != web || isFinishing() || loadFailed
              || !isSource(mountedWeb.getUrl())) return;
          // evaluateJavascript returns a JSON value, so a boolean true arrives as the string
          // "true". Anything else schedules another attempt in 400 ms.
          if (!"true".equals(result)) {
            handler.postDelayed(framePoll, FRAME_POLL_MS);
            return;
          }
          frameMounted = true;
          // The WebView stays transparent from load until this point, so the unmasked source page
          // is never shown.
          mountedWeb.setAlpha(1f);
          // Without a bridge, no playback event will come, so mounting counts as success and the
          // startup timeout stops. With a bridge, the page is ready only if 'playing' already
          // arrived; otherwise the startup timeout keeps running.
          if (!canObservePlayback) {
            handler.removeCallbacks(loadTimeout);
            status.setText("ใช้ปุ่มในตัวเล่น หากภาพไม่ขึ้นให้กดโหลดใหม่");
          } else if (playbackStarted) {
            showPlaybackReady();
          } else {
            status.setText("กำลังเริ่มเล่นวิดีโอ…");
          }
        });
  }

  /**
   * Direct mode drives ExoPlayer. WebView mode posts the command through obsavioSend, and commands
   * issued before the iframe is mounted are dropped.
   */
  private void send(String command) {
    if (direct) {
      controlDirectVideo(command);
    } else if (frameMounted) {
      web.evaluateJavascript(
          "window.obsavioSend && window.obsavioSend(" + JSONObject.quote(command) + ")",
          null);
    }
  }

  /**
   * Commands do nothing until the first frame has rendered. Seeks move 10 s and are clamped: at 95
   * s of 100 s, advance lands on 100 s, and at 4 s, rewind lands on 0. Advance is skipped while
   * the duration is unknown. Play and pause report 'resumed' and 'paused' themselves, the same way
   * the embed script does, so playerEvent handles both modes.
   */
  private void controlDirectVideo(String command) {
    if (!playbackStarted || directPlayer == null) return;
    switch (command) {
      case "advance" -> {
        if (directPlayer.getDuration() != C.TIME_UNSET) {
          directPlayer.seekTo(Math.min(
              directPlayer.getDuration(), directPlayer.getCurrentPosition() + 10_000));
        }
      }
      case "rewind" -> directPlayer.seekTo(
          Math.max(0, directPlayer.getCurrentPosition() - 10_000));
      // Toggle chooses by playWhenReady rather than by whether playback is currently running, so a
      // buffering player counts as playing.
      case "toggle" -> controlDirectVideo(directPlayer.getPlayWhenReady() ? "pause" : "play");
      case "play" -> {
        if (directPlayer.getPlaybackState() == Player.STATE_ENDED) directPlayer.seekTo(0);
        directPlayer.play();
        playerEvent("resumed");
      }
      case "pause" -> {
        if (directPlayer.getPlayWhenReady()) {
          directPlayer.pause();
          playerEvent("paused");
        }
      }
    }
  }

  /**
   * Single sink for playback events, from the bridge and from the direct player alike. A null or
   * unknown event does nothing.
   */
  private void playerEvent(String event) {
    if (isFinishing() || event == null) return;
    if (event.equals("playing")) {
      playbackStarted = true;
      Log.i("OBSAVIOPlayer", "Movie or episode rendering");
      if (frameMounted) showPlaybackReady();
    } else if (event.equals("paused")) {
      playbackPaused = true;
      status.setText("หยุดชั่วคราว");
      Log.i("OBSAVIOPlayer", "Playback paused");
      // If the toolbar or the embedded controls are already up, only the idle timer restarts.
      // Otherwise the toolbar appears so the paused state can be seen.
      if (embeddedOptions || playerMenu.getVisibility() == View.VISIBLE) {
        restartControlsTimeout();
      } else {
        showControls();
      }
    } else if (event.equals("resumed")) {
      playbackPaused = false;
      if (frameMounted) showPlaybackReady();
    } else if (event.equals("options-idle") && embeddedOptions && !playbackPaused) {
      hideControls(false);
    } else if (event.equals("options-hidden")) {
      Log.i("OBSAVIOPlayer", "Embedded controls hidden");
    } else if (autoplay != null
        && (event.equals("autoplay-yes") || event.equals("autoplay-no"))) {
      autoplay.setChecked(event.equals("autoplay-yes"));
      autoplay.setEnabled(true);
    }
  }

  /**
   * Marks startup as done: the timeout is cancelled and any earlier failure flag is cleared. In
   * WebView mode, unless the embedded controls were requested, the player is told to hide its own
   * controls so only this toolbar is used.
   */
  private void showPlaybackReady() {
    handler.removeCallbacks(loadTimeout);
    loadFailed = false;
    status.setText(playbackPaused
        ? "หยุดชั่วคราว"
        : "MENU แสดงปุ่มควบคุม");
    if (!direct && !embeddedOptions) send("controls-hide");
    restartControlsTimeout();
  }

  /**
   * Always cancels first, so repeated calls never stack timers. The auto-hide is armed only while
   * playing, unpaused, without failure and with the toolbar visible. With touch exploration on,
   * the toolbar never hides by itself. On API 29 and above, the 4000 ms base may be lengthened by
   * the user's accessibility timeout preference.
   */
  private void restartControlsTimeout() {
    handler.removeCallbacks(controlsTimeout);
    if (frameMounted && playbackStarted && !playbackPaused && !loadFailed
        && playerMenu.getVisibility() == View.VISIBLE) {
      AccessibilityManager accessibility = getSystemService(AccessibilityManager.class);
      if (accessibility != null && accessibility.isTouchExplorationEnabled()) return;
      int timeout = Build.VERSION.SDK_INT >= 29 && accessibility != null
          ? accessibility.getRecommendedTimeoutMillis(
              CONTROLS_IDLE_MS,
              AccessibilityManager.FLAG_CONTENT_TEXT | AccessibilityManager.FLAG_CONTENT_CONTROLS)
          : CONTROLS_IDLE_MS;
      handler.postDelayed(controlsTimeout, timeout);
    }
  }

  private void hideControls(boolean showEmbeddedOptions) {
    handler.removeCallbacks(controlsTimeout);
    playerMenu.setVisibility(View.GONE);
    // Embedded controls need a WebView, so this is always false in direct mode. Focus then moves
    // either into the WebView or to root, so later keys reach the right listener.
    embeddedOptions = showEmbeddedOptions && web != null;
    if (embeddedOptions) {
      web.requestFocus();
      send("controls-options");
    } else {
      root.requestFocus();
      if (!direct) send("controls-hide");
      Log.i("OBSAVIOPlayer", "Controls hidden");
    }
  }

  private void showControls() {
    // Showing this toolbar always replaces the embedded controls, and the player is told to hide
    // them.
    embeddedOptions = false;
    if (!direct) send("controls-hide");
    playerMenu.setVisibility(View.VISIBLE);
    // After a failure, focus goes to the reload button because that is the only useful action.
    if (loadFailed) reload.requestFocus(); else playPause.requestFocus();
    Log.i("OBSAVIOPlayer", "Controls shown");
    restartControlsTimeout();
  }

  private static boolean isPlaybackKey(int keyCode) {
    return isConfirmKey(keyCode)
        || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
  }

  private void load() {
    // Teardown comes first so the generation is bumped before a new lookup captures it. The reset
    // flags then describe a fresh attempt, including a new backup allowance.
    releasePlayback();
    frameMounted = false;
    playbackStarted = false;
    playbackPaused = false;
    loadFailed = false;
    backupAttempted = false;
    playingBackup = false;
    embeddedOptions = false;
    playerMenu.setVisibility(View.VISIBLE);
    // Direct mode enables the box only when there is a queued episode to continue to. WebView mode
    // waits for the player to report its setting.
    if (autoplay != null) autoplay.setEnabled(direct && !nextEpisodes.isEmpty());
    status.setText("กำลังโหลดตัวเล่น…");
    if (direct) {
      resolveDirectVideo();
      return;
    }
    // Direct mode arms its timeout in loadDirectVideo instead, once a stream is known. A fresh
    // WebView is built on every load, added at index 0 below the toolbar, and kept transparent
    // until mounting succeeds.
    handler.postDelayed(loadTimeout, STARTUP_TIMEOUT_MS);
    web = new WebView(this);
    web.setBackgroundColor(Color.BLACK);
    web.setAlpha(0f);
    root.addView(web, 0,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    configureWebView(web);
    web.loadUrl(sourceUrl);
  }

  private void resolveDirectVideo() {
    // The generation and player URL are captured before submitting. Results are applied only if no
    // reload or destroy has bumped the generation since, and the activity is not finishing.
    int generation = streamGeneration;
    String requestedPlayer = playerUrl;
    streamRequest = streamExecutor.submit(() -> {
      try {
        if (thaiDrama) {
          Uri stream = ThaiDramaRepository.resolve(requestedPlayer);
          handler.post(() -> {
            if (generation == streamGeneration && !isFinishing()) {
              loadDirectVideo(stream, Collections.emptyMap(), false);
            }
          });
          return;
        }
        if (extraSeries) {
          SerieDayEpisodeStream.Stream stream =
              SerieDayEpisodeStream.resolve(requestedPlayer, sourceUrl);
          handler.post(() -> {
            if (generation == streamGeneration && !isFinishing()) {
              loadDirectVideo(stream.url, stream.headers, false);
            }
          });
        } else {
          WowEpisodeStream.Stream stream = WowEpisodeStream.resolve(
              ChineseSeriesRepository.episodeId(requestedPlayer));
          handler.post(() -> {
            if (generation == streamGeneration && !isFinishing()) {
              // The true flag lets onPlayerError retry once with the player URL itself if this
              // resolved stream fails before it starts.
              loadDirectVideo(Uri.parse(stream.url), stream.headers, true);
            }
          });
        }
      } catch (Exception error) {
        handler.post(() -> {
          if (generation == streamGeneration && !isFinishing()) {
            // A failed lookup is final for extraSeries and thaiDrama, and goes through
            // showLoadError, which may still try a backup. The remaining mode plays the player URL
            // directly as HLS.
            if (extraSeries || thaiDrama) showLoadError();
            else loadDirectVideo(Uri.parse(requestedPlayer), Collections.emptyMap(), false);
          }
        });
      }
    });
  }

  private void loadDirectVideo(Uri stream, Map<String, String> headers, boolean fallback) {
    // Starts from position 0 and plays as soon as the player is ready.
    loadDirectVideo(stream, headers, fallback, 0, true);
  }

  private void loadDirectVideo(
      Uri stream, Map<String, String> headers, boolean fallback,
      long resumePositionMs, boolean playWhenReady) {
    // Each attempt, including a fallback or a backup, gets its own full 22 s budget.
    handler.removeCallbacks(loadTimeout);
    handler.postDelayed(loadTimeout, STARTUP_TIMEOUT_MS);
    // The given headers are sent with every request, playlist and segments alike. Connect is
    // limited to 10 s and reads to 12 s.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setDefaultRequestProperties(headers)
        .setConnectTimeoutMs(10_000)
        .setReadTimeoutMs(12_000);
    // Primary extraSeries streams and all thaiDrama streams pass every URI through a check before
    // it is opened. A rejected URI throws RejectedSeriesAddress instead of loading. Backup streams
    // use the plain HTTP source.
    boolean verifiedMedia = extraSeries && !playingBackup;
    DataSource.Factory mediaFactory = verifiedMedia || thaiDrama
        ? new ResolvingDataSource.Factory(http, spec -> {
          String target = spec.uri.toString();
          if (thaiDrama
              ? !ThaiDramaRepository.mediaUrl(target)
              : !SerieDayEpisodeStream.allowedMedia(target)) {
            Log.w("OBSAVIOPlayer", "Series media address rejected");
            throw new RejectedSeriesAddress();
          }
          return spec;
        })
        : http;
    // A new player is built for every attempt. Listeners compare against the captured candidate,
    // so callbacks from a replaced or released player are ignored.
    ExoPlayer candidate = new ExoPlayer.Builder(this).build();
    directPlayer = candidate;
    directView = new PlayerView(this);
    directView.setUseController(false);
    directView.setFocusable(false);
    // Index 0 keeps the video beneath the toolbar overlay.
    root.addView(directView, 0,
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
    directView.setPlayer(candidate);
    candidate.addListener(new Player.Listener() {
      @Override
      public void onRenderedFirstFrame() {
        // Only the first rendered frame of a fresh attempt counts as 'playing'. That frame also
        // marks the view as mounted, which send and the timeouts rely on.
        if (candidate != directPlayer || loadFailed || playbackStarted) return;
        frameMounted = true;
        if (playingBackup) Log.i("OBSAVIOPlayer", "Series backup rendering");
        playerEvent("playing");
      }

      @Override
      public void onPlayerError(PlaybackException error) {
        if (candidate != directPlayer) return;
        Log.w("OBSAVIOPlayer", "Series video error " + error.getErrorCodeName());
        // The fallback applies only before anything has played. Later errors clear playbackStarted
        // so that showLoadError does not return early, and it can then try a backup or show the
        // failure.
        if (fallback && !playbackStarted && !loadFailed) {
          releaseDirectPlayer();
          frameMounted = false;
          loadDirectVideo(Uri.parse(playerUrl), Collections.emptyMap(), false);
        } else {
          playbackStarted = false;
          showLoadError();
        }
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        if (candidate != directPlayer || loadFailed || state != Player.STATE_ENDED) return;
        // When a queued episode exists and autoplay is checked, it becomes playerUrl and load
        // resets everything for it. Otherwise playback stays paused on the last frame with the
        // controls shown.
        if (!nextEpisodes.isEmpty() && autoplay.isChecked()) {
          playerUrl = nextEpisodes.removeFirst();
          load();
        } else {
          candidate.pause();
          playbackPaused = true;
          showControls();
          status.setText("เล่นจบแล้ว");
        }
      }
    });
    // Every stream is declared as HLS, whatever the URL looks like.
    MediaItem item = new MediaItem.Builder()
        .setUri(stream)
        .setMimeType(MimeTypes.APPLICATION_M3U8)
        .build();
    HlsMediaSource.Factory mediaSource = new HlsMediaSource.Factory(mediaFactory);
    // When a backup exists, a rejected address gets a retry delay of C.TIME_UNSET. The library
    // treats that as a fatal error without retries, so the failure surfaces at once and the backup
    // can take over.
    if (verifiedMedia && SerieDayRepository.hasBackup(playerUrl, sourceUrl)) {
      mediaSource.setLoadErrorHandlingPolicy(
          new DefaultLoadErrorHandlingPolicy() {
            @Override
            public long getRetryDelayMsFor(LoadErrorInfo error) {
              return error.exception instanceof RejectedSeriesAddress
                  ? C.TIME_UNSET
                  : super.getRetryDelayMsFor(error);
            }
          });
    }
    // The start position lets a backup resume where the failed stream stopped.
    candidate.setMediaSource(mediaSource.createMediaSource(item), resumePositionMs);
    // A stream that loads while the activity is away waits for onResume to play it.
    candidate.setPlayWhenReady(
        playWhenReady && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
    candidate.prepare();
  }

  private boolean tryBackupEpisode() {
    // At most one backup attempt per load, and only for extraSeries when a backup exists.
    // Returning true tells showLoadError to hold off.
    if (!extraSeries || backupAttempted
        || !SerieDayRepository.hasBackup(playerUrl, sourceUrl)) return false;
    backupAttempted = true;
    handler.removeCallbacks(loadTimeout);
    // Position and play state are read before the player is released. For example, a failure at
    // 750000 ms while playing makes the backup start at 750000 ms and play. With no player, it
    // starts at 0 and plays. A player that onPause held, unpaused by the user, counts as playing.
    long resumePosition = directPlayer != null
        ? Math.max(0, directPlayer.getCurrentPosition())
        : 0;
    boolean resumePlaying =
        directPlayer == null || directPlayer.getPlayWhenReady() || !playbackPaused;
    releaseDirectPlayer();
    frameMounted = false;
    playbackPaused = !resumePlaying;
    // Clearing playbackStarted makes the backup's first rendered frame report 'playing' again and
    // re-arms the startup checks.
    playbackStarted = false;
    playerMenu.setVisibility(View.VISIBLE);
    status.setText("กำลังลองตัวเล่นสำรอง…");
    int generation = streamGeneration;
    String requestedPlayer = playerUrl;
    streamRequest = streamExecutor.submit(() -> {
      try {
        String backup = SerieDayRepository.backupEpisode(requestedPlayer, sourceUrl);
        // An empty result counts as no backup. The error path calls showLoadError, which now gets
        // past the backup step because backupAttempted is set.
        if (backup.isEmpty()) throw new IOException("Matching backup episode unavailable");
        WowEpisodeStream.Stream stream =
            WowEpisodeStream.resolve(ChineseSeriesRepository.episodeId(backup));
        handler.post(() -> {
          if (generation == streamGeneration && !isFinishing()) {
            // Set before loading, so verifiedMedia is false for the backup and the address check
            // is skipped.
            playingBackup = true;
            loadDirectVideo(
                Uri.parse(stream.url), stream.headers, false, resumePosition, resumePlaying);
          }
        });
      } catch (Exception error) {
        handler.post(() -> {
          if (generation == streamGeneration && !isFinishing()) showLoadError();
        });
      }
    });
    return true;
  }

  private void showLoadError() {
    // Returns early if the activity is finishing, a failure is already shown, or playback is
    // running, which covers a late timeout. It also returns when a backup attempt has just started
    // instead.
    if (isFinishing() || loadFailed
        || frameMounted && playbackStarted
        || tryBackupEpisode()) return;
    loadFailed = true;
    handler.removeCallbacks(loadTimeout);
    handler.removeCallbacks(framePoll);
    releaseDirectPlayer();
    // Page loading stops only if the iframe was never mounted. A mounted iframe stays in place and
    // the message says playback has not started.
    if (!frameMounted && web != null) web.stopLoading();
    playerMenu.setVisibility(View.VISIBLE);
    status.setText(frameMounted
        ? "วิดีโอยังไม่เริ่มเล่น กดโหลดใหม่เพื่อลองอีกครั้ง"
        : "โหลดตัวเล่นไม่ได้ กดโหลดใหม่เพื่อลองอีกครั้ง");
    reload.requestFocus();
  }

  private int dp(int value) {
    // Converts density-independent pixels to pixels, rounding. At density 2.0, dp(12) is 24 and
    // dp(2) is 4.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private Button button(String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(13);
    button.setAllCaps(false);
    // Every click counts as activity, so the idle timer restarts before the action runs.
    button.setOnClickListener(view -> {
      restartControlsTimeout();
      action.run();
    });
    addControl(button);
    return button;
  }

  private void addControl(View control) {
    // Playback keys on a control only restart the idle timer. Returning false leaves normal focus
    // movement and clicks intact.
    control.setOnKeyListener((view, keyCode, event) -> {
      if (event.getAction() == KeyEvent.ACTION_DOWN && isPlaybackKey(keyCode)) {
        restartControlsTimeout();
      }
      return false;
    });
    GradientDrawable focusRing = new GradientDrawable();
    focusRing.setColor(Color.TRANSPARENT);
    focusRing.setCornerRadius(dp(4));
    focusRing.setStroke(dp(2), Color.WHITE);
    StateListDrawable stateDrawable = new StateListDrawable();
    // The first matching state wins, so the focused entry must come before the catch-all empty
    // state. Focused controls get a white 2 dp ring drawn as a foreground.
    stateDrawable.addState(new int[]{android.R.attr.state_focused}, focusRing);
    stateDrawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
    control.setForeground(stateDrawable);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMarginEnd(dp(4));
    toolbar.addView(control, params);
  }

  private void hideFullscreen() {
    // customView is cleared before the callback runs. If the callback triggers onHideCustomView,
    // the re-entrant call then returns at this check.
    if (customView == null) return;
    root.removeView(customView);
    customView = null;
    if (customCallback != null) customCallback.onCustomViewHidden();
    customCallback = null;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU -> {
        // MENU toggles the toolbar. Media keys bypass it and always go through send.
        if (playerMenu.getVisibility() == View.VISIBLE) hideControls(false);
        else showControls();
        return true;
      }
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
        send("toggle");
        return true;
      }
      case KeyEvent.KEYCODE_MEDIA_PLAY -> {
        send("play");
        return true;
      }
      case KeyEvent.KEYCODE_MEDIA_PAUSE -> {
        send("pause");
        return true;
      }
      default -> {
        return super.onKeyDown(keyCode, event);
      }
    }
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(controlsTimeout);
    // Leaving the activity pauses playback in whichever mode is active; the WebView is then paused
    // too. send ignores commands before the first frame, so the direct player is paused itself.
    if (directPlayer != null) {
      send("pause");
      directPlayer.pause();
    }
    if (web != null) {
      send("pause");
      web.onPause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    // A direct stream that onPause held, and that the user has not paused, plays on.
    if (directPlayer != null && !playbackPaused) directPlayer.play();
    // The null check means the timer is restarted only once the toolbar has been built.
    if (playerMenu != null) restartControlsTimeout();
  }

  @Override
  protected void onDestroy() {
    releasePlayback();
    // Runs after the teardown, and interrupts a lookup that is still running.
    streamExecutor.shutdownNow();
    super.onDestroy();
  }

  private void releasePlayback() {
    // Bumping the generation first invalidates results already posted to the handler. Cancelling
    // the future interrupts a lookup in progress. This is the full teardown: timers, fullscreen
    // view, direct player and WebView.
    streamGeneration++;
    if (streamRequest != null) {
      streamRequest.cancel(true);
      streamRequest = null;
    }
    handler.removeCallbacks(framePoll);
    handler.removeCallbacks(loadTimeout);
    handler.removeCallbacks(controlsTimeout);
    hideFullscreen();
    releaseDirectPlayer();
    if (web == null) return;
    WebView stopped = web;
    // web is cleared before destroy, so WebView callbacks that compare against web ignore the old
    // view.
    web = null;
    root.removeView(stopped);
    stopped.destroy();
  }

  private void releaseDirectPlayer() {
    if (directPlayer == null) return;
    ExoPlayer stopped = directPlayer;
    // directPlayer is cleared before release, so listener callbacks see that their candidate is no
    // longer current.
    directPlayer = null;
    directView.setPlayer(null);
    root.removeView(directView);
    directView = null;
    stopped.release();
  }

  private static boolean isConfirmKey(int keyCode) {
    return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A;
  }

  /**
   * Marker exception from the media address check. The load error policy recognizes it by type and
   * skips retries.
   */
  private static final class RejectedSeriesAddress extends IOException {}
}
