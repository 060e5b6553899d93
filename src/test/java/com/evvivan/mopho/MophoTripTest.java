package com.evvivan.mopho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.evvivan.smartfleet.addon.comm.DataReceiver;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import database.DatabaseManager;
import database.TripDatabase;
import fleetserver.FleetServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import receivers.MophoEventReceiver;

/**
 * The phone trip engine as the app runs it: started for a licensed device with mobile tracking
 * on (AppUtils.logMophoState, as login and sync call it), fed by activity recognition results and
 * satellite fixes (Robolectric's location manager), and its events uploaded to the back-end
 * stand-in.
 */
// MophoClient is a singleton that outlives each test and keeps its last fix: the drive test (first
// by name) must start with none, so the device-change test, which drives too, runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class MophoTripTest {

    private static final double LAT = 42.3300, LNG = -83.0450;

    @Test
    public void aDriveStartsFromActivityAndGps_endsOnAnImpossibleSpeed_isVerifiedByItsSpeed_andItsEventsReachTheServer() throws Exception {
        FleetServer server = FleetServer.shared();
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.getInstance().setBoolean("MOBILE_TRACKING", true);
        storage.AppPreferences prefs = startEngine("SN-MOPHO-1");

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

    @Test
    public void aDriverAboveTheSpeedThresholdInAVerifiedTripIsLockedByTheAddOn_andHisUnlockIsStored() throws Exception {
        FleetServer server = FleetServer.shared();
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server.reset();
        signIn(server, "driver@demo.test", "Driver#2024");
        AppSettings.getInstance().setBoolean("MOBILE_TRACKING", true);
        AppSettings.getInstance().setBoolean("PHONE_MONITOR_LOCKING_DERIVED", true);
        storage.AppPreferences.getInstance().putBoolean("KEY_IS_DRIVING", true);
        storage.AppPreferences.getInstance().putBoolean("KEY_IS_VERIFIED_TRIP", true);
        Application app = RuntimeEnvironment.getApplication();
        DataReceiver addOn = new DataReceiver();

        // The engine reports a verified trip start (onTripStart), then its speeds in m/s; the default
        // threshold is 10 mph, about 4.5 m/s.
        MophoEventReceiver.getInstance().onTripStart(System.currentTimeMillis(), 1);
        MophoEventReceiver.getInstance().onSpeedUpdate(20f);
        MophoEventReceiver.getInstance().onSpeedUpdate(20f);
        MophoEventReceiver.getInstance().onSpeedUpdate(1f);
        List<Boolean> firstLock = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getComponent() != null && "com.evvivan.smartfleet.addon".equals(sent.getComponent().getPackageName())) {
                addOn.onReceive(app, sent);
                if (sent.getAction().endsWith("PM_LOCK")) {
                    firstLock.add(sent.getBooleanExtra("IS_FIRST_LOCK_COMMAND", false));
                }
            }
        }
        assertTrue(addOn.locked);
        assertEquals(List.of(true, false), firstLock);
        assertFalse(addOn.blocking);
        // The speed back under the threshold stores the unlock event (type 100) for the next upload.
        List<MobileUsage> usage = DatabaseManager.getInstance().query(MobileUsage.class, null);
        assertEquals(1, usage.size());
        assertEquals(100, usage.get(0).eventTypeId);
    }

    @Test
    public void anEventStoredWithoutAStartPosition_isReadBackWithoutOne() {
        // The engine opens the trip database, as at the app's start.
        MophoClient.getInstance(RuntimeEnvironment.getApplication());
        MophoTripEvent event = new MophoTripEvent();
        event.deviceId = "SN-MOPHO-1";
        event.eventType = "TRIP_START";
        event.lat = LAT;
        event.lng = LNG;
        TripDatabase.getInstance().delete(MophoTripEvent.class, null);
        TripDatabase.getInstance().insert(event);
        MophoTripEvent stored = (MophoTripEvent) TripDatabase.getInstance().query(MophoTripEvent.class, null).get(0);
        TripDatabase.getInstance().delete(MophoTripEvent.class, null);
        assertNull(stored.startLat);
        assertNull(stored.startLng);
    }

    @Test
    public void aTripStartedWithinThreeMinutesOfAnIdlingEnd_isStitchedOntoIt_andItsEndIsDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.getInstance().setBoolean("MOBILE_TRACKING", true);
        storage.AppPreferences prefs = startEngine("SN-MOPHO-1");

        // The last trip ended by idling a minute ago; its end waits in the trip events for a stitch.
        long prevStart = System.currentTimeMillis() - 600_000L;
        prefs.putBoolean("KEY_IS_DRIVING", false);
        prefs.putLong("KEY_LATEST_TRIP_START_TIMESTAMP", prevStart);
        prefs.putLong("KEY_LATEST_TRIP_END_TIMESTAMP", System.currentTimeMillis() - 60_000L);
        prefs.putBoolean("KEY_IS_LAST_TRIP_ENDED_BY_IDLING", true);
        prefs.putBoolean("KEY_IS_WAITING_FOR_TRIP_STITCH", true);
        MophoTripEvent end = new MophoTripEvent();
        end.deviceId = "SN-MOPHO-1";
        end.tripNumber = (int) (prevStart / 1000L);
        end.eventType = "TRIP_END";
        end.eventTypeId = com.evvivan.mopho.utilities.AppConstants.MessageType.TRIP_END.code;
        end.lat = LAT;
        end.lng = LNG;
        end.crumbCreatedAt = System.currentTimeMillis() - 60_000L;
        end.tripDistance = 2f;
        TripDatabase.getInstance().insert(end);

        for (int i = 0; i < 3; i++) {
            MophoClient.getInstance(app).onActivityRecognitionIntent(inVehicle());
        }
        fix(app, LAT + 0.001, 25f);

        // The new start joins the last trip, which goes on and so keeps no end.
        assertTrue(prefs.getBoolean("KEY_IS_DRIVING", false));
        assertEquals(prevStart, prefs.getLong("KEY_LATEST_TRIP_START_TIMESTAMP", -1));
        assertTrue(TripDatabase.getInstance().query(MophoTripEvent.class,
                "eventTypeId=" + com.evvivan.mopho.utilities.AppConstants.MessageType.TRIP_END.code).isEmpty());
    }

    @Test
    public void theEngineStartedForAnotherDeviceAfterAnInterruptedDrive_endsTheTrip_andTheDriverStaysSignedIn() throws Exception {
        signIn(FleetServer.shared(), "driver@demo.test", "Driver#2024");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppSettings.getInstance().setBoolean("MOBILE_TRACKING", true);
        storage.AppPreferences engine = startEngine("SN-MOPHO-1");
        for (int i = 0; i < 3; i++) {
            MophoClient.getInstance(app).onActivityRecognitionIntent(inVehicle());
        }
        fix(app, LAT, 25f);
        assertTrue(engine.getBoolean("KEY_IS_DRIVING", false));

        // The engine stopped mid-drive; started again for another device (as after a sync), it ends
        // the trip and clears its own stored state.
        startEngine("SN-MOPHO-2");
        assertFalse(engine.getBoolean("KEY_IS_DRIVING", false));
        assertTrue(UserManager.hasValidSession());
    }

    /**
     * Starts the engine for the device as login and sync do. Robolectric has no Play services:
     * activity recognition cannot be requested, so the engine stops itself (without ending a trip).
     */
    private static storage.AppPreferences startEngine(String serial) throws InterruptedException {
        AppPreferences.getInstance().putString("MOPHO_SERIAL_NUM", serial);
        AppUtils.logMophoState(true);
        assertTrue(MophoFacade.isInitialized());
        assertEquals(serial, storage.AppPreferences.getInstance().getString("KEY_DEVICE_ID", null));
        for (int i = 0; i < 100 && MophoFacade.isInitialized(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(MophoFacade.isInitialized());
        return storage.AppPreferences.getInstance();
    }

    /** Logged in against the back-end stand-in as the login screen leaves it (EULA and setup done). */
    private static void signIn(FleetServer server, String user, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", "test");
        body.addProperty("jwtRequired", true);
        body.addProperty("userName", user);
        body.addProperty("password", password);
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "auth/oauth2/login/oauthtoken?fromMobile=true&loginType=1").openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            UserManager.saveLoginResponse(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        AppPreferences.getInstance().putBoolean("IS_USER_INFO_DOWNLOADED", true);
        AppPreferences.getInstance().putBoolean("APP_IS_USER_CONFIRMED", true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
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
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        shadowOf(Looper.getMainLooper()).idle();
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
