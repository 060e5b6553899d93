/*
 * Turns activity-recognition results and location updates into recorded driving trips through one
 * shared instance. handleDetectedActivities starts, schedules or ends trips from a five-entry
 * activity history. onGpsLocation smooths speed, adds up distance and feeds the speeding, idling
 * and sudden-event detectors, which write trip events to TripDatabase and ask an upload service to
 * send them. Trip state that must survive a service restart is kept in AppPreferences. Every
 * event's trip number is the trip start timestamp in whole seconds, so that preference must be
 * written before events are created.
 */
package com.evvivan.mopho;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import app.gps2.GpsListener;
import app.gps2.GpsSatelliteService;
import app.gps2.GpsService;
import app.trip.data.GpsData;
import app.trip.data.MophoTripEvent;
import app.trip.data.NoBeaconTripEvent;

import com.evvivan.mopho.commTasks.EventUploadTask;
import com.evvivan.mopho.receivers.ActivityRecognitionReceiver;
import com.evvivan.mopho.receivers.ActivityTransitionReceiver;
import com.evvivan.mopho.receivers.MophoConnectivityReceiver;
import com.evvivan.mopho.utilities.AppConstants;
import com.evvivan.mopho.utilities.AppUtils;
import com.evvivan.mopho.utilities.BeaconUtility;
import com.evvivan.mopho.utilities.DebugDataSender;
import com.evvivan.mopho.utilities.FileLogger;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.PolyUtil;

import storage.AppPreferences;
import storage.AppStateListener;
import database.TripDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements GpsListener so both location services deliver points to onGpsLocation and errors to
 * onGpsError. Mutable trip state is kept on the single instance or in AppPreferences.
 */
public class MophoClient implements GpsListener
{
    private static final String TAG = "MophoClient";

    /**
     * Application context held statically so getContext works from code that has no reference to
     * the instance. The application context lives as long as the process, unlike an Activity, so
     * keeping it does not pin a screen in memory.
     */
    private static Context appContext;
    /**
     * Set at the end of initialize and cleared in deinitialize. While it is true a second
     * initialize returns early, and deinitialize and deinitializeForced only act while it is true.
     */
    private static boolean initialized;
    private static boolean started;
    /**
     * Monitor shared by trip start, trip end, GPS point saving, idling events, the periodic
     * routine and uploads. It keeps the preference updates and database writes of one of these
     * routines from interleaving with another.
     */
    private static final Object tripLock = new Object();
    private static final Long maxTripDurationMillis = 10 * 60 * 60 * 1000L;
    private static MophoClient instance = null;
    private final boolean isDebug = false;
    /**
     * Hard acceleration or hard brake event that calculateSuddenEvents is still extending, or null
     * when none is open. It is reported and replaced when the direction changes, and reported and
     * cleared when a point no longer qualifies.
     */
    private MophoTripEvent activeEvent;
    /**
     * Previous location point handed to onGpsLocation. The distance, time-step and provider
     * comparisons all read it, so it is reassigned only after those calculations.
     */
    private Location lastKnownLocation;
    /**
     * Wall-clock time of the previous activity recognition result. It is 0 until the first result,
     * which makes the first computed gap 0 and keeps that gap out of the average.
     */
    private long lastActivityUpdateTimestamp = 0L;
    /**
     * Sliding window of the last three positive gaps between activity results.
     * totalActivityTimeGap holds their sum, so the average needs no loop over the list.
     */
    private final List activityTimeGaps = new ArrayList();
    private long totalActivityTimeGap = 0;
    /**
     * Gap between the latest two activity results. handleDetectedActivities uses it to skip a trip
     * start after a long silence.
     */
    private long currentActivityUpdateDelay;
    /**
     * Sliding window of the in-vehicle confidences of the last five activity results.
     * sumOfInVehicleConfidence is kept equal to their sum.
     */
    private final List recentInVehicleConfidences = new ArrayList();
    private int sumOfInVehicleConfidence = 0;
    /**
     * Average of the last three activity gaps. It stays 0 until the fourth gap arrives, because it
     * is recomputed only when the window overflows.
     */
    private long avgActivityTimeGapInMillis = 0L;
    /**
     * True while this object is registered with GpsService, the fused source. While it is true,
     * predicted speed is held at 0 and no driving events are computed.
     */
    private boolean gpsEnabled = true;
    /**
     * Set by executePeriodicRoutine when an off-trip data collection is due, so the fused listener
     * is not dropped before sendGpsEventIfDue posts the point. It is cleared once that point is
     * posted.
     */
    private boolean keepGpsOn;
    /**
     * Set by initialize after a restart during a trip. The first driving point then adds the
     * distance between the last saved position and the new one.
     */
    private boolean isCrashDistancePending = false;
    /**
     * Trip start requested by activity recognition but deferred until a fresh location point
     * arrives in onGpsLocation.
     */
    private boolean isTripStartScheduled = false;
    /**
     * Trip start requested by triggerSensorTripStart. onGpsLocation acts on it only once the
     * predicted speed exceeds 1.8 m/s.
     */
    private boolean isSensorTripStartScheduled = false;
    /**
     * Distance of the current trip in metres. The periodic routine mirrors it to
     * KEY_CURRENT_TRIP_DISTANCE_IN_METRES so it survives a restart.
     */
    private float tripDistance = 0;
    /**
     * Smoothed speed in m/s. It is changed only through setPredictedSpeed, so the listener sees
     * each new value.
     */
    private float predictedSpeed = 0;
    /**
     * Highest smoothed speed of the current trip, in m/s.
     */
    private float peakTripSpeed = 0;
    private final SpeedingParameters speedingParameters = new SpeedingParameters();
    private final IdlingParameters idlingParameters = new IdlingParameters();
    /**
     * Receiver of trip, speed, idling and speeding callbacks. It may be null, so every call to it
     * is guarded.
     */
    private TripEventListener tripListener;

    private ActivityRecognitionClient activityRecogClient;

    /**
     * Partial wake lock held from initialize until deinitialize, so the CPU keeps processing
     * updates while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Whether new trips should be beacon trips. A trip start copies it into isBeaconTrip and into
     * a preference, so a change only affects the next trip.
     */
    private boolean beaconScanningEnabled = false;
    /**
     * Whether the current trip started with beacon scanning on. It selects which beacon id
     * createEvent stamps and which flag isVerifiedTrip reports.
     */
    private boolean isBeaconTrip = false;

    private MophoClient(Context context)
    {
        // Only the application context is kept, whatever kind of context the caller passes.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the single instance, creating it on the first call. That first call also registers
     * an AppStateListener with TripDatabase and creates the database instance. Later calls ignore
     * their context argument.
     */
    public static MophoClient getInstance(Context context)
    {
        if (instance == null) {
            instance = new MophoClient(context);
            TripDatabase.registerStateListener(new AppStateListener());
            TripDatabase.getInstance();
        }
        return instance;
    }

    public static Context getContext()
    {
        return appContext;
    }

    public static boolean isStarted()
    {
        return started;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Decides whether the current trip counts as beacon verified and stores the answer in
     * KEY_IS_BEACON_VERIFIED_TRIP. A trip without beacon scanning always passes. Otherwise each
     * MAC address in KEY_SSE_BEACON_ID_SET has a detection count stored under a preference key
     * equal to the address, and the highest count wins. For counts {A: 3, B: 7}, B is saved as
     * KEY_SSE_DETECTED_BEACON_ID. Only a strictly greater count replaces the leader, so on a tie
     * the first address met in set order is kept.
     */
    private boolean checkBeaconVerifiedTrip()
    {
        if (!isBeaconTrip) {
            AppPreferences.getInstance().putBoolean("KEY_IS_BEACON_VERIFIED_TRIP", true);
            return true;
        }

        String detectedBeaconMacAddress = null;

        Set beaconMacAddress = AppPreferences.getInstance().getStringSet("KEY_SSE_BEACON_ID_SET", null);

        FileLogger.debug(TAG, "checkIsBeaconVerifiedTrip beacon Id Set " + beaconMacAddress);

        // An absent or empty set means no beacon can be matched, so the trip is marked not beacon
        // verified.
        if (beaconMacAddress == null || beaconMacAddress.size() <= 0) {
            AppPreferences.getInstance().putBoolean("KEY_IS_BEACON_VERIFIED_TRIP", false);
            return false;
        }

        int maxCount = 0;
        for (String macAddresses : (Set<String>) beaconMacAddress) {
            FileLogger.debug(TAG, "checkIsBeaconVerifiedTrip macAddresses: " + macAddresses);
            int currentCount = AppPreferences.getInstance().getInt(macAddresses, 0);

            if (currentCount > maxCount) {
                maxCount = currentCount;
                detectedBeaconMacAddress = macAddresses;
            }
        }

        FileLogger.debug(TAG, "checkIsBeaconVerifiedTrip maxCount: " + maxCount);
        FileLogger.debug(TAG, "checkIsBeaconVerifiedTrip detectedBeaconMacAddress: "
                + detectedBeaconMacAddress);

        // The address is still null when every count is 0 or less, because maxCount starts at 0
        // and only a strictly larger count sets it.
        if (TextUtils.isEmpty(detectedBeaconMacAddress)) {
            AppPreferences.getInstance().putBoolean("KEY_IS_BEACON_VERIFIED_TRIP", false);
            return false;
        } else {
            AppPreferences.getInstance().putBoolean("KEY_IS_BEACON_VERIFIED_TRIP", true);
            AppPreferences.getInstance().putString("KEY_SSE_DETECTED_BEACON_ID", detectedBeaconMacAddress);
            return true;
        }
    }

    /**
     * Rejects a fused point that arrives right after a satellite point if reaching it would need
     * more than 44.7 m/s. For a 10 s gap the allowed distance is 10 × 44.7 = 447 m, so a 600 m
     * jump returns true and onGpsLocation drops the point. When the previous point was itself
     * fused, or there is none, false is returned without checking.
     */
    private boolean isUnrealisticGpsSwitch(Location loc)
    {
        if ((lastKnownLocation != null) && !lastKnownLocation.getProvider().contains("fused")) {

            float gpsSwitchDistance = lastKnownLocation.distanceTo(loc);
            FileLogger.debug(TAG, "isDistanceCalculationUnrealisticAtGpsSourceSwitch gps source"
                    + " switch dist " + gpsSwitchDistance);
            FileLogger.debug(TAG, "isDistanceCalculationUnrealisticAtGpsSourceSwitch gps source"
                    + " switch lastKnownLocation.getSpeed() " + lastKnownLocation.getSpeed());
            // Location times are in milliseconds, so dividing by 1000 gives seconds before the
            // speed cap is applied.
            float maxPossibleSpeedDistance =
                    (loc.getTime() - lastKnownLocation.getTime()) / 1000.0f * 44.7F;
            if (gpsSwitchDistance > maxPossibleSpeedDistance) {
                FileLogger.debug(TAG,
                        "isDistanceCalculationUnrealisticAtGpsSourceSwitch gps source switch rare case outlier");
                return true;
            }
        }
        return false;
    }

    /**
     * During a trip, re-registers the fused listener when the last satellite point is more than 30
     * s old. onGpsLocation drops the fused listener whenever a satellite point arrives, so without
     * this the trip would receive no points while the satellite source is silent. Called from
     * executePeriodicRoutine.
     */
    private void checkSatelliteResponsive()
    {
        if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            return;
        }
        if ((lastKnownLocation != null) && !lastKnownLocation.getProvider().contains("fused")) {

            long tillLastTimeSinceLastLocation = System.currentTimeMillis() - lastKnownLocation.getTime();

            if (tillLastTimeSinceLastLocation > 30000L) {
                FileLogger.debug(TAG,
                        "Satellite is unresponsive from long time,Turning ON the fused provider again");
                gpsEnabled = true;
                GpsService.getInstance().addGpsListener(this);
            }
        }
    }

    /**
     * Stores a GPS_MESSAGE event once the collection interval has passed since
     * KEY_LAST_DATA_COLLECTION_TIMESTAMP. The interval, in minutes, comes from the trip-on or
     * trip-off frequency preference depending on whether a trip is running. With a 5 minute
     * interval and the last collection 6 minutes ago, 360,000 > 300,000 ms, so the event is
     * written. Outside a trip it then drops the fused listener and forces an upload; during a trip
     * the upload is left to the normal frequency check.
     */
    private void sendGpsEventIfDue(Location loc)
    {
        int currDataCollectionFreqMins;
        if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            currDataCollectionFreqMins =
                    AppPreferences.getInstance().getInt("KEY_TRIP_ON_FREQUENCY_MINS",
                            AppConstants.defaultPollCount);
        } else {
            currDataCollectionFreqMins =
                    AppPreferences.getInstance().getInt("KEY_TRIP_OFF_FREQUENCY_MINS",
                            AppConstants.idleTimeoutSeconds);
        }

        long lastDataCollectionTimestamp =
                AppPreferences.getInstance().getLong("KEY_LAST_DATA_COLLECTION_TIMESTAMP", 0);

        FileLogger.info(TAG, "sendGpsEventToServerAsPerSetFrequency currDataCollectionFreqMins "
                + currDataCollectionFreqMins);
        FileLogger.info(TAG, "sendGpsEventToServerAsPerSetFrequency lastDataCollectionTimestamp "
                + lastDataCollectionTimestamp);

        // Multiplying by 60000L turns the minute count into milliseconds using long arithmetic.
        if ((System.currentTimeMillis() - lastDataCollectionTimestamp) > currDataCollectionFreqMins * 60000L) {

            long crumbTime = System.currentTimeMillis();
            long tripStartTime =
                    AppPreferences.getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1);

            FileLogger.info(TAG, "sendGpsEventToServerAsPerSetFrequency ready to post gpsData crumbTime "
                    + crumbTime);

            MophoTripEvent mophoTripEvent =
                    createEvent(AppConstants.MessageType.GPS_MESSAGE.code,
                            AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false) ? AppConstants.IgnitionState.IGNITION_ON
                                    .code : AppConstants.IgnitionState.IGNITION_OFF.code, crumbTime, loc);

            // The bearing is truncated to whole degrees.
            mophoTripEvent.cog = (int) loc.getBearing();

            // Trip statistics are attached only to an ignition-on event. Speeds are converted from
            // m/s to km/h by 3.6, so a predicted 10 m/s is reported as 36 and a peak of 25 m/s as
            // 90.
            if (mophoTripEvent.tripState != AppConstants.IgnitionState.IGNITION_OFF.code) {
                mophoTripEvent.maxSpeed = (int) (peakTripSpeed * 3.6f);
                // Average speed is trip metres divided by whole seconds since the trip start, then
                // scaled to km/h: 6000 m in 600 s is 10 m/s, reported as 36.
                mophoTripEvent.avgSpeed =
                        (int) (tripDistance / (float) ((crumbTime - tripStartTime) / 1000) * 3.6);
                // Distance is sent in kilometres.
                mophoTripEvent.tripDistance = tripDistance / 1000.0f;
                mophoTripEvent.tripIdleTime =
                        AppPreferences.getInstance().getInt("KEY_TRIP_IDLING_DURATION_SECONDS", 0);
                mophoTripEvent.speed = (int) (predictedSpeed * 3.6);
            }

