package com.evvivan.smartfleet.ui.fragments.liveMaps;

import static com.evvivan.smartfleet.AppSession.idle;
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
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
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

import app.AppNavigator;
import app.BaseApplication;
import fleetserver.FleetServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Live map, breadcrumb, score, trips, violations and hall of fame, reached as the app reaches them:
 * the session of the back-end stand-in's login reply stored as a login stores it, the onboarding's
 * first sync, BaseActivity started to the home screen, the tile. The map itself never becomes ready
 * under Robolectric (no Play services), so the live map is checked by its data and countdown.
 * A test that opens a screen loading trackees waits for them: TrackeeManager is static, and a
 * trackee sync cut off by the end of a test keeps it "in progress" for the later tests of the class.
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
        // The countdown to the next refresh starts once the trackees are there.
        TextView timer = top().requireView().findViewById(R.id.lm_timer_view);
        String countdown = BaseApplication.getAppContext().getString(R.string.lm_refresh_later, "");
        await("the refresh countdown", () -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().startsWith(countdown));
    }

    @Test
    public void liveMapSettings_listAsTheDefaultView_reopensTheLiveMapAsTheListOfTrackees() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "LIVE_MAPS");
        openTile(startHome(), R.string.home_item_title_live_map);
        top().requireView().findViewById(R.id.lm_header_actn_settings).performClick();
        idle();
        assertEquals(LiveMapSettingsFragment.class, top().getClass());
        ((android.widget.Spinner) top().requireView().findViewById(R.id.settings_live_status_default_view_spinner)).setSelection(1);
        idle();
        AppNavigator.getInstance().goHome();
        idle();

        openTile((HomeFragment) top(), R.string.home_item_title_live_map);
        ListView list = top().requireView().findViewById(R.id.lm_list_view);
        List<String> names = new ArrayList<>();
        await("the trackees in the list", () -> {
            names.clear();
            for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                names.add(((Trackee) list.getAdapter().getItem(i)).getTrackeeName());
            }
            return !names.isEmpty();
        });
        assertEquals(View.VISIBLE, top().requireView().findViewById(R.id.lm_list_container).getVisibility());
        java.util.Collections.sort(names);
        assertEquals(List.of("Generator A", "Truck 1", "Van 2"), names);
    }

    @Test
    public void scoreTile_forADriver_opensTheScoreScreen_whichShowsTheDriversScores() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "SCORE");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_score);
        assertEquals(ScoreFragment.class, top().getClass());
        assertRequest("GET", "v1/score/list.json");
        androidx.recyclerview.widget.RecyclerView subScores = top().requireView().findViewById(R.id.scores_subscore_recycler_view);
        await("the driver's sub-scores", () -> subScores.getAdapter().getItemCount() > 0);
    }

    @Test
    public void tripsTile_forADriver_opensTrips_whichListsTheTripsOfTheDateRange() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "TRIPS");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_trips);
        assertEquals(TripsFragment.class, top().getClass());
        assertRequest("GET", "v3/trip.json");
        // The driver's seeded trip of yesterday is in the default range (the last 6 days).
        ListView trips = top().requireView().findViewById(R.id.trips_list);
        await("the driver's trip", () -> trips.getAdapter().getCount() == 1);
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
        signIn("admin@demo.test", "Admin#2024", "REPORTS_BREADCRUMB");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_breadcrumb);
        assertEquals(BreadcrumbVehicleFragment.class, top().getClass());
        AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.bcv_vehicle_name);
        await("the vehicles", () -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0);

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
        signIn("admin@demo.test", "Admin#2024", "REPORTS_BREADCRUMB");
        openTile(startHome(), R.string.home_item_title_breadcrumb);
        // The vehicles are there (the trackee sync has ended) and none is picked.
        AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.bcv_vehicle_name);
        await("the vehicles", () -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0);
        top().requireView().findViewById(R.id.bcv_submit_btn).performClick();
        idle();
        assertEquals(BreadcrumbVehicleFragment.class, top().getClass());
        assertEquals(BaseApplication.getAppContext().getString(R.string.bcv_vehicle_name_not_selected), String.valueOf(vehicle.getError()));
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
        signIn("driver@demo.test", "Driver#2024", "HALL_OF_FAME", "HOF_SHOW_DRIVERS");
        openTile(startHome(), R.string.hof_title);
        assertEquals(List.of("Alex Admin"), hofNames(R.id.hof_managers_list, 1));
    }

    private static List<String> hofNames(int listId, int count) throws Exception {
        ListView[] list = new ListView[1];
        await("the hall of fame list", () -> {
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
        AppSession.signIn(user, password);
        // The onboarding's first sync (settings, jobs) before the home screen.
        List<Message> synced = new ArrayList<>();
        CommunicationService.getInstance().enqueue(new SyncCommTask(new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synced.add(Message.obtain(msg));
            }
        }));
        await("the first sync", () -> !synced.isEmpty());
        assertEquals(String.valueOf(synced.get(0).obj), 1, synced.get(0).what);
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    /** Starts the app to its home screen and lets the start's sync settle. */
    private HomeFragment startHome() throws Exception {
        Robolectric.buildActivity(BaseActivity.class).setup();
        // Settled: no new request for a second.
        long[] last = {System.currentTimeMillis(), -1};
        await("the start's sync to settle", () -> {
            if (server.received().size() != last[1]) {
                last[0] = System.currentTimeMillis();
                last[1] = server.received().size();
            }
            return System.currentTimeMillis() - last[0] >= 1000;
        });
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

    /** Polls the condition, stepping the main looper's clock, for at most 20 s. */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue(what + " not reached in 20 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void assertRequest(String method, String path) throws Exception {
        try {
            await(method + " " + path, () -> server.received().stream().anyMatch(r -> r.startsWith(method + " ") && r.contains(path)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; received: " + server.received());
        }
    }
}
