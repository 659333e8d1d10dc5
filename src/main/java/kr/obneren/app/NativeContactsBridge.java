/*
 * Lets the page at a fixed https host and /contacts path ask for one phone contact through the
 * system picker and get it back as a window event. pick validates the id and moves to the UI
 * thread, where it claims the single request slot and starts the picker. The activity's result
 * goes to onResult, which checks the URI, reads name and number on a worker thread, then returns
 * to the UI thread to finish. finish frees the slot and dispatch posts the result. onNavigation
 * bumps a counter that invalidates results owed to an earlier page.
 */
package kr.obneren.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeContactsBridge {
  /**
   * Request code passed with the pick intent.
   */
  static final int REQUEST_PICK = 4109;
  private final Activity activity;
  private final WebView webView;
  /**
   * Non-null while a pick is outstanding; it is the lock that answers a second request with
   * "busy".
   */
  private String requestId;
  /**
   * Counters compared in dispatch so that a result is delivered only if no navigation happened
   * after its request.
   */
  private long navigationGeneration;
  private long requestGeneration;
  NativeContactsBridge(Activity activity, WebView webView) { this.activity = activity; this.webView = webView; }
  private boolean isContactsPage() {
    // A null URL becomes the string "null", which has no https scheme, so the check fails.
    Uri uri = Uri.parse(String.valueOf(webView.getUrl()));
    // Accepts no port or an explicit 443, and the path with or without a trailing slash.
    return "https".equalsIgnoreCase(uri.getScheme()) && "webapp.example".equalsIgnoreCase(uri.getHost())
      && (uri.getPort() == -1 || uri.getPort() == 443) && ("/contacts".equals(uri.getPath()) || "/contacts/".equals(uri.getPath()));
  }
  void onNavigation() { navigationGeneration++; }
  @JavascriptInterface public void pick(final String id) {
    // Ids outside 1 to 80 letters, digits, underscores or hyphens are dropped without any reply;
    // "req_1" passes, "a b" does not.
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")) return;
    // JavaScript interface calls arrive off the UI thread, and WebView and activity calls must run
    // on it.
    activity.runOnUiThread(() -> {
      if (activity.isFinishing() || activity.isDestroyed() || !isContactsPage()) return;
      // The busy reply is tagged with the current generation so it reaches the current page, and
      // the outstanding request keeps its slot.
      if (requestId != null) { dispatch(id, new JSONArray(), "busy", navigationGeneration); return; }
      requestId = id;
      requestGeneration = navigationGeneration;
      try {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        // If no picker can be started, the request ends with "unavailable" and the slot is freed.
        activity.startActivityForResult(intent, REQUEST_PICK);
      } catch (Exception error) { finish(new JSONArray(), "unavailable"); }
    });
  }
  void onResult(int resultCode, Intent data) {
    if (requestId == null) return;
    // Cancelling the picker reports no contacts and an empty error.
    if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) { finish(new JSONArray(), ""); return; }
    Uri uri = data.getData();
    // Only content URIs of the contacts provider are queried; anything else ends with
    // "invalid-contact".
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || !ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
      finish(new JSONArray(), "invalid-contact");
      return;
    }
    new Thread(() -> {
      JSONArray contacts = new JSONArray();
      String error = "";
      try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
        // A missing or empty cursor is thrown so the catch reports "read-failed".
        if (cursor == null || !cursor.moveToFirst()) throw new IllegalStateException();
        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String tel = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
        if (tel == null || tel.trim().isEmpty()) throw new IllegalStateException();
        JSONObject contact = new JSONObject();
        // Name and number are single-item arrays, and a missing name falls back to the number:
        // name null, number "123" gives {"name":["123"],"tel":["123"]}.
        contact.put("name", new JSONArray().put(name == null ? tel : name));
        contact.put("tel", new JSONArray().put(tel));
        contacts.put(contact);
      } catch (Exception ignored) {
        error = "read-failed";
      }
      String finalError = error;
      activity.runOnUiThread(() -> finish(contacts, finalError));
    }, "plaifor-contact-picker").start();
  }
  private void finish(JSONArray contacts, String error) {
    // The slot is cleared before dispatch, so it is freed even when the result is dropped.
    String id = requestId;
    requestId = null;
    if (id != null) dispatch(id, contacts, error, requestGeneration);
  }
  // Results are dropped once the page has navigated away since the request was made.
  private void dispatch(String id, JSONArray contacts, String error, long generation) {
    if (activity.isFinishing() || activity.isDestroyed() || generation != navigationGeneration || !isContactsPage()) return;
    try {
      JSONObject payload = new JSONObject();
      payload.put("id", id);
      payload.put("contacts", contacts);
      payload.put("error", error);
      // The JSON text is quoted again as a JavaScript string for JSON.parse; U+2028 and U+2029 are
      // escaped because they can end a JavaScript string literal.
      String quoted = JSONObject.quote(payload.toString()).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
      webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('obneren-native-contacts',{detail:JSON.parse(" + quoted + ")}));", null);
    } catch (Exception ignored) {}
  }
}
