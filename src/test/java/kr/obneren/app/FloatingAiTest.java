/*
 * Robolectric tests for the floating character overlay, its voice input activity and the radio
 * service, with a BackendStub server and overlay permission granted before each test. The
 * character window is found as the last overlay window and its status text as that window's second
 * child. Touches are dispatched as raw MotionEvents. Commands reach FloatingAiService as
 * RUN_COMMAND intents. Each command test waits for the stub's ai-command POST and for the status
 * to leave its running text, then checks toasts, speech and started activities or services.
 */
package kr.obneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class FloatingAiTest {
  /**
   * Used both to start the service with a command extra and to check what the voice activity
   * submits.
   */
  private static final String RUN_COMMAND = "kr.obneren.app.floating_ai.RUN_COMMAND";
  private Application app;
  private BackendStub server;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = BackendStub.start();
    ShadowSettings.setCanDrawOverlays(true);
  }

  private ServiceController<FloatingAiService> start(Intent intent) {
    return Robolectric.buildService(FloatingAiService.class, intent).create().startCommand(0, 1);
  }

  private static ViewGroup character() {
    List<View> windows = TestSupport.windows();
    return (ViewGroup) windows.get(windows.size() - 1);
  }

  private static String status() {
    // Child 0 of the character window is the image and child 1 the status text, so changing that
    // layout breaks these helpers.
    return ((TextView) character().getChildAt(1)).getText().toString();
  }

  private static void touch(View view, int action, float x, float y) {
    // Down and up use the same timestamp, so long-press timing comes only from real sleeps between
    // calls.
    view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
  }

  @Test
  public void startShowsCharacterOnceWithServerImageAndStopDisables() throws Exception {
    NativeAlarms.saveToken(app, server.token());
    ServiceController<FloatingAiService> controller = start(new Intent(app, FloatingAiService.class));
    assertTrue(FloatingAiService.isEnabled(app));
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    ImageView image = (ImageView) character().getChildAt(0);
    Drawable bundled = image.getDrawable();

    assertNotNull(server.await("GET", "/stub/character.png", 5000));
    TestSupport.settleUntil(() -> image.getDrawable() != bundled);
    assertNotSame(bundled, image.getDrawable());
    // settleUntil waits until the bundled drawable is replaced. The replacement must be a bitmap
    // 32 pixels wide decoded from the stub's response.
    assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

    // A second start with startId 2 must not add a second window.
    controller.startCommand(0, 2);
    assertEquals(1, TestSupport.windows().size());

    // STOP clears the enabled flag and stops the service. The window is expected to be gone only
    // after destroy.
    controller.withIntent(new Intent("kr.obneren.app.floating_ai.STOP")).startCommand(0, 3);
    assertFalse(FloatingAiService.isEnabled(app));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    controller.destroy();
    assertTrue(TestSupport.windows().isEmpty());
  }

  @Test
  public void startWithoutOverlayPermissionStops() {
    ShadowSettings.setCanDrawOverlays(false);
    ServiceController<FloatingAiService> controller = start(new Intent(app, FloatingAiService.class));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertTrue(TestSupport.windows().isEmpty());
  }

  @Test
  public void dragMovesLongPressHidesTapOpensVoiceInput() throws Exception {
    ServiceController<FloatingAiService> controller = start(new Intent(app, FloatingAiService.class));
    ViewGroup root = character();
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
    int x = params.x, y = params.y;
    touch(root, MotionEvent.ACTION_DOWN, 100, 100);
    touch(root, MotionEvent.ACTION_MOVE, 130, 150);
    touch(root, MotionEvent.ACTION_UP, 130, 150);
    // A drag from 100,100 to 130,150 must move the window's x by 30 and its y by 50.
    assertEquals(x + 30, params.x);
    assertEquals(y + 50, params.y);

    // A tap without a token asks for the app's alarm switch first.
    touch(root, MotionEvent.ACTION_DOWN, 130, 150);
    // A one-pixel move between down and up still counts as a tap.
    touch(root, MotionEvent.ACTION_UP, 131, 150);
    assertEquals("앱 알림 켜기", status());
    assertNull(shadowOf(app).getNextStartedActivity());

    NativeAlarms.saveToken(app, server.token());
    TestSupport.enableSpeech();
    touch(root, MotionEvent.ACTION_DOWN, 130, 150);
    touch(root, MotionEvent.ACTION_UP, 130, 150);
    assertEquals(FloatingAiVoiceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    touch(root, MotionEvent.ACTION_DOWN, 130, 150);
    // A 700 ms hold counts as a long press, which hides the character with a toast and stops the
    // service.
    Thread.sleep(700);
    touch(root, MotionEvent.ACTION_UP, 130, 150);
    assertEquals("OBNEREN 캐릭터를 숨겼습니다.", ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  private ServiceController<FloatingAiService> runCommand(String command) throws Exception {
    ServiceController<FloatingAiService> controller =
        start(new Intent(app, FloatingAiService.class).setAction(RUN_COMMAND).putExtra("command", command));
    assertNotNull(server.await("POST", "/api/native/ai-command", 5000));
    // settleUntil waits for the status to leave the running text shown while the request is in
    // flight.
    TestSupport.settleUntil(() -> !status().equals("실행 중"));
    return controller;
  }

  @Test
  public void commandReplyIsShownToastedSpokenAndItsUrlOpened() throws Exception {
    NativeAlarms.saveToken(app, server.token());
    // The reply, which quotes the command, is shown, toasted and spoken, and the URL is opened
    // with ACTION_VIEW.
    runCommand("메모 열어줘 https://memoplan.example/memo/9");
    assertEquals("메모 열어줘 https://memoplan.example/memo/9", server.await("POST", "/api/native/ai-command", 0).json().getString("message"));
    String reply = "\"메모 열어줘 https://memoplan.example/memo/9\" 요청을 처리했습니다.";
    // The status shows the first seven characters of the reply followed by three dots.
    assertEquals(reply.substring(0, 7) + "...", status());
    assertEquals(reply, ShadowToast.getTextOfLatestToast());
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(reply, shadowOf(tts).getLastSpokenText());
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://memoplan.example/memo/9", opened.getDataString());
    // A command without the alarm word must not trigger a list sync, so the 300 ms wait must see
    // no GET.
    assertNull(server.await("GET", "/api/native/alarms", 300));
  }

  @Test
  public void tapWhileAReplyWaitsToBeSpokenStopsSpeech() throws Exception {
    NativeAlarms.saveToken(app, server.token());
    runCommand("안녕");
    // The reply's engine has not had onInit yet, so this tap must stop the pending speech instead
    // of opening voice input.
    touch(character(), MotionEvent.ACTION_DOWN, 10, 10);
    touch(character(), MotionEvent.ACTION_UP, 10, 10);
    assertEquals("AI 음성 답변을 중단했습니다.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void alarmWordStartsSyncAndFailureIsToldAloud() throws Exception {
    NativeAlarms.saveToken(app, server.token());
    runCommand("내일 알람 맞춰줘");
    assertNotNull(server.await("GET", "/api/native/alarms", 5000));

    // A token that can't be sent as a header makes the request itself fail.
    NativeAlarms.prefs(app).edit().putString(NativeAlarms.PREF_TOKEN, "bad\ntoken").commit();
    start(new Intent(app, FloatingAiService.class).setAction(RUN_COMMAND).putExtra("command", "안녕"));
    // On failure the same message is toasted and then spoken once the new engine initialises.
    TestSupport.settleUntil(() -> status().equals("실패"));
    assertEquals("실패", status());
    assertEquals("AI명령 실행에 실패했습니다.", ShadowToast.getTextOfLatestToast());
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("AI명령 실행에 실패했습니다.", shadowOf(tts).getLastSpokenText());
  }

  @Test
  public void radioLinksDriveTheRadioService() throws Exception {
    NativeAlarms.saveToken(app, server.token());
    runCommand("라디오 틀어줘 obneren://radio/play?name=KBS&streamUrl=https://radio.example/kbs.mp3");
    Intent play = submitted();
    assertEquals(NativeRadioService.class.getName(), play.getComponent().getClassName());
    assertEquals("kr.obneren.app.radio.PLAY", play.getAction());
    assertEquals("KBS", play.getStringExtra("name"));
    assertEquals("https://radio.example/kbs.mp3", play.getStringExtra("streamUrl"));

    runCommand("라디오 꺼줘 obneren://radio/stop");
    assertEquals("kr.obneren.app.radio.STOP", submitted().getAction());
  }

  @Test
  public void radioPlaysReplacesAndReleasesTheStream() {
    List<ShadowMediaPlayer> players = new ArrayList<>();
    // The create listener collects each MediaPlayer's shadow so the first and the replacing player
    // can be checked separately.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    for (String url : new String[] {"https://radio.example/a.mp3", "https://radio.example/b.mp3"}) {
      // Each URL needs registered media info before the shadow player accepts it as a data source.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 10));
    }
    Intent play = new Intent(app, NativeRadioService.class).setAction("kr.obneren.app.radio.PLAY").putExtra("name", "KBS");
    ServiceController<NativeRadioService> controller = Robolectric.buildService(NativeRadioService.class,
        new Intent(play).putExtra("streamUrl", "https://radio.example/a.mp3")).create().startCommand(0, 1);
    assertEquals("KBS", shadowOf(controller.get()).getLastForegroundNotification().extras.getString("android.title"));
    // 50 ms of looper time lets the asynchronous prepare complete so the prepared listener starts
    // playback.
    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

    controller.withIntent(new Intent(play).putExtra("streamUrl", "https://radio.example/b.mp3")).startCommand(0, 2);
    ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
    // Replacing the stream must release the first player, which reaches END, while the second
    // starts.
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

    controller.withIntent(new Intent("kr.obneren.app.radio.STOP")).startCommand(0, 3);
    assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    // STOP must both stop the service and leave the foreground state.
    assertTrue(shadowOf(controller.get()).isForegroundStopped());
  }

  private FloatingAiVoiceActivity voiceActivity() {
    return Robolectric.buildActivity(FloatingAiVoiceActivity.class).setup().get();
  }

  private static Intent submitted() {
    List<Intent> services = TestSupport.startedServices();
    return services.isEmpty() ? null : services.get(services.size() - 1);
  }

  @Test
  public void voiceActivityRulesForMergingAndCompleteness() {
    FloatingAiVoiceActivity activity = voiceActivity();
    // Merging keeps a shared word once and appends the rest: 메모 저장 plus 저장해 줘 yields 메모 저장 해 줘. It
    // also collapses spacing, ignores a null second part, and takes the second part alone when it
    // already contains the first.
    assertEquals("메모 저장 해 줘", activity.mergeTranscript("메모 저장", "저장해 줘"));
    assertEquals("메모 저장", activity.mergeTranscript(" 메모  저장 ", null));
    assertEquals("알림 해줘", activity.mergeTranscript("알림", "알림 해줘"));
    // Counts as complete: a request ending, a short single keyword, or an explicit end phrase. A
    // long sentence that is still trailing off does not.
    assertTrue(activity.isCompleteCommand("내일 회의 메모해 줘"));
    assertTrue(activity.isCompleteCommand("녹음"));
    assertTrue(activity.isCompleteCommand("오늘 아침 회의실에서 팀장님이 말씀하신 것 말하기 끝."));
    assertFalse(activity.isCompleteCommand("오늘 아침에 회의실에서 팀장님이 말씀하신 다음 주 일정 관련해서"));
    // pickBestResult prefers a candidate that reads as a complete command, else takes the first,
    // and returns the empty string for null.
    assertEquals("메모 저장해 줘", activity.pickBestResult(TestSupport.results("음", "메모 저장해 줘")));
    assertEquals("음", activity.pickBestResult(TestSupport.results("음", "아")));
    assertEquals("", activity.pickBestResult(null));
  }

  @Test
  public void systemPromptResultIsSubmittedOnceToTheService() {
    TestSupport.enableSpeech();
    FloatingAiVoiceActivity activity = voiceActivity();
    Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, prompt.getAction());
    ArrayList<String> said = new ArrayList<>(List.of("메모 저장해 줘"));
    shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));

    Intent run = submitted();
    assertEquals(RUN_COMMAND, run.getAction());
    assertEquals("메모 저장해 줘", run.getStringExtra("command"));
    assertTrue(activity.isFinishing());
    // After one submission a further submitCommand returns false, so one activity sends at most
    // one command.
    assertFalse(activity.submitCommand("또", true));
  }

  @Test
  public void recognizerFallbackWaitsForTheCommandToEnd() {
    TestSupport.enableSpeech();
    // checkActivities(true) makes starting an unresolvable activity fail, so the system prompt
    // cannot open and the recognizer fallback is used.
    shadowOf(app).checkActivities(true);
    FloatingAiVoiceActivity activity = voiceActivity();
    SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    shadowOf(first).triggerOnResults(TestSupport.results("오늘 아침에 회의실에서 팀장님이 말씀하신 다음 주 일정 관련해서"));
    assertNull(submitted());
    // An incomplete first result is held, and after 450 ms a new recognizer listens for the rest.
    // The two parts are then joined with a space.
    ShadowLooper.idleMainLooper(450, java.util.concurrent.TimeUnit.MILLISECONDS);
    SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertNotSame(first, second);
    shadowOf(second).triggerOnResults(TestSupport.results("메모해 줘"));
    assertEquals("오늘 아침에 회의실에서 팀장님이 말씀하신 다음 주 일정 관련해서 메모해 줘", submitted().getStringExtra("command"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void emptyResultOrDeniedMicrophoneFinishes() {
    TestSupport.enableSpeech();
    FloatingAiVoiceActivity prompted = voiceActivity();
    Intent prompt = shadowOf(prompted).getNextStartedActivityForResult().intent;
    shadowOf(prompted).receiveResult(prompt, Activity.RESULT_CANCELED, null);
    assertEquals("말씀을 알아듣지 못했습니다. 다시 한 번 말씀해 주세요.", ShadowToast.getTextOfLatestToast());
    assertTrue(prompted.isFinishing());

    shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
    ActivityController<FloatingAiVoiceActivity> denied = Robolectric.buildActivity(FloatingAiVoiceActivity.class).setup();
    // The permission request is expected under request code 9521, the same code passed back to
    // onRequestPermissionsResult below.
    assertEquals(9521, shadowOf(denied.get()).getNextStartedActivityForResult().requestCode);
    denied.get().onRequestPermissionsResult(9521, new String[] {android.Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("마이크 권한이 필요합니다.", ShadowToast.getTextOfLatestToast());
    assertTrue(denied.get().isFinishing());
    // A denied microphone must submit nothing to the service.
    assertNull(submitted());
  }
}
