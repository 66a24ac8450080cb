/*
 * Checks an update feed on a single worker thread, then downloads and verifies a newer APK of this
 * same package and installs it through PackageInstaller while the activity is in the foreground.
 * Work flows from check() through a background feed read, finishCheck on the UI thread, download
 * and verifyPackage, then staging and installWhenReady, which may first ask for the
 * install-unknown-apps permission before stageInstall fills a session and commitInstall commits
 * it. The install outcome enters through the static installResult and is handled now, or on the
 * next resumed(). Flags and staged state change only on the UI thread, and generation lets every
 * asynchronous step drop work that a newer check or feed change has superseded.
 */
package app.obsavio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground-only updater: stages a verified APK and installs it through PackageInstaller. */
final class AppUpdater {
  private static final String TAG = "OBSAVIOUpdate";
  /**
   * Action of the broadcast that commitInstall targets at UpdateResultReceiver for the install
   * outcome.
   */
  static final String INSTALL_RESULT = "app.obsavio.tv.UPDATE_INSTALL_RESULT";

  private final MainActivity activity;
  private final SharedPreferences preferences;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final LinearLayout banner;
  private final TextView message;
  private final ProgressBar progress;
  /**
   * Weak, so the static installResult can reach the live updater without keeping a destroyed
   * activity alive.
   */
  private static WeakReference<AppUpdater> active = new WeakReference<>(null);
  /**
   * Unhandled install outcome; kept while paused or with no live updater, and its presence blocks
   * new checks.
   */
  private static Intent pendingResult;
  /**
   * Bumped by each check and by a feed change; async steps capture it and give up once it differs.
   * Volatile because the worker reads it.
   */
  private volatile int generation;
  /**
   * A feed entry with exactly this version is skipped without downloading; held in memory only, so
   * a new instance offers it again.
   */
  private volatile long dismissedVersion;
  /**
   * checking covers the visible status phase until finishCheck runs; running covers the whole
   * worker task, including the download.
   */
  private boolean checking;
  private boolean running, resumed, closed, waitingForSettings;
  private long stagedVersion;
  private File stagedFile;
  /**
   * -1 means no session, 0 means the APK is being copied on the worker, any other value is a
   * committed or confirming session id.
   */
  private int installSession = -1;

