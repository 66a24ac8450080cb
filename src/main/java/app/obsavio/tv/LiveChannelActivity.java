/*
 * Full-screen player for one live channel passed as JSON in the "channel" extra. It keeps the
 * https stream addresses in order, tries them one after another in a VideoView, and can fall back
 * to an external https link. connectionAttempt works as a generation counter: connect() and
 * onStop() bump it, and every listener and timer callback captures its own value, so callbacks
 * from an older attempt do nothing. A stream counts as working only once its first frame renders;
 * an error, completion or 18-second timeout moves on to the next. A message overlay shows
 * progress, failures and buttons.
 */
package app.obsavio.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveChannelActivity extends Activity {
    /**
     * Runs all timeout and retry callbacks on the UI thread; removeCallbacksAndMessages(null)
     * clears every pending one at once.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final List<Uri> streams = new ArrayList<>();
    private VideoView video;
    private LinearLayout message;
    private ProgressBar progress;
    private TextView status;
    private Button action;
    private Button webAction;
    /**
     * Set only for an https link with a host; null hides the external-viewer button.
     */
    private Uri external;
    private String name;
    private boolean regional;
    private boolean foreground;
    private boolean ready;
    /**
     * Set just before launching the external viewer, so the following onStart does not restart the
     * streams.
     */
    private boolean returningFromWeb;
    private int streamIndex;
    private int connectionAttempt;

    @Override protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        JSONObject channel;
        // If the extra can't be parsed, the activity finishes before building any views; video
        // stays null, which onStart checks.
        try { channel = new JSONObject(getIntent().getStringExtra("channel")); }
        catch (Exception ignored) { finish(); return; }
        name = channel.optString("name");
        regional = channel.optBoolean("regional");
        JSONArray records = channel.optJSONArray("streams");
        // Drops entries that are not https with a host; list order is the order streams are tried.
        for (int index = 0; records != null && index < records.length(); index++) {
            Uri address = Uri.parse(records.optString(index));
            if ("https".equals(address.getScheme()) && address.getHost() != null)
                streams.add(address);
        }
        Uri fallback = Uri.parse(channel.optString("external"));
        if ("https".equals(fallback.getScheme()) && fallback.getHost() != null)
            external = fallback;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        // Kept unfocusable so D-pad focus goes to the overlay buttons.
        video.setFocusable(false);
        root.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        message = new LinearLayout(this);
        message.setOrientation(LinearLayout.VERTICAL);
        message.setGravity(Gravity.CENTER);
        progress = new ProgressBar(this);
        message.addView(progress);
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Color.WHITE);
        status.setTextSize(20f);
        status.setPadding(24, 16, 24, 16);
        // Lets accessibility services announce status changes without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.addView(status);
        action = new Button(this);
        message.addView(action);
        webAction = new Button(this);
        webAction.setText("เปิดช่องทางรับชม");
        webAction.setVisibility(View.GONE);
        webAction.setOnClickListener(ignored -> openExternal());
        message.addView(webAction);
        root.addView(message, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override protected void onStart() {
        super.onStart();
        // video is null only when onCreate bailed out and the activity is finishing.
        if (video == null) return;
        foreground = true;
        if (returningFromWeb) {
            returningFromWeb = false;
            return;
        }
        if (streams.isEmpty()) {
            if (external != null) show(name, "เปิดช่องทางรับชม", this::openExternal);
            else show("ช่องนี้ยังไม่มีสัญญาณ", "กลับไปเลือกช่อง", this::finish);
            return;
        }
        // Each return to the foreground restarts from the first stream.
        streamIndex = 0;
        connect();
    }

    @Override protected void onStop() {
        foreground = false;
        // Bumping the counter makes any already-posted error, completion or timeout callback
        // stale.
        connectionAttempt++;
        timer.removeCallbacksAndMessages(null);
        if (video != null) video.stopPlayback();
        super.onStop();
    }

    private void connect() {
        if (!foreground) return;
        int attempt = ++connectionAttempt;
        ready = false;
        timer.removeCallbacksAndMessages(null);
        video.stopPlayback();
        // All streams failed. The retry button resets to the first stream, and the external button
        // is shown after show(), because show() hides it.
        if (streamIndex >= streams.size()) {
            show(regional ? "ช่องนี้จำกัดพื้นที่รับชม" : "เปิดช่องนี้ไม่ได้",
                    "ลองอีกครั้ง", () -> { streamIndex = 0; connect(); });
            webAction.setVisibility(external == null ? View.GONE : View.VISIBLE);
            return;
        }
        status.setText(name + (streamIndex == 0 ? " · กำลังเชื่อมต่อ" : " · กำลังลองสัญญาณสำรอง"));
        progress.setVisibility(View.VISIBLE);
        action.setVisibility(View.GONE);
        webAction.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        // Returning true marks the error handled; posting defers tryNext to a later main-loop turn
        // instead of reconnecting inside the player callback.
        video.setOnErrorListener((player, what, extra) -> {
            timer.post(() -> tryNext(attempt));
            return true;
        });
        video.setOnInfoListener((player, code, extra) -> {
            // Only the first rendered frame of the current attempt marks the stream ready and
            // cancels its timeout.
            if (code == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && foreground
                    && attempt == connectionAttempt) {
                ready = true;
                timer.removeCallbacksAndMessages(null);
                message.setVisibility(View.GONE);
                Log.i("OBSAVIOLive", "Rendering: " + name);
            }
            return false;
        });
        // For a live channel, the end of a stream is treated like a failure and moves on to the
        // next address.
        video.setOnCompletionListener(player -> timer.post(() -> tryNext(attempt)));
        // If no frame renders within 18 seconds, the next stream is tried.
        timer.postDelayed(() -> tryNext(attempt), 18_000);
        video.setVideoURI(streams.get(streamIndex));
        video.start();
    }

    private void tryNext(int attempt) {
        // Prevents double skips. If attempt 4 times out and connect() starts attempt 5, a late
        // error from attempt 4 sees 4 ≠ 5 and returns.
        if (!foreground || attempt != connectionAttempt) return;
        streamIndex++;
        connect();
    }

    private void openExternal() {
        try {
            returningFromWeb = true;
            startActivity(new Intent(Intent.ACTION_VIEW, external));
        } catch (ActivityNotFoundException ignored) {
            // Nothing could open the link, so the flag is cleared and the next onStart behaves
            // normally.
            returningFromWeb = false;
            show("ทีวีเครื่องนี้ไม่มีแอปสำหรับเปิดลิงก์", "กลับไปเลือกช่อง", this::finish);
        }
    }

    /**
     * Replaces the spinner with a text-and-button state and focuses the button for D-pad use;
     * always hides the external button.
     */
    private void show(String text, String label, Runnable click) {
        progress.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        status.setText(text);
        webAction.setVisibility(View.GONE);
        action.setText(label);
        action.setVisibility(View.VISIBLE);
        action.setOnClickListener(ignored -> click.run());
        action.requestFocus();
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Toggling works only after a frame has rendered. Pausing shows the overlay with a paused
        // label, resuming hides it, and other keys take the default path.
        if (ready && (code == KeyEvent.KEYCODE_DPAD_CENTER
                || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            if (video.isPlaying()) {
                video.pause();
                progress.setVisibility(View.GONE);
                status.setText(name + " · หยุดชั่วคราว");
                message.setVisibility(View.VISIBLE);
            } else {
                video.start();
                message.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onKeyDown(code, event);
    }
}
