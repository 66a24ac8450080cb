/*
 * Builds a full-screen, scrollable channel browser entirely in code. onCreate reads a JSON array
 * of channels from bundled assets, and addGroup adds a heading plus a five-column grid for each
 * group, using channelTile to build each focusable tile. Every tile goes into the shared tiles
 * list with its column number as its tag, which onKeyDown reads to stop D-pad left and right from
 * leaving a row. lastTile follows focus so it can be restored on resume, and clicking a tile hands
 * that channel's JSON to LiveChannelActivity.
 */
package app.obsavio.tv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveTvActivity extends Activity {
    private static final int COLUMNS = 5;
    /**
     * Holds the tiles of all groups in the order they were added, so index + 1 is the next tile in
     * the same row unless its tag is 0, which marks the start of a new row or group.
     */
    private final List<View> tiles = new ArrayList<>();
    /**
     * Set to the first tile in onCreate and then by each tile's focus listener; it stays null when
     * no tile was built.
     */
    private View lastTile;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The immersive-sticky flags hide the status and navigation bars, and the layout flags let
        // content draw behind them.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        ScrollView scroll = new ScrollView(this);
        // Stretches root to the full screen height even when there are only a few channels.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(0xFF171318);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(34), dp(20), dp(34), dp(28));
        scroll.addView(root);
        setContentView(scroll);

        TextView title = text("ทีวีสด", 28, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        root.addView(title);

        // The whole asset is read through an 8 KB buffer and decoded as UTF-8. A missing file or
        // malformed JSON lands in the catch, which shows one message in place of the grids.
        try (InputStream stream = getAssets().open("live-tv/channels.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = stream.read(buffer)) != -1;) bytes.write(buffer, 0, read);
            JSONArray channels = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Each call scans the whole array, so tiles keep the file's order within a group, and
            // channels whose group matches none of these three are never shown.
            addGroup(root, channels, "digital", "ช่องดิจิทัล");
            addGroup(root, channels, "education", "สถานีการศึกษา DLTV");
            addGroup(root, channels, "other", "ช่องอื่น ๆ");
        } catch (Exception exception) {
            root.addView(text("โหลดรายชื่อช่องไม่ได้", 18, false));
        }
        // Gives D-pad navigation a starting point on the first tile of the first non-empty group.
        if (!tiles.isEmpty()) {
            lastTile = tiles.get(0);
            lastTile.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts focus back on the tile that was focused before, for example after returning from
        // LiveChannelActivity.
        if (lastTile != null) lastTile.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // indexOf gives -1 when focus is not on a tile, and such keys fall through to the default
        // handling.
        int index = tiles.indexOf(getCurrentFocus());
        if (index >= 0) {
            int column = (Integer) tiles.get(index).getTag();
            // Returning true consumes the key, so focus stays where it is.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && column == 0) return true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (column == COLUMNS - 1) return true;
                int next = index + 1;
                // Example: in a group of 7 tiles, index 6 sits in column 1; the next entry is
                // either the end of the list or the first tile of the next group with tag 0, so
                // RIGHT is consumed instead of jumping groups.
                if (next == tiles.size() || (Integer) tiles.get(next).getTag() == 0) return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void addGroup(LinearLayout root, JSONArray channels, String group, String label) {
        TextView heading = text(label, 19, true);
        if (Build.VERSION.SDK_INT >= 28) heading.setAccessibilityHeading(true);
        heading.setPadding(dp(5), dp(14), 0, dp(8));
        root.addView(heading);

        GridLayout grid = new GridLayout(this);
        grid.setColumnCount(COLUMNS);
        grid.setClipChildren(false);
        grid.setClipToPadding(false);
        root.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        // Counts only this group's tiles, so each grid starts again at row 0, column 0.
        int index = 0;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null || !group.equals(channel.optString("group"))) continue;
            View tile = channelTile(channel);
            // Example: index 7 gives row 7 / 5 = 1 and column 7 % 5 = 2.
            int column = index % COLUMNS;
            tile.setTag(column);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(index / COLUMNS),
                GridLayout.spec(column, 1f));
            // A width of 0 with the column weight of 1 shares the row width among the columns
            // instead of sizing tiles to their content.
            params.width = 0;
            params.height = dp(107);
            params.setMargins(dp(5), dp(5), dp(5), dp(5));
            grid.addView(tile, params);
            tiles.add(tile);
            index++;
        }
    }

    private View channelTile(JSONObject channel) {
        String name = channel.optString("name");
        LinearLayout tile = new LinearLayout(this);
        tile.setId(View.generateViewId());
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setPadding(dp(8), dp(8), dp(8), dp(6));
        tile.setFocusable(true);
        tile.setClickable(true);
        // The logo box and label are hidden from accessibility, so this description is the only
        // thing a screen reader announces for the tile.
        tile.setContentDescription(name);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the focused look must come
        // before the empty state set, which matches everything.
        background.addState(new int[]{android.R.attr.state_focused}, shape(0xFF39262E, 12, 0xFFFF6876));
        background.addState(new int[]{}, shape(0xFF242126, 12, 0xFF353137));
        tile.setBackground(background);
        tile.setOnFocusChangeListener((ignored, focused) -> {
            if (focused) lastTile = tile;
        });

        FrameLayout logoBox = new FrameLayout(this);
        logoBox.setBackground(shape(0xFFDBD9DE, 7, 0));
        logoBox.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        tile.addView(logoBox, new LinearLayout.LayoutParams(-1, dp(55)));
        // A null logo falls back to a centred text placeholder.
        Bitmap logo = logo(channel.optString("id"));
        if (logo != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(logo);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoBox.addView(image, new FrameLayout.LayoutParams(dp(84), dp(43), Gravity.CENTER));
        } else {
            TextView fallback = text("TV", 15, true);
            fallback.setTextColor(0xFF2D2930);
            fallback.setGravity(Gravity.CENTER);
            logoBox.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        }
        TextView label = text(name, 13, true);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setPadding(dp(2), dp(2), dp(2), 0);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(label, new LinearLayout.LayoutParams(-1, -1));
        tile.setOnClickListener(ignored -> {
            Intent intent = new Intent(this, LiveChannelActivity.class);
            // The channel travels as a JSON string extra, so the receiving activity has to parse
            // it again.
            intent.putExtra("channel", channel.toString());
            startActivity(intent);
        });
        return tile;
    }

    private Bitmap logo(String id) {
        // Only letters, digits, underscore and hyphen are allowed, so the id cannot add path
        // separators or dots to the asset path. A missing id, which optString turns into an empty
        // string, fails the pattern and returns null.
        if (!id.matches("[A-Za-z0-9_-]+")) return null;
        try (InputStream stream = getAssets().open("live-tv/logos/" + id + ".png")) {
            // An image that cannot be decoded also returns null here, so it gets the same
            // placeholder as a missing file.
            return BitmapFactory.decodeStream(stream);
        } catch (IOException exception) {
            return null;
        }
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // Only the focus accent colour gets a 3 dp stroke; every other colour gets 1 dp, and the
        // logo box passes colour 0, which draws a transparent border.
        drawable.setStroke(dp(stroke == 0xFFFF6876 ? 3 : 1), stroke);
        return drawable;
    }

    /**
     * Example: with a density of 1.5, dp(107) is 160.5, which rounds to 161 pixels.
     */
    private int dp(int value) { return Math.round(getResources().getDisplayMetrics().density * value); }
}
