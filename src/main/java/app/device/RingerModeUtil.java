/*
 * Reads the ringer mode from AudioManager and answers two yes/no questions about it. A missing
 * manager or any exception counts as normal mode, so both checks return true when the mode cannot
 * be read.
 */
package app.device;

import android.content.Context;
import android.media.AudioManager;

public abstract class RingerModeUtil {

    /** 링거 모드 조회 (예외는 NORMAL 취급) */
    private static int getRingerMode(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return AudioManager.RINGER_MODE_NORMAL;
            return am.getRingerMode();
        } catch (Exception e) {
            return AudioManager.RINGER_MODE_NORMAL;
        }
    }

    /** 일반(NORMAL) 모드인지 */
    public static boolean isNormalMode(Context ctx) {
        return getRingerMode(ctx) == AudioManager.RINGER_MODE_NORMAL;
    }

    /** 일반 모드이거나 진동 모드인지 */
    public static boolean isNormalOrVibrateMode(Context ctx) {
        // Any other mode, such as silent, gives false.
        int m = getRingerMode(ctx);
        return m == AudioManager.RINGER_MODE_NORMAL
                || m == AudioManager.RINGER_MODE_VIBRATE;
    }
}
