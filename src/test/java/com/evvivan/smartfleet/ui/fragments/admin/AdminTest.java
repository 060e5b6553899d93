package com.evvivan.smartfleet.ui.fragments.admin;

import static com.evvivan.smartfleet.AppSession.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.admin.common.FleetCredentialsValidator;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fleetserver.FleetServer;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The admin jobs as an admin reaches them: a session stored as a login stores it (token from the
 * back-end stand-in), BaseActivity started to the home tiles, the Admin tile, then the job's tile;
 * each list shows the server's records; an asset is created through the screens and pickers. Then the rules
 * the create forms rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    private FleetServer server;

    /** Started before the app is, so the app's communication service reads this server's URLs. */
    @BeforeClass
    public static void startServer() throws Exception {
        FleetServer.shared();
    }

    @Before
    public void resetServer() throws Exception {
        server = FleetServer.shared();
        server.reset();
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
        server.store.add("users", JsonParser.parseString("{\"id\": \"104\", \"firstName\": \"Lee\", \"lastName\": \"Lane\","
                + " \"fullName\": \"Lee Lane\", \"userTypeId\": 2, \"roleId\": \"11\", \"customerId\": \"1001\"}").getAsJsonObject());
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

    /** Users: the list shows the server's users. */
    @Test
    public void usersListShowsTheServersUsers() throws Exception {
        openAdminTile(R.string.admin_users_title);

        assertTrue(server.received().toString(), await(() -> rows(R.id.user_list_view).contains("Alex")));
    }

    /** Drivers: the list shows the server's drivers. */
    @Test
    public void driversListShowsTheServersDrivers() throws Exception {
        openAdminTile(R.string.drivers);

        assertTrue(server.received().toString(), await(() -> rows(R.id.driver_list_view).contains("Dana")));
    }

    /**
     * Vehicles: the list shows the server's vehicles; one opened from it, in edit mode, is given the
     * server's vehicle tag (synced as a TRACKEE tag) through the tags picker, and the tag row shows it.
     * (The save goes out as PATCH, which the JVM's URL handler refuses: requests/admin.md.)
     */
    @Test
    public void vehicleTaggedThroughThePicker() throws Exception {
        openAdminTile(R.string.vehicles);
        assertTrue(server.received().toString(), await(() -> rows(R.id.vehicle_list_view).contains("Truck 1")));
        tapRow(R.id.vehicle_list_view, "Truck 1");
        click(R.id.vehicle_edit_btn);
        click(R.id.edit_vehicle_device_tags);
        pick("Refrigerated");

        StringBuilder chips = new StringBuilder();
        collect(view(R.id.edit_vehicle_device_tags), chips);
        assertTrue(chips.toString(), chips.toString().contains("Refrigerated"));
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
        Robolectric.buildActivity(BaseActivity.class).setup();
        settle();
        openTile(text(R.string.admin_title));
        openTile(text(titleRes));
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
        // the admin role's privileges, as the first profile sync stores them
        for (JsonElement privilege : server.store.object("privileges").getAsJsonArray("11")) {
            AppSettings.getInstance().setBoolean(privilege.getAsString(), true);
        }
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
        assertTrue("picker row " + value + "\n" + dialogText(), await(() -> {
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
        }));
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

    /** Taps the first row of the list that shows the text. */
    private void tapRow(int listId, String text) throws Exception {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder texts = new StringBuilder();
            View row = list.getAdapter().getView(i, null, (ViewGroup) list);
            collect(row, texts);
            if (texts.toString().contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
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
}
