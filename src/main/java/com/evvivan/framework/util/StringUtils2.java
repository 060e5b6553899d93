package com.evvivan.framework.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evvivan.framework.communication.CommunicationService;
import com.google.gson.Gson;

/**
 Small helpers of the framework: string checks, the server environment, notifications by id and
 JSON conversion.
 */
public final class StringUtils2 {

    private static final String TAG = "StringUtils2";

    private StringUtils2() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return isEmpty(value);
    }

    /**
     True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean hasText(CharSequence value) {
        return !isBlank(value);
    }

    /**
     True when the app talks to the production environment (the default).
     */
    public static boolean isProduction() {
        return "PROD".equals(AppPreferences.getInstance().getString("APP_SERVER_ENVIRONMENT", "PROD"));
    }

    public static boolean isProductionBuild() {
        return isProduction();
    }

    /**
     Certificates are pinned for the production environment when its service is reached over
     TLS (a configuration with plain http URLs has no certificate to pin).
     */
    public static boolean isPinningEnabled() {
        String fleetUrl = CommunicationService.getInstance().getFleetWsUrl();
        return isProduction() && fleetUrl != null && fleetUrl.startsWith("https://");
    }

    public static void showNotification(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && notification != null) {
            manager.notify(id, notification);
        }
    }

    public static void cancelNotification(Context context, int id) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /**
     Screens clear the notification that led to them (forced logout, roadside status, score sync,
     rewards) under these names.
     */
    public static void applyFlags(Context context, int id) {
        cancelNotification(context, id);
    }

    public static void requestLocationSettings(Context context, int id) {
        cancelNotification(context, id);
    }

    public static void requestPermission(Context context, int id) {
        cancelNotification(context, id);
    }

    public static void updateBadge(Context context, int id) {
        cancelNotification(context, id);
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     Writes the crash time to the log before the platform ends the process.
     */
    public static void recordCrash(Context context) {
        FileLogger.error(TAG, "App crashed at " + System.currentTimeMillis());
    }

    public static void log(String tag, String message) {
        FileLogger.debug(tag, message);
    }

    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }

    public static Object fromJson(String json, Class type) {
        return new Gson().fromJson(json, type);
    }
}
