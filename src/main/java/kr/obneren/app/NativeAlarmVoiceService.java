/*
 * Speaks one alarm text aloud as a foreground service. onStartCommand goes foreground, reads and
 * trims the text extra, and creates a TextToSpeech engine. The engine's onInit callback picks a
 * Korean locale and speaks the text. The utterance listener stops the service when speech finishes
 * or fails, and onDestroy shuts the engine down. The tts field is shared by these callbacks and is
 * replaced on each start that has non-empty text.
 */
package kr.obneren.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import app.device.NotificationBuilderFactory;

/**
 * Speaks one alarm message in Korean as a foreground service, then stops itself.
 */
public class NativeAlarmVoiceService extends Service implements TextToSpeech.OnInitListener {
  private TextToSpeech tts;
  private String text = "";

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so the service must go foreground before anything else.
    startForeground(29143, buildNotification());
    // A missing intent or extra becomes the empty string, so blank or whitespace-only text stops
    // the service without creating an engine.
    text = intent == null || intent.getStringExtra("text") == null ? "" : intent.getStringExtra("text").trim();
    if (text.length() == 0) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // A new start replaces the engine, so only the latest message is spoken.
    shutdownTts();
    tts = new TextToSpeech(this, this);
    return START_NOT_STICKY;
  }

  @Override
  public void onInit(int status) {
    // tts is null here if onDestroy already ran shutdownTts before the engine finished
    // initialising.
    if (status != TextToSpeech.SUCCESS || tts == null) {
      stopSelf();
      return;
    }
    // Locale.KOREA is tried first. When its data is missing or unsupported, the language-only
    // Locale.KOREAN is the fallback, and that second result is not checked.
    int result = tts.setLanguage(Locale.KOREA);
    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
      tts.setLanguage(Locale.KOREAN);
    }
    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String utteranceId) {}
      @Override public void onDone(String utteranceId) { stopSelf(); }
      @Override public void onError(String utteranceId) { stopSelf(); }
    });
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "obneren-native-alarm-" + System.currentTimeMillis());
  }

  @Override
  public void onDestroy() {
    shutdownTts();
    stopForeground(true);
    super.onDestroy();
  }

  private void shutdownTts() {
    if (tts == null) return;
    try { tts.stop(); } catch (Exception ignored) {}
    try { tts.shutdown(); } catch (Exception ignored) {}
    tts = null;
  }

  private Notification buildNotification() {
    NativeAlarms.createScheduleChannel(this);
    return NotificationBuilderFactory.newBuilder(this, NativeAlarms.CHANNEL_ID)
      .setSmallIcon(getResources().getIdentifier("ic_notification_icon", "drawable", getPackageName()))
      .setContentTitle("MEMOPLAN 알림")
      .setContentText("알림 내용을 읽는 중입니다.")
      .setCategory(Notification.CATEGORY_ALARM)
      .setOngoing(true)
      .build();
  }
}
