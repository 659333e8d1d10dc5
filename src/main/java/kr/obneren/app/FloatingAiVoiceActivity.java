/*
 * Runs a voice-input screen that gathers a spoken command across one or more listening rounds and
 * hands the finished text to FloatingAiService. onCreate sets up the window and views and starts
 * listening. The system speech prompt is tried first, and the in-process SpeechRecognizer driven
 * by SpeechListener is the fallback. Both paths share attemptCount, recognizedText and forwarding.
 * Each round merges its best hypothesis into recognizedText and checks whether the command looks
 * finished. If it does not and fewer than four attempts were made, another round starts after a
 * short delay. submitCommand sends the text once and closes the activity.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity is also the shared state for SpeechListener, which reads and writes the
 * package-private fields and calls the final helper methods directly.
 */
public class FloatingAiVoiceActivity extends Activity {
  private static final int REQ_CODE_SPEECH_FULLSCREEN = 9522;

  private SpeechRecognizer recognizer;
  private TextView statusView;
  private TextView transcriptView;

  /**
   * Set once by submitCommand and never cleared, so later results or delayed retries cannot send a
   * second command.
   */
  boolean forwarding = false;
  /**
   * Posts the delayed retry rounds on the main thread; onDestroy clears it so no retry runs after
   * the activity is gone.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Accumulated transcript across all rounds; it only grows through mergeTranscript and is never
   * reset during the activity's life.
   */
  String recognizedText = "";
  /**
   * Counts rounds from both the prompt path and the recognizer path; retries stop once it reaches
   * 4.
   */
  int attemptCount = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    configureWindow();
    buildUi();
    beginListening();
  }

  private void configureWindow() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // On API 27+ the screen is not turned on by this activity; it only stays on while the activity
    // is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setTurnScreenOn(false);
  }

  private void buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(22), dp(22), dp(22), dp(22));

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(dp(24), dp(22), dp(24), dp(22));

    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.argb(235, 15, 23, 42));
    bg.setCornerRadius(dp(22));
    bg.setStroke(dp(2), Color.rgb(96, 165, 250));
    card.setBackground(bg);

    TextView title = new TextView(this);
    title.setText("OBNEREN 듣는 중");
    title.setTextColor(Color.WHITE);
    title.setTextSize(22f);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setGravity(Gravity.CENTER);
    card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    statusView = new TextView(this);
    statusView.setText("천천히 말씀하세요. '해줘', '해라', '말하기 끝'까지 기다립니다.");
    statusView.setTextColor(Color.rgb(147, 197, 253));
    statusView.setTextSize(16f);
    statusView.setTypeface(Typeface.DEFAULT_BOLD);
    statusView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    st.topMargin = dp(14);
    card.addView(statusView, st);

    transcriptView = new TextView(this);
    transcriptView.setText("");
    transcriptView.setTextColor(Color.rgb(226, 232, 240));
    transcriptView.setTextSize(16f);
    transcriptView.setGravity(Gravity.CENTER);
    transcriptView.setMinHeight(dp(28));
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.topMargin = dp(10);
    card.addView(transcriptView, tp);

    root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(root);
  }

  private void beginListening() {
    // With no recognition service at all, neither path can work, so the activity closes at once.
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      Toast.makeText(this, "음성 인식을 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      // Listening resumes only from onRequestPermissionsResult, which calls beginListening again
      // when the request code 9521 comes back granted.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9521);
      return;
    }

    // 시스템 음성입력창을 먼저 띄우고, 띄우지 못하면 SpeechRecognizer로 직접 듣는다.
    if (!launchSpeechPrompt()) startRecognizer();
  }

  private boolean launchSpeechPrompt() {
    // Incremented before the prompt text is picked so the first launch gets the opening wording
    // and later launches get the continue wording.
    attemptCount += 1;
    Intent intent = buildRecognizeIntent();
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, attemptCount <= 1
        ? "AISFOR에게 천천히 말하세요. 해줘, 해라, 말하기 끝까지 듣습니다."
        : "계속 말씀하세요. 명령이 끝나면 해줘 또는 말하기 끝이라고 말하세요.");
    try {
      setStatus(attemptCount <= 1 ? "말씀하세요." : "계속 말씀하세요.");
      startActivityForResult(intent, REQ_CODE_SPEECH_FULLSCREEN);
      return true;
    } catch (ActivityNotFoundException ignored) {
      // 음성입력 activity가 없으면 SpeechRecognizer 방식으로 대신 듣는다.
      attemptCount--;
      return false;
    } catch (Exception ignored) {
      attemptCount--;
      return false;
    }
  }

  private Intent buildRecognizeIntent() {
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ko-KR");
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    // Up to five hypotheses let pickBestResult look past the top guess for one that reads as a
    // finished command.
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

    // 인식을 끝내기 전에 허용할 침묵 시간을 지정한다.
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2000);
    intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1400);
    return intent;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the speech prompt's request code is handled here; other results are ignored.
    if (requestCode != REQ_CODE_SPEECH_FULLSCREEN) return;

    if (resultCode == RESULT_OK && data != null) {
      Bundle results = new Bundle();
      // Wraps the prompt's result list in a Bundle under the recognizer key so pickBestResult
      // handles both paths the same way.
      results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
      String best = pickBestResult(results);
      recognizedText = mergeTranscript(recognizedText, best);
      showTranscript(recognizedText);

      // A finished-sounding command is sent at once; on the fourth attempt whatever has been
      // gathered is sent even if it does not look finished.
      if (recognizedText.length() > 0 && (isCompleteCommand(recognizedText) || attemptCount >= 4)) {
        submitCommand(recognizedText, true);
        return;
      }
      if (recognizedText.length() > 0 && attemptCount < 4) {
        setStatus("명령이 끝나지 않았으면 계속 말씀하세요.");
        // The 350 ms delay and the forwarding check keep a retry from starting after the command
        // has already been sent.
        handler.postDelayed(() -> {
          if (!forwarding && !launchSpeechPrompt()) startRecognizer();
        }, 350);
        return;
      }
    }

    // Reached when the prompt was cancelled or returned nothing new; text from earlier rounds is
    // still sent, otherwise the screen closes.
    if (recognizedText.trim().length() > 0) {
      submitCommand(recognizedText, true);
    } else {
      setStatus("다시 말씀해 주세요.");
      Toast.makeText(this, "말씀을 알아듣지 못했습니다. 다시 한 번 말씀해 주세요.", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  final void startRecognizer() {
    // Destroys any previous recognizer first, so only one instance listens at a time.
    releaseRecognizer();
    attemptCount += 1;
    recognizer = SpeechRecognizer.createSpeechRecognizer(this);
    recognizer.setRecognitionListener(new SpeechListener(this));
    try { recognizer.startListening(buildRecognizeIntent()); }
    catch (Exception e) {
      Toast.makeText(this, "음성 인식을 시작하지 못했습니다.", Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  private void releaseRecognizer() {
    if (recognizer != null) {
      try { recognizer.stopListening(); } catch (Exception ignored) {}
      try { recognizer.destroy(); } catch (Exception ignored) {}
      recognizer = null;
    }
  }

  /**
   * Joins rounds without repeating words. Empty parts are dropped, and a repeat or an extension of
   * the existing text replaces it. Otherwise the longest suffix of a that equals a prefix of b, at
   * least two characters long, is written once. For example, a="open the door" and b="the door
   * now" overlap on "the door" (i=8), giving "open the door now". A one-character overlap is not
   * merged.
   */
  final String mergeTranscript(String current, String next) {
    String a = normalizeSpaces(current);
    String b = normalizeSpaces(next);
    if (b.length() == 0) return a;
    if (a.length() == 0) return b;
    if (a.equals(b) || a.endsWith(b)) return a;
    if (b.startsWith(a)) return b;

    // 앞 문장의 끝과 새 문장의 앞이 겹치면 겹친 부분은 한 번만 붙인다.
    int max = Math.min(a.length(), b.length());
    for (int i = max; i >= 2; i--) {
      if (a.substring(a.length() - i).equals(b.substring(0, i))) {
        // b.substring(i) may start with a space, so the result is normalized again to collapse the
        // doubled space.
        return normalizeSpaces(a + " " + b.substring(i));
      }
    }
    return normalizeSpaces(a + " " + b);
  }

  final boolean isCompleteCommand(String raw) {
    // A command counts as finished if it ends with an end word or a command ending, or if the
    // whole text is a single short word.
    return isCommandEnding(raw) || isValidPhrase(raw);
  }

  private boolean isCommandEnding(String raw) {
    String v = normalizeSpaces(raw);
    // Spaces and . ! ? are removed so that endings split by the recognizer, such as "켜 줘.", still
    // match as "켜줘".
    String compact = v.replaceAll("[\\s.!?]+", "");

    // 종료어나 명령 어미로 끝날 때만 명령이 끝난 것으로 본다.
    String[] exactEnds = {
      "말하기끝", "명령끝", "말끝", "끝났어", "끝났다", "끝났어요"
    };
    for (String e : exactEnds) if (compact.endsWith(e)) return true;

    String[] actionHints = {
      "저장해", "메모해", "기억해", "적어", "기록해", "찾아", "보여", "열어", "켜", "틀어", "들려", "꺼내",
      "띄워", "불러", "실행해", "시작해", "검색해", "정리해", "요약해", "알려", "알림해", "알람해", "깨워", "해"
    };
    String[] commandEndings = { "줘", "주세요", "줘라", "라" };
    // Tries every action with every ending, so "해" plus "라" also matches "해라".
    for (String action : actionHints) {
      for (String ending : commandEndings) {
        if (compact.endsWith(action + ending)) return true;
      }
    }

    String[] fixedPhrases = {
      "게임할래", "게임하고싶어", "게임하고싶다", "심심해", "심심하다",
      "놀아줘", "녹음할래", "녹음할거야", "녹음할꺼야", "녹음하고싶어", "녹음하고싶다",
      "메모할래", "메모할거야", "메모할꺼야", "메모하고싶어", "메모하고싶다"
    };
    for (String p : fixedPhrases) if (compact.endsWith(p)) return true;

    // Also checks the spaced form, allowing whitespace between a verb and its ending and trailing
    // punctuation.
    return v.matches("(?i).*(저장해\\s*(줘|주세요|줘라|라)|메모해\\s*(줘|주세요|줘라|라)|기억해\\s*(줘|주세요|줘라|라)|적어\\s*(줘|주세요|줘라|라)|기록해\\s*(줘|주세요|줘라|라)|찾아\\s*(줘|주세요|줘라)|보여\\s*(줘|주세요|줘라)|열어\\s*(줘|주세요|줘라)|켜\\s*(줘|주세요|줘라)|틀어\\s*(줘|주세요|줘라)|꺼내\\s*(줘|주세요|줘라)|실행해\\s*(줘|주세요|줘라)|시작해\\s*(줘|주세요|줘라)|알려\\s*(줘|주세요|줘라)|알림\\s*해\\s*(줘|주세요|줘라)|알람\\s*해\\s*(줘|주세요|줘라)|깨워\\s*(줘|주세요|줘라)|해\\s*(줘|주세요|줘라|라)|말하기\\s*끝|명령\\s*끝|말\\s*끝|끝났(다|어|어요))\\s*[.!?]*$");
  }

  private boolean isValidPhrase(String raw) {
    String compact = normalizeKey(raw);
    // Text longer than 20 characters once spaces and . ! ? ~ are removed is never a short phrase.
    if (compact.length() < 1 || compact.length() > 20) return false;
    String[] shortWords = { "영어", "영어공부", "영어학습", "톡", "ais톡", "채팅", "홈", "메모", "녹음", "포동포동" };
    for (String w : shortWords) if (compact.equals(normalizeKey(w))) return true;
    // Any run of 2 to 20 Hangul syllables, lowercase letters or digits passes. Because spaces are
    // already stripped, short multi-word input such as "hello world" also counts as complete.
    return compact.matches("[가-힣a-z0-9]{2,20}");
  }

  /**
   * Returns the first hypothesis that reads as a finished command, else the first non-empty one. A
   * null bundle or a missing or empty list gives "".
   */
  final String pickBestResult(Bundle results) {
    if (results == null) return "";
    ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    String first = "";
    if (list != null && !list.isEmpty()) {
      for (String item : list) {
        String clean = normalizeSpaces(item);
        if (first.length() == 0) first = clean;
        if (isCompleteCommand(clean)) return clean;
      }
    }
    return first;
  }

  final void setStatus(String text) { if (statusView != null) statusView.setText(text); }
  /**
   * Null or empty text is ignored, so the last shown transcript stays on screen.
   */
  final void showTranscript(String text) { if (transcriptView != null && text != null && text.length() > 0) transcriptView.setText(text); }

  final boolean submitCommand(String command, boolean finishNow) {
    String clean = normalizeSpaces(command);
    // Returns false without side effects when a command was already sent or nothing but whitespace
    // was said.
    if (forwarding || clean.length() == 0) return false;
    forwarding = true;
    setStatus("전달 중입니다.");
    showTranscript(clean);
    Intent serviceIntent = new Intent(this, FloatingAiService.class);
    serviceIntent.setAction("kr.obneren.app.floating_ai.RUN_COMMAND");
    serviceIntent.putExtra("command", clean);
    // On API 26+ the service must be started as a foreground service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
    else startService(serviceIntent);
    if (finishNow) finish();
    else getWindow().getDecorView().postDelayed(this::finish, 350);
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != 9521) return;
    if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) beginListening();
    else {
      Toast.makeText(this, "마이크 권한이 필요합니다.", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Removes pending retries before releasing the recognizer, so a delayed startRecognizer cannot
   * create a new one after destruction.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); releaseRecognizer(); super.onDestroy(); }
  private String normalizeSpaces(String raw) { return (raw == null ? "" : raw).replaceAll("\\s+", " ").trim(); }
  private String normalizeKey(String raw) { return normalizeSpaces(raw).toLowerCase().replaceAll("[\\s.!?~]+", ""); }
  /**
   * Converts dp to pixels with rounding, e.g. dp(22) at density 2.75 gives (int)(60.5 + 0.5) = 61.
   */
  private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
}
