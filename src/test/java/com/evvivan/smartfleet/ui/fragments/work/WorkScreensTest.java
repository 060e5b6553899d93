package com.evvivan.smartfleet.ui.fragments.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrderConfirmationFragment;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardsFragment;
import com.evvivan.smartfleet.ui.fragments.work.timecard.TimeCardFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;
import fleetserver.FleetServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The work, rewards and orders screens as a user reaches them: logged in against the back-end
 * stand-in, BaseActivity on the home screen, then the work tile (time card), the rewards tile or
 * the orders tile.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkScreensTest {

    private FleetServer server;

    @Before
    public void resetServer() throws Exception {
        server = FleetServer.shared();
        server.reset();
    }

    @Test
    public void driverStartsHisShiftOnTheTimeCard_andTheServerRecordsIt() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "TIME_CARD", "TIME_CARD_CREATE");
        HomeFragment home = startHome();
        open(home, R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.timecard_title);
        TimeCardFragment timeCard = (TimeCardFragment) AppNavigator.getInstance().getTopFragment();

        timeCard.getView().findViewById(R.id.timesheet_action_one).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v1/users/shift/capture.json"));
        assertEquals(1, AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 4));
        // On shift the start button gives way to the shift end button.
        assertEquals(View.GONE, timeCard.getView().findViewById(R.id.timesheet_action_one).getVisibility());
        assertEquals(text(R.string.timecard_action_shift_end),
                ((TextView) timeCard.getView().findViewById(R.id.timesheet_action_three_text)).getText().toString());
    }

    @Test
    public void driverOpensRewards_andSeesTheRewardTheServerSentHim() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "REWARDS_REWARDS");
        open(startHome(), R.string.home_item_title_rewards);
        assertEquals(RewardsFragment.class, AppNavigator.getInstance().getTopFragment().getClass());

        assertTrue(awaitRequest("GET /fleet-ws/v1/rewards/history.json"));
        View window = AppNavigator.getInstance().getTopFragment().getView();
        for (int i = 0; i < 100 && findText(window, "\"Top driver of the week\"") == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(findText(window, "\"Top driver of the week\"") != null);
    }

    @Test
    public void adminOrdersAPackage_andSeesTheOrderConfirmed() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "ADD_ON_LICENSES");
        open(startHome(), R.string.home_item_title_orders);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_request_package_title);
        View screen = AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(awaitRequest("GET /fleet-ws/make_it_faster/buy-more/packages"));
        RecyclerView packages = screen.findViewById(R.id.order_package_list);
        for (int i = 0; i < 50 && packages.getChildCount() == 0; i++) {
            Thread.sleep(100);
            idle();
            packages.measure(1000, 1000);
            packages.layout(0, 0, 1000, 1000);
        }

        packages.getChildAt(0).findViewById(R.id.custom_num_picker_increment).performClick();
        screen.findViewById(R.id.order_package_btn_review).performClick();
        screen.findViewById(R.id.order_package_btn_submit).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/make_it_faster/buy-more/packages"));
        for (int i = 0; i < 50 && !(AppNavigator.getInstance().getTopFragment() instanceof OrderConfirmationFragment); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(OrderConfirmationFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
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

    private static void open(HomeFragment screen, int title) {
        HomeItemAdapter tiles = (HomeItemAdapter) ((GridView) screen.getView().findViewById(R.id.home_grid)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tiles.getCount(); i++) {
            titles.append(tiles.getItem(i).getTitle()).append(", ");
            if (text(title).equals(tiles.getItem(i).getTitle())) {
                screen.onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No tile " + text(title) + " in " + titles);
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
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    private static HomeFragment startHome() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return (HomeFragment) AppNavigator.getInstance().getTopFragment();
    }

    private static String text(int res) {
        return BaseApplication.getAppContext().getString(res);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 25 s: the time card event waits for its GPS stitch, which gives up after one 10 s
     * location wait when the app has no location permission.
     */
    private boolean awaitRequest(String prefix) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (server.received().stream().anyMatch(r -> r.startsWith(prefix))) {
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
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
