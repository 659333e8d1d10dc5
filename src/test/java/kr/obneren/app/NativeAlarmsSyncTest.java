/*
 * Tests NativeAlarms against a local BackendStub. Each test seeds the stub with a token and an
 * alarm list, calls the sync entry points, then inspects Robolectric's shadow AlarmManager, the
 * stored preference JSON and the requests the stub received. A fresh stub is started per test. A
 * sync only reaches the server after saveToken has stored the stub's token. The alarm, seed and
 * scheduled helpers are package-static so other test classes in this package can reuse them.
 */
package kr.obneren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NativeAlarmsSyncTest {
  private Application app;
  private BackendStub server;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A new stub per test keeps seeded data and recorded requests from leaking between tests.
    server = BackendStub.start();
  }

  /**
   * Builds one alarm in the shape the stub serves: the id is "a-" plus the memo id, so memo "s1"
   * gets "a-s1", and alarmAt is the epoch-millisecond time written as an ISO-8601 instant.
   */
  static JSONObject alarm(String memoId, long at) throws Exception {
    return new JSONObject().put("id", "a-" + memoId).put("memoId", memoId).put("title", "제목 " + memoId)
        .put("message", "내용 " + memoId).put("alarmAt", Instant.ofEpochMilli(at).toString())
        .put("voiceEnabled", true).put("editUrl", "/memo/edit/" + memoId);
  }

  static void seed(BackendStub server, JSONObject... alarms) throws Exception {
    JSONArray list = new JSONArray();
    for (JSONObject a : alarms) list.put(a);
    // Each call replaces the stub's whole seeded body, so a later seed with fewer alarms is how a
    // test makes the server drop one.
    server.seed(new JSONObject().put("token", server.token()).put("alarms", list).toString());
  }

  /** The alarm intents now set on AlarmManager, by memo id. */
  static List<Intent> scheduled(Context ctx) {
    List<Intent> out = new ArrayList<>();
    // Each scheduled alarm's PendingIntent is unwrapped back to the Intent it was made from. The
    // list keeps the shadow's order, not memo order.
    for (ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      out.add(shadowOf(a.operation).getSavedIntent());
    }
    return out;
  }

  @Test
  public void syncSetsFutureAlarmsStoresListAndReports() throws Exception {
    long now = System.currentTimeMillis();
    long soon = now + 3_600_000L;
    // m1 is one hour ahead, m2 is 30 s past and m3 is 2 min past. The asserts expect 2 alarms
    // armed with the earliest at now−30000, so the 30 s-old alarm is still armed while the 2
    // min-old one is not, yet all 3 are stored.
    seed(server, alarm("m1", soon), alarm("m2", now - 30_000L), alarm("m3", now - 120_000L));
    NativeAlarms.saveToken(app, server.token());

    NativeAlarms.SyncResult result = NativeAlarms.syncAlarms(app);

    assertTrue(result.message, result.ok);
    assertEquals(2, result.count);
    assertEquals(now - 30_000L, result.earliestAt);
    List<Intent> intents = scheduled(app);
    assertEquals(2, intents.size());
    // The order of the two intents is not fixed, so m1's intent is picked by its memoId extra.
    Intent first = intents.get(0).getStringExtra("memoId").equals("m1") ? intents.get(0) : intents.get(1);
    assertEquals(NativeAlarmReceiver.class.getName(), first.getComponent().getClassName());
    assertEquals("내용 m1", first.getStringExtra("message"));
    assertEquals("/memo/edit/m1", first.getStringExtra("editUrl"));
    // The stored list keeps all three server entries, including the one that was not armed.
    assertEquals(3, new JSONArray(NativeAlarms.prefs(app).getString(NativeAlarms.PREF_ALARMS_JSON, "")).length());
    JSONObject report = server.lastSyncReport();
    assertEquals(2, report.getInt("count"));
    // The report sent to the server must repeat the count and the earliest armed time as an ISO
    // instant.
    assertEquals(now - 30_000L, Instant.parse(report.getString("nextAlarmAt")).toEpochMilli());
  }

  @Test
  public void alarmsTheServerDropsAreCancelled() throws Exception {
    long soon = System.currentTimeMillis() + 600_000L;
    seed(server, alarm("keep", soon), alarm("drop", soon + 1000L));
    NativeAlarms.saveToken(app, server.token());
    assertTrue(NativeAlarms.syncAlarms(app).ok);
    assertEquals(2, scheduled(app).size());

    // Reseeding without "drop" makes the second sync cancel the alarm the server no longer lists.
    seed(server, alarm("keep", soon));
    assertTrue(NativeAlarms.syncAlarms(app).ok);

    List<Intent> left = scheduled(app);
    assertEquals(1, left.size());
    assertEquals("keep", left.get(0).getStringExtra("memoId"));
  }

  @Test
  public void startSyncRunsOffTheMainThread() throws Exception {
    seed(server, alarm("bg", System.currentTimeMillis() + 600_000L));
    NativeAlarms.saveToken(app, server.token());
    NativeAlarms.startSync(app);
    // startSync returns at once. The test waits up to 5 s for the synced report to reach the stub
    // and then expects the alarm to be set already.
    assertNotNull(server.await("POST", "/api/native/alarms/synced", 5000));
    assertEquals(1, scheduled(app).size());
  }

  @Test
  public void rescheduleStoredArmsTheStoredListWithoutNetwork() throws Exception {
    JSONArray stored = new JSONArray().put(alarm("saved", System.currentTimeMillis() + 600_000L));
    // commit() writes synchronously, so the list is in place before rescheduleStored reads it.
    NativeAlarms.prefs(app).edit().putString(NativeAlarms.PREF_ALARMS_JSON, stored.toString()).commit();

    NativeAlarms.rescheduleStored(app);

    assertEquals("saved", scheduled(app).get(0).getStringExtra("memoId"));
    // The pause gives any stray background request time to reach the stub before the test asserts
    // that none arrived.
    Thread.sleep(300);
    assertTrue(server.requests().isEmpty());
  }

  @Test
  public void missingOrWrongTokenEndsInItsOwnResult() throws Exception {
    // No token has been saved in this fresh app state, so the sync must fail before sending
    // anything.
    NativeAlarms.SyncResult noToken = NativeAlarms.syncAlarms(app);
    assertFalse(noToken.ok);
    assertEquals("native token empty", noToken.message);
    assertTrue(server.requests().isEmpty());

    JSONArray stored = new JSONArray().put(alarm("old", System.currentTimeMillis() + 600_000L));
    NativeAlarms.prefs(app).edit().putString(NativeAlarms.PREF_ALARMS_JSON, stored.toString()).commit();
    NativeAlarms.saveToken(app, "wrong-token");
    NativeAlarms.SyncResult wrong = NativeAlarms.syncAlarms(app);
    assertFalse(wrong.ok);
    assertEquals("invalid native token", wrong.message);
    // A rejected token must leave the previously stored alarm list untouched.
    assertEquals(stored.toString(), NativeAlarms.prefs(app).getString(NativeAlarms.PREF_ALARMS_JSON, ""));
  }

  @Test
  public void nativeEventsEncodeTheMemoIdAndNeedAToken() throws Exception {
    // Without a saved token the event is not sent at all; the sleep lets a wrongly sent request
    // arrive before the check.
    NativeAlarms.postNativeEvent(app, "memo-1", "/api/native/alarms/:memoId/fired", null);
    Thread.sleep(300);
    assertTrue(server.requests().isEmpty());

    NativeAlarms.saveToken(app, server.token());
    NativeAlarms.postNativeEvent(app, "회의 1/2", "/api/native/alarms/:memoId/fired", null);
    // The memo id is expected in form-encoded form: space becomes '+', '/' becomes %2F and Hangul
    // becomes percent-escaped UTF-8 bytes, so the slash cannot split the path.
    BackendStub.Request sent = server.await("POST", "/api/native/alarms/%ED%9A%8C%EC%9D%98+1%2F2/fired", 5000);
    assertNotNull(sent);
    assertEquals(server.token(), sent.token);
    // A short wait confirms that no request used the raw, unencoded id in the path.
    assertNull(server.await("POST", "/api/native/alarms/회의 1/2/fired", 10));
  }
}
