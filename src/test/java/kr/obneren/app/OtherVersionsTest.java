/*
 * Covers several app pieces, each through its own class and Robolectric shadows: the
 * overlay-permission activity, NativeAlarmScheduler (server sync, follow-up alarms, cancelling,
 * exact-alarm settings, title and message cleanup), the voice dismiss rules and the ringer-based
 * sound decisions. The scheduler sync test starts its own BackendStub and reuses the seed, alarm
 * and scheduled helpers from NativeAlarmsSyncTest.
 */
package kr.obneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stub.BackendStub;

/** The overlay permission screen, and the alarm classes of other versions, each through its own code. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  @Test
  public void overlayPermissionScreenOpensSettingsOnlyWhenNeeded() {
    // With the permission already granted, the activity only shows a toast and finishes, starting
    // no other activity.
    ShadowSettings.setCanDrawOverlays(true);
    OverlayPermissionActivity granted = Robolectric.buildActivity(OverlayPermissionActivity.class).setup().get();
    assertEquals("AISFOR의 다른 앱 위에 표시 권한이 이미 켜져 있습니다.", ShadowToast.getTextOfLatestToast());
    assertTrue(granted.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());

    // Without the permission, it opens the system overlay settings for this package and still
    // finishes itself.
    ShadowSettings.setCanDrawOverlays(false);
    OverlayPermissionActivity asked = Robolectric.buildActivity(OverlayPermissionActivity.class).setup().get();
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:kr.obneren.app", settings.getDataString());
    assertTrue(asked.isFinishing());
  }

  @Test
  public void schedulerSyncsAgainstAppServerAndCancelsDroppedAlarms() throws Exception {
    BackendStub server = BackendStub.start();
    long soon = System.currentTimeMillis() + 600_000L;
    NativeAlarmsSyncTest.seed(server, NativeAlarmsSyncTest.alarm("s1", soon), NativeAlarmsSyncTest.alarm("s2", soon + 1000L));
    // Before a token is saved, the scheduler fails with the same message that NativeAlarms uses.
    assertEquals("native token empty", NativeAlarmScheduler.syncNowBlocking(app).error);
    NativeAlarmScheduler.saveToken(app, server.token());

    NativeAlarmScheduler.SyncResult result = NativeAlarmScheduler.syncNowBlocking(app);
    assertTrue(result.error, result.ok);
    assertEquals(2, result.count);
    // nextAt is the earlier of the two future alarms, s1 at soon, not s2 at soon + 1000.
    assertEquals(soon, result.nextAt);
    assertEquals(2, server.lastSyncReport().getInt("count"));
    // The alarmId extra carries the server id, which alarm() builds as "a-s1".
    assertEquals("a-s1", NativeAlarmsSyncTest.scheduled(app).get(0).getStringExtra("alarmId"));

    // Dropping s1 from the server must cancel its alarm and leave only s2.
    NativeAlarmsSyncTest.seed(server, NativeAlarmsSyncTest.alarm("s2", soon + 1000L));
    assertTrue(NativeAlarmScheduler.syncNowBlocking(app).ok);
    List<Intent> left = NativeAlarmsSyncTest.scheduled(app);
    assertEquals(1, left.size());
    assertEquals("s2", left.get(0).getStringExtra("memoId"));
  }

  @Test
  public void schedulerCleansTitlesAndMessages() {
    // Blank titles, and titles containing the shown odd character runs or a U+FFFD replacement
    // character, fall back to the fixed default title. Any other title is only trimmed.
    String title = "DAYNOTE \uc77c\uc815 \uc54c\ub9bc";
    assertEquals(title, NativeAlarmScheduler.cleanAlarmTitle("  "));
    assertEquals(title, NativeAlarmScheduler.cleanAlarmTitle("회의 ?\uc1f1\uc819"));
    assertEquals(title, NativeAlarmScheduler.cleanAlarmTitle("회의 \uFFFD"));
    assertEquals("주간 회의", NativeAlarmScheduler.cleanAlarmTitle(" 주간 회의 "));
    // The leading '?' run in a message is replaced by a fixed word, with a middle-dot separator
    // when the second run follows it. A null message gives the fixed default sentence.
    assertEquals("\uc54c\ub9bc \u00b7 회의", NativeAlarmScheduler.cleanAlarmMessage("?\ub6ae\u251d \uca0c 회의"));
    assertEquals("\uc54c\ub9bc 회의", NativeAlarmScheduler.cleanAlarmMessage("?\ub6ae\u251d 회의"));
    assertEquals("\uc77c\uc815\uc774 \uc788\uc2b5\ub2c8\ub2e4.", NativeAlarmScheduler.cleanAlarmMessage(null));
  }

  @Test
  public void schedulerFollowUpAndCancelShareTheAlarmAndExactSettingsOpenWhenBlocked() {
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    long before = System.currentTimeMillis();
    // An empty alarm id with delay 0 still arms a follow-up one minute out. The bounds allow for
    // the time that passes between the two clock reads.
    NativeAlarmScheduler.scheduleFollowUp(app, "", "memo-9", "제목", "내용", "/memo/9", true, 0);
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
    assertTrue(alarm.triggerAtTime >= before + 60_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 60_000L);
    assertEquals("내용", shadowOf(alarm.operation).getSavedIntent().getStringExtra("message"));
    // Cancelling by memo id with a null first argument must remove the follow-up, so both calls
    // have to build matching PendingIntents.
    NativeAlarmScheduler.cancelByAlarmId(app, null, "memo-9");
    assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // When exact alarms are allowed nothing is opened. When they are blocked, the exact-alarm
    // request screen opens for this package.
    NativeAlarmScheduler.openExactAlarmSettings(app);
    assertNull(shadowOf(app).getNextStartedActivity());
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    NativeAlarmScheduler.openExactAlarmSettings(app);
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
    assertEquals("package:kr.obneren.app", settings.getDataString());
  }

  @Test
  public void voiceCommandRules() {
    // Short acknowledgements, including ones with punctuation, English and longer polite
    // phrasings, must count as dismissal.
    for (String yes : new String[] {"확인!", "OK", "알람 해제해 줘", "알림 좀 꺼 줄래", "알았어요 고마워"}) {
      assertTrue(yes, NativeAlarmVoiceCommands.isDismissCommand(yes));
    }
    // Null, empty, punctuation-only and two ordinary sentences must not dismiss the alarm.
    for (String no : new String[] {null, "", "!!!", "오늘 날씨 어때", "알았다고 말했지만 사실은 잘 모르겠어서 다시 물어볼게"}) {
      assertFalse(no, NativeAlarmVoiceCommands.isDismissCommand(no));
    }
  }

  @Test
  public void soundModeFollowsRinger() {
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    // NORMAL means sound and vibration, VIBRATE means vibration only, and SILENT means neither,
    // with isSilent true.
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    assertTrue(NativeSoundMode.shouldPlayAlarmSound(app) && NativeSoundMode.shouldVibrate(app) && !NativeSoundMode.isSilent(app));
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    assertTrue(!NativeSoundMode.shouldPlayAlarmSound(app) && NativeSoundMode.shouldVibrate(app) && !NativeSoundMode.isSilent(app));
    audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    assertTrue(!NativeSoundMode.shouldPlayAlarmSound(app) && !NativeSoundMode.shouldVibrate(app) && NativeSoundMode.isSilent(app));
  }
}
