/*
 * Maps the ringer mode to playback choices. Normal mode allows sound and vibration, vibrate mode
 * allows only vibration, and silent mode allows neither.
 */
package kr.obneren.app;

import android.content.Context;
import android.media.AudioManager;

/** Reads Android's system sound mode for native playback decisions. */
public final class NativeSoundMode {
  private NativeSoundMode() {}

  public static boolean shouldPlayAlarmSound(Context context) {
    return getRingerMode(context) == AudioManager.RINGER_MODE_NORMAL;
  }

  public static boolean shouldVibrate(Context context) {
    int mode = getRingerMode(context);
    return mode == AudioManager.RINGER_MODE_NORMAL || mode == AudioManager.RINGER_MODE_VIBRATE;
  }

  public static boolean isSilent(Context context) {
    return getRingerMode(context) == AudioManager.RINGER_MODE_SILENT;
  }

  /**
   * A missing audio service or any exception counts as normal mode, so sound and vibration are
   * allowed by default.
   */
  private static int getRingerMode(Context context) {
    try {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      return audioManager == null ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
    } catch (Exception ignored) {
      return AudioManager.RINGER_MODE_NORMAL;
    }
  }
}
