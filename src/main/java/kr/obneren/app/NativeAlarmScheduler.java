/*
 * Keeps device alarms in step with the server. A stored token authenticates GET
 * /api/native/alarms, the returned list is cached in SharedPreferences, and each usable entry
 * becomes an AlarmManager broadcast to NativeAlarmReceiver. syncNowBlocking runs the steps in
 * order: cancel alarms from the old cached list, store the new list, schedule it, then POST a
 * count and next-trigger summary back. Alarms are keyed by a request code built from id or memoId,
 * so scheduling, follow-ups and cancels for one key all address one PendingIntent.
 */
package kr.obneren.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native 알람 저장소/동기화/예약기.
 * /api/native/alarms를 직접 조회해서 AlarmManager에 등록한다.
 */
public class NativeAlarmScheduler {
    /**
     * Android fixes a channel's settings once it is created, and createChannel skips creation when
     * this id already exists. A change to sound or importance therefore only takes effect under a
     * new id.
     */
    public static final String CHANNEL_ID = "obneren_schedule_alarm_v6_silent";
    public static final String PREFS = "obneren_native_alarms";
    public static final String KEY_TOKEN = "nativeAlarmToken";
    /**
     * Holds the raw JSON array from the last successful sync. cancelAllKnown reads it to cancel
     * old alarms, and restoreScheduledAlarms reschedules from it.
     */
    public static final String KEY_ALARMS = "alarmsJson";
    public static final String BASE_URL = "https://app.example";

    /**
     * Set only after a successful install, so a failed attempt is retried on the next request. It
     * is read and written only inside the synchronized installer.
     */
    private static boolean sslCompatInstalled = false;

    public static class NativeAlarm {
        public String id;
        public String memoId;
        public String title;
        public String message;
        public String alarmAt;
        public long triggerAtMillis;
        public boolean voiceEnabled;
        public String editUrl;

        /**
         * Uses id when it is non-blank and memoId otherwise; if both are null, the key becomes the
         * string "null". Equal keys give equal codes. PendingIntent matching ignores extras, so a
         * later schedule replaces the alarm and a cancel removes the same alarm.
         */
        public int requestCode() {
            String key = id != null && id.trim().length() > 0 ? id : memoId;
            return Math.abs(String.valueOf(key).hashCode());
        }
    }

    /**
     * ok becomes true only after scheduling. nextAt is epoch millis, or 0 when nothing is pending,
     * and raw is the full response JSON.
     */
    public static class SyncResult {
        public boolean ok;
        public int count;
        public long nextAt;
        public String error;
        public String raw;
    }

