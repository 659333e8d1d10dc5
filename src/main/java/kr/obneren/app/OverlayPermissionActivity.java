/*
 * Sends the user to the system page for the permission to draw over other apps, or shows a toast
 * and closes when the platform is below M or the permission is already granted. The activity
 * finishes right after launching settings and does not wait for a result.
 */
package kr.obneren.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * 다른 앱 위에 표시 권한 설정 화면으로 안내합니다.
 */
public class OverlayPermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings.canDrawOverlays and the overlay settings action exist only from M on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, "이 Android 버전에서는 별도 팝업 권한이 필요하지 않습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "AISFOR의 다른 앱 위에 표시 권한이 이미 켜져 있습니다.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Toast.makeText(this, "AISFOR를 선택해서 '다른 앱 위에 표시'를 허용해 주세요.", Toast.LENGTH_LONG).show();

        // Tries the app's own overlay page first, then the general overlay list, then the main
        // settings screen.
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            } catch (Exception alsoIgnored) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        }

        finish();
    }
}
