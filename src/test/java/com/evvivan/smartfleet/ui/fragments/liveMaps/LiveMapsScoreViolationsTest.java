package com.evvivan.smartfleet.ui.fragments.liveMaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.LiveMapDataCommTask;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbFragment;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofEntryFragment;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofUser;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreFragment;
import com.evvivan.smartfleet.ui.fragments.trip.TripsFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationDashboardFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppNavigator;
import app.BaseApplication;
import fleetserver.FleetServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Live map, breadcrumb, score, trips, violations and hall of fame, reached as the app reaches them:
 * the session of the back-end stand-in's login reply stored as a login stores it, the onboarding's
 * first sync, BaseActivity started to the home screen, the tile. The map itself never becomes ready
 * under Robolectric (no Play services), so the live map is checked by its data and countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMapsScoreViolationsTest {

    private FleetServer server;

    @Before
    public void resetServer() throws Exception {
        server = FleetServer.shared();
        server.reset();
    }

    @Test
    public void liveMapTile_loadsTheTrackeesFromTheServer_andStartsTheRefreshCountdown() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "LIVE_MAPS");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_live_map);
        assertEquals(LiveMapFragment.class, top().getClass());
        assertRequest("POST", "v3/trackee/location.json");
        // The countdown to the next refresh shows only once trackees are there.
        View timer = top().requireView().findViewById(R.id.lm_timer_view);
        await(() -> timer.getVisibility() == View.VISIBLE);
    }

    @Test
    @Ignore("res/layout/fragment_score.xml lacks the CoordinatorLayout and ScoreMovementBehavior ScoreFragment casts to (requests/maps.md)")
    public void scoreTile_forADriver_opensTheScoreScreen_whichFetchesTheScores() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "SCORE");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_score);
        assertEquals(ScoreFragment.class, top().getClass());
        assertRequest("GET", "v1/score/list.json");
    }

    @Test
    @Ignore("fragment_trips.xml's summary slots 2 and 3 lack their views, and the calendar needs androidx core-ktx in the pom (requests/maps.md)")
    public void tripsTile_forADriver_opensTrips_whichFetchesTheTripsOfTheDateRange() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "TRIPS");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_trips);
        assertEquals(TripsFragment.class, top().getClass());
        assertRequest("GET", "v3/trip.json");
    }

    @Test
    public void violationTile_opensTheDashboard_whichFetchesTheViolations() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "VIOLATION_PSL");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_violation);
        assertEquals(ViolationDashboardFragment.class, top().getClass());
        assertRequest("POST", "afm/events");
    }

    @Test
    public void breadcrumbTile_pickAVehicle_andSubmit_loadsItsBreadcrumbOfTheDay() throws Exception {
        assumeOnClassPath("androidx.core.view.ViewGroupKt");
        signIn("admin@demo.test", "Admin#2024", "REPORTS_BREADCRUMB");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_breadcrumb);
        assertEquals(BreadcrumbVehicleFragment.class, top().getClass());
        AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.bcv_vehicle_name);
        await(() -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0);

        // The drop-down hands the tapped row to the field's item listener.
        ListView dropDown = new ListView(vehicle.getContext());
        dropDown.setAdapter(vehicle.getAdapter());
        int truck = -1;
        for (int i = 0; i < dropDown.getCount(); i++) {
            if ("Truck 1".equals(((com.evvivan.smartfleet.dbobjects.Trackee) dropDown.getItemAtPosition(i)).getTrackeeName())) {
                truck = i;
            }
        }
        vehicle.getOnItemClickListener().onItemClick(dropDown, null, truck, truck);
        top().requireView().findViewById(R.id.bcv_submit_btn).performClick();
        idle();

        assertEquals(BreadcrumbFragment.class, top().getClass());
        assertRequest("GET", "reports/breadcumbs.json");
    }

    @Test
    public void breadcrumbSubmit_withoutAVehicle_marksTheFieldAndStays() throws Exception {
        assumeOnClassPath("androidx.core.view.ViewGroupKt");
        signIn("admin@demo.test", "Admin#2024", "REPORTS_BREADCRUMB");
        openTile(startHome(), R.string.home_item_title_breadcrumb);
        top().requireView().findViewById(R.id.bcv_submit_btn).performClick();
        idle();
        assertEquals(BreadcrumbVehicleFragment.class, top().getClass());
        assertEquals(BaseApplication.getAppContext().getString(R.string.bcv_vehicle_name_not_selected),
                String.valueOf(((TextView) top().requireView().findViewById(R.id.bcv_vehicle_name)).getError()));
    }

    @Test
    public void liveMapLocationCall_pagesFromTheStartIndex_withALimitOf100UnlessSet() {
        assertEquals("v3/trackee/location.json?isMobile=true&startIndex=500&limit=100",
                new LiveMapDataCommTask(null, 0, 500, 0, null).getPath());
        // A start index below 0 asks for everything at once.
        assertEquals("v3/trackee/location.json?isMobile=true", new LiveMapDataCommTask(null, 0, -1, 500, null).getPath());
    }

    @Test
    public void hallOfFameTile_listsTheFeaturedUsersOfTheQuarter_onOnePageUnlessDriversAreSplit() throws Exception {
        assumeOnClassPath("org.apache.http.client.HttpClient");
        signIn("driver@demo.test", "Driver#2024", "HALL_OF_FAME");
        HomeFragment home = startHome();
        openTile(home, R.string.hof_title);
        assertEquals(HofEntryFragment.class, top().getClass());
        assertRequest("GET", "hall-of-fame/users");
        // The customer's administrator and its best-ranked driver, on the one page.
        assertEquals(List.of("Alex Admin", "Dana Driver"), hofNames(R.id.hof_managers_list, 2));
    }

    @Test
    public void hallOfFame_withDriversShown_putsTheAdministratorOnTheManagersPage() throws Exception {
        assumeOnClassPath("org.apache.http.client.HttpClient");
        signIn("driver@demo.test", "Driver#2024", "HALL_OF_FAME", "HOF_SHOW_DRIVERS");
        openTile(startHome(), R.string.hof_title);
        assertEquals(List.of("Alex Admin"), hofNames(R.id.hof_managers_list, 1));
    }

    /**
     * Classes the test class path still lacks (pom requests in requests/maps.md and core.md): Volley's
     * request queue needs the legacy Apache HTTP classes, which android-all 35 no longer has (without
     * them the hall of fame's loading animation waits forever), and the date pickers' calendar needs
     * androidx core-ktx. The tests that need them skip until they are there.
     */
    private static void assumeOnClassPath(String className) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(className + " is not on the test class path", e);
        }
    }

    private static List<String> hofNames(int listId, int count) throws Exception {
        ListView[] list = new ListView[1];
        await(() -> {
            list[0] = top().requireActivity().findViewById(listId);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == count;
        });
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((HofUser) list[0].getAdapter().getItem(i)).getFullName());
        }
        return names;
    }

    private void openTile(HomeFragment home, int titleRes) {
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(titleRes));
        assertTrue(titles(home).toString(), tile >= 0);
        home.onItemClick(null, null, tile, tile);
        idle();
    }

    private static Fragment top() {
        return AppNavigator.getInstance().getTopFragment();
    }

    /** Stores the session of the stand-in's login reply as the login screen does; the tile's features are switched on. */
    private void signIn(String user, String password, String... settings) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", "test");
        body.addProperty("jwtRequired", true);
        body.addProperty("userName", user);
        body.addProperty("password", password);
        UserManager.saveLoginResponse(JsonParser.parseString(
                post("auth/oauth2/login/oauthtoken?fromMobile=true&loginType=1", body.toString())).getAsJsonObject());
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putBoolean("IS_USER_INFO_DOWNLOADED", true);
        prefs.putBoolean("APP_IS_USER_CONFIRMED", true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        // The onboarding's first sync (settings, jobs) before the home screen.
        List<Message> synced = new ArrayList<>();
        CommunicationService.getInstance().enqueue(new SyncCommTask(new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synced.add(Message.obtain(msg));
            }
        }));
        for (int i = 0; i < 100 && synced.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(String.valueOf(synced.get(0).obj), 1, synced.get(0).what);
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    /** Starts the app to its home screen and lets the start's sync settle. */
    private HomeFragment startHome() throws InterruptedException {
        Robolectric.buildActivity(BaseActivity.class).setup();
        for (int quiet = 0, seen = -1; quiet < 10; ) {
            idle();
            Thread.sleep(100);
            quiet = server.received().size() == seen ? quiet + 1 : 0;
            seen = server.received().size();
        }
        AppNavigator.getInstance().goHome();
        idle();
        return (HomeFragment) top();
    }

    private static List<String> titles(HomeFragment home) {
        List<String> titles = new ArrayList<>();
        android.widget.Adapter adapter = ((android.widget.GridView) home.requireView().findViewById(R.id.home_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((com.evvivan.smartfleet.utility.pojo.NavItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("condition not reached", condition.call());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRequest(String method, String path) throws InterruptedException {
        assertTrue(method + " " + path + " not in " + server.received(), awaitRequest(method, path));
    }

    private boolean awaitRequest(String method, String path) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (server.received().stream().anyMatch(r -> r.startsWith(method + " ") && r.contains(path))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
