/*
 * Keeps a server-supplied list of memo alarms registered with AlarmManager and reports the sync
 * outcome back to the server. syncAlarms fetches the list with the stored token through
 * sendRequest, cancels the alarms in the previously stored JSON, stores the new JSON in
 * SharedPreferences, schedules every item that is not stale and posts a count and next time.
 * rescheduleStored replays the stored JSON and then starts a background sync. Each alarm is a
 * broadcast PendingIntent to NativeAlarmReceiver keyed by a request code derived from memoId, so
 * scheduling and cancelling must build matching intents and codes.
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
import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import compat.NotificationChannelFactory;

/**
 * Holds only static members and nested types, and being abstract it cannot be instantiated
 * directly.
 */
public abstract class NativeAlarms {
    public static final String PREFS = "obneren_native_alarms";
    /**
     * createScheduleChannel returns early when a channel with this id already exists, so edits to
     * the channel settings only take effect on devices that have not yet created this id.
     */
    public static final String CHANNEL_ID = "obneren_schedule_alarm_v6_silent";
    public static final String SERVER_BASE = "https://alarms.example";
    public static final String PREF_TOKEN = "nativeAlarmToken";
    /**
     * The stored JSON is the only record of what was scheduled, and cancelStoredAlarms reads it to
     * find the alarms it must cancel.
     */
    public static final String PREF_ALARMS_JSON = "alarmsJson";

