package com.evvivan.smartfleet.ui.fragments.admin;

import static com.evvivan.smartfleet.AppSession.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.ui.fragments.admin.common.FleetCredentialsValidator;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverListFragment;
import com.evvivan.smartfleet.ui.fragments.admin.users.UserListFragment;
import com.evvivan.smartfleet.ui.fragments.admin.vehicles.VehicleListFragment;
import com.evvivan.smartfleet.ui.fragments.breadcrumb.BreadcrumbFragment;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.settings.CropFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.canhub.cropper.BitmapUtils;
import com.canhub.cropper.CropImageView;

import fleetserver.FleetServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The admin jobs as an admin reaches them: a session stored as a login stores it (token from the
 * back-end stand-in), BaseActivity started to the home tiles, the Admin tile, then the job's tile;
 * each list shows the server's records; an asset is created through the screens and pickers. Then the rules
 * the create forms rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    private FleetServer server;
    /** The app's activity as openAdminTile started it. */
    private ActivityController<BaseActivity> app;

    /** Started before the app is, so the app's communication service reads this server's URLs. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The device's HTTP stack (as ProfileSettingsTest): the JVM's handler refuses PATCH (the vehicle save).
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // set by an earlier test class of this JVM
        }
        FleetServer.shared();
    }

    private final TimeZone zone = TimeZone.getDefault();
    private final DateTimeZone jodaZone = DateTimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    /** The device's zone is New York's, west of UTC (restored after the test). */
    private void deviceInNewYork() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"));
    }

    @Before
    public void resetServer() throws Exception {
        AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
        // FileProvider keeps the folders of the first test's app (each test's app has its own)
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /**
     * Assets: the list shows the server's assets; a new one is named, typed, given the free tracker and
     * a group through the pickers, saved to the server, and the list shows it.
     */
    @Test
    public void assetCreatedThroughThePickersJoinsTheList() throws Exception {
        openAdminTile(R.string.assets);
        assertTrue(server.received().toString(), await(() -> rows(R.id.asset_list_view).contains("Generator A")));
        click(R.id.asset_list_btn_create);
        type(R.id.create_asset_name, "Pump 7");
        click(R.id.create_asset_action_btn);
        type(R.id.create_asset_info_type, "Pump");
        click(R.id.create_asset_action_btn);
        click(R.id.create_asset_device_obd);
        pick("AST-9002");
        pick("Demo Fleet");
        click(R.id.create_asset_action_btn);
        click(R.id.create_asset_action_btn);

        assertTrue(dialogText(), await(() -> server.store.find("assets", "name", "Pump 7") != null));
        JsonObject asset = server.store.find("assets", "name", "Pump 7");
        assertEquals("505", asset.get("deviceId").getAsString());
        assertEquals("301", asset.get("groupId").getAsString());
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.create_asset_success_msg))));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(rows(R.id.asset_list_view), await(() -> rows(R.id.asset_list_view).contains("Pump 7")));
    }

    /**
     * The back button on an asset opened for editing and left unchanged leaves it for the list; on the
     * asset form with a typed name it asks before the draft goes; OK leaves for the list.
     */
    @Test
    public void backOnTheAssetFormAsksBeforeDroppingTheTypedName() throws Exception {
        openAdminTile(R.string.assets);
        assertTrue(server.received().toString(), await(() -> rows(R.id.asset_list_view).contains("Generator A")));
        tapRow(R.id.asset_list_view, "Generator A");
        click(R.id.asset_edit_btn);
        AppNavigator.getInstance().getCurrentActivity().onBackPressed();
        settle();
        assertTrue(dialogText() + top(), view(R.id.asset_list_view).isShown());
        click(R.id.asset_list_btn_create);
        type(R.id.create_asset_name, "Pump 9");

        AppNavigator.getInstance().getCurrentActivity().onBackPressed();
        assertTrue(dialogText(), ShadowDialog.getLatestDialog().isShowing() && dialogText().contains(text(R.string.edit_vehicle_discard_changes)));
        assertTrue(view(R.id.create_asset_name).isShown());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(String.valueOf(top()), await(() -> view(R.id.asset_list_view) != null && view(R.id.asset_list_view).isShown()));
    }

    /** Asset view, edit (renamed, saved to the server) and delete from its screen. */
    @Test
    public void assetRenamedThenDeleted() throws Exception {
        openAdminTile(R.string.assets);
        assertTrue(await(() -> rows(R.id.asset_list_view).contains("Generator A")));
        tapRow(R.id.asset_list_view, "Generator A");
        click(R.id.asset_edit_btn);
        type(R.id.asset_edit_name, "Generator B");
        click(R.id.asset_edit_save_btn);

        JsonObject asset = server.store.find("assets", "trackeeId", "251");
        assertTrue(dialogText() + server.received(), await(() -> "Generator B".equals(asset.get("name").getAsString())));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.edit_asset_update_success_msg))));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(rows(R.id.asset_list_view) + top() + server.received(), await(() -> rows(R.id.asset_list_view).contains("Generator B")));
        tapRow(R.id.asset_list_view, "Generator B");
        click(R.id.asset_delete_btn);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(dialogText(), await(() -> asset.get("deletedTrackee").getAsBoolean()));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.delete_asset_success))));
        answerDialog();
        reopenAfterNextSync(R.string.assets, "v3/assets");
        assertTrue(rows(R.id.asset_list_view), await(() -> texts(view(R.id.asset_list_no_data_view)).contains(text(R.string.asset_list_no_asset_msg))));
    }

    /** The asset name rule: words joined by single spaces; two spaces keep the pager on its page with the error. */
    @Test
    public void assetNameWithDoubleSpaceIsRefused() throws Exception {
        openAdminTile(R.string.assets);
        click(R.id.asset_list_btn_create);
        type(R.id.create_asset_name, "Pump 8");
        click(R.id.create_asset_action_btn);
        click(R.id.create_asset_name_edit);
        type(R.id.create_asset_name, "Pump  8");
        type(R.id.create_asset_info_type, "Pump");
        click(R.id.create_asset_action_btn);

        assertTrue(dialogText(), dialogText().contains(text(R.string.edit_asset_mandatory_error_id_space)));
        assertTrue(view(R.id.create_asset_info_type).isShown());
    }

    /**
     * Groups: the list shows the server's groups; a new one gets its admin, parent and config through
     * the pickers, is saved, a user is associated on the success screen, and the list shows it.
     */
    @Test
    public void groupCreatedThroughThePickersJoinsTheList() throws Exception {
        addUserLee();
        openAdminTile(R.string.admin_groups_title);
        assertTrue(server.received().toString(), await(() -> rows(R.id.group_list_view).contains("North Depot")));
        click(R.id.group_list_btn_create);
        type(R.id.create_group_name, "South Yard");
        click(R.id.create_group_action_btn);
        click(R.id.create_group_admin_edit);
        pick("Alex");
        pick("Demo Fleet");
        pick("Standard");
        click(R.id.create_group_action_btn);

        assertTrue(dialogText(), await(() -> server.store.find("groups", "name", "South Yard") != null));
        JsonObject group = server.store.find("groups", "name", "South Yard");
        assertEquals("301", group.get("parentId").getAsString());
        assertEquals("401", group.get("configId").getAsString());
        assertTrue(await(() -> AppNavigator.getInstance().getCurrentActivity().findViewById(R.id.group_create_success_select_users_btn) != null));
        click(R.id.group_create_success_select_users_btn);
        pick("Lee");
        click(R.id.group_create_success_finish_btn);
        assertTrue(dialogText(), await(() -> group.getAsJsonArray("adminUsers").size() == 2));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(rows(R.id.group_list_view), await(() -> rows(R.id.group_list_view).contains("South Yard")));
    }

    /** Group view, edit (renamed, a PATCH) and delete from its screen. */
    @Test
    public void groupRenamedThenDeleted() throws Exception {
        openAdminTile(R.string.admin_groups_title);
        assertTrue(await(() -> rows(R.id.group_list_view).contains("North Depot")));
        // The name is drawn on a background the group's colour tints (white on white without it).
        AdapterView<?> list = (AdapterView<?>) view(R.id.group_list_view);
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.admin_group_item_grp_name).getBackground());
        tapRow(R.id.group_list_view, "North Depot");
        click(R.id.group_edit_btn);
        type(R.id.group_edit_name, "North Yard");
        click(R.id.group_edit_save_btn);

        JsonObject group = server.store.find("groups", "groupId", "302");
        assertTrue(dialogText() + server.received(), await(() -> "North Yard".equals(group.get("name").getAsString())));
        answerDialog();
        assertTrue(rows(R.id.group_list_view), await(() -> rows(R.id.group_list_view).contains("North Yard")));
        tapRow(R.id.group_list_view, "North Yard");
        click(R.id.group_delete_btn);
        answerDialog();
        assertTrue(dialogText(), await(() -> server.store.find("groups", "groupId", "302") == null));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.delete_group_success))));
    }

    /** A group name under three characters is refused on the first create step. */
    @Test
    public void shortGroupNameIsRefused() throws Exception {
        openAdminTile(R.string.admin_groups_title);
        click(R.id.group_list_btn_create);
        type(R.id.create_group_name, " ab ");
        click(R.id.create_group_action_btn);

        assertTrue(dialogText(), dialogText().contains(text(R.string.edit_group_error_group_name_length)));
        assertTrue(view(R.id.create_group_name).isShown());
    }

    /** User view, edit (first name, a PATCH) and delete from its screen. */
    @Test
    public void userRenamedThenDeleted() throws Exception {
        JsonObject user = addUserLee();
        openAdminTile(R.string.admin_users_title);
        assertTrue(await(() -> rows(R.id.user_list_view).contains("Lee")));
        tapRow(R.id.user_list_view, "Lee");
        click(R.id.user_edit_btn);
        type(R.id.user_first_name, "Leo");
        click(R.id.user_edit_save_btn);

        assertTrue(dialogText() + server.received(), await(() -> "Leo".equals(user.get("firstName").getAsString())));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.edit_user_update_success_msg))));
        answerDialog();
        assertTrue(rows(R.id.user_list_view), await(() -> rows(R.id.user_list_view).contains("Leo")));
        tapRow(R.id.user_list_view, "Leo");
        click(R.id.user_delete_btn);
        answerDialog();
        assertTrue(dialogText(), await(() -> server.store.find("users", "id", "104") == null));
    }

    /** User create: name, then role, group, time zone, username, email and password on the work page. */
    @Test
    public void userCreatedThroughThePages() throws Exception {
        openAdminTile(R.string.admin_users_title);
        click(R.id.user_list_btn_create);
        type(R.id.create_user_first_name, "Pat");
        type(R.id.create_user_last_name, "Page");
        click(R.id.create_user_action_btn);
        click(R.id.create_user_action_btn);
        click(R.id.create_user_work_role);
        pick("Fleet Admin");
        click(R.id.create_user_work_group);
        assertTrue(await(() -> dialogText().contains("Demo Fleet")));
        Dialog groups = ShadowDialog.getLatestDialog();
        ((View) AppSession.findText(groups.getWindow().getDecorView(), "Demo Fleet").getParent()).findViewById(R.id.group_tv_checkbox).performClick();
        groups.findViewById(R.id.admin_group_selection_btn_done).performClick();
        settle();
        // The app opens the time zone picker itself once groups are chosen.
        pick("Central Time");
        type(R.id.create_user_work_username, "pat.page");
        type(R.id.create_user_basic_user_email, "pat@demo.test");
        type(R.id.create_user_work_password, "Page2024x");
        type(R.id.create_user_work_confirm_password, "Page2024x");
        click(R.id.create_user_action_btn);

        assertTrue(dialogText() + server.received(), await(() -> server.store.find("users", "userName", "pat.page") != null));
        JsonObject pat = server.store.find("users", "userName", "pat.page");
        assertEquals("11", pat.get("roleId").getAsString());
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.create_user_update_success_msg))));
        answerDialog();
        assertTrue(rows(R.id.user_list_view) + top(), await(() -> top() instanceof UserListFragment && rows(R.id.user_list_view).contains("Pat")));
        // the new user is edited as a seed user is (its group read back)
        tapRow(R.id.user_list_view, "Pat");
        // created as the type "User", it is viewed as one
        assertTrue(await(() -> {
            TextView type = AppNavigator.getInstance().getCurrentActivity().findViewById(R.id.edit_user_basic_user_type);
            return type != null && "User".equals(type.getText().toString());
        }));
        click(R.id.user_edit_btn);
        type(R.id.user_first_name, "Pam");
        click(R.id.user_edit_save_btn);
        assertTrue(dialogText() + server.received(), await(() -> "Pam".equals(pat.get("firstName").getAsString())));
    }

    /** An installer created by an admin whose role lacks the roles view: the work page says the installer role is not available. */
    @Test
    public void installerWithoutTheRolesViewIsToldTheRoleIsMissing() throws Exception {
        newUserNamed("Ian", "Hale");
        AppSettings.getInstance().setBoolean("ROLES_VIEW", false);
        click(R.id.create_user_basic_user_type_installer);
        click(R.id.create_user_action_btn);
        String shown = texts(view(R.id.create_user_work_empty_view));
        assertTrue(shown, shown.contains(text(R.string.create_user_fetch_installer_role_error)));
    }

    /** A role picked for a user, then the type switched to installer: the work page sets the customer's installer role. */
    @Test
    public void installerTypeChosenAfterARoleWasPickedGetsTheInstallerRole() throws Exception {
        JsonObject installer = JsonParser.parseString(
                "{roleId: '14', name: 'Installer Role', roleTemplateId: 13, defaultRole: true, userTypeId: 6}").getAsJsonObject();
        server.store.add("roles", installer);
        newUserNamed("Ian", "Hale");
        click(R.id.create_user_action_btn);
        click(R.id.create_user_work_role);
        pick("Fleet Admin");
        AppNavigator.getInstance().getCurrentActivity().onBackPressed();
        settle();
        click(R.id.create_user_basic_user_type_installer);
        click(R.id.create_user_action_btn);
        TextView role = (TextView) view(R.id.create_user_work_role);
        assertTrue(role.getText() + "\n" + texts(view(R.id.create_user_work_empty_view)),
                await(() -> role.isShown() && "Installer Role".contentEquals(role.getText())));
    }

    /** The device turned while the group sheet of the new user's work page is open: the form comes back with the typed name. */
    @Test
    public void userWorkPageTurnedWithTheGroupSheetOpen() throws Exception {
        newUserNamed("Pat", "Page");
        click(R.id.create_user_action_btn);
        click(R.id.create_user_work_group);
        assertTrue(await(() -> dialogText().contains("Demo Fleet")));
        Configuration turned = new Configuration(app.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.configurationChange(turned);
        settle();
        assertTrue(String.valueOf(top()), texts(top().getView()).contains("Pat Page"));
    }

    /** Users: the list shows the server's users; typed search text goes to the server, which sends back the matches. */
    @Test
    public void usersListSearchedOnTheServer() throws Exception {
        addUserLee();
        openAdminTile(R.string.admin_users_title);
        assertTrue(server.received().toString(), await(() -> rows(R.id.user_list_view).contains("Alex")));
        type(R.id.user_list_search_edit_text, "Lee");

        assertTrue(rows(R.id.user_list_view), await(() -> !rows(R.id.user_list_view).contains("Alex") && rows(R.id.user_list_view).contains("Lee")));
        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.contains("\"searchstring\":\"Lee\"")));
    }

    /** Users paging: the list holds the first 50; scrolled to its end, it asks the server for the next page and shows it. */
    @Test
    public void usersListLoadsTheNextPageAtItsEnd() throws Exception {
        for (int i = 0; i < 50; i++) {
            JsonObject user = addUserLee();
            user.addProperty("id", String.valueOf(200 + i));
            user.addProperty("lastName", String.format("Z%02d", i));
            user.addProperty("fullName", String.format("Lee Z%02d", i));
        }
        openAdminTile(R.string.admin_users_title);
        assertTrue(server.received().toString(), await(() -> rows(R.id.user_list_view).contains("Z48")));
        assertTrue(!rows(R.id.user_list_view).contains("Z49"));
        ListView list = (ListView) view(R.id.user_list_view);
        // scrolled to the last row's bottom (the list reports it), then the finger lifts
        list.setSelection(list.getCount() - 1);
        settle();
        list.scrollListBy(list.getChildAt(0).getHeight());
        settle();
        ((UserListFragment) top()).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        assertTrue(server.received().toString(), await(() -> rows(R.id.user_list_view).contains("Z49")));
        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.contains("offset=50")));
    }

    /**
     * Vehicles: one opened from the list (view mode), switched to edit, given the server's vehicle tag
     * (a TRACKEE tag) through the tags picker and saved (a PATCH): the server holds the tag; then
     * opened again and deleted.
     */
    @Test
    public void vehicleTaggedSavedAndDeleted() throws Exception {
        openAdminTile(R.string.vehicles);
        assertTrue(server.received().toString(), await(() -> rows(R.id.vehicle_list_view).contains("Truck 1")));
        tapRow(R.id.vehicle_list_view, "Truck 1");
        click(R.id.vehicle_edit_btn);
        type(R.id.edit_vehicle_info_license, "FLT-101");
        click(R.id.edit_vehicle_device_tags);
        pick("Refrigerated");
        click(R.id.vehicle_edit_save_btn);

        JsonObject truck = server.store.find("trackees", "trackeeId", "201");
        assertTrue(dialogText() + server.received(), await(() -> truck.has("vehicleTags")));
        assertEquals("Refrigerated", truck.get("vehicleTags").getAsString());
        assertEquals("FLT-101", truck.get("licensePlateNo").getAsString());
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.edit_vehicle_update_success_msg))));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertTrue(rows(R.id.vehicle_list_view) + top() + server.received(), await(() -> rows(R.id.vehicle_list_view).contains("Truck 1")));
        tapRow(R.id.vehicle_list_view, "Truck 1");
        assertEquals("FLT-101", ((TextView) view(R.id.edit_vehicle_info_license)).getText().toString());
        click(R.id.vehicle_delete_btn);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(dialogText(), await(() -> truck.get("deletedTrackee").getAsBoolean()));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.delete_vehicle_success))));
        answerDialog();
        reopenAfterNextSync(R.string.vehicles, "v3/trackees.json");
        assertTrue(rows(R.id.vehicle_list_view), await(() -> rows(R.id.vehicle_list_view).contains("Van 2")));
        assertTrue(rows(R.id.vehicle_list_view), !rows(R.id.vehicle_list_view).contains("Truck 1"));
    }

    /** On a device west of UTC a vehicle's stored registration date (UTC midnight, as the date pickers store it) shows as that day. */
    @Test
    public void vehicleRegistrationDateShowsItsDayWestOfUtc() throws Exception {
        deviceInNewYork();
        try {
            JsonObject details = new JsonObject();
            details.addProperty("registrationDate", new DateTime(2024, 3, 15, 0, 0, DateTimeZone.UTC).getMillis());
            server.store.find("trackees", "trackeeId", "201").add("trackeeDetails", details);
            openAdminTile(R.string.vehicles);
            assertTrue(server.received().toString(), await(() -> rows(R.id.vehicle_list_view).contains("Truck 1")));
            // Turned on once the list has synced: turned on during the sync, it restarts the trackee download.
            AppSettings.getInstance().setBoolean("show.additional.trackee.columns", true);
            tapRow(R.id.vehicle_list_view, "Truck 1");

            assertTrue(await(() -> AppNavigator.getInstance().getCurrentActivity().findViewById(R.id.edit_vehicle_additional_info_reg) != null));
            assertEquals("15-Mar-2024", ((TextView) view(R.id.edit_vehicle_additional_info_reg)).getText().toString());
        } finally {
            AppSettings.getInstance().setBoolean("show.additional.trackee.columns", false);
        }
    }

    /** On a device west of UTC an asset's last service date (UTC midnight, as the back end keeps it) shows as that day. */
    @Test
    public void assetServiceDateShowsItsDayWestOfUtc() throws Exception {
        deviceInNewYork();
        server.store.find("assets", "trackeeId", "251").addProperty("lsdTimestamp", new DateTime(2024, 3, 15, 0, 0, DateTimeZone.UTC).getMillis());
        openAdminTile(R.string.assets);
        assertTrue(await(() -> rows(R.id.asset_list_view).contains("Generator A")));
        tapRow(R.id.asset_list_view, "Generator A");

        assertTrue(await(() -> AppNavigator.getInstance().getCurrentActivity().findViewById(R.id.edit_asset_last_maintenance_date) != null));
        assertEquals("15-Mar-2024", ((TextView) view(R.id.edit_asset_last_maintenance_date)).getText().toString());
    }

    /** Driver view, edit (first name, a PATCH of user/update.json) and delete from its screen. */
    @Test
    public void driverRenamedThenDeleted() throws Exception {
        openAdminTile(R.string.drivers);
        assertTrue(await(() -> rows(R.id.driver_list_view).contains("Dana")));
        tapRow(R.id.driver_list_view, "Dana");
        // the chosen tab reads apart from the other
        View tabs = view(R.id.driver_edit_sliding_tabs);
        assertTrue(((TextView) AppSession.findText(tabs, "Basic info")).getCurrentTextColor() != ((TextView) AppSession.findText(tabs, "Work info")).getCurrentTextColor());
        // her work info names her zone as the server's zone list does
        assertTrue(await(() -> "Eastern Time".contentEquals(((TextView) view(R.id.edit_driver_work_timezone)).getText())));
        click(R.id.driver_edit_btn);
        type(R.id.driver_edit_first_name, "Dara");
        click(R.id.driver_edit_save_btn);

        JsonObject driver = server.store.find("users", "id", "u-102");
        assertTrue(dialogText() + server.received(), await(() -> "Dara".equals(driver.get("firstName").getAsString())));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.edit_driver_update_success_msg))));
        answerDialog();
        assertTrue(rows(R.id.driver_list_view), await(() -> rows(R.id.driver_list_view).contains("Dara")));
        tapRow(R.id.driver_list_view, "Dara");
        click(R.id.driver_delete_btn);
        answerDialog();
        assertTrue(dialogText(), await(() -> server.store.find("users", "id", "u-102") == null));
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.delete_driver_success))));
    }

    /** A driver's time zone picked on her work page is the device zone of her vehicle's breadcrumb. */
    @Test
    public void driverTimeZonePickedIsHerVehiclesBreadcrumbZone() throws Exception {
        openAdminTile(R.string.drivers);
        assertTrue(await(() -> rows(R.id.driver_list_view).contains("Dana")));
        tapRow(R.id.driver_list_view, "Dana");
        click(R.id.driver_edit_btn);
        click(R.id.edit_driver_work_timezone);
        pick("Pacific Time");
        click(R.id.driver_edit_save_btn);
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.edit_driver_update_success_msg))));
        answerDialog();
        // from the home screen, the breadcrumb of her Truck 1 on its trip's day
        AppNavigator.getInstance().getCurrentActivity().onBackPressed();
        settle();
        AppNavigator.getInstance().getCurrentActivity().onBackPressed();
        settle();
        openTile(text(R.string.home_item_title_breadcrumb));
        AutoCompleteTextView vehicle = (AutoCompleteTextView) view(R.id.bcv_vehicle_name);
        assertTrue(await(() -> vehicle.getAdapter() != null && vehicle.getAdapter().getCount() > 0));
        ListView dropDown = new ListView(vehicle.getContext());
        dropDown.setAdapter(vehicle.getAdapter());
        for (int i = 0; i < dropDown.getCount(); i++) {
            if ("Truck 1".equals(((Trackee) dropDown.getItemAtPosition(i)).getTrackeeName())) {
                vehicle.getOnItemClickListener().onItemClick(dropDown, null, i, i);
            }
        }
        click(R.id.bcv_submit_btn);
        click(R.id.bc_date_container);
        long tripStart = server.store.find("trips", "id", "901").get("tsTime").getAsLong();
        ((BreadcrumbFragment) top()).onDateSelected(new DateTime(tripStart).withTimeAtStartOfDay().toDate());
        assertTrue(rows(R.id.bc_list), await(() -> rows(R.id.bc_list).contains("Trip start")));
        click(R.id.bc_timezone_text_layout);
        View zones = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Device (Pacific Time)", ((TextView) zones.findViewById(R.id.bc_timezone_device)).getText().toString());
    }

    /**
     * Driver picture: in edit mode the picture opens the chooser; the picked image goes through the crop
     * screen, is uploaded on save, and its link is the driver's picture on the server.
     */
    @Test
    @Config(shadows = DeviceMediaScanner.class)
    public void driverPictureCroppedUploadedAndSaved() throws Exception {
        openAdminTile(R.string.drivers);
        assertTrue(await(() -> rows(R.id.driver_list_view).contains("Dana")));
        tapRow(R.id.driver_list_view, "Dana");
        click(R.id.driver_edit_btn);
        // the device: camera allowed, storage mounted, and its GL's largest texture (no GL in the test JVM)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field maxTexture = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        maxTexture.setAccessible(true);
        maxTexture.setInt(null, 4096);
        click(R.id.driver_profile_pic_container);

        Activity activity = AppNavigator.getInstance().getCurrentActivity();
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertTrue(String.valueOf(top()), await(() -> top() instanceof CropFragment
                && ((CropImageView) view(R.id.profile_crop_image_view)).getCroppedImage() != null));
        click(R.id.crop_btn_ok);
        click(R.id.driver_edit_save_btn);

        JsonObject driver = server.store.find("users", "id", "u-102");
        assertTrue(dialogText() + server.received(), await(() -> driver.has("profilepicUrl") && driver.get("profilepicUrl").getAsString().contains("102_")));
    }

    /** Driver documents: a picked PDF is uploaded from the work page, saved with the driver, listed when it is opened again, and opens through a signed link. */
    @Test
    public void driverDocumentAttachedAndListed() throws Exception {
        openAdminTile(R.string.drivers);
        assertTrue(await(() -> rows(R.id.driver_list_view).contains("Dana")));
        tapRow(R.id.driver_list_view, "Dana");
        click(R.id.driver_edit_btn);
        click(R.id.edit_driver_work_documents_choose);

        Activity activity = AppNavigator.getInstance().getCurrentActivity();
        File pdf = new File(activity.getFilesDir(), "licence scan.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 licence".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, activity.getPackageName() + ".file_provider", pdf)));
        settle();
        click(R.id.driver_edit_save_btn);

        JsonObject driver = server.store.find("users", "id", "u-102");
        assertTrue(dialogText() + server.received(), await(() -> String.valueOf(driver.get("userDocs")).contains("licencescan.pdf")));
        answerDialog();
        assertTrue(await(() -> rows(R.id.driver_list_view).contains("Dana")));
        tapRow(R.id.driver_list_view, "Dana");
        assertTrue(texts(view(R.id.edit_driver_work_documents_container)), await(() -> texts(view(R.id.edit_driver_work_documents_container)).contains("licencescan.pdf")));
        click(R.id.doc_layout);
        Activity list = AppNavigator.getInstance().getCurrentActivity();
        Intent[] viewer = new Intent[1];
        assertTrue(dialogText(), await(() -> (viewer[0] = shadowOf(list).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(viewer[0].getAction())));
        assertTrue(viewer[0].getDataString(), viewer[0].getDataString().contains("licencescan.pdf?X-Amz-Expires="));
    }

    /** On a 320dp screen each of the driver's three tabs shows, and a finger's tap on "Additional info" shows its page. */
    @Test
    @Config(qualifiers = "w320dp-h640dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the labels at their real widths
    public void driverTabsShowOnANarrowScreen() throws Exception {
        openAdminTile(R.string.drivers);
        assertTrue(AppSession.awaitRequestsAnswered());
        settle();
        AppSettings.getInstance().setBoolean("show.additional.driver.columns", true);
        assertTrue(await(() -> rows(R.id.driver_list_view).contains("Dana")));
        tapRow(R.id.driver_list_view, "Dana");
        ViewGroup strip = (ViewGroup) ((ViewGroup) view(R.id.driver_edit_sliding_tabs)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertTrue(texts(strip.getChildAt(i)) + strip.getChildAt(i).getWidth(), strip.getChildAt(i).getWidth() > 0);
        }
        View tab = AppSession.findText(strip, text(R.string.driver_edit_tab_additional_info));
        View window = tab.getRootView();
        int[] at = new int[2];
        tab.getLocationInWindow(at);
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + tab.getWidth() / 2f, at[1] + 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + tab.getWidth() / 2f, at[1] + 5, 0));
        assertTrue(await(() -> {
            View label = AppSession.findText(window, text(R.string.edit_driver_blood_group_label));
            return label != null && label.getGlobalVisibleRect(new android.graphics.Rect());
        }));
    }

    /** Driver create through its Basic, Work (role, time zone, email, password) and AdditionalInfo pages. */
    @Test
    public void driverCreatedThroughThePages() throws Exception {
        openAdminTile(R.string.drivers);
        // The session's first sync replaces the stored settings: the test's own is set once it has landed.
        assertTrue(AppSession.awaitRequestsAnswered());
        settle();
        AppSettings.getInstance().setBoolean("show.additional.driver.columns", true);
        click(R.id.driver_list_btn_create);
        type(R.id.create_driver_first_name, "Kim");
        type(R.id.create_driver_last_name, "Kerr");
        click(R.id.create_driver_action_btn);
        click(R.id.create_driver_action_btn);
        click(R.id.create_driver_work_role);
        pick("Driver");
        click(R.id.create_driver_work_timezone);
        pick("Central Time");
        type(R.id.create_driver_work_username, "kim.kerr");
        type(R.id.create_driver_work_email, "kim@demo.test");
        type(R.id.create_driver_work_password, "Kerr2024x");
        type(R.id.create_driver_work_confirm_password, "Kerr2024x");
        click(R.id.create_driver_action_btn);
        click(R.id.create_driver_action_btn);

        assertTrue(dialogText() + server.received(), await(() -> server.store.find("users", "userName", "kim.kerr") != null));
        JsonObject driver = server.store.find("users", "userName", "kim.kerr");
        assertEquals("12", driver.get("roleId").getAsString());
        assertEquals("Kerr", driver.get("lastName").getAsString());
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.create_driver_update_success_msg))));
        answerDialog();
        assertTrue(rows(R.id.driver_list_view) + top(), await(() -> top() instanceof DriverListFragment && rows(R.id.driver_list_view).contains("Kim")));
    }

    /** A phone number pasted with its country code (11 digits) on the driver form is masked to the field's length. */
    @Test
    public void driverPhonePastedWithCountryCodeIsMasked() throws Exception {
        openAdminTile(R.string.drivers);
        click(R.id.driver_list_btn_create);
        type(R.id.create_driver_first_name, "Kim");
        type(R.id.create_driver_last_name, "Kerr");
        click(R.id.create_driver_action_btn);
        type(R.id.create_driver_basic_phone_num, "13135550101");
        assertEquals("(131) 355-5010", ((EditText) view(R.id.create_driver_basic_phone_num)).getText().toString());
    }

    /** Password rules of a customer with no stored policy: the defaults (4 to 20 characters) apply. */
    @Test
    public void passwordRulesWithoutAStoredPolicy() {
        AppSettings.getInstance().setString("password.validation.policy", null);
        FleetCredentialsValidator validator = new FleetCredentialsValidator();

        assertEquals(20, validator.getMaxPasswordLength());
        assertEquals(String.format(text(R.string.edit_driver_error_password_length), 4), validator.getPasswordError("abc", "abc"));
    }

    /** Starts creating the vehicle "Van 9" and picks make Toyota and model Tacoma; the year picker is open next. */
    private void pickMakeAndModelOfNewVehicleVan9() throws Exception {
        openAdminTile(R.string.vehicles);
        click(R.id.vehicle_list_btn_create);
        type(R.id.create_vehicle_name, "Van 9");
        click(R.id.create_vehicle_action_btn);
        click(R.id.create_vehicle_info_make);
        pick("Toyota");
        pick("Tacoma"); // the app opens the model picker, then the year picker, itself
    }

    /** Vehicle create: name, then make/model/year/type, the free OBD device and group, fuel type through the pickers. */
    @Test
    public void vehicleCreatedThroughThePages() throws Exception {
        pickMakeAndModelOfNewVehicleVan9();
        pick("2023");
        click(R.id.create_vehicle_info_vehicle_type);
        pick("Van");
        click(R.id.create_vehicle_action_btn);
        click(R.id.create_vehicle_device_obd);
        pick("OBD-007003");
        click(R.id.create_vehicle_device_group);
        pick("North Depot");
        click(R.id.create_vehicle_action_btn);
        click(R.id.create_vehicle_fuel_type);
        pick("Diesel");
        click(R.id.create_vehicle_action_btn);

        assertTrue(dialogText() + server.received(), await(() -> server.store.find("trackees", "name", "Van 9") != null));
        JsonObject van = server.store.find("trackees", "name", "Van 9");
        assertEquals("504", van.get("deviceId").getAsString());
        assertEquals("Tacoma", van.get("model").getAsString());
        assertTrue(dialogText(), await(() -> dialogText().contains(text(R.string.create_vehicle_update_success_msg))));
        answerDialog();
        assertTrue(rows(R.id.vehicle_list_view) + top(), await(() -> top() instanceof VehicleListFragment && rows(R.id.vehicle_list_view).contains("Van 9")));
    }

    /** Vehicle create: the year picker lists the model's years newest first. */
    @Test
    public void vehicleYearsListedNewestFirst() throws Exception {
        pickMakeAndModelOfNewVehicleVan9();
        StringBuilder years = new StringBuilder();
        assertTrue(dialogText(), await(() -> {
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.bsp_list_view);
            years.setLength(0);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                years.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.bsp_item_text)).getText()).append(' ');
            }
            return years.toString().contains("2021");
        }));
        assertEquals("2023 2022 2021 ", years.toString());
    }

    /** Password policy: minimum length and the numeric rule come from the stored policy JSON. */
    @Test
    public void passwordPolicyRules() {
        AppSettings.getInstance().setString("password.validation.policy",
                "{\"minChar\":{\"enable\":true,\"value\":8},\"numeric\":{\"enable\":true,\"value\":1}}");
        FleetCredentialsValidator validator = new FleetCredentialsValidator();

        assertEquals(String.format(text(R.string.edit_driver_error_password_length), 8), validator.getPasswordError("abc1", "abc1"));
        assertEquals(text(R.string.edit_driver_error_password_numeric_char), validator.getPasswordError("abcdefgh", "abcdefgh"));
        assertEquals(20, validator.getMaxPasswordLength());
    }

    // --- the way in: sign in as the admin, home tiles, Admin tile, the job's tile ---

    private void openAdminTile(int titleRes) throws Exception {
        signInAdmin();
        app = Robolectric.buildActivity(BaseActivity.class).setup();
        settle();
        openTile(text(R.string.admin_title));
        openTile(text(titleRes));
    }

    /** The Users tile's create form with the name typed, on to its second page (the user type's). */
    private void newUserNamed(String first, String last) throws Exception {
        openAdminTile(R.string.admin_users_title);
        assertTrue(AppSession.awaitRequestsAnswered());
        settle();
        click(R.id.user_list_btn_create);
        type(R.id.create_user_first_name, first);
        type(R.id.create_user_last_name, last);
        click(R.id.create_user_action_btn);
    }

    private void openTile(String title) throws Exception {
        HomeFragment home = (HomeFragment) top();
        HomeItemAdapter adapter = (HomeItemAdapter) findAdapterView(home.getView()).getAdapter();
        int index = -1;
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.append(adapter.getItem(i).getTitle()).append(", ");
            if (title.equals(adapter.getItem(i).getTitle())) {
                index = i;
            }
        }
        assertTrue(title + " tile in " + titles, index >= 0);
        home.onItemClick(null, null, index, index);
        settle();
    }

    /** Logs in against the stand-in and stores its answer as LoginCommTask does, then the role's privileges. */
    private void signInAdmin() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", "test");
        body.addProperty("jwtRequired", true);
        body.addProperty("userName", "admin@demo.test");
        body.addProperty("password", "Admin#2024");
        UserManager.saveLoginResponse(JsonParser.parseString(
                post("auth/oauth2/login/oauthtoken?fromMobile=true&loginType=1", body.toString())).getAsJsonObject());
        AppPreferences.getInstance().putBoolean("IS_USER_INFO_DOWNLOADED", true);
        AppPreferences.getInstance().putBoolean("APP_IS_USER_CONFIRMED", true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        // the home screen's equipment walkthrough, shown once after the first setup, already seen
        AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
        // the admin role's privileges, as the first profile sync stores them
        for (JsonElement privilege : server.store.object("privileges").getAsJsonArray("11")) {
            AppSettings.getInstance().setBoolean(privilege.getAsString(), true);
        }
    }

    /** A second admin user of the customer (not the signed-in one): the admin's record under another name. */
    private JsonObject addUserLee() {
        JsonObject user = server.store.find("users", "id", "u-101").deepCopy();
        for (String[] field : new String[][] {{"id", "104"}, {"firstName", "Lee"}, {"lastName", "Lane"}, {"fullName", "Lee Lane"},
                {"userName", "lee@demo.test"}, {"email", "lee@demo.test"}, {"primaryContactNumber", "+1-3135550104"}}) {
            user.addProperty(field[0], field[1]);
        }
        server.store.add("users", user);
        return user;
    }

    /**
     * The next sync of the trackees (as a settings sync starts it: the counts reset, the last sync
     * time kept) on the list opened again from the admin home; waits for its request.
     */
    private void reopenAfterNextSync(int titleRes, String path) throws Exception {
        TrackeeManager.getInstance().resetTrackeeForSync();
        long before = server.received().stream().filter(r -> r.contains(path) && r.contains("lastSyncTime")).count();
        AppNavigator.getInstance().getCurrentActivity().onBackPressed();
        settle();
        openTile(text(titleRes));
        assertTrue(server.received().toString(), await(() -> server.received().stream().filter(r -> r.contains(path) && r.contains("lastSyncTime")).count() > before));
    }

    // --- acting on the screens ---

    private static Fragment top() {
        return AppNavigator.getInstance().getTopFragment();
    }

    private static View view(int id) {
        View v = AppNavigator.getInstance().getCurrentActivity().findViewById(id);
        assertNotNull(BaseApplication.getAppContext().getResources().getResourceEntryName(id), v);
        return v;
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    private static void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    /** Waits for the open picker sheet to list a row showing the value, taps it, then the sheet's confirm button if it has one. */
    private void pick(String value) throws Exception {
        int[] row = {-1};
        boolean listed = await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView list = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.bsp_list_view);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.bsp_item_text);
                if (text.getText().toString().contains(value)) {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertTrue("picker row " + value + "\n" + dialogText() + "\n" + server.received(), listed);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = sheet.findViewById(R.id.bsp_list_view);
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        settle();
        View confirm = sheet.findViewById(R.id.bsp_confirm_button);
        if (sheet.isShowing() && confirm.getVisibility() == View.VISIBLE) {
            confirm.performClick();
            settle();
        }
    }

    /** Waits for a dialog and taps its positive button, else its only one. */
    private void answerDialog() throws Exception {
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        for (int id : new int[] {android.R.id.button1, android.R.id.button3, android.R.id.button2}) {
            View button = ShadowDialog.getLatestDialog().findViewById(id);
            if (button != null && button.isShown()) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no button in " + dialogText());
    }

    /** Taps the first row of the list that shows the text. */
    private void tapRow(int listId, String text) throws Exception {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            collect(row, texts);
            if (texts.toString().contains(text)) {
                // a finger's tap on the row (the rows take touches), else the list's item click
                row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
                float y = row.getMeasuredHeight() / 2f;
                if (row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, y, 0))) {
                    row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 500, y, 0));
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                settle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows(listId));
    }

    /** The texts of the rows the list's adapter shows. */
    private static String rows(int listId) {
        View v = AppNavigator.getInstance().getCurrentActivity().findViewById(listId);
        StringBuilder texts = new StringBuilder();
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, (ViewGroup) list), texts);
            }
        }
        return texts.toString();
    }

    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static String text(int res) {
        return BaseApplication.getAppContext().getString(res);
    }

    private static AdapterView<?> findAdapterView(View view) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() instanceof HomeItemAdapter) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The device's media scanner: it reports each scanned file back (Robolectric's only records the path). */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener done) {
            done.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    // --- waiting for the app's background calls ---

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Six characters that are not hex digits typed in a group colour's hex field are refused on save. */
    @Test
    public void groupColourHexOfNonHexDigitsIsRefused() throws Exception {
        openAdminTile(R.string.admin_groups_title);
        click(R.id.group_list_btn_create);
        type(R.id.create_group_name, "South Yard");
        click(R.id.create_group_action_btn);
        click(R.id.create_group_bg_color);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.color_picker_hexcode_input)).setText("red123");
        sheet.findViewById(R.id.color_picker_hexcode_save).performClick();
        settle();

        assertTrue(dialogText(), dialogText().contains(text(R.string.color_palette_invalid_color_code)));
    }
}
