/*
 * Checks MainActivity's local server and navigation hooks through Harness. The WebView starts on
 * the app origin, bad catalog paths get a JSON 400 and unknown endpoints a 404, and the page and
 * the two files it links are served with their MIME types. Path traversal and missing files are
 * refused, Back is handed to the page's script, and a /exit navigation finishes the activity.
 */
package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsOnTheOriginAndRejectsBadApiCalls() throws Exception {
    MainActivity activity = Harness.main();
    assertEquals("https://appassets.androidplatform.net/",
        shadowOf(Harness.find(activity, WebView.class)).getLastLoadedUrl());

    // A bare word, a path starting with two slashes and a value with a scheme are all refused with
    // 400 and the same error text.
    for (String path : new String[] {"series", "//evil.example/", "https:x"}) {
      WebResourceResponse invalid = Harness.serve(activity, "/api/catalog?path=" + path);
      assertEquals(400, invalid.getStatusCode());
      assertEquals("Invalid path", new JSONObject(Harness.text(invalid)).getString("error"));
    }
    WebResourceResponse unknown = Harness.serve(activity, "/api/unknown");
    assertEquals(404, unknown.getStatusCode());
    assertTrue(Harness.text(unknown).contains("Not found"));
  }

  @Test
  public void servesThePageAndItsFilesAndHandsBackAndExitToIt() throws Exception {
    MainActivity activity = Harness.main();
    WebResourceResponse page = Harness.serve(activity, "/");
    assertEquals("text/html", page.getMimeType());
    String html = Harness.text(page);
    String[][] files = {{"app.js", "application/javascript"}, {"app.css", "text/css"}};
    for (String[] file : files) {
      assertTrue(html.contains("\"" + file[0] + "\""));
      WebResourceResponse linked = Harness.serve(activity, "/" + file[0]);
      assertEquals(file[1], linked.getMimeType());
      assertTrue(Harness.text(linked).length() > 100);
    }
    // A path that climbs out with .. gets 403 rather than the file it would reach; an unknown file
    // gets 404.
    assertEquals(403, Harness.serve(activity, "/live-tv/../index.html").getStatusCode());
    assertEquals(404, Harness.serve(activity, "/missing.js").getStatusCode());

    // Back doesn't finish the activity. It evaluates the page's back hook, and the && guard means
    // a page without that function raises no script error.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("window.obsavioBack&&window.obsavioBack()",
        shadowOf(Harness.find(activity, WebView.class)).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());
    assertTrue(Harness.navigate(activity, "/exit", true));
    assertTrue(activity.isFinishing());
  }
}
