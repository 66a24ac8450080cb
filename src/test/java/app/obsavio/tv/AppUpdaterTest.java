/*
 * Exercises the app's self-update path under Robolectric: setting up MainActivity fetches an
 * update feed from StubSites, downloads the APK and commits a PackageInstaller session, and the
 * tests observe this through the APK requests StubSites records and through the shadow installer's
 * sessions. DeviceArchives and signers make the package manager report the signer actually found
 * in an APK file, and device() gives the installed app the signer of target/update/obsavio-13.apk,
 * the file build/Android.java signs. outcome() delivers installer results through the committed
 * session's IntentSender. Further tests cover the missing-permission dialog, an APK that fails its
 * feed's checks, UpdateFeed itself and the settings dialog that saves the feed address.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubSites;

/**
 * The Config line installs DeviceArchives for every test in this class, so each archive lookup
 * made during these tests goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdaterTest.DeviceArchives.class)
public class AppUpdaterTest {
  static final String HOST = "https://www.updates.example";
  /**
   * This is the exact request line StubSites records for the update download; downloads() counts
   * only entries equal to it, so a request for any other path is not counted.
   */
  static final String APK = "GET www.updates.example/downloads/obsavio/obsavio-13.apk";

  /** Android reads the signer of a downloaded APK from the APK itself; so does this device. */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class DeviceArchives extends ShadowApplicationPackageManager {
    /**
     * Calls the superclass with flags 0 and then, only when the caller asked for
     * GET_SIGNING_CERTIFICATES, fills signingInfo from the file itself; other flag bits are not
     * passed on, and a null result from the superclass stays null.
     */
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      PackageInfo info = super.getPackageArchiveInfo(path, 0);
      if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signers(path);
      return info;
    }
  }

  /**
   * Verifies the APK with apksig and wraps the encoded bytes of the first signer certificate as
   * the one Signature of a SigningInfo; any exception while reading or verifying, including an
   * empty signer list at get(0), gives null instead.
   */
  static SigningInfo signers(String apk) {
    try {
      ApkVerifier.Result result = new ApkVerifier.Builder(new File(apk)).build().verify();
      // SigningInfo is created through Shadow without running its constructor, and its signatures
      // are set through ShadowSigningInfo.
      SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
      ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
          new Signature[] {new Signature(result.getSignerCertificates().get(0).getEncoded())});
      return info;
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Assigned in device() before each test; every helper below reads the package manager through
   * it.
   */
  Context context;

  /** The installed app is signed with the key of the update, as a release build would be. */
  @Before
  public void device() throws Exception {
    // Started in the @Before method so the sites answer before any activity setup in a test
    // requests the feed.
    StubSites.start();
    context = RuntimeEnvironment.getApplication();
    // If the update APK is absent or fails verification, signers returns null and the installed
    // package is left with no signer.
    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo =
        signers("target/update/obsavio-13.apk");
    // Install permission is granted by default; the permission test revokes it before building its
    // activity.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  /**
   * Runs the tasks queued on the main looper, such as showing a dialog after a navigation or
   * handling a button click.
   */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * The count is cumulative, so each test reads it before acting and compares against that value
   * plus the expected number of new downloads.
   */
  static long downloads() {
    return StubSites.requests().stream().filter(APK::equals).count();
  }

  /** The status receiver of the committed session, once the app has committed one. */
  IntentSender committed() throws Exception {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    IntentSender[] found = new IntentSender[1];
    // Polls for up to 20 seconds; the result stays null if no committed session appears, and the
    // caller asserts on it.
    Harness.until(() -> {
      Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
      for (PackageInstaller.Session session : sessions.values()) {
        // Each session overwrites found[0], so with several sessions the last one in the map's
        // order decides, and one without a receiver resets it to null.
        found[0] = ReflectionHelpers.getField(Shadow.extract(session), "statusReceiver");
      }
      return found[0] != null;
    }, 20_000);
    return found[0];
  }

  /** The installer's outcome, delivered as Android would, through the committed PendingIntent. */
  void outcome(IntentSender receiver, int status, Intent confirmation) throws Exception {
    // The session id is fixed at 1 rather than read from the committed session.
    Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, 1);
    if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
    // sendIntent is given request code 0 and no completion callback, so the following until, whose
    // condition is never true, is just a 200 ms pause for the app to react.
    receiver.sendIntent(context, 0, result, null, null);
    Harness.until(() -> false, 200);
  }

  @Test
  public void aNewerSignedVersionIsInstalledAndTheOutcomeComesBack() throws Exception {
    long before = downloads();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    IntentSender receiver = committed();
    // The message lists every recorded request so a failure shows what the app fetched instead.
    assertNotNull("no session committed; requests " + StubSites.requests(), receiver);
    assertEquals(before + 1, downloads());

    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    outcome(receiver, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    // The app must start the Intent it received in EXTRA_INTENT; matching its action is enough to
    // tell it apart.
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

    // The user cancels: this version is skipped by later checks until the settings are saved.
    outcome(receiver, PackageInstaller.STATUS_FAILURE_ABORTED, null);
    // After the abort, a pause and resume and a 1.5 s wait still leave exactly one download, so
    // the aborted version was not fetched again.
    controller.pause().resume();
    Harness.until(() -> false, 1500);
    assertEquals(before + 1, downloads());
    assertTrue(Harness.navigate(activity, "/updates", true));
    idle();
    // Confirming the settings dialog with the address field untouched re-saves the feed, and the
    // next assertion expects a second download of the same APK within 10 seconds.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(Harness.until(() -> downloads() == before + 2, 10_000));
  }

  @Test
  public void withoutPermissionADialogOpensAndroidsSettingOrDefers() throws Exception {
    // Revoked before setup, so the app's first check already finds installs disallowed.
    shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The positive button of this dialog must start Android's unknown-sources setting for this
    // package, and no installer session may exist afterwards.
    assertTrue(Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20_000));
    AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("มีอัปเดต WE FLIX", shadowOf(permission).getTitle().toString());
    permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    Intent setting = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
    assertEquals("package:app.obsavio.tv", setting.getDataString());
    assertEquals(0, context.getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test
  public void aFeedWhoseApkDoesNotMatchInstallsNothing() throws Exception {
    // The feed is stored in the "updates" preferences with commit() before setup, so the check
    // during setup reads this address.
    context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
        .putString("feed", HOST + "/bad-digest/latest.json").commit();
    long before = downloads();
    Robolectric.buildActivity(MainActivity.class).setup();
    // The APK is downloaded once; the 1 s pause then gives the app time to reject it, after which
    // no session may exist.
    assertTrue(Harness.until(() -> downloads() == before + 1, 10_000));
    Harness.until(() -> false, 1000);
    assertEquals(0, context.getPackageManager().getPackageInstaller().getAllSessions().size());
  }

  @Test
  public void theFeedIsCheckedForItsVersionSizeDigestAndRedirects() throws Exception {
    Harness.main();
    // With installed version 12 the old feed yields null, meaning nothing newer; the same feed
    // read for another package throws.
    assertNull(UpdateFeed.read(URI.create(HOST + "/old/latest.json"), "app.obsavio.tv", 12));
    assertThrows(Exception.class, () -> UpdateFeed.read(URI.create(HOST + "/old/latest.json"), "app.other", 12));
    // The moved feed is followed to a feed whose version is 13 and whose APK address is the
    // download path counted by APK.
    UpdateFeed moved = UpdateFeed.read(URI.create(HOST + "/moved/latest.json"), "app.obsavio.tv", 12);
    assertEquals(HOST + "/downloads/obsavio/obsavio-13.apk", moved.apk.toString());
    assertEquals(13, moved.version);
    File target = File.createTempFile("update", ".apk");
    moved.download(target);
    // A successful download writes exactly the size the feed announces.
    assertEquals(moved.size, target.length());
    // The same temp file is reused; for both bad feeds only the thrown exception is checked, not
    // what was written.
    for (String feed : new String[] {"/bad-digest/", "/bad-size/"}) {
      UpdateFeed bad = UpdateFeed.read(URI.create(HOST + feed + "latest.json"), "app.obsavio.tv", 12);
      assertThrows(Exception.class, () -> bad.download(target));
    }
    // httpsUri refuses a plain http address with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> UpdateFeed.httpsUri("http://www.updates.example/latest.json"));
  }

  @Test
  public void theSettingsDialogSavesAnHttpsFeedAndChecksIt() throws Exception {
    MainActivity activity = Harness.main();
    // Navigating with false as the last argument opens no dialog; the loop below passes true and
    // gets one each time.
    assertTrue(Harness.navigate(activity, "/updates", false));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    String[][] steps = {
        {"http://www.updates.example/old/latest.json", null},
        {HOST + "/old/latest.json", "ใช้เวอร์ชันล่าสุดแล้ว"},
        {HOST + "/missing/latest.json", "ตรวจสอบอัปเดตไม่สำเร็จ"},
        {"", "ยังไม่ได้ตั้งค่าแหล่งอัปเดต"}};
    // saved tracks what the address field must show: it starts at the build's default and moves on
    // only when a step is accepted, so after the rejected http step the field still shows the
    // default.
    String saved = BuildConfig.UPDATE_FEED_URL;
    for (String[] step : steps) {
      assertTrue(Harness.navigate(activity, "/updates", true));
      idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      EditText address = Harness.find(dialog.getWindow().getDecorView(), EditText.class);
      assertEquals(saved, address.getText().toString());
      address.setText(step[0]);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      // A null expected text marks an address the dialog must refuse: the field gets an error, the
      // dialog stays open, and nothing is saved.
      if (step[1] == null) {
        assertEquals("ใส่ลิงก์ที่ขึ้นต้นด้วย https://", address.getError().toString());
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        continue;
      }
      assertFalse(dialog.isShowing());
      saved = step[0];
      assertEquals(saved, context.getSharedPreferences("updates", Context.MODE_PRIVATE).getString("feed", null));
      // Each accepted address, the empty one included, is saved under "feed" and must lead to its
      // status text on screen within 10 seconds.
      assertTrue(step[1], Harness.until(() -> Harness.text(activity, step[1]) != null, 10_000));
    }
  }
}
