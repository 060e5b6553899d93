/*
 * Drives the app's fleet screens end to end under Robolectric. Each test signs in, lets the first
 * sync answer, starts BaseActivity, opens a home tile by its title, and then checks both what the
 * screen shows and what FleetServer received. The shared server is reset before each test. Any
 * check that depends on a reply or a map callback goes through await, which polls while stepping
 * the main looper for up to 20 s instead of reading once. Screens are found through AppNavigator's
 * top fragment, and maps through the ShadowMapView behind each map view. Default time zones that a
 * test changes are put back after it.
 */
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
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.LiveMapDataCommTask;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbFragment;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofEntryFragment;
import com.evvivan.smartfleet.ui.fragments.halloffame.HofUser;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreFragment;
import com.evvivan.smartfleet.ui.fragments.trip.TripsFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationDashboardFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationFilterFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationFilteredListFragment;
import com.evvivan.smartfleet.ui.fragments.violation.ViolationTypeDetailsListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;
import fleetserver.FleetServer;
import mapstub.MapStandIn;
import mapstub.ShadowMapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Live map, breadcrumb, score, trips, violations and hall of fame, reached as the app reaches them:
 * the session of the back-end stand-in's login reply stored as a login stores it, the onboarding's
 * first sync, BaseActivity started to the home screen, the tile. The maps are the map stand-in's
 * (stubs/maps): what the screens put on them is read back from it.
 * A test that opens a screen loading trackees waits for them: TrackeeManager is static, and a
 * trackee sync cut off by the end of a test keeps it "in progress" for the later tests of the class.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMapsScoreViolationsTest {

    /**
     * The process-wide server taken in resetServer. Tests read its received request lines and its
     * store, and one test edits the store to change a later reply.
     */
    private FleetServer server;

    /**
     * Captured when JUnit builds the instance for a test, so restoreZone puts back whatever
     * default was in force before that test changed it.
     */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();
    /**
     * Joda keeps its own default zone apart from java.util.TimeZone, so both are saved here and
     * both are restored.
     */
    private final org.joda.time.DateTimeZone jodaZone = org.joda.time.DateTimeZone.getDefault();

    /**
     * Runs after every test, a failing one included, so a zone set by the breadcrumb test does not
     * shift the dates of the tests that follow it.
     */
    @org.junit.After
    public void restoreZone() {
        java.util.TimeZone.setDefault(zone);
        org.joda.time.DateTimeZone.setDefault(jodaZone);
    }

    /**
     * Runs before every test: late requests are dropped through AppSession first, and only then is
     * the shared server taken and reset.
     */
    @Before
    public void resetServer() throws Exception {
        AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void liveMapTile_loadsTheTrackeesFromTheServer_andStartsTheRefreshCountdown() throws Exception {
        // LIVE_MAPS is set true in AppSettings after the first sync and before the home grid is
        // built.
        signIn("admin@demo.test", "Admin#2024", "LIVE_MAPS");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_live_map);
        assertEquals(LiveMapFragment.class, top().getClass());
        assertRequest("POST", "v3/trackee/location.json");
        // The countdown to the next refresh starts once the trackees are there.
        TextView timer = top().requireView().findViewById(R.id.lm_timer_view);
        // Formatting the refresh text with an empty argument leaves the text before the argument,
        // which the timer must start with whatever count follows.
        String countdown = BaseApplication.getAppContext().getString(R.string.lm_refresh_later, "");
        await("the refresh countdown", () -> timer.getVisibility() == View.VISIBLE && timer.getText().toString().startsWith(countdown));
        // Each trackee is on the map: a marker of its own or in a cluster's marker.
        MapStandIn map = map(R.id.lm_mapview);
        // clusterManager is private, so reflection is used to reach its renderer, which maps each
        // drawn marker back to its cluster or single item.
        java.lang.reflect.Field manager = LiveMapFragment.class.getDeclaredField("clusterManager");
        manager.setAccessible(true);
        MarkerRenderer renderer = (MarkerRenderer) ((com.google.maps.android.clustering.ClusterManager<?>) manager.get(top())).getRenderer();
        List<String> shown = new ArrayList<>();
        await("the trackees' markers", () -> {
            shown.clear();
            for (Marker marker : map.all(Marker.class)) {
                com.google.maps.android.clustering.Cluster<?> cluster = renderer.getCluster(marker);
                // A marker that draws a cluster yields all of that cluster's items; any other
                // marker yields its one cluster item.
                for (Object item : cluster != null ? cluster.getItems() : List.of(renderer.getClusterItem(marker))) {
                    shown.add(((MarkerItem) item).getTrackedVehicle().trackeeName);
                }
            }
            // Marker order on the map is not relied on, so names are sorted before the compare,
            // and the list is cleared on each poll so a retry never counts a name twice.
            java.util.Collections.sort(shown);
            return shown.equals(List.of("Generator A", "Truck 1", "Van 2"));
        });
        // The toggle swaps the map for the list of the same trackees.
        top().requireView().findViewById(R.id.lm_map_toggle).performClick();
        // trackeeNames waits for exactly three rows and returns them sorted.
        assertEquals(List.of("Generator A", "Truck 1", "Van 2"), trackeeNames(3));
        assertEquals(View.GONE, top().requireView().findViewById(R.id.lm_mapview).getVisibility());
    }

    @Test
    public void liveMapSettings_listAsTheDefaultView_reopensTheLiveMapAsTheListOfTrackees() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "LIVE_MAPS");
        openTile(startHome(), R.string.home_item_title_live_map);
        top().requireView().findViewById(R.id.lm_header_actn_settings).performClick();
        idle();
        assertEquals(LiveMapSettingsFragment.class, top().getClass());
        ((android.widget.Spinner) top().requireView().findViewById(R.id.settings_live_status_default_view_spinner)).setSelection(1);
        // Position 1 of the default-view spinner is the list, as the reopened screen below shows.
        idle();
        // Going home and reopening the tile makes the choice take effect on opening, rather than
        // on the screen that set it.
        AppNavigator.getInstance().goHome();
        idle();

        openTile((HomeFragment) top(), R.string.home_item_title_live_map);
        assertEquals(List.of("Generator A", "Truck 1", "Van 2"), trackeeNames(3));
        assertEquals(View.VISIBLE, top().requireView().findViewById(R.id.lm_list_container).getVisibility());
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
    public void scoreTile_forADriverWhoseLastTrendDayIsFiveDaysOld_asksForTheFourDaysUpToYesterday() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "SCORE");
        ScoreTrend last = new ScoreTrend();
        // Midnight UTC five days back. With yesterday as the last day wanted, the days still
        // missing are 4, 3, 2 and 1 days before today, hence trendForDays=4 below.
        last.date = org.joda.time.DateTime.now(org.joda.time.DateTimeZone.UTC).withTimeAtStartOfDay().minusDays(5).getMillis();
        // Saved after signIn and before the tile opens, so the score screen finds it as the latest
        // stored trend day.
        DatabaseManager.getInstance().save(last);
        openTile(startHome(), R.string.home_item_title_score);
        // assertRequest matches by substring, so this checks only the query parameter of the score
        // request.
        assertRequest("GET", "trendForDays=4");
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
        // Its details map: the start marker, its hard brake on 5th Ave, the end marker, and the route between them.
        trips.getAdapter().getView(0, null, trips).findViewById(R.id.trip_list_View_data_holder).performClick();
        // The row clicked above was built by the adapter outside the list, yet it still carries
        // its click listener; the click leads to the details screen whose map is read here.
        MapStandIn map = map(R.id.trip_details_mapview);
        // map only waits for the map object itself. The markers are added later, so their count is
        // polled too.
        await("the trip's markers", () -> map.all(Marker.class).size() == 3);
        // Markers are read by index in the order MapStandIn.all returns them: start, brake, end.
        assertEquals(new LatLng(40.7411, -73.9897), map.all(Marker.class).get(0).getPosition());
        assertEquals(new LatLng(40.75, -73.98), map.all(Marker.class).get(1).getPosition());
        assertEquals(new LatLng(40.758, -73.9855), map.all(Marker.class).get(2).getPosition());
        // The brake's info window names it a hard brake (as its marker draws it), not speeding.
        assertEquals("Hard braking", ((TextView) ((TripsFragment) top()).getInfoWindow(map.all(Marker.class).get(1))
                .findViewById(R.id.trips_event_info_title)).getText().toString());
        // Its speeding count: the one speeding violation (7th Ave) of the trip's time, which its breadcrumb also shows.
        assertEquals("1", ((TextView) top().requireView().findViewById(R.id.trip_details_event_speed).findViewById(R.id.trip_details_event_count)).getText().toString());
        // The route can arrive after the markers, so it is awaited separately. Only its two end
        // points are compared, and they match the start and end markers.
        await("the trip's route", () -> map.all(Polyline.class).size() == 1);
        List<LatLng> route = map.all(Polyline.class).get(0).getPoints();
        assertEquals(List.of(new LatLng(40.7411, -73.9897), new LatLng(40.758, -73.9855)), List.of(route.get(0), route.get(route.size() - 1)));
    }

    @Test
    public void violationTile_forAnAdmin_listsTheVehiclesOfHisGroupsDrivers() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "VIOLATION_PSL");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_violation);
        assertEquals(ViolationDashboardFragment.class, top().getClass());
        assertRequest("POST", "afm/events");
        // Dana's Truck 1 of his North Depot; the comparison that follows is waited for, so that it is not left to reach the next test's server.
        ListView vehicles = top().requireView().findViewById(R.id.violations_db_list);
        await("the comparison", () -> top().requireView().findViewById(R.id.violation_compare_details) != null);
        // The first row is built through the adapter and searched for its text, so no particular
        // row layout is assumed.
        await("Truck 1 in the list", () -> vehicles.getAdapter() != null && vehicles.getAdapter().getCount() > 0
                && AppSession.findText(vehicles.getAdapter().getView(0, null, vehicles), "Truck 1") != null);
    }

    @Test
    public void breadcrumbTile_pickAVehicle_andSubmit_loadsItsBreadcrumbOfTheDay() throws Exception {
        // a zone in which Truck 1's trip 901 starts about 10:00, so that its day holds the whole trip (Etc/GMT-h is UTC+h)
        long tripStart = server.store.find("trips", "id", "901").get("tsTime").getAsLong();
        // Milliseconds past UTC midnight give the start's UTC time of day. The hours to add to
        // reach 10:00 are rounded and wrapped into 0..23. Example: a start at 14:30 UTC gives
        // (36,000,000 − 52,200,000) / 3,600,000 = −4.5, Math.round gives −4, and floorMod gives
        // 20.
        long hours = Math.floorMod(Math.round((10 * 3_600_000L - tripStart % 86_400_000L) / 3_600_000.0), 24L);
        // Etc/GMT signs are inverted and only run from GMT-14 to GMT+12, so 15..23 become
        // GMT+(24−h). The 20 above gives Etc/GMT+4, which is UTC−4 and puts 14:30 UTC at 10:30
        // local; a result of 7 gives Etc/GMT-7.
        String zoneId = hours > 14 ? "Etc/GMT+" + (24 - hours) : hours == 0 ? "Etc/GMT" : "Etc/GMT-" + hours;
        // The java.util and Joda defaults are set together so that dates of both kinds agree;
        // restoreZone puts both back.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zoneId));
        org.joda.time.DateTimeZone.setDefault(org.joda.time.DateTimeZone.forID(zoneId));
        // The zone is set before signing in and starting the app, so every date computed from then
        // on uses it.
        signIn("admin@demo.test", "Admin#2024", "REPORTS_BREADCRUMB");
        HomeFragment home = startHome();
        openTile(home, R.string.home_item_title_breadcrumb);
        assertEquals(BreadcrumbVehicleFragment.class, top().getClass());
        AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.bcv_vehicle_name);
        await("the vehicles", () -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0);

        // The drop-down hands the tapped row to the field's item listener.
        ListView dropDown = new ListView(vehicle.getContext());
        // The listener is handed a detached ListView over the field's own adapter as its parent,
        // and through it the position resolves to that row's Trackee.
        dropDown.setAdapter(vehicle.getAdapter());
        int truck = -1;
        // Scans every row; if several were named Truck 1, the last one would be kept.
        for (int i = 0; i < dropDown.getCount(); i++) {
            if ("Truck 1".equals(((com.evvivan.smartfleet.dbobjects.Trackee) dropDown.getItemAtPosition(i)).getTrackeeName())) {
                truck = i;
            }
        }
        // No row view is needed, so null goes as the view, and the position is passed as both
        // position and id.
        vehicle.getOnItemClickListener().onItemClick(dropDown, null, truck, truck);
        // Submitting after the pick is what opens the breadcrumb screen checked below.
        top().requireView().findViewById(R.id.bcv_submit_btn).performClick();
        idle();

        assertEquals(BreadcrumbFragment.class, top().getClass());
        assertRequest("GET", "reports/breadcumbs.json");
        // The day's events as a list, and on the map the markers of its first and last point.
        android.widget.ExpandableListView events = top().requireView().findViewById(R.id.bc_list);
        await("the day's events", () -> events.getExpandableListAdapter() != null && events.getExpandableListAdapter().getGroupCount() > 0);
        MapStandIn map = map(R.id.bc_mapview);
        List<LatLng> shown = new ArrayList<>();
        // The list is cleared and refilled on each poll. At least two markers must be present
        // before the first two are compared.
        await("the day's markers", () -> {
            shown.clear();
            map.all(Marker.class).forEach(m -> shown.add(m.getPosition()));
            return shown.size() >= 2;
        });
        // Only the first two markers in the order all() returns them are compared, against the
        // day's first and last points.
        assertEquals(List.of(new LatLng(40.7411, -73.9897), new LatLng(40.745, -73.985)), shown.subList(0, 2));
        // Each row shows its event by name; the day's speeding is among the GPS points.
        boolean speeding = false;
        // getGroupView is called for each group so every row is bound with its event name, though
        // only each group object's eventType is checked.
        for (int i = 0; i < events.getExpandableListAdapter().getGroupCount(); i++) {
            events.getExpandableListAdapter().getGroupView(i, false, null, events);
            speeding |= "OVER_SPEEDING_MESSAGE".equals(((com.evvivan.smartfleet.dbobjects.SafetyEvent) events.getExpandableListAdapter().getGroup(i)).eventType);
        }
        assertTrue(speeding);

        // The trip's day, picked in the date's calendar: its 22.4 km, from the points' odometer readings, in miles.
        top().requireView().findViewById(R.id.bc_date_container).performClick();
        ((BreadcrumbFragment) top()).onDateSelected(new org.joda.time.DateTime(tripStart).withTimeAtStartOfDay().toDate());
        // onDateSelected above gets the trip's local midnight, since new DateTime and
        // withTimeAtStartOfDay use the Joda default zone set at the top of the test.
        TextView distance = top().requireView().findViewById(R.id.bc_total_distance);
        // 22.4 km is about 13.9 miles, shown here as 14 followed by the unit AppUtils reports.
        await("the trip's distance", () -> ("14 " + AppUtils.getDistanceUnit()).equals(distance.getText().toString()));
        // Its drive time: the trip's 40 minutes, from its start message on, not from the day's start.
        assertEquals("40m 0s", ((TextView) top().requireView().findViewById(R.id.bc_drive_time)).getText().toString());
    }

    @Test
    public void breadcrumbSubmit_withoutAVehicle_marksTheFieldAndStays() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REPORTS_BREADCRUMB");
        openTile(startHome(), R.string.home_item_title_breadcrumb);
        // The vehicles are there (the trackee sync has ended) and none is picked.
        AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.bcv_vehicle_name);
        // A filled adapter shows that the trackee sync has ended, so no sync is cut off for the
        // tests after this one.
        await("the vehicles", () -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0);
        top().requireView().findViewById(R.id.bcv_submit_btn).performClick();
        idle();
        assertEquals(BreadcrumbVehicleFragment.class, top().getClass());
        // String.valueOf turns a null error into the text null, so a missing error fails the
        // compare instead of throwing.
        assertEquals(BaseApplication.getAppContext().getString(R.string.bcv_vehicle_name_not_selected), String.valueOf(vehicle.getError()));
    }

    @Test
    public void liveMapFilter_vehicleTickedOffInTheGroupFilter_isLeftOutOfTheList() throws Exception {
        openTheLiveMapList();
        top().requireView().findViewById(R.id.lm_header_actn_filter).performClick();
        idle();
        assertEquals(LiveMapFilterFragment.class, top().getClass());
        top().requireView().findViewById(R.id.lm_filters_modify_group).performClick();
        idle();
        assertEquals(GroupFilterFragment.class, top().getClass());
        // Every node starts selected; Van 2's box is ticked off (its group is expanded first).
        await("the group tree", () -> treeRow("Demo Fleet") != null);
        treeRow("Demo Fleet").performClick();
        await("Van 2 in the tree", () -> treeRow("Van 2") != null);
        // The row's checkbox view is clicked, since a click on the row itself expands it, as with
        // the root above.
        treeRow("Van 2").findViewById(R.id.group_tv_checkbox).performClick();
        top().requireView().findViewById(R.id.lm_group_filter_btn_save).performClick();
        idle();
        assertEquals(LiveMapFilterFragment.class, top().getClass());
        // The saved selection is a comma-separated id list compared as a set, so its order does
        // not matter; Van 2's id is no longer in it.
        assertEquals(java.util.Set.of("201", "251"), java.util.Set.of(AppPreferences.getInstance().getString("LM_SELECTED_VEHICLES", "").split(",")));
        // Apply is clicked first, and goBack then returns from the filter screen to the live map.
        top().requireView().findViewById(R.id.lm_filter_btn_apply).performClick();
        AppNavigator.getInstance().goBack();
        idle();
        assertEquals(LiveMapFragment.class, top().getClass());
        assertEquals(List.of("Generator A", "Truck 1"), trackeeNames(2));
        assertEquals(View.VISIBLE, top().requireView().findViewById(R.id.lm_header_filter_active_indicator).getVisibility());
    }

    @Test
    public void liveMapFilter_address_isPickedOnThePickersMap() throws Exception {
        openTheLiveMapList();
        top().requireView().findViewById(R.id.lm_header_actn_filter).performClick();
        idle();
        top().requireView().findViewById(R.id.lm_filter_address_text).performClick();
        // The tap starts PlacePickerActivity through an Intent, which is read back from the
        // activity's shadow instead of being launched.
        android.content.Intent started = shadowOf(top().requireActivity()).getNextStartedActivity();
        assertEquals(com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity.class.getName(), started.getComponent().getClassName());
        // The picker is built and set up with that same Intent, so it sees whatever extras the
        // filter screen put in it.
        com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity picker =
                Robolectric.buildActivity(com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity.class, started).setup().get();
        // The picker's map opens at its camera's centre, which it offers (no address found here: its coordinates).
        TextView picked = picker.findViewById(R.id.placepicker_address_text);
        await("the centre's place", () -> "0.0 / 0.0".contentEquals(picked.getText()));
        picker.findViewById(R.id.placepicker_choose_button).performClick();
        assertTrue(picker.isFinishing());
        // Chosen, it is the filter's place: the radius and clear controls show.
        shadowOf(top().requireActivity()).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picker's result code and Intent were handed above to the filter screen's activity as
        // the answer to the started Intent; idle lets the screen apply them.
        idle();
        assertEquals(View.VISIBLE, top().requireView().findViewById(R.id.lm_filter_radius_container).getVisibility());
        assertEquals(View.VISIBLE, top().requireView().findViewById(R.id.lm_filters_address_filter_clear).getVisibility());
        assertEquals("0.0 / 0.0", ((TextView) top().requireView().findViewById(R.id.lm_filter_address_text)).getText().toString());
    }

    @Test
    public void liveMapListRow_settings_opensTheVehicleInfo_withItsDeviceFromTheServer() throws Exception {
        truckRowOfTheLiveMapList().findViewById(R.id.live_map_list_cell_action_settings).performClick();
        idle();
        assertEquals(LiveMapVehicleInfoFragment.class, top().getClass());
        assertRequest("GET", "v1/device/view.json");
        View info = top().requireView();
        // Both fields share the inner id lm_settings_data_value, so each one is looked up inside
        // its own container.
        await("the device's serial", () -> "OBD-007001".contentEquals(((TextView) info.findViewById(R.id.live_map_vehicle_setting_dvc_serial)
                .findViewById(R.id.lm_settings_data_value)).getText()));
        assertEquals("1FTFW1E50MFA00001", String.valueOf(((TextView) info.findViewById(R.id.live_map_vehicle_setting_vehicle_vin)
                .findViewById(R.id.lm_settings_data_value)).getText()));
    }

    @Test
    public void tripTag_pickATripTag_sendsItAndCountsItOnTheRow() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "TRIPS", "TAGS_TAGS", "TAGS_TRIP", "TAGS_TRIP_ASSIGN", "TAGS_TRIP_UNASSIGN");
        openTile(startHome(), R.string.home_item_title_trips);
        ListView trips = top().requireView().findViewById(R.id.trips_list);
        await("the driver's trip", () -> trips.getAdapter().getCount() == 1);
        trips.getAdapter().getView(0, null, trips).findViewById(R.id.trip_list_view_tag).performClick();
        idle();
        // The tag picker is a dialog, taken as the latest one Robolectric saw shown.
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("the tag picker", sheet != null && sheet.isShowing());
        ListView tags = sheet.findViewById(R.id.bsp_list_view);
        int delivery = -1;
        // Rows are built through the adapter. A row without a text view is skipped, and the last
        // Delivery row found is kept.
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            View text = tags.getAdapter().getView(i, null, tags).findViewById(R.id.bsp_item_text);
            delivery = text != null && "Delivery".contentEquals(((TextView) text).getText()) ? i : delivery;
        }
        assertTrue("Delivery in the picker", delivery >= 0);
        // The item click is given the row view just built for that position, with the position
        // also used as the id.
        tags.performItemClick(tags.getAdapter().getView(delivery, null, tags), delivery, delivery);
        sheet.findViewById(R.id.bsp_confirm_button).performClick();
        assertRequest("POST", "v1/tags/TRIP.json");
        // The row is rebuilt on each poll, so the count read reflects the adapter's current data.
        await("the tag count on the row", () -> "1".contentEquals(((TextView) trips.getAdapter().getView(0, null, trips)
                .findViewById(R.id.trip_list_view_tag_count)).getText()));
    }

    @Test
    public void scoreScreen_opensTheTrendsTheComparisonAndTheExplanation() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "SCORE");
        openTile(startHome(), R.string.home_item_title_score);
        androidx.recyclerview.widget.RecyclerView subScores = top().requireView().findViewById(R.id.scores_subscore_recycler_view);
        await("the driver's sub-scores", () -> subScores.getAdapter().getItemCount() > 0);

        top().requireView().findViewById(R.id.score_trends).performClick();
        idle();
        assertEquals(com.evvivan.smartfleet.ui.fragments.score.driver.ScoreTrendsFragment.class, top().getClass());
        com.github.mikephil.charting.charts.BarChart bars = top().requireView().findViewById(R.id.trends_score_bar);
        await("the trend bars", () -> bars.getData() != null && bars.getData().getEntryCount() > 0);
        // Each sub-screen is left with goBack, so the next control is clicked on the score screen
        // again.
        AppNavigator.getInstance().goBack();
        idle();

        top().requireView().findViewById(R.id.score_topranker_show_all).performClick();
        idle();
        assertEquals(com.evvivan.smartfleet.ui.fragments.score.driver.CompareFragment.class, top().getClass());
        ListView others = top().requireView().findViewById(R.id.compare_listview);
        await("the other drivers", () -> others.getAdapter() != null && others.getAdapter().getCount() > 0);
        AppNavigator.getInstance().goBack();
        idle();

        top().requireView().findViewById(R.id.scores_explanation_entry_more).performClick();
        idle();
        assertEquals(com.evvivan.smartfleet.ui.fragments.score.ScoreExplanationFragment.class, top().getClass());
        assertTrue(((androidx.viewpager.widget.ViewPager) top().requireView().findViewById(R.id.score_expn_viewpager)).getAdapter().getCount() > 0);
    }

    @Test
    public void scoreTile_forAnAdmin_listsTheGroupsScores() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "SCORE");
        openTile(startHome(), R.string.home_item_title_score);
        assertEquals(com.evvivan.smartfleet.ui.fragments.score.admin.AdminScoreFragment.class, top().getClass());
        androidx.recyclerview.widget.RecyclerView groups = top().requireView().findViewById(R.id.admin_score_list_view);
        await("the groups' scores", () -> groups.getAdapter() != null && groups.getAdapter().getItemCount() > 0);
    }

    @Test
    public void violationDetails_fromTheTypeCard_byVehicle_toOneViolation() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "VIOLATION_PSL");
        openTile(startHome(), R.string.home_item_title_violation);
        // A one-element array lets the polling lambda hand out the view it found, since lambdas
        // may only capture effectively final locals.
        View[] details = new View[1];
        await("the speeding card", () -> (details[0] = top().requireView().findViewById(R.id.violation_compare_details)) != null);
        details[0].performClick();
        idle();
        assertEquals(ViolationTypeDetailsListFragment.class, top().getClass());
        ListView vehicles = top().requireView().findViewById(R.id.violation_admin_list);
        await("the vehicles", () -> vehicles.getAdapter().getCount() > 0);
        // Clicks position 0 with no row view; the list's item listener receives only the position.
        vehicles.performItemClick(null, 0, 0);
        idle();
        assertEquals(ViolationFilteredListFragment.class, top().getClass());
        ListView violations = top().requireView().findViewById(R.id.violations_filtered_list);
        await("the vehicle's violations", () -> violations.getAdapter() != null && violations.getAdapter().getCount() > 0);
        // The first violation is kept so the details screen is compared with it instead of with
        // fixed values.
        violation.Violation shown = (violation.Violation) violations.getAdapter().getItem(0);
        assertEquals("Truck 1", shown.vehicleName);
        violations.performItemClick(null, 0, 0);
        idle();
        assertEquals(ViolationDetailsFragment.class, top().getClass());
        // Its texts and marker are set once the map is ready.
        View view = top().requireView();
        MapStandIn map = map(R.id.violation_details_map);
        await("the violation's marker", () -> map != null && map.all(Marker.class).size() == 1);
        assertEquals(new LatLng(shown.latitude, shown.longitude), map.all(Marker.class).get(0).getPosition());
        assertEquals("Truck 1", String.valueOf(((TextView) view.findViewById(R.id.violation_details_vehicle)).getText()));
        assertEquals("Dana Driver", String.valueOf(((TextView) view.findViewById(R.id.violation_details_driver)).getText()));
        assertEquals(shown.address, String.valueOf(((TextView) view.findViewById(R.id.violation_details_loc)).getText()));
        // Only the separator between the date's two parts is checked, not the full date text.
        assertTrue(((TextView) view.findViewById(R.id.violation_details_date)).getText().toString().contains(" | "));
    }

    @Test
    public void violationFilter_thisMonth_reloadsTheDashboardForTheMonth() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "VIOLATION_PSL");
        openTile(startHome(), R.string.home_item_title_violation);
        // The first dashboard request is awaited before filtering, so the count taken below starts
        // after it.
        assertRequest("POST", "afm/events");
        top().requireView().findViewById(R.id.violations_db_filters).performClick();
        idle();
        assertEquals(ViolationFilterFragment.class, top().getClass());
        top().requireView().findViewById(R.id.violation_filter_time).performClick();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListView periods = dialog.findViewById(R.id.violation_filter_time_list);
        // Position 2 of the period list, confirmed with button1, the dialog's positive button. The
        // chart check below shows it is the month period.
        periods.performItemClick(null, 2, 2);
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        // Counted after the period is chosen and before Apply, so any later afm/events request can
        // only come from applying the filter.
        long before = server.received().stream().filter(r -> r.contains("afm/events")).count();
        top().requireView().findViewById(R.id.violation_filter_btn_apply).performClick();
        idle();
        assertEquals(ViolationDashboardFragment.class, top().getClass());
        await("the month's violations", () -> server.received().stream().filter(r -> r.contains("afm/events")).count() > before);
        com.github.mikephil.charting.charts.LineChart chart = top().requireView().findViewById(R.id.violations_db_chart);
        await("the chart of the month", () -> BaseApplication.getAppContext().getString(R.string.violation_graph_desc_month)
                .equals(chart.getDescription().getText()));
        // Its comparison with the month before follows (waited for, so that it is not left to reach the next test's server).
        await("the month's comparison", () -> top().requireView().findViewById(R.id.violation_compare_details) != null);
    }

    @Test
    public void liveMapLocationCall_pagesFromTheStartIndex_withALimitOf100UnlessSet() {
        // With a start index of 500 and a limit of 0, the path pages from 500 with the default
        // limit of 100.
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
        // With HOF_SHOW_DRIVERS also on, the managers list holds one user instead of the two in
        // the test above.
        signIn("driver@demo.test", "Driver#2024", "HALL_OF_FAME", "HOF_SHOW_DRIVERS");
        openTile(startHome(), R.string.hof_title);
        assertEquals(List.of("Alex Admin"), hofNames(R.id.hof_managers_list, 1));
    }

    @Test
    public void liveMapListRow_directions_opensTheNavigationToTheVehicle() throws Exception {
        truckRowOfTheLiveMapList().findViewById(R.id.live_map_list_cell_action_navigation).performClick();
        idle();

        // The navigation Intent is read from the application's shadow, not the activity's.
        android.content.Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The Intent itself is the failure message, so a wrong start shows what was started, and a
        // missing one shows null.
        assertTrue(String.valueOf(started), started != null && "google.navigation".equals(started.getData().getScheme()));
    }

    @Test
    public void liveMapSearch_closed_staysOnTheLiveMapWithEveryTrackee() throws Exception {
        openTheLiveMapList();
        top().requireView().findViewById(R.id.lm_header_actn_search).performClick();
        ((TextView) top().requireView().findViewById(R.id.lm_search_text_box)).setText("Truck");
        // Typing into the search box narrows the list to the matching trackee.
        assertEquals(List.of("Truck 1"), trackeeNames(1));

        top().requireView().findViewById(R.id.lm_search_close_btn).performClick();
        idle();
        assertEquals(LiveMapFragment.class, top().getClass());
        // Closing the search brings back every trackee, not just the matching one.
        assertEquals(List.of("Generator A", "Truck 1", "Van 2"), trackeeNames(3));
    }

    @Test
    public void hallOfFame_contactFromTheList_sendsTheCommentsAndTheEmailAsTyped() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "HALL_OF_FAME");
        openTile(startHome(), R.string.hof_title);
        // Called only to wait until both rows are there before one is clicked.
        hofNames(R.id.hof_managers_list, 2);
        ListView list = top().requireActivity().findViewById(R.id.hof_managers_list);
        // A row built through the adapter carries its chat button's listener, which opens the
        // contact dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.hof_user_chat).performClick();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.hof_user_email)).setText("dana@demo.test");
        ((TextView) dialog.findViewById(R.id.hof_user_phone_num)).setText("5550100");
        ((TextView) dialog.findViewById(R.id.hof_comments)).setText("Call me about the route");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        // The contact lands in the server store's hofContacts collection once the request is
        // handled.
        await("the contact request", () -> !server.store.all("hofContacts").isEmpty());
        com.google.gson.JsonObject sent = server.store.all("hofContacts").get(0);
        assertEquals("Call me about the route", sent.get("comments").getAsString());
        assertEquals("dana@demo.test", sent.get("emailAddress").getAsString());
    }

    @Test
    public void hallOfFame_contactThatTheServerRefuses_takesTheProgressAwayForTheError() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "HALL_OF_FAME");
        openTile(startHome(), R.string.hof_title);
        hofNames(R.id.hof_managers_list, 2);
        // The administrator has left the hall of fame since the list came: the server answers 404.
        server.store.find("users", "fullName", "Alex Admin").addProperty("status", "INACTIVE");
        ListView list = top().requireActivity().findViewById(R.id.hof_managers_list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.hof_user_chat).performClick();
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.hof_user_email)).setText("dana@demo.test");
        ((TextView) dialog.findViewById(R.id.hof_user_phone_num)).setText("5550100");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertRequest("POST", "hall-of-fame/contact");
        // The progress dialog is found among all dialogs ever shown, by type and message, and it
        // must no longer be showing.
        String sending = BaseApplication.getAppContext().getString(R.string.hof_progress_msg);
        await("the request's progress taken away", () -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog
                && sending.contentEquals(shadowOf((android.app.ProgressDialog) d).getMessage()) && !d.isShowing()));
        // A refused contact leaves nothing stored.
        assertTrue(server.store.all("hofContacts").isEmpty());
    }

    /** The admin's live map, opened on its list of the three trackees. */
    private void openTheLiveMapList() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "LIVE_MAPS");
        // 1 is the default-view index that the settings test picks in its spinner to get the list.
        // Writing it directly skips the settings screen.
        AppPreferences.getInstance().setInt("APP_LIVE_MAP_DEFAULT_VIEW", 1);
        openTile(startHome(), R.string.home_item_title_live_map);
        // Waits until all three rows are in, which also lets the trackee load finish.
        trackeeNames(3);
    }

    /** The live map's list row of Truck 1. */
    private View truckRowOfTheLiveMapList() throws Exception {
        openTheLiveMapList();
        ListView list = top().requireView().findViewById(R.id.lm_list_view);
        int row = -1;
        // Footer views are counted by the list's adapter, so they are subtracted to keep to
        // trackee rows. The last row named Truck 1 is kept.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            row = "Truck 1".equals(((Trackee) list.getAdapter().getItem(i)).getTrackeeName()) ? i : row;
        }
        // Returns a freshly built row for that position, with its action buttons' listeners, not
        // the row on screen.
        return list.getAdapter().getView(row, null, list);
    }

    /**
     * Waits until the list with listId, looked up again from the activity on each poll, has
     * exactly count rows. It then returns their full names in adapter order, unsorted.
     */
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

    /** The names of the live map's list once it holds count trackees, sorted. */
    private static List<String> trackeeNames(int count) throws Exception {
        // The list view is looked up once, while its adapter is read on each poll, since the
        // adapter may still be null when waiting starts.
        ListView list = top().requireView().findViewById(R.id.lm_list_view);
        List<String> names = new ArrayList<>();
        await(count + " trackees in the list", () -> {
            names.clear();
            // The adapter check sits in the loop condition, so a missing adapter gives an empty
            // list and another poll.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
                names.add(((Trackee) list.getAdapter().getItem(i)).getTrackeeName());
            }
            // Exactly count rows are required, so a list that is still filling or holds too many
            // keeps the poll going.
            return names.size() == count;
        });
        // Sorted only after the wait, so the order the list shows is never part of the compare.
        java.util.Collections.sort(names);
        return names;
    }

    /** The group filter tree's shown row whose name starts with name, or null. */
    private static View treeRow(String name) {
        android.view.ViewGroup container = top().requireView().findViewById(R.id.lm_group_filter_tree_container);
        // Before the tree is added the container is empty and null is returned, which lets callers
        // poll.
        if (container.getChildCount() == 0) {
            return null;
        }
        android.view.ViewGroup tree = (android.view.ViewGroup) container.getChildAt(0);
        // The tree is measured and laid out at a fixed 480 by 2000 before its children are read,
        // so the rows its layout pass creates exist.
        tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, 480, 2000);
        for (int i = 0; i < tree.getChildCount(); i++) {
            TextView text = tree.getChildAt(i).findViewById(R.id.node_name_view);
            // Matched by prefix, so a row whose label adds text after the name still matches; the
            // first match in child order wins.
            if (text.getText().toString().startsWith(name)) {
                return tree.getChildAt(i);
            }
        }
        return null;
    }

    /** The stand-in behind the map of the top screen's map view, once the view has asked for it. */
    private static MapStandIn map(int mapViewId) throws Exception {
        // The ShadowMapView attached to the view holds the map object the screen's code received,
        // and MapStandIn.of reads back what was drawn on it.
        ShadowMapView view = Shadow.extract(top().requireView().findViewById(mapViewId));
        await("the map", () -> view.map() != null);
        return MapStandIn.of(view.map());
    }

    private void openTile(HomeFragment home, int titleRes) {
        // The tile's position is where its title sits in the home grid's adapter. When the title
        // is absent, the assert message lists every title.
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(titleRes));
        assertTrue(titles(home).toString(), tile >= 0);
        // The click goes straight to HomeFragment's item listener with no view, using the tile
        // index as both position and id.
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
        // The sync's handler runs on the main looper, so its reply only arrives while await idles
        // that looper.
        CommunicationService.getInstance().enqueue(new SyncCommTask(new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because Android recycles a Message once its handler returns.
                synced.add(Message.obtain(msg));
            }
        }));
        await("the first sync", () -> !synced.isEmpty());
        // Message code 1 is required, and the message's obj serves as the failure text.
        assertEquals(String.valueOf(synced.get(0).obj), 1, synced.get(0).what);
        // Settings are switched on only after the first sync has answered and before the home
        // screen starts.
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    /** Starts the app to its home screen and lets the start's sync settle. */
    private HomeFragment startHome() throws Exception {
        // setup drives the activity through create, start and resume.
        Robolectric.buildActivity(BaseActivity.class).setup();
        // Settled: no new request for a second.
        long[] last = {System.currentTimeMillis(), -1};
        await("the start's sync to settle", () -> {
            // Each new request resets the clock, and the wait ends once the count has stayed the
            // same for 1000 ms.
            if (server.received().size() != last[1]) {
                last[0] = System.currentTimeMillis();
                last[1] = server.received().size();
            }
            return System.currentTimeMillis() - last[0] >= 1000;
        });
        // goHome puts HomeFragment on top whatever screen the start left there, which the cast
        // below relies on.
        AppNavigator.getInstance().goHome();
        idle();
        return (HomeFragment) top();
    }

    private static List<String> titles(HomeFragment home) {
        List<String> titles = new ArrayList<>();
        // Titles come from the grid adapter's NavItem items in adapter order, matching the
        // positions that openTile clicks.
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
            if (System.currentTimeMillis() >= end) {
                List<String> received = FleetServer.shared().received();
                // On timeout the last six request lines are reported; with ten received, that is
                // indices 4 to 9.
                throw new AssertionError(what + " not reached in 20 s; last requests: " + received.subList(Math.max(0, received.size() - 6), received.size()));
            }
            // Each pass advances the paused main looper by 100 ms, running the tasks due by then.
            // It then sleeps 20 ms of real time so work on other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private void assertRequest(String method, String path) throws Exception {
        try {
            // A request line must begin with the method and a space and contain the path anywhere,
            // so a query fragment can serve as the path.
            await(method + " " + path, () -> server.received().stream().anyMatch(r -> r.startsWith(method + " ") && r.contains(path)));
        } catch (AssertionError e) {
            // Rethrown with every received request, not just the last six that await lists.
            throw new AssertionError(e.getMessage() + "; received: " + server.received());
        }
    }
}
