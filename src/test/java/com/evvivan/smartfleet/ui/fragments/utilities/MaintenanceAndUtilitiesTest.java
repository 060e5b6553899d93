/*
 * Drives the maintenance screens and the utilities hub end to end under Robolectric, against the
 * shared FleetServer whose store each test reads afterwards to see what the app sent. Every test
 * signs in by posting a login to FleetServer and saving the token and user record, switches on
 * only the feature settings it needs, starts the home screen and taps tiles through AppNavigator
 * as a user would. The helpers chain in a fixed order: signIn, then openFromHub or openUtility,
 * then a screen-specific helper such as requestTowFrom or openReminderFormOfTruck1. Screens post
 * delayed work and requests finish away from the test, so most checks go through await, which runs
 * the main looper forward until a condition holds. The hub field is written by openFromHub and
 * read later by tests that tap the hub again or expect back to return to it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities;

import static com.evvivan.smartfleet.AppSession.idle;
import static com.evvivan.smartfleet.AppSession.awaitRequest;
import static com.evvivan.smartfleet.AppSession.post;
import static com.evvivan.smartfleet.AppSession.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.leads.LeadConfirmFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.leads.LeadDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.leads.LeadInfoFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.leads.LeadStartFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceLocationsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.MaintenanceServiceEntryBean;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceEntryDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceEntryOptionDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSAdditionalNotesFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSRequestSummaryFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSServiceTypeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSTrackingFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance.ARSVehicleInfoFragment;
import com.evvivan.smartfleet.ui.fragments.vehicleselection.VehicleSearchFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.pojo.NavItem;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppNavigator;
import app.BaseApplication;
import fleetserver.FleetServer;
import mapstub.MapStandIn;
import mapstub.ShadowMapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * Maintenance (home tile, its menu, the service-entry flow) and the utilities hub (submit a lead),
 * reached as the app reaches them: a session stored as a login stores it (token from the back-end
 * stand-in), BaseActivity started to the home screen, tiles tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceAndUtilitiesTest {

    /** A phone's screen, on which a screen's controls are checked to be in view. */
    private static final String PHONE = "w411dp-h891dp";

    /**
     * FleetServer's shared instance, fetched again and reset before each test; tests read its
     * store collections (serviceHistory, appointments, leads, roadsideRequests, reminders,
     * trackMeLinks, assets, devices) to check what the app sent or to seed what it will download.
     */
    private FleetServer server;

    /**
     * Runs before every test so that nothing carries over: the server, the settings cache and the
     * location helper are all static and outlive a single test.
     */
    @Before
    public void resetServer() throws Exception {
        // Late requests are dropped before the reset, so a request the previous test left in
        // flight cannot land in the freshly emptied store.
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
        // The settings cache outlives a test's database: start each test from no settings, as a logout leaves them.
        AppSettings.getInstance().clear();
        // The location helper is static too: it would think the last test's location manager still sends it fixes.
        app.gps.GpsRequestHelper.getInstance().release();
    }

    /**
     * Signs in with service entries and appointments on but without the history view or booking
     * create rights, opens the maintenance tile, and checks both which modules the menu lists and
     * that each tile is legible. Native graphics mode makes the tile pictures real bitmaps, so
     * centre can read their pixel colours.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tiles' pictures in their colours
    public void maintenanceTileOpensTheMenuOfTheModulesTheUserMayUse() throws Exception {
        signIn("SERVICE_ENTRY", "SERVICE_ENTRY_ADD", "SERVICE_APPOINTMENT", "SERVICE_APPOINTMENT_VIEW");
        HomeFragment home = startHome();
        // indexOf gives the tile's grid position, which is then passed to onItemClick as both
        // position and id; assertTrue below rejects -1, the result when the title is absent.
        int maintenance = titles(home).indexOf(text(R.string.se_title));
        assertTrue(maintenance >= 0);

        // The grid's click handler is called directly, as a tap would call it, with no parent view
        // or row view passed.
        home.onItemClick(null, null, maintenance, maintenance);
        // Lets the fragment transaction the tap started run on the main looper before the top
        // fragment is read.
        idle();

        // The maintenance menu is a HomeFragment subclass, so the same titles helper reads its
        // grid as it reads home.
        HomeFragment menu = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        assertEquals(MaintenanceHomeFragment.class, menu.getClass());
        // No history (SERVICE_ENTRY_VIEW off), no booking (SERVICE_APPOINTMENT_CREATE off).
        assertEquals(List.of(text(R.string.se_add_entry), text(R.string.service_appointments_title)), titles(menu));
        // Each tile's label reads on the tile's colour, and its icon stands apart from it.
        GridView grid = menu.getView().findViewById(R.id.home_grid);
        // Cell i is the grid's i-th laid-out child, in the adapter's order, so it belongs to the
        // i-th title; only as many cells as there are titles are checked.
        for (int i = 0; i < titles(menu).size(); i++) {
            View cell = grid.getChildAt(i);
            int tile = centre((ImageView) cell.findViewById(R.id.home_item_view_icon_bg));
            int label = ((TextView) cell.findViewById(R.id.home_item_view_text)).getCurrentTextColor();
            // The label colour against the tile colour must reach a contrast ratio of at least
            // 4.5; ColorUtils computes it from the two colours' relative luminance, from 1 for
            // equal colours up to 21 for black on white.
            assertTrue(ColorUtils.calculateContrast(label, tile) >= 4.5);
            // The icon is the first child of the cell's container, sampled at its centre, and
            // needs a ratio of at least 3 against the same tile colour, a lower bar than the
            // label's.
            assertTrue(ColorUtils.calculateContrast(centre((ImageView) ((ViewGroup) cell.findViewById(R.id.home_item_view_container)).getChildAt(0)), tile) >= 3);
        }
    }

    /** The colour at the middle of the picture an image view shows. */
    private static int centre(ImageView view) {
        // Works only for views showing a BitmapDrawable, since the cast fails otherwise; integer
        // division picks the middle pixel, (48, 48) for a 96 by 96 picture and (47, 47) for 95 by
        // 95.
        Bitmap picture = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /**
     * With SERVICE_ENTRY and SERVICE_APPOINTMENT on but none of their view, add or create rights,
     * neither module offers anything, so the maintenance tile must not appear on home.
     */
    @Test
    public void aModuleWithoutItsViewOrCreatePermissionKeepsTheTileAway() throws Exception {
        signIn("SERVICE_ENTRY", "SERVICE_APPOINTMENT");

        // The access helper and the home grid are both checked: the helper must report nothing
        // available and the grid must lack the maintenance title.
        assertFalse(MaintenanceAccessHelper.isAvailable());
        assertFalse(titles(startHome()).contains(text(R.string.se_title)));
    }

    /**
     * Opens the vehicle picker through the menu's add-entry row, then builds the bean the picker
     * would hand on and opens the option details step directly instead of searching for a vehicle;
     * after submit it checks the entry FleetServer stored.
     */
    @Test
    public void addEntryOpensTheVehiclePickerOfTheServiceEntryFlow_andTheEntryReachesTheServer() throws Exception {
        openServiceEntryVehiclePicker();

        VehicleSearchFragment picker = (VehicleSearchFragment) AppNavigator.getInstance().getTopFragment();
        // The picker learns which maintenance flow started it from the SERVICE_FLOW_TYPE argument;
        // the add-entry row must pass the service-entry flow's id.
        assertEquals(MaintenanceHomeFragment.ServiceFlowType.SERVICE_ENTRY.getId(),
                picker.getArguments().getInt("SERVICE_FLOW_TYPE"));

        // The picker's service-entry branch hands this bean on; the last step submits it.
        MaintenanceServiceEntryBean entry = new MaintenanceServiceEntryBean();
        // Vehicle 201 is used as both trackee and vehicle id, and the stored entry's vehicleId is
        // compared with it below.
        entry.setTrackeeId("201");
        entry.setVehicleId("201");
        entry.setServiceType("1");
        Bundle args = new Bundle();
        args.putSerializable("SERVICE_ENTRY_USER_DATA", entry);
        ServiceEntryOptionDetailsFragment options = new ServiceEntryOptionDetailsFragment();
        options.setArguments(args);
        AppNavigator.getInstance().navigateTo(options);
        idle();
        ((EditText) options.getView().findViewById(R.id.se_odometer)).setText("100");
        // Counted before submit so the later check is for exactly one new entry whatever
        // FleetServer already holds; that new entry sits at index before.
        int before = server.store.all("serviceHistory").size();
        options.getView().findViewById(R.id.se_submit_btn).performClick();

        // awaitRequest only shows the create call reached FleetServer; the store write can land
        // after it, hence the second wait on the count.
        assertTrue(awaitRequest("POST /fleet-ws/v3/serviceentry/create"));
        assertTrue(await(() -> server.store.all("serviceHistory").size() == before + 1));
        // The entry at index before is the one this submit added; 100 typed in miles times
        // 1.609344 is 160.93 km, which the check below reads back as 161.
        JsonObject stored = server.store.all("serviceHistory").get(before);
        assertEquals("201", stored.get("vehicleId").getAsString());
        // Typed in miles (the default unit), sent in kilometres.
        assertEquals("161", stored.get("odometerReading").getAsString());
    }

    /**
     * Covers a setting changing after the picker opened: the vehicle list loads, SERVICE_ENTRY is
     * then turned off while SERVICE_ENTRY_ADD stays on, and picking a vehicle must not lead into
     * the entry details step.
     */
    @Test
    public void aVehiclePickedAfterTheServiceEntryModuleWentOffOpensNoEntry() throws Exception {
        openServiceEntryVehiclePicker();
        android.widget.AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.vs_vehicle_name);
        // The picker's vehicle list arrives asynchronously, so the adapter and at least one row
        // are awaited before row 0 is picked.
        assertTrue(await(() -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0));

        // The fleet's service-entry module is off now; the create permission is still set.
        AppSettings.getInstance().setBoolean("SERVICE_ENTRY", false);
        // The field's drop-down is never shown, so a plain ListView over the same adapter is
        // passed as the parent, letting a listener that asks the parent for the item at position 0
        // get the first vehicle.
        android.widget.ListView dropDown = new android.widget.ListView(vehicle.getContext());
        dropDown.setAdapter(vehicle.getAdapter());
        vehicle.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        idle();

        // Only the absence of the details screen is checked; what shows instead is not asserted.
        assertFalse(top() instanceof ServiceEntryDetailsFragment);
    }

    /** Signed in with service entries, the maintenance menu's first row (add an entry) opens the vehicle picker. */
    private void openServiceEntryVehiclePicker() throws Exception {
        // Only SERVICE_ENTRY and SERVICE_ENTRY_ADD are set, so the menu's row 0 is add-entry, as
        // the first test's title list shows for a signed-in user with the add right; the tap below
        // relies on that position.
        signIn("SERVICE_ENTRY", "SERVICE_ENTRY_ADD");
        HomeFragment home = startHome();
        int maintenance = titles(home).indexOf(text(R.string.se_title));
        home.onItemClick(null, null, maintenance, maintenance);
        idle();
        HomeFragment menu = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        menu.onItemClick(null, null, 0, 0);
        idle();
    }

    /** A service history entry opens its details: services performed with their total. */
    @Test
    public void serviceHistoryEntryOpensItsDetails() throws Exception {
        // The first history entry is FleetServer's seeded one with invoice INV-77, and its details
        // list one performed service.
        openFirstServiceHistoryEntry();
        View details = top().requireView();
        assertEquals("INV-77", ((TextView) details.findViewById(R.id.se_history_invoice_number)).getText().toString());
        // isShown is true only if the card and every ancestor are visible and attached, so this
        // also proves the card is not hidden inside a collapsed parent.
        assertTrue(details.findViewById(R.id.se_service_details_Card).isShown());
        assertEquals(1, ((android.widget.ListView) details.findViewById(R.id.service_performed_list)).getAdapter().getCount());
    }

    /** A service entered without its cost ("Oil change~") opens its details, the service listed with no cost. */
    @Test
    public void aServiceWithoutItsCostIsListedInItsDetails() throws Exception {
        // A performed service is stored as a name and a cost joined by a tilde; here the part
        // after the tilde is empty, and the row must show the name alone with a blank cost.
        com.google.gson.JsonArray performed = new com.google.gson.JsonArray();
        performed.add("Oil change~");
        // Changes the seeded INV-77 entry in FleetServer's store before the history is opened, so
        // the app downloads the altered list; JsonObject.add replaces any serviceDetails already
        // there.
        server.store.find("serviceHistory", "invoiceNumber", "INV-77").add("serviceDetails", performed);
        openFirstServiceHistoryEntry();
        android.widget.ListView services = top().requireView().findViewById(R.id.service_performed_list);
        // The first row is built through the adapter instead of read from the list's children, so
        // it does not depend on the list having been laid out.
        View row = services.getAdapter().getView(0, null, services);
        assertEquals("Oil change", ((TextView) row.findViewById(R.id.se_history_details_service_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.se_history_details_service_cost)).getText().toString());
    }

    /** A completed appointment's details offer Undo complete (not Mark complete); an open one's, Mark complete. */
    @Test
    public void aCompletedAppointmentOffersUndoComplete_anOpenOneMarkComplete() throws Exception {
        // Two appointments are seeded straight into the store: 99001 completed three days ago and
        // 99002 open two days ahead; EDIT is set as well so the details can offer the complete
        // buttons.
        server.store.add("appointments", appointment("99001", true));
        server.store.add("appointments", appointment("99002", false));
        openFromHub(R.string.se_title, R.string.service_appointments_title, "SERVICE_APPOINTMENT", "SERVICE_APPOINTMENT_VIEW", "SERVICE_APPOINTMENT_EDIT");
        com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ServiceAppointmentHistoryFragment list =
                (com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ServiceAppointmentHistoryFragment) top();
        android.widget.ListView rows = list.requireView().findViewById(R.id.ss_history_list_view);
        // A count of exactly two means both seeded appointments arrived and nothing else was
        // listed.
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2));
        // Both rows are handled alike whatever order the list shows them in, since the expected
        // buttons are worked out from each row's own isCompleted.
        for (int i = 0; i < 2; i++) {
            com.evvivan.smartfleet.dbobjects.ServiceAppointment appointment = (com.evvivan.smartfleet.dbobjects.ServiceAppointment) rows.getAdapter().getItem(i);
            list.openDetails(appointment); // a row's tap
            idle();
            View details = top().requireView();
            // Waits until the details layout holds the complete button, since the details screen
            // may fill its view after it becomes the top fragment.
            assertTrue(await(() -> details.findViewById(R.id.ss_service_detail_complete_btn) != null));
            // A completed appointment must show Undo complete; an open one must hide it.
            assertEquals(appointment.isCompleted(), details.findViewById(R.id.ss_service_detail_undo_complete_btn).isShown());
            assertEquals(!appointment.isCompleted(), details.findViewById(R.id.ss_service_detail_complete_btn).isShown());
            // Back to the list before the next row, so openDetails is called from the history
            // screen each time.
            AppNavigator.getInstance().goBack();
            idle();
        }
    }


    /** An appointment at Main St Auto Care for Truck 1 as the stand-in books it: three days ago and completed, or in two days. */
    private static JsonObject appointment(String id, boolean completed) {
        // Builds an appointment as FleetServer stores them, for the history tests to seed;
        // customer 1001, location 2701 and vehicle 201 are the ids those tests look for.
        JsonObject a = new JsonObject();
        a.addProperty("apptId", id);
        // Moves the start from now by whole days of 86,400,000 ms: completed gives now minus
        // 259,200,000 ms (three days), open gives now plus 172,800,000 ms (two days).
        long start = System.currentTimeMillis() + (completed ? -3 : 2) * 86400000L;
        a.addProperty("startTime", start);
        // The same instant is written as the local and the GMT start, and the timeZone field names
        // the zone the booking is in.
        a.addProperty("startTimeGmt", start);
        a.addProperty("timeZone", "America/New_York");
        a.addProperty("deleted", false);
        a.addProperty("completed", completed);
        a.addProperty("statusTypeId", 1);
        a.addProperty("updatedAt", System.currentTimeMillis());
        a.addProperty("customerId", "1001");
        a.addProperty("locationId", "2701");
        a.addProperty("vehicleId", "201");
        a.addProperty("vehicleName", "Truck 1");
        // An empty services list, so these appointments' details have no booked services to show.
        a.add("fireStoneServices", new com.google.gson.JsonArray());
        return a;
    }

    /** Opens the service reminder form for the driver's Truck 1, picked from the vehicle field's list. */
    private View openReminderFormOfTruck1() throws Exception {
        // Opens the reminder tile from the maintenance menu with SERVICE_ENTRY, SERVICE_ENTRY_VIEW
        // and SCHEDULE_MAINTENANCE_ADD set, then picks the first vehicle the picker lists, as in
        // the service-entry case above.
        openFromHub(R.string.se_title, R.string.se_service_reminder, "SERVICE_ENTRY", "SERVICE_ENTRY_VIEW", "SCHEDULE_MAINTENANCE_ADD");
        android.widget.AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.vs_vehicle_name);
        assertTrue(await(() -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0));
        android.widget.ListView dropDown = new android.widget.ListView(vehicle.getContext());
        dropDown.setAdapter(vehicle.getAdapter());
        vehicle.getOnItemClickListener().onItemClick(dropDown, null, 0, 0); // the driver's Truck 1
        idle();
        View form = top().requireView();
        // A method reference as the condition: the wait ends once the reminder content becomes
        // visible, which the vehicle pick brings about.
        assertTrue(await(form.findViewById(R.id.reminder_content)::isShown));
        return form;
    }

    /** Each saved rule's row shows its own thresholds only: Truck 1, Oil change every 5000 miles, Brake inspection every 6 months. */
    @Test
    public void aReminderRuleRowShowsOnlyItsOwnThresholds() throws Exception {
        // Saves two rules on the same form, one with only distance ticked and one with only time
        // ticked, and checks each saved row hides the threshold it has no value for.
        View form = openReminderFormOfTruck1();
        ((TextView) form.findViewById(R.id.se_reminder_details_service_type)).setText("Oil change");
        ((android.widget.CheckBox) form.findViewById(R.id.se_reminder_miles_label)).setChecked(true);
        ((TextView) form.findViewById(R.id.se_reminder_miles)).setText("5000");
        // After this save the same fields are reused for the second rule, with only the time box
        // ticked.
        form.findViewById(R.id.se_reminder_save_rule).performClick();
        ((TextView) form.findViewById(R.id.se_reminder_details_service_type)).setText("Brake inspection");
        ((android.widget.CheckBox) form.findViewById(R.id.se_reminder_time_label)).setChecked(true);
        ((TextView) form.findViewById(R.id.se_reminder_time)).setText("6");
        form.findViewById(R.id.se_reminder_save_rule).performClick();
        idle();
        android.widget.ListView rules = form.findViewById(R.id.se_reminder_saved_services_list);
        // findText returns the TextView holding that text; its parent is taken as the rule's row,
        // so the threshold views are looked up inside that row only.
        View oil = (View) com.evvivan.smartfleet.AppSession.findText(rules, "Oil change").getParent();
        View brake = (View) com.evvivan.smartfleet.AppSession.findText(rules, "Brake inspection").getParent();
        // Six entered with the time box ticked is shown as 6 months on the brake inspection row.
        assertTrue(com.evvivan.smartfleet.AppSession.findText(brake, "6 months").isShown());
        // The oil change rule has no time threshold and the brake rule no distance, so each row's
        // unused field must not be shown.
        assertFalse(oil.findViewById(R.id.se_reminder_rule_time).isShown());
        assertFalse(brake.findViewById(R.id.se_reminder_rule_miles).isShown());
    }

    /** Distance ticked on the delivery step but left empty: save asks for the distance and sends no reminder. */
    @Test
    public void aReminderWithItsDistanceTickedButLeftEmptyAsksForIt() throws Exception {
        // Saves one distance rule and names the reminder, so on the delivery step the only gap
        // left is the distance box ticked with no value.
        View form = openReminderFormOfTruck1();
        ((TextView) form.findViewById(R.id.se_reminder_details_service_type)).setText("Oil change");
        ((android.widget.CheckBox) form.findViewById(R.id.se_reminder_miles_label)).setChecked(true);
        ((TextView) form.findViewById(R.id.se_reminder_miles)).setText("5000");
        // A distance rule of 5000 is saved on the details step; the delivery step's own distance
        // box is left empty below.
        form.findViewById(R.id.se_reminder_save_rule).performClick();
        ((TextView) form.findViewById(R.id.se_reminder_details_name)).setText("Truck 1 service");
        form.findViewById(R.id.se_reminder_details_next).performClick();
        idle();
        View delivery = top().requireView();
        android.widget.AutoCompleteTextView recipients = delivery.findViewById(R.id.se_reminder_emails);
        ((android.widget.Filterable) recipients.getAdapter()).getFilter().filter("");
        // Filtering with an empty string makes the recipients adapter load its full list, which is
        // awaited before its first user is picked.
        assertTrue(await(() -> recipients.getAdapter().getCount() > 0));
        recipients.getOnItemClickListener().onItemClick(null, recipients, 0, 0); // the first user offered
        ((android.widget.CheckBox) delivery.findViewById(R.id.se_reminder_delivery_mile_checkbox)).setChecked(true);
        // Counted before save so the check below shows that no reminder was added.
        int before = server.store.all("reminders").size();
        delivery.findViewById(R.id.se_reminder_delivery_save).performClick();
        idle();
        // ShadowToast keeps the latest toast text; String.valueOf turns a missing toast into the
        // text null, so the comparison fails instead of throwing.
        assertEquals("Please enter distance.", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(before, server.store.all("reminders").size());
    }

    /**
     * Checks that the terms show only until accepted: accepting clears the
     * APP_SUBMIT_LEAD_SHOW_EULA preference, and the next tap on the lead tile opens the info
     * screen directly.
     */
    @Test
    public void submitALeadShowsTheTermsOnce_thenTheInfoScreen() throws Exception {
        signIn("SUBMIT_LEAD");
        HomeFragment home = startHome();
        int utilities = titles(home).indexOf(text(R.string.home_item_title_utils));
        home.onItemClick(null, null, utilities, utilities);
        idle();
        HomeFragment hub = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        int lead = titles(hub).indexOf(text(R.string.utility_submit_a_lead));

        hub.onItemClick(null, null, lead, lead);
        idle();
        LeadStartFragment terms = (LeadStartFragment) AppNavigator.getInstance().getTopFragment();
        terms.getView().findViewById(R.id.submit_lead_accept).performClick();
        idle();
        LeadInfoFragment info = (LeadInfoFragment) AppNavigator.getInstance().getTopFragment();
        // Read with a default of true, so the check passes only if accepting stored false, not
        // merely if the key is absent.
        assertFalse(AppPreferences.getInstance().getBoolean("APP_SUBMIT_LEAD_SHOW_EULA", true));
        info.getView().findViewById(R.id.submit_lead_continue).performClick();
        idle();
        assertEquals(LeadDetailsFragment.class, AppNavigator.getInstance().getTopFragment().getClass());

        // Two goBack calls leave the lead screens; the same hub object's handler is then called
        // again for the second tap.
        AppNavigator.getInstance().goBack();
        AppNavigator.getInstance().goBack();
        idle();
        hub.onItemClick(null, null, lead, lead);
        idle();
        assertEquals(LeadInfoFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
    }

    /**
     * With the terms marked as accepted, the lead tile opens on the info screen; submit stays
     * disabled until company, phone and a fleet size above zero are all entered, and only then is
     * one lead sent.
     */
    @Test
    public void aLeadIsSentOnlyOnceCompanyPhoneAndAFleetSizeAreGiven_thenConfirmed() throws Exception {
        signIn("SUBMIT_LEAD");
        // Set before home starts, so the lead tile skips the terms screen.
        AppPreferences.getInstance().putBoolean("APP_SUBMIT_LEAD_SHOW_EULA", false);
        HomeFragment home = startHome();
        int utilities = titles(home).indexOf(text(R.string.home_item_title_utils));
        home.onItemClick(null, null, utilities, utilities);
        idle();
        HomeFragment hub = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        int lead = titles(hub).indexOf(text(R.string.utility_submit_a_lead));
        hub.onItemClick(null, null, lead, lead);
        idle();
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.submit_lead_continue).performClick();
        idle();
        View details = AppNavigator.getInstance().getTopFragment().getView();
        View submit = details.findViewById(R.id.submit_lead);

        ((EditText) details.findViewById(R.id.company_name)).setText("Acme Haulage");
        ((EditText) details.findViewById(R.id.phone_number_text)).setText("555 0100");
        ((EditText) details.findViewById(R.id.vehicle_count)).setText("0");
        // A fleet size of 0 keeps submit disabled even with company and phone filled; 12 enables
        // it.
        assertFalse(submit.isEnabled());
        ((EditText) details.findViewById(R.id.vehicle_count)).setText("12");
        assertTrue(submit.isEnabled());
        submit.performClick();

        // The confirmation screen appears only after FleetServer answered, so a single stored lead
        // with the typed company and count is checked once it shows.
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof LeadConfirmFragment));
        List<JsonObject> leads = server.store.all("leads");
        assertEquals(1, leads.size());
        assertEquals("Acme Haulage", leads.get(0).get("companyName").getAsString());
        assertEquals("12", leads.get(0).get("numberOfVehicles").getAsString());
    }

    /**
     * A fleet size of 20 digits, 12345678901234567890, is larger than Long.MAX_VALUE
     * (9223372036854775807, 19 digits); the lead must still be sent and the confirmation must show
     * ten times the count, $123456789012345678900.
     */
    @Test
    public void aFleetSizeTooLongForALongIsSent_andItsRewardShown() throws Exception {
        // With no preference set the terms screen comes first, so it is accepted before continuing
        // from the info screen.
        openUtility(R.string.utility_submit_a_lead, "SUBMIT_LEAD").requireView().findViewById(R.id.submit_lead_accept).performClick();
        idle();
        top().requireView().findViewById(R.id.submit_lead_continue).performClick();
        idle();
        View details = top().requireView();
        ((EditText) details.findViewById(R.id.company_name)).setText("Acme Haulage");
        ((EditText) details.findViewById(R.id.phone_number_text)).setText("555 0100");
        ((EditText) details.findViewById(R.id.vehicle_count)).setText("12345678901234567890");
        details.findViewById(R.id.submit_lead).performClick();

        assertTrue(await(() -> top() instanceof LeadConfirmFragment));
        assertEquals("$123456789012345678900!", ((TextView) top().requireView().findViewById(R.id.amount)).getText().toString());
    }

    /** The utilities hub that openTrackMe went through. */
    private HomeFragment hub;

    /** Utilities tile, then Track Me, as the user opens it. */
    private TrackMeFragment openTrackMe() throws Exception {
        // The cast holds only if the Track Me tile opened a TrackMeFragment on top.
        return (TrackMeFragment) openUtility(R.string.trackme_title_caps, "TRACKME");
    }

    /** Signed in with the settings, the utilities tile, then the hub's tile of that title; returns the screen it opened. */
    private Fragment openUtility(int title, String... settings) throws Exception {
        // Same as openFromHub with the utilities tile as the hub.
        return openFromHub(R.string.home_item_title_utils, title, settings);
    }

    /** Signed in with the settings, the home tile of a hub (utilities, maintenance), then the hub's tile of that title. */
    private Fragment openFromHub(int hubTitle, int title, String... settings) throws Exception {
        // The given settings are switched on and nothing else, since @Before cleared the settings
        // cache.
        signIn(settings);
        HomeFragment home = startHome();
        int hubTile = titles(home).indexOf(text(hubTitle));
        home.onItemClick(null, null, hubTile, hubTile);
        idle();
        // Kept in the field so tests can tap the hub again or check that back lands on it.
        hub = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        int tile = titles(hub).indexOf(text(title));
        hub.onItemClick(null, null, tile, tile);
        idle();
        return AppNavigator.getInstance().getTopFragment();
    }

    /** Location allowed and switched on, before the screen asks for it. */
    private static void locationOn() {
        // Grants both location permissions and enables the GPS provider on the shadow location
        // manager, so the screen that opens next can get fixes without a permission prompt or a
        // disabled provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The phone's GPS fix. */
    private static void fix(double latitude, double longitude) {
        // Each fix is stamped with the current time so it reads as fresh; idle then delivers it to
        // listeners on the main looper.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        idle();
    }

    /** The map stand-in behind the map view, once the screen has asked for it. */
    private static MapStandIn map(View mapView) throws Exception {
        // The shadow map view holds the map object only once the screen's map request completed,
        // which await waits for.
        ShadowMapView view = Shadow.extract(mapView);
        assertTrue(await(() -> view.map() != null));
        return MapStandIn.of(view.map());
    }

    /** The whole view within the window, as the user sees it. */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect is true when any part of the view shows; also requiring the visible
        // height to equal the full height means no part is clipped above or below, so a 48 px
        // button with 40 px showing fails.
        android.graphics.Rect shown = new android.graphics.Rect();
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight();
    }

    /**
     * Within 1e-5 degrees on each axis, about 1.1 m of latitude, so a marker counts as at a place
     * despite floating-point rounding.
     */
    private static boolean near(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }

    /**
     * Runs on a phone-sized screen so the check that the distance label fits on screen reflects a
     * real phone layout.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void whereDidIParkMarksTheVehicleWhereTheServerLastSawIt_andWalksThePhoneThereStepByStep() throws Exception {
        locationOn();
        Fragment screen = openUtility(R.string.utility_item_title_wzat, "UTILITIES_WHERE_DID_I_PARK");
        MapStandIn map = map(screen.requireView().findViewById(R.id.wzat_mapview));
        LatLng truck = new LatLng(40.7411, -73.9897); // Truck 1, the driver's paired vehicle
        // The vehicle marker comes from where the server last saw Truck 1, before the phone has
        // given any fix.
        assertTrue(await(() -> map.all(Marker.class).stream().anyMatch(m -> near(truck, m.getPosition()))));

        // 0.0086 degrees of latitude north at the same longitude, about 956 m, so the walk the
        // route returns is expected near that.
        fix(40.7497, -73.9897); // about 1 km north of it
        assertTrue(awaitRequest("GET /maps/directions/json"));
        // The label must read 0.6 mi or 950 to 959 m: 956 m is 0.594 mi, which shows rounded to
        // one decimal as 0.6 mi.
        TextView distance = screen.requireView().findViewById(R.id.wherzat_vehicle_distance);
        // The walk the route found, in the user's unit.
        assertTrue(await(() -> distance.getText().toString().matches("0\\.6 mi|95\\d m")));
        assertTrue(onScreen(distance)); // the map leaves it room
        screen.requireView().findViewById(R.id.wzat_get_direction_btn).performClick();

        // Exactly one polyline, the walking route, whose last point must be at the vehicle.
        assertTrue(await(() -> map.all(Polyline.class).size() == 1));
        List<LatLng> route = map.all(Polyline.class).get(0).getPoints();
        assertTrue(near(truck, route.get(route.size() - 1)));
        // The pager holds one page per step of the route, and the route FleetServer returns has a
        // single step.
        androidx.viewpager.widget.ViewPager steps = screen.requireView().findViewById(R.id.wherzat_direction_steps_pager);
        assertEquals(1, steps.getAdapter().getCount()); // "Head south"
    }

    /**
     * Gives the phone a fix at the seeded vehicle's spot, searches for fuel through the keyboard's
     * search action, and expects one marker, the one place whose name matches.
     */
    @Test
    public void findItForwardListsThePlacesNearThePhoneThatMatchTheSearch_andMarksThemOnTheMap() throws Exception {
        locationOn();
        Fragment screen = openUtility(R.string.utility_item_title_fif, "UTILITIES_FIND_IT_FORWARD");
        MapStandIn map = map(screen.requireView().findViewById(R.id.fif_mapview));
        fix(40.7411, -73.9897);
        EditText search = screen.requireView().findViewById(R.id.fif_search);
        search.setText("fuel");
        // onEditorAction with IME_ACTION_SEARCH runs the field's editor-action handling as the
        // keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertTrue(awaitRequest("GET /maps/venues/search"));
        // Main St Fuel, 260 m away; Harbor Gas is not named so.
        assertTrue(await(() -> map.all(Marker.class).size() == 1));
        // The marker's title and place are both checked, so the match is the right venue and not
        // merely one marker.
        assertEquals("Main St Fuel", map.all(Marker.class).get(0).getTitle());
        assertTrue(near(new LatLng(40.7432, -73.9911), map.all(Marker.class).get(0).getPosition()));
    }

    /**
     * Runs at phone size with native graphics so the cancel button's on-screen check uses real
     * sizes.
     */
    @Test
    @Config(qualifiers = PHONE)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the buttons at their real size
    public void roadsideTowFromThePhonesPlace_reachesTheStatusOfTheProviderNearestIt_withItsMarkersOnTheTrackingMap() throws Exception {
        LatLng incident = new LatLng(40.7195, -74.037);
        requestTowFrom(incident);
        // Two minutes on, as the stand-in counts them, the provider has accepted: moved back before the app hears the reply.
        for (int i = 0; i < 200 && server.store.all("roadsideRequests").isEmpty(); i++) {
            // Polls every 50 ms at most 200 times, so up to 10 s of real time, until the request
            // reaches the store.
            Thread.sleep(50);
        }
        JsonObject request = server.store.all("roadsideRequests").get(0);
        // Moves createdAt back by 120,000 ms, two minutes, so by FleetServer's count the provider
        // has already accepted when the app first asks for the status.
        request.addProperty("createdAt", request.get("createdAt").getAsLong() - 120_000);
        // The finally block runs whether the checks pass or fail, so the navigation stack and the
        // status polling never carry into the next test.
        try {
            assertTrue(await(() -> top() instanceof ARSTrackingFragment));
            View tracking = top().requireView();
            TextView status = tracking.findViewById(R.id.ars_tracking_status_widget).findViewById(R.id.ars_tracking_widget_text);
            assertTrue(await(() -> text(R.string.ars_status_accepted).contentEquals(status.getText())));
            assertEquals("Harbor Auto Service", ((TextView) tracking.findViewById(R.id.ars_tracking_company_name)).getText().toString());
            assertEquals("Jo Wrench", ((TextView) tracking.findViewById(R.id.ars_tracking_mechanic_name)).getText().toString());
            assertTrue(onScreen(tracking.findViewById(R.id.ars_tracking_btn_cancel_request)));
            // The map: where help is needed and the repair shop the tow goes to.
            MapStandIn map = map(tracking.findViewById(R.id.ars_tracking_mapview));
            // Exactly two markers: the incident and the repair shop the tow goes to, each matched
            // to its place within near's tolerance.
            assertTrue(await(() -> map.all(Marker.class).size() == 2));
            assertTrue(map.all(Marker.class).stream().anyMatch(m -> near(incident, m.getPosition())));
            assertTrue(map.all(Marker.class).stream().anyMatch(m -> near(new LatLng(40.72, -74.04), m.getPosition())));
        } finally {
            // Pops back to the root so the tracking screen is gone before polling is stopped.
            AppNavigator.getInstance().popToRoot();
            idle();
            // The status poller outlives the screen (it notifies while the user is elsewhere); the app ends it with the request.
            AllStateVolleyRequests.stopServiceUpdates();
        }
    }

    @Test
    public void roadsideRequestIsCancelledWithTheReasonTapped_whileHelpIsFifteenMinutesAway() throws Exception {
        requestTowFrom(new LatLng(40.7195, -74.037));
        try {
            assertTrue(await(() -> top() instanceof ARSTrackingFragment));
            TextView status = top().requireView().findViewById(R.id.ars_tracking_status_widget).findViewById(R.id.ars_tracking_widget_text);
            // Just made, no provider yet and help 15 minutes away: the request may be cancelled, with a reason.
            // NEW JOB shows from the request alone; the ETA comes with the first status, which the cancel button reads.
            TextView eta = top().requireView().findViewById(R.id.ars_tracking_eta_widget).findViewById(R.id.ars_tracking_widget_text);
            // The ETA shows only once the first status is in, so waiting for 15m also means the
            // cancel button has what it reads.
            assertTrue(await(() -> "15m".contentEquals(eta.getText())));
            assertTrue(text(R.string.ars_status_new_job).contentEquals(status.getText()));
            top().requireView().findViewById(R.id.ars_tracking_btn_cancel_request).performClick();
            idle();
            // The cancel prompt is found by one of the reasons it lists; the reasons list is
            // inside that dialog's layout.
            androidx.appcompat.app.AlertDialog prompt = dialogSaying("Wait time too long");
            android.widget.ListView reasons = prompt.findViewById(R.id.ars_cancel_reason_list);
            // The third reason, at position 2, is tapped through the list so its item-click
            // handling and checked state both see it; the stored cancelReason must be that
            // reason's text.
            reasons.performItemClick(reasons.getChildAt(2), 2, 2);
            idle();
            assertTrue(((android.widget.Checkable) reasons.getChildAt(2)).isChecked()); // the tapped reason shows as chosen
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The cancelled message appears only after FleetServer recorded the cancel, so the
            // store is read after it.
            assertTrue(await(() -> dialogSaying(text(R.string.ars_tracking_cancelled_msg)) != null));
            JsonObject request = server.store.all("roadsideRequests").get(0);
            assertEquals("Wait time too long", request.get("cancelReason").getAsString());
            assertTrue(request.has("cancelledAt"));
            // Closing the cancelled message with its neutral button must take the user off the
            // tracking screen.
            dialogSaying(text(R.string.ars_tracking_cancelled_msg)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            assertFalse(top() instanceof ARSTrackingFragment);
        } finally {
            AppNavigator.getInstance().popToRoot();
            idle();
            AllStateVolleyRequests.stopServiceUpdates();
        }
    }

    /** Roadside, tow from the phone's place (incident) to the repair shop nearest it, requested. */
    private void requestTowFrom(LatLng incident) throws Exception {
        // Location is on before the screen opens, and the fix is given once the map exists, so the
        // start screen's single marker lands at the incident.
        locationOn();
        Fragment screen = openUtility(R.string.ars_title, "ROADSIDE_ASSISTANCE");
        MapStandIn start = map(screen.requireView().findViewById(R.id.ars_mapview));
        fix(incident.latitude, incident.longitude);
        assertTrue(await(() -> start.all(Marker.class).size() == 1));
        assertTrue(near(incident, start.all(Marker.class).get(0).getPosition()));
        screen.requireView().findViewById(R.id.ars_car_location_next).performClick();
        assertTrue(await(() -> top() instanceof ARSVehicleInfoFragment));

        // The VIN of the driver's latest pairing fills in; the phone is typed.
        View info = top().requireView();
        EditText vin = ((TextInputLayout) info.findViewById(R.id.ars_vehicle_info_vin)).getEditText();
        // Waits for the VIN field to be filled from the driver's latest pairing before the phone
        // number is typed.
        assertTrue(await(() -> vin.length() > 0));
        ((TextInputLayout) info.findViewById(R.id.ars_vehicle_info_ph_number)).getEditText().setText("5550100123");
        View next = info.findViewById(R.id.ars_vehicle_info_next);
        // Next is clicked twice: the first click validates and tags the button VALIDATED, and only
        // the second moves on to the service type step.
        next.performClick();
        assertTrue(await(() -> "VALIDATED".equals(next.getTag())));
        next.performClick();
        assertTrue(await(() -> top() instanceof ARSServiceTypeFragment));
        ((GridView) top().requireView().findViewById(R.id.service_type_grid)).performItemClick(null, 0, 0); // tow
        // Item 0 of the service type grid is the tow, chosen before the tow start step's next
        // button.
        idle();

        top().requireView().findViewById(R.id.ars_tow_start_next).performClick();
        android.widget.ListView dealers = top().requireView().findViewById(R.id.ars_tow_service_center_list_view);
        // Two repair shops are listed, nearest first; position 0 is picked, and the summary must
        // show its name and address.
        assertTrue(await(() -> dealers.getAdapter() != null && dealers.getAdapter().getCount() == 2));
        dealers.performItemClick(null, 0, 0); // the nearest
        assertTrue(await(() -> top() instanceof ARSAdditionalNotesFragment));
        top().requireView().findViewById(R.id.ars_notes_next).performClick();
        assertTrue(await(() -> top() instanceof ARSRequestSummaryFragment));
        TextView center = top().requireView().findViewById(R.id.ars_summary_service_center);
        assertEquals("Harbor Auto Service, 5 Harbor Rd, Jersey City, NJ 07302", center.getText().toString());

        // Sends the request; callers wait for the tracking screen themselves.
        top().requireView().findViewById(R.id.ars_summary_request_btn).performClick();
    }

    /**
     * The fragment on top of AppNavigator's stack; most steps read their screen from here after
     * idle or await.
     */
    private static Fragment top() {
        return AppNavigator.getInstance().getTopFragment();
    }

    /**
     * Saves two fuel entries with stations chosen through the place picker, then reopens the
     * screen and checks its history lists them beside the seeded one.
     */
    @Test
    public void fuelEntryStationIsPickedOnThePickersMap_andTwoSavedEntriesAreListedInTheHistory() throws Exception {
        Fragment screen = openUtility(R.string.fuel_entry_title, "FUEL_ENTRY_UTILITY");
        // A driver's screen opens on the entry form.
        View form = screen.requireView().findViewById(R.id.fuel_history_data_container_driver);
        // The driver layout's container; its station field being shown proves the driver form
        // opened.
        EditText station = form.findViewById(R.id.fuel_entry_station_name);
        assertTrue(await(station::isShown));
        // Two entries at 3.10 and 3.20 a unit, 10 units each, costing 31.00 and 32.00, the amounts
        // the history check below looks for.
        for (String price : new String[] {"3.10", "3.20"}) {
            // A bare ACTION_UP at time 0 and point (0, 0) is dispatched to the station field,
            // which starts the place picker activity the helper then completes.
            station.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
            chooseWhereThePickersMapRests(screen);
            // The picker hands back the map's unmoved centre, which the field shows as latitude /
            // longitude.
            assertEquals("0.0 / 0.0", station.getText().toString());
            ((EditText) form.findViewById(R.id.fuel_entry_price)).setText(price);
            ((EditText) form.findViewById(R.id.fuel_entry_quantity_filled)).setText("10");
            ((EditText) form.findViewById(R.id.fuel_entry_odometer)).setText("25800");
            form.findViewById(R.id.fuel_entry_save).performClick();
            // Saved: its confirmation's OK clears the form (the sync's job prompt may come over it).
            assertTrue(await(() -> dialogSaying(text(R.string.fuel_entry_submit_success)) != null));
            dialogSaying(text(R.string.fuel_entry_submit_success)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Opened again, its history comes from the server: Truck 1's seeded fill-up and the two saved ($ 31.00, $ 32.00).
        // (The equipment walkthrough, which the hub would show once now that the sync enabled equipment, counts as seen.)
        AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
        // navigateBack leaves the fuel screen for the hub, whose tile is then tapped to open a
        // fresh screen that loads its history from the server.
        AppNavigator.getInstance().navigateBack();
        idle();
        int tile = titles(hub).indexOf(text(R.string.fuel_entry_title));
        hub.onItemClick(null, null, tile, tile);
        idle();
        View again = top().requireView().findViewById(R.id.fuel_history_data_container_driver);
        assertTrue(await(() -> again.findViewById(R.id.fuel_entry_btn_view_history).isShown()));
        again.findViewById(R.id.fuel_entry_btn_view_history).performClick();
        idle();
        androidx.recyclerview.widget.RecyclerView groups = again.findViewById(R.id.fuel_history_list_view);
        // All three fill-ups fall in one group; tapping its header expands the list of entries.
        assertTrue(await(() -> groups.getChildCount() == 1));
        groups.getChildAt(0).findViewById(R.id.fuel_history_group_view).performClick();
        idle();
        android.widget.ListView entries = groups.getChildAt(0).findViewById(R.id.fuel_history_group_expanded_list);
        // Three entries: the seeded fill-up plus the two saved here.
        assertTrue(await(() -> entries.getAdapter() != null && entries.getAdapter().getCount() == 3));
        for (String cost : new String[] {"$ 31.00", "$ 32.00"}) {
            boolean listed = false;
            // Each cost is searched in all three rows, since the order of entries inside the group
            // is not checked.
            for (int i = 0; i < 3; i++) {
                listed |= com.evvivan.smartfleet.AppSession.findText(entries.getAdapter().getView(i, null, entries), cost) != null;
            }
            assertTrue(cost, listed);
        }
    }

    /** The dialog showing that text, or null. */
    private static androidx.appcompat.app.AlertDialog dialogSaying(String text) {
        // Scans every dialog shown so far, skips dismissed ones, and returns the first showing one
        // whose window holds the text; the cast expects an AppCompat alert dialog.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && com.evvivan.smartfleet.AppSession.findText(d.getWindow().getDecorView(), text) != null) {
                return (androidx.appcompat.app.AlertDialog) d;
            }
        }
        return null;
    }

    /** The place picker the screen started: where its map rests unmoved (0.0 / 0.0) is chosen and handed back to the screen. */
    private static void chooseWhereThePickersMapRests(Fragment screen) throws Exception {
        // getNextStartedActivity removes the intent from the activity's queue as it returns it, so
        // each call handles exactly one picker launch.
        android.content.Intent started = shadowOf(screen.requireActivity()).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity> controller =
                org.robolectric.Robolectric.buildActivity(com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity.class, started).setup();
        com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity picker = controller.get();
        TextView picked = picker.findViewById(R.id.placepicker_address_text);
        // The picker's address shows the unmoved map's centre as latitude / longitude, 0.0 / 0.0,
        // once it has read the map.
        assertTrue(await(() -> "0.0 / 0.0".contentEquals(picked.getText())));
        picker.findViewById(R.id.placepicker_choose_button).performClick();
        // The picker's result code and intent are delivered to the app's activity as the answer to
        // the intent it started, so the screen's result handling fills its field.
        shadowOf(screen.requireActivity()).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picker is paused, stopped and destroyed in that order, as a finished activity goes.
        controller.pause().stop().destroy(); // finished, it goes, and the app's screen is on top again
        idle();
    }

    /**
     * Schedule service as the driver books it: Truck 1 from the picker (the steps name it by its device), its
     * trouble code, the recommended services, the nearest location on the map, the first open slot, his contact;
     * the appointment is stored and listed.
     */
    @Test
    public void scheduleServiceForThePickedVehicle_listsItsCode_marksTheLocations_andBooksAnOpenSlot() throws Exception {
        // Signs in through the session helper with the driver's credentials, and only the
        // appointment settings to create, view and use appointments switched on.
        com.evvivan.smartfleet.AppSession.signIn("driver@demo.test", "Driver#2024", "SERVICE_APPOINTMENT", "SERVICE_APPOINTMENT_CREATE", "SERVICE_APPOINTMENT_VIEW");
        HomeFragment home = startHome();
        int maintenance = titles(home).indexOf(text(R.string.se_title));
        home.onItemClick(null, null, maintenance, maintenance);
        idle();
        HomeFragment menu = (HomeFragment) top();
        int schedule = titles(menu).indexOf(text(R.string.schedule_service_title));
        menu.onItemClick(null, null, schedule, schedule);
        idle();
        android.widget.AutoCompleteTextView vehicle = top().requireView().findViewById(R.id.vs_vehicle_name);
        assertTrue(await(() -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0));
        android.widget.ListView dropDown = new android.widget.ListView(vehicle.getContext());
        dropDown.setAdapter(vehicle.getAdapter());
        // Truck 1's position in the picker list is found by name; if it is not listed, truck stays
        // -1.
        int truck = -1;
        // Every row is compared, so if the name occurs more than once the last match is used.
        for (int i = 0; i < dropDown.getCount(); i++) {
            if ("Truck 1".equals(((com.evvivan.smartfleet.dbobjects.Trackee) dropDown.getItemAtPosition(i)).getName())) {
                truck = i;
            }
        }
        vehicle.getOnItemClickListener().onItemClick(dropDown, null, truck, truck);
        idle();

        android.widget.ListView codes = top().requireView().findViewById(R.id.ss_selected_vehicle_dtc_listview);
        // The vehicle has exactly one trouble code, P0420, shown in the first row.
        assertTrue(await(() -> codes.getAdapter() != null && codes.getAdapter().getCount() == 1));
        assertTrue(com.evvivan.smartfleet.AppSession.findText(codes.getAdapter().getView(0, null, codes), "P0420") != null);
        top().requireView().findViewById(R.id.ss_selected_vehicle_next_btn).performClick();
        idle();
        View services = top().requireView();
        assertTrue(await(() -> ((android.widget.ListView) services.findViewById(R.id.ss_recommended_services_list)).getCount() > 0));
        // Selects all recommended services, so the booking includes them; the appointment's
        // details later list Oil change among them.
        services.findViewById(R.id.ss_recommended_service_select_all).performClick();
        services.findViewById(R.id.ss_select_service_next_btn).performClick();
        idle();

        ScheduleServiceLocationsFragment step = (ScheduleServiceLocationsFragment) top();
        MapStandIn map = map(step.requireView().findViewById(R.id.ss_nearest_loc_mapview));
        assertTrue(await(() -> map.all(Marker.class).size() == 2));
        // Two markers, one per nearby service location, listed with distances in miles: 434 m is
        // 0.27 mi, shown as 0.3 mi; 4844 m is 3.01 mi, shown as 3 mi.
        android.widget.ListView list = step.requireView().findViewById(R.id.ss_nearest_loc_listview);
        // Each at its distance from Truck 1 (434 m and 4844 m).
        assertTrue(com.evvivan.smartfleet.AppSession.findText(list.getAdapter().getView(0, null, list), "0.3 mi away") != null);
        assertTrue(com.evvivan.smartfleet.AppSession.findText(list.getAdapter().getView(1, null, list), "3 mi away") != null);
        list.performItemClick(null, 0, 0); // the nearest: Main St Auto Care
        step.requireView().findViewById(R.id.ss_nearest_loc_next_btn).performClick();
        // Truck 1's weight is not known: the prompt offers to go on.
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until a screen other than the location step is on top and its slot layout has at
        // least one slot, whose first child is then tapped.
        assertTrue(await(() -> top() != step && top().getView() != null
                && ((android.view.ViewGroup) top().requireView().findViewById(R.id.ss_time_slots_layout)).getChildCount() > 0));
        View dateStep = top().requireView();
        ((android.view.ViewGroup) dateStep.findViewById(R.id.ss_time_slots_layout)).getChildAt(0).performClick();
        dateStep.findViewById(R.id.ss_selected_date_next_btn).performClick();
        idle();
        top().requireView().findViewById(R.id.ss_contact_details_next_btn).performClick();

        assertTrue(await(() -> top() instanceof com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceSuccessFragment));
        List<JsonObject> booked = server.store.all("appointments");
        // Exactly one appointment, at location 2701 for vehicle 201, the location and vehicle
        // picked above.
        assertEquals(1, booked.size());
        assertEquals("2701", booked.get(0).get("locationId").getAsString());
        assertEquals("201", booked.get(0).get("vehicleId").getAsString());
        top().requireView().findViewById(R.id.ss_success_done_btn).performClick();
        idle();
        // Done leads back to the maintenance menu, so the top fragment is read again as that menu
        // before its appointments tile is tapped.
        menu = (HomeFragment) top();
        int appointments = titles(menu).indexOf(text(R.string.service_appointments_title));
        menu.onItemClick(null, null, appointments, appointments);
        idle();
        android.widget.ListView rows = top().requireView().findViewById(R.id.ss_history_list_view);
        assertTrue(await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1));
        // its details list the services booked
        ((com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ServiceAppointmentHistoryFragment) top())
                .openDetails((com.evvivan.smartfleet.dbobjects.ServiceAppointment) rows.getAdapter().getItem(0)); // a row's tap
        idle();
        // The services list, its adapter and its first row are all checked inside one condition,
        // since each can arrive after the details screen opens.
        assertTrue(await(() -> {
            android.widget.ListView shown = top().requireView().findViewById(R.id.ss_service_detail_services_listview);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() > 0
                    && com.evvivan.smartfleet.AppSession.findText(shown.getAdapter().getView(0, null, shown), "Oil change") != null;
        }));
        // A tap on the Service center tab moves to its page, and a tap on Service details back again.
        View tabs = top().requireView().findViewById(R.id.ss_history_detail_sliding_tabs);
        androidx.viewpager2.widget.ViewPager2 pages = top().requireView().findViewById(R.id.ss_history_detail_viewpager);
        TextView details = (TextView) com.evvivan.smartfleet.AppSession.findText(tabs, "Service details");
        TextView center = (TextView) com.evvivan.smartfleet.AppSession.findText(tabs, "Service center");
        // The details tab's text colour while it is the chosen tab, used to check that the tapped
        // tab takes it over.
        int chosen = details.getCurrentTextColor();
        ((View) center.getParent()).performClick();
        // Waits for page 1 and an idle scroll state, since the pager animates to the page before
        // it settles.
        assertTrue(await(() -> pages.getCurrentItem() == 1 && pages.getScrollState() == androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_IDLE));
        // the mark moves with the tap: the tapped tab reads in the chosen colour, the other not
        assertEquals(chosen, center.getCurrentTextColor());
        assertTrue(chosen != details.getCurrentTextColor());
        ((View) com.evvivan.smartfleet.AppSession.findText(tabs, "Service details").getParent()).performClick();
        assertTrue(await(() -> pages.getCurrentItem() == 0 && pages.getScrollState() == androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_IDLE));
    }

    /**
     * Picks a destination on the picker's map, presses next, and checks that FleetServer holds one
     * link for the signed-in user and that the flipper moved to its second card.
     */
    @Test
    public void trackMeShowsTheDestinationPickedOnThePickersMap_createsALiveLinkOnTheServer_andTurnsToTheSharingCard() throws Exception {
        TrackMeFragment screen = openTrackMe();
        ViewFlipper cards = (ViewFlipper) screen.getView().findViewById(R.id.track_me_final_card).getParent();
        // The flipper starts on its first card, the destination form.
        assertEquals(0, cards.getDisplayedChild());
        // A destination picked by moving the picker's map shows in the address field.
        TextView address = screen.getView().findViewById(R.id.track_me_address_text);
        address.performClick();
        chooseWhereThePickersMapRests(screen);
        assertEquals("0.0 / 0.0", address.getText().toString());

        screen.getView().findViewById(R.id.track_me_next_btn).performClick();

        // The second card shows after FleetServer created the link, stored under the user id that
        // signIn set.
        assertTrue(await(() -> cards.getDisplayedChild() == 1));
        List<JsonObject> links = server.store.all("trackMeLinks");
        assertEquals(1, links.size());
        assertEquals("u-102", links.get(0).get("userId").getAsString());
    }

    /**
     * Turns TRACKME off after the screen opened, so the check happens at next rather than at the
     * tile; the alert's OK must return to the hub without a link being made.
     */
    @Test
    public void trackMeTurnedOffWhileTheScreenIsOpenCreatesNoLink_andOkLeavesTheScreen() throws Exception {
        TrackMeFragment screen = openTrackMe();
        AppSettings.getInstance().setBoolean("TRACKME", false);

        screen.getView().findViewById(R.id.track_me_next_btn).performClick();
        idle();

        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The hub saved by openFromHub must be the top fragment again after OK.
        assertEquals(hub, AppNavigator.getInstance().getTopFragment());
        assertTrue(server.store.all("trackMeLinks").isEmpty());
    }

    @Test
    public void backOnTheDriversFuelEntryFormLeavesForTheUtilities() throws Exception {
        Fragment screen = openUtility(R.string.fuel_entry_title, "FUEL_ENTRY_UTILITY");
        assertTrue(await(screen.requireView().findViewById(R.id.fuel_history_data_container_driver)::isShown));

        // onBackPressed on the activity is the system back, not AppNavigator's own back, and it
        // must still return to the hub.
        screen.requireActivity().onBackPressed();
        idle();
        assertEquals(hub, AppNavigator.getInstance().getTopFragment());
    }

    /**
     * Covers installation: an unknown serial is reported not found, a dongle serial on no vehicle
     * opens its install details, and an asset tracker is installed onto the asset with the typed
     * number, sent with the phone's position.
     */
    @Test
    public void installationLooksTheSerialUp_anUnknownOneIsNotFound_aDongleOnNoVehicleOpensItsDetails_anAssetTrackerGoesOnTheAssetOfTheTypedNumber() throws Exception {
        signIn("INSTALLATION_SELF_INSTALL");
        // Set after signIn as a string value, since signIn switches on boolean settings only.
        AppSettings.getInstance().setString("device.types.for.installation", "3"); // OBD dongles and asset trackers, as the seed's customer has it
        HomeFragment home = startHome();
        int utilities = titles(home).indexOf(text(R.string.home_item_title_utils));
        home.onItemClick(null, null, utilities, utilities);
        idle();
        hub = (HomeFragment) AppNavigator.getInstance().getTopFragment();
        int install = titles(hub).indexOf(text(R.string.installation_title));
        hub.onItemClick(null, null, install, install);
        idle();
        // The device-type screen's root view is itself the ListView of types.
        android.widget.ListView types = (android.widget.ListView) AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(await(() -> types.getAdapter().getCount() > 0));
        types.performItemClick(null, 0, 0);
        idle();
        View serial = AppNavigator.getInstance().getTopFragment().getView();

        ((EditText) serial.findViewById(R.id.install_obd_serial_text)).setText("OBD-009999");
        serial.findViewById(R.id.install_obd_continue).performClick();
        // The unknown serial OBD-009999 must bring up the not-found dialog, which is dismissed
        // before the next serial is typed into the same field.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && com.evvivan.smartfleet.AppSession.findText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), text(R.string.obd_installation_serial_not_found)) != null));
        ShadowDialog.getLatestDialog().dismiss();

        // OBD-007003 is on no vehicle yet: its install details open, their fuel type left at the first.
        ((EditText) serial.findViewById(R.id.install_obd_serial_text)).setText("OBD-007003");
        serial.findViewById(R.id.install_obd_continue).performClick();
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment()
                instanceof com.evvivan.smartfleet.ui.fragments.utilities.installation.obd.ObdInstallInfoFragment));

        // Back to the device types: the battery asset tracker AST-9002 onto the asset numbered GEN-01, as typed.
        AppNavigator.getInstance().popBackStackTo(com.evvivan.smartfleet.ui.fragments.utilities.installation.DeviceSelectionFragment.class.getName());
        idle();
        ((android.widget.ListView) AppNavigator.getInstance().getTopFragment().getView()).performItemClick(null, 3, 3);
        idle();
        View asset = AppNavigator.getInstance().getTopFragment().getView();
        ((EditText) asset.findViewById(R.id.self_install_serial_text)).setText("AST-9002");
        ((EditText) asset.findViewById(R.id.self_install_asset_text)).setText("GEN-01");
        asset.findViewById(R.id.self_install_btn_submit).performClick();
        idle();
        // Location is switched on only after submit, so the installation waits for a position
        // before it is sent.
        locationOn();
        // Clicks OK on every showing dialog that holds the confirmation text, since another dialog
        // may be shown over it.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) { // the confirmation (a job prompt of the sync may be over it)
            if (d.isShowing() && com.evvivan.smartfleet.AppSession.findText(d.getWindow().getDecorView(), text(R.string.self_install_submit_cnfm_msg)) != null) {
                ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        // The request waits for the phone's position, which it sends with the installation.
        assertTrue(await(() -> {
            // A fix is simulated on each poll until the asset shows the new device, since the
            // installation is sent only with the phone's position.
            fix(40.7306, -73.9866);
            // Asset GEN-01 must now point to device 505, and the tracker AST-9002 to vehicle 251,
            // the ids FleetServer assigns them.
            return "505".equals(server.store.find("assets", "assetno", "GEN-01").get("deviceId").getAsString());
        }));
        assertEquals("251", server.store.find("devices", "serialNum", "AST-9002").get("vehicleId").getAsString());
        assertEquals("AST-9002", server.store.find("assets", "assetno", "GEN-01").get("deviceName").getAsString());
    }

    private void signIn(String... settings) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", "test");
        body.addProperty("jwtRequired", true);
        body.addProperty("userName", "driver@demo.test");
        body.addProperty("password", "Driver#2024");
        // The reply's data object holds token_type and access_token, saved as the token type and
        // token the app sends on later requests.
        JsonObject data = JsonParser.parseString(post("auth/oauth2/login/oauthtoken?fromMobile=true&loginType=1", body.toString()))
                .getAsJsonObject().getAsJsonObject("data");
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putString("userTokenType", data.get("token_type").getAsString());
        prefs.putString("userToken", data.get("access_token").getAsString());
        prefs.putString("userName", "driver@demo.test");
        prefs.putBoolean("IS_USER_INFO_DOWNLOADED", true);
        prefs.putBoolean("APP_IS_USER_CONFIRMED", true);
        prefs.putBoolean("APP_IS_FLEET_SUBSCRIBED", true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        UserRecord record = new UserRecord();
        record.userName = "driver@demo.test";
        record.userId = "u-102";
        record.userType = 4;
        record.firstName = "Dana";
        UserManager.setCurrentUser(record);
        // Each name passed is set to true; an empty list leaves every setting off.
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    /**
     * Reads each adapter item's NavItem title in grid order, so indexOf on the result is the
     * position to pass to onItemClick.
     */
    private static List<String> titles(HomeFragment home) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = ((GridView) home.getView().findViewById(R.id.home_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((NavItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Resolves a string resource through the app context, so comparisons use the text the screen
     * shows.
     */
    private static String text(int res) {
        return BaseApplication.getAppContext().getString(res);
    }

    /** Runs the main looper with its clock moving (the screens post delayed steps); false after 20 s. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each of at most 100 rounds advances the main looper's clock by 100 ms, running every
        // task that falls due, checks the condition, then sleeps 100 ms of real time for work
        // elsewhere to finish; all 100 rounds add up to 10 s of looper time and about 10 s of
        // sleep.
        for (int i = 0; i < 100; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Back from a service history entry's details, the history listens for connectivity once, and not at all once left. */
    @Test
    public void serviceHistoryListensForConnectivityOnce_andNoLongerOnceLeft() throws Exception {
        // Opening an entry's details and going back must leave the history registered with the
        // connectivity receiver exactly once, and leaving the history must remove it.
        Fragment history = openFirstServiceHistoryEntry();
        AppNavigator.getInstance().goBack();
        idle();
        // Counted by identity, so a second registration on return would make the count 2.
        assertEquals(1, connectivityListeners().stream().filter(listener -> listener == history).count());
        AppNavigator.getInstance().goBack();
        idle();
        assertFalse(connectivityListeners().contains(history));
    }

    /** The service history from the maintenance hub, its first entry's details opened over it; returns the history screen. */
    private Fragment openFirstServiceHistoryEntry() throws Exception {
        // With SERVICE_ENTRY and SERVICE_ENTRY_VIEW set, the maintenance menu offers the history
        // tile, which is opened here.
        openFromHub(R.string.se_title, R.string.se_history, "SERVICE_ENTRY", "SERVICE_ENTRY_VIEW");
        android.widget.ExpandableListView list = top().requireView().findViewById(R.id.se_service_history_list);
        assertTrue(await(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0));
        // The first group is expanded so its entries load, and their count is awaited before the
        // first one is opened.
        list.expandGroup(0);
        assertTrue(await(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0));
        Fragment history = top();
        ((android.widget.ExpandableListView.OnChildClickListener) history).onChildClick(list, null, 0, 0, 0);
        idle();
        return history;
    }

    private static List<?> connectivityListeners() throws Exception {
        // Reads the receiver singleton's private listeners list by reflection; getDeclaredField
        // throws if no field of that name exists.
        java.lang.reflect.Field listeners = com.evvivan.smartfleet.receivers.ConnectivityReceiver.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (List<?>) listeners.get(com.evvivan.smartfleet.receivers.ConnectivityReceiver.getInstance());
    }
}
