/*
 * Records mono 16-bit 48 kHz microphone audio in a foreground service and writes it to a WAV file,
 * reporting progress through static getters and package-scoped status broadcasts. An ACTION_START
 * intent fixes the mode, opens an AudioRecord, reserves a 44-byte header and starts a worker
 * thread that reads PCM, scales it by a mode-specific gain and appends it. ACTION_STOP or
 * onDestroy clears the recording flag, stops the recorder, joins the thread and then fills in the
 * header from the byte count. Static volatile fields hold session state for other components,
 * while the recorder, thread, wake lock and effects belong to the service instance.
 */
package kr.obneren.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import compat.NotificationChannelFactory;

import device.AudioRecordCompat;
import app.device.AudioRecordFactory;
import app.device.NotificationBuilderFactory;

public class NativeRecordService extends Service {

    /**
     * START and STOP are handled in onStartCommand; STATUS is the action of every broadcast sent
     * by broadcastStatus.
     */
    public static final String ACTION_START = "kr.obneren.app.native_record.START";
    public static final String ACTION_STOP = "kr.obneren.app.native_record.STOP";
    public static final String ACTION_STATUS = "kr.obneren.app.native_record.STATUS";

    /**
     * These three constants must match both the capture format in createAudioRecord and the fields
     * written by writeWavHeader, or the header would misdescribe the data.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_COUNT = 1;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int NOTIFICATION_ID = 1912;
    private static final String CHANNEL_ID = "obneren_native_record";

    /**
     * Plain strings compared in the is*Mode checks, where either field can select a mode; they are
     * replaced only by a START that arrives while not recording.
     */
    private String mode = "lecture";
    private String docType = "lecture";
    private String token = "";

    /**
     * Static and volatile so other components can poll the session through the static getters, and
     * so the worker thread sees recording go false when stopRecording clears it.
     */
    private static volatile boolean recording = false;
    private static volatile long startTimeMillis = 0L;
    private static volatile File outputFile = null;
    private static volatile String statusMessage = "";

    private AudioRecord recorder;
    private Thread recordThread;
    private PowerManager.WakeLock wakeLock;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    /**
     * Added to by the worker thread for every chunk and read by stopRecording after joining that
     * thread, to set the RIFF and data sizes.
     */
    private long bytesWritten = 0L;

    private boolean isTvMode() {
        return "tv".equals(mode) || "broadcast".equals(docType);
    }

    private boolean isLectureMode() {
        return "lecture".equals(mode) || "lecture".equals(docType);
    }

    private boolean isMusicMode() {
        return "music".equals(mode) || "music".equals(docType);
    }

    private boolean isMeetingMode() {
        return "meeting".equals(mode) || "meeting".equals(docType);
    }

    private boolean isConsultMode() {
        return "consult".equals(mode) || "consult".equals(docType);
    }

    /**
     * Read only by resolveAudioSource, where tv, lecture, meeting and consult have already
     * returned, so this test there decides UNPROCESSED only for music.
     */
    private boolean isUnprocessedMode() {
        return "lecture".equals(mode) || "tv".equals(mode) || "broadcast".equals(docType)
                || "music".equals(mode) || "music".equals(docType)
                || "meeting".equals(mode) || "consult".equals(mode);
    }

    private int getNoiseGateThreshold() {
        if (isTvMode()) return 0;
        if (isLectureMode()) return 0;
        if (isMeetingMode()) return 0;
        if (isConsultMode()) return 0;
        if (isMusicMode()) return 0;
        return 0;
    }