            TripDatabase.getInstance().insert(mophoTripEvent);

            AppPreferences.getInstance().putLong("KEY_LAST_DATA_COLLECTION_TIMESTAMP", crumbTime);

            // Clearing keepGpsOn lets the code below and onGpsLocation drop the fused listener
            // again.
            keepGpsOn = false;

            if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
                gpsEnabled = false;
                GpsService.getInstance().removeGpsListener(this);
                tripUploadRoutine(System.currentTimeMillis(), true);
            } else {
                tripUploadRoutine(System.currentTimeMillis(), false);
            }
        }
    }

    /**
     * Writes the given beacon id into every stored MophoTripEvent whose tripNumber matches the
     * running trip, so events created before the beacon was chosen carry it too. The trip number
     * is derived as in createEvent: the start timestamp in whole seconds.
     */
    private void updateBeaconIdForCurrentTrip(String beaconId)
    {
        FileLogger.debug(TAG, "updateBeaconIdForCurrentTripEvents beaconId " + beaconId);

        ContentValues contentValue = new ContentValues();
        contentValue.put("beaconId", beaconId);

        int runningTripNo =
                (int) (AppPreferences.getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1) / 1000L);

        FileLogger.debug(TAG, "updateBeaconIdForCurrentTripEvents tripNo " + runningTripNo);

        int debugResult =
                TripDatabase.getInstance().update(MophoTripEvent.class, contentValue,
                        "tripNumber=" + runningTripNo, null);

        FileLogger.debug(TAG, "updateBeaconIdForCurrentTripEvents result " + debugResult);
    }

    /**
     * Only logs enter and exit transitions for vehicle, still, on-foot, bicycle and walking. No
     * trip state or preference is changed here.
     */
    private void handleDetectedTransitions(List events)
    {
        for (ActivityTransitionEvent event : (List<ActivityTransitionEvent>) events) {
            switch (event.getActivityType()) {
                case com.google.android.gms.location.DetectedActivity.IN_VEHICLE: {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Vehicle ENTRY detected");
                    } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Vehicle EXIT detected");
                    }
                }
                break;

                case com.google.android.gms.location.DetectedActivity.STILL: {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Still START detected");
                    } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                        FileLogger.debug(TAG, "handleDetectedTransitions Still END detected");
                    }
                }
                break;

                case com.google.android.gms.location.DetectedActivity.ON_FOOT: {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions OnFoot START detected");
                    } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                        FileLogger.debug(TAG, "handleDetectedTransitions OnFoot END detected");
                    }
                }
                break;

                case com.google.android.gms.location.DetectedActivity.ON_BICYCLE: {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Cycling START detected");
                    } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Cycling END detected");
                    }
                }
                break;

                case com.google.android.gms.location.DetectedActivity.WALKING: {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Walking START detected");
                    } else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT) {
                        FileLogger.debug(TAG,
                                "handleDetectedTransitions Walking END detected");
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Measures the time since the previous activity result and keeps a running average of the last
     * three gaps. Gaps of 5, 6 and 7 s fill the window with the average still 0. A fourth gap of 8
     * s pushes out the 5 s gap, leaving 6 + 7 + 8 = 21 s, so the average becomes 7 s. The first
     * call only records the timestamp, because its gap is 0.
     */
    private void computeActivityTimeGap()
    {
        long currentUpdateTimestamp = System.currentTimeMillis();
        currentActivityUpdateDelay =
                lastActivityUpdateTimestamp > 0 ? currentUpdateTimestamp - lastActivityUpdateTimestamp : 0L;
        lastActivityUpdateTimestamp = currentUpdateTimestamp;

        if (currentActivityUpdateDelay > 0) {
            activityTimeGaps.add(Long.valueOf(currentActivityUpdateDelay));
            totalActivityTimeGap += currentActivityUpdateDelay;
            if (activityTimeGaps.size() > 3) {
                Long removedValue = (Long) activityTimeGaps.remove(0);
                totalActivityTimeGap -= removedValue.longValue();
                avgActivityTimeGapInMillis = totalActivityTimeGap / 3L;
            }
        }
        FileLogger.info(TAG, "computeStatsForTimeGapInActivities avgActivityTimeGapInMillis "
                + avgActivityTimeGapInMillis);
    }

    /**
     * Stores one raw position tagged with the device id. getPolyLine later reads these rows by
     * device id and time range to build the trip polyline, and tripStartRoutine deletes all of
     * them when a new, unstitched trip begins.
     */
    private void saveGpsPoint(Location location)
    {
        synchronized (tripLock) {
            GpsData gpsData = new GpsData();
            gpsData.time = location.getTime();
            gpsData.serialNum = AppPreferences.getInstance().getString("KEY_DEVICE_ID", null);
            gpsData.latitude = location.getLatitude();
            gpsData.longitude = location.getLongitude();
            gpsData.cog = location.getBearing();

            TripDatabase.getInstance().insert(gpsData);
        }
    }

    /**
     * Starts a trip if none is running. The previous data collection time is saved first, so a
     * trip later judged false can restore it. tryStitchTrip may resume the previous trip instead.
     * Otherwise all per-trip counters are reset, old GPS rows are deleted and the start timestamp
     * is written. Only then is the TRIP_START event created, because createEvent derives the trip
     * number from that timestamp.
     */
    private void tripStartRoutine(Location beginLocation)
    {
        synchronized (tripLock) {
            FileLogger.debug(TAG,
                    "tripStartRoutine isDriving " + AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false));

            if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
                final long startTripTime = System.currentTimeMillis();
                AppPreferences.getInstance().putBoolean("KEY_IS_DRIVING", true);
                AppPreferences.getInstance().putLong("KEY_PRE_TRIP_START_DATA_COLLECTION_TIMESTAMP",
                        AppPreferences.getInstance().getLong(
                                "KEY_LAST_DATA_COLLECTION_TIMESTAMP", 0L));
                AppPreferences.getInstance().putLong("KEY_LAST_IN_DRIVE_TIMESTAMP", startTripTime);
                // Clearing the saved position stops a restart distance left from an earlier trip
                // from being added to this one.
                AppPreferences.getInstance().putString("KEY_CURRENT_TRIP_LAT_LNG_BEFORE_SERVICE_CRASH",
                        "");

                final boolean isStiched = tryStitchTrip(startTripTime, beginLocation);
                FileLogger.info(TAG, "tripStartRoutine isStiched " + isStiched);

                if (!isStiched) {
                    FileLogger.info(TAG, "tripStartRoutine isStiched startTripTime " + startTripTime);

                    tripDistance = 0;
                    peakTripSpeed = 0;

                    AppPreferences.getInstance().putBoolean("KEY_IS_WAITING_FOR_TRIP_STITCH", false);
                    // This timestamp becomes the trip number: a start of 5,000,123 ms gives
                    // tripNumber 5000 in createEvent.
                    AppPreferences.getInstance().putLong("KEY_LATEST_TRIP_START_TIMESTAMP", startTripTime);
                    AppPreferences.getInstance().putLong("KEY_LATEST_TRIP_END_TIMESTAMP", -1L);
                    AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_DISTANCE_IN_METRES", 0);
                    AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_PEAK_SPEED_MPS", 0);
                    AppPreferences.getInstance().putInt("KEY_TRIP_DRIVING_ACTIVITY_COUNT", 0);
                    AppPreferences.getInstance().putInt("KEY_TRIP_TOTAL_ACTIVITY_COUNT", 0);
                    AppPreferences.getInstance().putBoolean("KEY_IS_VERIFIED_TRIP", false);
                    AppPreferences.getInstance().putInt("KEY_TRIP_IDLING_DURATION_SECONDS", 0);
                    AppPreferences.getInstance().putInt("KEY_TRIP_SPEEDING_DURATION_SECS", 0);
                    AppPreferences.getInstance().putInt("KEY_HARD_BRAKING_COUNT", 0);
                    AppPreferences.getInstance().putInt("KEY_HARD_ACCELERATION_COUNT", 0);
                    AppPreferences.getInstance().putInt("KEY_OVER_SPEEDING_COUNT", 0);
                    AppPreferences.getInstance().putLong("KEY_LAST_TRIP_IDLING_START_TIMESTAMP", 0);

                    // A null where clause removes every GpsData row, so the new trip's polyline
                    // only contains its own points.
                    TripDatabase.getInstance().delete(GpsData.class, null);

                    final MophoTripEvent startTripEvent =
                            createEvent(AppConstants.MessageType.TRIP_START.code,
                                    AppConstants.IgnitionState.IGNITION_ON.code, startTripTime,
                                    beginLocation);
                    TripDatabase.getInstance().insert(startTripEvent);
                    // The upper bound is one millisecond before the TRIP_START crumb. Events
                    // stamped before the trip can be sent, while the new start event lies above
                    // the bound.
                    tripUploadRoutine(startTripTime - 1, true);

                    AppPreferences.getInstance().putBoolean("KEY_LATEST_TRIP_START_IS_BEACON_SCAN_ENABLED",
                            beaconScanningEnabled);

                    // The beacon mode is fixed for the whole trip here. initialize restores it
                    // from the preference after a restart.
                    isBeaconTrip = beaconScanningEnabled;
                    FileLogger.info(TAG, "tripStartRoutine isBeaconScanningEnabledForCurrentTrip "
                            + isBeaconTrip);

                    if (beaconScanningEnabled) {
                        BeaconUtility.getInstance().setup();
                    }
                }
            }
        }
    }

    /**
     * Ends the running trip when forced, or when the last in-drive timestamp is more than 300,000
     * ms (5 minutes) old; otherwise it does nothing. A trip that is still unverified is discarded
     * by deleting every event from its TRIP_START onward. A verified trip gets a TRIP_END event
     * with totals and is then either held for a possible stitch or uploaded and reported at once.
     * In every ending case the driving flag is cleared, the satellite listener is removed and the
     * speeding and idling trackers are reset.
     */
    private void tripEndRoutine(boolean isForcedEnd)
    {
        synchronized (tripLock) {
            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {

                final long currTime = System.currentTimeMillis();
                final long prevTimeStamp = AppPreferences.getInstance()
                        .getLong("KEY_LAST_IN_DRIVE_TIMESTAMP", -1);
                FileLogger.debug(TAG, "tripEndRoutine currentTime " + currTime);
                FileLogger.debug(TAG, "tripEndRoutine prevTimeStamp " + prevTimeStamp);
                FileLogger.debug(TAG, "tripEndRoutine isForcedEnd " + isForcedEnd);

                // && binds tighter than ||, so a forced end skips the time check. With the last
                // in-drive mark at 100,000 ms and now at 450,000 ms, the 350,000 ms gap ends the
                // trip; a 200,000 ms gap does not.
                if (isForcedEnd || (prevTimeStamp > 0) && (currTime - prevTimeStamp > 300000L)) {
                    TripDatabase db = TripDatabase.getInstance();
                    ArrayList tripStartEventList;

                    int runningTripNo =
                            (int) (AppPreferences.getInstance().getLong(
                                    "KEY_LATEST_TRIP_START_TIMESTAMP", -1) / 1000L);
                    tripStartEventList =
                            db.query(MophoTripEvent.class,
                                    "tripNumber = "
                                            + runningTripNo
                                            + " AND eventTypeId="
                                            + AppConstants.MessageType.TRIP_START.code);

                    // A forced end gives an unverified trip one last chance: if its speed and
                    // activity statistics already qualify, it is verified before the decision
                    // below.
                    if (isForcedEnd
                            && !AppPreferences.getInstance().getBoolean("KEY_IS_VERIFIED_TRIP", false)) {
                        if (getFalseTripStatus().getValue() == TripStatus.TRUE_TRIP.getValue()) {
                            validTripVerifiedRoutine();
                        }
                    }

                    FileLogger.debug(TAG, "tripEndRoutine isVerifiedTrip "
                            + AppPreferences.getInstance().getBoolean("KEY_IS_VERIFIED_TRIP", false));
                    if (!AppPreferences.getInstance().getBoolean("KEY_IS_VERIFIED_TRIP", false)) {

                        MophoTripEvent tripStartEvent;
                        // The running trip's TRIP_START row supplies the timestamp from which all
                        // later events are deleted.
                        tripStartEvent = ((MophoTripEvent) tripStartEventList.get(0));

                        FileLogger.debug(TAG, "tripEndRoutine delete false trip tripStartEvent.crumbCreatedAt "
                                + tripStartEvent.crumbCreatedAt);

                        long lslongtime = tripStartEvent.crumbCreatedAt;
                        String lsstrQ = "crumbCreatedAt >= " + lslongtime;

                        db.delete(MophoTripEvent.class, lsstrQ);

                        // Restoring the pre-trip collection time makes the next off-trip GPS
                        // message fall due as if the false trip had not happened.
                        AppPreferences.getInstance()
                                .putLong("KEY_LAST_DATA_COLLECTION_TIMESTAMP",
                                        AppPreferences.getInstance().getLong(
                                                "KEY_PRE_TRIP_START_DATA_COLLECTION_TIMESTAMP", 0));
                        AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_PEAK_SPEED_MPS", 0);
                        AppPreferences.getInstance().putLong("KEY_LATEST_TRIP_END_TIMESTAMP", -1);
                        AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_DISTANCE_IN_METRES", 0);

                        tripDistance = 0;
                        peakTripSpeed = 0;

                        if (isBeaconTrip) {
                            BeaconUtility.getInstance().cleanup();
                        }
                    } else {
                        // After a restart the stored peak may be higher than the in-memory one, so
                        // only a larger value is written.
                        if (peakTripSpeed > AppPreferences.getInstance().getFloat(
                                "KEY_CURRENT_TRIP_PEAK_SPEED_MPS", 0)) {
                            AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_PEAK_SPEED_MPS",
                                    peakTripSpeed);
                        }

                        final MophoTripEvent tripEndEvent =
                                createEvent(AppConstants.MessageType.TRIP_END.code,
                                        AppConstants.IgnitionState.IGNITION_OFF.code, currTime,
                                        lastKnownLocation);
                        tripEndEvent.tripDistance = tripDistance / 1000.0f;
                        // Duration in seconds from the recorded trip start. After a stitch, that
                        // start is the earlier trip's start.
                        tripEndEvent.eventDuration =
                                (int) ((currTime - AppPreferences.getInstance().getLong(
                                        "KEY_LATEST_TRIP_START_TIMESTAMP", 0)) / 1000);
                        tripEndEvent.hbCount =
                                AppPreferences.getInstance().getInt("KEY_HARD_BRAKING_COUNT", 0);
                        tripEndEvent.haCount =
                                AppPreferences.getInstance().getInt("KEY_HARD_ACCELERATION_COUNT", 0);
                        tripEndEvent.osCount =
                                AppPreferences.getInstance().getInt("KEY_OVER_SPEEDING_COUNT", 0);
                        tripEndEvent.tripIdleTime =
                                AppPreferences.getInstance().getInt("KEY_TRIP_IDLING_DURATION_SECONDS",
                                        0);
                        tripEndEvent.osTimeCumulative =
                                AppPreferences.getInstance().getInt("KEY_TRIP_SPEEDING_DURATION_SECS",
                                        0);
                        tripEndEvent.maxSpeed =
                                (int) (AppPreferences.getInstance().getFloat(
                                        "KEY_CURRENT_TRIP_PEAK_SPEED_MPS", 0) * 3.6f);
                        // Kilometres divided by hours gives km/h: 12 km over 1,200 s is 12 / (1200
                        // / 3600) = 36.
                        tripEndEvent.avgSpeed = (int) (tripEndEvent.tripDistance / (tripEndEvent.eventDuration / 3600.0f));
                        // getPolyLine returns null unless KEY_IS_DRIVING is true, so it must be
                        // called before that flag is cleared further down.
                        tripEndEvent.tripPolyline =
                                getPolyLine(
                                        AppPreferences.getInstance().getLong(
                                                "KEY_LATEST_TRIP_START_TIMESTAMP", -1),
                                        tripEndEvent.crumbCreatedAt);
                        TripDatabase.getInstance().insert(tripEndEvent);
                        FileLogger.debug(TAG, "tripEndRoutine insertToDB success");

                        // The distance is written back in metres, matching how tripStitchRoutine
                        // and the listener read it.
                        AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_DISTANCE_IN_METRES",
                                tripEndEvent.tripDistance * 1000f);
                        AppPreferences.getInstance().putLong("KEY_LATEST_TRIP_END_TIMESTAMP",
                                tripEndEvent.crumbCreatedAt);
                        FileLogger.debug(TAG, "tripEndRoutine isBeaconVerifiedTrip "
                                + AppPreferences.getInstance().getBoolean("KEY_IS_BEACON_VERIFIED_TRIP",
                                true));

                        // An idling end of a beacon-verified trip is held for stitching.
                        // tryStitchTrip may reopen it within 180,000 ms, and
                        // executePeriodicRoutine uploads and reports it once that window has
                        // passed. The idling start is saved so a stitch can count the idle gap.
                        if (!isForcedEnd
                                && AppPreferences.getInstance().getBoolean(
                                "KEY_IS_BEACON_VERIFIED_TRIP", true)) {

                            AppPreferences.getInstance().putBoolean("KEY_IS_WAITING_FOR_TRIP_STITCH", true);
                            AppPreferences.getInstance().putLong("KEY_LAST_TRIP_IDLING_START_TIMESTAMP",
                                    idlingParameters.startTime);
                        } else {
                            // A forced end, or a trip without a beacon match, is uploaded and
                            // reported immediately and cannot be stitched. A trip that is not
                            // beacon verified is then moved to NoBeaconTripEvent rows.
                            tripUploadRoutine(System.currentTimeMillis(), true);
                            AppPreferences.getInstance().putLong("KEY_LAST_TRIP_IDLING_START_TIMESTAMP", 0);

                            if (tripListener != null) {
                                tripListener.onTripEnd(tripEndEvent.crumbCreatedAt, tripEndEvent.tripNumber,
                                        tripEndEvent.tripDistance, tripEndEvent.eventDuration);
                            }
                            if (!AppPreferences.getInstance().getBoolean(
                                    "KEY_IS_BEACON_VERIFIED_TRIP", true)) {
                                archiveInvalidTripEvents();
                            }
                        }
                    }

                    AppPreferences.getInstance().putBoolean("KEY_IS_DRIVING", false);
                    AppPreferences.getInstance().putLong("KEY_LAST_IN_DRIVE_TIMESTAMP", -1);
                    // tryStitchTrip only stitches onto a trip that ended through idling, that is,
                    // one that was not forced.
                    AppPreferences.getInstance().putBoolean("KEY_IS_LAST_TRIP_ENDED_BY_IDLING",
                            !isForcedEnd);
                    AppPreferences.getInstance().putString("KEY_CURRENT_TRIP_LAT_LNG_BEFORE_SERVICE_CRASH", "");
                    GpsSatelliteService.getInstance().removeGpsListener(this);
                    setPredictedSpeed(0);
                    // The fused listener stays registered only while an off-trip data collection
                    // is pending.
                    if (gpsEnabled && !keepGpsOn) {
                        gpsEnabled = false;
                        GpsService.getInstance().removeGpsListener(this);
                    }

                    idlingParameters.reset();
                    speedingParameters.reset();
                }
            } else {
                FileLogger.debug(TAG, "tripEndRoutine isDriving false, so return");
            }
        }
    }

    /**
     * Broadcast PendingIntent for activity recognition results. FLAG_MUTABLE is added on Android
     * 12 and later because the system fills in the result extras. Reusing the same action and
     * request code yields an equal PendingIntent, which removeActivityUpdates needs to match the
     * registration.
     */
    private PendingIntent activityRecognitionPendingIntent()
    {
        Intent intent = new Intent("MOPHO_ACTIVITY_RECOGNITION_ACTION");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(appContext, 1303, intent, flags);
    }

    /**
     * Same construction for activity transition results. A different action and request code keep
     * the two registrations distinct.
     */
    private PendingIntent activityTransitionPendingIntent()
    {
        Intent intent = new Intent("MOPHO_ACTIVITY_TRANSITION_ACTION");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(appContext, 1304, intent, flags);
    }

    /**
     * Classifies the running trip from its average speed (metres over seconds since start) and its
     * share of in-vehicle activity results. With fewer than five results it can only confirm a
     * trip: peak above 7 and average above 1.6 m/s, or peak above 1.8 and average above 3.2 m/s;
     * otherwise it returns INSUFFICIENT_DATA. With five or more results it always decides. For
     * example, 4 in-vehicle of 10 is 40 percent, and with a 2 m/s average that returns TRUE_TRIP.
     * Returns INSUFFICIENT_DATA when no trip is running.
     */
    private TripStatus getFalseTripStatus()
    {
        // check activity count percentage
        // check total number of entries

        TripStatus tripStatus = TripStatus.INSUFFICIENT_DATA;

        if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            return tripStatus;
        }

        long latestTripStartTime =
                AppPreferences.getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1);
        long tripDuration = System.currentTimeMillis() - latestTripStartTime;
        float avgSpeed = tripDistance / (tripDuration / 1000.0f);

        FileLogger.debug(TAG, "getFalseTripStatus distancePerSec " + avgSpeed);
        FileLogger.debug(TAG, "getFalseTripStatus peakTripSpeed " + peakTripSpeed);

        if (AppPreferences.getInstance().getInt("KEY_TRIP_TOTAL_ACTIVITY_COUNT", 1) < 5) {
            FileLogger.debug(TAG, "getFalseTripStatus activity count not enough");
            if (peakTripSpeed > 7.0F
                    && avgSpeed > 1.6F) {
                tripStatus = TripStatus.TRUE_TRIP;
            } else if (peakTripSpeed > 1.8F && avgSpeed > 3.2F) {
                tripStatus = TripStatus.TRUE_TRIP;
            }
        } else {
            int drivingActivityCount =
                    AppPreferences.getInstance().getInt("KEY_TRIP_DRIVING_ACTIVITY_COUNT", 0);
            // Integer percentage. The divisor is at least 5 in this branch, so it cannot be zero.
            int inDrivePercentage = (drivingActivityCount * 100)
                    / AppPreferences.getInstance().getInt("KEY_TRIP_TOTAL_ACTIVITY_COUNT", 1);

            FileLogger.debug(TAG, "getFalseTripStatus inDrivePercentage " + inDrivePercentage);

            if (inDrivePercentage > 75
                    && avgSpeed > 0.8F) {
                tripStatus = TripStatus.TRUE_TRIP;
            } else if ((inDrivePercentage > 30 || peakTripSpeed > 7.0F)
                    && avgSpeed > 1.6F) {
                tripStatus = TripStatus.TRUE_TRIP;
            } else {
                tripStatus = TripStatus.FALSE_TRIP;
            }
        }
        return tripStatus;
    }

    /**
     * Returns the metres between the position saved by deinitialize as "lat, lng" and the latest
     * location, so distance covered while the service was down is counted. Returns 0 for an empty
     * or malformed value or a parse failure. Needs lastKnownLocation to be set; onGpsLocation
     * calls it only after a previous point exists.
     */
    private double getOldDistanceBeforeServiceRestart()
    {
        double distance = 0.0;
        String prevLatLng =
                AppPreferences.getInstance().getString("KEY_CURRENT_TRIP_LAT_LNG_BEFORE_SERVICE_CRASH", "");
        FileLogger.debug(TAG,
                "getOldDistanceBeforeServiceRestart called isServiceRestartedWithActiveTrip prevLatLng "
                        + prevLatLng);

        if (!TextUtils.isEmpty(prevLatLng)) {
            String[] prevLocationInArray = prevLatLng.split(",");
            if ((prevLocationInArray.length == 2) && !TextUtils.isEmpty(prevLocationInArray[0])
                    && !TextUtils.isEmpty(prevLocationInArray[1])) {
                try {
                    distance =
                            AppUtils.distanceMeters(Double.parseDouble(prevLocationInArray[0]),
                                    Double.parseDouble(prevLocationInArray[1]),
                                    lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());

                    FileLogger.debug(TAG,
                            "getOldDistanceBeforeServiceRestart called isServiceRestartedWithActiveTrip oldDistance "
                                    + distance);
                } catch (NumberFormatException e) {
                    FileLogger.error(TAG, " Error reading location before crash "
                            + e.getMessage());
                }
            }
        }
        return distance;
    }

    /**
     * Releases the wake lock only when it is held. Called at the start of deinitialize, before the
     * initialized check.
     */
    private void releaseWakeLock()
    {
        FileLogger.debug(TAG, "releaseWakeLock " + wakeLock);
        if (wakeLock != null && wakeLock.isHeld()) {
            FileLogger.debug(TAG, "releaseWakeLock executing");
            wakeLock.release();
        }
    }

    /**
     * Unregisters activity recognition updates using the same PendingIntent that registered them,
     * then the transition updates. Does nothing when no client was ever created. Both outcomes are
     * only logged.
     */
    private void removeActivityRecognitionUpdates()
    {
        FileLogger.debug(TAG, "removeActivityRecognitionUpdates activityRecogClient "
                + activityRecogClient);
        if (activityRecogClient == null) {
            return;
        }

        Task task = activityRecogClient.removeActivityUpdates(activityRecognitionPendingIntent());
        task.addOnSuccessListener(new OnSuccessListener() {
            public void handleSuccess(Void result)
            {
                FileLogger.info(TAG, "removeActivityRecognitionUpdates onSuccess");
            }

            @Override
            public void onSuccess(Object result)
            {
                handleSuccess((Void) result);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception)
            {
                FileLogger.info(TAG, "removeActivityRecognitionUpdates onSuccess");
            }
        });
        removeActivityTransitionUpdates();
    }

    /**
     * Counterpart of requestActivityTransitionUpdates. It relies on the client created by
     * requestActivityRecognitionUpdates.
     */
    private void removeActivityTransitionUpdates()
    {
        FileLogger.debug(TAG, "removeActivityRecognitionUpdates activityRecogClient "
                + activityRecogClient);
        if (activityRecogClient == null) {
            return;
        }

        Task task =
                activityRecogClient.removeActivityTransitionUpdates(activityTransitionPendingIntent());
        task.addOnSuccessListener(new OnSuccessListener() {
            public void handleSuccess(Void result)
            {
                FileLogger.info(TAG, "removeActivityTransitionUpdates onSuccess");
            }

            @Override
            public void onSuccess(Object result)
            {
                handleSuccess((Void) result);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception)
            {
                FileLogger.info(TAG, "removeActivityTransitionUpdates onSuccess");
            }
        });
    }

    /**
     * Marks the running trip verified and reports its start to the listener with the start
     * timestamp and trip number in seconds. Beacon scanning stops here. If a beacon is matched,
     * its id is written into every event already stored for the trip.
     */
    private void validTripVerifiedRoutine()
    {
        FileLogger.debug(TAG, "validTripVerifiedRoutine");
        if (tripListener != null) {
            tripListener.onTripStart(AppPreferences.getInstance().getLong(
                    "KEY_LATEST_TRIP_START_TIMESTAMP", -1), (int) (AppPreferences.getInstance()
                    .getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1) / 1000));
        }

        AppPreferences.getInstance().putBoolean("KEY_IS_VERIFIED_TRIP", true);

        if (isBeaconTrip) {
            BeaconUtility.getInstance().cleanup();
        }

        if (checkBeaconVerifiedTrip()) {
            updateBeaconIdForCurrentTrip(AppPreferences.getInstance()
                    .getString("KEY_SSE_DETECTED_BEACON_ID", null));
        }
    }

    /**
     * Turns one activity recognition result into a single activity type. The last activity above
     * the MIN_SAMPLE_COUNT_IN_DRIVE confidence wins, and UNKNOWN confidence is shared out using
     * the sensor classification. During a trip with a location under 30 s old, speed can override
     * the choice. If the sum of the last five in-vehicle confidences exceeds
     * AppConstants.maxDistanceMeters, IN_VEHICLE is returned regardless. Otherwise -1 comes back
     * when no type was chosen.
     */
    private int computeActivityType(List probableActivities)
    {
        int predictedActivityType = -1;
        int unknownConfidence = 0;
        int predictedInVehicleConfidence = 0;
        int predictedOnFootConfidence = 0;
        int predictedStillConfidence = 0;
        int finalActivityType = com.google.android.gms.location.DetectedActivity.IN_VEHICLE;

        boolean isInVehicleProcessed = false;

        for (DetectedActivity activity : (List<DetectedActivity>) probableActivities) {
            int currConfidence = activity.getConfidence();

            // Activities are scanned in list order, so when several pass the threshold, the later
            // one in the list replaces the earlier.
            if (currConfidence > AppConstants.MIN_SAMPLE_COUNT_IN_DRIVE) {
                predictedActivityType = activity.getType();
            }

            switch (activity.getType()) {
                case com.google.android.gms.location.DetectedActivity.IN_VEHICLE:
                    FileLogger.debug(TAG, "ActivityRecognition In Vehicle: " + currConfidence);
                    predictedInVehicleConfidence = currConfidence;
                    isInVehicleProcessed = true;
                    break;
                case com.google.android.gms.location.DetectedActivity.ON_BICYCLE:
                    FileLogger.debug(TAG, "ActivityRecognition On Bicycle: " + currConfidence);
                    break;
                case com.google.android.gms.location.DetectedActivity.ON_FOOT:
                    FileLogger.debug(TAG, "ActivityRecognition  On Foot: " + currConfidence);
                    predictedOnFootConfidence = currConfidence;
                    break;
                case com.google.android.gms.location.DetectedActivity.RUNNING:
                    FileLogger.debug(TAG, "ActivityRecognition Running: " + currConfidence);
                    break;
                case com.google.android.gms.location.DetectedActivity.STILL:
                    FileLogger.debug(TAG, "ActivityRecognition Still: " + currConfidence);
                    predictedStillConfidence = currConfidence;
                    break;
                case com.google.android.gms.location.DetectedActivity.TILTING:
                    FileLogger.debug(TAG, "ActivityRecognition Tilting: " + currConfidence);
                    break;
                case com.google.android.gms.location.DetectedActivity.WALKING:
                    FileLogger.debug(TAG, "ActivityRecognition Walking: " + currConfidence);
                    break;
                case com.google.android.gms.location.DetectedActivity.UNKNOWN:
                    FileLogger.debug(TAG, "ActivityRecognition Unknown: " + currConfidence);
                    unknownConfidence = currConfidence;
                    break;
                default:
                    break;
            }
        }
        FileLogger.debug(TAG, "ActivityRecognition activityType: " + predictedActivityType);

        // an unknown activity is shared out according to the sensor classification
        if (unknownConfidence > 0) {
            // Codes 0, 2 and 3 add part of the unknown confidence to in-vehicle (about 40
            // percent), on-foot (70 percent) or still (70 percent); other codes change nothing.
            // Unknown 50 with code 0 adds (int)(50 × 0.39999998) = (int)19.999999 = 19.
            int activityType = TripSensorMonitor.getInstance().classifyCurrentActivity();
            FileLogger.debug(TAG,
                    "ActivityRecognition with unknown state has sensorState: " + activityType);

            switch (activityType) {
                case 0: {
                    predictedInVehicleConfidence += (int) (unknownConfidence * 0.39999998F);
                    if (predictedInVehicleConfidence > AppConstants.MIN_SAMPLE_COUNT_IN_DRIVE) {
                        predictedActivityType = com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
                    }
                }
                break;

                case 2: {
                    predictedOnFootConfidence += (int) (unknownConfidence * 0.7F);
                    if (predictedOnFootConfidence > AppConstants.MIN_SAMPLE_COUNT_IN_DRIVE) {
                        predictedActivityType = com.google.android.gms.location.DetectedActivity.ON_FOOT;
                    }
                }
                break;

                case 3: {
                    predictedStillConfidence += (int) (unknownConfidence * 0.7F);
                    if (predictedStillConfidence > AppConstants.MIN_SAMPLE_COUNT_IN_DRIVE) {
                        predictedActivityType = com.google.android.gms.location.DetectedActivity.STILL;
                    }
                }
                break;

                default:
                    break;
            }
        }

        FileLogger.debug(TAG, "ActivityRecognition predicted activityType: "
                + predictedActivityType);
        FileLogger.debug(TAG, "ActivityRecognition predictedInVehicleConfidence: "
                + predictedInVehicleConfidence);
        FileLogger.debug(TAG, "ActivityRecognition predictedOnFootConfidence: "
                + predictedOnFootConfidence);
        FileLogger.debug(TAG, "ActivityRecognition predictedStillConfidence: "
                + predictedStillConfidence);

        // The window keeps five values. With 60, 70, 80, 90 and 100 stored, adding 40 removes the
        // 60, and the sum goes from 400 to 380.
        recentInVehicleConfidences.add(predictedInVehicleConfidence);
        sumOfInVehicleConfidence += predictedInVehicleConfidence;

        while (recentInVehicleConfidences.size() > 5) {
            int removedVal = (int) recentInVehicleConfidences.remove(0);
            sumOfInVehicleConfidence -= removedVal;
        }

        // Speed overrides apply only during a trip and when the last location is under 30 s old,
        // so a stale speed cannot change the result.
        if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)
                && (lastKnownLocation != null)
                && (System.currentTimeMillis() - lastKnownLocation.getTime() < 30000L)) {

            // An in-vehicle entry above AppConstants.sampleWindowSize confidence, together with a
            // speed above 1.8 m/s, switches the result to IN_VEHICLE.
            if (isInVehicleProcessed && (predictedInVehicleConfidence > AppConstants.sampleWindowSize)
                    && (predictedSpeed > 1.8F)) {
                predictedActivityType = com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
            }

            // Walking, running or on-foot at more than 7 m/s is treated as driving.
            if ((predictedActivityType == com.google.android.gms.location.DetectedActivity.ON_FOOT
                    || predictedActivityType == com.google.android.gms.location.DetectedActivity.RUNNING
                    || predictedActivityType == com.google.android.gms.location.DetectedActivity.WALKING) &&
                    (predictedSpeed > 7.0F)) {
                FileLogger.debug(TAG,
                        "computeActivityType rare case when there is on foot event while driving isInVehicleProcessed ");
                predictedActivityType = com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
            }
        }

        // Once the rolling sum exceeds this constant, finalActivityType keeps its IN_VEHICLE
        // default.
        if (sumOfInVehicleConfidence <= AppConstants.maxDistanceMeters) {
            finalActivityType = predictedActivityType;
        }

        FileLogger.debug(TAG, "computeActivityType sumOfLastFiveInVehicleConfidence: "
                + sumOfInVehicleConfidence);

        return finalActivityType;
    }

    /**
     * Creates the client on first use, requests activity updates every 5000 ms through the
     * broadcast PendingIntent, then registers transition updates. A failed request calls
     * deinitializeForced(true), which ends any trip and tears down, but only while initialized is
     * true.
     */
    private void requestActivityRecognitionUpdates()
    {
        FileLogger.debug(TAG, "requestActivityRecognitionUpdates activityRecogClient "
                + activityRecogClient);

        if (activityRecogClient == null) {
            activityRecogClient = ActivityRecognition.getClient(appContext);
        }

        Task task =
                activityRecogClient.requestActivityUpdates(5000L,
                        activityRecognitionPendingIntent());
        task.addOnSuccessListener(new OnSuccessListener() {
            public void handleSuccess(Void result)
            {
                FileLogger.info(TAG, "requestActivityRecognitionUpdates onSuccess");
            }

            @Override
            public void onSuccess(Object result)
            {
                handleSuccess((Void) result);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception exception)
            {
                deinitializeForced(true);
                FileLogger.info(TAG,
                        "requestActivityRecognitionUpdates onFailure e " + exception);
            }
        });
        requestActivityTransitionUpdates();
    }

    /**
     * Builds a trip event with device id, beacon id, trip number, type, position, time zone
     * offset, state and timestamp. A beacon trip uses the beacon matched by
     * checkBeaconVerifiedTrip; other trips use the configured KEY_BEACON_ID. The trip number is
     * the stored trip start in whole seconds, so callers must update
     * KEY_LATEST_TRIP_START_TIMESTAMP first. A null location leaves lat and lng unset.
     */
    private MophoTripEvent createEvent(int eventTypeID, int tripState, long eventTimestamp, Location location)
    {
        MophoTripEvent tripEvent = new MophoTripEvent();
        tripEvent.deviceId = AppPreferences.getInstance().getString("KEY_DEVICE_ID", null);
        if (isBeaconTrip) {
            tripEvent.beaconMacAddress =
                    AppPreferences.getInstance().getString("KEY_SSE_DETECTED_BEACON_ID", null);
        } else {
            tripEvent.beaconMacAddress =
                    AppPreferences.getInstance().getString("KEY_BEACON_ID", null);
        }

        tripEvent.tripNumber =
                (int) (AppPreferences.getInstance()
                        .getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1) / 1000L);
        tripEvent.eventType = AppConstants.MessageType.nameOf(eventTypeID);
        tripEvent.eventTypeId = eventTypeID;
        if (location != null) {
            tripEvent.lat = location.getLatitude();
            tripEvent.lng = location.getLongitude();
        }
        tripEvent.offset = AppUtils.getTimeZoneOffsetMinutes();
        tripEvent.tripState = tripState;
        tripEvent.crumbCreatedAt = eventTimestamp;
        tripEvent.fixQuality = AppConstants.SignalQuality.BEST.code;

        return tripEvent;
    }

    /**
     * Registers enter and exit transitions for vehicle, bicycle, on-foot, walking and still. It
     * uses activityRecogClient without a null check, so requestActivityRecognitionUpdates must
     * create the client first. A failure is only logged.
     */
    private void requestActivityTransitionUpdates()
    {
        List transitions = new ArrayList();
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.ON_FOOT)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(com.google.android.gms.location.DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        Task task =
                activityRecogClient.requestActivityTransitionUpdates(request,
                        activityTransitionPendingIntent());
        task.addOnSuccessListener(new OnSuccessListener() {
            public void handleSuccess(Void result)
            {
                FileLogger.info(TAG, "requestActivityTransitionUpdates onSuccess");
            }

            @Override
            public void onSuccess(Object result)
            {
                handleSuccess((Void) result);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception)
            {
                FileLogger.info(TAG, "requestActivityTransitionUpdates onFailure");
            }
        });
    }

    /**
     * Moves every event of the running trip, in crumbCreatedAt order, into NoBeaconTripEvent rows
     * with the same field values, then deletes the originals. Called from tripEndRoutine after a
     * trip without a beacon match has been uploaded and reported.
     */
    private void archiveInvalidTripEvents()
    {
        ArrayList invalidTripEventList;

        int runningTripNo =
                (int) (AppPreferences.getInstance()
                        .getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1) / 1000L);
        invalidTripEventList =
                TripDatabase.getInstance().queryOrdered(
                        MophoTripEvent.class,
                        "tripNumber=" + runningTripNo,
                        "crumbCreatedAt");

        FileLogger.debug(TAG, "tripEndRoutine invalidTripEventList "
                + invalidTripEventList.size());

        final ArrayList noBeaconTripEventList = new ArrayList();
        for (MophoTripEvent event : (ArrayList<MophoTripEvent>) invalidTripEventList) {
            NoBeaconTripEvent noBeaconTripEvent = new NoBeaconTripEvent();

            noBeaconTripEvent.avgSpeed = event.avgSpeed;
            noBeaconTripEvent.beaconMacAddress = event.beaconMacAddress;
            noBeaconTripEvent.cog = event.cog;
            noBeaconTripEvent.crumbCreatedAt = event.crumbCreatedAt;
            noBeaconTripEvent.deviceId = event.deviceId;
            noBeaconTripEvent.eventDuration = event.eventDuration;
            noBeaconTripEvent.startLat = event.startLat;
            noBeaconTripEvent.startLng = event.startLng;
            noBeaconTripEvent.startTime = event.startTime;
            noBeaconTripEvent.eventType = event.eventType;
            noBeaconTripEvent.eventTypeId = event.eventTypeId;
            noBeaconTripEvent.finalSpeed = event.finalSpeed;
            noBeaconTripEvent.fixQuality = event.fixQuality;
            noBeaconTripEvent.haCount = event.haCount;
            noBeaconTripEvent.hbCount = event.hbCount;
            noBeaconTripEvent.initialSpeed = event.initialSpeed;
            noBeaconTripEvent.lat = event.lat;
            noBeaconTripEvent.lng = event.lng;
            noBeaconTripEvent.maxSpeed = event.maxSpeed;
            noBeaconTripEvent.maxBraking = event.maxBraking;
            noBeaconTripEvent.offset = event.offset;
            noBeaconTripEvent.osCount = event.osCount;
            noBeaconTripEvent.speed = event.speed;
            noBeaconTripEvent.tripDistance = event.tripDistance;
            noBeaconTripEvent.tripIdleTime = event.tripIdleTime;
            noBeaconTripEvent.tripNumber = event.tripNumber;
            noBeaconTripEvent.osTimeCumulative = event.osTimeCumulative;
            noBeaconTripEvent.tripPolyline = event.tripPolyline;
            noBeaconTripEvent.tripState = event.tripState;
            noBeaconTripEventList.add(noBeaconTripEvent);
        }

        // Copies are inserted before the originals are deleted, so stopping between the two steps
        // leaves both copies rather than neither.
        TripDatabase.getInstance().insertAll(noBeaconTripEventList);
        TripDatabase.getInstance().deleteAll(invalidTripEventList);
    }

    /**
     * Encodes the positions saved by saveGpsPoint for this device, from startTime to endTime
     * inclusive and ordered by time, into a polyline string with PolyUtil. Returns null when no
     * trip is running or no rows match.
     */
    private String getPolyLine(long startTime, long endTime)
    {
        if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            return null;
        }

        // fetch gps data
        String polyLine = null;
        FileLogger.debug(TAG, "getPolyLine startTime " + startTime);
        FileLogger.debug(TAG, "getPolyLine endTime " + endTime);
        String deviceId = AppPreferences.getInstance().getString("KEY_DEVICE_ID", null);
        // quotes in the device id are doubled so they stay inside the SQL literal
        String qry =
                "SERIAL_NUM='"
                        + (deviceId == null ? null : deviceId.replace("'", "''")) + "' AND "
                        + "TIME BETWEEN " + startTime + " AND " + endTime;
        List gpsDataList = TripDatabase.getInstance().queryOrdered(GpsData.class, qry, "TIME ASC");
        if (gpsDataList != null) {
            FileLogger.debug(TAG, "getPolyLine gpsDataList size " + gpsDataList.size());
            List latLngList = new ArrayList();
            for (GpsData data : (List<GpsData>) gpsDataList) {
                latLngList.add(new LatLng(data.latitude, data.longitude));
            }

            if (latLngList.size() > 0) {
                polyLine = PolyUtil.encode(latLngList);
            }
        }

        FileLogger.debug(TAG, "getPolyLine polyLine " + polyLine);
        return polyLine;
    }

    /**
     * Replaces any held wake lock with a new partial one. acquire without a timeout keeps the lock
     * until releaseWakeLock.
     */
    private void acquireWakeLock()
    {
        FileLogger.debug(TAG, "acquireWakeLock " + wakeLock);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        final PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SSE::WAKE_LOCK_TRIP");
        wakeLock.acquire();
    }

    /**
     * Every speed change goes through here, including resets to 0, so the listener sees each new
     * value.
     */
    private void setPredictedSpeed(float speed)
    {
        predictedSpeed = speed;
        if (tripListener != null) {
            tripListener.onSpeedUpdate(speed);
        }
    }

    /**
     * During a trip, counts every accepted activity result, and in-vehicle ones separately.
     * getFalseTripStatus turns these counts into the in-drive percentage.
     */
    private void countActivity(int type)
    {
        if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            if (type == com.google.android.gms.location.DetectedActivity.IN_VEHICLE) {
                AppPreferences
                        .getInstance()
                        .putInt("KEY_TRIP_DRIVING_ACTIVITY_COUNT",
                                AppPreferences.getInstance().getInt(
                                        "KEY_TRIP_DRIVING_ACTIVITY_COUNT", 0) + 1);
            }
            AppPreferences.getInstance().putInt("KEY_TRIP_TOTAL_ACTIVITY_COUNT",
                    AppPreferences.getInstance().getInt("KEY_TRIP_TOTAL_ACTIVITY_COUNT", 0) +
                            1);
        }
    }

    /**
     * Starts EventUploadTask with the device id and the upper timestamp; the service itself
     * chooses what to send.
     */
    private void startEventUploadService(long upperCrumbTime)
    {
        Intent intent = new Intent(appContext, EventUploadTask.class);
        intent.putExtra("KEY_ARG_DEVICE_ID",
                AppPreferences.getInstance().getString("KEY_DEVICE_ID", null));
        intent.putExtra("KEY_ARG_EVENT_UPLOAD_UPPER_TIMESTAMP", upperCrumbTime);
        appContext.startService(intent);
    }

    /**
     * Tracks a stop within a trip. Below 1 m/s idling starts or continues; above 2 m/s it ends;
     * between 1 and 2 m/s nothing changes. While idling past KEY_IDLING_EVENT_THRESHOLD_MINS
     * minutes, the listener is told on every point. At the end, an idle longer than the threshold
     * becomes an IDLING event plus an upload, and any idle over 5 s is added to the trip idle
     * total. With a 3 minute threshold, a 200 s idle exceeds 180 s, so an event is written and 200
     * s is also added to the total.
     */
    private void calculateIdlingEvent(Location location, float currPredictedSpeed)
    {
        // if time gap higher than few seconds do nothing until it comes back
        if (location.getTime() - lastKnownLocation.getTime() > 30000L) {
            FileLogger.debug(TAG,
                    "calculateIdlingEvent resetting speeding and idling parameters because of sparse gps"
                            + " points duration millis " + (location.getTime() -
                            lastKnownLocation.getTime()));
            idlingParameters.reset();
        }

        if (currPredictedSpeed < 1.0F) { // idling
            FileLogger.info(TAG, "calculateIdlingEvent idlingParameters.startTime "
                    + idlingParameters.startTime);

            if (idlingParameters.startTime == 0) { // first point
                FileLogger.info(TAG, "calculateIdlingEvent idlingParameters initialization");
                idlingParameters.startTime = location.getTime();
                idlingParameters.lastLocation = location;
            } else { // follow up idling points
                FileLogger.info(TAG, "calculateIdlingEvent idlingParameters event continued");
                // Whole seconds since idling began, compared with the threshold minutes × 60.
                int currentDuration = (int) ((location.getTime() - idlingParameters.startTime) / 1000L);

                if (currentDuration > AppPreferences.getInstance().getInt("KEY_IDLING_EVENT_THRESHOLD_MINS",
                        AppConstants.maxRecentEvents) * 60) {

                    if (tripListener != null) {
                        tripListener.onIdlingOverThreshold(idlingParameters.startTime);
                    }
                }
            }
        } else { // not idling
            if (idlingParameters.startTime > 0 && currPredictedSpeed > 2.0F) {
                FileLogger.info(TAG,
                        "calculateIdlingEvent idling ended idlingParameters.startTime "
                                + idlingParameters.startTime);
                int idlingDurationInSec = (int) ((location.getTime() - idlingParameters.startTime) / 1000L);
                FileLogger.info(TAG,
                        "calculateIdlingEvent idling ended idlingDurationInSec " + idlingDurationInSec);
                if (idlingDurationInSec > AppPreferences.getInstance().getInt("KEY_IDLING_EVENT_THRESHOLD_MINS",
                        AppConstants.maxRecentEvents) * 60) {
                    FileLogger.info(TAG, "calculateIdlingEvent idling event triggered");
                    idlingEventRoutine(location, idlingParameters.startTime, System.currentTimeMillis(),
                            idlingDurationInSec);

                    idlingParameters.reset();
                    tripUploadRoutine(System.currentTimeMillis(), true);
                }

                // idlingDurationInSec is a local copy, so the total still uses it after the reset
                // above.
                if (idlingDurationInSec > 5) {
                    FileLogger.info(TAG,
                            "calculateIdlingEvent idling trip time idlingDurationInSec "
                                    + idlingDurationInSec);
                    AppPreferences
                            .getInstance()
                            .putInt("KEY_TRIP_IDLING_DURATION_SECONDS",
                                    AppPreferences.getInstance().getInt(
                                            "KEY_TRIP_IDLING_DURATION_SECONDS", 0)
                                            + idlingDurationInSec);
                    idlingParameters.reset();
                }
            }
        }
    }

    /**
     * Detects hard acceleration and hard braking from the change in smoothed speed per second. A
     * step is trusted only when it is 0.8 to 1.5 s long, accuracy is within
     * AppConstants.hardBrakeThreshold and both points report non-zero speed. predictedSpeed still
     * holds the previous point's speed here, because onGpsLocation updates it afterward. Going
     * from 10 to 15 m/s in 1.0 s is 5.00 > 4, a hard acceleration with maxBraking 18. Going from
     * 12 to 8 m/s is -4.00 < -3.6 with a prior speed above 8.3, a hard brake.
     */
    private void calculateSuddenEvents(Location currentLocation, float currPredictedSpeed,
                                       float stepTimeDiffInSeconds)
    {
        boolean isParametersValid = true;

        // time diff threshold
        if ((stepTimeDiffInSeconds < 0.8) || (stepTimeDiffInSeconds > 1.5)) {
            isParametersValid = false;
            FileLogger
                    .debug(TAG, "calculateSuddenEvents isParametersValid false");
        }

        // accuracy threshold
        if (currentLocation.getAccuracy() > AppConstants.hardBrakeThreshold) {
            isParametersValid = false;
            FileLogger.debug(TAG, "calculateSuddenEvents bad accuracy to trigger events "
                    + currentLocation.getAccuracy());
        }

        // a reported speed of zero on either point is treated as unreliable
        if ((lastKnownLocation.getSpeed() < 0.001) || (currentLocation.getSpeed() < 0.001)) {
            isParametersValid = false;
            FileLogger
                    .debug(
                            TAG,
                            "calculateSuddenEvents initial speed reported is 0, which can be an error data from satellite");
        }

        // The per-second change is rounded to two decimals, so 4.004 becomes 4.0 and does not
        // exceed 4.0.
        double speedDiffPerSec =
                (double) (Math.round((currPredictedSpeed - predictedSpeed) / stepTimeDiffInSeconds * 100.0)) / 100.0;

        FileLogger.info(TAG, "calculateSuddenEvents stepTimeDiffInSeconds "
                + stepTimeDiffInSeconds);
        FileLogger.info(TAG, "calculateSuddenEvents speedDiffPerSec " + speedDiffPerSec);
        FileLogger.info(TAG, "calculateSuddenEvents activeEvent " + activeEvent);

        if (isParametersValid && (speedDiffPerSec > 4.0)) {
            // A new event starts at the previous point, carrying that speed in km/h and the
            // per-second change × 3.6 as maxBraking.
            if (activeEvent == null) {
                activeEvent =
                        createEvent(AppConstants.MessageType.HARD_ACCELERATION.code,
                                AppConstants.IgnitionState.IGNITION_ON.code,
                                lastKnownLocation.getTime(), lastKnownLocation);
                activeEvent.initialSpeed = (int) ((double) predictedSpeed * 3.6);
                activeEvent.maxBraking = (int) (speedDiffPerSec * 3.6);
            } else if (activeEvent.eventTypeId ==
                    AppConstants.MessageType.HARD_ACCELERATION.code) {

                // An open event of the same type is extended: its duration runs to the current
                // point and maxBraking keeps the largest change.
                long startTime = currentLocation.getTime();
                activeEvent.eventDuration = (int) ((startTime - activeEvent.crumbCreatedAt) / 1000L);
                if (speedDiffPerSec * 3.6 > activeEvent.maxBraking) {
                    activeEvent.maxBraking = (int) (speedDiffPerSec * 3.6);
                }
            } else {
                // An open event of the other type is closed at the previous point and reported,
                // then replaced by a new event.
                activeEvent.finalSpeed = (int) ((double) predictedSpeed * 3.6);
                activeEvent.eventDuration =
                        (int) ((lastKnownLocation.getTime() - activeEvent.crumbCreatedAt) / 1000L);

                TripSensorMonitor.getInstance().reportEvent(activeEvent, tripListener);

                activeEvent =
                        createEvent(AppConstants.MessageType.HARD_ACCELERATION.code,
                                AppConstants.IgnitionState.IGNITION_ON.code,
                                lastKnownLocation.getTime(), lastKnownLocation);
                activeEvent.initialSpeed = (int) ((double) predictedSpeed * 3.6);
                activeEvent.maxBraking = (int) (speedDiffPerSec * 3.6);
            }
        } else if (isParametersValid
                && (speedDiffPerSec < -3.6f)
                && (predictedSpeed > 8.3F)) {
            // Reached only when the previous speed exceeds 8.3 m/s (about 30 km/h), so slowing at
            // low speed never opens a hard brake.
            if (activeEvent == null) {
                activeEvent =
                        createEvent(AppConstants.MessageType.HARD_BRAKE.code,
                                AppConstants.IgnitionState.IGNITION_ON.code,
                                lastKnownLocation.getTime(), lastKnownLocation);
                activeEvent.initialSpeed = (int) ((double) predictedSpeed * 3.6);
                activeEvent.maxBraking = (int) (Math.abs(speedDiffPerSec) * 3.6);
            } else if (activeEvent.eventTypeId == AppConstants.MessageType.HARD_BRAKE.code) {
                long startTime = currentLocation.getTime();
                activeEvent.eventDuration = (int) ((startTime - activeEvent.crumbCreatedAt) / 1000L);

                if (Math.abs(speedDiffPerSec) * 3.6 > activeEvent.maxBraking) {
                    activeEvent.maxBraking = (int) (Math.abs(speedDiffPerSec) * 3.6);
                }
            } else {
                activeEvent.finalSpeed = (int) ((double) predictedSpeed * 3.6);
                activeEvent.eventDuration =
                        (int) ((lastKnownLocation.getTime() - activeEvent.crumbCreatedAt) / 1000L);

                TripSensorMonitor.getInstance().reportEvent(activeEvent, tripListener);

                activeEvent =
                        createEvent(AppConstants.MessageType.HARD_BRAKE.code,
                                AppConstants.IgnitionState.IGNITION_ON.code,
                                lastKnownLocation.getTime(), lastKnownLocation);
                activeEvent.initialSpeed = (int) ((double) predictedSpeed * 3.6);
                activeEvent.maxBraking = (int) (Math.abs(speedDiffPerSec) * 3.6);
            }
        } else if (activeEvent != null) {
            // No qualifying change: an open event is closed at the previous point, reported once
            // and cleared.
            activeEvent.finalSpeed = (int) ((double) predictedSpeed * 3.6);
            activeEvent.eventDuration =
                    (int) ((lastKnownLocation.getTime() - activeEvent.crumbCreatedAt) / 1000L);

            TripSensorMonitor.getInstance().reportEvent(activeEvent, tripListener);
            FileLogger.info(TAG, "calculateSuddenEvents reportEvent activeEvent "
                    + activeEvent);

            activeEvent = null;
        }
    }

    /**
     * Writes an IDLING event stamped with the idle's end and carrying its start and duration, then
     * tells the listener. GPS_MESSAGE events whose timestamps fall strictly inside the idle window
     * are re-marked with the IDLING state and speed 0, and written back through insert.
     */
    private void idlingEventRoutine(Location location, long eventStartTime, long endTime,
                                    int idlingDurationInSec)
    {
        synchronized (tripLock) {
            final MophoTripEvent idlingEvent =
                    createEvent(AppConstants.MessageType.IDLING.code,
                            AppConstants.IgnitionState.IDLING.code, endTime, location);
            idlingEvent.eventDuration = idlingDurationInSec;
            idlingEvent.startTime = eventStartTime;
            if (tripListener != null) {
                tripListener.onIdlingEvent(idlingEvent.crumbCreatedAt, idlingDurationInSec);
            }

            TripDatabase.getInstance().insert(idlingEvent);

            ArrayList idlingGpsEvents =
                    TripDatabase.getInstance().query(
                            MophoTripEvent.class,
                            "eventTypeId=" +
                                    AppConstants.MessageType.GPS_MESSAGE.code +
                                    " AND crumbCreatedAt > " +
                                    idlingEvent.startTime + " AND crumbCreatedAt < " +
                                    idlingEvent.crumbCreatedAt);

            FileLogger.info(TAG, "idlingEventRoutine iidlingGpsEvents "
                    + idlingGpsEvents);

            if ((idlingGpsEvents != null) && (idlingGpsEvents.size() > 0)) {
                FileLogger.info(TAG, "idlingEventRoutine iidlingGpsEvents size " +
                        idlingGpsEvents.size());
                for (MophoTripEvent event : (ArrayList<MophoTripEvent>) idlingGpsEvents) {
                    event.tripState = AppConstants.IgnitionState.IDLING.code;
                    event.speed = 0;

                    TripDatabase.getInstance().insert(event);
                }
            }
        }
    }

    /**
     * Resumes the previous trip. Distance restarts from the old TRIP_END total (kilometres × 1000)
     * plus the straight-line gap from its end point to the new start, so 12.5 km and a 300 m gap
     * give 12,800 m. The old start timestamp is restored so new events share its trip number, and
     * the TRIP_END row is deleted. An idle that began before the old end is counted up to now: as
     * an IDLING event if it is over the threshold, and in the trip idle total if it is over 5 s.
     */
    private void tripStitchRoutine(ArrayList tripEndEventList, long prevTripStartTime,
                                   Location startTripLocation)
    {
        final MophoTripEvent tripEndEvent = (MophoTripEvent) tripEndEventList.get(0);

        tripDistance = tripEndEvent.tripDistance * 1000F;
        FileLogger.info(TAG, "tripStitchRoutine pre sticth distance " + tripDistance);

        // A zero latitude or longitude is taken as no recorded end point, so no gap distance is
        // added.
        if ((tripEndEvent.lat != 0) && (tripEndEvent.lng != 0)) {

            final Location endTripLocation = new Location("");
            endTripLocation.setLatitude(tripEndEvent.lat);
            endTripLocation.setLongitude(tripEndEvent.lng);

            tripDistance += endTripLocation.distanceTo(startTripLocation);
            FileLogger.info(TAG, "tripStitchRoutine post sticth distance " + tripDistance);
        }

        FileLogger.info(TAG, "tripStitchRoutine stitched prevTripStartTime "
                + prevTripStartTime);
        AppPreferences.getInstance().putLong("KEY_LATEST_TRIP_START_TIMESTAMP",
                prevTripStartTime);
        AppPreferences.getInstance().putLong("KEY_LATEST_TRIP_END_TIMESTAMP", -1);
        AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_DISTANCE_IN_METRES",
                tripDistance);

        TripDatabase.getInstance().deleteAll(tripEndEventList);

        final long prevTripIdlingStartTime =
                AppPreferences.getInstance().getLong("KEY_LAST_TRIP_IDLING_START_TIMESTAMP", 0);

        FileLogger.info(TAG, "tripStitchRoutine stitched prevTripIdlingStartTime "
                + prevTripIdlingStartTime);

        if (prevTripIdlingStartTime > 0) {
            long currentTime = System.currentTimeMillis();
            int idlingDurationInSec = (int) ((currentTime - prevTripIdlingStartTime) / 1000L);

            if (idlingDurationInSec > AppPreferences.getInstance().getInt("KEY_IDLING_EVENT_THRESHOLD_MINS",
                    AppConstants.maxRecentEvents) * 60) {

                FileLogger.info(TAG, "tripStitchRoutine stitched idling crumbTime "
                        + currentTime);
                idlingEventRoutine(startTripLocation, prevTripIdlingStartTime, currentTime,
                        idlingDurationInSec);
            }

            if (idlingDurationInSec > 5) {
                FileLogger.info(TAG,
                        "tripStitchRoutine idling trip time idlingDurationInSec "
                                + idlingDurationInSec);
                AppPreferences
                        .getInstance()
                        .putInt("KEY_TRIP_IDLING_DURATION_SECONDS",
                                AppPreferences.getInstance().getInt(
                                        "KEY_TRIP_IDLING_DURATION_SECONDS", 0)
                                        + idlingDurationInSec);
            }
        }
    }

    /**
     * Stitches only when the previous trip has both start and end timestamps, the new start is
     * less than 180,000 ms (3 minutes) after its end, that trip ended by idling, and exactly one
     * TRIP_END row exists for its trip number. An end at 1,000,000 ms and a start at 1,120,000 ms
     * qualify; a start at 1,200,000 ms does not.
     */
    private boolean tryStitchTrip(long startTripTime, Location startTripLocation)
    {
        boolean isStiched = false;

        final long prevTripStartTime =
                AppPreferences.getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1);
        final long prevTripEndTime =
                AppPreferences.getInstance().getLong("KEY_LATEST_TRIP_END_TIMESTAMP", -1);
        final boolean isLastTripEndedbyIdling =
                AppPreferences.getInstance().getBoolean("KEY_IS_LAST_TRIP_ENDED_BY_IDLING",
                        false);

        if ((prevTripStartTime > 0) && (prevTripEndTime > 0)
                && (startTripTime - prevTripEndTime) < 180000L
                && isLastTripEndedbyIdling) {
            TripDatabase db = TripDatabase.getInstance();
            ArrayList tripEndEventList;

            int runningTripNo = (int) (prevTripStartTime / 1000L);
            tripEndEventList =
                    db.query(MophoTripEvent.class, "tripNumber="
                            + runningTripNo + " AND eventTypeId=" + AppConstants.MessageType.TRIP_END.code);

            if ((tripEndEventList != null) && (tripEndEventList.size() == 1)) {
                isStiched = true;
                tripStitchRoutine(tripEndEventList, prevTripStartTime, startTripLocation);
            }
        }

        return isStiched;
    }

    /**
     * Tracks a speeding episode against KEY_SPEEDING_THRESHOLD_MPS, which defaults to 29.06 m/s,
     * about 104.6 km/h. Above the threshold an episode starts or grows, and after 5 s the listener
     * is notified on each point. When speed drops, an episode shorter than 5 s is discarded. A
     * longer one continues while speed stays at or above 95 percent of the threshold, and becomes
     * an OVER_SPEED event when a later point is still below that. Points more than 30 s apart
     * reset the tracker.
     */
    private void calculateSpeedingEvent(Location newGpsPoint, float currPredictedSpeed)
    {
        FileLogger.debug(TAG, "calculateSpeedingEvent speedingParameters.startTime "
                + speedingParameters.startTime);
        FileLogger
                .debug(TAG, "calculateSpeedingEvent currPredictedSpeed "
                        + currPredictedSpeed);
        FileLogger.debug(TAG, "calculateSpeedingEvent current speeding Threshold "
                + AppPreferences.getInstance().getFloat("KEY_SPEEDING_THRESHOLD_MPS", 29.06F));

        if (newGpsPoint.getTime() - lastKnownLocation.getTime() > 30000L) {
            FileLogger.debug(TAG,
                    "calculateSpeedingEvent resetting speeding and idling parameters because of sparse "
                            + "gps points duration millis " + (newGpsPoint.getTime() -
                            lastKnownLocation.getTime()));
            speedingParameters.reset();
        }

        float speedingStartThreshold =
                AppPreferences.getInstance().getFloat("KEY_SPEEDING_THRESHOLD_MPS", 29.06F);

        if (currPredictedSpeed > speedingStartThreshold) {
            if (speedingParameters.startTime == 0) { // first point
                FileLogger.debug(TAG,
                        "calculateSpeedingEvent intialize speeding event parameters");
                speedingParameters.startTime = newGpsPoint.getTime();
                speedingParameters.duration = 0;
                speedingParameters.distance = 0;
                speedingParameters.lastLocation = newGpsPoint;
                speedingParameters.startLocation = newGpsPoint;
                speedingParameters.peakSpeed = currPredictedSpeed;
            } else { // follow up speeding points
                long endTime = newGpsPoint.getTime();

                FileLogger.info(TAG,
                        "calculateSpeedingEvent ongoignspeedingevent");

                speedingParameters.duration =
                        (int) ((endTime - speedingParameters.startTime) / 1000L);
                // Distance is added point to point, so the episode distance follows the path
                // rather than a straight line.
                speedingParameters.distance += speedingParameters.lastLocation.distanceTo(newGpsPoint);
                speedingParameters.lastLocation = newGpsPoint;

                if (currPredictedSpeed > speedingParameters.peakSpeed) {
                    speedingParameters.peakSpeed = currPredictedSpeed;
                }

                if (speedingParameters.duration >= 5) {
                    if (tripListener != null) {
                        tripListener
                                .onSpeeding(
                                        speedingParameters.startTime,
                                        AppPreferences
                                                .getInstance()
                                                .getFloat(
                                                        "KEY_SPEEDING_THRESHOLD_MPS",
                                                        29.06F));
                    }
                }
            }
        } else { // transition to lower
            // state
            if (speedingParameters.startTime > 0) {
                FileLogger.info(TAG,
                        "calculateSpeedingEvent speedingParameters.duration " +
                                speedingParameters.duration);
                if (speedingParameters.duration >= 5) {
                    // The end threshold gives 5 percent hysteresis: 29.06 − 1.453 = 27.607 m/s
                    // with the default.
                    float speedingEndThreshold =
                            speedingStartThreshold - 5.0F * speedingStartThreshold / 100.0F;
                    FileLogger
                            .info(TAG,
                                    "calculateSpeedingEvent speedingEndThreshold " +
                                            speedingEndThreshold);
                    if (currPredictedSpeed >= speedingEndThreshold) {
                        FileLogger.info(TAG,
                                "calculateSpeedingEvent ongoignspeedingevent SPEEDING_LOWER_THRESHOLD");
                        long endTime = newGpsPoint.getTime();
                        speedingParameters.duration =
                                (int) ((endTime - speedingParameters.startTime) / 1000L);
                        speedingParameters.distance += speedingParameters.lastLocation.distanceTo(newGpsPoint);
                        speedingParameters.lastLocation = newGpsPoint;

                        if (currPredictedSpeed > speedingParameters.peakSpeed) {
                            speedingParameters.peakSpeed = currPredictedSpeed;
                        }

                        if (tripListener != null) {
                            tripListener
                                    .onSpeeding(
                                            speedingParameters.startTime,
                                            AppPreferences
                                                    .getInstance()
                                                    .getFloat(
                                                            "KEY_SPEEDING_THRESHOLD_MPS",
                                                            29.06F));
                        }
                    } else { // below speeding threshold
                        FileLogger.info(TAG,
                                "calculateSpeedingEvent ongoignspeedingevent " +
                                        "BELOW_LOWER_THRESHOLD");
                        FileLogger.info(TAG,
                                "calculateSpeedingEvent " +
                                        "speedingParameters.timeStampSinceLowerThreshold " +
                                        speedingParameters.lowerThresholdTimestamp);
                        // The first point below the end threshold only records its time; the event
                        // is written on a later point that is still below it. The gap is measured
                        // in milliseconds.
                        if (speedingParameters.lowerThresholdTimestamp > 0) {
                            long endTime = newGpsPoint.getTime();
                            speedingParameters.duration =
                                    (int) ((endTime - speedingParameters.startTime) / 1000L);
                            speedingParameters.distance += speedingParameters.lastLocation.distanceTo(newGpsPoint);
                            speedingParameters.lastLocation = newGpsPoint;

                            if ((newGpsPoint.getTime() -
                                    speedingParameters.lowerThresholdTimestamp) > 5L) {

                                FileLogger.info(TAG,
                                        "calculateSpeedingEvent intialize speeding Trip event");

                                // handle it and reset all local param
                                final MophoTripEvent overSpeedingEvent =
                                        createEvent(AppConstants.MessageType.OVER_SPEED.code,
                                                AppConstants.IgnitionState.IGNITION_ON.code,
                                                System.currentTimeMillis(), newGpsPoint);
                                overSpeedingEvent.maxSpeed = (int) (speedingParameters.peakSpeed * 3.6);
                                // Average speed is episode metres over whole seconds: 1500 m in 50
                                // s is 30 m/s, reported as 108 km/h. If the average exceeds the
                                // peak, it replaces maxSpeed.
                                float currAvgSpeed =
                                        (speedingParameters.distance / (float) speedingParameters.duration);
                                overSpeedingEvent.avgSpeed = (int) (currAvgSpeed * 3.6);
                                if (overSpeedingEvent.avgSpeed > overSpeedingEvent.maxSpeed) {
                                    overSpeedingEvent.maxSpeed = overSpeedingEvent.avgSpeed;
                                }
                                overSpeedingEvent.eventDuration = speedingParameters.duration;
                                overSpeedingEvent.startTime = speedingParameters.startTime;
                                overSpeedingEvent.tripDistance = speedingParameters.distance / 1000.0f;
                                overSpeedingEvent.startLat =
                                        speedingParameters.startLocation.getLatitude();
                                overSpeedingEvent.startLng =
                                        speedingParameters.startLocation.getLongitude();

                                TripDatabase.getInstance().insert(overSpeedingEvent);

                                // These trip-wide counters feed the totals of the TRIP_END event.
                                AppPreferences.getInstance().putInt("KEY_OVER_SPEEDING_COUNT",
                                        AppPreferences.getInstance().getInt(
                                                "KEY_OVER_SPEEDING_COUNT", 0) + 1);
                                AppPreferences.getInstance().putInt(
                                        "KEY_TRIP_SPEEDING_DURATION_SECS",
                                        AppPreferences.getInstance().getInt(
                                                "KEY_TRIP_SPEEDING_DURATION_SECS", 0) +
                                                overSpeedingEvent.eventDuration);

                                if (tripListener != null) {

                                    tripListener.onSpeedingEvent(overSpeedingEvent.crumbCreatedAt, speedingParameters.duration,
                                            speedingParameters.distance, (overSpeedingEvent.maxSpeed / 3.6f));
                                }
                                speedingParameters.reset();
                                tripUploadRoutine(System.currentTimeMillis(), true);
                            }
                        } else {
                            speedingParameters.lowerThresholdTimestamp =
                                    newGpsPoint.getTime();
                        }
                    }
                } else {
                    FileLogger.info(TAG,
                            "calculateSpeedingEvent speedingParameters duration" +
                                    " less so reset");
                    speedingParameters.reset();
                }
            }
        }
    }

    /**
     * Processes one activity recognition result. The chosen type is appended to a five-character
     * history in KEY_PREV_STATES, and the in-vehicle and on-foot counts drive the decisions.
     * Outside a trip, any in-vehicle entry turns the location sources on, and none turns them off.
     * At least AppConstants.maxRetryCount in-vehicle entries start or schedule a trip, or refresh
     * the in-drive mark during one. Fewer entries ask tripEndRoutine to end the trip. A result
     * with no chosen type (-1) stops after the gap statistics are updated.
     */
    private void handleDetectedActivities(List probableActivities)
    {
        computeActivityTimeGap();

        // Regular results, with the average gap below AppConstants.beaconRestartDelayMillis,
        // cancel a sensor-scheduled start and leave the decision to activity recognition.
        if (avgActivityTimeGapInMillis < AppConstants.beaconRestartDelayMillis) {
            isSensorTripStartScheduled = false;
        }

        final int currentActivityType = computeActivityType(probableActivities);
        FileLogger.debug(TAG, "handleDetectedActivities append activity "
                + currentActivityType);
        if (currentActivityType == -1) {
            return;
        }

        FileLogger.info(TAG, "handleDetectedActivities isDriving "
                + AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false));
        countActivity(currentActivityType);

        int inVehicleCount = 0;
        int notInVehicleCount = 0;

        StringBuilder prevStates =
                new StringBuilder(AppPreferences.getInstance().getString("KEY_PREV_STATES", ""));
        // The DetectedActivity types are single digits, so the history holds the last five
        // results: "03300" plus 0 becomes "033000", trimmed to "33000", giving three in-vehicle
        // entries.
        prevStates.append(currentActivityType);
        while (prevStates.length() > 5) {
            prevStates.deleteCharAt(0);
        }
        AppPreferences.getInstance().putString("KEY_PREV_STATES", prevStates.toString());

        for (int index = 0; index < prevStates.length(); index++) {
            if (prevStates.charAt(index) == Character
                    .forDigit(com.google.android.gms.location.DetectedActivity.IN_VEHICLE, 10)) {
                inVehicleCount++;
            } else if ((prevStates.charAt(index) == Character.forDigit(
                    com.google.android.gms.location.DetectedActivity.ON_FOOT, 10))
                    || (prevStates.charAt(index) == Character.forDigit(
                    com.google.android.gms.location.DetectedActivity.WALKING, 10))
                    || (prevStates.charAt(index) == Character.forDigit(
                    com.google.android.gms.location.DetectedActivity.RUNNING, 10))) {
                notInVehicleCount++;
            }
        }

        FileLogger.debug(TAG, "handleDetectedActivities inVehicleCount " + inVehicleCount);
        FileLogger
                .debug(TAG, "handleDetectedActivities onFootCount " + notInVehicleCount);

        // Outside a trip the location sources follow the history. The fused source is added only
        // when satellite registration returns true, and removal happens only when no sensor start
        // is pending.
        if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            if (inVehicleCount > 0) {
                boolean isSatelliteEnabled = GpsSatelliteService.getInstance().addGpsListener(this);
                if (isSatelliteEnabled) {
                    gpsEnabled = true;
                    GpsService.getInstance().addGpsListener(this);
                }
            } else {
                FileLogger.debug(TAG,
                        "handleDetectedActivities in vehicle count 0.Trying to remove GpsService unless " +
                                "isSensorTripStartScheduled " + isSensorTripStartScheduled);
                if (!isSensorTripStartScheduled) {
                    boolean isSatelliteEnabled =
                            GpsSatelliteService.getInstance().removeGpsListener(this);
                    if (isSatelliteEnabled) {
                        setPredictedSpeed(0);
                        if (gpsEnabled && !keepGpsOn) {
                            gpsEnabled = false;
                            GpsService.getInstance().removeGpsListener(this);
                        }
                    }
                }
            }
        }

        if (inVehicleCount >= AppConstants.maxRetryCount) {
            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
                AppPreferences.getInstance().putLong("KEY_LAST_IN_DRIVE_TIMESTAMP",
                        System.currentTimeMillis());
            } else {
                FileLogger
                        .debug(TAG,
                                "handleDetectedActivities start trip if location not null lastKnownLocation " +
                                        lastKnownLocation);

                // After a gap longer than twice AppConstants.beaconRestartDelayMillis, a start is
                // skipped unless the current result is itself in-vehicle, so older history alone
                // cannot start a trip.
                if ((currentActivityUpdateDelay > AppConstants.beaconRestartDelayMillis * 2) &&
                        (currentActivityType != com.google.android.gms.location.DetectedActivity.IN_VEHICLE)) {
                    FileLogger
                            .debug(
                                    TAG,
                                    "handleDetectedActivities tripStartRoutine call orscheduling skipped because" +
                                            " currentActivityUpdateDelay "
                                            + currentActivityUpdateDelay);
                } else {

                    // With no location, or one older than 30 s, the start is deferred to the next
                    // point in onGpsLocation. A fresh location starts the trip at once and is
                    // saved as its first GPS point.
                    if (lastKnownLocation == null) {
                        isTripStartScheduled = true;
                        isSensorTripStartScheduled = false;
                    } else { // we need last received gps point
                        FileLogger.debug(TAG,
                                "handleDetectedActivities startTrip if recent location " +
                                        "lastKnownLocation.getTime() " + lastKnownLocation.getTime());
                        if (System.currentTimeMillis() - lastKnownLocation.getTime() > 30000L) {
                            FileLogger.debug(TAG,
                                    "handleDetectedActivities scheduling trip start");
                            isTripStartScheduled = true;
                        } else {
                            FileLogger.debug(TAG,
                                    "handleDetectedActivities starting trip right away");
                            saveGpsPoint(lastKnownLocation);
                            tripStartRoutine(lastKnownLocation);
                            isTripStartScheduled = false;
                        }
                        isSensorTripStartScheduled = false;
                    }
                }
            }
        } else {
            // Ending is attempted only while results arrive regularly. It is forced when on-foot
            // entries reach maxRetryCount + 1 and the sensors report code 2; otherwise
            // tripEndRoutine applies its 5-minute inactivity rule.
            isTripStartScheduled = false;
            int sensorTripState = TripSensorMonitor.getInstance().classifyCurrentActivity();
            FileLogger.debug(TAG, "handleDetectedActivities calling tripEndRoutine " +
                    "sensorState " + sensorTripState);
            if (avgActivityTimeGapInMillis < (AppConstants.beaconRestartDelayMillis * 2)) {
                tripEndRoutine(notInVehicleCount >= (AppConstants.maxRetryCount + 1) &&
                        (sensorTripState == 2) ? true : false);
            } else {
                FileLogger.debug(TAG,
                        "handleDetectedActivities tripEndRoutine call skipped because " +
                                "avgActivityTimeGapInMillis "
                                + avgActivityTimeGapInMillis);
            }
        }

        // Runs at the end of every result that produced a type.
        executePeriodicRoutine();
    }

    /**
     * Sensor-driven end request. It reaches tripEndRoutine when forced or when speed is under 1.8
     * m/s, and the periodic routine runs either way.
     */
    void triggerSensorTripEnd(boolean isForceEnd)
    {
        FileLogger.info(TAG, "triggerSensorTripEnd isForceEnd " + isForceEnd);
        FileLogger.info(TAG, "triggerSensorTripEnd predictedSpeed " + predictedSpeed);

        if (isForceEnd || predictedSpeed < 1.8F) {
            tripEndRoutine(isForceEnd);
        }
        executePeriodicRoutine();
    }

    /**
     * Releases the wake lock even when not initialized. During a trip it first saves distance,
     * peak speed and the last position, so initialize can resume the trip and
     * getOldDistanceBeforeServiceRestart can add the gap. It then removes activity updates and
     * both location listeners, shuts down GpsService and the sensor monitor, and cleans up the
     * receivers. The connectivity receiver and the database stay open while an upload is pending.
     */
    public void deinitialize()
    {
        FileLogger.debug(TAG, "deinitialize called. isInitialized " + initialized);
        releaseWakeLock();

        if (!initialized) {
            return;
        }

        if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_DISTANCE_IN_METRES",
                    tripDistance);
            AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_PEAK_SPEED_MPS",
                    peakTripSpeed);
            // Saved as "lat, lng"; getOldDistanceBeforeServiceRestart splits it on the comma.
            if (lastKnownLocation != null) {
                AppPreferences.getInstance().putString(
                        "KEY_CURRENT_TRIP_LAT_LNG_BEFORE_SERVICE_CRASH",
                        lastKnownLocation.getLatitude() + ", " + lastKnownLocation.getLongitude());
            }
        }

        removeActivityRecognitionUpdates();
        GpsSatelliteService.getInstance().removeGpsListener(this);
        gpsEnabled = false;
        GpsService.getInstance().removeGpsListener(this);
        GpsService.getInstance().shutdown();
        TripSensorMonitor.getInstance().deinitialize();
        ActivityRecognitionReceiver.getInstance(appContext).cleanup();
        ActivityTransitionReceiver.getInstance(appContext).cleanup();

        if (!AppPreferences.getInstance().getBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", false)) {
            MophoConnectivityReceiver.getInstance(appContext).cleanup();
            try {
                TripDatabase.getInstance().close();
            } catch (RuntimeException exception) {
                FileLogger.error(TAG, "Mopho DB close exception " + exception);
            }
        }

        initialized = false;
        tripListener = null;
    }

    /**
     * Cancels a pending sensor-triggered start.
     */
    void resetSensorTripStart()
    {
        isSensorTripStartScheduled = false;
    }

    /**
     * Runs after each activity result and each sensor end request. During a trip it keeps the
     * in-drive mark fresh when activity recognition is quiet but the sensors report code 0, saves
     * distance and peak speed, and checks the satellite source. After 120,000 ms (2 minutes) it
     * also tries to verify an unverified trip, ending it if it is judged false. Outside a trip it
     * completes a trip waiting to be stitched, retries a pending upload, and keeps the fused
     * source on while an off-trip collection is due.
     */
    void executePeriodicRoutine()
    {
        synchronized (tripLock) {
            FileLogger.debug(TAG, "executePeriodicRoutine");
            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
                // activity recognition has gone quiet but the sensors still classify the motion as driving
                if (isActivityRecognitionSleeping()
                        && TripSensorMonitor.getInstance().classifyCurrentActivity() == 0) {
                    FileLogger.debug(TAG,
                            "executePeriodicRoutine setting last in drive timestamp" +
                                    System.currentTimeMillis());
                    AppPreferences.getInstance().putLong("KEY_LAST_IN_DRIVE_TIMESTAMP",
                            System.currentTimeMillis());
                }
                AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_DISTANCE_IN_METRES"
                        , tripDistance);
                if (peakTripSpeed > AppPreferences.getInstance().getFloat(
                        "KEY_CURRENT_TRIP_PEAK_SPEED_MPS", 0)) {
                    AppPreferences.getInstance().putFloat("KEY_CURRENT_TRIP_PEAK_SPEED_MPS",
                            peakTripSpeed);
                }

                boolean isValidTrip =
                        AppPreferences.getInstance().getBoolean("KEY_IS_VERIFIED_TRIP", false);
                long latestTripStartTime =
                        AppPreferences.getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP",
                                -1);

                checkSatelliteResponsive();
                FileLogger.debug(TAG, "executePeriodicRoutine isDriving routine check " +
                        "isValidTrip " + isValidTrip);
                // INSUFFICIENT_DATA leaves the trip running unverified until the next check.
                if (!isValidTrip
                        && ((System.currentTimeMillis() - latestTripStartTime) > 120000.0F)) {
                    TripStatus tripStatus = getFalseTripStatus();
                    FileLogger.debug(TAG,
                            "executePeriodicRoutine isDriving routine check tripStatus " + tripStatus);
                    if (tripStatus.getValue() == TripStatus.TRUE_TRIP.getValue()) {
                        validTripVerifiedRoutine();
                        tripUploadRoutine(System.currentTimeMillis(), true);
                    } else if (tripStatus.getValue() == TripStatus.FALSE_TRIP.getValue()) {
                        AppPreferences.getInstance().putBoolean("KEY_IS_VERIFIED_TRIP", false);
                        tripEndRoutine(true);
                    }
                }
            } else {
                FileLogger.debug(TAG, "executePeriodicRoutine not isDriving routine check");
                boolean isWaitingForStich =
                        AppPreferences.getInstance()
                                .getBoolean("KEY_IS_WAITING_FOR_TRIP_STITCH", false);
                if (isWaitingForStich) {
                    long lastTripEndTime =
                            AppPreferences.getInstance().getLong(
                                    "KEY_LATEST_TRIP_END_TIMESTAMP", -1);
                    FileLogger.debug(TAG,
                            "executePeriodicRoutine not isDriving routine check lastTripEndTime "
                                    + lastTripEndTime);

                    // 180,000 ms matches the stitch window in tryStitchTrip, so after it no stitch
                    // can happen. The held trip is then uploaded and reported with distance in
                    // metres and duration in seconds.
                    if ((lastTripEndTime > 0)
                            && (System.currentTimeMillis() - lastTripEndTime) > 180000L) {
                        FileLogger.debug(TAG,
                                "executePeriodicRoutine not isDriving routine check call trip upload");
                        AppPreferences.getInstance().putBoolean(
                                "KEY_IS_WAITING_FOR_TRIP_STITCH", false);
                        tripUploadRoutine(System.currentTimeMillis(), true);

                        if (tripListener != null) {
                            tripListener.onTripEnd(AppPreferences.getInstance().getLong(
                                    "KEY_LATEST_TRIP_END_TIMESTAMP", -1), (int) (AppPreferences
                                    .getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1) /
                                    1000), AppPreferences.getInstance().getFloat(
                                    "KEY_CURRENT_TRIP_DISTANCE_IN_METRES", 0),
                                    (int) ((AppPreferences.getInstance().getLong(
                                            "KEY_LATEST_TRIP_END_TIMESTAMP", -1) - AppPreferences
                                            .getInstance().getLong("KEY_LATEST_TRIP_START_TIMESTAMP",
                                                    -1)) / 1000));
                        }
                    }
                } else {
                    boolean isUploadRoutinePending =
                            AppPreferences.getInstance().getBoolean(
                                    "KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", false);

                    if (isUploadRoutinePending) {
                        getInstance(appContext).tripUploadRoutine(System.currentTimeMillis(), true);
                    }
                }

                int currDataCollectionFreqMins =
                        AppPreferences.getInstance().getInt("KEY_TRIP_OFF_FREQUENCY_MINS",
                                AppConstants.idleTimeoutSeconds);
                long lastDataCollectionTimestamp =
                        AppPreferences.getInstance().getLong(
                                "KEY_LAST_DATA_COLLECTION_TIMESTAMP", 0);

                // A due collection sets keepGpsOn, so other paths keep the fused listener until
                // sendGpsEventIfDue has posted a point.
                if ((System.currentTimeMillis() - lastDataCollectionTimestamp) > currDataCollectionFreqMins *
                        60000L) {
                    keepGpsOn = true;
                    if (!GpsService.getInstance().hasGpsListeners()) {
                        gpsEnabled = true;
                        GpsService.getInstance().addGpsListener(this);
                    }
                } else {
                    keepGpsOn = false;
                }
            }
        }
    }

    public float getPredictedSpeed()
    {
        return predictedSpeed;
    }

    /**
     * Activity recognition counts as quiet when its average gap exceeds
     * AppConstants.beaconRestartDelayMillis, or when no result has arrived for
     * AppConstants.tripUploadIntervalMillis.
     */
    boolean isActivityRecognitionSleeping()
    {
        FileLogger.debug(TAG,
                "isActivityRecognitionSleeping avgActivityTimeGapInMillis "
                        + avgActivityTimeGapInMillis);
        FileLogger.debug(TAG,
                "isActivityRecognitionSleeping lastActivityUpdateTimestamp "
                        + lastActivityUpdateTimestamp);

        return (avgActivityTimeGapInMillis > AppConstants.beaconRestartDelayMillis
                || System.currentTimeMillis() - lastActivityUpdateTimestamp > AppConstants.tripUploadIntervalMillis);
    }

    boolean isSensorTripStartScheduled()
    {
        return isSensorTripStartScheduled;
    }

    /**
     * Reports the beacon check for beacon trips and the speed-and-activity check for all other
     * trips.
     */
    public boolean isVerifiedTrip()
    {
        if (isBeaconTrip) {
            return AppPreferences.getInstance().getBoolean("KEY_IS_BEACON_VERIFIED_TRIP", false);
        } else {
            return AppPreferences.getInstance().getBoolean("KEY_IS_VERIFIED_TRIP", false);
        }
    }

    /**
     * Handles points from both location sources. During a trip, fused points that jump implausibly
     * from a satellite point are dropped; a satellite point drops the fused listener unless an
     * off-trip collection needs it. A scheduled start runs on this point. During a trip, points
     * after the start are saved and distance grows, and on satellite steps the event detectors run
     * before the smoothed speed is updated. Finally the point becomes lastKnownLocation, an
     * off-trip GPS message may be posted, and unused sources are switched off.
     */
    @Override
    public void onGpsLocation(Location loc)
    {
        FileLogger.debug(TAG, "onGpsPointReceived provider " + loc.getProvider());

        if (loc.getProvider().contains("fused")) {
            // ignore unrealistic outliers
            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false) && isUnrealisticGpsSwitch(loc)) {
                return;
            }
        } else { // a satellite fix arrived, so the fused provider can stop
            if (gpsEnabled && !keepGpsOn) {
                GpsService.getInstance().removeGpsListener(this);
                gpsEnabled = false;
            }
        }

        // If auto trip start
        if (isTripStartScheduled || (isSensorTripStartScheduled &&
                predictedSpeed > 1.8F)) {
            // Both kinds of scheduled start are cleared together once a trip starts from this
            // point.
            tripStartRoutine(loc);
            isTripStartScheduled = false;
            isSensorTripStartScheduled = false;
        }

        if (lastKnownLocation != null) {
            // Seconds between this point and the previous one; calculateSuddenEvents uses it as
            // the step length.
            float timeDiff = (loc.getTime() - lastKnownLocation.getTime()) / 1000.0f;
            float gpsDistance = lastKnownLocation.distanceTo(loc);

            FileLogger.debug(TAG, "onGpsPointReceived lastKnownLocation getTime "
                    + lastKnownLocation.getTime());


            // Only steps whose earlier point is at or after the trip start count, so the approach
            // before the trip adds no distance.
            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)
                    && (lastKnownLocation.getTime() >= AppPreferences.getInstance().
                    getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1))) {

                saveGpsPoint(loc);

                // After a restart during a trip, the distance between the saved position and the
                // previous point is added once.
                if (isCrashDistancePending) {
                    isCrashDistancePending = false;
                    tripDistance += getOldDistanceBeforeServiceRestart();
                }

                tripDistance += gpsDistance;
                FileLogger.debug(TAG, "onGpsPointReceived distance " + tripDistance);

                // events are only computed from satellite fixes
                if (!gpsEnabled && !lastKnownLocation.getProvider().contains("fused")) {
                    // Exponential smoothing with weight 0.7 on the new reading: a previous 10 m/s
                    // and a reported 20 m/s give 3 + 14 = 17 m/s.
                    float currPredictedSpeed =
                            predictedSpeed * 0.3F + loc.getSpeed() * 0.7F;
                    if (peakTripSpeed < currPredictedSpeed) {
                        peakTripSpeed = currPredictedSpeed;
                        FileLogger.debug(TAG, "onGpsPointReceived peakTripSpeed " +
                                peakTripSpeed);
                    }
                    calculateSpeedingEvent(loc, currPredictedSpeed);

                    calculateIdlingEvent(loc, currPredictedSpeed);

                    calculateSuddenEvents(loc, currPredictedSpeed, timeDiff);
                }
            }

            // While the fused source is on, speed is held at 0, so idling, speeding and
            // start-speed checks only see satellite speeds.
            if (gpsEnabled) {
                setPredictedSpeed(0);
                FileLogger.info(TAG, "onGpsPointReceived fusedProvider predictedSpeed " +
                        predictedSpeed);
            }
        }

        if (!gpsEnabled) {
            if (lastKnownLocation == null) {
                // The first point has nothing to smooth against, so its reported speed is used
                // directly.
                setPredictedSpeed(loc.getSpeed());
            } else {
                setPredictedSpeed(predictedSpeed * 0.3F + loc.getSpeed() * 0.7F);
            }
            FileLogger.info(TAG, "onGpsPointReceived satellite provider predictedSpeed "
                    + predictedSpeed);
        }

        // Assigned after every comparison above, because each of them needs the previous point.
        lastKnownLocation = loc;

        sendGpsEventIfDue(loc);

        // Outside a trip, with activity recognition quiet and no start or collection pending, both
        // sources are switched off and the speed is reset.
        if (!AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)
                && isActivityRecognitionSleeping() && !keepGpsOn &&
                !isSensorTripStartScheduled && !isTripStartScheduled) {
            // turn off both
            FileLogger.info(TAG, "onGpsPointReceived removing gps listeners ");
            boolean isSatelliteDisabled =
                    GpsSatelliteService.getInstance().removeGpsListener(this);
            if (isSatelliteDisabled) {
                setPredictedSpeed(0);
            }
            if (gpsEnabled) {
                gpsEnabled = false;
                setPredictedSpeed(0);
                GpsService.getInstance().removeGpsListener(this);
            }
        }
    }

    /**
     * A TOO_HIGH_SPEED error from a location source forcibly ends the trip; other messages are
     * ignored.
     */
    @Override
    public void onGpsError(String msg)
    {
        if (msg.equals("TOO_HIGH_SPEED")) {
            tripEndRoutine(true);
        }
    }

    /**
     * Schedules a sensor-triggered start unless a start is already pending. It turns on the
     * satellite source and, if that registration returns true, the fused source. onGpsLocation
     * starts the trip once the smoothed speed exceeds 1.8 m/s.
     */
    void triggerSensorTripStart()
    {
        FileLogger.info(TAG, "triggerSensorTripStart isTripStartScheduled "
                + isTripStartScheduled);
        FileLogger.info(TAG, "triggerSensorTripStart isSensorTripStartScheduled "
                + isSensorTripStartScheduled);

        if (!isTripStartScheduled && !isSensorTripStartScheduled) {
            isSensorTripStartScheduled = true;
            boolean isSatelliteEnabled =
                    GpsSatelliteService.getInstance().addGpsListener(this);
            if (isSatelliteEnabled) {
                gpsEnabled = true;
                GpsService.getInstance().addGpsListener(this);
            }
        }
    }

    /**
     * Decides whether to start the upload service. During a trip, only a trip that is both
     * verified and beacon verified is uploaded, and not while an idle is past the threshold. It
     * then sends when forced or when the trip-on interval has passed since
     * KEY_LAST_EVENT_UPLOAD_TIMESTAMP. Outside a trip, nothing is sent while a trip waits for
     * stitching; otherwise it sends when forced or after the trip-off interval. With a 5 minute
     * interval and the last upload 4 minutes ago, nothing is sent unless forced.
     */
    public void tripUploadRoutine(long upperCrumbTime, boolean isForceUpload)
    {
        synchronized (tripLock) {
            final long currentTime = System.currentTimeMillis();
            final long lastEventUploadTime =
                    AppPreferences.getInstance().getLong("KEY_LAST_EVENT_UPLOAD_TIMESTAMP", 0);

            FileLogger.debug(TAG, "tripUploadRoutine isForceUpload " + isForceUpload);
            FileLogger.debug(TAG, "tripUploadRoutine upperCrumbTime " + upperCrumbTime);
            FileLogger.debug(TAG, "tripUploadRoutine lastEventUploadTime "
                    + lastEventUploadTime);

            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
                FileLogger.debug(TAG, "tripUploadRoutine driving true");
                if (AppPreferences.getInstance().getBoolean("KEY_IS_VERIFIED_TRIP", false)
                        && AppPreferences.getInstance().getBoolean(
                        "KEY_IS_BEACON_VERIFIED_TRIP",
                        false)) {
                    FileLogger.debug(TAG, "tripUploadRoutine trip verified true");
                    long tripOnEventFreqMins =
                            AppPreferences.getInstance().getInt("KEY_TRIP_ON_FREQUENCY_MINS",
                                    AppConstants.defaultPollCount) * 60000L;

                    FileLogger.debug(TAG, "tripUploadRoutine tripOnEventFreq " +
                            tripOnEventFreqMins);

                    // uploads wait while an idling event is in progress
                    boolean isIdling =
                            idlingParameters.startTime > 0 &&
                                    (currentTime - idlingParameters.startTime) >
                                            AppPreferences.getInstance().getInt(
                                                    "KEY_IDLING_EVENT_THRESHOLD_MINS",
                                                    AppConstants.maxRecentEvents) * 60000L;
                    FileLogger.debug(TAG, "tripUploadRoutine isIdling " + isIdling);

                    if (!isIdling) {
                        if (((currentTime - lastEventUploadTime) > tripOnEventFreqMins) ||
                                isForceUpload) {
                            FileLogger.debug(TAG,
                                    "tripUploadRoutine start EventUploadTask");
                            startEventUploadService(upperCrumbTime);
                        }
                    }
                }
            } else {
                boolean isWaitingForTripStitch =
                        AppPreferences.getInstance().getBoolean(
                                "KEY_IS_WAITING_FOR_TRIP_STITCH", false);
                if (isWaitingForTripStitch) {
                    return;
                }

                if (((currentTime - lastEventUploadTime) > AppPreferences.getInstance().getInt(
                        "KEY_TRIP_OFF_FREQUENCY_MINS", AppConstants.idleTimeoutSeconds) * 60000L)
                        || isForceUpload) {
                    startEventUploadService(upperCrumbTime);
                }
            }
        }
    }

    /**
     * Acts on an error code carried in an intent. Code 1 launches the resolution PendingIntent
     * from "sse-data" for a result, code 3 requests the ungranted location permissions, and code 2
     * opens the location settings screen. Code 4 is only logged, and other codes do nothing.
     */
    public void handleIntent(final Activity activity, final Intent extras)
    {
        int errorCode = extras.getIntExtra("sse-error-code", -1);
        switch (errorCode) {
            case 1: // GPS Failure
                if (extras.hasExtra("sse-data")) {
                    try {
                        PendingIntent pending = extras.getParcelableExtra("sse-data");
                        if (pending != null) {
                            activity.startIntentSenderForResult(pending.getIntentSender(), 1301, null, 0, 0, 0);
                        }
                    } catch (Exception e) {
                        FileLogger.errorWithCause(TAG, "Location Service Error, Can't " +
                                "show dialog", e);
                    }
                }
                break;
            case 3: // GPS Permission Failure
                String permission[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                permission = AppUtils.filterUngrantedPermissions(permission);
                // There is nothing to ask when both permissions are already granted.
                if (permission == null || permission.length == 0) {
                    return;
                }

                // The request is made only when the rationale flag is set for every ungranted
                // permission; a single false returns without asking.
                for (String item : permission) {
                    if (!activity.shouldShowRequestPermissionRationale(item)) {
                        return;
                    }
                }
                // If user has not checked the "Never Ask Again" show the permission request dialog
                activity.requestPermissions(permission, 1302);
                break;
            case 2: // GPS disabled
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
            case 4:
                FileLogger.debug(TAG, "handleIntent BLE not supported");
                break;
        }
    }

    /**
     * Sends debug data for the customer id. A runtime failure is logged and shown to the user as a
     * short toast.
     */
    public void sendPendingData(Context context, String customerId)
    {
        try {
            DebugDataSender.sendDebugData(context, customerId);
        } catch (RuntimeException exception) {
            FileLogger.error(TAG, exception.getMessage());
            Toast.makeText(context, "No data to send", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs the activity transitions carried by the given intent.
     */
    public void onActivityTransitionIntent(Intent intent)
    {
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                handleDetectedTransitions(result.getTransitionEvents());
            }
        }
    }

    public void setTripListener(TripEventListener listener)
    {
        this.tripListener = listener;
    }

    /**
     * Starts monitoring for a device id. A blank id, or an already initialized client, returns
     * without any change. A new device id ends a running trip forcibly and clears all preferences
     * before the id is stored. If a trip was running before a restart, its distance, peak speed
     * and beacon mode are restored and both location sources are turned on; otherwise both are
     * turned off. Receivers are registered before activity updates are requested, and initialized
     * is set last.
     */
    public void initialize(String deviceId, int appId, boolean isProd, boolean beaconScanningEnabled)
    {
        FileLogger.debug(TAG, "initialize called. isInitialized " + initialized);

        if ((deviceId == null) || (deviceId.trim().length() == 0)) {
            FileLogger.error(TAG, "initialize failed. Invalid deviceId");
            return;
        }

        // init check
        if (initialized) {
            return;
        }

        acquireWakeLock();

        FileLogger.debug(TAG, "initialize android OS " + Build.VERSION.SDK_INT);
        FileLogger.debug(TAG, "initialize android Device Manufacturer " +
                Build.MANUFACTURER);
        FileLogger.debug(TAG, "initialize android Device Model " + Build.MODEL);
        FileLogger.debug(TAG, "initialize deviceId " + deviceId);
        FileLogger.debug(TAG, "initialize appId " + appId);
        FileLogger.debug(TAG, "initialize isPointingToProd " + isProd);
        FileLogger.debug(TAG, "initialize isBeaconScanningEnabled "
                + beaconScanningEnabled);

        this.beaconScanningEnabled = beaconScanningEnabled;
        TripSensorMonitor.getInstance().initialize();
        String previousDeviceId =
                AppPreferences.getInstance().getString("KEY_DEVICE_ID", null);
        // Preferences are cleared only when a trip was running, and the new id is written after
        // the clear, so it is kept.
        if ((previousDeviceId == null) || !previousDeviceId.equals(deviceId)) {
            if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
                tripEndRoutine(true);
                AppPreferences.getInstance().clear();
            }
            AppPreferences.getInstance().putString("KEY_DEVICE_ID", deviceId);
        }
        AppPreferences.getInstance().putInt("KEY_APP_ID", appId);
        AppPreferences.getInstance().putBoolean("KEY_IS_POINTING_PROD", isProd);

        if (AppPreferences.getInstance().getBoolean("KEY_IS_DRIVING", false)) {
            // service restarted during a trip
            tripDistance =
                    AppPreferences.getInstance().getFloat(
                            "KEY_CURRENT_TRIP_DISTANCE_IN_METRES", 0);
            peakTripSpeed =
                    AppPreferences.getInstance()
                            .getFloat("KEY_CURRENT_TRIP_PEAK_SPEED_MPS", 0);
            isBeaconTrip =
                    AppPreferences.getInstance().getBoolean(
                            "KEY_LATEST_TRIP_START_IS_BEACON_SCAN_ENABLED", false);

            FileLogger.debug(TAG, "initialize isBeaconScanningEnabledForCurrentTrip "
                    + isBeaconTrip);

            GpsSatelliteService.getInstance().addGpsListener(this);
            gpsEnabled = true;
            // The next driving point adds the distance covered while the service was down.
            isCrashDistancePending = true;
            GpsService.getInstance().addGpsListener(this);
        } else {
            GpsSatelliteService.getInstance().removeGpsListener(this);
            gpsEnabled = false;
            GpsService.getInstance().removeGpsListener(this);
            setPredictedSpeed(0);
        }
        ActivityRecognitionReceiver.getInstance(appContext).register();
        ActivityTransitionReceiver.getInstance(appContext).register();
        MophoConnectivityReceiver.getInstance(appContext).register();

        requestActivityRecognitionUpdates();
        initialized = true;
    }

    /**
     * Optionally ends the running trip forcibly before tearing down; does nothing when not
     * initialized.
     */
    public void deinitializeForced(boolean isForceEnd)
    {
        FileLogger.debug(TAG, "deinitialize called isInitialized " + initialized
                + " , isTripForceEnd " + isForceEnd);

        if (!initialized) {
            return;
        }

        if (isForceEnd) {
            tripEndRoutine(true);
        }

        deinitialize();
    }

    /**
     * Handles an activity recognition result delivered by Google Play Services.
     */
    public void onActivityRecognitionIntent(final Intent intent)
    {
        // Intents that carry no recognition result are ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                handleDetectedActivities(result.getProbableActivities());
            }
        }
    }

    /**
     * Takes effect at the next trip start, where it is copied into isBeaconTrip.
     */
    public void setBeaconScanningEnabled(boolean isEnabled)
    {
        FileLogger.debug(TAG, "setBeaconScanningEnabled  " + isEnabled);
        this.beaconScanningEnabled = isEnabled;
    }

    /**
     * Outcome of getFalseTripStatus; callers compare the int values returned by getValue.
     */
    private enum TripStatus
    {
        INSUFFICIENT_DATA(0),
        FALSE_TRIP(1),
        TRUE_TRIP(2);

        private final int value;

        TripStatus(int value)
        {
            this.value = value;
        }

        public final int getValue()
        {
            return this.value;
        }
    }

    /**
     * State of the idle tracked in calculateIdlingEvent; a startTime of 0 means no idle is open.
     */
    private static class IdlingParameters
    {
        public long startTime;
        Location lastLocation;

        IdlingParameters()
        {
            startTime = 0;
            lastLocation = null;
        }

        public void reset()
        {
            FileLogger.info(TAG, "IdlingParameters reset called");
            startTime = 0;
            lastLocation = null;
        }
    }

    /**
     * State of the episode tracked in calculateSpeedingEvent; a startTime of 0 means none is open.
     * duration is in whole seconds, distance in metres and peakSpeed in m/s.
     * lowerThresholdTimestamp marks the first point below the end threshold.
     */
    private static class SpeedingParameters
    {
        public long startTime;
        public int duration;
        float distance;
        float peakSpeed;
        long lowerThresholdTimestamp;
        Location startLocation;
        Location lastLocation;

        SpeedingParameters()
        {
            startTime = 0;
            duration = 0;
            startLocation = null;
            lastLocation = null;
            distance = 0;
            peakSpeed = 0;
            lowerThresholdTimestamp = 0;
        }

        public void reset()
        {
            FileLogger.info(TAG, "SpeedingParameters reset called");

            startTime = 0;
            duration = 0;
            startLocation = null;
            lastLocation = null;
            distance = 0;
            peakSpeed = 0;
            lowerThresholdTimestamp = 0;
        }
    }
}
