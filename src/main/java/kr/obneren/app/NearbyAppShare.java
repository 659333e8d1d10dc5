/*
 * Sends this installed app to someone nearby through a menu of three routes: a text share of an
 * install link, a share of the app's own package file, or a Bluetooth send of that file after
 * BluetoothShareArchive.prepare processes it. File routes copy the installed package into a cache
 * folder on a worker thread, then post back to the main looper to start a share activity. If
 * preparation or launch fails, they fall back to the link share. The inFlight flag blocks
 * overlapping shares until onShareResult() or close() clears it. The closed flag and the weak
 * activity reference stop late work after close().
 */
package kr.obneren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class NearbyAppShare {
    /**
     * Every share launch here uses this code. After a launch succeeds, inFlight stays set until
     * the host calls onShareResult().
     */
    static final int REQUEST_SHARE = 4108;

    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final String TAG = "PLAIFOR_NEARBY";
    private static final String INSTALL_URL = "https://downloads.example/app-install";
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long CACHE_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

    private final WeakReference<Activity> owner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean inFlight = new AtomicBoolean(false);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Holds whichever dialog was created last, the menu or the Bluetooth help, so share() can
     * refuse a second one and close() can dismiss it.
     */
    private AlertDialog methodDialog;

    NearbyAppShare(Activity activity) {
        owner = new WeakReference<>(activity);
    }

    void share() {
        Activity activity = activeActivity();
        // Repeated taps while a share is being prepared, or while a dialog is still showing, do
        // nothing.
        if (activity == null || inFlight.get()) return;
        if (methodDialog != null && methodDialog.isShowing()) return;

        String[] methods = {"설치 링크 공유 (카카오톡 등)", "설치 파일 공유 (APK·퀵 쉐어)", "블루투스로 보내기"};
        methodDialog = new AlertDialog.Builder(activity)
            .setTitle("앱 보내기")
            .setItems(methods, (dialog, which) -> {
                // Choice 0 claims inFlight here, and a choice is silently dropped if the flag is
                // already taken. Choice 1 and the help dialog's confirm button claim it inside
                // shareApk instead, which shows a toast when it is busy.
                if (which == 0) {
                    if (inFlight.compareAndSet(false, true)) shareInstallLink("");
                } else if (which == 2) {
                    showBluetoothHelp();
                } else {
                    shareApk(false);
                }
            })
            .setNegativeButton("취소", null)
            .create();
        methodDialog.show();
    }

    private void showBluetoothHelp() {
        Activity activity = activeActivity();
        if (activity == null) return;
        methodDialog = new AlertDialog.Builder(activity)
            .setTitle("상대 기기 찾기")
            .setMessage("받는 안드로이드 휴대폰에서 설정 → 블루투스를 켜고 그 화면을 열어 두세요.\n\nPC로 보낼 때는 블루투스 ‘파일 받기’를 열어 주세요.\n\n가까이 둔 뒤 ‘기기 찾기’를 누르세요. 받은 ZIP 파일은 압축을 풀고 APK를 열어 설치합니다.")
            .setPositiveButton("기기 찾기", (dialog, which) -> shareApk(true))
            .setNegativeButton("취소", null)
            .create();
        methodDialog.show();
    }

    private void shareApk(boolean bluetooth) {
        Activity activity = activeActivity();
        if (activity == null) return;
        if (!inFlight.compareAndSet(false, true)) {
            toast(activity, "앱 보내기를 준비 중입니다. 잠시 기다려 주세요.");
            return;
        }
        ApplicationInfo info = activity.getApplicationInfo();
        // Split installs consist of several package files, and sourceDir alone would not cover
        // them, so these go straight to the link share.
        if (info.splitSourceDirs != null && info.splitSourceDirs.length > 0) {
            shareInstallLink("이 설치본은 여러 파일로 구성되어 있어 공식 설치 링크를 보냅니다. 받는 분의 인터넷 연결이 필요합니다.");
            return;
        }
        String apkPath = info.sourceDir;
        File cacheDir = new File(activity.getCacheDir(), "nearby-apk");
        toast(activity, bluetooth
            ? "블루투스 전송 파일을 준비합니다. 받는 분은 ZIP 압축을 푼 뒤 APK를 열어 설치해 주세요."
            : "설치 파일을 준비합니다. 공유 화면에서 Quick Share를 선택해 주세요.");
        // Copying a large package runs off the main thread. Results and failures return through
        // mainHandler.post, and nothing is posted once closed is set.
        new Thread(() -> {
            try {
                File apk = prepareApk(apkPath, cacheDir);
                if (bluetooth) {
                    // The Bluetooth route swaps the package for the file that
                    // BluetoothShareArchive.prepare returns from the same cache folder.
                    apk = BluetoothShareArchive.prepare(apk, cacheDir, closed);
                }
                if (!closed.get()) {
                    // This copy is needed because apk is reassigned above, and a lambda can only
                    // capture effectively final locals.
                    File prepared = apk;
                    mainHandler.post(() -> launchFileShare(prepared, bluetooth));
                }
            } catch (Exception e) {
                if (!closed.get()) {
                    Log.w(TAG, "Installer preparation failed", e);
                    mainHandler.post(() -> shareInstallLink("설치 파일을 준비하지 못해 공식 설치 링크를 보냅니다. 받는 분의 인터넷 연결이 필요합니다."));
                }
            }
        }, "plaifor-nearby-apk").start();
    }

    /**
     * Returns a copy of the installed package whose name carries the source's modification time. A
     * same-named copy of equal length is reused; otherwise the package is copied through a temp
     * file and renamed. Any failure throws IOException, so the worker falls back to the link
     * share.
     */
    private File prepareApk(String apkPath, File cacheDir) throws IOException {
        if (apkPath == null) throw new IOException("Missing installed APK path");
        File source = new File(apkPath);
        long sourceLength = source.length();
        if (!source.isFile() || sourceLength <= 0) throw new IOException("Installed APK is unavailable");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) throw new IOException("Cannot create share cache");
        String fileName = "PLAIFOR-1.0.123-209-" + source.lastModified() + ".apk";
        File target = new File(cacheDir, fileName);
        File[] cached = cacheDir.listFiles();
        if (cached != null) {
            // Drop older cached copies that are past the maximum age
            long stale = System.currentTimeMillis() - CACHE_MAX_AGE_MS;
            // The current target is kept regardless of its age, while other files older than seven
            // days are deleted, and failed deletes are ignored.
            for (File file : cached) if (file.isFile() && !file.equals(target) && file.lastModified() < stale) file.delete();
        }
        if (closed.get()) throw new IOException("Activity closed");
        // The cache hit test checks length only: a same-named file of exactly sourceLength bytes
        // is returned without copying.
        if (target.isFile() && target.length() == sourceLength) return target;
        // Writing under a temp name means target only appears after a full, checked copy.
        File temporary = File.createTempFile("preparing-", ".tmp", cacheDir);
        try {
            long copied = 0;
            try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // This check runs once per 64 KiB chunk, so close() stops a long copy within
                    // one buffer, and finally removes the partial file.
                    if (closed.get()) throw new IOException("Activity closed");
                    output.write(buffer, 0, read);
                    copied += read;
                }
                output.getFD().sync();
            }
            // The counted bytes and the on-disk size must both equal sourceLength. For example, a
            // 10,485,760-byte package is 160 full chunks.
            if (copied != sourceLength || temporary.length() != sourceLength) throw new IOException("Incomplete installer copy");
            if (closed.get()) throw new IOException("Activity closed");
            // A failed rename is still accepted if a full-length target already exists by then.
            if (!temporary.renameTo(target) && !(target.isFile() && target.length() == sourceLength)) throw new IOException("Cannot finish installer copy");
            return target;
        } finally {
            // After a successful rename temporary is gone; after any failure this removes the
            // leftover.
            if (temporary.exists()) temporary.delete();
        }
    }

    private void launchFileShare(File apk, boolean bluetooth) {
        Activity activity = activeActivity();
        // The activity may have gone away while the worker ran, so inFlight is cleared to allow a
        // later share.
        if (activity == null) {
            inFlight.set(false);
            return;
        }
        try {
            // getUriForFile throws IllegalArgumentException for files outside the provider's
            // configured paths; the catch below turns that into the link share.
            Uri uri = FileProvider.getUriForFile(activity, activity.getString(R.string.providerAuthority), apk);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(bluetooth ? "application/zip" : APK_TYPE);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TITLE, "PLAIFOR 설치 파일");
            send.setClipData(ClipData.newUri(activity.getContentResolver(), "PLAIFOR 설치 파일", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // For Bluetooth, the code first tries an exported activity from a system app whose
            // package name contains "bluetooth", skipping the chooser. The first one that starts
            // wins; if none start, the chooser below is used.
            if (bluetooth) {
                PackageManager packageManager = activity.getPackageManager();
                for (ResolveInfo resolved : packageManager.queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY)) {
                    if (resolved.activityInfo == null || !resolved.activityInfo.exported) continue;
                    ApplicationInfo applicationInfo = resolved.activityInfo.applicationInfo;
                    String packageName = resolved.activityInfo.packageName;
                    if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                            && packageName.toLowerCase(Locale.ROOT).contains("bluetooth")) {
                        Intent direct = new Intent(send).setComponent(new ComponentName(packageName, resolved.activityInfo.name));
                        try {
                            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivityForResult(direct, REQUEST_SHARE);
                            return;
                        } catch (ActivityNotFoundException | SecurityException e) {
                            Log.w(TAG, "Direct Bluetooth sender unavailable; using share chooser", e);
                        }
                    }
                }
            }

            Intent chooser = Intent.createChooser(send, bluetooth ? "블루투스를 선택해 주세요" : "주변 사람에게 앱 보내기");
            // The chooser gets the same ClipData and read flag so the grant carries through to
            // whichever target is picked.
            chooser.setClipData(send.getClipData());
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(chooser, REQUEST_SHARE);
        } catch (ActivityNotFoundException | SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Installer sharing unavailable", e);
            // Falling back here keeps inFlight set; shareInstallLink clears it only if its own
            // chooser cannot start.
            shareInstallLink("설치 파일 공유를 열지 못해 공식 설치 링크를 보냅니다.");
        }
    }

    /**
     * Shares the link as plain text, showing notice first when it is non-empty. inFlight is
     * cleared here only when no activity is available or the chooser fails to start.
     */
    private void shareInstallLink(String notice) {
        Activity activity = activeActivity();
        if (activity == null) {
            inFlight.set(false);
            return;
        }
        if (notice != null && !notice.isEmpty()) {
            toast(activity, notice);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TITLE, "PLAIFOR 설치 링크");
        send.putExtra(Intent.EXTRA_TEXT,
            "PLAIFOR 안드로이드 설치\n" + INSTALL_URL + "\n설치 파일을 받은 뒤 직접 열어 설치해 주세요.");
        try {
            activity.startActivityForResult(Intent.createChooser(send, "PLAIFOR 설치 링크 보내기"), REQUEST_SHARE);
        } catch (ActivityNotFoundException | SecurityException e) {
            inFlight.set(false);
            toast(activity, "공유 화면을 열 수 없습니다. 앱 설치 화면에서 설치 링크를 복사해 주세요.");
        }
    }

    void onShareResult() {
        inFlight.set(false);
    }

    /**
     * closed is set before queued posts are removed. A worker that still manages to post
     * afterwards reaches code where activeActivity() returns null.
     */
    void close() {
        if (methodDialog != null) {
            methodDialog.dismiss();
            methodDialog = null;
        }
        closed.set(true);
        inFlight.set(false);
        mainHandler.removeCallbacksAndMessages(null);
        owner.clear();
    }

    private Activity activeActivity() {
        Activity activity = owner.get();
        // Returns null when closed, when the weak reference is cleared, or when the activity is
        // finishing or destroyed.
        if (closed.get() || activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        return activity;
    }

    private void toast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