    /**
     * Multipliers applied to each sample by applyGain; the checks run in order, so when mode and
     * docType name different modes the first match wins, e.g. mode "lecture" with docType
     * "broadcast" gives 1.12 through isTvMode.
     */
    private float getGainFactor() {
        if (isTvMode()) return 1.12f;
        if (isLectureMode()) return 1.10f;
        if (isMeetingMode()) return 1.08f;
        if (isConsultMode()) return 1.05f;
        if (isMusicMode()) return 1.0f;
        return 1.0f;
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * Integer division truncates, so 1999 ms after start reports 1 second; the result is 0
     * whenever no session is running, and Math.max keeps it from going negative if the clock moves
     * backwards.
     */
    public static long getElapsedSeconds() {
        if (!recording || startTimeMillis <= 0L) return 0L;
        return Math.max(0L, (System.currentTimeMillis() - startTimeMillis) / 1000L);
    }

    public static File getOutputFile() {
        return outputFile;
    }

    public static String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, and getAction can also return null; in both
        // cases neither action matches and no recording starts.
        String action = intent != null ? intent.getAction() : "";
        if (ACTION_STOP.equals(action)) {
            stopRecording(true);
            // START_NOT_STICKY means the system will not recreate the service after a stop request
            // if it is later killed.
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            // A START while recording keeps the running session's mode, docType and token.
            if (!recording) {
                mode = intent.getStringExtra("mode") != null ? intent.getStringExtra("mode") : "lecture";
                // When docType is absent it copies mode, so an intent with only mode "music" also
                // makes docType "music".
                docType = intent.getStringExtra("docType") != null ? intent.getStringExtra("docType") : mode;
                token = intent.getStringExtra("token") != null ? intent.getStringExtra("token") : "";
            }
            startRecording();
        }
        // A recreated sticky service receives a null intent and does not resume recording on its
        // own.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passes false because the service is already being destroyed, so stopSelf is not needed.
        if (recording) stopRecording(false);
        releaseWakeLock();
        super.onDestroy();
    }

    private void startRecording() {
        // A repeated START only re-announces the current state instead of opening a second
        // AudioRecord.
        if (recording) {
            broadcastStatus("");
            return;
        }

        // The runtime permission is checked before startForeground, so a missing grant ends the
        // service with a status message instead of an exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            statusMessage = "마이크 권한이 필요합니다.";
            broadcastStatus(statusMessage);
            stopSelf();
            return;
        }

        try {
            // Foreground state and the wake lock come first so capture keeps running with the
            // screen off; an exception here, such as a refused microphone foreground service,
            // lands in the catch and is turned into a user message by describeError.
            startForeground(NOTIFICATION_ID, buildNotification("녹음 준비 중"));
            acquireWakeLock();
            int minBuffer = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // At least twice the minimum and never under 48000 bytes, which is 0.25 s at 96000
            // bytes per second; if getMinBufferSize returns a negative error code the result is
            // still 48000. The same size is used for each read in recordLoop.
            int bufferSize = Math.max(minBuffer * 2, SAMPLE_RATE);
            recorder = createAudioRecord(bufferSize);
            // A constructed AudioRecord can still be uninitialized, so its state is checked as
            // well as null, and a failed instance is released before giving up.
            if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                if (recorder != null) recorder.release();
                recorder = null;
                statusMessage = "녹음 장치를 초기화하지 못했습니다.";
                broadcastStatus(statusMessage);
                stopSelf();
                return;
            }

            // The file and its zeroed header must exist before the worker starts, because
            // recordLoop opens it and seeks past byte 44.
            outputFile = createOutputFile();
            bytesWritten = 0L;
            prepareWavFile(outputFile);
            recorder.startRecording();
            // The start time is set before the flag, so any caller that sees recording true also
            // sees a valid start time.
            startTimeMillis = System.currentTimeMillis();
            recording = true;
            statusMessage = "";
            // Effects attach to the recorder's audio session id, so they can only be created once
            // the recorder exists.
            enableAudioEffects();