    /**
     * Read and written only inside the synchronized configureHttps, and it stays false if setup
     * throws, so the next request tries again.
     */
    private static boolean sslConfigured = false;

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context ctx, String token) {
        // A null or blank token is ignored rather than stored, so an existing token is never
        // cleared here; a kept token is trimmed first.
        if (token == null || token.trim().length() == 0) return;
        prefs(ctx).edit().putString(PREF_TOKEN, token.trim()).apply();
    }

    public static String getNativeToken(Context ctx) {
        return prefs(ctx).getString(PREF_TOKEN, "");
    }

    public static boolean hasNativeToken(Context ctx) {
        return getNativeToken(ctx).trim().length() > 0;
    }

    public static void createScheduleChannel(Context ctx) {
        // Notification channels exist only from Android O, so older devices skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel existing = nm.getNotificationChannel(CHANNEL_ID);
        if (existing != null) return;
        NotificationChannel ch = NotificationChannelFactory.newChannel(CHANNEL_ID, "AISFOR ?\uc1f1\uc819 ?\ub6ae\u251d", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("AISFOR ?\uc1f1\uc819 \uf9ce\ubdbe\u3048\u745c??\u317b\ucb4f?\uba85\ub8ff ?\ub6ae\uc5fa?\uc1f0\uc908 ?\ub6ae\uc82e\u4ee5\ub77e\ub572??");
        ch.enableVibration(false);
        ch.enableLights(true);
        ch.setShowBadge(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Passing null sound and attributes, together with disabled vibration, makes the channel
        // post without sound or vibration.
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    /**
     * Does network I/O on the calling thread, so callers on the main thread go through startSync.
     * Every failure path still reports status with an empty array, so the server receives a count
     * of 0 and the error text.
     */
    public static SyncResult syncAlarms(Context ctx) {
        // The application context is used for every later step, so nothing keeps a reference to a
        // short-lived caller context.
        Context app = ctx.getApplicationContext();
        createScheduleChannel(app);
        SyncResult result = new SyncResult();
        result.ok = false;
        result.count = 0;
        result.earliestAt = 0L;
        result.message = "";
        result.raw = "";
        try {
            String token = getNativeToken(app);
            if (token.trim().length() == 0) {
                result.ok = false;
                result.message = "native token empty";
                reportSyncStatus(app, new JSONArray(), result.message);
                return result;
            }
            JSONObject response = sendRequest(app, "GET", "/api/native/alarms", token, null);
            result.raw = response.toString();
            if (!response.optBoolean("ok", false)) {
                result.ok = false;
                result.message = response.optString("message", "server returned ok=false");
                reportSyncStatus(app, new JSONArray(), result.message);
                return result;
            }
            JSONArray alarms = response.optJSONArray("alarms");
            if (alarms == null) alarms = new JSONArray();
            // Must run before the new JSON is stored, because cancellation parses the old stored
            // list; reversing the order would leave alarms for memos the server removed.
            cancelStoredAlarms(app);
            prefs(app).edit().putString(PREF_ALARMS_JSON, alarms.toString()).apply();
            // The count excludes stale items, and earliestTriggerMillis applies the same
            // one-minute window, so both describe the same set.
            int scheduled = scheduleAll(app, alarms);
            result.ok = true;
            result.count = scheduled;
            result.earliestAt = earliestTriggerMillis(alarms);
            reportSyncStatus(app, alarms, "");
            return result;
        } catch (Exception e) {
            result.ok = false;
            result.message = e.getMessage() != null ? e.getMessage() : e.toString();
            // Wrapped separately so a failure while reporting cannot replace the result already
            // being returned.
            try { reportSyncStatus(app, new JSONArray(), result.message); } catch (Exception ignored) {}
            return result;
        }
    }

    public static void startSync(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> syncAlarms(app), "ExampleApp-NativeAlarmSync").start();
    }

    /**
     * Schedules from the stored JSON before any network call, so alarms are back in place even if
     * the sync fails. Any exception, such as malformed stored JSON, skips both steps silently.
     */
    public static void rescheduleStored(Context ctx) {
        try {
            createScheduleChannel(ctx);
            SharedPreferences sp = prefs(ctx);
            String json = sp.getString(PREF_ALARMS_JSON, "[]");
            JSONArray arr = new JSONArray(json);
            scheduleAll(ctx, arr);
            startSync(ctx);
        } catch (Exception ignored) {}
    }

    /**
     * Skips items more than a minute in the past. With now at 1,000,000 ms, an item at 930,000 is
     * dropped because it is at or below 940,000, while one at 950,000 is registered and, being in
     * the past, fires at once.
     */
    public static int scheduleAll(Context ctx, JSONArray alarms) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; i < alarms.length(); i++) {
            AlarmItem item = parseAlarm(alarms.optJSONObject(i));
            if (item == null) continue;
            if (item.scheduledAt <= now - 60000L) continue; // 이미 늦은 과거 알람은 등록하지 않음
            scheduleAlarm(ctx, item);
            count++;
        }
        return count;
    }

    /**
     * Returns the smallest trigger time inside the same one-minute window as scheduleAll, or 0
     * when the array has no such item.
     */
    public static long earliestTriggerMillis(JSONArray alarms) {
        long min = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (int i = 0; i < alarms.length(); i++) {
            AlarmItem item = parseAlarm(alarms.optJSONObject(i));
            if (item == null) continue;
            long t = item.scheduledAt;
            if (t > now - 60000L && t < min) min = t;
        }
        return min == Long.MAX_VALUE ? 0L : min;
    }

    public static AlarmItem parseAlarm(JSONObject o) {
        if (o == null) return null;
        AlarmItem item = new AlarmItem();
        item.id = o.optString("id", "");
        // memoId falls back to id, and message falls back to the "content" field before the
        // default text.
        item.memoId = o.optString("memoId", item.id);
        item.title = o.optString("title", "AISFOR ?\uc1f1\uc819 ?\ub6ae\u251d");
        item.message = o.optString("message", o.optString("content", "?\uc1f1\uc819???\ub349\ub4bf?\ub348\ub58e."));
        item.alarmAt = o.optString("alarmAt", "");
        item.voiceEnabled = o.optBoolean("voiceEnabled", true);
        item.editUrl = o.optString("editUrl", "/memo/calendar");
        item.scheduledAt = parseIsoToMillis(item.alarmAt);
        // Items with no memoId or an unparseable time yield null, and every caller skips null
        // items.
        if (item.memoId.length() == 0 || item.scheduledAt <= 0L) return null;
        return item;
    }

    /**
     * Returns 0 for any value it cannot parse, and parseAlarm drops such items. On O+
     * OffsetDateTime.parse takes "Z" or a numeric offset, with or without milliseconds.
     */
    private static long parseIsoToMillis(String value) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return OffsetDateTime.parse(value).toInstant().toEpochMilli();
            }
            // SimpleDateFormat's Z pattern takes offsets like +0900, so "Z" becomes "+0000" and a
            // trailing "+09:00" becomes "+0900".
            String v = value.replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(v).getTime();
        } catch (Exception e) {
            // Fall back to timestamps without milliseconds
            try {
                // Also reached on O and later when OffsetDateTime.parse throws, giving that input
                // a second try with this pattern.
                String v = value.replace("Z", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(v).getTime();
            } catch (Exception ignored) {
                return 0L;
            }
        }
    }

    /**
     * FLAG_UPDATE_CURRENT with the same request code replaces any earlier alarm for the same
     * memoId. On Android S and later, without exact-alarm permission it falls back to the inexact
     * setAndAllowWhileIdle.
     */
    public static void scheduleAlarm(Context ctx, AlarmItem item) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = buildAlarmIntent(ctx, item);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, item.requestCode(), i, withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.scheduledAt, pi);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.scheduledAt, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, item.scheduledAt, pi);
        }
    }

    public static void cancelAlarm(Context ctx, AlarmItem item) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null || item == null) return;
        Intent i = buildAlarmIntent(ctx, item);
        // PendingIntent matching ignores extras, so this finds the scheduled alarm through the
        // same action, component and request code that scheduleAlarm used.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, item.requestCode(), i, withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        am.cancel(pi);
    }

    /**
     * Cancels each item in the previously stored list; any parse error abandons the rest of the
     * cancellation silently.
     */
    private static void cancelStoredAlarms(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            String json = sp.getString(PREF_ALARMS_JSON, "[]");
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                AlarmItem item = parseAlarm(arr.optJSONObject(i));
                if (item != null) cancelAlarm(ctx, item);
            }
        } catch (Exception ignored) {}
    }

    public static Intent buildAlarmIntent(Context ctx, AlarmItem item) {
        Intent i = new Intent(ctx, NativeAlarmReceiver.class);
        // The receiver sees this action and these extras, so any change must match the way
        // NativeAlarmReceiver reads them.
        i.setAction("kr.obneren.app.native_alarm.FIRE");
        i.putExtra("memoId", item.memoId);
        i.putExtra("title", item.title);
        i.putExtra("message", item.message);
        i.putExtra("alarmAt", item.alarmAt);
        i.putExtra("triggerAtMillis", item.scheduledAt);
        i.putExtra("voiceEnabled", item.voiceEnabled);
        i.putExtra("editUrl", item.editUrl);
        return i;
    }

    /**
     * Fire-and-forget on its own thread: it returns without sending when no token is stored,
     * replaces ":memoId" in the path with the URL-encoded id, and drops every error.
     */
    public static void postNativeEvent(final Context ctx, final String memoId, final String path, final JSONObject payload) {
        new Thread(() -> {
            try {
                String token = getNativeToken(ctx);
                if (token.trim().length() == 0) return;
                String safeMemoId = URLEncoder.encode(memoId, "UTF-8");
                String targetPath = path.replace(":memoId", safeMemoId);
                sendRequest(ctx, "POST", targetPath, token, payload);
            } catch (Exception ignored) {}
        }, "ExampleApp-NativeAlarmEvent").start();
    }

    /**
     * Counts alarms by the same one-minute rule as scheduleAll and sends the earliest as a UTC
     * timestamp with a literal Z, or JSON null when none remain.
     */
    private static void reportSyncStatus(Context ctx, JSONArray activeAlarms, String errorMessage) {
        try {
            String token = getNativeToken(ctx);
            if (token.trim().length() == 0) return;
            int count = 0;
            long next = Long.MAX_VALUE;
            long now = System.currentTimeMillis();
            for (int i = 0; i < activeAlarms.length(); i++) {
                AlarmItem item = parseAlarm(activeAlarms.optJSONObject(i));
                if (item == null) continue;
                if (item.scheduledAt <= now - 60000L) continue;
                count++;
                if (item.scheduledAt < next) next = item.scheduledAt;
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject payload = new JSONObject();
            payload.put("count", count);
            payload.put("nextAlarmAt", next == Long.MAX_VALUE ? JSONObject.NULL : fmt.format(new Date(next)));
            payload.put("error", errorMessage == null ? "" : errorMessage);
            sendRequest(ctx, "POST", "/api/native/alarms/synced", token, payload);
        } catch (Exception ignored) {}
    }

    /**
     * Returns the parsed JSON body for both success and error status codes, so callers must check
     * the "ok" field rather than rely on exceptions. WebView cookies for the server are attached
     * when present.
     */
    public static JSONObject sendRequest(Context ctx, String method, String path, String token, JSONObject body) throws IOException, JSONException {
        configureHttps();
        URL url = new URL(SERVER_BASE + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("x-obneren-native-alarm-token", token);
        String cookies = CookieManager.getInstance().getCookie(SERVER_BASE);
        if (cookies != null && cookies.trim().length() > 0) conn.setRequestProperty("Cookie", cookies);
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
        }
        int code = conn.getResponseCode();
        // Codes of 400 and above expose their body only through the error stream, which may be
        // null.
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return new JSONObject();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        // An empty body becomes an empty object, while a non-JSON body makes the JSONObject
        // constructor throw JSONException.
        String text = sb.length() == 0 ? "{}" : sb.toString();
        return new JSONObject(text);
    }

    // Installs the process-wide TLS socket factory and hostname verifier once.
    private static synchronized void configureHttps() {
        if (sslConfigured) return;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Accepts only the server host name, and still requires the platform's default
            // verifier to pass for it.
            HostnameVerifier hv = (hostname, session) -> "alarms.example".equalsIgnoreCase(hostname)
                    && defaultVerifier.verify(hostname, session);
            HttpsURLConnection.setDefaultHostnameVerifier(hv);
            sslConfigured = true;
        } catch (Exception ignored) {}
    }

    public static int withImmutableFlag(int flags) {
        // FLAG_IMMUTABLE exists from API 23, so it is added only there, and the caller's flags are
        // kept in every case.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /**
     * Parsed form of one server alarm entry; scheduledAt holds epoch milliseconds taken from
     * alarmAt.
     */
    public static class AlarmItem {
        public String id;
        public String memoId;
        public String title;
        public String message;
        public String alarmAt;
        public boolean voiceEnabled;
        public String editUrl;
        public long scheduledAt;
        /**
         * Alarms for the same memoId share this code and replace each other, and different memoIds
         * whose hashes are equal also share one slot.
         */
        public int requestCode() { return Math.abs(String.valueOf(memoId).hashCode()); }
    }

    /**
     * earliestAt is 0 when no upcoming alarm exists, and raw stays empty unless a server response
     * was received.
     */
    public static class SyncResult {
        public boolean ok;
        public int count;
        public long earliestAt;
        public String message;
        public String raw;
    }
}
