/*
 * Robolectric tests that drive the app through real screens, pushes, broadcasts and alarms, then
 * check the outcome on the shared FleetServer's request log and data store, in preferences, or on
 * the screen. Most tests begin with signIn, which logs in through AppSession and stores the given
 * settings, then open the home screen with startHome. From there they either click tiles through
 * HomeFragment.onItemClick or send pushes and broadcasts straight to the app's services and
 * receivers. The server, AppPreferences and AppNavigator are singletons shared by every test, so
 * the per-test hooks drop requests and post-test replies from the previous test and reset the
 * server's store first. Replies arrive on a communication thread, so checks on them poll with
 * await or awaitRequest instead of asserting at once.
 */
package com.evvivan.smartfleet.ui.fragments.dashboard;

import static com.evvivan.smartfleet.AppSession.idle;
import static com.evvivan.smartfleet.AppSession.findText;
import static com.evvivan.smartfleet.AppSession.awaitRequest;
import static com.evvivan.smartfleet.AppSession.await;
import static com.evvivan.smartfleet.AppSession.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.HooManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.addon.comm.DataReceiver;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.dbobjects.DriverCoachingVideo;
import com.evvivan.smartfleet.dbobjects.ImpactEvent;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.fcm.FCMListenerServiceImpl;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.drivingdynamics.DriverTrainingEntryFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.MaintenanceServiceEntryBean;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceEntryDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.vehicleselection.VehicleSearchFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home tiles, coaching, the panic button (screen and power button), impact feedback, the alert
 * center, alert pushes (popup and notification), the vehicle picker, the vehicle override alarm and
 * the add-on health check, each reached as the app reaches it: a login against the back-end
 * stand-in stored as LoginCommTask stores it, BaseActivity started to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

    /**
     * Reassigned before each test; tests read its received() log of "METHOD path" lines and look
     * up its records through store.find.
     */
    private FleetServer server;

    /** Before the app starts: it reads the stand-in's URLs once. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The returned instance is not kept here; resetServer fetches it again before each test.
        FleetServer.shared();
    }

    @Before
    public void resetServer() throws Exception {
        // Requests still in flight from the previous test are dropped before the reset so they
        // cannot show up in this test's log.
        AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
    }

    /**
     * A reply the communication thread is still handling (the panic's, say) posts to the main
     * looper after the test, where the next test's set-up would run it before its app exists.
     */
    @After
    public void runLateReplies() throws InterruptedException {
        // Waits for every sent request to get its answer, then runs what those answers posted to
        // the main looper.
        AppSession.awaitRequestsAnswered();
        idle();
    }

    @Test
    public void subscribedDriverSeesTheTilesHisSettingsAllow_andProfileSettingsLast() throws Exception {
        // Each string after the subscription flag is a setting that allows one tile; here score,
        // trips, coaching and the alert center.
        signIn("driver@demo.test", "Driver#2024", true, "SCORE", "TRIPS", "DRIVER_COACHING", "WEB_NOTIFICATIONS");

        List<String> titles = titles(startHome());

        // containsAll ignores order and extra tiles, but the next check pins profile and settings
        // as the final two titles in that order.
        assertTrue(titles.containsAll(List.of(text(R.string.home_item_title_score), text(R.string.home_item_title_trips),
                text(R.string.dt_entry_title), text(R.string.alert_center_title))));
        assertEquals(List.of(text(R.string.home_item_title_profile), text(R.string.home_item_title_settings)),
                titles.subList(titles.size() - 2, titles.size()));
    }

    @Test
    public void withoutTheFleetSubscriptionOnlyProfileAndSettingsShow() throws Exception {
        // Same settings as the subscribed case, so the exact two-title list shows that dropping
        // the fleet flag alone hides every other tile.
        signIn("driver@demo.test", "Driver#2024", false, "SCORE", "TRIPS", "DRIVER_COACHING", "WEB_NOTIFICATIONS");

        assertEquals(List.of(text(R.string.home_item_title_profile), text(R.string.home_item_title_settings)),
                titles(startHome()));
    }

    /** At phone size each tile keeps its score ring, title and count badge in its own cell: none reaches into the row below. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void eachHomeTileStaysInItsOwnCell() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "SCORE", "REWARDS_REWARDS", "TRIPS", "DRIVER_COACHING", "WEB_NOTIFICATIONS");
        // A stored score and rewards count give the score ring and the count badge something to
        // show, so each tile is laid out with its full content.
        AppPreferences.getInstance().putInt("FLEET_SCORE_LATEST", 86);
        AppPreferences.getInstance().putInt("REWARDS_COUNT_LATEST", 1);

        GridView grid = startHome().getView().findViewById(R.id.home_grid);

        // More children than columns means at least two rows, so the loop below checks at least
        // one pair.
        assertTrue(grid.getChildCount() > grid.getNumColumns());
        // Compares each tile with the one straight below it, at i + numColumns; with 3 columns and
        // 7 tiles, i runs 0 to 3 and checks 0 above 3, 1 above 4, 2 above 5 and 3 above 6.
        for (int i = 0; i + grid.getNumColumns() < grid.getChildCount(); i++) {
            assertTrue("tile " + i, grid.getChildAt(i).getBottom() <= grid.getChildAt(i + grid.getNumColumns()).getTop());
        }
    }

    @Test
    public void adminTileOpensTheAdminTilesOfItsViewSettings() throws Exception {
        signIn("admin@demo.test", "Admin#2024", true, "GROUPS_VIEW", "USERS_VIEW");
        HomeFragment home = startHome();
        // Tile positions depend on which settings are on, so the admin tile is found by its title
        // rather than by a fixed index.
        int admin = titles(home).indexOf(text(R.string.admin_title));
        assertTrue(admin >= 0);

        // The fragment's click handler gets only the position and id, both the tile's index; the
        // parent and row view are passed as null.
        home.onItemClick(null, null, admin, admin);
        idle();

        // The admin screen is itself a HomeFragment subclass, so titles() can read its adapter
        // too.
        HomeFragment adminHome = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        assertEquals(AdminHomeFragment.class, adminHome.getClass());
        assertTrue(titles(adminHome).containsAll(List.of(text(R.string.admin_groups_title), text(R.string.admin_users_title))));
        // Each admin tile holds its icon and its label in its card.
        GridView grid = adminHome.getView().findViewById(R.id.home_grid);
        // A child per adapter item means every tile has been laid out and none was left
        // unrendered.
        assertEquals(adminHome.adapter.getCount(), grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i).findViewById(R.id.card_view);
            assertTrue("tile " + i, card.findViewById(R.id.home_item_view_container) != null && card.findViewById(R.id.home_item_view_text) != null);
        }
    }

    @Test
    public void coachingTileListsTheServersCourses_andEmailsALinkToTheDriver() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "DRIVER_COACHING");
        HomeFragment home = startHome();
        int coaching = titles(home).indexOf(text(R.string.dt_entry_title));

        home.onItemClick(null, null, coaching, coaching);
        idle();

        DriverTrainingEntryFragment coachingScreen = (DriverTrainingEntryFragment) AppNavigator.getInstance().getTopFragment();
        ListView courses = coachingScreen.getView().findViewById(R.id.dt_coaching_list);
        // The course list fills only after the server's reply arrives, so the count of 3 is polled
        // for.
        assertTrue(await(() -> courses.getAdapter() != null && courses.getAdapter().getCount() == 3));
        DriverCoachingVideo first = (DriverCoachingVideo) courses.getAdapter().getItem(0);
        assertEquals("Safe following distance", first.getLessonName());
        // Their status and expiry sort them: one new, one started, one overdue.
        for (int[] filter : new int[][] {{R.id.dt_filter_new, R.string.dt_filter_new}, {R.id.dt_filter_started, R.string.dt_filter_started},
                {R.id.dt_filter_overdue, R.string.dt_filter_overdue}}) {
            // Each filter label is its format string filled with the count 1; filter[0] is the
            // view id and filter[1] the string resource.
            assertEquals(String.format(text(filter[1]), 1), ((TextView) coachingScreen.getView().findViewById(filter[0])).getText().toString());
        }

        // The row's email icon: the row view cannot be drawn yet (its status text has no shape background).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Calls the row's email action directly on the first course; the send button in the
        // resulting dialog starts the request.
        coachingScreen.onEmailVideo(first);
        ShadowDialog.getLatestDialog().findViewById(R.id.dt_btn_send_mail).performClick();

        // The server records the sent mail in its outbox store, keyed by recipient.
        assertTrue(await(() -> server.store.find("outbox", "to", "driver@demo.test") != null));
    }

    @Test
    public void coachingLeftWithoutOpeningACourseStillShowsTheDisclaimerOnTheNextVisit() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "DRIVER_COACHING");
        HomeFragment home = startHome();
        int coaching = titles(home).indexOf(text(R.string.dt_entry_title));
        home.onItemClick(null, null, coaching, coaching);
        idle();
        ListView firstVisit = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.dt_coaching_list);
        // The list is awaited so the first visit has fully loaded before it is left without
        // tapping any course.
        assertTrue(await(() -> firstVisit.getAdapter() != null && firstVisit.getAdapter().getCount() == 3));
        // Leaves through the navigator's back action, the way the visit ends without a course
        // being opened.
        AppNavigator.getInstance().goBack();
        idle();

        HomeFragment back = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        int again = titles(back).indexOf(text(R.string.dt_entry_title));
        back.onItemClick(null, null, again, again);
        idle();
        DriverTrainingEntryFragment coachingScreen = (DriverTrainingEntryFragment) AppNavigator.getInstance().getTopFragment();
        ListView courses = coachingScreen.getView().findViewById(R.id.dt_coaching_list);
        assertTrue(await(() -> courses.getAdapter() != null && courses.getAdapter().getCount() == 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Taps the first course on the second visit; the check below expects the disclaimer dialog
        // with its do-not-show-again control.
        coachingScreen.onItemClick(courses, null, 0, 0);

        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dd_do_not_show_again) != null);
    }

    @Test
    public void serviceRunsInTheForegroundForADriverOnly() throws Exception {
        signIn("admin@demo.test", "Admin#2024", true);
        // One service instance is used for both sign-ins, so the second call shows that
        // startPersistable reacts to the user signed in at the time of the call.
        EvvivanService service = Robolectric.buildService(EvvivanService.class).create().get();
        service.startPersistable();
        assertFalse(service.isPersistableRunning());
        // No foreground notification was posted for the admin.
        assertEquals(null, shadowOf(service).getLastForegroundNotification());

        signIn("driver@demo.test", "Driver#2024", true);
        service.startPersistable();
        assertTrue(service.isPersistableRunning());
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
    }

    @Test
    public void holdingThePanicButtonFiveSecondsRaisesAPanicOnTheServer() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "PANIC", "SOFT_PANIC");
        HomeFragment home = startHome();
        // The panic button appears only when the PANIC and SOFT_PANIC settings from signIn are on.
        View panic = home.getView().findViewById(R.id.home_btn_panic);
        assertEquals(View.VISIBLE, panic.getVisibility());

        // Five seconds of looper time with the button held down is what raises the panic.
        hold(panic, 5000);

        assertTrue(awaitRequest("POST /fleet-ws/v3/panic.json"));
    }

    @Test
    public void releasingThePanicButtonEarlySendsNothing() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "PANIC", "SOFT_PANIC");
        View panic = startHome().getView().findViewById(R.id.home_btn_panic);

        hold(panic, 2000);
        // The release event is stamped with the current uptime so it follows the press that hold
        // sent.
        long now = SystemClock.uptimeMillis();
        panic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Another 5000 ms of looper time: any delayed panic task still pending would run within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Short real-time wait so a request started on the communication thread would have reached
        // the server's log before it is checked.
        Thread.sleep(300);

        assertFalse(server.received().stream().anyMatch(r -> r.startsWith("POST /fleet-ws/v3/panic.json")));
    }

    @Test
    public void aPanicStaysActiveUntilItsAcknowledgementPush() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "PANIC", "SOFT_PANIC");
        View panic = startHome().getView().findViewById(R.id.home_btn_panic);
        hold(panic, 5000);
        // The reply's last write (PanicAlertCommTask.parseResponse, on the communication thread) is the panic's time.
        assertTrue(await(() -> AppPreferences.getInstance().getLong("PANIC_CREATE_TIME", 0) > 0));

        // A second five-second hold while the first panic is still active; the count of 1 below
        // shows it sent nothing.
        hold(panic, 5000);
        Thread.sleep(300);
        assertEquals(1, server.received().stream().filter(r -> r.startsWith("POST /fleet-ws/v3/panic.json")).count());

        Map<String, String> ack = new HashMap<>();
        ack.put("messageType", "16");
        ack.put("user", "driver@demo.test");
        // The push names the active panic by the alert and location ids that the panic's reply
        // stored.
        ack.put("alertId", AppPreferences.getInstance().getString("ACTIVE_PANIC_ALERT_ID", null));
        ack.put("locationStoreId", AppPreferences.getInstance().getString("ACTIVE_PANIC_LOCATION_ID", null));
        ack.put("status", "ACK");
        Robolectric.buildService(FCMListenerServiceImpl.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", ack, null));
        // After the acknowledgement push the panic is no longer active, so this third hold sends a
        // second panic, giving the count of 2.
        hold(panic, 5000);

        assertTrue(await(() -> server.received().stream().filter(r -> r.startsWith("POST /fleet-ws/v3/panic.json")).count() == 2));
    }

    @Test
    public void fourQuickPowerButtonPressesRaiseAPanic_theThirdOnlyArmsIt() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "PANIC", "SOFT_PANIC");
        // Creating the service registers the screen on and off receiver that turns these
        // broadcasts into button presses.
        Robolectric.buildService(EvvivanService.class).create();

        // Three presses 800 ms apart on the looper clock, 2400 ms in all; per the test name the
        // third only arms the panic.
        for (int press = 0; press < 3; press++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        // Real-time wait so a request the third press might have started would already be logged.
        Thread.sleep(300);
        assertFalse(server.received().stream().anyMatch(r -> r.startsWith("POST /fleet-ws/v3/panic.json")));

        // A screen-on broadcast counts as the fourth press, which sends the panic.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(awaitRequest("POST /fleet-ws/v3/panic.json"));
    }

    @Test
    public void theManualVehicleOverrideEndsWhenItsAlarmFires() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true);
        AppPreferences.getInstance().putBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", true);
        // Schedules the end of the override 60 000 ms ahead through AlarmManager.
        ORAlarmReceiver.getInstance().scheduleOverride(60000);
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);

        // Fires the scheduled alarm's pending intent at once instead of advancing the clock by a
        // minute.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();

        assertTrue(await(() -> !AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false)));
        // A removed key reads back as the default, so -1 shows the stored end time was cleared.
        assertEquals(-1, AppPreferences.getInstance().getLong("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME", -1));
    }

    @Test
    public void bootOutsideTheHoursOfOperationSchedulesTheRestartAtTheirNextStart() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true);
        for (int day = 0; day < 7; day++) {
            // Each of the days 0 to 6 gets one window starting and ending at 00:00.
            AppSettings.getInstance().setString("hoo." + day, "[{\"sT\":\"00:00\",\"eT\":\"00:00\"}]");
        }
        // The hours manager reads these settings again only when reloaded.
        HooManager.getInstance().reload();
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // The expected trigger is the start of the next day, the next 00:00 window start after the
        // current time.
        assertEquals(new DateTime().plusDays(1).withTimeAtStartOfDay().getMillis(),
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void bootOutsideTheHoursOfOperationSchedulesTheRestartAtTheEarliestStart_whateverTheirOrder() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true);
        for (int day = 0; day < 7; day++) {
            // Each day lists a 00:01 window before a 00:00 one, so picking the first entry would
            // give 00:01 and fail against the expected midnight.
            AppSettings.getInstance().setString("hoo." + day, "[{\"sT\":\"00:01\",\"eT\":\"00:01\"},{\"sT\":\"00:00\",\"eT\":\"00:00\"}]");
        }
        HooManager.getInstance().reload();
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(new DateTime().plusDays(1).withTimeAtStartOfDay().getMillis(),
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    /** The server's alert, stored as the alert fetch stores it, is newer than any seen: the alert tile's badge counts it. */
    @Test
    public void anUnseenAlertBadgesTheAlertTileWithItsCount() throws Exception {
        raisePopupAlert();
        signIn("driver@demo.test", "Driver#2024", true, "WEB_NOTIFICATIONS");
        // The alert comes from the server's store and goes through Gson into the local database,
        // so the home screen finds it without a fetch.
        DatabaseManager.getInstance().save(new Gson().fromJson(server.store.find("alerts", "id", "9001"), AlertNotification.class));

        HomeFragment home = startHome();

        // The alert tile's count badge is kept as the adapter item's tag.
        assertEquals("1", home.adapter.getItem(titles(home).indexOf(text(R.string.alert_center_title))).getTag());
    }

    @Test
    public void alertCenterTileListsTheServersAlerts_andAcknowledgesOne() throws Exception {
        raisePopupAlert();
        signIn("driver@demo.test", "Driver#2024", true, "WEB_NOTIFICATIONS", "WEB_NOTIFICATIONS_ACK");
        HomeFragment home = startHome();
        int alerts = titles(home).indexOf(text(R.string.alert_center_title));

        home.onItemClick(null, null, alerts, alerts);
        // The alert list is looked up in the whole activity window by its text.
        View window = home.getActivity().getWindow().getDecorView();
        assertTrue(await(() -> findText(window, "Speeding") != null));
        // The alert's place, as the server sends its location.
        assertTrue(findText(window, "5th Ave") != null);
        // The acknowledge button opens a prompt dialog, whose own acknowledge button sends the
        // request.
        window.findViewById(R.id.alert_list_btn_ack).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ack_prompt_btn_ack).performClick();

        // The server stamps acknowledgedAt when it accepts the acknowledgement, so a positive
        // value proves the request arrived.
        assertTrue(await(() -> server.store.find("alerts", "id", "9001").get("acknowledgedAt").getAsLong() > 0));
    }

    @Test
    public void vehiclePickerListsTheServersVehicles_andPickingOneOpensTheServiceEntry() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "SERVICE_ENTRY", "SERVICE_ENTRY_ADD");
        HomeFragment home = startHome();
        // The maintenance tile opens an intermediate tile screen whose first tile, at position 0,
        // leads to the vehicle picker.
        int maintenance = titles(home).indexOf(text(R.string.se_title));
        home.onItemClick(null, null, maintenance, maintenance);
        idle();
        ((HomeFragment) AppNavigator.getInstance().getTopFragment()).onItemClick(null, null, 0, 0);
        idle();
        VehicleSearchFragment picker = (VehicleSearchFragment) AppNavigator.getInstance().getTopFragment();
        AutoCompleteTextView field = picker.getView().findViewById(R.id.vs_vehicle_name);
        // The picker's suggestions fill only once the server's vehicle list is back.
        assertTrue(await(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0));
        assertEquals("Truck 1", ((Trackee) field.getAdapter().getItem(0)).getName());

        // The click listener gets a parent list bound to the same adapter, so position 0 resolves
        // to the first vehicle, as in the dropdown.
        ListView list = new ListView(picker.getActivity());
        list.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(list, null, 0, 0);
        idle();

        ServiceEntryDetailsFragment details = (ServiceEntryDetailsFragment) AppNavigator.getInstance().getTopFragment();
        // The service entry screen receives the picked vehicle in its bean argument; its trackee
        // id must be the first vehicle's.
        assertEquals("201", ((MaintenanceServiceEntryBean) details.getArguments()
                .getSerializable("SERVICE_ENTRY_USER_DATA")).getTrackeeId());
    }

    @Test
    public void impactBannerCountsStoredEvents_itsCountButtonOpensTheFeedback_whichReachesTheServer() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "impact.feedback.enabled");
        // One impact event stored locally, so the banner's count format is filled with 1.
        DatabaseManager.getInstance().save(new Gson().fromJson(
                "{\"eventId\":\"2401\",\"eventTime\":1765603000000,\"latitude\":40.751,\"longitude\":-73.982}", ImpactEvent.class));

        HomeFragment home = startHome();
        View bannerText = findText(home.getActivity().getWindow().getDecorView(),
                BaseApplication.getAppContext().getString(R.string.ie_banner_text, 1));
        assertTrue(bannerText != null);

        findText(home.getActivity().getWindow().getDecorView(), text(R.string.ie_banner_close)).performClick();
        // Closing the banner clears its required flag, which the default of true would otherwise
        // hide.
        assertFalse(AppPreferences.getInstance().getBoolean("IMPACT_FEEDBACK_BANNER_IS_REQUIRED", true));
        // Rebuilding the views makes the home screen read the cleared flag and show the count
        // button in the banner's place.
        home.initViews();
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.impact_events_btn_layout).getVisibility());
        assertEquals("1", ((TextView) home.getView().findViewById(R.id.impact_events_count)).getText().toString());

        home.getView().findViewById(R.id.impact_events_btn).performClick();
        idle();
        View feedback = AppNavigator.getInstance().getTopFragment().getView();
        ((RadioGroup) feedback.findViewById(R.id.impact_event_confirmation)).check(R.id.impact_event_confirm_yes);
        ((TextView) feedback.findViewById(R.id.crash_desc)).setText("Rear-ended at the light");
        feedback.findViewById(R.id.crash_submit_btn).performClick();

        // After the submit the local event is gone and the server's record of the same event id
        // carries the feedback flag set to 1.
        assertTrue(await(() -> DatabaseManager.getInstance().count(ImpactEvent.class, null) == 0));
        assertEquals(1, server.store.find("impactEvents", "eventId", "2401").get("isFeedbackSubmitted").getAsInt());
    }

    @Test
    public void alertPushInTheBackgroundShowsANotification_whoseAcknowledgeActionAcknowledgesOnTheServer() throws Exception {
        raisePopupAlert();
        signIn("driver@demo.test", "Driver#2024", true, "WEB_NOTIFICATIONS", "WEB_NOTIFICATIONS_ACK");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Setting the activity up and then pausing and stopping it leaves the app in the
        // background when the push arrives.
        Robolectric.buildActivity(BaseActivity.class).setup().pause().stop();

        Robolectric.buildService(FCMListenerServiceImpl.class).create().get().onMessageReceived(push("driver@demo.test"));
        assertTrue(await(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        // Fires the first action of the first notification, its acknowledge action, as if tapped.
        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();

        assertTrue(await(() -> server.store.find("alerts", "id", "9001").get("acknowledgedAt").getAsLong() > 0));
    }

    @Test
    public void alertPushOverTheOpenAppShowsAPopup_whoseAcknowledgeButtonAcknowledgesOnTheServer() throws Exception {
        raisePopupAlert();
        signIn("driver@demo.test", "Driver#2024", true, "WEB_NOTIFICATIONS", "WEB_NOTIFICATIONS_ACK");
        startHome();

        Robolectric.buildService(FCMListenerServiceImpl.class).create().get().onMessageReceived(push("driver@demo.test"));
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_ack_prompt_btn_ack) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_ack_prompt_btn_ack).performClick();

        assertTrue(await(() -> server.store.find("alerts", "id", "9001").get("acknowledgedAt").getAsLong() > 0));
    }

    @Test
    public void occupantCountAlertWithoutItsUserListShowsItsPopup() throws Exception {
        raisePopupAlert();
        // Changes the stored alert's type before the push makes the app fetch it.
        server.store.find("alerts", "id", "9001").addProperty("alertType", 21);
        signIn("driver@demo.test", "Driver#2024", true, "WEB_NOTIFICATIONS", "WEB_NOTIFICATIONS_ACK");
        startHome();

        Robolectric.buildService(FCMListenerServiceImpl.class).create().get().onMessageReceived(push("driver@demo.test"));
        // Other dialogs may be shown too, so the popup is found among all shown dialogs by its
        // acknowledge button.
        assertTrue(await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.alert_ack_prompt_btn_ack) != null)));

        android.app.Dialog popup = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.alert_ack_prompt_btn_ack) != null).findFirst().get();
        // With no user list in the alert, the popup's third text line shows "--".
        assertEquals("--", ((TextView) popup.findViewById(R.id.alert_list_row_third_text)).getText().toString());
    }

    @Test
    public void alertPushFetchesTheAlertOnlyForTheSignedInUser() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "WEB_NOTIFICATIONS");
        FCMListenerServiceImpl service = Robolectric.buildService(FCMListenerServiceImpl.class).create().get();

        // A push for a different user comes first; the single logged notifications request shows
        // it was skipped.
        service.onMessageReceived(push("sam@demo.test"));
        service.onMessageReceived(push("driver@demo.test"));

        assertTrue(awaitRequest("POST /fleet-ws/v3/notifications.json"));
        // awaitRequest only shows that one request arrived; the count rules out a second one from
        // the other user's push.
        assertEquals(1, server.received().stream().filter(r -> r.startsWith("POST /fleet-ws/v3/notifications.json")).count());
    }

    @Test
    public void addOnHealthCheckIsAnsweredWithTheStateAndTheSyncData() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true);
        AppSettings.getInstance().setString("speed", "km/h");
        DataReceiver addOn = new DataReceiver();
        Intent check = new Intent("com.evvivan.smartfleet.SETUP_HEALTH_CHECK");

        // The communicator answers by broadcasting; Robolectric only records those intents, so the
        // loop below delivers each one aimed at the add-on package to the receiver by hand.
        new AddOnCommunicator().onReceive(BaseApplication.getAppContext(), check);
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getComponent() != null && "com.evvivan.smartfleet.addon".equals(sent.getComponent().getPackageName())) {
                addOn.onReceive(BaseApplication.getAppContext(), sent);
            }
        }

        // The receiver logs the actions it received in order: the health response and then the
        // sync.
        assertEquals(List.of("SETUP_HEALTH_RESPONSE", "SETUP_SYNC"), addOn.received);
        assertEquals("km/h", addOn.syncData.get("unit.speed"));
        // The threshold value is not set in this test; it comes from the sync data as the app
        // builds it after sign-in.
        assertEquals("10", addOn.syncData.get("ds.speed.threshold"));
    }

    /** The seed's alert 9001, raised now with the POPUP priority (to be acknowledged). */
    private void raisePopupAlert() {
        // The seed's record is changed in place, so every later lookup of id 9001 sees the new
        // priority and time.
        server.store.find("alerts", "id", "9001").addProperty("priority", "POPUP");
        // A current alert time makes the alert newer than any the app has seen.
        server.store.find("alerts", "id", "9001").addProperty("alertTime", System.currentTimeMillis());
    }

    /** Presses the view and keeps it pressed for the given time. */
    private static void hold(View view, long millis) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent; the view stays pressed until a separate up event or the end
        // of the test.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper's clock by the given time, running any delayed press handlers
        // that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Builds a push that names the user and alert 9001 as its location store id, the record
     * raisePopupAlert prepares.
     */
    private RemoteMessage push(String user) {
        Map<String, String> data = new HashMap<>();
        data.put("messageType", "14");
        data.put("user", user);
        data.put("alertId", "801");
        data.put("locationStoreId", "9001");
        return new RemoteMessage("sender", data, null);
    }

    /**
     * Logs in against the stand-in and stores its answer as LoginCommTask does (tokens, user record,
     * subscription from the product list), then the given settings; subscribed=false drops the flag.
     */
    private void signIn(String user, String password, boolean subscribed, String... settings) throws Exception {
        AppSession.signIn(user, password, settings);
        if (!subscribed) {
            // The flag stored at sign-in is overwritten afterwards, so the home screen reads it as
            // false.
            AppPreferences.getInstance().putBoolean("APP_IS_FLEET_SUBSCRIBED", false);
        }
    }

    /**
     * Titles come in adapter order, so a title's index is the tile's position for onItemClick.
     */
    private static List<String> titles(HomeFragment home) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < home.adapter.getCount(); i++) {
            titles.add(home.adapter.getItem(i).getTitle());
        }
        return titles;
    }

    private static String text(int res) {
        return BaseApplication.getAppContext().getString(res);
    }

    /** The third press listens for the location for the panic; a lapsed count ends that at the next press. */
    @Test
    public void threeQuickPowerButtonPressesWithoutTheFourth_stopTheLocationUpdatesAtTheNextPress() throws Exception {
        signIn("driver@demo.test", "Driver#2024", true, "PANIC", "SOFT_PANIC");
        // Releases any location request the shared helper still holds, so the listener checks
        // below see only what this test starts.
        app.gps.GpsRequestHelper.getInstance().release();
        // Location permission and an enabled GPS provider let the third press start location
        // updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(EvvivanService.class).create();

        for (int press = 0; press < 3; press++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        }
        // After three presses a location listener is registered.
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());

        // The press window (1100 ms) is kept on the phone's wall clock.
        Thread.sleep(1500);
        // Sent once the 1100 ms window has lapsed on the wall clock, this press no longer counts
        // toward a panic and ends the location updates.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();

        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }
}