            recordThread = new Thread(() -> recordLoop(bufferSize), "OBNEREN-NativeRecordService");
            recordThread.start();
            broadcastStatus("");
        } catch (Exception e) {
            // stopRecording(false) releases whatever was opened before the failure and, if both
            // recorder and file exist, writes a header for the bytes recorded so far.
            statusMessage = describeError(e);
            broadcastStatus(statusMessage);
            stopRecording(false);
        }
    }

    /**
     * Runs on the worker thread until recording is false or the recorder field is nulled; it uses
     * its own file handle, and stopRecording writes the header through a separate one after
     * joining this thread.
     */
    private void recordLoop(int bufferSize) {
        byte[] buffer = new byte[bufferSize];
        long lastNotifyAt = 0L;
        try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
            // PCM 데이터는 44바이트 WAV 헤더 뒤부터 기록합니다.
            raf.seek(44);
            while (recording) {
                // Local copy so stopRecording nulling the field cannot cause a
                // NullPointerException between the check and the read.
                AudioRecord activeRecorder = recorder;
                if (activeRecorder == null) {
                    return;
                }
                int read = activeRecorder.read(buffer, 0, buffer.length);
                // Zero or negative results, meaning no data or an AudioRecord error code, are
                // skipped and the loop reads again.
                if (read > 0) {
                    applyGain(buffer, read);
                    raf.write(buffer, 0, read);
                    bytesWritten += read;
                    long now = System.currentTimeMillis();
                    // The notification and status broadcast are throttled to about once per
                    // second, however often reads return.
                    if (now - lastNotifyAt >= 1000L) {
                        updateNotification();
                        broadcastStatus("");
                        lastNotifyAt = now;
                    }
                }
            }
        } catch (IOException e) {
            // A write failure stops the session but not the service; stopRecording broadcasts this
            // message.
            statusMessage = "파일 저장 오류: " + e.getMessage();
            stopRecording(false);
        }
    }

    /**
     * stopService is true only for ACTION_STOP; onDestroy and the error paths pass false.
     */
    private void stopRecording(boolean stopService) {
        // Only a session this instance opened is finished; a STOP without one leaves the last file.
        File finishedFile = recorder != null ? outputFile : null;
        // Clearing the flag before anything else lets recordLoop leave its while loop.
        recording = false;
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception ignored) {
        }

        if (recordThread != null) {
            try {
                // Waits up to 1.4 s so the worker can finish its last write before the header is
                // filled in.
                recordThread.join(1400L);
            } catch (InterruptedException ignored) {
            }
            recordThread = null;
        }

        try {
            if (finishedFile != null && finishedFile.exists()) {
                // Example: 10 s of audio is 960000 PCM bytes, giving a RIFF size of 960036 and a
                // data size of 960000.
                writeWavHeader(finishedFile, bytesWritten);
            }
        } catch (Exception e) {
            statusMessage = "녹음 파일 마감 오류: " + e.getMessage();
        }

        releaseWakeLock();
        releaseAudioEffects();
        // Carries any error set during the session or while writing the header; it is empty after
        // a normal stop.
        broadcastStatus(statusMessage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        if (stopService) stopSelf();
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Called from the worker about once per second, rebuilding the whole notification with
            // text such as "02:05 녹음 중".
            manager.notify(NOTIFICATION_ID, buildNotification(formatDuration(getElapsedSeconds()) + " 녹음 중"));
        }
    }

    private Notification buildNotification(String text) {
        createNotificationChannel();
        Intent activityIntent = new Intent(this, NativeRecordActivity.class);
        activityIntent.putExtra("mode", mode);
        activityIntent.putExtra("docType", docType);
        activityIntent.putExtra("token", token);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the current mode, docType and token on each build.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, piFlags);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationBuilderFactory.newBuilder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
                .setSmallIcon(getResources().getIdentifier("ic_notification_icon", "drawable", getPackageName()))
                .setContentTitle("OBNEREN " + getModeLabel() + " 녹음 중")
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Called on every notification build; registering an existing channel ID again does not create
     * a duplicate channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = NotificationChannelFactory.newChannel(CHANNEL_ID, "OBNEREN 녹음", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("OBNEREN 원거리 녹음이 계속 실행되도록 표시합니다.");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private File createOutputFile() {
        // Falls back to internal storage when external app storage is unavailable; the name
        // follows obneren_<docType>_<yyyyMMdd_HHmmss>.wav.
        File dir = getExternalFilesDir("recordings");
        if (dir == null) dir = getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        return new File(dir, "obneren_" + docType + "_" + stamp + ".wav");
    }

    // 녹음 종료 시 채울 WAV 헤더 자리(44바이트)를 비워 둡니다.
    private void prepareWavFile(File file) throws IOException {
        // setLength(0) truncates any existing file of the same name before the 44 zero bytes are
        // written.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(0);
            raf.write(new byte[44]);
        }
    }

    private void writeWavHeader(File file, long pcmBytes) throws IOException {
        // For mono 16-bit at 48000 Hz, byteRate is 96000 and blockAlign is 2.
        int byteRate = SAMPLE_RATE * CHANNEL_COUNT * (BITS_PER_SAMPLE / 8);
        int blockAlign = CHANNEL_COUNT * (BITS_PER_SAMPLE / 8);
        // 36 counts the header bytes after the RIFF size field: 4 for WAVE, 24 for the fmt chunk
        // with its id and size, and 8 for the data id and size.
        long riffChunkSize = 36 + pcmBytes;

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(0);
            raf.writeBytes("RIFF");
            writeIntLE(raf, (int) riffChunkSize);
            raf.writeBytes("WAVE");
            raf.writeBytes("fmt ");
            // An fmt chunk size of 16 and format code 1 describe plain PCM.
            writeIntLE(raf, 16);
            writeShortLE(raf, (short) 1);
            writeShortLE(raf, (short) CHANNEL_COUNT);
            writeIntLE(raf, SAMPLE_RATE);
            writeIntLE(raf, byteRate);
            writeShortLE(raf, (short) blockAlign);
            writeShortLE(raf, (short) BITS_PER_SAMPLE);
            raf.writeBytes("data");
            writeIntLE(raf, (int) pcmBytes);
        }
    }

    /**
     * RandomAccessFile.writeInt is big-endian, so bytes are written one at a time, lowest first;
     * 96000 (0x00017700) becomes 00 77 01 00.
     */
    private void writeIntLE(RandomAccessFile raf, int value) throws IOException {
        raf.write(value & 0xff);
        raf.write((value >> 8) & 0xff);
        raf.write((value >> 16) & 0xff);
        raf.write((value >> 24) & 0xff);
    }

    private void writeShortLE(RandomAccessFile raf, short value) throws IOException {
        raf.write(value & 0xff);
        raf.write((value >> 8) & 0xff);
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBNEREN:NativeRecord");
                wakeLock.setReferenceCounted(false);
                // Not reference-counted, so the single release in releaseWakeLock frees it; the
                // 6-hour timeout (21,600,000 ms) frees it even if release never runs.
                wakeLock.acquire(6 * 60 * 60 * 1000L);
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        // Nulling lets the next acquireWakeLock create a fresh lock.
        wakeLock = null;
    }

    private int resolveAudioSource() {
        // Order matters: tv, lecture and meeting take VOICE_RECOGNITION before consult is tested,
        // so the default "lecture" mode uses that source.
        if (isTvMode() || isLectureMode() || isMeetingMode()) return MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (isConsultMode()) return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isUnprocessedMode()) return MediaRecorder.AudioSource.UNPROCESSED;
        return MediaRecorder.AudioSource.MIC;
    }

    private AudioRecord createAudioRecord(int bufferSize) {
        int source = resolveAudioSource();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AudioRecordCompat.prepare();
                AudioRecord.Builder builder = AudioRecordFactory
                        .newBuilder()
                        .setAudioSource(source)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(bufferSize);
                return builder.build();
            }
            return new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception firstFailure) {
            try {
                return new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private void enableAudioEffects() {
        if (recorder == null) return;
        try {
            int sessionId = recorder.getAudioSessionId();
            // Its own try so a noise suppressor failure does not stop the echo canceler from being
            // tried.
            try {
                if (NoiseSuppressor.isAvailable()) {
                    noiseSuppressor = NoiseSuppressor.create(sessionId);
                    if (noiseSuppressor != null) noiseSuppressor.setEnabled(true);
                }
            } catch (Exception ignored) {
            }
            // Music mode skips echo cancellation but still gets noise suppression.
            if (!isMusicMode() && AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(sessionId);
                if (echoCanceler != null) echoCanceler.setEnabled(true);
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseAudioEffects() {
        try {
            if (noiseSuppressor != null) noiseSuppressor.release();
        } catch (Exception ignored) {
        }
        try {
            if (echoCanceler != null) echoCanceler.release();
        } catch (Exception ignored) {
        }
        try {
            if (gainControl != null) gainControl.release();
        } catch (Exception ignored) {
        }
        noiseSuppressor = null;
        echoCanceler = null;
        gainControl = null;
    }

    // 16비트 리틀 엔디언 PCM 샘플에 이득과 노이즈 게이트를 적용합니다.
    private void applyGain(byte[] buffer, int length) {
        float gain = getGainFactor();
        int noiseGateThreshold = getNoiseGateThreshold();
        // Fast path: with unity gain and no gate the buffer is left untouched, as for music and
        // unmatched modes.
        if (gain == 1.0f && noiseGateThreshold <= 0) return;
        // The i + 1 < length bound leaves an odd trailing byte unprocessed.
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked to unsigned while the high byte keeps its sign when promoted,
            // so bytes 00 80 decode to -32768.
            int sample = (buffer[i] & 0xff) | (buffer[i + 1] << 8);
            if (noiseGateThreshold > 0 && Math.abs(sample) < noiseGateThreshold) {
                sample = 0;
            } else {
                // Example at gain 1.10: 20000 becomes 22000, while 31000 gives 34100 and is
                // clamped to 32767.
                sample = Math.round(sample * gain);
                if (sample > 32767) sample = 32767;
                if (sample < -32768) sample = -32768;
            }
            buffer[i] = (byte) (sample & 0xff);
            buffer[i + 1] = (byte) ((sample >> 8) & 0xff);
        }
    }

    private void broadcastStatus(String error) {
        Intent intent = new Intent(ACTION_STATUS);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("recording", recording);
        intent.putExtra("seconds", getElapsedSeconds());
        intent.putExtra("filePath", outputFile != null ? outputFile.getAbsolutePath() : "");
        intent.putExtra("error", error == null ? "" : error);
        sendBroadcast(intent);
    }

    private String getModeLabel() {
        // Uses the same precedence as the gain checks; lecture and unmatched modes fall through to
        // the default label.
        if ("tv".equals(mode) || "broadcast".equals(docType)) return "TV";
        if ("meeting".equals(mode) || "meeting".equals(docType)) return "회의";
        if ("consult".equals(mode) || "consult".equals(docType)) return "상담";
        if ("music".equals(mode) || "music".equals(docType)) return "음악";
        if ("normal".equals(mode) || "normal".equals(docType)) return "일반";
        return "원거리";
    }

    private String formatDuration(long totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        // 125 s gives "02:05"; minutes are not capped at 59, so 3725 s shows "62:05".
        return String.format(Locale.KOREA, "%02d:%02d", minutes, seconds);
    }

    private String describeError(Exception e) {
        // When the message is null, the exception's toString is used instead.
        String message = e != null && e.getMessage() != null ? e.getMessage() : String.valueOf(e);
        if (message != null) {
            // Messages naming the microphone foreground-service type or RECORD_AUDIO are replaced
            // by a fixed instruction to allow microphone access and retry with this screen on.
            if (message.contains("FOREGROUND_SERVICE_MICROPHONE")
                    || message.contains("Starting FGS with type microphone")
                    || message.contains("foreground only permission")
                    || message.contains("RECORD_AUDIO")) {
                return "마이크 녹음 권한 또는 백그라운드 녹음 권한이 허용되지 않았습니다. 앱 권한에서 마이크를 허용한 뒤, 이 화면을 켠 상태에서 다시 시작해 주세요.";
            }
        }
        if (message != null && message.length() > 0) return message;
        return "녹음을 시작하지 못했습니다.";
    }
}
