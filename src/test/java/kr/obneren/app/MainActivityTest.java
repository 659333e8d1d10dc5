/*
 * Checks through Robolectric that both the launcher intent and a VIEW intent for a memo link
 * resolve to MainActivity. It also checks that the WebView the activity creates loads the home
 * page in the first case and the linked memo page in the second.
 */
package kr.obneren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Runs MainActivity through setup (create, start, resume) with the given intent and reads back
   * the URL its WebView last loaded. The WebView must be the first child of the content frame; if
   * the layout wraps it in another view, the cast fails.
   */
  private static String loadedUrl(Intent intent) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
  }

  @Test
  public void launcherOpensHomeAndViewIntentOpensMemo() {
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("kr.obneren.app");
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    assertEquals("https://memoplan.example/", loadedUrl(launcher));

    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://memoplan.example/memo/edit/7"));
    // Limiting resolution to this package keeps the check independent of any other handler of the
    // same link on the device.
    view.setPackage("kr.obneren.app");
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(view, 0).activityInfo.name);
    assertEquals("https://memoplan.example/memo/edit/7", loadedUrl(view));
  }
}