    public static void saveToken(Context context, String token) {
        // A blank token is ignored rather than stored, so this method never clears a saved token.
        if (token == null || token.trim().length() == 0) return;
        prefs(context).edit().putString(KEY_TOKEN, token.trim()).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    public static boolean hasToken(Context context) {
        return getToken(context).trim().length() > 0;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "DAYNOTE \uc77c\uc815 \uc54c\ub9bc",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("DAYNOTE \uc77c\uc815 \uc54c\ub9bc\uc744 \uc54c\ub78c\ucc98\ub7fc \ud06c\uac8c \ud45c\uc2dc\ud558\uace0 \uc74c\uc131\uc73c\ub85c \uc548\ub0b4\ud569\ub2c8\ub2e4.");
        channel.enableVibration(false);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }

    public static void syncNow(Context context) {
        // Uses the application context so the worker thread does not hold an Activity. The result
        // is discarded; call syncNowBlocking when the outcome is needed.
        Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            public void run() { syncNowBlocking(app); }
        }, "DAYNOTE-NativeAlarmSync").start();
    }

    /**
     * Does network I/O on the calling thread. Every failure path returns ok false with error text,
     * after trying to report that error to the server with an empty list.
     */
    public static SyncResult syncNowBlocking(Context context) {
        context = context.getApplicationContext();
        createChannel(context);
        SyncResult result = new SyncResult();
        result.ok = false;
        result.count = 0;
        result.nextAt = 0L;
        result.error = "";
        result.raw = "";
        try {
            String token = getToken(context);
            if (token.trim().length() == 0) {
                result.error = "native token empty";
                postSyncStatus(context, new JSONArray(), result.error);
                return result;
            }

            JSONObject json = request(context, "GET", "/api/native/alarms", token, null);
            result.raw = json.toString();
            // request returns parsed JSON even for HTTP error statuses, so this check covers both
            // server-declared failures and error bodies. On this path the cached list and
            // registered alarms stay untouched.
            if (!json.optBoolean("ok", false)) {
                result.error = json.optString("message", "server returned ok=false");
                postSyncStatus(context, new JSONArray(), result.error);
                return result;
            }

            JSONArray list = json.optJSONArray("alarms");
            if (list == null) list = new JSONArray();

            // Must read the old cached list before the next line overwrites it. In the reverse
            // order, alarms the server removed would stay registered.
            cancelAllKnown(context);
            prefs(context).edit().putString(KEY_ALARMS, list.toString()).apply();
            // Counts only entries that parse and are at most 60 seconds past, so the count can be
            // smaller than list.length().
            int count = scheduleFromJson(context, list);
            long next = findNextAt(list);

            result.ok = true;
            result.count = count;
            result.nextAt = next;
            postSyncStatus(context, list, "");
            return result;
        } catch (Exception e) {
            result.error = e.getMessage() != null ? e.getMessage() : e.toString();
            try { postSyncStatus(context, new JSONArray(), result.error); } catch (Exception ignored) {}
            return result;
        }
    }

    /**
     * Sends how many parsed entries are still pending and the earliest trigger time. Error calls
     * pass an empty list, giving count 0 and a null nextAlarmAt.
     */
    private static void postSyncStatus(Context context, JSONArray list, String errorText) {
        try {
            String token = getToken(context);
            if (token.trim().length() == 0) return;
            long now = System.currentTimeMillis();
            long next = Long.MAX_VALUE;
            int count = 0;
            for (int i = 0; i < list.length(); i++) {
                NativeAlarm alarm = parse(list.optJSONObject(i));
                if (alarm == null) continue;
                // Same 60-second grace as scheduleFromJson: an entry 30 seconds past counts, one
                // 61 seconds past does not.
                if (alarm.triggerAtMillis <= now - 60000L) continue;
                count++;
                if (alarm.triggerAtMillis < next) next = alarm.triggerAtMillis;
            }
            // Writes UTC time with milliseconds and a literal Z. A new formatter per call avoids
            // sharing a SimpleDateFormat, which is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject body = new JSONObject();
            body.put("count", count);
            body.put("nextAlarmAt", next == Long.MAX_VALUE ? JSONObject.NULL : sdf.format(new Date(next)));
            body.put("error", errorText == null ? "" : errorText);
            request(context, "POST", "/api/native/alarms/synced", token, body);
        } catch (Exception ignored) {
            // 동기화 상태 전송 실패는 무시한다.
        }
    }

    /**
     * Registers alarms from the cache first, so they exist even without network, then starts a
     * background sync that may replace them. A malformed cache throws before syncNow, so no sync
     * starts then.
     */
    public static void restoreScheduledAlarms(Context context) {
        try {
            createChannel(context);
            String savedJson = prefs(context).getString(KEY_ALARMS, "[]");
            JSONArray list = new JSONArray(savedJson);
            scheduleFromJson(context, list);
            syncNow(context);
        } catch (Exception ignored) {
            // 알람 복구 실패는 무시한다.
        }
    }

    /**
     * Rebuilds each cached entry's PendingIntent to cancel it. Entries that fail to parse are
     * skipped here, and scheduleFromJson never registered them either.
     */
    private static void cancelAllKnown(Context context) {
        try {
            String savedJson = prefs(context).getString(KEY_ALARMS, "[]");
            JSONArray list = new JSONArray(savedJson);
            for (int i = 0; i < list.length(); i++) {
                NativeAlarm alarm = parse(list.optJSONObject(i));
                if (alarm != null) cancelAlarm(context, alarm);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Entries more than 60 seconds past are skipped, while slightly late ones are still set;
     * AlarmManager delivers a past trigger time right away. Returns how many were handed to
     * scheduleAlarm.
     */
    public static int scheduleFromJson(Context context, JSONArray list) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (int i = 0; i < list.length(); i++) {
            NativeAlarm alarm = parse(list.optJSONObject(i));
            if (alarm == null) continue;
            if (alarm.triggerAtMillis <= now - 60000L) continue;
            scheduleAlarm(context, alarm);
            count++;
        }
        return count;
    }

    public static long findNextAt(JSONArray list) {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (int i = 0; i < list.length(); i++) {
            NativeAlarm alarm = parse(list.optJSONObject(i));
            if (alarm == null) continue;
            if (alarm.triggerAtMillis <= now - 60000L) continue;
            if (alarm.triggerAtMillis < next) next = alarm.triggerAtMillis;
        }
        return next == Long.MAX_VALUE ? 0L : next;
    }

    /**
     * Returns null for a null object, for an empty memoId after it falls back to id, or for an
     * alarmAt that does not parse to a positive time. message falls back to the content field,
     * voiceEnabled defaults to true, and editUrl defaults to /memo/calendar.
     */
    public static NativeAlarm parse(JSONObject o) {
        if (o == null) return null;
        NativeAlarm a = new NativeAlarm();
        a.id = o.optString("id", "");
        a.memoId = o.optString("memoId", a.id);
        a.title = cleanAlarmTitle(o.optString("title", ""));
        a.message = cleanAlarmMessage(o.optString("message", o.optString("content", "")));
        a.alarmAt = o.optString("alarmAt", "");
        a.voiceEnabled = o.optBoolean("voiceEnabled", true);
        a.editUrl = o.optString("editUrl", "/memo/calendar");
        a.triggerAtMillis = parseIsoMillis(a.alarmAt);
        if (a.memoId.length() == 0 || a.triggerAtMillis <= 0L) return null;
        return a;
    }

    public static String cleanAlarmTitle(String value) {
        String v = value == null ? "" : value.trim();
        if (v.length() == 0 || looksCorrupted(v)) return "DAYNOTE \uc77c\uc815 \uc54c\ub9bc";
        return v;
    }

    public static String cleanAlarmMessage(String value) {
        String v = value == null ? "" : value.trim();
        // The longer pattern starts with the shorter one, so it must be replaced first. Otherwise
        // the shorter rewrite would break the longer match.
        v = v.replace("?\ub6ae\u251d \uca0c", "\uc54c\ub9bc \u00b7");
        v = v.replace("?\ub6ae\u251d", "\uc54c\ub9bc");
        if (v.length() == 0) return "\uc77c\uc815\uc774 \uc788\uc2b5\ub2c8\ub2e4.";
        return v;
    }

    /**
     * True when the text contains any of five fixed substrings; one of them is U+FFFD, the Unicode
     * replacement character.
     */
    private static boolean looksCorrupted(String value) {
        return value.contains("?\uc1f1")
            || value.contains("?\ub6ae")
            || value.contains("\uFFFD")
            || value.contains("\uf9cd")
            || value.contains("?\ub301");
    }

    /**
     * Returns epoch milliseconds, or 0 when every attempt fails, including null input; parse
     * treats 0 as invalid. On API 26 and later OffsetDateTime is tried, which needs an explicit
     * offset, and its failure goes straight to the pattern without milliseconds. Older devices
     * rewrite Z to +0000 and a trailing +09:00 to +0900, the colon-free form the Z pattern letter
     * parses. They try the millisecond pattern first, then the pattern without milliseconds.
     */
    private static long parseIsoMillis(String iso) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
            }
            String normalized = iso.replace("Z", "+0000");
            normalized = normalized.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            Date d = fmt.parse(normalized);
            return d.getTime();
        } catch (Exception e) {
            try {
                String normalized = iso.replace("Z", "+0000");
                normalized = normalized.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                Date d = fmt.parse(normalized);
                return d.getTime();
            } catch (Exception ignored) {
                return 0L;
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT with the same request code refreshes the extras of an existing
     * PendingIntent. AlarmManager replaces an alarm set with a matching PendingIntent, so
     * rescheduling one key never duplicates it.
     */
    public static void scheduleAlarm(Context context, NativeAlarm alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = makeAlarmIntent(context, alarm);
        PendingIntent pi = PendingIntent.getBroadcast(
            context,
            alarm.requestCode(),
            intent,
            pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );

        // On API 31 and later the exact calls throw SecurityException without the exact-alarm
        // permission. The inexact call keeps scheduling working, but delivery may be delayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.triggerAtMillis, pi);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.triggerAtMillis, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, alarm.triggerAtMillis, pi);
        }
    }

    /**
     * Matching uses the request code, the receiver class and the action, not the extras. So an
     * alarm rebuilt from only id and memoId, as in cancelByAlarmId, still cancels the registered
     * one.
     */
    public static void cancelAlarm(Context context, NativeAlarm alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null || alarm == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(
            context,
            alarm.requestCode(),
            makeAlarmIntent(context, alarm),
            pendingFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        );
        am.cancel(pi);
    }

    public static Intent makeAlarmIntent(Context context, NativeAlarm alarm) {
        Intent intent = new Intent(context, NativeAlarmReceiver.class);
        intent.setAction("kr.obneren.app.native_alarm.FIRE");
        intent.putExtra("alarmId", alarm.id);
        intent.putExtra("memoId", alarm.memoId);
        intent.putExtra("title", alarm.title);
        intent.putExtra("message", alarm.message);
        intent.putExtra("alarmAt", alarm.alarmAt);
        intent.putExtra("triggerAtMillis", alarm.triggerAtMillis);
        intent.putExtra("voiceEnabled", alarm.voiceEnabled);
        intent.putExtra("editUrl", alarm.editUrl);
        return intent;
    }

    /**
     * N분(최소 1분) 뒤 보조 반복 알람을 등록한다.
     */
    public static void scheduleFollowUp(
        Context context,
        String alarmId,
        String memoId,
        String title,
        String message,
        String editUrl,
        boolean voiceEnabled,
        int minutes
    ) {
        // Reusing alarmId, or memoId when alarmId is blank, gives the follow-up the same request
        // code as the original. It therefore replaces any still-pending alarm for that key;
        // alarmAt stays null.
        NativeAlarm followUp = new NativeAlarm();
        followUp.id = alarmId == null || alarmId.trim().length() <= 0 ? memoId : alarmId;
        followUp.memoId = memoId;
        followUp.title = title;
        followUp.message = message;
        followUp.editUrl = editUrl;
        followUp.voiceEnabled = voiceEnabled;
        // Clamped to at least one minute and widened to long before multiplying: minutes 0 or -5
        // give now plus 60,000 ms, and minutes 5 gives now plus 300,000 ms.
        followUp.triggerAtMillis = System.currentTimeMillis() + (long) Math.max(1, minutes) * 60000L;
        scheduleAlarm(context, followUp);
    }

    /** alarmId(없으면 memoId)로 등록된 알람을 취소한다. */
    public static void cancelByAlarmId(Context context, String alarmId, String memoId) {
        NativeAlarm tmp = new NativeAlarm();
        tmp.id = alarmId == null || alarmId.trim().length() <= 0 ? memoId : alarmId;
        tmp.memoId = memoId;
        cancelAlarm(context, tmp);
    }

    public static int pendingFlags(int base) {
        int flags = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Posts on its own thread without waiting. The :memoId placeholder is replaced by the
     * URL-encoded memoId, nothing is sent without a token, and any failure, including a null
     * memoId, is dropped.
     */
    public static void postEvent(final Context context, final String memoId, final String eventSuffixPath, final JSONObject body) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String token = getToken(context);
                    if (token.trim().length() == 0) return;
                    request(context, "POST", eventSuffixPath.replace(":memoId", URLEncoder.encode(memoId, "UTF-8")), token, body);
                } catch (Exception ignored) {}
            }
        }, "DAYNOTE-NativeAlarmEvent").start();
    }

    /**
     * Blocks until the body is read, with 20-second connect and read timeouts. Returns parsed JSON
     * for any status: error codes read the error stream, a missing stream or empty body gives an
     * empty object, and non-JSON text throws. Line breaks are dropped while reading.
     */
    public static JSONObject request(Context context, String method, String path, String token, JSONObject body) throws Exception {
        installSslCompatTrustManager();
        URL url = new URL(BASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("x-obneren-native-alarm-token", token);

        // Forwards WebView cookies for the base URL, so the call also carries any browser session
        // alongside the token header.
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        if (cookie != null && cookie.trim().length() > 0) {
            conn.setRequestProperty("Cookie", cookie);
        }

        byte[] bytes = null;
        if (body != null) {
            bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
        }

        int code = conn.getResponseCode();
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return new JSONObject();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();

        String text = sb.toString();
        if (text.length() == 0) text = "{}";
        return new JSONObject(text);
    }

    /**
     * Sets a TLS context built from the platform trust store, plus a new hostname verifier, as
     * process-wide defaults for every HttpsURLConnection. The verifier accepts only the host
     * app.example, and only when the platform verifier also agrees. So HTTPS connections through
     * HttpsURLConnection to any other host in this process fail hostname checks.
     */
    private static synchronized void installSslCompatTrustManager() {
        if (sslCompatInstalled) return;
        try {
            // 시스템 기본 인증서 검증을 사용한다.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return "app.example".equalsIgnoreCase(hostname) && defaultVerifier.verify(hostname, session);
                }
            });
            sslCompatInstalled = true;
        } catch (Exception ignored) {}
    }

    /**
     * Acts only on API 31 and later while the permission is missing. NEW_TASK lets a non-Activity
     * context start the settings screen, and launch failures are ignored.
     */
    public static void openExactAlarmSettings(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null && am.canScheduleExactAlarms()) return;
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {}
    }
}
