package com.evvivan.smartfleet.ui.fragments.pair;

import static com.evvivan.smartfleet.AppSession.await;
import static com.evvivan.smartfleet.AppSession.awaitRequest;
import static com.evvivan.smartfleet.AppSession.idle;
import static com.evvivan.smartfleet.AppSession.signIn;
import static com.evvivan.smartfleet.AppSession.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.settings.ProfileSettingsTest;
import com.evvivan.smartfleet.dbobjects.DtcStatus;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.fcm.FCMListenerServiceImpl;
import com.evvivan.smartfleet.receivers.BLEBackgroundReceiver;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentWalkthroughFragment;
import com.evvivan.smartfleet.ui.widget.Speedometer;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.NavItem;
import com.evvivan.smartfleet.utility.pojo.PairedVehicle;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.SourceData;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;
import app.bluetooth.DongleRadio;
import app.telematics2.ConnectionState;
import app.telematics2.ObdPid;
import dongle.DanlawDongle;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The pairing dashboard reached from the PAIRING home tile. A driver of a Bluetooth-pairing
 * customer (type 1): the stand-in dongle of Truck 1 (serial OBD-007001 in the seed) is in range, the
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
        AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
    }

    /** A pairing screen left shown would act on the next test's sync (it listens to the shared service). */
    @After
    public void leavePairingScreens() {
        AppNavigator.getInstance().popToRoot();
        idle();
    }

    @Test
    public void dongleInRangeIsFoundPairedAndItsObdInfoShown() throws Exception {
        // The customer pairs by Bluetooth device (type 1).
        driverOfPairingType("1", "UTILITIES_VEHICLE_HEALTH");
        DanlawDongle dongle = DongleRadio.inRange("OBD-007001", "00:11:22:33:44:70");
        openPairingTile(startWithService());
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
        assertTrue(await(() -> "OBD-007001".equals(shown(R.id.pd_obd_serial_num))));
        assertEquals("4.2.1", shown(R.id.pd_obd_fw));

        // Utilities, vehicle health: the screen asks the connected dongle for its trouble codes and lists them.
        AppNavigator.getInstance().popToFragment(HomeFragment.class);
        idle();
        tapTile((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.home_item_title_utils);
        tapTile((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.utility_item_title_vehicle_health);
        ListView codes = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.vh_dtc_list);
        assertTrue(await(() -> codes.getAdapter().getCount() == 1));
        assertEquals("P0420", ((DtcStatus) codes.getAdapter().getItem(0)).dtcCode);

        // The poll that started with the pairing asked the dongle for its position, kept as the vehicle's GPS point,
        assertTrue(await(() -> com.evvivan.smartfleet.receivers.BluetoothDataReceiver.getInstance().getLastGpsData() != null));
        com.evvivan.smartfleet.dbobjects.GpsPoint point = (com.evvivan.smartfleet.dbobjects.GpsPoint)
                database.DatabaseManager.getInstance().query(com.evvivan.smartfleet.dbobjects.GpsPoint.class, null).get(0);
        assertEquals("OBD-007001", point.serialNum);
        assertEquals(42.3314, point.latitude, 1e-6);
        assertEquals(-83.0458, point.longitude, 1e-6);
        // and for the PIDs the vehicle supports, which the engine monitor offers.
        assertTrue(await(() -> manager.getSupportedPids() != null));
        AppNavigator.getInstance().popToFragment(HomeFragment.class);
        idle();
        tapTile((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.home_item_title_utils);
        tapTile((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.utility_item_title_engine_monitor);
        ListView pids = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.vh_pids_list);
        assertTrue(pids.isShown());
        assertEquals(5, pids.getAdapter().getCount());

        // Engine RPM and the coolant temperature ticked and submitted: the selector goes, each reading shows its gauge,
        dongle.setRpm(2475);
        View monitor = AppNavigator.getInstance().getTopFragment().getView();
        for (int i = 0; i < pids.getCount(); i++) {
            if (pids.getItemAtPosition(i) == ObdPid.ENGINE_RPM || pids.getItemAtPosition(i) == ObdPid.COOLANT_TEMP) {
                pids.performItemClick(pids.getAdapter().getView(i, null, pids), i, i);
            }
        }
        monitor.findViewById(R.id.vh_pids_submit_btn).performClick();
        androidx.recyclerview.widget.RecyclerView readings = monitor.findViewById(R.id.vh_recycler_view);
        assertTrue(advanceUntil(() -> readings.getChildCount() > 0
                && "2475".equals(((Speedometer) readings.getChildAt(0).findViewById(R.id.obd_speedometer)).getText())));
        assertFalse(monitor.findViewById(R.id.vh_pids_submit_btn).isShown());
        assertTrue(readings.getChildAt(0).findViewById(R.id.obd_speedometer).getHeight() > 0);
        readings.scrollToPosition(1);
        assertTrue(advanceUntil(() -> readings.findViewHolderForAdapterPosition(1) != null));
        assertTrue(readings.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.obd_scale_bar).getHeight() > 0);
        // and the selector comes back with its button.
        monitor.findViewById(R.id.vh_pid_selector_toggle).performClick();
        idle();
        assertTrue(monitor.findViewById(R.id.vh_pids_submit_btn).isShown());
        assertFalse(readings.isShown());
    }

    @Test
    public void pairedDriverUnpairsFromTheDashboard() throws Exception {
        // Pairing on login (type 7) with unpairing allowed; the back end holds Dana's pairing with Truck 1.
        driverOfPairingType("7", "VEHICLE_PAIRING_ENABLE_UNPAIR");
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
        confirm(R.string.vehicle_unpair_notification_msg);

        assertTrue(awaitRequest("POST /fleet-ws/v1/fleet/pairvehicle.json"));
        assertTrue(await(() -> !UserManager.getCurrentUser().isPaired));
        assertTrue(server.store.find("pairings", "userId", "u-102").get("toDate").getAsLong() > 0);
    }

    @Test
    public void previousAssociationsListTheDriversPairings() throws Exception {
        driverOfPairingType("0", "VEHICLE_PAIRING_SHOW_PREVIOUS_ASSOCIATIONS");
        openPairingTile(startHome());

        ((PairingDashboard) AppNavigator.getInstance().getTopFragment()).getView().findViewById(R.id.pd_btn_previous_associations).performClick();
        idle();

        PairingHistoryFragment history = (PairingHistoryFragment) AppNavigator.getInstance().getTopFragment();
        ListView list = history.getView().findViewById(R.id.pairing_history_list);
        assertTrue(await(() -> list.getAdapter().getCount() == 1));
        assertEquals("Truck 1", ((PairingHistory) list.getAdapter().getItem(0)).vehicleName);
    }

    @Test
    public void driverPairsWithANearbyVehicleFoundBySearchAndUnpairsIt() throws Exception {
        // Manual pairing (type 0) with unpairing allowed; Dana's pairing with Truck 1 hides it from the list.
        driverOfPairingType("0", "VEHICLE_PAIRING_ENABLE_UNPAIR");
        openPairingTile(startHome());

        VehicleSelectionFragment screen = pairNow(VehicleSelectionFragment.class);
        // The phone's first accurate fix asks the back end for the vehicles around it.
        phoneAt(40.7581, -73.9856);
        ListView list = screen.getView().findViewById(R.id.vehicle_selection_list);
        assertTrue(await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1));
        assertEquals("Van 2", ((PairedVehicle) list.getAdapter().getItem(0)).vehicleName);

        // Search by name or plate.
        screen.getView().findViewById(R.id.vehicle_selection_search_icon).performClick();
        EditText search = screen.getView().findViewById(R.id.vehicle_search_text);
        search.setText("truck");
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.vehicle_selection_empty_view).getVisibility());
        search.setText("FLT-002");
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        confirm(R.string.vehicle_pair_notification_msg);
        assertTrue(await(() -> "202".equals(pairedVehicle())));
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof PairingDashboard));

        // Opened again, the paired vehicle heads the list; a tap unpairs it.
        VehicleSelectionFragment again = pairNow(VehicleSelectionFragment.class);
        ListView paired = again.getView().findViewById(R.id.vehicle_selection_list);
        assertTrue(((PairedVehicle) paired.getAdapter().getItem(0)).isSelected());
        // Truck 1, no longer paired, is listed with its distance from the phone
        assertTrue(await(() -> paired.getAdapter().getCount() == 2));
        TextView truck = paired.getAdapter().getView(1, null, paired).findViewById(R.id.vehicle_selection_distance);
        assertEquals("Truck 1", ((PairedVehicle) paired.getAdapter().getItem(1)).vehicleName);
        assertEquals("1.19 mi", truck.getText().toString());
        paired.performItemClick(null, 0, 0);
        confirm(R.string.vehicle_unpair_notification_msg);
        assertTrue(await(() -> pairedVehicle() == null));
    }

    @Test
    public void aPhoneFarFromTheFleetFindsNoVehicleNearIt() throws Exception {
        driverOfPairingType("0");
        openPairingTile(startHome());

        VehicleSelectionFragment screen = pairNow(VehicleSelectionFragment.class);
        // In Boston, some 190 miles from the customer's vehicles in Manhattan: beyond the screen's search radius.
        phoneAt(42.3601, -71.0589);
        TextView status = screen.getView().findViewById(R.id.vehicle_selection_status);
        String none = BaseApplication.getAppContext().getString(R.string.vehicle_pair_status_no_vehicle);
        assertTrue(await(() -> none.contentEquals(status.getText())));
    }

    /** The phone's location provider reports an accurate fix at the given place. */
    private static void phoneAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
    }

    @Test
    public void scannedQrCodePairsTheVehicleItNames() throws Exception {
        // Pairing on login (type 7): the driver scans the code "SMSTO:<number>:Pair <base64 VIN>".
        driverOfPairingType("7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openPairingTile(startHome());

        QRPairingFragment screen = pairNow(QRPairingFragment.class);
        assertHeaderSkipReads();
        // The phone's media player plays the scanner's beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        View done = screen.getView().findViewById(R.id.qr_pair_done_container);
        screen.barcodeResult(scanned("WIFI:S:depot;;"));
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.qr_pair_scan_container).getVisibility());

        screen.barcodeResult(scanned("SMSTO:5550100:Pair " + Base64.encodeToString("3C6TRVAG5LE00002".getBytes(), Base64.NO_WRAP)));
        assertTrue(await(() -> done.getVisibility() == View.VISIBLE));
        assertTrue(server.received().stream().anyMatch(r -> r.startsWith("POST /fleet-ws/v1/fleet/pairvehicle.json")
                && r.contains("vinNumber=3C6TRVAG5LE00002")));
        assertEquals("202", pairedVehicle());
        assertEquals(BaseApplication.getAppContext().getString(R.string.qr_pair_done_msg, "Van 2"),
                ((TextView) screen.getView().findViewById(R.id.qr_pair_done_msg)).getText().toString());
    }

    @Test
    public void pairNowSearchesForTheDongleConnectsAndPairsIt() throws Exception {
        driverOfPairingType("1", "UTILITIES_VEHICLE_HEALTH");
        DanlawDongle dongle = DongleRadio.inRange("OBD-007001", "00:11:22:33:44:70");
        openPairingTile(startWithService());

        pairNow(OccupantRecognitionFragment.class);
        assertHeaderSkipReads();
        // The screen's own scan ends at its 10 s timeout (real time) by connecting the dongle found.
        BluetoothManager manager = BluetoothManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue("dongle not found", advanceUntil(() -> manager.getState().ordinal() >= ConnectionState.DEVICE_FOUND.ordinal()));
        assertTrue("no connection", advanceUntil(() -> manager.getState() == ConnectionState.SHOW_TIME));
        assertTrue(awaitRequest("POST /fleet-ws/v1/fleet/pairvehicle.json"));
        assertTrue(dongle.isAuthenticated());
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof PairingDashboard));
    }

    @Test
    public void noDongleFoundManualOverrideUntilCancelledOnTheDashboard() throws Exception {
        driverOfPairingType("1");
        DongleRadio.on();
        openPairingTile(startWithService());

        OccupantRecognitionFragment search = pairNow(OccupantRecognitionFragment.class);
        View override = search.getView().findViewById(R.id.driverid_btn_manual_override);
        // Nothing answers the scan: at its timeout the screen offers the manual selection, 8 hours first.
        assertTrue("no device-not-found state", advanceUntil(override::isShown));
        override.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(VehicleSelectionFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
        assertFalse(AppUtils.shouldSelectVehicle());

        AppNavigator.getInstance().goBack();
        idle();
        View cancel = ((PairingDashboard) AppNavigator.getInstance().getTopFragment()).getView().findViewById(R.id.pd_btn_cancel_manual_override);
        assertTrue(await(cancel::isShown));
        cancel.performClick();
        assertFalse(cancel.isShown());
        assertTrue(AppUtils.shouldSelectVehicle());
    }

    @Test
    public void firstLoginEndsOnThePairingScreenOfTheCustomer_andSkipGoesHome() throws Exception {
        // Dana's customer pairs by picking a nearby vehicle (type 0); the profile row's sync brings its settings.
        customerPairs("0");
        ProfileSettingsTest.startAfterThePrompts();
        View rows = ProfileSettingsTest.throughTheFirstRunRows();
        assertTrue(AppUtils.isVehiclePairingEnabled());
        rows.findViewById(R.id.user_onboarding_btn_done).performClick();
        idle();
        // The equipment walkthrough opens once over it (Dana sees equipment): skipped as a user does.
        assertEquals(EquipmentWalkthroughFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.eq_intro_btn_skip).performClick();
        idle();

        assertEquals(VehicleSelectionFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
        // It opens above the home screen (its Back and Skip lead there).
        android.app.Activity activity = AppNavigator.getInstance().getCurrentActivity();
        assertTrue(activity.findViewById(R.id.header_back).isShown());
        ViewGroup header = activity.findViewById(R.id.header_right);
        assertTrue(await(() -> header.getChildCount() == 1));
        header.getChildAt(0).performClick();
        idle();
        assertEquals(HomeFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
    }

    /** Dana's customer pairs this way, her role may pair, and these settings are on. */
    private void customerPairs(String type, String... settings) {
        server.store.object("privileges").getAsJsonArray("12").add("VEHICLE_PAIRING");
        JsonObject prefs = server.store.find("customers", "customerId", "1001").getAsJsonObject("preferences");
        prefs.addProperty("type.of.pairing", type);
        for (String setting : settings) {
            prefs.addProperty(setting, "true");
        }
    }

    /** Dana, a driver of a customer of this kind of pairing who may pair, signed in with these settings on. */
    private void driverOfPairingType(String type, String... settings) throws Exception {
        customerPairs(type, settings);
        signIn("driver@demo.test", "Driver#2024", settings);
        AppSettings.getInstance().setBoolean("VEHICLE_PAIRING", true);
        AppSettings.getInstance().setString("type.of.pairing", type);
        // The phone's location is on and the app may use it (the scans need both).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the app with its service, which sets up the Bluetooth add-on; returns the home screen. */
    private static HomeFragment startWithService() {
        // The application binds EvvivanService with BIND_AUTO_CREATE; Robolectric creates no bound service.
        // An earlier test's service left the receiver singleton marked registered with its dead app.
        BluetoothReceiver.getInstance().cleanup();
        Robolectric.buildService(EvvivanService.class).create();
        return startHome();
    }

    /** The vehicle of Dana's open pairing on the back end, or null. */
    private String pairedVehicle() {
        List<JsonObject> open = server.store.where("pairings", p -> "u-102".equals(p.get("userId").getAsString())
                && p.get("toDate").getAsLong() == -1);
        return open.isEmpty() ? null : open.get(0).get("vehicleId").getAsString();
    }

    /** A QR code as the camera's decoder hands it to the app, with a blank preview frame. */
    private static BarcodeResult scanned(String text) {
        return new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE),
                new SourceData(new byte[8 * 8 * 3 / 2], 8, 8, ImageFormat.NV21, 0));
    }

    /** "Pair now" on the dashboard on top; returns the pairing screen it opens. */
    private static <T> T pairNow(Class<T> screen) {
        ((PairingDashboard) AppNavigator.getInstance().getTopFragment()).getView().findViewById(R.id.pd_btn_pair_now).performClick();
        idle();
        assertEquals(screen, AppNavigator.getInstance().getTopFragment().getClass());
        return screen.cast(AppNavigator.getInstance().getTopFragment());
    }

    /** The header's Skip reads on the window's background behind the header. */
    private static void assertHeaderSkipReads() {
        android.app.Activity activity = AppNavigator.getInstance().getCurrentActivity();
        TextView skip = (TextView) ((ViewGroup) activity.findViewById(R.id.header_right)).getChildAt(0);
        int background = ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        assertTrue(ColorUtils.calculateContrast(skip.getCurrentTextColor(), background) >= 3);
    }

    /** Answers yes to the shown confirmation with this message (another app dialog may be up too). */
    private static void confirm(int message) {
        idle();
        String question = BaseApplication.getAppContext().getString(message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && question.contentEquals(text.getText())) {
                dialog.findViewById(android.R.id.button1).performClick();
            }
        }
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
        NavItem tile = tapTile(home, R.string.pairing_dashboard_title);
        // The tile shows its picture (a shape without a size draws as nothing).
        assertTrue(BaseApplication.getAppContext().getDrawable(tile.getIconResId()).getIntrinsicWidth() > 0);
        assertEquals(PairingDashboard.class, AppNavigator.getInstance().getTopFragment().getClass());
    }

    /** Taps the tile of this title on a tile screen (home, utilities). */
    private static NavItem tapTile(HomeFragment home, int titleRes) {
        GridView grid = home.getView().findViewById(R.id.home_grid);
        HomeItemAdapter tiles = (HomeItemAdapter) grid.getAdapter();
        String title = BaseApplication.getAppContext().getString(titleRes);
        int tile = -1;
        for (int i = 0; i < tiles.getCount(); i++) {
            if (title.equals(tiles.getItem(i).getTitle())) {
                tile = i;
            }
        }
        assertTrue(tile >= 0);
        grid.performItemClick(null, tile, tile);
        idle();
        return tiles.getItem(tile);
    }
}
