/*
 * Drives NativeContactsBridge and SharedFileImport directly, with a bare Robolectric Activity as
 * host and a WebView whose evaluated JavaScript carries the bridge's replies. FakeProvider is
 * registered under both the contacts authority and FILES, so each URI the code under test resolves
 * is answered with one fixed row or a three-byte file. Replies are read back through lastEvent,
 * which unwraps the JSON string from the last evaluated script. Started activities are drained
 * between picks so that later null checks see only new launches.
 */
package kr.obneren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * NativeContactsBridge and SharedFileImport have no place in this version, so a plain Activity and
 * WebView stand as their caller.
 */
@RunWith(RobolectricTestRunner.class)
public class UnjoinedBridgesTest {
  /**
   * Authority for shared files; query checks it to serve a file name instead of a contact name.
   */
  private static final String FILES = "kr.obneren.test.files";
  private Activity activity;
  private WebView webView;

  /** A phone contact or a shared file, as a device's content providers would serve them. */
  public static class FakeProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Builds one row with a value for every requested column, so projection must not be null. The
     * phone number column always gets the fixed number, and any other column gets the file name
     * under FILES and the contact name elsewhere. The file name holds a newline, and the import
     * test expects it shown with a space instead.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(projection);
      Object[] row = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "010-1234-5678"
            : uri.getAuthority().equals(FILES) ? "보고서\n.pdf" : "홍길동";
      }
      cursor.addRow(row);
      return cursor;
    }
    /**
     * Each call writes three bytes to a new temporary file and opens it read-only; any failure
     * while doing so yields null instead of a descriptor.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        File file = File.createTempFile("shared", ".pdf");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (Exception e) {
        return null;
      }
    }
    /**
     * Type lookups and writes are not served: they return null or 0 and change nothing.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  @Before
  public void setUp() {
    // The activity is fully set up before the WebView is built on it, and both providers are
    // registered before any test resolves a URI.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    webView = new WebView(activity);
    Robolectric.buildContentProvider(FakeProvider.class).create(ContactsContract.AUTHORITY);
    Robolectric.buildContentProvider(FakeProvider.class).create(FILES);
  }

  private JSONObject lastEvent() throws Exception {
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    if (js == null) return null;
    // Cuts out the argument of JSON.parse (11 is the length of "JSON.parse(") up to the last
    // ")}))". For a script ending JSON.parse("{\"id\":\"r\"}")})), the slice is the quoted
    // literal. The tokener turns it into the text {"id":"r"}, which is then parsed as the event.
    String quoted = js.substring(js.indexOf("JSON.parse(") + 11, js.lastIndexOf(")}))"));
    return new JSONObject(new org.json.JSONTokener(quoted).nextValue().toString());
  }

  @Test
  public void contactPickRepliesWithTheContactAndRefusesBusyStaleAndBadIds() throws Exception {
    NativeContactsBridge bridge = new NativeContactsBridge(activity, webView);
    webView.loadUrl("https://webapp.example/contacts");
    // An id with a space and '!' is refused before any picker is launched.
    bridge.pick("bad id!");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    bridge.pick("req-1");
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // A second pick while req-1 is open gets an immediate busy reply tagged with its own id.
    bridge.pick("req-2");
    assertEquals("busy", lastEvent().getString("error"));
    assertEquals("req-2", lastEvent().getString("id"));

    bridge.onResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1")));
    // The contact reply arrives from another thread, so the main looper is pumped until the script
    // names the number.
    TestSupport.settleUntil(() -> shadowOf(webView).getLastEvaluatedJavascript().contains("010-1234-5678"));
    JSONObject event = lastEvent();
    assertEquals("req-1", event.getString("id"));
    // Success carries an empty error string, and name and tel come as arrays.
    assertEquals("", event.getString("error"));
    JSONObject contact = event.getJSONArray("contacts").getJSONObject(0);
    assertEquals("홍길동", contact.getJSONArray("name").getString(0));
    assertEquals("010-1234-5678", contact.getJSONArray("tel").getString(0));

    bridge.pick("req-3");
    // Consumed so the queue is empty again for the check at the end.
    shadowOf(activity).getNextStartedActivityForResult();
    // A file URI as the picked contact is answered with invalid-contact.
    bridge.onResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/contact.vcf")));
    assertEquals("invalid-contact", lastEvent().getString("error"));

    bridge.pick("req-4");
    shadowOf(activity).getNextStartedActivityForResult();
    // After navigation the cancelled result for req-4 sends nothing, so the last reply is still
    // req-3's.
    bridge.onNavigation();
    bridge.onResult(Activity.RESULT_CANCELED, null);
    assertEquals("req-3", lastEvent().getString("id"));

    webView.loadUrl("https://webapp.example/other");
    // Once the WebView shows another path, pick launches nothing.
    bridge.pick("req-5");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void sharedFileIsCapturedAndOfferedOnlyOnTheDestination() throws Exception {
    // The second argument is the one URL where the shared file is offered.
    SharedFileImport share = new SharedFileImport(activity, "https://webapp.example/files/upload");
    Uri uri = Uri.parse("content://" + FILES + "/doc/1");
    // A file URI stream is refused with a toast asking to share again from the source app.
    assertFalse(share.capture(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.pdf"))));
    assertEquals("공유 파일을 읽을 수 없습니다. 원래 앱에서 다시 공유해 주세요.", ShadowToast.getTextOfLatestToast());
    Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
    assertTrue(share.capture(send));

    share.pageReady(webView, "https://webapp.example/memo");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // Only the destination page brings up the prompt, and the prompt starts with the file name.
    share.pageReady(webView, "https://webapp.example/files/upload");
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(prompt).getMessage().toString().startsWith("보고서 .pdf"));

    AtomicReference<Uri[]> chosen = new AtomicReference<>();
    // offer answers false off the destination and true on it. On the destination it shows a dialog
    // whose positive button hands the captured URI to the callback.
    assertFalse(share.offer("https://webapp.example/memo", chosen::set, () -> {}));
    assertTrue(share.offer("https://webapp.example/files/upload", chosen::set, () -> {}));
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idled so that work the click posts to the main thread has run before the chosen URIs are
    // checked.
    ShadowLooper.idleMainLooper();
    assertArrayEquals(new Uri[] {uri}, chosen.get());
  }
}
