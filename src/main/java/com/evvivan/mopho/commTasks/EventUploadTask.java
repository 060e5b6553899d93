/*
 * Each start command queues one upload on a single-thread executor shared by all instances, so
 * uploads run one after another off the main thread. An upload sends the device's stored events as
 * one JSON POST. Positive thresholds from the reply are written to the preferences. Only after
 * that are the sent events deleted.
 */
package com.evvivan.mopho.commTasks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.trip.data.EventUploadRequest;
import app.trip.data.MophoTripEvent;
import app.trip.data.TrackingThresholds;

import com.evvivan.framework.communication.CommunicationService;
import storage.AppPreferences;
import com.evvivan.mopho.utilities.AppUtils;
import com.evvivan.mopho.utilities.FileLogger;
import com.google.gson.Gson;

import database.TripDatabase;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the stored trip events of the device up to the given time (KEY_ARG_EVENT_UPLOAD_UPPER_TIMESTAMP)
 * and removes them once the server has them. The reply carries the tracking thresholds, which
 * replace the trip engine's frequencies, speeding and idling thresholds. Without a network, or
 * when the upload fails, the upload stays pending until the network comes back.
 */
public class EventUploadTask extends Service
{
    private static final String TAG = "EventUploadTask";

    /**
     * Because this thread is shared and runs one task at a time, a second upload only queries the
     * store after the first has finished deleting.
     */
    private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        final String deviceId = intent == null ? null : intent.getStringExtra("KEY_ARG_DEVICE_ID");
        // A missing intent or extra makes the current time the inclusive upper bound, so every
        // event stored so far is eligible.
        final long upperTime = intent == null ? System.currentTimeMillis()
                : intent.getLongExtra("KEY_ARG_EVENT_UPLOAD_UPPER_TIMESTAMP", System.currentTimeMillis());
        uploader.execute(new Runnable()
        {
            @Override
            public void run()
            {
                upload(deviceId, upperTime);
                // stopSelf with this start id stops the service only if no later start command has
                // arrived, so a queued upload is not cut short.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not recreated with a null intent just to resume
        // this work.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    void upload(String deviceId, long upperTime)
    {
        AppPreferences prefs = AppPreferences.getInstance();
        // With no device id, which includes a null intent, or with no network, nothing is read and
        // the upload is only marked pending.
        if (deviceId == null || !AppUtils.isNetworkAvailable(this)) {
            prefs.putBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", true);
            return;
        }
        // The events come oldest first, up to and including upperTime; the bound is passed as text
        // in the selection arguments.
        ArrayList events = TripDatabase.getInstance().queryOrdered(MophoTripEvent.class,
                "deviceId=? AND crumbCreatedAt<=?", new String[]{deviceId, String.valueOf(upperTime)},
                "crumbCreatedAt");
        // Having nothing to send counts as a finished upload: the pending flag is cleared and the
        // upload time is stamped.
        if (events.isEmpty()) {
            prefs.putBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", false);
            prefs.putLong("KEY_LAST_EVENT_UPLOAD_TIMESTAMP", System.currentTimeMillis());
            return;
        }

        EventUploadRequest request = new EventUploadRequest();
        request.serialNum = deviceId;
        request.appId = prefs.getInt("KEY_APP_ID", 0);
        request.events = events;

        Gson gson = new Gson();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    CommunicationService.getInstance().getFleetWsUrl() + "v3/mopho/events.json").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            FileLogger.debug(TAG, "upload of " + events.size() + " events, status " + status);
            // Integer division keeps the status class: 200 or 204 give 2 and go on, while 304
            // gives 3 and 500 gives 5. Those leave the events stored and the upload pending.
            if (status / 100 != 2) {
                prefs.putBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", true);
                return;
            }
            TrackingThresholds thresholds;
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                thresholds = gson.fromJson(reader, TrackingThresholds.class);
            }
            // An empty reply body makes Gson return null, which changes nothing. A threshold that
            // is 0 or missing keeps the current preference.
            if (thresholds != null) {
                if (thresholds.trackOn > 0) {
                    prefs.putInt("KEY_TRIP_ON_FREQUENCY_MINS", thresholds.trackOn);
                }
                if (thresholds.trackOff > 0) {
                    prefs.putInt("KEY_TRIP_OFF_FREQUENCY_MINS", thresholds.trackOff);
                }
                // For example, 36 km/h is stored as 10 m/s, the unit MophoFacade.getSpeedThreshold
                // reads.
                if (thresholds.speedingThreshold > 0) {
                    // km/h to m/s
                    prefs.putFloat("KEY_SPEEDING_THRESHOLD_MPS", thresholds.speedingThreshold / 3.6F);
                }
                if (thresholds.idlingThreshold > 0) {
                    prefs.putInt("KEY_IDLING_EVENT_THRESHOLD_MINS", thresholds.idlingThreshold);
                }
            }
            prefs.putLong("KEY_LAST_EVENT_UPLOAD_TIMESTAMP", System.currentTimeMillis());
            prefs.putBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", false);
            // Deletion comes last. If the request or the parsing of the reply throws, the events
            // stay stored and are sent again on retry.
            TripDatabase.getInstance().deleteAll(events);
        } catch (Exception exception) {
            FileLogger.errorWithCause(TAG, "Trip event upload failed", exception);
            prefs.putBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", true);
        } finally {
            if (connection != null) {
                // disconnect runs on every path, including the early return after a status outside
                // 2xx.
                connection.disconnect();
            }
        }
    }
}
