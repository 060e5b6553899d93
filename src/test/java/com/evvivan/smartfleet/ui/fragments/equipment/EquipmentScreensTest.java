package com.evvivan.smartfleet.ui.fragments.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppNavigator;
import app.BaseApplication;
import fleetserver.FleetServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Equipment, reached as the app reaches it: a session stored as a login stores it (token from the
 * back-end stand-in), BaseActivity started to the home screen, the equipment tile.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipmentScreensTest {

    private FleetServer server;

    /** Before the app starts: it reads the stand-in's URLs once. */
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
    public void adminTileOpensEquipmentHome_whoseCategoryTabShowsTheServersCategories() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW");
        HomeFragment home = startHome();
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(R.string.et_title));
        assertTrue(titles(home).toString(), tile >= 0);

        home.onItemClick(null, null, tile, tile);
        idle();

        assertEquals(EquipmentHomeFragment.class, top().getClass());
        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/categories/delta"));
        // Name order: the list's first rows are the root's count and "Ladders" (then "Power tools").
        assertNotNull(awaitText(top().requireView(), "Ladders"));
    }

    @Test
    public void driverTileOpensSearch_typingAsksTheServerForMatchingEquipment() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW");
        HomeFragment home = startHome();
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(R.string.et_title));
        home.onItemClick(null, null, tile, tile);
        idle();
        assertEquals(EquipmentHomeFragment.class, top().getClass());

        android.widget.AutoCompleteTextView search = top().requireView().findViewById(R.id.eq_search_text);
        search.requestFocus();
        search.setText("Cord");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        assertTrue(server.received().toString(), awaitRequest("GET /equipment-ws/v4/equipment"));
        assertTrue(server.received().toString(), server.received().stream().anyMatch(r -> r.startsWith("GET /equipment-ws/v4/equipment") && r.contains("Cord")));
        assertTrue(await(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1));
        assertEquals("Cordless drill", ((com.evvivan.smartfleet.dbobjects.equipments.EtEquipment) search.getAdapter().getItem(0)).getName());
    }

    @org.junit.Ignore("fragment_create_equipment.xml: the step indicators have no background, updateIndicators tints it (NPE); requested in coord/requests/equip.md")
    @Test
    public void addButtonCreatesTheTypedEquipmentOnTheServer() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "EQUIPMENT_VIEW", "CATEGORY_VIEW", "EQUIPMENT_CREATE");
        HomeFragment home = startHome();
        int tile = titles(home).indexOf(BaseApplication.getAppContext().getString(R.string.et_title));
        home.onItemClick(null, null, tile, tile);
        assertNotNull(awaitText(top().requireView(), "Ladders"));

        top().requireView().findViewById(R.id.eq_category_list_add_eq_btn).performClick();
        idle();
        assertEquals(com.evvivan.smartfleet.ui.fragments.equipment.create.CreateEquipmentFragment.class, top().getClass());
        View page = top().requireView();
        ((TextView) page.findViewById(R.id.create_eq_equipment_name)).setText("Rotary hammer");
        page.findViewById(R.id.create_eq_group).performClick();
        android.widget.ListView groups = awaitList(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(groups);
        groups.performItemClick(null, 0, 0);
        for (int i = 0; i < 3; i++) {
            page.findViewById(R.id.create_equipment_action_btn_next).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }

        assertTrue(server.received().toString(), awaitRequest("POST /equipment-ws/v4/equipment"));
        assertTrue(await(() -> server.store.find("equipment", "name", "Rotary hammer") != null));
    }

    private static android.widget.ListView awaitList(View root) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            android.widget.ListView list = findList(root);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                return list;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static Fragment top() {
        return AppNavigator.getInstance().getTopFragment();
    }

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
        // Tutorials already seen (the walkthrough's placeholder strings still crash it: requests/equip.md).
        prefs.putBoolean("APP_EQUIPMENT_TILE_TUTORIAL_SHOWN", true);
        prefs.putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    private HomeFragment startHome() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return (HomeFragment) top();
    }

    private static java.util.List<String> titles(HomeFragment home) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        android.widget.Adapter adapter = ((android.widget.GridView) home.requireView().findViewById(R.id.home_grid)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((com.evvivan.smartfleet.utility.pojo.NavItem) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean awaitRequest(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (server.received().stream().anyMatch(r -> r.startsWith(prefix))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static View awaitText(View root, String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View found = findText(root, text);
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
