/*
 * Stand-in for the update feed host (www.updates.example). latest.json is computed from the APK it
 * serves (target/update/obsavio-13.apk, which build/Android.java makes and signs): package name and
 * version code read from the APK's manifest, its SHA-256 and size. Beside the feed that the app
 * reads by default are feeds that move (a redirect to it), that name another digest or size, and
 * that name an older version.
 */
package stubs;

import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

final class UpdateSite {
  static final String FEED = "/downloads/obsavio/";
  static final String APK = "obsavio-13.apk";

  private UpdateSite() {}

  static void register(Map<String, StubSites.Site> sites) {
    sites.put("www.updates.example", UpdateSite::site);
  }

  static void site(StubSites.Request request) throws Exception {
    Path file = Paths.get(System.getProperty("stub.apk", "target/update/" + APK));
    byte[] apk = Files.readAllBytes(file);
    String path = request.path;
    if (path.equals(FEED + APK)) {
      request.send(200, "application/vnd.android.package-archive", apk);
    } else if (path.equals("/moved/latest.json")) {
      request.redirect(FEED + "latest.json");
    } else if (path.endsWith("/latest.json")) {
      ByteBuffer manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(ByteBuffer.wrap(apk)));
      String packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest);
      manifest.rewind();
      long version = ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest);
      String sha256 = StubSites.hex("SHA-256", apk);
      long size = apk.length;
      String apkUrl = APK;
      switch (path) {
        case FEED + "latest.json" -> { }
        case "/bad-digest/latest.json" -> sha256 = StubSites.hex("SHA-256", "another file".getBytes());
        case "/bad-size/latest.json" -> size--;
        case "/old/latest.json" -> version--;
        default -> {
          return;
        }
      }
      if (!path.startsWith(FEED)) apkUrl = FEED + APK;
      request.json("{\"schema\":1,\"packageName\":\"" + packageName + "\",\"versionCode\":" + version
          + ",\"versionName\":\"" + version + "\",\"apkUrl\":\"" + apkUrl + "\",\"sha256\":\"" + sha256
          + "\",\"sizeBytes\":" + size + "}");
    }
  }
}
