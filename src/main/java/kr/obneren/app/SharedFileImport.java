/*
 * Keeps one file shared into the app through a send intent and offers it to a web page's upload
 * form. capture() checks that the content URI can be opened and records its display name.
 * pageReady() prompts once when the destination page loads, then scrolls to a file input. offer()
 * passes the pending URI to a WebView file chooser callback in place of the normal chooser. Both
 * later steps act only when a URI is pending and the page matches destination by https scheme,
 * host and path.
 */
package kr.obneren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

final class SharedFileImport {
    private final Activity activity;
    private final String destination;
    private Intent captured;
    private Uri pending;
    private String name = "공유 파일";
    private boolean announced;

    SharedFileImport(Activity activity, String destination) {
        this.activity = activity;
        this.destination = destination;
    }

    boolean capture(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return false;
        // The same intent object is not processed twice; the outcome of the first call is returned
        // again.
        if (captured == intent) return pending != null;
        // A new intent resets all state first, so a failed capture leaves nothing pending from an
        // earlier share.
        captured = intent;
        pending = null;
        announced = false;
        name = "공유 파일";
        try {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // When EXTRA_STREAM is absent, the first ClipData item is used, and any further items
            // are ignored.
            if (uri == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                uri = intent.getClipData().getItemAt(0).getUri();
            }
            if (uri == null || !"content".equals(uri.getScheme())) {
                throw new IllegalArgumentException("Missing readable content URI");
            }
            // Opening a read descriptor and closing it at once tests readability before the URI is
            // accepted.
            try (AssetFileDescriptor descriptor = activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (descriptor == null) throw new IllegalArgumentException("Unreadable file");
            }
            // If the name query throws, the catch clears pending again.
            pending = uri;
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    // Control characters become spaces before the name is shown in dialogs.
                    name = cursor.getString(0).replaceAll("[\\p{Cntrl}]", " ");
                }
            }
            return true;
        } catch (Exception error) {
            pending = null;
            Toast.makeText(activity, "공유 파일을 읽을 수 없습니다. 원래 앱에서 다시 공유해 주세요.", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * The query and fragment are ignored, so a page with extra parameters still matches when
     * scheme, host and path agree.
     */
    private boolean isDestination(String page) {
        if (page == null) return false;
        Uri current = Uri.parse(page);
        Uri target = Uri.parse(destination);
        return "https".equals(current.getScheme())
            && target.getHost().equals(current.getHost())
            && target.getPath().equals(current.getPath());
    }

    /** Shows a one-time prompt when the destination page loads while a shared file is pending. */
    void pageReady(WebView webView, String page) {
        if (pending == null || announced || !isDestination(page)) return;
        // This is set before the dialog shows, so the prompt appears once per captured intent even
        // if the user picks "later".
        announced = true;
        new AlertDialog.Builder(activity)
            .setTitle("공유 파일 받기")
            .setMessage(name + "\n\n파일 선택란에서 공유받은 파일을 첨부한 뒤 업로드해 주세요.")
            .setPositiveButton("파일 선택으로 이동", (dialog, which) -> webView.evaluateJavascript(
                "(function(){var f=document.querySelector('#cloudNormalFiles,form[action=\"/files/upload\"] input[type=file]');"
                    + "if(f){f.scrollIntoView({block:'center'});f.focus();return true;}return false;})()", result -> {
                    // The script returns true only when a matching file input was found and
                    // focused; any other result shows a hint toast.
                    if (!"true".equals(result)) {
                        Toast.makeText(activity, "업로드 가능한 화면에서 파일 선택을 눌러 주세요. 자료실은 관리자 권한이 필요할 수 있습니다.", Toast.LENGTH_LONG).show();
                    }
                }))
            .setNegativeButton("나중에", null)
            .show();
    }

    /** Offers the pending shared file instead of the normal chooser; returns true when the dialog is shown. */
    boolean offer(String uploadPage, ValueCallback<Uri[]> callback, Runnable normalChooser) {
        // Returning false tells the caller to use its normal file chooser.
        if (pending == null || !isDestination(uploadPage)) return false;
        new AlertDialog.Builder(activity)
            .setTitle("첨부할 파일")
            .setMessage(name)
            .setPositiveButton("공유받은 파일 사용", (dialog, which) -> callback.onReceiveValue(new Uri[] {pending}))
            .setNeutralButton("다른 파일 선택", (dialog, which) -> normalChooser.run())
            .setNegativeButton("취소", (dialog, which) -> callback.onReceiveValue(null))
            .setOnCancelListener(dialog -> callback.onReceiveValue(null))
            .show();
        return true;
    }
}
