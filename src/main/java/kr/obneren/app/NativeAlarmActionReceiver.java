/*
 * Handles a button press on an alarm notification. It clears that alarm's notification, stops the
 * alarm voice and overlay services, and broadcasts a package-local CLOSED event with the memoId.
 * It then either snoozes or dismisses the alarm. Snoozing reports the snooze and schedules a new
 * local alarm the given number of minutes ahead, while any other action reports a dismissal and
 * starts a sync through NativeAlarms.
 */
package kr.obneren.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class NativeAlarmActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String memoId = intent.getStringExtra("memoId");
    String action = intent.getStringExtra("alarmAction");
    // Defaults to 5 minutes when the extra is absent.
    int minutes = intent.getIntExtra("minutes", 5);
    // The notification id comes from the memoId hash; a missing memoId hashes the string "null".
    int id = Math.abs(String.valueOf(memoId).hashCode());
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(id);

    Intent svc = new Intent(context, NativeAlarmVoiceService.class);
    svc.setAction("kr.obneren.app.native_alarm.STOP_VOICE");
    // The services are stopped before any reporting, so the alarm falls silent even if the work
    // below throws.
    context.stopService(svc);

    Intent overlay = new Intent(context, NativeAlarmOverlayService.class);
    overlay.setAction("kr.obneren.app.native_alarm.STOP_OVERLAY");
    context.stopService(overlay);

    Intent closed = new Intent("kr.obneren.app.native_alarm.CLOSED");
    closed.setPackage(context.getPackageName());
    closed.putExtra("memoId", memoId);
    context.sendBroadcast(closed);

    try {
      if ("snooze".equals(action)) {
        JSONObject body = new JSONObject();
        body.put("minutes", minutes);
        NativeAlarms.postNativeEvent(context, memoId, "/api/native/alarms/:memoId/snooze", body);
        NativeAlarms.AlarmItem item = new NativeAlarms.AlarmItem();
        item.id = memoId;
        item.memoId = memoId;
        item.title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "OBNEREN 일정 알림";
        item.message = intent.getStringExtra("message") != null ? intent.getStringExtra("message") : "일정이 있습니다.";
        item.editUrl = intent.getStringExtra("editUrl") != null ? intent.getStringExtra("editUrl") : "/memo/calendar";
        item.voiceEnabled = intent.getBooleanExtra("voiceEnabled", true);
        // At least one minute ahead, so zero or negative minutes still schedule a future alarm;
        // e.g. 5 minutes gives now + 300000 ms.
        item.scheduledAt = System.currentTimeMillis() + Math.max(1, minutes) * 60000L;
        NativeAlarms.scheduleAlarm(context, item);
      } else {
        JSONObject body = new JSONObject();
        // Only "complete" is reported as complete; every other action, including a missing one, is
        // reported as dismiss.
        body.put("action", "complete".equals(action) ? "complete" : "dismiss");
        NativeAlarms.postNativeEvent(context, memoId, "/api/native/alarms/:memoId/dismiss", body);
        NativeAlarms.startSync(context);
      }
    } catch (Exception ignored) {}
  }
}
