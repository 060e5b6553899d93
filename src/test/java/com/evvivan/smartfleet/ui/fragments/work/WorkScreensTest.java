package com.evvivan.smartfleet.ui.fragments.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrderConfirmationFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrdersFragment;
import com.evvivan.smartfleet.ui.fragments.orders.history.OrderDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardsFragment;
import com.evvivan.smartfleet.ui.fragments.work.form.FormsFragment;
import com.evvivan.smartfleet.ui.fragments.work.timecard.TimeCardFragment;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;
import fleetserver.FleetServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The work, rewards and orders screens as a user reaches them: logged in against the back-end
 * stand-in, BaseActivity on the home screen, then the work tile (time card, jobs, forms), the
 * rewards tile (driver or admin) or the orders tile.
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
    public void driverStartsAndEndsHisShiftOnTheTimeCard_andTheServerRecordsBoth() throws Exception {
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

        // Ending the shift is recorded the same way, and the start button comes back.
        timeCard.getView().findViewById(R.id.timesheet_action_three).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitRequest("POST /fleet-ws/v1/users/shift/capture.json", 2));
        assertEquals(4, AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 1));
        assertEquals(View.VISIBLE, timeCard.getView().findViewById(R.id.timesheet_action_one).getVisibility());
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

    @Test
    public void adminSendsADriverAReward_andTheServerRecordsIt() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REWARDS_REWARDS", "REWARDS_SEND_REWARD", "SCORE");
        open(startHome(), R.string.home_item_title_rewards);
        View admin = AppNavigator.getInstance().getTopFragment().getView();
        ListView drivers = admin.findViewById(R.id.reward_driver_list);
        assertTrue(await(() -> AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", -1) > 0 && drivers.getCount() > 0));

        drivers.performItemClick(null, 0, 0);
        admin.findViewById(R.id.reward_send_next).performClick();
        idle();
        View send = AppNavigator.getInstance().getTopFragment().getView();
        layout(send).findViewById(R.id.send_reward_btn).performClick();
        ((EditText) send.findViewById(R.id.send_reward_msg)).setText("Great week");
        send.findViewById(R.id.send_reward_btn).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/rewards/send.json"));
        assertTrue(server.store.all("rewards").stream().anyMatch(r -> r.has("rewardMessage") && "Great week".equals(r.get("rewardMessage").getAsString())));
    }

    @Test
    public void adminAddsFundsWithHisSavedCard() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REWARDS_REWARDS");
        open(startHome(), R.string.home_item_title_rewards);
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.reward_btn_add_funds).performClick();
        idle();
        assertTrue(awaitRequest("GET /fleet-ws/v3/rewards/account/registeredcards.json"));
        View fund = AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(await(() -> fund.findViewById(R.id.add_funds_saved_cards_layout).getVisibility() == View.VISIBLE));

        ((EditText) fund.findViewById(R.id.add_funds_amount)).setText("100");
        fund.findViewById(R.id.add_funds_save_btn).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/rewards/account/fund.json"));
        assertTrue(await(() -> server.store.all("funds").stream().anyMatch(f -> f.get("amount").getAsInt() == 100
                && "4111 1111 1111 1111".equals(f.get("cardNumber").getAsString()))));
    }

    @Test
    public void adminOrdersADeviceToHisAddress_andFindsTheOrderInTheHistory() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REQUEST_NEW_DEVICES");
        open(startHome(), R.string.home_item_title_orders);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_request_device_title);
        ListView types = find(layout(AppNavigator.getInstance().getTopFragment().getView()), ListView.class);
        types.performItemClick(null, 0, 0);
        idle();
        View form = AppNavigator.getInstance().getTopFragment().getView();
        ((TextView) form.findViewById(R.id.orders_shipping_details_name)).setText("Ann Admin");
        ((TextView) form.findViewById(R.id.orders_shipping_details_phone)).setText("3135550100");
        ((TextView) form.findViewById(R.id.orders_shipping_details_city)).setText("Detroit");
        ((TextView) form.findViewById(R.id.orders_shipping_details_address)).setText("1 Main St");
        ((TextView) form.findViewById(R.id.orders_shipping_details_state)).setText("MI");
        ((TextView) form.findViewById(R.id.orders_shipping_details_zip)).setText("48201");
        form.findViewById(R.id.order_device_btn_submit).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/make_it_faster/buy-more/devices"));
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof OrderConfirmationFragment));
        assertTrue(server.store.all("orders").get(0).toString().contains("1 Main St"));

        AppNavigator.getInstance().popBackStackTo(OrdersFragment.class.getName());
        idle();
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_history_title);
        ListView history = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.order_history_list);
        assertTrue(await(() -> layout(history).getCount() == 1));
        history.performItemClick(null, 0, 0);
        idle();
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof OrderDetailsFragment));
    }

    @Test
    public void driverStartsHisJobFromItsDetails_andTheServerRecordsTheStart() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB");
        HomeFragment home = startHome();
        // As after the login screen: the profile sync brings the jobs.
        CommunicationService.getInstance().requestImmediateSync();
        assertTrue(awaitRequest("GET /fleet-ws/v3/jobs.json"));
        open(home, R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.job_title);
        ListView jobs = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_list_view);
        assertTrue(await(() -> layout(jobs).getCount() == 1));

        jobs.performItemClick(null, 0, 0);
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_details_btn_job_actions).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != shown));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs/status/update.json"));
        // The job was assigned, not started: its action runs the workflow's start status.
        assertTrue(await(() -> server.store.find("jobs", "id", "1401").has("actualStartDateTime")));
    }

    @Test
    public void driverCreatesAJob_andTheServerStoresIt() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB", "JOB_CREATE_MOBILE");
        open(startHome(), R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.job_title);
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_list_btn_create_job).performClick();
        assertTrue(awaitRequest("GET /fleet-ws/v3/jobs/workflows.json"));
        View form = AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(await(() -> ((Spinner) form.findViewById(R.id.job_create_workflow_spinner)).getCount() == 1));

        ((EditText) form.findViewById(R.id.job_create_number)).setText("J-77");
        ((EditText) form.findViewById(R.id.job_create_description)).setText("Pick up crates");
        form.findViewById(R.id.job_create_btn).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs.json"));
        assertTrue(await(() -> server.store.find("jobs", "number", "J-77") != null));
        assertEquals("1201", server.store.find("jobs", "number", "J-77").get("workflowId").getAsString());
    }

    @Test
    public void driverOpensAFormFromTheFormsList() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "FORMS_LITE");
        open(startHome(), R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.forms_title);
        assertTrue(awaitRequest("GET /fleet-ws/v1/forms/list.json"));
        ListView forms = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.forms_list_view);
        assertTrue(await(() -> layout(forms).getCount() == 1));

        forms.performItemClick(null, 0, 0);
        idle();
        // The page is shown once loaded; the screen keeps it in its webView field until then.
        Field field = FormsFragment.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView page = (WebView) field.get(AppNavigator.getInstance().getTopFragment());
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("fleet-web/forms/1501driver@demo.test"));
    }

    private static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Waits up to 20 s for the condition, letting the main looper run. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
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
        // The account has the settings on the server too, so the profile sync keeps them.
        for (String role : new String[] {"11", "12"}) {
            for (String setting : settings) {
                server.store.object("privileges").getAsJsonArray(role).add(setting);
            }
        }
        AppSession.signIn(user, password, settings);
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
        return awaitRequest(prefix, 1);
    }

    private boolean awaitRequest(String prefix, int count) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (server.received().stream().filter(r -> r.startsWith(prefix)).count() >= count) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
