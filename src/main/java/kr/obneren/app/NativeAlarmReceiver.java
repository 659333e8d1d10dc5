/*
 * Reads the alarm extras with the same defaults as the popup and derives one notification id from
 * the memo id. That id, offset by small constants, gives every PendingIntent its own request code.
 * The notification itself is silent, with vibration added only when the ringer check passes;
 * speech goes to a separate voice service. The popup is reached twice: by a direct startActivity
 * and as the notification's full-screen intent.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.device.NotificationBuilderFactory;
import app.device.RingerModeUtil;

/**
 * Fires at alarm time. It posts an ongoing alarm notification with actions, opens the popup and
 * overlay, reports the firing, and speaks the message unless the ringer is silent.
 */
public class NativeAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    NativeAlarms.createScheduleChannel(context);
    String memoId = intent.getStringExtra("memoId");
    String title = firstNonBlank(intent.getStringExtra("title"), "MEMOPLAN 일정 알림");
    String message = firstNonBlank(intent.getStringExtra("message"), "일정이 있습니다.");
    String editUrl = firstNonBlank(intent.getStringExtra("editUrl"), "/memo/calendar");
    boolean voiceEnabled = intent.getBooleanExtra("voiceEnabled", true);
    // Must match NativeAlarmPopupActivity.cancelNotification; offsets +1..+4 go to the action
    // buttons and +100 to the full-screen intent.
    int notificationId = Math.abs(String.valueOf(memoId).hashCode());
    boolean normalMode = RingerModeUtil.isNormalMode(context);
    boolean normalOrVibrate = RingerModeUtil.isNormalOrVibrateMode(context);

    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://memoplan.example" + editUrl));
    launchIntent.setPackage(context.getPackageName());
    PendingIntent contentIntent = PendingIntent.getActivity(
        context,
        notificationId,
        launchIntent,
        NativeAlarms.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
    );

    Intent popupIntent = new Intent(context, NativeAlarmPopupActivity.class);
    // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP brings an
    // already running popup to the top instead of stacking another above it.
    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    popupIntent.putExtra("memoId", memoId);
    popupIntent.putExtra("title", title);
    popupIntent.putExtra("message", message);
    popupIntent.putExtra("editUrl", editUrl);
    popupIntent.putExtra("voiceEnabled", voiceEnabled);
    PendingIntent fullScreenIntent = PendingIntent.getActivity(
        context,
        notificationId + 100,
        popupIntent,
        NativeAlarms.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
    );

    // Android 8+ needs a builder bound to the channel created at the start of onReceive.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? NotificationBuilderFactory.newBuilder(context, NativeAlarms.CHANNEL_ID)
        : new Notification.Builder(context);
    // setDefaults(0) and setSound(null) keep the notification silent; ongoing with no auto-cancel
    // keeps it until code cancels it by id.
    builder
        .setSmallIcon(context.getResources().getIdentifier("ic_notification_icon", "drawable", context.getPackageName()))
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(new Notification.BigTextStyle().bigText(message))
        .setContentIntent(contentIntent)
        .setAutoCancel(false)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setDefaults(0)
        .setPriority(Notification.PRIORITY_MAX)
        .setCategory(Notification.CATEGORY_ALARM)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setNumber(1)
        .setFullScreenIntent(fullScreenIntent, true)
        .setSound(null)
        .addAction(buildAction(context, notificationId + 1, "알림 해제", memoId, "dismiss", 0, title, message, editUrl, voiceEnabled))
        .addAction(buildAction(context, notificationId + 2, "5분 뒤", memoId, "snooze", 5, title, message, editUrl, voiceEnabled))
        .addAction(buildAction(context, notificationId + 3, "10분 뒤", memoId, "snooze", 10, title, message, editUrl, voiceEnabled))
        .addAction(buildAction(context, notificationId + 4, "완료", memoId, "complete", 0, title, message, editUrl, voiceEnabled));

    // Pattern alternates off/on in milliseconds: start at once, buzz 500, pause 180, buzz 500,
    // pause 180, buzz 800.
    if (normalOrVibrate) builder.setVibrate(new long[] {0, 500, 180, 500, 180, 800});

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android 13+ posting needs POST_NOTIFICATIONS; without it the popup and overlay below
    // still run.
    if (manager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
      manager.notify(notificationId, builder.build());
    }

    // A direct start can be refused when launched from the background; the failure is ignored and
    // the full-screen intent remains.
    try { context.startActivity(popupIntent); } catch (Exception ignored) {}

    // The overlay service runs only where drawing over other apps is allowed: always before
    // Android 6, otherwise when the user has granted it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
      Intent overlayService = new Intent(context, NativeAlarmOverlayService.class);
      overlayService.putExtra("memoId", memoId);
      overlayService.putExtra("title", title);
      overlayService.putExtra("message", message);
      overlayService.putExtra("editUrl", editUrl);
      overlayService.putExtra("voiceEnabled", voiceEnabled);
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(overlayService);
        else context.startService(overlayService);
      } catch (Exception ignored) {}
    }

    // Reports the firing with no request body.
    NativeAlarms.postNativeEvent(context, memoId, "/api/native/alarms/:memoId/fired", null);

    // Speech runs only when voice is enabled and the ringer check allows sound or vibration.
    if (voiceEnabled && (normalMode || normalOrVibrate)) {
      Intent voiceIntent = new Intent(context, NativeAlarmVoiceService.class);
      voiceIntent.putExtra("text", toSpeakableText(message));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(voiceIntent);
      else context.startService(voiceIntent);
    }
  }

  /**
   * All four actions share component and action, so Intent.filterEquals treats them as equal; only
   * the distinct request code keeps their PendingIntents apart, otherwise FLAG_UPDATE_CURRENT
   * would give every button the last action's extras.
   */
  private Notification.Action buildAction(Context context, int requestCode, String label, String memoId, String action, int minutes, String title, String message, String editUrl, boolean voiceEnabled) {
    Intent intent = new Intent(context, NativeAlarmActionReceiver.class);
    intent.setAction("kr.obneren.app.native_alarm.ACTION");
    intent.putExtra("memoId", memoId);
    intent.putExtra("alarmAction", action);
    intent.putExtra("minutes", minutes);
    intent.putExtra("title", title);
    intent.putExtra("message", message);
    intent.putExtra("editUrl", editUrl);
    intent.putExtra("voiceEnabled", voiceEnabled);
    PendingIntent pendingIntent = PendingIntent.getBroadcast(
        context,
        requestCode,
        intent,
        NativeAlarms.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
    );
    return new Notification.Action.Builder(
        context.getResources().getIdentifier("ic_notification_icon", "drawable", context.getPackageName()),
        label,
        pendingIntent
    ).build();
  }

  // Collapses whitespace and drops the final character of a trailing "다고".
  private static String toSpeakableText(String text) {
    // Blank text falls back to a default; for example "  a \n b다고 " becomes "a b다고" and then "a
    // b다".
    String clean = firstNonBlank(text, "MEMOPLAN 알림입니다.").replaceAll("\\s+", " ").trim();
    if (clean.endsWith("다고")) clean = clean.substring(0, clean.length() - 1);
    return clean;
  }

  private static String firstNonBlank(String value, String fallback) {
    return value == null || value.trim().length() == 0 ? fallback : value;
  }
}
