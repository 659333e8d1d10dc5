/*
 * Plays a single network audio stream as a foreground service. A PLAY intent posts an ongoing
 * notification titled with the name extra. play then releases any current MediaPlayer and prepares
 * a new one asynchronously, starting it once prepared. Any other action, or a null intent,
 * releases the player, removes the notification and stops the service. The player field is the
 * only state; it is released before replacement, on stop, on a setup error and in onDestroy.
 */
package kr.obneren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import compat.NotificationChannelFactory;
import app.device.NotificationBuilderFactory;

/**
 * Plays one radio stream in the foreground. PLAY replaces any stream already playing; STOP ends it.
 */
public class NativeRadioService extends Service {
  private static final String ACTION_PLAY = "kr.obneren.app.radio.PLAY";
  private static final String CHANNEL_ID = "obneren_radio";
  private static final int NOTIFICATION_ID = 29162;

  private MediaPlayer player;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // getAction may return null, and ACTION_PLAY.equals treats that like any other non-play
    // action, so it falls through to stopping.
    String action = intent == null ? "" : intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      String name = intent.getStringExtra("name");
      startForeground(NOTIFICATION_ID, buildNotification(name == null ? "OBNEREN 라디오" : name));
      play(intent.getStringExtra("streamUrl"));
      return START_NOT_STICKY;
    }
    releasePlayer();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    return START_NOT_STICKY;
  }

  private void play(String streamUrl) {
    releasePlayer();
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build());
      player.setOnPreparedListener(MediaPlayer::start);
      // A null or unusable streamUrl makes setup throw, and the catch turns that into a release
      // and stopSelf after the foreground notification was already posted.
      player.setDataSource(streamUrl);
      // Streams are prepared off the main thread; playback starts once prepared.
      player.prepareAsync();
    } catch (Exception e) {
      releasePlayer();
      stopSelf();
    }
  }

  private void releasePlayer() {
    if (player == null) return;
    try { player.release(); } catch (Exception ignored) {}
    player = null;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }

  private Notification buildNotification(String name) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created only when the manager has none with this id. Its sound is set to null
    // so posting the notification plays no tone.
    if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
      NotificationChannel channel = NotificationChannelFactory.newChannel(CHANNEL_ID, "OBNEREN 라디오", NotificationManager.IMPORTANCE_LOW);
      channel.setSound(null, null);
      manager.createNotificationChannel(channel);
    }
    return NotificationBuilderFactory.newBuilder(this, CHANNEL_ID)
      .setSmallIcon(getResources().getIdentifier("ic_notification_icon", "drawable", getPackageName()))
      .setContentTitle(name)
      .setContentText("라디오 재생 중")
      .setCategory(Notification.CATEGORY_SERVICE)
      .setOngoing(true)
      .build();
  }
}
