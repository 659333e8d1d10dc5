/*
 * Runs a foreground service that shows a draggable character image as a system overlay and turns
 * taps into spoken commands sent to a backend. onStartCommand stores an enabled flag, posts an
 * ongoing low-importance notification, adds the overlay once and fetches the character image on a
 * worker thread; the run-command action also forwards supplied text straight to the backend. A
 * short tap either stops current speech or starts voice input, which prefers
 * FloatingAiVoiceActivity and falls back to an in-process SpeechRecognizer. Recognized text goes
 * to runAiCommand, whose reply is shown, spoken through a lazily created TextToSpeech, and may
 * open a link or radio stream. Worker threads post UI work to a main-looper handler, and onDestroy
 * releases the recognizer, speech engine and overlay.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import compat.NotificationChannelFactory;
import app.device.NotificationBuilderFactory;

public class FloatingAiService extends Service implements TextToSpeech.OnInitListener {

  /**
   * Preferences file and key recording whether the overlay is wanted: each start path writes true,
   * the stop action writes false, and isEnabled reads it.
   */
  private static final String PREFS_NAME = "obneren_floating_ai";
  private static final String PREFS_KEY_ENABLED = "enabled";
  private static final String ACTION_STOP = "kr.obneren.app.floating_ai.STOP";
  private static final String ACTION_RUN_COMMAND = "kr.obneren.app.floating_ai.RUN_COMMAND";
  private static final String CHANNEL_ID = "obneren_floating_ai_silent";
  private static final int FOREGROUND_NOTIFICATION_ID = 29152;
  /**
   * Sizes and offsets are in dp and go through toPixels, so the overlay keeps the same physical
   * size across screen densities.
   */
  private static final int DEFAULT_IMAGE_SIZE_DP = 88;
  private static final int DEFAULT_LEFT_DP = 18;
  private static final int DEFAULT_TOP_DP = 140;

  private WindowManager windowManager;
  private View overlayView;
  private WindowManager.LayoutParams layoutParams;
  /**
   * Drag state captured on ACTION_DOWN, so each later move is measured against the finger and
   * window positions at the start of the gesture.
   */
  private float touchStartX;
  private float touchStartY;
  private int windowStartX;
  private int windowStartY;
  private long touchStartTime;
  private ImageView imageView;
  private TextView textView;
  private SpeechRecognizer speechRecognizer;
  private TextToSpeech tts;
  /**
   * ttsReady is set only in onInit; pendingSpeech holds the latest text asked for before the
   * engine was ready, and stopSpeaking also treats it as speech in progress.
   */
  private boolean ttsReady = false;
  private String pendingSpeech = "";
  /**
   * Bound to the main looper so the image and command worker threads can post view updates and
   * delayed status resets onto the UI thread.
   */
  private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
  /**
   * Blocks a second voice-input launch while one is running; cleared by recognizer callbacks or by
   * a 14-second timer after the activity path.
   */
  private boolean listening = false;
  private boolean destroyed = false;

  /**
   * Returns false when the flag was never written.
   */
  public static boolean isEnabled(Context context) {
    return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(PREFS_KEY_ENABLED, false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREFS_KEY_ENABLED, false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }

    if (intent != null && ACTION_RUN_COMMAND.equals(intent.getAction())) {
      listening = false;
      // A missing extra becomes an empty string, which leads to the retry status below instead of
      // a backend call.
      String commandText = intent.getStringExtra("command") == null ? "" : intent.getStringExtra("command").trim();
      getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREFS_KEY_ENABLED, true).apply();
      // The notification is posted before the overlay-permission check, so even a start that is
      // about to stop itself has gone foreground first.
      startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification());

      // canDrawOverlays exists only from API 23; on older releases the overlay permission is
      // granted at install and the check is skipped.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
        stopSelf();
        return START_NOT_STICKY;
      }

      // showOverlay returns at once when the overlay already exists, so repeated starts reuse the
      // same view while the image is fetched again.
      showOverlay();
      loadCharacterImage();
      if (commandText.length() > 0) {
        runAiCommand(commandText);
      } else {
        setStatus("다시 말해요");
      }
      return START_STICKY;
    }

    // A start with no action, or any other action, shows the overlay without running a command.
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean(PREFS_KEY_ENABLED, true).apply();
    startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      stopSelf();
      return START_NOT_STICKY;
    }

    showOverlay();
    loadCharacterImage();
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Channels exist only from Android O; an existing channel with this ID is left as it is, so only
   * the first call sets its silent, badge-free, vibration-free settings.
   */
  private void ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      android.app.NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
          NotificationChannel channel = NotificationChannelFactory.newChannel(
            CHANNEL_ID,
            "OBNEREN AI 캐릭터",
            android.app.NotificationManager.IMPORTANCE_LOW
          );
          channel.setSound(null, new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
          channel.enableVibration(false);
          channel.setShowBadge(false);
          manager.createNotificationChannel(channel);
        }
      }
    }
  }

  private Notification buildForegroundNotification() {
    ensureNotificationChannel();
    // From O the builder is tied to the silent channel; older releases use the plain constructor
    // and rely on the builder's setSound(null).
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? NotificationBuilderFactory.newBuilder(this, CHANNEL_ID)
      : new Notification.Builder(this);
    // The icon is looked up by resource name, so getIdentifier yields 0 if no drawable has that
    // name; VISIBILITY_SECRET keeps the notification off the lock screen.
    return builder
      .setSmallIcon(getResources().getIdentifier("ic_notification_icon", "drawable", getPackageName()))
      .setContentTitle("OBNEREN AI 캐릭터")
      .setContentText("캐릭터가 말로명령을 들을 준비가 되어 있습니다.")
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .setVisibility(Notification.VISIBILITY_SECRET)
      .setSound(null)
      .build();
  }

  private void showOverlay() {
    // Guards against adding a second overlay window when onStartCommand runs again.
    if (overlayView != null) return;
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    if (windowManager == null) {
      stopSelf();
      return;
    }

    FrameLayout root = new FrameLayout(this);
    // Window and image share one 88 dp square, so the touch area matches the character image.
    int imageSize = toPixels(DEFAULT_IMAGE_SIZE_DP);
    int rootSize = toPixels(DEFAULT_IMAGE_SIZE_DP);
    root.setPadding(0, 0, 0, 0);
    root.setBackgroundColor(Color.TRANSPARENT);
    root.setClipToPadding(false);
    root.setClipChildren(false);

    imageView = new ImageView(this);
    imageView.setImageResource(getResources().getIdentifier("splash", "drawable", getPackageName()));
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
      toPixels(DEFAULT_IMAGE_SIZE_DP), toPixels(DEFAULT_IMAGE_SIZE_DP), Gravity.CENTER
    );
    root.addView(imageView, imageParams);

    textView = new TextView(this);
    textView.setText("말해요");
    textView.setTextColor(Color.WHITE);
    textView.setTextSize(11f);
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setGravity(Gravity.CENTER);
    textView.setVisibility(View.GONE);
    // The status view is 1x1 pixel and GONE, so text set through setStatus is held here without
    // showing in the overlay.
    FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(1, 1, Gravity.BOTTOM);
    root.addView(textView, textParams);

    // TYPE_APPLICATION_OVERLAY is the overlay type allowed from O; earlier releases use
    // TYPE_PHONE.
    int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
      : WindowManager.LayoutParams.TYPE_PHONE;

    // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and FLAG_LAYOUT_NO_LIMITS lets
    // the window be dragged partly off screen.
    layoutParams = new WindowManager.LayoutParams(
      imageSize,
      rootSize,
      layoutType,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT);
    // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which the
    // drag arithmetic relies on.
    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    layoutParams.x = toPixels(DEFAULT_LEFT_DP);
    layoutParams.y = toPixels(DEFAULT_TOP_DP);

    // Dragging moves the overlay; a long tap hides it; a short tap stops speech or starts voice input.
    root.setOnTouchListener((v, event) -> {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          touchStartX = event.getRawX();
          touchStartY = event.getRawY();
          windowStartX = layoutParams.x;
          windowStartY = layoutParams.y;
          touchStartTime = System.currentTimeMillis();
          return true;
        case MotionEvent.ACTION_MOVE:
          // New position is the start position plus finger travel: starting at x 47 and moving 30
          // px right gives x 77.
          layoutParams.x = windowStartX + Math.round(event.getRawX() - touchStartX);
          layoutParams.y = windowStartY + Math.round(event.getRawY() - touchStartY);
          try {
            // Failures while updating the window are swallowed so a drag never crashes the
            // service.
            windowManager.updateViewLayout(overlayView, layoutParams);
          } catch (Exception ignored) {
          }
          return true;
        case MotionEvent.ACTION_UP:
          float moveX = Math.abs(event.getRawX() - touchStartX);
          float moveY = Math.abs(event.getRawY() - touchStartY);
          long pressTime = System.currentTimeMillis() - touchStartTime;
          // With 8 dp at density 2.0, the finger must stay within 16 px on both axes; held over
          // 650 ms it hides the character via stopSelf, and unlike the stop action this leaves the
          // enabled preference true.
          if (moveX < toPixels(8) && moveY < toPixels(8) && pressTime > 650) {
            Toast.makeText(this, "OBNEREN 캐릭터를 숨겼습니다.", Toast.LENGTH_SHORT).show();
            stopSelf();
            return true;
          }
          // A short, still tap: if nothing was being spoken or queued, it starts voice input
          // instead.
          if (moveX < toPixels(8) && moveY < toPixels(8)) {
            if (!stopSpeaking()) startVoiceInput();
          }
          return true;
      }
      return false;
    });

    // overlayView is set before addView because the touch listener passes it to updateViewLayout.
    overlayView = root;
    windowManager.addView(root, layoutParams);
  }

  private void loadCharacterImage() {
    // An empty token skips the network call and leaves the bundled splash drawable in place.
    final String token = NativeAlarms.getNativeToken(this).trim();
    if (token.length() == 0) {
      setStatus("동기화");
      return;
    }
    new Thread(() -> {
      try {
        // The backend state may carry an imageUrl; any failure in the request or download is
        // ignored and the current image stays.
        JSONObject data = NativeAlarms.sendRequest(this, "GET", "/api/native/ai-state", token, null);
        String imageUrl = data.optString("imageUrl", "");
        if (!imageUrl.isEmpty()) {
          InputStream is = new URL(imageUrl).openStream();
          // decodeStream returns null for data that is not an image, in which case the view is
          // left unchanged.
          Bitmap bitmap = BitmapFactory.decodeStream(is);
          is.close();
          if (bitmap != null) {
            // The bitmap is decoded on the worker thread but set on the main thread, since views
            // may only be touched there.
            handler.post(() -> imageView.setImageBitmap(bitmap));
          }
        }
      } catch (Exception ignored) {
      }
    }, "OBNEREN-FloatingAiImage").start();
  }

  /**
   * Checks run in order: a pending launch, a linked token, microphone permission, then recognizer
   * availability; each failure sets a status and returns.
   */
  private void startVoiceInput() {
    if (listening) return;
    final String token = NativeAlarms.getNativeToken(this).trim();
    if (token.length() == 0) {
      setStatus("앱 알림 켜기");
      Toast.makeText(this, "AISFOR에서 앱 알림 켜기를 먼저 눌러 주세요.", Toast.LENGTH_LONG).show();
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      setStatus("마이크 권한");
      Toast.makeText(this, "마이크 권한이 필요합니다.", Toast.LENGTH_LONG).show();
      return;
    }
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      setStatus("음성 불가");
      Toast.makeText(this, "이 기기에서 음성 인식을 사용할 수 없습니다.", Toast.LENGTH_LONG).show();
      return;
    }

    try {
      listening = true;
      setStatus("말하세요");
      Intent inputIntent = new Intent(this, FloatingAiVoiceActivity.class);
      // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an open
      // voice activity.
      inputIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(inputIntent);
      // This path gets no recognizer callbacks, so the guard is released by timer after 14
      // seconds.
      handler.postDelayed(() -> listening = false, 14000);
      return;
    } catch (Exception ignored) {
      // Fall back to the in-process recognizer below.
    }

    // Any existing recognizer is released before a new one is created, so only one instance is
    // live.
    listening = false;
    releaseRecognizer();
    listening = true;
    setStatus("듣는 중");
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    speechRecognizer.setRecognitionListener(new RecognitionListener() {
      public void onReadyForSpeech(android.os.Bundle params) {
        setStatus("말하세요");
      }

      public void onBeginningOfSpeech() {
        setStatus("듣는 중");
      }

      public void onRmsChanged(float rmsdB) {}
      public void onBufferReceived(byte[] buffer) {}

      public void onEndOfSpeech() {
        setStatus("처리 중");
      }

      // Any recognizer error ends the session and frees the recognizer so the next tap starts
      // fresh.
      public void onError(int error) {
        listening = false;
        releaseRecognizer();
        setStatus("다시 말해요");
      }

      public void onResults(android.os.Bundle bundle) {
        listening = false;
        // The result is read from the bundle before the recognizer is destroyed.
        String recognized = pickRecognitionResult(bundle);
        releaseRecognizer();
        if (recognized.length() == 0) {
          setStatus("다시 말해요");
          return;
        }
        runAiCommand(recognized);
      }

      public void onPartialResults(android.os.Bundle partialResults) {}
      public void onEvent(int eventType, android.os.Bundle params) {}
    });

    // Asks for free-form Korean with up to 5 hypotheses; 2000 ms of silence ends input, and 1400
    // ms marks it as possibly complete.
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR");
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000);
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1400);

    try {
      speechRecognizer.startListening(intent);
    } catch (Exception e) {
      listening = false;
      releaseRecognizer();
      setStatus("시작 실패");
    }
  }

  /**
   * Returns true if it interrupted speech or dropped queued speech, which tells the tap handler
   * not to start listening.
   */
  private boolean stopSpeaking() {
    boolean speaking = false;
    if (tts != null) {
      try {
        speaking = tts.isSpeaking();
      } catch (Exception ignored) {
      }
    }
    // isSpeaking failures count as not speaking, so an engine in an odd state does not block voice
    // input.
    if (!speaking && pendingSpeech.length() == 0) return false;
    pendingSpeech = "";
    if (tts != null) {
      try {
        tts.stop();
      } catch (Exception ignored) {
      }
    }
    setStatus("중단");
    Toast.makeText(this, "AI 음성 답변을 중단했습니다.", Toast.LENGTH_SHORT).show();
    // The interrupted status is shown briefly and reset after 900 ms.
    handler.postDelayed(() -> setStatus("말해요"), 900);
    return true;
  }

  /**
   * The backend call runs on a worker thread that reads the token again, so it uses whatever token
   * is current when the command runs.
   */
  private void runAiCommand(final String message) {
    setStatus("실행 중");
    new Thread(() -> {
      try {
        String token = NativeAlarms.getNativeToken(this).trim();
        JSONObject body = new JSONObject();
        body.put("message", message);
        JSONObject response = NativeAlarms.sendRequest(this, "POST", "/api/native/ai-command", token, body);
        final String reply = response.optString("reply", "처리했습니다.");
        final String commandUrl = response.optString("commandUrl", "");
        final org.json.JSONObject audioPlayback = response.optJSONObject("audioPlayback");
        // Either flag makes a quiet run: no toast and no speech, only an optional link.
        final boolean quietRun = response.optBoolean("quietRun", false) || response.optBoolean("suppressSpeech", false);
        // The backend can ask for alarm sync, which is started from the worker thread before the
        // UI update.
        if (response.optBoolean("nativeAlarmSync", false)) {
          NativeAlarms.startSync(this);
        }
        handler.post(() -> {
          if (quietRun) {
            setStatus("실행 중");
            // A present audioPlayback object takes priority, so commandUrl is skipped even when
            // its url is empty.
            if (audioPlayback != null) {
              String directUrl = audioPlayback.optString("url", "");
              if (directUrl.length() > 0) openUrl(directUrl);
            } else if (commandUrl.length() > 0) {
              openUrl(commandUrl);
            }
            handler.postDelayed(() -> setStatus("말해줘"), 900);
            return;
          }
          // A blank reply falls back to a default message, which is then shown shortened, toasted
          // in full and spoken.
          String shown = reply == null || reply.trim().length() == 0 ? "처리했습니다." : reply.trim();
          setStatus(shortenForDisplay(shown));
          Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
          speak(shown);
          if (audioPlayback != null) {
            String directUrl = audioPlayback.optString("url", "");
            if (directUrl.length() > 0) openUrl(directUrl);
          } else if (commandUrl.length() > 0) {
            openUrl(commandUrl);
          }
          handler.postDelayed(() -> setStatus("말해요"), 1600);
        });
      } catch (final Exception e) {
        handler.post(() -> {
          setStatus("실패");
          Toast.makeText(this, "AI명령 실행에 실패했습니다.", Toast.LENGTH_SHORT).show();
          speak("AI명령 실행에 실패했습니다.");
          handler.postDelayed(() -> setStatus("말해요"), 1600);
        });
      }
    }, "OBNEREN-FloatingAiCommand").start();
  }

  private void speak(String text) {
    String safeText = text == null ? "" : text.trim();
    // A reply that arrives after onDestroy is not spoken, so no engine outlives the service.
    if (destroyed || safeText.length() == 0) return;
    // The first request creates the engine and parks the text; onInit replays it once
    // initialization succeeds.
    if (tts == null) {
      pendingSpeech = safeText;
      tts = new TextToSpeech(this, this);
      return;
    }
    if (!ttsReady) {
      pendingSpeech = safeText;
      return;
    }
    // QUEUE_FLUSH cuts off any current utterance; the timestamp gives each utterance its own ID.
    tts.speak(safeText, TextToSpeech.QUEUE_FLUSH, null, "obneren-floating-ai-" + System.currentTimeMillis());
  }

  @Override
  public void onInit(int status) {
    // A failed initialization leaves ttsReady false, so later requests only overwrite
    // pendingSpeech.
    if (status != TextToSpeech.SUCCESS || tts == null) return;
    // Korean for Korea is tried first; if its data is missing or unsupported, plain Korean is
    // tried.
    int result = tts.setLanguage(Locale.KOREA);
    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
      tts.setLanguage(Locale.KOREAN);
    }
    tts.setSpeechRate(0.95f);
    // Accessibility usage with speech content type routes replies to the audio stream the platform
    // uses for assistive speech.
    tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
      .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
      .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
      .build());
    ttsReady = true;
    if (pendingSpeech.length() > 0) {
      // pendingSpeech is cleared before the replay so speak does not park the same text again.
      String text = pendingSpeech;
      pendingSpeech = "";
      speak(text);
    }
  }

  private void setStatus(String text) {
    if (textView != null) textView.setText(text);
  }

  /**
   * Collapses whitespace and keeps at most 7 characters: "Alarm set for seven" becomes "Alarm
   * s..."; an empty result becomes the default completion word.
   */
  private String shortenForDisplay(String text) {
    String clean = text == null ? "" : text.replaceAll("\\s+", " ").trim();
    int limit = 7;
    if (clean.length() <= limit) return clean.length() > 0 ? clean : "완료";
    return clean.substring(0, limit) + "...";
  }

  private int toPixels(int dp) {
    float density = getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel: 88 dp at density 3.0 gives 264.5, truncated to 264.
    return (int) (dp * density + 0.5f);
  }

  /**
   * Stops then destroys, each guarded, and nulls the field so repeated calls do nothing.
   */
  private void releaseRecognizer() {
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

  private String normalizeForMatch(String text) {
    // Lowercases and strips whitespace and the marks . ! ? ~, so "AIS 톡!" becomes "ais톡".
    return normalizeSpaces(text).toLowerCase().replaceAll("[\\s.!?~]+", "");
  }

  /**
   * Returns the first hypothesis isWakeCommand accepts, otherwise the first hypothesis; empty when
   * the bundle or its list is missing.
   */
  private String pickRecognitionResult(android.os.Bundle bundle) {
    if (bundle == null) return "";
    ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    String first = "";
    if (matches == null || matches.isEmpty()) return first;
    for (String item : matches) {
      String clean = normalizeSpaces(item);
      if (first.length() == 0) first = clean;
      if (isWakeCommand(clean)) return clean;
    }
    return first;
  }

  /**
   * Accepts normalized text of 1 to 20 characters that equals a keyword, or that is 2 to 20 Hangul
   * syllables, lowercase letters or digits; "hello world" normalizes to "helloworld" and passes.
   */
  private boolean isWakeCommand(String text) {
    String normalized = normalizeForMatch(text);
    if (normalized.length() < 1 || normalized.length() > 20) return false;
    String[] keywords = new String[] {"영어", "영어공부", "영어학습", "톡", "ais톡", "채팅", "홈", "메모", "녹음", "포동포동"};
    int index = 0;
    while (index < keywords.length) {
      if (normalized.equals(normalizeForMatch(keywords[index]))) return true;
      index++;
    }
    return normalized.matches("[가-힣a-z0-9]{2,20}");
  }

  private String normalizeSpaces(String text) {
    return (text == null ? "" : text).replaceAll("\\s+", " ").trim();
  }

  private boolean handleRadioLink(String url) {
    try {
      Uri uri = Uri.parse(url);
      if ("obneren".equals(uri.getScheme()) && "radio".equals(uri.getHost())) {
        String param = uri.getPathSegments().size() > 0 ? uri.getPathSegments().get(0) : "";
        Intent intent = new Intent(this, NativeRadioService.class);
        if ("stop".equals(param)) { intent.setAction("kr.obneren.app.radio.STOP"); startService(intent); return true; }
        String name = uri.getQueryParameter("name"), streamUrl = uri.getQueryParameter("streamUrl");
        // Returning false for a missing stream lets openUrl hand the link to the system instead.
        if (streamUrl == null || streamUrl.trim().length() == 0) return false;
        intent.setAction("kr.obneren.app.radio.PLAY"); intent.putExtra("name", name == null || name.trim().length() <= 0 ? "OBNEREN 라디오" : name.trim()); intent.putExtra("streamUrl", streamUrl.trim());
        // From O a background-started service must be launched with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent); return true;
      }
    } catch (Exception ignored) {}
    return false;
  }

  private void openUrl(String url) {
    // Radio links are handled in-app; everything else goes to whatever activity handles
    // ACTION_VIEW, and failures are ignored.
    if (handleRadioLink(url)) return;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onDestroy() {
    // destroyed is set first so any reply still arriving from a worker thread is not spoken.
    destroyed = true;
    listening = false;
    // Drops pending status resets and the 14-second listening timer so none fire after teardown.
    handler.removeCallbacksAndMessages(null);
    releaseRecognizer();
    if (tts != null) {
      try {
        tts.stop();
      } catch (Exception ignored) {
      }
      try {
        tts.shutdown();
      } catch (Exception ignored) {
      }
      tts = null;
    }
    if (windowManager != null && overlayView != null) {
      try {
        windowManager.removeView(overlayView);
      } catch (Exception ignored) {
      }
    }
    overlayView = null;
    // Passing true also removes the ongoing notification.
    stopForeground(true);
    super.onDestroy();
  }
}
