package com.evvivan.framework.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts notifications through the system's notification manager.
 */
public class NotificationUtils {

    private NotificationUtils() {
    }

    public static void showNotification(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(id, notification);
        }
    }

    public static void notifyUser(Context context, int id, Notification notification) {
        showNotification(context, id, notification);
    }
}
