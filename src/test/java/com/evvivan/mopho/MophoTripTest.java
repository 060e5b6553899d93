package com.evvivan.mopho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.trip.data.MophoTripEvent;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.mopho.commTasks.EventUploadTask;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;

import database.TripDatabase;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone trip engine as the app runs it: started for a licensed device with mobile tracking
 * on (AppUtils.logMophoState, as login and sync call it), fed by activity recognition results and
 * satellite fixes (Robolectric's location manager), and its events uploaded to the back-end
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MophoTripTest {

    private static final double LAT = 42.3300, LNG = -83.0450;

    @Test
    public void aDriveStartsFromActivityAndGps_endsOnAnImpossibleSpeed_isVerifiedByItsSpeed_andItsEventsReachTheServer() throws Exception {
        FleetServer server = FleetServer.shared();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.getInstance().setBoolean("MOBILE_TRACKING", true);
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putString("MOPHO_SERIAL_NUM", "SN-MOPHO-1");

        AppUtils.logMophoState(true);
        assertTrue(MophoFacade.isInitialized());
        assertEquals("SN-MOPHO-1", prefs.getString("KEY_DEVICE_ID", null));
        // Robolectric has no Play services: activity recognition cannot be requested, so the engine
        // stops itself. Its results are handed to the engine below as its receiver hands them on.
        for (int i = 0; i < 100 && MophoFacade.isInitialized(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(MophoFacade.isInitialized());

        // Three in-vehicle samples turn on satellite GPS and schedule the start; the next fix starts the trip.
        MophoClient engine = MophoClient.getInstance(app);
        for (int i = 0; i < 3; i++) {
            engine.onActivityRecognitionIntent(inVehicle());
        }
        assertFalse(prefs.getBoolean("KEY_IS_DRIVING", false));
        fix(app, LAT, 25f);
        assertTrue(prefs.getBoolean("KEY_IS_DRIVING", false));
        assertFalse(MophoFacade.getInstance(app).isTripActive());
        fix(app, LAT + 0.0001, 25f);
        fix(app, LAT + 0.0002, 25f);

        // Five fixes above 67 m/s make the satellite service report TOO_HIGH_SPEED, which ends the
        // trip at once; the speed it had verifies it, so its end is stored and uploaded.
        for (int i = 0; i < 5; i++) {
            fix(app, LAT + 0.0003, 70f);
        }
        assertFalse(prefs.getBoolean("KEY_IS_DRIVING", false));
        assertTrue(prefs.getBoolean("KEY_IS_VERIFIED_TRIP", false));

        Intent upload = shadowOf(app).getNextStartedService();
        while (upload != null && !EventUploadTask.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(EventUploadTask.class, upload).create().startCommand(0, 1);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < 100 && !types.contains("TRIP_END"); i++) {
            Thread.sleep(100);
            types.clear();
            for (JsonObject e : server.store.all("mophoEvents")) {
                types.add(e.get("eventType").getAsString());
                assertEquals("SN-MOPHO-1", e.get("serialNum").getAsString());
            }
        }
        assertEquals("TRIP_START", types.get(0));
        assertTrue(types.contains("TRIP_END"));
        for (int i = 0; i < 50 && !TripDatabase.getInstance().query(MophoTripEvent.class, null).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(TripDatabase.getInstance().query(MophoTripEvent.class, null).isEmpty());
        assertEquals(105 / 3.6f, prefs.getFloat("KEY_SPEEDING_THRESHOLD_MPS", 0), 0.01f);
    }

    /** An activity recognition result as Play services sends it: in a vehicle, 90% sure. */
    private static Intent inVehicle() {
        Intent intent = new Intent("MOPHO_ACTIVITY_RECOGNITION_ACTION");
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90),
                        System.currentTimeMillis(), 1000L));
        return intent;
    }

    /**
     * A satellite fix 0.4 s (device clock) after the last one, past the 1 s minimum interval of the
     * satellite service's location request, at the given latitude and speed (m/s).
     */
    private static void fix(Application app, double lat, float speed) throws InterruptedException {
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(LNG);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
