/*
 * Turns a broadcast whose extras carry an sse title, message, error code and optional data into a
 * high-priority notification. When tapped, it opens BaseActivity with those values and action code
 * 1008.
 */
package com.evvivan.smartfleet.receivers;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import app.BaseApplication;

import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;

public class MophoNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // convert the data to the notification object and show the notification.
        Bundle bundle = intent.getExtras();
        // Without extras there is nothing to show, so no notification is posted.
        if (bundle == null) {
            return;
        }

        Intent ni = new Intent(context, BaseActivity.class);
        ni.putExtra("ACTION", 1008);
        String title = bundle.getString("sse-title");
        String message = bundle.getString("sse-message");
        ni.putExtra("sse-title", title);
        ni.putExtra("sse-message", message);
        // Bundle.getInt yields 0 when sse-error-code is absent, so the activity always receives
        // some code.
        ni.putExtra("sse-error-code", bundle.getInt("sse-error-code"));
        // sse-data is copied only when present, so the activity sees the extra missing rather than
        // set to null.
        if (bundle.containsKey("sse-data")) {
            ni.putExtra("sse-data",
                    (Parcelable) bundle.getParcelable("sse-data"));
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "AFM_PERSISTABLE_CHANNEL").setSmallIcon(R.drawable.ic_notification).
                        setContentTitle(title).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_MAX).
                        setVibrate(new long[]{0, 100}).setDefaults(NotificationCompat.DEFAULT_SOUND);
        ActivityOptions options = ActivityOptions.makeBasic();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for an equal
        // BaseActivity intent, and intent equality ignores extras, so a tap carries the newest
        // values. Notification id 1008 likewise replaces the previous notification.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, ni,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle()));
        StringUtils2.showNotification(BaseApplication.getAppContext(), 1008, builder.build());
    }
}
