/*
 * Creates a NotificationChannel from an id, display name and importance for the services that
 * build their own channels.
 */
package compat;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        // Notification channels exist from API level 26.
        return new NotificationChannel(id, name, importance);
    }
}
