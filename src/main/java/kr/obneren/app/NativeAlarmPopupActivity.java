/*
 * Shows a full-screen alarm popup over the lock screen for one memo, built in code from intent
 * extras, with blank extras replaced by fixed defaults. Button taps and recognized speech both end
 * in handleAction or openMemo. Both set done, stop the recognizer and the voice service, and
 * finish the activity. Snooze schedules a fresh copy of the alarm; dismiss reports the event and
 * starts a sync. Listening starts in onResume and stops in onPause, and SpeechListener restarts it
 * after each error or non-matching result until done is set. A CLOSED broadcast naming the same
 * memo, or none, finishes the popup from outside.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import app.device.VoiceCommands;

public class NativeAlarmPopupActivity extends Activity {
  private String memoId;
  private String title;
  private String message;
  private String editUrl;
  private boolean voiceEnabled;
  /**
   * Non-null exactly while registered; register and unregister both use null as their guard, so
   * repeated calls are harmless.
   */
  private BroadcastReceiver closeReceiver;
  TextView statusView;
  private SpeechRecognizer recognizer;
  /**
   * True from the moment a recognition session is started until an error, a final result or
   * stopRecognizer; blocks a second concurrent start.
   */
  boolean listening = false;
  /**
   * Set once an action or close broadcast ends the alarm and never cleared, so the delayed
   * restarts in SpeechListener stop firing.
   */
  boolean done = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // May be null; cancelNotification and the close receiver both handle that case explicitly.
    memoId = getIntent().getStringExtra("memoId");
    title = firstNonBlank(getIntent().getStringExtra("title"), "MEMOPLAN 일정 알림");
    message = firstNonBlank(getIntent().getStringExtra("message"), "일정이 있습니다.");
    editUrl = firstNonBlank(getIntent().getStringExtra("editUrl"), "/memo/calendar");
    // Voice dismissal defaults to on when the extra is missing.
    voiceEnabled = getIntent().getBooleanExtra("voiceEnabled", true);
    setupWindowFlags();
    setContentView(buildLayout());
    // Paired with unregisterCloseReceiver in onDestroy, so the receiver lives as long as the
    // activity.
    registerCloseReceiver();
  }

  // Show the popup above the lock screen and wake the display.
  private void setupWindowFlags() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
  }

  private LinearLayout buildLayout() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(22), dp(22), dp(22), dp(22));
    // Alpha 235 of 255 leaves the screen behind faintly visible.
    root.setBackgroundColor(Color.argb(235, 2, 6, 23));

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(22), dp(22), dp(22), dp(22));
    card.setBackgroundColor(Color.rgb(15, 23, 42));

    TextView titleView = new TextView(this);
    titleView.setText(title);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(26);
    titleView.setGravity(Gravity.CENTER);
    titleView.setTypeface(null, Typeface.BOLD);
    card.addView(titleView, wrapLayoutParams());

    TextView messageView = new TextView(this);
    messageView.setText(message);
    messageView.setTextColor(Color.rgb(226, 232, 240));
    messageView.setTextSize(19);
    messageView.setGravity(Gravity.CENTER);
    messageView.setPadding(0, dp(16), 0, dp(14));
    messageView.setLineSpacing(0, 1.18f);
    card.addView(messageView, wrapLayoutParams());

    statusView = new TextView(this);
    // The hint shown depends on voiceEnabled; speech callbacks later overwrite this text through
    // setStatus.
    statusView.setText(voiceEnabled ? "\"알림 해제\", \"알았어\", \"확인\", \"됐어\"라고 말하면 해제됩니다." : "음성 해제가 꺼져 있습니다.");
    statusView.setTextColor(Color.rgb(147, 197, 253));
    statusView.setTextSize(14);
    statusView.setGravity(Gravity.CENTER);
    statusView.setPadding(0, 0, 0, dp(14));
    card.addView(statusView, wrapLayoutParams());

    Button dismiss = createButton("알림 해제", Color.rgb(5, 150, 105));
    // Every button and the voice path pass true, so each action also finishes the popup.
    dismiss.setOnClickListener(view -> handleAction("dismiss", 0, true));
    card.addView(dismiss, buttonLayoutParams());

    Button snoozeFive = createButton("5분 뒤 다시 알림", Color.rgb(37, 99, 235));
    snoozeFive.setOnClickListener(view -> handleAction("snooze", 5, true));
    card.addView(snoozeFive, buttonLayoutParams());

    Button snoozeTen = createButton("10분 뒤 다시 알림", Color.rgb(37, 99, 235));
    snoozeTen.setOnClickListener(view -> handleAction("snooze", 10, true));
    card.addView(snoozeTen, buttonLayoutParams());

    Button open = createButton("메모 열기", Color.rgb(51, 65, 85));
    open.setOnClickListener(view -> openMemo());
    card.addView(open, buttonLayoutParams());

    root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return root;
  }

  private Button createButton(String label, int color) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextColor(Color.WHITE);
    button.setTextSize(18);
    button.setTypeface(null, Typeface.BOLD);
    button.setAllCaps(false);
    button.setBackgroundColor(color);
    return button;
  }

  private LinearLayout.LayoutParams buttonLayoutParams() {
    // Fixed 58dp height keeps the buttons a uniform, large touch target regardless of label
    // length.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
    params.setMargins(0, dp(8), 0, 0);
    return params;
  }

  private LinearLayout.LayoutParams wrapLayoutParams() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Unlike handleAction, this neither cancels the notification nor reports an event; it only
   * silences and leaves for the memo's edit page.
   */
  private void openMemo() {
    done = true;
    stopRecognizer();
    stopVoiceService();
    // editUrl is appended to a fixed host, and setPackage keeps the view intent inside this app;
    // NEW_TASK lets it start apart from the popup.
    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://memoplan.example" + editUrl));
    launchIntent.setPackage(getPackageName());
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(launchIntent);
    finish();
  }

  /**
   * Ordering matters: done is set first so any pending restart in SpeechListener sees it, then the
   * microphone and speech output are released before the notification is cancelled.
   */
  private void handleAction(String action, int minutes, boolean finishActivity) {
    done = true;
    stopRecognizer();
    stopVoiceService();
    cancelNotification();
    // Any exception from JSON building or NativeAlarms is swallowed, so the popup still finishes
    // even when reporting or rescheduling fails.
    try {
      if ("snooze".equals(action)) {
        JSONObject body = new JSONObject();
        body.put("minutes", minutes);
        NativeAlarms.postNativeEvent(this, memoId, "/api/native/alarms/:memoId/snooze", body);
        NativeAlarms.AlarmItem item = new NativeAlarms.AlarmItem();
        item.id = memoId;
        item.memoId = memoId;
        item.title = title;
        item.message = message;
        item.editUrl = editUrl;
        item.voiceEnabled = voiceEnabled;
        // Math.max(1, minutes) keeps a zero or negative value from rescheduling into the past; 5
        // minutes gives now + 5*60*1000 = 300000 ms.
        item.scheduledAt = System.currentTimeMillis() + Math.max(1, minutes) * 60L * 1000L;
        NativeAlarms.scheduleAlarm(this, item);
      } else {
        JSONObject body = new JSONObject();
        body.put("action", "dismiss");
        NativeAlarms.postNativeEvent(this, memoId, "/api/native/alarms/:memoId/dismiss", body);
        // Dismiss does not reschedule; it only reports and starts a sync.
        NativeAlarms.startSync(this);
      }
    } catch (Exception ignored) {}

    if (finishActivity) finish();
  }

  private void stopVoiceService() {
    Intent intent = new Intent(this, NativeAlarmVoiceService.class);
    intent.setAction("kr.obneren.app.native_alarm.STOP_VOICE");
    stopService(intent);
  }

  private void cancelNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same String.valueOf(memoId).hashCode() derivation as NativeAlarmReceiver, so it
    // targets that receiver's notification; a null memoId hashes the string "null" on both sides
    // and still matches.
    if (manager != null) manager.cancel(Math.abs(String.valueOf(memoId).hashCode()));
  }

  private void registerCloseReceiver() {
    if (closeReceiver != null) return;
    closeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent == null || !"kr.obneren.app.native_alarm.CLOSED".equals(intent.getAction())) return;
        String closedId = intent.getStringExtra("memoId");
        // A broadcast without an id, or a popup without one, closes unconditionally; otherwise
        // only the matching memo's popup closes.
        if (closedId == null || memoId == null || memoId.equals(closedId)) {
          done = true;
          stopRecognizer();
          finish();
        }
      }
    };
    IntentFilter filter = new IntentFilter("kr.obneren.app.native_alarm.CLOSED");
    // On Android 13+ the flag makes the receiver ignore broadcasts from other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(closeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(closeReceiver, filter);
  }

  private void unregisterCloseReceiver() {
    if (closeReceiver == null) return;
    // Unregistering can throw if registration never took effect; the field is cleared regardless
    // so a later call is a no-op.
    try { unregisterReceiver(closeReceiver); } catch (Exception ignored) {}
    closeReceiver = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also runs after the permission dialog closes, since the dialog pauses and resumes the
    // activity.
    if (voiceEnabled) startListening();
  }

  @Override
  protected void onPause() {
    // Releases the microphone whenever the popup loses the foreground, including while the
    // permission dialog is up.
    stopRecognizer();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    unregisterCloseReceiver();
    stopRecognizer();
    super.onDestroy();
  }

  final void startListening() {
    if (listening || !SpeechRecognizer.isRecognitionAvailable(this)) return;
    // Without the runtime microphone permission, it asks and returns; onRequestPermissionsResult
    // matches the same request code 9411 and retries.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      setStatus("마이크 권한을 허용하면 말로 알림을 해제할 수 있습니다.");
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9411);
      return;
    }

    // Destroys any leftover recognizer before creating a new one, so at most one is held.
    stopRecognizer();
    recognizer = SpeechRecognizer.createSpeechRecognizer(this);
    recognizer.setRecognitionListener(new SpeechListener());
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.KOREA.toString());
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR");
    // Partial results go through handleResults too, so a command can dismiss before the speaker
    // finishes.
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
    // Silence lengths are in milliseconds: 2.2 s ends input, 1.4 s may end it.
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2200);
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1400);
    // Set before the call so a reentrant start is blocked; reset and cleaned up if startListening
    // throws.
    listening = true;
    try {
      recognizer.startListening(intent);
    } catch (Exception error) {
      listening = false;
      stopRecognizer();
    }
  }

  private void stopRecognizer() {
    // Cleared even when no recognizer exists, so startListening can run again.
    listening = false;
    if (recognizer != null) {
      // Separate try blocks ensure destroy still runs and the reference is dropped if
      // stopListening throws.
      try { recognizer.stopListening(); } catch (Exception ignored) {}
      try { recognizer.destroy(); } catch (Exception ignored) {}
      recognizer = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != 9411) return;
    // An empty grantResults array, as when the dialog is cancelled, is treated as a denial.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      setStatus("마이크 권한이 허용됐습니다. 다시 듣는 중입니다.");
      startListening();
    } else {
      setStatus("마이크 권한이 없어 말로 해제할 수 없습니다. 앱 설정에서 마이크를 허용해 주세요.");
    }
  }

  final void setStatus(String text) {
    // Ignores calls made before the layout has been built.
    if (statusView != null) statusView.setText(text);
  }

  // Returns true when a recognized phrase dismissed the alarm.
  final boolean handleResults(Bundle results) {
    if (results == null) return false;
    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (matches == null) return false;
    for (String match : matches) {
      // String.valueOf turns a null entry into the text "null"; each checked match is shown, so
      // the status ends on the last one examined.
      String said = String.valueOf(match).trim();
      String normalized = VoiceCommands.normalize(said);
      if (said.length() > 0) setStatus("인식: " + said);
      // The first alternative that VoiceCommands accepts dismisses; later alternatives are not
      // examined.
      if (VoiceCommands.isCommand(normalized)) {
        handleAction("dismiss", 0, true);
        return true;
      }
    }
    return false;
  }

  private static String firstNonBlank(String value, String fallback) {
    // Whitespace-only counts as blank; a non-blank value is returned untrimmed.
    return value == null || value.trim().length() == 0 ? fallback : value;
  }

  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    // Rounds to nearest pixel: 22dp at density 2.75 gives 60.5 + 0.5 = 61 px.
    return (int) (value * density + 0.5f);
  }

  /**
   * Drives the listen loop: final results and errors clear listening and schedule a restart on the
   * UI thread unless done is set.
   */
  private class SpeechListener implements RecognitionListener {
    @Override public void onReadyForSpeech(Bundle params) { setStatus("듣는 중: 알림 해제 / 알았어 / 확인 / 됐어"); }
    @Override public void onBeginningOfSpeech() { setStatus("듣고 있습니다..."); }
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onError(int error) {
      listening = false;
      // The 450 ms delay gives the failed recognizer time to settle before a new session starts.
      if (!done && statusView != null) statusView.postDelayed(() -> startListening(), 450);
    }
    @Override public void onResults(Bundle results) {
      listening = false;
      // A true return means handleAction already ran, so no restart is scheduled; otherwise retry
      // after 250 ms.
      if (!handleResults(results) && !done && statusView != null) statusView.postDelayed(() -> startListening(), 250);
    }
    /**
     * The return value is ignored because recognition continues after a partial result; only final
     * results and errors restart.
     */
    @Override public void onPartialResults(Bundle partialResults) { handleResults(partialResults); }
    @Override public void onEvent(int eventType, Bundle params) {}
  }
}
