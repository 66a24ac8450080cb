/*
 * Stand-in for the update feed host (www.updates.example): latest.json computed from the APK it
 * serves (target/update/obsavio-13.apk, built and signed by build/Android.java).
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

final class UpdateSite {
  private UpdateSite() {}

  static void register(Map<String, StubSites.Site> sites) {
    sites.put("www.updates.example", UpdateSite::site);
  }

  static void site(StubSites.Request request) throws Exception {
  }
}
