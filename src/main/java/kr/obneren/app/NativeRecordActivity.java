/*
 * Builds a recording screen in code with a status label and one toggle button. The button either
 * sends ACTION_STOP to NativeRecordService or, once RECORD_AUDIO is granted, starts the service in
 * the foreground with the mode, docType and token extras copied from this activity's own intent. A
 * receiver registered for ACTION_STATUS redraws the label and button from each broadcast. The
 * first state is read from the service's static accessors, and the receiver is unregistered in
 * onDestroy.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Recording screen: shows NativeRecordService's status broadcasts and starts or stops it with the
 * mode, docType and token this screen was opened with.
 */
public class NativeRecordActivity extends Activity {
  private static final int REQ_RECORD_AUDIO = 9531;

  private TextView statusView;
  private Button toggleButton;
  private BroadcastReceiver statusReceiver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(22), dp(22), dp(22), dp(22));
    root.setBackgroundColor(Color.rgb(15, 23, 42));

    statusView = new TextView(this);
    statusView.setTextColor(Color.rgb(226, 232, 240));
    statusView.setTextSize(18);
    statusView.setGravity(Gravity.CENTER);
    statusView.setPadding(0, 0, 0, dp(16));
    root.addView(statusView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    toggleButton = new Button(this);
    toggleButton.setTextColor(Color.WHITE);
    toggleButton.setTextSize(18);
    toggleButton.setTypeface(null, Typeface.BOLD);
    toggleButton.setAllCaps(false);
    toggleButton.setOnClickListener(view -> toggle());
    root.addView(toggleButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));
    setContentView(root);

    statusReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Missing extras default to not recording and zero seconds. Null filePath and error
        // strings are handled by showStatus.
        showStatus(intent.getBooleanExtra("recording", false), intent.getLongExtra("seconds", 0L),
            intent.getStringExtra("filePath"), intent.getStringExtra("error"));
      }
    };
    IntentFilter filter = new IntentFilter(NativeRecordService.ACTION_STATUS);
    // From API 33 a runtime receiver must declare whether other apps may send to it, and
    // NOT_EXPORTED limits it to broadcasts from this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(statusReceiver, filter);
    // Seeds the display before any broadcast arrives, for example when the screen opens while a
    // recording is already running.
    showStatus(NativeRecordService.isRecording(), NativeRecordService.getElapsedSeconds(), "", "");
  }

  private void toggle() {
    // Branches on the service's static state rather than the button label, so a stale label still
    // sends the right command.
    if (NativeRecordService.isRecording()) {
      Intent stop = new Intent(this, NativeRecordService.class);
      stop.setAction(NativeRecordService.ACTION_STOP);
      startService(stop);
      return;
    }
    // The service refuses to record without the microphone, so the permission is asked first.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
      return;
    }
    startRecording();
  }

  private void startRecording() {
    Intent start = new Intent(this, NativeRecordService.class);
    start.setAction(NativeRecordService.ACTION_START);
    start.putExtra("mode", getIntent().getStringExtra("mode"));
    start.putExtra("docType", getIntent().getStringExtra("docType"));
    start.putExtra("token", getIntent().getStringExtra("token"));
    startForegroundService(start);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQ_RECORD_AUDIO) return;
    // An empty grantResults array, which the platform returns when the request is interrupted, is
    // treated as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecording();
    else showStatus(false, 0L, "", "마이크 권한이 필요합니다.");
  }

  private void showStatus(boolean recording, long seconds, String filePath, String error) {
    // Priority is error, then the running timer, then the saved path, then idle. For example,
    // recording at 125 seconds shows 02:05, from 125/60=2 and 125%60=5.
    if (error != null && error.length() > 0) statusView.setText(error);
    else if (recording) statusView.setText(String.format(Locale.KOREA, "%02d:%02d 녹음 중", seconds / 60, seconds % 60));
    else if (filePath != null && filePath.length() > 0) statusView.setText("저장됨: " + filePath);
    else statusView.setText("녹음 대기 중");
    // The button colour follows only the recording flag (red while recording, blue otherwise),
    // whichever text branch ran.
    toggleButton.setText(recording ? "녹음 중지" : "녹음 시작");
    toggleButton.setBackgroundColor(recording ? Color.rgb(220, 38, 38) : Color.rgb(37, 99, 235));
  }

  @Override
  protected void onDestroy() {
    // Guarded because unregisterReceiver throws when the receiver is not registered.
    try { unregisterReceiver(statusReceiver); } catch (Exception ignored) {}
    super.onDestroy();
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding. For example, 22 dp at density 2.75 gives 60.5 + 0.5 =
    // 61 px.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }
}
