/*
 * Creates a new Notification.Builder for the given context and channel id on each call.
 */
package app.device;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder newBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }
}
