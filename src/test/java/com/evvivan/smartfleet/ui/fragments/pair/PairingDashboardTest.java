package com.evvivan.smartfleet.ui.fragments.pair;

import static com.evvivan.smartfleet.AppSession.await;
import static com.evvivan.smartfleet.AppSession.awaitRequest;
import static com.evvivan.smartfleet.AppSession.idle;
import static com.evvivan.smartfleet.AppSession.signIn;
import static com.evvivan.smartfleet.AppSession.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.fcm.FCMListenerServiceImpl;
import com.evvivan.smartfleet.receivers.BLEBackgroundReceiver;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;
import app.bluetooth.DongleRadio;
import app.telematics2.ConnectionState;
import dongle.DanlawDongle;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The pairing dashboard reached from the PAIRING home tile. A driver of a Bluetooth-pairing
 * customer (type 1): the stand-in dongle of Truck 1 (serial OBD-7001 in the seed) is in range, the
 * scan finds it, the app connects, pairs it with the back-end stand-in and the dashboard shows the
 * device's serial and firmware. A driver paired on the back end (type 7) unpairs from the dashboard;
 * the previous associations list the pairings of the driver.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingDashboardTest {

    private FleetServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        FleetServer.shared();
    }

    @Before
    public void resetServer() throws Exception {
        server = FleetServer.shared();
        server.reset();
    }

    @Test
    public void dongleInRangeIsFoundPairedAndItsObdInfoShown() throws Exception {
        // The customer pairs by Bluetooth device (type 1) and drivers may pair: the settings every sync brings.
        server.store.object("privileges").getAsJsonArray("12").add("VEHICLE_PAIRING");
        server.store.find("customers", "customerId", "1001").getAsJsonObject("preferences").addProperty("type.of.pairing", "1");
        signIn("driver@demo.test", "Driver#2024", "VEHICLE_PAIRING");
        AppSettings.getInstance().setString("type.of.pairing", "1");
        DanlawDongle dongle = DongleRadio.inRange("OBD-7001", "00:11:22:33:44:70");
        // The phone's location is on and the app may use it (the scan needs both).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The application binds EvvivanService with BIND_AUTO_CREATE; Robolectric creates no bound service.
        // An earlier test's service left the receiver singleton marked registered with its dead app.
        BluetoothReceiver.getInstance().cleanup();
        Robolectric.buildService(EvvivanService.class).create();

        openPairingTile(startHome());
        // The app's start left a passive scan running; the system hands its batch to the app's receiver.
        BluetoothManager manager = BluetoothManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue("no passive scan", await(() -> manager.getState() == ConnectionState.PASSIVE_SCANNING));
        android.bluetooth.le.ScanResult seen = dongle.advertisement();
        shadowOf(seen.getDevice()).setName(dongle.getName());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), BLEBackgroundReceiver.class)
                .setAction("com.evvivan.btaddon.action.BACKGROUND_DEVICE_FOUND")
                .putParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT", new ArrayList<>(List.of(
                        new ScanResult(seen.getDevice(), null, seen.getRssi(), seen.getTimestampNanos())))));

        // The active scan reports in batches every 5 s of the phone's clock and ends at the app's 10 s scan
        // timeout (a real-time watchdog) by connecting the dongle found; the link's steps wait on the phone's clock.
        assertTrue("dongle not found", advanceUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> "com.evvivan.btaddon.action.DEVICE_FOUND".equals(i.getAction()))));
        assertTrue("no connection", advanceUntil(() -> manager.getState() == ConnectionState.SHOW_TIME));
        assertTrue(awaitRequest("POST /fleet-ws/v1/fleet/pairvehicle.json"));
        assertTrue(dongle.isAuthenticated());

        // The dongle's info follows the connection; the dashboard shows it when it is opened again.
        assertTrue(await(() -> manager.getVehicleInfo() != null));
        AppNavigator.getInstance().popToFragment(HomeFragment.class);
        idle();
        openPairingTile((HomeFragment) AppNavigator.getInstance().getTopFragment());
        assertTrue(await(() -> "OBD-7001".equals(shown(R.id.pd_obd_serial_num))));
        assertEquals("4.2.1", shown(R.id.pd_obd_fw));
    }

    @Test
    public void pairedDriverUnpairsFromTheDashboard() throws Exception {
        // Pairing on login (type 7) with unpairing allowed; the back end holds Dana's pairing with Truck 1.
        server.store.object("privileges").getAsJsonArray("12").add("VEHICLE_PAIRING");
        JsonObject prefs = server.store.find("customers", "customerId", "1001").getAsJsonObject("preferences");
        prefs.addProperty("type.of.pairing", "7");
        prefs.addProperty("VEHICLE_PAIRING_ENABLE_UNPAIR", "true");
        signIn("driver@demo.test", "Driver#2024", "VEHICLE_PAIRING", "VEHICLE_PAIRING_ENABLE_UNPAIR");
        AppSettings.getInstance().setString("type.of.pairing", "7");
        startHome();
        // The back end's push that the driver was paired: the app fetches the pairing and stores it.
        Map<String, String> push = new HashMap<>();
        push.put("messageType", "8");
        push.put("user", "driver@demo.test");
        push.put("vehicleId", "201");
        Robolectric.buildService(FCMListenerServiceImpl.class).create().get().onMessageReceived(new RemoteMessage("sender", push, null));
        assertTrue(await(() -> UserManager.getCurrentUser().isPaired));
        openPairingTile((HomeFragment) AppNavigator.getInstance().getTopFragment());
        assertTrue(await(() -> "Truck 1".equals(shown(R.id.pd_vehicle_name))));

        View unpair = ((PairingDashboard) AppNavigator.getInstance().getTopFragment()).getView().findViewById(R.id.pd_vehicle_unpair_button);
        assertTrue(unpair.isShown());
        unpair.performClick();
        idle();
        // The confirmation (the sync's job prompt may have opened after it).
        String question = BaseApplication.getAppContext().getString(R.string.vehicle_unpair_notification_msg);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null && question.contentEquals(message.getText())) {
                dialog.findViewById(android.R.id.button1).performClick();
            }
        }

        assertTrue(awaitRequest("POST /fleet-ws/v1/fleet/pairvehicle.json"));
        assertTrue(await(() -> !UserManager.getCurrentUser().isPaired));
        assertTrue(server.store.find("pairings", "userId", "102").get("toDate").getAsLong() > 0);
    }

    @Test
    public void previousAssociationsListTheDriversPairings() throws Exception {
        server.store.object("privileges").getAsJsonArray("12").add("VEHICLE_PAIRING");
        JsonObject prefs = server.store.find("customers", "customerId", "1001").getAsJsonObject("preferences");
        prefs.addProperty("type.of.pairing", "0");
        prefs.addProperty("VEHICLE_PAIRING_SHOW_PREVIOUS_ASSOCIATIONS", "true");
        signIn("driver@demo.test", "Driver#2024", "VEHICLE_PAIRING", "VEHICLE_PAIRING_SHOW_PREVIOUS_ASSOCIATIONS");
        AppSettings.getInstance().setString("type.of.pairing", "0");
        openPairingTile(startHome());

        ((PairingDashboard) AppNavigator.getInstance().getTopFragment()).getView().findViewById(R.id.pd_btn_previous_associations).performClick();
        idle();

        PairingHistoryFragment history = (PairingHistoryFragment) AppNavigator.getInstance().getTopFragment();
        ListView list = history.getView().findViewById(R.id.pairing_history_list);
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        assertEquals("Truck 1", ((PairingHistory) list.getAdapter().getItem(0)).vehicleName);
    }

    /** Runs the main looper, its clock 100 ms further each round, until done holds; false after 20 s. */
    private static boolean advanceUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }

    /** The text of a view of the dashboard on top, or null. */
    private static String shown(int id) {
        Object top = AppNavigator.getInstance().getTopFragment();
        if (!(top instanceof PairingDashboard) || ((PairingDashboard) top).getView() == null) {
            return null;
        }
        return ((TextView) ((PairingDashboard) top).getView().findViewById(id)).getText().toString();
    }

    private static void openPairingTile(HomeFragment home) {
        GridView grid = home.getView().findViewById(R.id.home_grid);
        HomeItemAdapter tiles = (HomeItemAdapter) grid.getAdapter();
        String title = BaseApplication.getAppContext().getString(R.string.pairing_dashboard_title);
        int tile = -1;
        for (int i = 0; i < tiles.getCount(); i++) {
            if (title.equals(tiles.getItem(i).getTitle())) {
                tile = i;
            }
        }
        assertTrue(tile >= 0);
        grid.performItemClick(null, tile, tile);
        idle();
        assertEquals(PairingDashboard.class, AppNavigator.getInstance().getTopFragment().getClass());
    }
}
