package app.obsavio.tv;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start as its host would do it: Robolectric creates, starts and resumes MainActivity
 * with the stub sites up, and this prints what the app serves its WebView at start.
 * Run: mvn -q test -Dtest=AppStart -DquietTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    MainActivity activity = Harness.main();
    for (String path : new String[] {"/", "/api/catalog?path=%2F"}) {
      WebResourceResponse response = Harness.serve(activity, path);
      System.out.println("== " + Harness.ORIGIN + path + " -> " + response.getStatusCode() + " "
          + response.getMimeType());
      System.out.println(Harness.text(response));
    }
  }
}
