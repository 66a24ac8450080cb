package app.obsavio.tv;

import static org.junit.Assert.assertEquals;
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

    for (String path : new String[] {"series", "//evil.example/", "https:x"}) {
      WebResourceResponse invalid = Harness.serve(activity, "/api/catalog?path=" + path);
      assertEquals(400, invalid.getStatusCode());
      assertEquals("Invalid path", new JSONObject(Harness.text(invalid)).getString("error"));
    }
    WebResourceResponse unknown = Harness.serve(activity, "/api/unknown");
    assertEquals(404, unknown.getStatusCode());
    assertTrue(Harness.text(unknown).contains("Not found"));
  }
}
