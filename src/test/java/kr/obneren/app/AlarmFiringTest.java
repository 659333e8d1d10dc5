/*
 * Robolectric tests for the alarm path from firing to closing, run against a BackendStub server
 * whose token is saved before each test. They fire NativeAlarmReceiver with an intent from
 * NativeAlarms.buildAlarmIntent and check the notification, popup, overlay and voice services and
 * the fired report. They then drive NativeAlarmActionReceiver, NativeAlarmPopupActivity and
 * NativeAlarmOverlayService and check each POST to the stub, the re-armed AlarmManager alarm, the
 * CLOSED broadcast and ringer-dependent feedback. NativeAlarmVoiceService is tested on its own,
 * from start through speech to shutdown.
 */
package kr.obneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {
  /**
   * Action of the broadcast that closes an open popup. The popup tests send it by hand, and
   * assertClosedEverything expects it to be sent.
   */
  private static final String CLOSED = "kr.obneren.app.native_alarm.CLOSED";
  private Application app;
  private BackendStub server;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = BackendStub.start();
    NativeAlarms.saveToken(app, server.token());
    // Granted up front so the notification assertions never depend on a denied runtime permission.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private Intent firedAlarm() {
    NativeAlarms.AlarmItem item = new NativeAlarms.AlarmItem();
    item.id = "alarm-1";
    item.memoId = "memo-1";
    item.title = "팀 회의";
    // The message has repeated spaces and a trailing syllable. The first test expects the
    // notification to show it unchanged, but expects the voice text with the spaces collapsed and
    // the last character dropped.
    item.message = "3층   회의실에서 회의가 있다고";
    item.editUrl = "/memo/edit/memo-1";
    item.voiceEnabled = true;
    item.scheduledAt = System.currentTimeMillis();
    return NativeAlarms.buildAlarmIntent(app, item);
  }

  private static int notificationId(String memoId) {
    // Notifications are looked up as the absolute value of the memoId hash, so the receiver must
    // post under that id.
    return Math.abs(memoId.hashCode());
  }

  private NotificationManager notifications() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void receiverPostsNotificationOpensPopupOverlayAndVoiceAndReportsFired() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    new NativeAlarmReceiver().onReceive(app, firedAlarm());

    Notification n = shadowOf(notifications()).getNotification(notificationId("memo-1"));
    assertEquals("팀 회의", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("3층   회의실에서 회의가 있다고", n.extras.getString(Notification.EXTRA_TEXT));
    List<String> actions = new ArrayList<>();
    for (Notification.Action a : n.actions) actions.add(a.title.toString());
    assertEquals(List.of("알림 해제", "5분 뒤", "10분 뒤", "완료"), actions);
    assertNotNull(n.fullScreenIntent);

    Intent popup = shadowOf(app).getNextStartedActivity();
    assertEquals(NativeAlarmPopupActivity.class.getName(), popup.getComponent().getClassName());
    assertEquals("memo-1", popup.getStringExtra("memoId"));

    List<Intent> services = TestSupport.startedServices();
    // Order matters: the overlay service must be started first and the voice service second.
    assertEquals(NativeAlarmOverlayService.class.getName(), services.get(0).getComponent().getClassName());
    assertEquals(NativeAlarmVoiceService.class.getName(), services.get(1).getComponent().getClassName());
    assertEquals("3층 회의실에서 회의가 있다", services.get(1).getStringExtra("text"));
    // The fired report is checked through the stub, which must then store the alarm with fired set
    // to true.
    assertNotNull(server.await("POST", "/api/native/alarms/memo-1/fired", 5000));
    assertTrue(server.alarms().getJSONObject(0).getBoolean("fired"));
  }

  @Test
  public void receiverSkipsOverlayWithoutPermissionAndVoiceWhenTurnedOff() {
    ShadowSettings.setCanDrawOverlays(false);
    // Both switches are off at once: overlay permission is denied and voice is disabled. No
    // service may start, yet the popup activity still opens.
    Intent alarm = firedAlarm().putExtra("voiceEnabled", false);
    new NativeAlarmReceiver().onReceive(app, alarm);
    assertTrue(TestSupport.startedServices().isEmpty());
    assertNotNull(shadowOf(app).getNextStartedActivity());
  }

  private Intent action(String alarmAction, int minutes) {
    return new Intent(app, NativeAlarmActionReceiver.class).setAction("kr.obneren.app.native_alarm.ACTION")
        .putExtra("memoId", "memo-1").putExtra("alarmAction", alarmAction).putExtra("minutes", minutes)
        .putExtra("title", "팀 회의").putExtra("message", "회의가 있습니다").putExtra("editUrl", "/memo/edit/memo-1");
  }

  private Intent lastBroadcast() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - 1);
  }

  private void assertClosedEverything() {
    assertNull(shadowOf(notifications()).getNotification(notificationId("memo-1")));
    List<String> stopped = TestSupport.stoppedServices();
    assertTrue(stopped.contains(NativeAlarmVoiceService.class.getName()));
    assertTrue(stopped.contains(NativeAlarmOverlayService.class.getName()));
    // Index 0 requires CLOSED to be the first broadcast of the test, so firing the alarm must send
    // no broadcast of its own.
    Intent closed = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals(CLOSED, closed.getAction());
    assertEquals("memo-1", closed.getStringExtra("memoId"));
  }

  @Test
  public void dismissAndCompleteAreReportedThenSynced() throws Exception {
    new NativeAlarmReceiver().onReceive(app, firedAlarm());
    new NativeAlarmActionReceiver().onReceive(app, action("dismiss", 0));
    assertClosedEverything();
    assertEquals("dismiss", server.await("POST", "/api/native/alarms/memo-1/dismiss", 5000).json().getString("action"));
    // After the dismiss report, the action receiver is expected to fetch the alarm list with a
    // GET.
    assertNotNull(server.await("GET", "/api/native/alarms", 5000));

    // A pending alarm ten minutes ahead (600_000 ms) is seeded for the same memo. complete is
    // reported on the same dismiss endpoint and told apart only by its action field.
    NativeAlarmsSyncTest.seed(server, NativeAlarmsSyncTest.alarm("memo-1", System.currentTimeMillis() + 600_000L));
    new NativeAlarmActionReceiver().onReceive(app, action("complete", 0));
    assertEquals("complete", server.await("POST", "/api/native/alarms/memo-1/dismiss", 5000).json().getString("action"));
  }

  @Test
  public void snoozeIsReportedAndReArmedWithItsText() throws Exception {
    new NativeAlarmReceiver().onReceive(app, firedAlarm());
    long before = System.currentTimeMillis();
    new NativeAlarmActionReceiver().onReceive(app, action("snooze", 10));
    assertClosedEverything();

    assertEquals(10, server.await("POST", "/api/native/alarms/memo-1/snooze", 5000).json().getInt("minutes"));
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    long at = shadowOf(am).peekNextScheduledAlarm().triggerAtTime;
    // The trigger time must fall between ten minutes after the time read before the action and ten
    // minutes after now. For example, before=1000 requires at least 601000.
    assertTrue(at >= before + 600_000L && at <= System.currentTimeMillis() + 600_000L);
    // The re-armed alarm carries the message from the action intent, not the one from the fired
    // alarm.
    Intent rearmed = NativeAlarmsSyncTest.scheduled(app).get(0);
    assertEquals("회의가 있습니다", rearmed.getStringExtra("message"));
    assertEquals("memo-1", rearmed.getStringExtra("memoId"));
  }

  private ActivityController<NativeAlarmPopupActivity> popup(String memoId) {
    Intent intent = new Intent(app, NativeAlarmPopupActivity.class).putExtra("memoId", memoId)
        .putExtra("title", "팀 회의").putExtra("message", "회의가 있습니다").putExtra("editUrl", "/memo/edit/" + memoId);
    return Robolectric.buildActivity(NativeAlarmPopupActivity.class, intent).setup();
  }

  private static Button button(View root, String label) {
    for (View view : TestSupport.views(root)) {
      // contentEquals compares the label with the button's CharSequence text without first
      // converting it. When no label matches the result is null, so a renamed label fails the
      // caller with a NullPointerException.
      if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
    }
    return null;
  }

  static List<String> texts(View root) {
    List<String> out = new ArrayList<>();
    for (View view : TestSupport.views(root)) if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    return out;
  }

  private static View content(NativeAlarmPopupActivity activity) {
    // android.R.id.content is the parent of the activity's content view, so the search covers
    // every view the popup built.
    return activity.findViewById(android.R.id.content);
  }

  @Test
  public void popupButtonsActAndOpenMemoReachesMainActivity() throws Exception {
    NativeAlarmPopupActivity activity = popup("memo-1").get();
    // The five-minute button must finish the popup, report five minutes and re-arm with the
    // popup's message.
    button(content(activity), "5분 뒤 다시 알림").performClick();
    assertTrue(activity.isFinishing());
    assertEquals(5, server.await("POST", "/api/native/alarms/memo-1/snooze", 5000).json().getInt("minutes"));
    assertEquals("회의가 있습니다", NativeAlarmsSyncTest.scheduled(app).get(0).getStringExtra("message"));

    activity = popup("memo-1").get();
    button(content(activity), "알림 해제").performClick();
    assertEquals("dismiss", server.await("POST", "/api/native/alarms/memo-1/dismiss", 5000).json().getString("action"));
    assertTrue(activity.isFinishing());

    activity = popup("memo-1").get();
    button(content(activity), "메모 열기").performClick();
    Intent open = shadowOf(activity).getNextStartedActivity();
    // The relative editUrl is joined to the home URL, and the resulting intent must resolve to
    // MainActivity.
    assertEquals("https://memoplan.example/memo/edit/memo-1", open.getDataString());
    assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void popupDismissesOnAcceptedPhraseOnlyAndKeepsListening() throws Exception {
    TestSupport.enableSpeech();
    NativeAlarmPopupActivity activity = popup("memo-1").get();
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    // An unrelated phrase must neither close the popup nor stop listening.
    shadowOf(recognizer).triggerOnResults(TestSupport.results("오늘 날씨 어때"));
    assertFalse(activity.isFinishing());
    // After 300 ms of main-looper time the popup must have destroyed the old recognizer and
    // created a new one.
    ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    SpeechRecognizer again = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertTrue(again != recognizer);
    assertTrue(shadowOf(recognizer).isDestroyed());

    // A partial result holding an accepted phrase with trailing punctuation is enough to dismiss.
    shadowOf(again).triggerOnPartialResults(TestSupport.results("알았어!"));
    assertTrue(activity.isFinishing());
    assertNotNull(server.await("POST", "/api/native/alarms/memo-1/dismiss", 5000));
  }

  @Test
  public void popupClosesOnClosedBroadcastForItsMemoOrNone() {
    NativeAlarmPopupActivity other = popup("memo-1").get();
    // A CLOSED broadcast for another memo is ignored. One for this memo, or one without a memoId,
    // finishes the popup.
    app.sendBroadcast(new Intent(CLOSED).setPackage(app.getPackageName()).putExtra("memoId", "memo-2"));
    // Idling lets the registered receiver run before the finishing state is checked.
    ShadowLooper.idleMainLooper();
    assertFalse(other.isFinishing());
    app.sendBroadcast(new Intent(CLOSED).setPackage(app.getPackageName()).putExtra("memoId", "memo-1"));
    ShadowLooper.idleMainLooper();
    assertTrue(other.isFinishing());

    NativeAlarmPopupActivity any = popup("memo-3").get();
    app.sendBroadcast(new Intent(CLOSED).setPackage(app.getPackageName()));
    ShadowLooper.idleMainLooper();
    assertTrue(any.isFinishing());
  }

  private ServiceController<NativeAlarmOverlayService> overlay(boolean voice) {
    Intent intent = new Intent(app, NativeAlarmOverlayService.class).putExtra("memoId", "memo-1")
        .putExtra("title", "팀 회의").putExtra("message", "회의가 있습니다").putExtra("voiceEnabled", voice);
    // Runs onCreate, then onStartCommand with this intent and startId 1.
    return Robolectric.buildService(NativeAlarmOverlayService.class, intent).create().startCommand(0, 1);
  }

  private View overlayWindow() {
    // Each overlay call in a test adds a window, so the last one is the newest overlay.
    return TestSupport.windows().get(TestSupport.windows().size() - 1);
  }

  @Test
  public void overlayShowsCardAndEachButtonReachesTheActionReceiver() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    ServiceController<NativeAlarmOverlayService> controller = overlay(false);
    View window = overlayWindow();
    // With voice off, the card lists the title, the message, a voice-off notice and three buttons,
    // in that order.
    assertEquals(List.of("팀 회의", "회의가 있습니다", "음성 해제 꺼짐", "알림 해제", "5분 뒤", "10분 뒤"), texts(window));
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

    button(window, "10분 뒤").performClick();
    Intent sent = lastBroadcast();
    assertEquals(NativeAlarmActionReceiver.class.getName(), sent.getComponent().getClassName());
    assertEquals("snooze", sent.getStringExtra("alarmAction"));
    assertEquals(10, sent.getIntExtra("minutes", 0));
    // The click both broadcasts to the action receiver and stops the service at once. The snooze
    // report is awaited only after the looper delivers that broadcast.
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    ShadowLooper.idleMainLooper();
    assertEquals(10, server.await("POST", "/api/native/alarms/memo-1/snooze", 5000).json().getInt("minutes"));

    // Dismiss and five-minute snooze are checked only for the action they send. Broadcasts are
    // cleared first so lastBroadcast sees the new one.
    for (String label : new String[] {"알림 해제", "5분 뒤"}) {
      shadowOf(app).clearBroadcastIntents();
      overlay(false);
      button(overlayWindow(), label).performClick();
      Intent next = lastBroadcast();
      assertEquals(label.equals("알림 해제") ? "dismiss" : "snooze", next.getStringExtra("alarmAction"));
    }
  }

  @Test
  public void overlayListensLaunchesPopupAndDismissesOnSpeech() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    TestSupport.enableSpeech();
    NativeAlarmOverlayService service = overlay(true).get();
    // With voice on, the overlay also launches the popup activity and has a recognizer running
    // within 900 ms.
    assertEquals(NativeAlarmPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    ShadowLooper.idleMainLooper(900, java.util.concurrent.TimeUnit.MILLISECONDS);
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertNotNull(recognizer);

    // An unmatched phrase returns false and is shown on the card as recognized text. A result list
    // holding an accepted phrase among others dismisses.
    assertFalse(service.handleRecognitionResults(TestSupport.results("점심 뭐 먹지")));
    assertTrue(texts(overlayWindow()).contains("인식: 점심 뭐 먹지"));
    shadowOf(recognizer).triggerOnResults(TestSupport.results("알람 꺼", "확인"));
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertEquals("dismiss", lastBroadcast().getStringExtra("alarmAction"));
  }

  @Test
  public void overlayStopsWithoutPermissionOrOnStopAction() {
    ShadowSettings.setCanDrawOverlays(false);
    ServiceController<NativeAlarmOverlayService> denied = overlay(false);
    assertTrue(shadowOf(denied.get()).isStoppedBySelf());
    assertTrue(TestSupport.windows().isEmpty());

    ShadowSettings.setCanDrawOverlays(true);
    ServiceController<NativeAlarmOverlayService> shown = overlay(false);
    // STOP_OVERLAY arrives as a second command, with startId 2, to the same running service.
    shown.withIntent(new Intent("kr.obneren.app.native_alarm.STOP_OVERLAY")).startCommand(0, 2);
    assertTrue(shadowOf(shown.get()).isStoppedBySelf());
    shown.destroy();
    // Window removal is checked only after destroy.
    assertTrue(TestSupport.windows().isEmpty());
  }

  @Test
  public void overlayFeedbackFollowsRingerMode() {
    ShadowSettings.setCanDrawOverlays(true);
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

    // Silent gives no tone and no vibration, vibrate gives vibration only, and normal plays a
    // tone. The tone list is not cleared in this test, so the count of one covers all three
    // overlays.
    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    overlay(false);
    assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    assertFalse(shadowOf(vibrator).isVibrating());

    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    overlay(false);
    assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    assertTrue(shadowOf(vibrator).isVibrating());

    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    overlay(false);
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
  }

  @Test
  public void voiceServiceSpeaksItsTextThenStops() {
    Intent intent = new Intent(app, NativeAlarmVoiceService.class).putExtra("text", "3층 회의실에서 회의가 있다");
    ServiceController<NativeAlarmVoiceService> controller =
        Robolectric.buildService(NativeAlarmVoiceService.class, intent).create().startCommand(0, 1);
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // The test fires onInit by hand with SUCCESS to reach the speak call.
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("3층 회의실에서 회의가 있다", shadowOf(tts).getLastSpokenText());
    // The stop is expected only after the main looper idles, when the utterance is reported done.
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    controller.destroy();
    // destroy runs onDestroy, whose shutdownTts must shut the engine down.
    assertTrue(shadowOf(tts).isShutdown());
  }
}
