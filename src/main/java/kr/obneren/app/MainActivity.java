package kr.obneren.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's start: the MEMOPLAN web app in a WebView, opened at the memo a notification or popup
 * names, else at its home page.
 */
public class MainActivity extends Activity {
  static final String HOME_URL = "https://memoplan.example/";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // Links stay inside the app instead of opening a browser.
    webView.setWebViewClient(new WebViewClient());
    setContentView(webView);
    Uri data = getIntent().getData();
    webView.loadUrl(data != null ? data.toString() : HOME_URL);
  }
}
