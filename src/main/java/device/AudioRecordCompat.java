package device;

/**
 * Called before an AudioRecord is built; nothing needs preparing on the supported API levels.
 */
public abstract class AudioRecordCompat {
    public static void prepare() {}
}
