/*
 * Static helper returning a new AudioRecord.Builder on each call.
 */
package app.device;

import android.media.AudioRecord;

public abstract class AudioRecordFactory {
    public static AudioRecord.Builder newBuilder() {
        return new AudioRecord.Builder();
    }
}
