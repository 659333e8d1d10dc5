/*
 * Shows a full-screen alarm overlay for a memo reminder, with dismiss and snooze buttons, a short
 * tone and vibration, and optional spoken dismissal. onStartCommand reads the intent extras into
 * fields, goes foreground, checks overlay permission, builds the overlay, plays feedback, opens
 * NativeAlarmPopupActivity and, 900 ms later, starts speech recognition. Recognition results come
 * back through RecognitionCallback into handleRecognitionResults, which can dismiss the alarm. A
 * button tap or a matched voice command broadcasts the action to NativeAlarmActionReceiver and
 * stops the service. onDestroy sets destroyed, cancels pending handler work, releases the
 * recognizer and removes the window.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.device.NotificationBuilderFactory;
import app.device.RingerModeUtil;
import app.device.VoiceCommands;

public class NativeAlarmOverlayService extends Service {
  /**
   * Main-looper handler that holds the delayed recognition start; onDestroy clears all its
   * callbacks, so that start never runs after the service stops.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private WindowManager windowManager;
  private View overlayView;
  /**
   * Package-private so RecognitionCallback can write to it; it is null until showOverlay builds
   * the view, so every writer checks for null first.
   */
  TextView statusText;
  private SpeechRecognizer speechRecognizer;

  private String memoId;
  private String title;
  private String message;
  private String editUrl;
  private boolean voiceEnabled;

  /**
   * Set only in onDestroy and read by RecognitionCallback to end its retry loop once the service
   * is gone.
   */
  boolean destroyed;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent can be null when the system recreates this START_STICKY service, and getAction
    // can itself return null; the equals call on the constant handles both.
    String action = intent == null ? "" : intent.getAction();
    // A stop request ends the service before any field, notification or window is set up.
    if ("kr.obneren.app.native_alarm.STOP_OVERLAY".equals(action)) {
      stopSelf();
      return START_NOT_STICKY;
    }

    // Unlike the other extras, memoId gets no fallback and may be null.
    memoId = intent == null ? "" : intent.getStringExtra("memoId");
    title = firstNonBlank(intent == null ? "" : intent.getStringExtra("title"), "MEMOPLAN 일정 알림");
    message = firstNonBlank(intent == null ? "" : intent.getStringExtra("message"), "일정이 있습니다.");
    editUrl = firstNonBlank(intent == null ? "" : intent.getStringExtra("editUrl"), "/memo/calendar");
    // Voice is on when there is no intent or the extra is absent.
    voiceEnabled = intent == null || intent.getBooleanExtra("voiceEnabled", true);

    // Runs before the permission check, so it happens on every start that is not a stop request.
    startForeground(29142, buildNotification());

    // From Android M, adding an overlay window needs the draw-over-apps permission, so without it
    // the service stops instead of failing in addView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }

    showOverlay();
    playAlertFeedback();
    launchVoiceActivity();

    // Posted on handler, so onDestroy cancels it if the alarm is dismissed within the first 900
    // ms.
    handler.postDelayed(() -> startVoiceRecognition(), 900);
    // On a restart with a null intent the defaults above apply and the overlay is shown again.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    handler.removeCallbacksAndMessages(null);
    releaseRecognizer();
    if (windowManager != null && overlayView != null) {
      try {
        windowManager.removeView(overlayView);
      } catch (Exception ignored) {
      }
    }
    overlayView = null;
    // true also removes the ongoing notification built in buildNotification.
    stopForeground(true);
    super.onDestroy();
  }

  private Notification buildNotification() {
    // Creates the channel before the builder needs it, because on Android O and later a
    // notification must name an existing channel.
    NativeAlarms.createScheduleChannel(this);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationBuilderFactory.newBuilder(this, NativeAlarms.CHANNEL_ID) : new Notification.Builder(this);

    return builder
      .setSmallIcon(getResources().getIdentifier("ic_notification_icon", "drawable", getPackageName()))
      .setContentTitle("MEMOPLAN 알림 팝업")
      .setContentText("일정 알림 팝업을 표시 중입니다.")
      .setCategory(Notification.CATEGORY_ALARM)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .build();
  }

  private void showOverlay() {
    // A later start reuses the existing window, so new title or message values reach the fields
    // but not the text already shown.
    if (overlayView != null) {
      return;
    }

    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (windowManager == null) {
      stopSelf();
      return;
    }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
    // Alpha 235 of 255 gives a nearly opaque dark backdrop behind the card.
    root.setBackgroundColor(Color.argb(235, 2, 6, 23));

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dpToPx(22), dpToPx(22), dpToPx(22), dpToPx(22));
    card.setBackgroundColor(Color.rgb(15, 23, 42));

    TextView titleView = new TextView(this);
    titleView.setText(title);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(25);
    titleView.setTypeface(null, Typeface.BOLD);
    titleView.setGravity(Gravity.CENTER);
    card.addView(titleView, createMatchWidthParams());

    TextView messageView = new TextView(this);
    messageView.setText(message);
    messageView.setTextColor(Color.rgb(226, 232, 240));
    messageView.setTextSize(19);
    messageView.setGravity(Gravity.CENTER);
    messageView.setPadding(0, dpToPx(14), 0, dpToPx(12));
    card.addView(messageView, createMatchWidthParams());

    statusText = new TextView(this);
    statusText.setText(voiceEnabled ? "알림 해제 / 알았어 / 확인 / 됐어 로 해제" : "음성 해제 꺼짐");
    statusText.setTextColor(Color.rgb(147, 197, 253));
    statusText.setTextSize(14);
    statusText.setGravity(Gravity.CENTER);
    statusText.setPadding(0, 0, 0, dpToPx(12));
    card.addView(statusText, createMatchWidthParams());

    Button dismissButton = createButton("알림 해제", Color.rgb(5, 150, 105));
    // Each button passes its minutes to sendAlarmAction: 0 for dismiss, 5 or 10 for snooze.
    dismissButton.setOnClickListener(v -> sendAlarmAction("dismiss", 0));
    card.addView(dismissButton, createButtonLayoutParams());

    Button snooze5Button = createButton("5분 뒤", Color.rgb(37, 99, 235));
    snooze5Button.setOnClickListener(v -> sendAlarmAction("snooze", 5));
    card.addView(snooze5Button, createButtonLayoutParams());

    Button snooze10Button = createButton("10분 뒤", Color.rgb(37, 99, 235));
    snooze10Button.setOnClickListener(v -> sendAlarmAction("snooze", 10));
    card.addView(snooze10Button, createButtonLayoutParams());

    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    root.addView(card, cardParams);

    // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O onward; earlier versions
    // use TYPE_PHONE.
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    // Full-screen overlay that wakes the screen and shows above the lock screen
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
      type,
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      PixelFormat.TRANSLUCENT
    );
    params.gravity = Gravity.CENTER;

    overlayView = root;
    windowManager.addView(overlayView, params);
  }

  private LinearLayout.LayoutParams createMatchWidthParams() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private LinearLayout.LayoutParams createButtonLayoutParams() {
    // Every button is 56 dp tall with an 8 dp gap above it.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(56));
    params.setMargins(0, dpToPx(8), 0, 0);
    return params;
  }

  private Button createButton(String text, int backgroundColor) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextColor(Color.WHITE);
    button.setTextSize(18);
    button.setTypeface(null, Typeface.BOLD);
    button.setAllCaps(false);
    button.setBackgroundColor(backgroundColor);
    return button;
  }

  private void playAlertFeedback() {
    // The tone plays only in normal mode, and vibration in normal and vibrate mode. It is a 420 ms
    // tone on the alarm stream at volume 90 of 100, and the generator is released at 700
    // ms, after the tone has ended.
    if (RingerModeUtil.isNormalMode(this)) {
      try {
        ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
        generator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 420);
        // Not on handler, whose callbacks onDestroy drops, so the release still runs.
        new Handler(Looper.getMainLooper()).postDelayed(generator::release, 700);
      } catch (Exception ignored) {
      }
    }

    if (RingerModeUtil.isNormalOrVibrateMode(this)) {
      try {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
          // Pattern values alternate off and on in milliseconds: start at once, buzz 350, pause
          // 130, buzz 350, for 830 ms in total; -1 means it plays once.
          long[] pattern = new long[] { 0, 350, 130, 350 };
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
          } else {
            vibrator.vibrate(pattern, -1);
          }
        }
      } catch (Exception ignored) {
      }
    }
  }

  private void launchVoiceActivity() {
    // With voice disabled, the popup activity is not opened either.
    if (!voiceEnabled) {
      return;
    }

    try {
      Intent intent = new Intent(this, NativeAlarmPopupActivity.class);
      // NEW_TASK is required when an activity is started from a service context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.putExtra("memoId", memoId);
      intent.putExtra("title", title);
      intent.putExtra("message", message);
      intent.putExtra("editUrl", editUrl);
      intent.putExtra("voiceEnabled", voiceEnabled);
      startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  final void startVoiceRecognition() {
    if (!voiceEnabled || !SpeechRecognizer.isRecognitionAvailable(this)) {
      return;
    }

    // Without the RECORD_AUDIO runtime permission the status text says so and no retry is
    // scheduled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      if (statusText != null) {
        statusText.setText("마이크 권한이 필요합니다.");
      }
      return;
    }

    // Retries from RecognitionCallback call this method again, so the old recognizer is released
    // first and only one exists at a time.
    releaseRecognizer();
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    speechRecognizer.setRecognitionListener(new RecognitionCallback(this));

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR");
    // Partial results let onPartialResults dismiss as soon as a command is heard, before the final
    // result arrives.
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
    // Silence timeouts: 2200 ms for complete silence and 1400 ms for possibly complete.
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2200);
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1400);

    try {
      // If starting fails, the message is shown and listening is not retried.
      speechRecognizer.startListening(intent);
    } catch (Exception error) {
      if (statusText != null) {
        statusText.setText("음성 인식 시작 실패");
      }
      releaseRecognizer();
    }
  }

  /**
   * Returns true only when some alternative is a command, after sending dismiss; it is called for
   * both partial and final results, up to 5 alternatives each.
   */
  final boolean handleRecognitionResults(Bundle results) {
    if (results == null) {
      return false;
    }
    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (matches == null) {
      return false;
    }

    for (String result : matches) {
      // String.valueOf turns a null entry into the text "null" rather than throwing.
      String text = String.valueOf(result).trim();
      String normalized = VoiceCommands.normalize(text);
      // Each non-empty alternative overwrites the status, so the text shown is the last one
      // checked.
      if (statusText != null && normalized.length() > 0) {
        statusText.setText("인식: " + text);
      }
      if (VoiceCommands.isCommand(normalized)) {
        sendAlarmAction("dismiss", 0);
        return true;
      }
    }

    return false;
  }

  /**
   * Sends the alarm's own fields along with the action and minutes, then stopSelf leads to
   * onDestroy, which removes the overlay and recognizer.
   */
  private void sendAlarmAction(String action, int minutes) {
    Intent intent = new Intent(this, NativeAlarmActionReceiver.class);
    intent.setAction("kr.obneren.app.native_alarm.ACTION");
    intent.putExtra("memoId", memoId);
    intent.putExtra("alarmAction", action);
    intent.putExtra("minutes", minutes);
    intent.putExtra("title", title);
    intent.putExtra("message", message);
    intent.putExtra("editUrl", editUrl);
    intent.putExtra("voiceEnabled", voiceEnabled);
    sendBroadcast(intent);
    stopSelf();
  }

  /**
   * Does nothing when no recognizer exists, so it can be called repeatedly; stop and destroy each
   * swallow their own exceptions.
   */
  final void releaseRecognizer() {
    if (speechRecognizer != null) {
      try {
        speechRecognizer.stopListening();
      } catch (Exception ignored) {
      }
      try {
        speechRecognizer.destroy();
      } catch (Exception ignored) {
      }
      speechRecognizer = null;
    }
  }

  private int dpToPx(int dp) {
    float density = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel: 18 dp at density 2.625 gives 47.25 + 0.5 = 47.75, which becomes
    // 47.
    return (int) (dp * density + 0.5f);
  }

  private static String firstNonBlank(String value, String fallback) {
    // A value of only whitespace counts as blank; a non-blank value is returned untrimmed.
    return value == null || value.trim().length() == 0 ? fallback : value;
  }
}