  AppUpdater(MainActivity activity, FrameLayout root) {
    this.activity = activity;
    preferences = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
    active = new WeakReference<>(this);
    banner = new LinearLayout(activity);
    banner.setOrientation(LinearLayout.VERTICAL);
    banner.setPadding(dp(18), dp(10), dp(18), dp(11));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xF51B1516);
    background.setCornerRadius(dp(5));
    background.setStroke(dp(1), 0xFF574244);
    banner.setBackground(background);
    banner.setElevation(dp(8));
    banner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    message = new TextView(activity);
    message.setTextColor(Color.WHITE);
    message.setTextSize(15);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    banner.addView(message, new LinearLayout.LayoutParams(-1, -2));
    progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFE50914));
    progress.setIndeterminate(true);
    progress.setScaleY(2f);
    progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(4));
    barParams.topMargin = dp(7);
    banner.addView(progress, barParams);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(dp(320), -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    params.bottomMargin = dp(24);
    root.addView(banner, params);
    banner.setVisibility(View.GONE);
  }

  void check() {
    check(false);
  }

  private void check(boolean manual) {
    // Any pending work (a check, an unhandled result, a staged APK or a session) makes this a
    // no-op, even for a manual check.
    if (closed || running || checking || pendingResult != null || stagedFile != null || installSession >= 0) return;
    String feed = feedAddress();
    int currentGeneration = ++generation;
    long started = SystemClock.uptimeMillis();
    checking = true;
    running = true;
    showStatus("กำลังตรวจสอบเวอร์ชัน " + BuildConfig.VERSION_NAME, true);
    // If the checking text still shows after four seconds, only the banner is hidden; the check
    // itself continues.
    banner.postDelayed(() -> {
      if (generation == currentGeneration && checking
          && message.getText().toString().startsWith("กำลังตรวจสอบ")) hideStatus();
    }, 4000);
    worker.execute(() -> {
      File candidate = null;
      String result = null;
      try {
        // An empty stored address skips the request entirely and leaves feedEntry null.
        UpdateFeed feedEntry = feed.isEmpty() ? null : UpdateFeed.read(
            UpdateFeed.httpsUri(feed), activity.getPackageName(), BuildConfig.VERSION_CODE);
        if (manual) result = feed.isEmpty() ? "ยังไม่ได้ตั้งค่าแหล่งอัปเดต"
            : (feedEntry == null ? "ใช้เวอร์ชันล่าสุดแล้ว" : null);
        // The status phase ends before the download starts, so a long transfer runs with the
        // banner hidden whenever result is null.
        finishCheck(currentGeneration, started, result);
        if (currentGeneration != generation || feedEntry == null
            || feedEntry.version == dismissedVersion) return;
        candidate = File.createTempFile("obsavio-update-", ".apk", activity.getCacheDir());
        feedEntry.download(candidate);
        verifyPackage(candidate, feedEntry.version);
        File verified = candidate;
        // Clearing candidate hands the file to the UI step, so the finally block no longer deletes
        // it.
        candidate = null;
        activity.runOnUiThread(() -> {
          // A feed change or destroy after verification discards the file instead of staging an
          // APK from an old feed.
          if (closed || currentGeneration != generation) {
            delete(verified);
            return;
          }
          stagedFile = verified;
          stagedVersion = feedEntry.version;
          installWhenReady();
        });
      } catch (Exception error) {
        Log.w(TAG, "Update check or transfer failed", error);
        // If finishCheck already ran for this generation, this second call finds checking false
        // and does nothing.
        finishCheck(currentGeneration, started, manual ? "ตรวจสอบอัปเดตไม่สำเร็จ" : null);
      } finally {
        delete(candidate);
        activity.runOnUiThread(() -> {
          // Only the current generation clears running; a feed change has already reset it and may
          // have started a newer task.
          if (generation == currentGeneration) running = false;
        });
      }
    });
  }

  private void finishCheck(int currentGeneration, long started, String result) {
    banner.postDelayed(() -> {
      if (closed || generation != currentGeneration || !checking) return;
      checking = false;
      if (result == null) {
        hideStatus();
        return;
      }
      showStatus(result, false);
      banner.postDelayed(() -> {
        // Hides the result after 1.4 s unless a newer message replaced it.
        if (generation == currentGeneration && result.contentEquals(message.getText())) hideStatus();
      }, 1400);
    }, Math.max(0L, 900L - (SystemClock.uptimeMillis() - started)));
  }

  /**
   * Throws SecurityException unless the archive is this package, exactly the feed's version, newer
   * than installed, and signed by the same certificates. With 12 installed and 13 in the feed,
   * archive 13 passes while 12 or 14 fails.
   */
  private void verifyPackage(File candidate, long expectedVersion) throws PackageManager.NameNotFoundException {
    PackageManager packageManager = activity.getPackageManager();
    int signingFlags = Build.VERSION.SDK_INT >= 28
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), signingFlags);
    PackageInfo archive = packageManager.getPackageArchiveInfo(candidate.getPath(), signingFlags);
    if (archive == null || !activity.getPackageName().equals(archive.packageName)
        || version(archive) != expectedVersion || version(archive) <= version(installed)) {
      throw new SecurityException("Update APK package or version mismatch");
    }
    Signature[] installedSigners = signers(installed);
    Signature[] archiveSigners = signers(archive);
    // Equal counts plus containment make the two signer sets match; any extra or missing signer
    // fails.
    if (installedSigners == null || installedSigners.length == 0 || archiveSigners == null
        || archiveSigners.length != installedSigners.length
        || !Arrays.asList(installedSigners).containsAll(Arrays.asList(archiveSigners))) {
      throw new SecurityException("Update APK signing certificates do not match");
    }
  }

  private static Signature[] signers(PackageInfo info) {
    // From API 28 the current APK signers come from signingInfo; a missing signingInfo yields
    // null, which verifyPackage rejects.
    if (Build.VERSION.SDK_INT < 28) return info.signatures;
    return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
  }

  private static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  private void installWhenReady() {
    // Called on every resume and after staging; it returns until the activity is foreground and
    // nothing else is in flight, so a staged APK waits across pauses.
    if (closed || !resumed || stagedFile == null || installSession >= 0 || waitingForSettings) return;
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      File declinedFile = stagedFile;
      waitingForSettings = true;
      AlertDialog permission = new AlertDialog.Builder(activity)
          .setTitle("มีอัปเดต WE FLIX")
          .setMessage("อนุญาตให้ WE FLIX ติดตั้งอัปเดตในการตั้งค่า Android")
          .setNegativeButton("ไว้ทีหลัง", (dialog, which) -> deferUpdate())
          .setPositiveButton("เปิดการตั้งค่า", (dialog, which) -> {
            try {
              activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException unavailable) {
              deferUpdate();
            }
          })
          .setOnCancelListener(dialog -> {
            // Defers only if the same file is still staged, so a late cancel cannot discard a
            // newer APK.
            if (stagedFile == declinedFile) deferUpdate();
          })
          .show();
      permission.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
      permission.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
      return;
    }
    File toInstall = stagedFile;
    stagedFile = null;
    // Zero marks a session in preparation, so check() and installWhenReady refuse to start another
    // before the worker finishes.
    installSession = 0;
    worker.execute(() -> stageInstall(toInstall));
  }

  private void stageInstall(File apk) {
    int sessionId = -1;
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    try {
      PackageInstaller.SessionParams parameters =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      parameters.setAppPackageName(activity.getPackageName());
      parameters.setSize(apk.length());
      // Requests a prompt-free install on API 31+; Android can still demand confirmation, reported
      // as STATUS_PENDING_USER_ACTION.
      if (Build.VERSION.SDK_INT >= 31) parameters.setRequireUserAction(
          PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      sessionId = installer.createSession(parameters);
      try (PackageInstaller.Session session = installer.openSession(sessionId);
           FileInputStream source = new FileInputStream(apk);
           OutputStream destination = session.openWrite("base.apk", 0, apk.length())) {
        byte[] buffer = new byte[32 * 1024];
        for (int read; (read = source.read(buffer)) != -1;) destination.write(buffer, 0, read);
        session.fsync(destination);
      }
      final int committedSession = sessionId;
      activity.runOnUiThread(() -> commitInstall(installer, committedSession, apk));
      // Once the id belongs to commitInstall, clearing it keeps the catch block from abandoning
      // that session.
      sessionId = -1;
    } catch (Exception error) {
      if (sessionId >= 0) abandon(installer, sessionId);
      delete(apk);
      Log.w(TAG, "Cannot prepare update installation", error);
      // The APK is already deleted, so a later check downloads the version again.
      activity.runOnUiThread(() -> installSession = -1);
    }
  }

  private void commitInstall(PackageInstaller installer, int sessionId, File apk) {
    // Paused before commit: the session is dropped but the file is restaged so the next resume
    // builds a fresh session; after destroy it is deleted.
    if (!resumed || closed) {
      abandon(installer, sessionId);
      installSession = -1;
      if (closed) delete(apk); else stagedFile = apk;
      return;
    }
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      installSession = sessionId;
      Intent resultIntent = new Intent(activity, UpdateResultReceiver.class).setAction(INSTALL_RESULT);
      // Using the session id as request code gives each session its own PendingIntent;
      // FLAG_MUTABLE lets the installer fill in the status extras.
      session.commit(PendingIntent.getBroadcast(activity, sessionId, resultIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
    } catch (Exception error) {
      abandon(installer, sessionId);
      installSession = -1;
      Log.w(TAG, "Cannot commit update installation", error);
    } finally {
      // The session already holds the written bytes, so the cached APK goes whether commit
      // succeeds or fails.
      delete(apk);
    }
  }

  static void installResult(Intent result) {
    // Stored first so an outcome that arrives while paused or with no live updater is handled by
    // the next resumed().
    pendingResult = result;
    AppUpdater updater = active.get();
    if (updater != null) updater.handleInstallResult();
  }

  private void handleInstallResult() {
    Intent result = pendingResult;
    if (!resumed || result == null || closed) return;
    pendingResult = null;
    int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // Keeps installSession set while Android's confirmation screen is open, blocking new checks
      // until a later result resets it.
      installSession = result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
      Intent confirmation = Build.VERSION.SDK_INT >= 33
          ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
          : result.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmation != null) {
        try {
          activity.startActivity(confirmation);
          return;
        } catch (ActivityNotFoundException error) {
          Log.w(TAG, "Android confirmation UI unavailable", error);
        }
      }
    }
    // A user-aborted install dismisses the staged version for this instance; other failures leave
    // it eligible for the next check.
    if (status == PackageInstaller.STATUS_FAILURE_ABORTED) dismissedVersion = stagedVersion;
    installSession = -1;
  }

  void resumed() {
    resumed = true;
    if (waitingForSettings) {
      waitingForSettings = false;
      // Back from the settings screen without the permission, the staged update is dropped.
      if (!activity.getPackageManager().canRequestPackageInstalls()) deferUpdate();
    }
    // Results are handled before installWhenReady so installSession reflects the latest outcome
    // first.
    handleInstallResult();
    installWhenReady();
  }

  void paused() {
    resumed = false;
  }

  void destroy() {
    closed = true;
    // Interrupts the worker; steps it already posted to the UI thread see closed and delete their
    // files.
    worker.shutdownNow();
    delete(stagedFile);
    // Cleared only if this is still the registered instance, so a newer updater stays reachable.
    if (active.get() == this) active.clear();
  }

  void settings() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(8), dp(24), 0);
    TextView description = new TextView(activity);
    description.setText("แอปจะตรวจเวอร์ชันจากลิงก์นี้เมื่อเปิด");
    layout.addView(description);
    EditText address = new EditText(activity);
    address.setSingleLine();
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    address.setHint("https://…/latest.json");
    address.setContentDescription("ลิงก์แหล่งอัปเดต");
    address.setText(feedAddress());
    layout.addView(address, new LinearLayout.LayoutParams(-1, -2));
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("อัปเดตแอป · " + BuildConfig.VERSION_NAME)
        .setView(layout)
        .setNegativeButton("ปิด", null)
        .setPositiveButton("บันทึกและตรวจสอบ", null)
        .create();
    dialog.setOnShowListener(shown -> {
      if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);
      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
      // Replacing the listener after show keeps the dialog open on invalid input instead of the
      // default dismiss.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
        String value = address.getText().toString().trim();
        try {
          // An empty value is accepted and disables the feed; anything else must pass httpsUri.
          if (!value.isEmpty()) UpdateFeed.httpsUri(value);
        } catch (IllegalArgumentException invalid) {
          address.setError("ใส่ลิงก์ที่ขึ้นต้นด้วย https://");
          return;
        }
        if (!Objects.equals(value, feedAddress())) {
          // A different feed invalidates in-flight work, resets the busy flags so check(true) can
          // start, and drops an APK staged from the old feed.
          generation++;
          checking = false;
          running = false;
          deferUpdate();
          dismissedVersion = 0;
        }
        preferences.edit().putString("feed", value).apply();
        dialog.dismiss();
        // Saving clears dismissals even for an unchanged feed, so a declined version is offered
        // again.
        dismissedVersion = 0;
        check(true);
      });
    });
    dialog.show();
  }

  private void deferUpdate() {
    waitingForSettings = false;
    // Later checks skip this version without downloading until settings resets it.
    dismissedVersion = stagedVersion;
    delete(stagedFile);
    stagedFile = null;
  }

  private String feedAddress() {
    return preferences.getString("feed", BuildConfig.UPDATE_FEED_URL);
  }

  private int dp(int value) {
    // Converts dp to pixels: dp(18) at density 2.0 gives 36.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private void showStatus(String text, boolean active) {
    message.setText(text);
    progress.setVisibility(active ? View.VISIBLE : View.GONE);
    banner.setVisibility(View.VISIBLE);
  }

  private void hideStatus() {
    banner.setVisibility(View.GONE);
  }

  private static void abandon(PackageInstaller installer, int sessionId) {
    try {
      installer.abandonSession(sessionId);
    } catch (SecurityException | IllegalStateException ignored) {
      // The session may already have been committed, cancelled, or consumed by Android.
    }
  }

  private static void delete(File file) {
    if (file != null && !file.delete()) {
      Log.d(TAG, "Temporary update file already removed or unavailable");
    }
  }
}
