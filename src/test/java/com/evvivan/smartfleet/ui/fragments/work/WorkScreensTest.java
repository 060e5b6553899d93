/*
 * Runs the work, rewards and orders screens end to end under Robolectric, with a shared in-process
 * FleetServer playing the back end. Each test first seeds the server's store or privileges and
 * signs in through AppSession. It then starts BaseActivity for the home screen and taps grid tiles
 * by their title through open. After that it clicks views, confirms the latest AlertDialog and
 * asserts on the requests the server logged and the records it stored. All helpers share the
 * paused main looper: idle drains it, and await and awaitRequest poll every 100 ms while draining
 * it, so network replies reach the views. Lists only build rows after layout measures them.
 */
package com.evvivan.smartfleet.ui.fragments.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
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
import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrderConfirmationFragment;
import com.evvivan.smartfleet.ui.fragments.orders.OrdersFragment;
import com.evvivan.smartfleet.ui.fragments.orders.cables.OrderCableDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.orders.history.OrderDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.orders.replacement.ReplaceDeviceShipmentFragment;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardsFragment;
import com.evvivan.smartfleet.ui.fragments.work.form.FormsFragment;
import com.evvivan.smartfleet.ui.fragments.work.jobs.JobContactFragment;
import com.evvivan.smartfleet.ui.fragments.work.jobs.JobFilterFragment;
import com.evvivan.smartfleet.ui.fragments.work.jobs.JobListFragment;
import com.evvivan.smartfleet.ui.fragments.work.timecard.TimeCardFragment;
import com.evvivan.smartfleet.ui.fragments.work.timecard.admin.AdminTimeCardFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonObject;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsRequestHelper;
import app.home.HomeItemAdapter;
import fleetserver.FleetServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The work, rewards and orders screens as a user reaches them: logged in against the back-end
 * stand-in, BaseActivity on the home screen, then the work tile (time card, jobs, forms), the
 * rewards tile (driver or admin) or the orders tile.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkScreensTest {

    /**
     * Reset before each test; tests seed and query its store by collection and field, and
     * received() lists incoming requests as strings beginning with the method and path, which is
     * what awaitRequest matches prefixes against.
     */
    private FleetServer server;

    /**
     * Runs before every test, so each starts from a freshly reset server, a released location
     * helper and a current GPS fix instead of whatever the previous test left behind.
     */
    @Before
    public void resetServer() throws Exception {
        AppSession.dropLateRequests();
        // shared() hands back one server for the whole run, so without reset the previous test's
        // records and request log would leak in; the tests still find seeded records such as job
        // 1401 and reward 601 after it.
        server = FleetServer.shared();
        server.reset();
        // The phone has a fresh fix: time card and job requests go once their GPS stitch has it.
        // The location helper is a singleton: it drops the last test's listeners.
        GpsRequestHelper.getInstance().release();
        // Granting the permission lets the GPS step read the last known fix at once; per the
        // awaitRequest note, without it the time card event waits out a 10 s location wait first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix carries the current time and 5 m accuracy so it counts as recent and precise
        // when a request asks for its location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.98);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void driverStartsAndEndsHisShiftOnTheTimeCard_andTheServerRecordsBoth() throws Exception {
        // The privileges decide which tiles the home and work screens show: WORK for the work
        // tile, TIME_CARD and TIME_CARD_CREATE for the time card and its actions.
        signIn("driver@demo.test", "Driver#2024", "WORK", "TIME_CARD", "TIME_CARD_CREATE");
        HomeFragment home = startHome();
        open(home, R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.timecard_title);
        TimeCardFragment timeCard = (TimeCardFragment) AppNavigator.getInstance().getTopFragment();

        // The start button does not send directly; it opens a confirmation dialog, which is why
        // the looper is drained and the latest dialog confirmed before any request is awaited.
        timeCard.getView().findViewById(R.id.timesheet_action_one).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The shift capture goes out only after its location step, so this waits up to 25 s for
        // the first matching request.
        assertTrue(awaitRequest("POST /fleet-ws/v1/users/shift/capture.json"));
        // The default of 4 differs from the expected 1, so the check fails if the start never
        // wrote the stored event type rather than passing on a missing key.
        assertEquals(1, AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 4));
        // On shift the start button gives way to the shift end button.
        assertEquals(View.GONE, timeCard.getView().findViewById(R.id.timesheet_action_one).getVisibility());
        // Action three is relabelled for the shift end, so the text, not only the visibility,
        // shows the screen switched to its on-shift state.
        assertEquals(text(R.string.timecard_action_shift_end),
                ((TextView) timeCard.getView().findViewById(R.id.timesheet_action_three_text)).getText().toString());

        // Ending the shift is recorded the same way, and the start button comes back.
        timeCard.getView().findViewById(R.id.timesheet_action_three).performClick();
        // Drains the looper so the end-of-shift confirmation dialog exists before it is fetched.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count of 2 is needed because the start's capture has the same path and stays in the
        // log; a count of 1 would already pass.
        assertTrue(awaitRequest("POST /fleet-ws/v1/users/shift/capture.json", 2));
        // Here the default is 1 while 4 is expected, the mirror of the earlier check, so an
        // unwritten key fails again.
        assertEquals(4, AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 1));
        assertEquals(View.VISIBLE, timeCard.getView().findViewById(R.id.timesheet_action_one).getVisibility());
    }

    @Test
    public void supervisorStartsADriversShift_andSeesItOnTheDriversTimeCard() throws Exception {
        // The same privileges as the driver, but the admin account gets the supervisor time card,
        // as the next assertion checks.
        signIn("admin@demo.test", "Admin#2024", "WORK", "TIME_CARD", "TIME_CARD_CREATE");
        open(startHome(), R.string.work_title);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.timecard_title);
        assertEquals(AdminTimeCardFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
        // The fragment's view is measured once up front so the list inside it can build rows when
        // the status reply arrives.
        View pages = layout(AppNavigator.getInstance().getTopFragment().getView());
        assertTrue(awaitRequest("GET /fleet-ws/make_it_faster/afm/timecard/latest-shift-status"));
        // The supervisor tab opens first: on shift, (on break once the sync allows breaks,) off shift.
        ListView statuses = pages.findViewById(R.id.supervisor_status_list);
        // At least two rows, because the break row only appears when the sync allows breaks;
        // layout is rerun on each poll so the count reflects built rows.
        assertTrue(await(() -> layout(statuses).getCount() >= 2 && statuses.getVisibility() == View.VISIBLE));

        // The last row is the off-shift group, so the next screen lists the drivers who can be
        // started.
        statuses.performItemClick(null, statuses.getCount() - 1, 0);
        idle();
        View crew = AppNavigator.getInstance().getTopFragment().getView();
        ListView users = layout(crew).findViewById(R.id.supervisor_user_list);
        int dana = 0;
        // Captured before the start so the later wait can see the list shrink by exactly one when
        // the driver leaves the off-shift group.
        int crewSize = users.getCount();
        // Linear search by full name; it assumes the name is present and does not bound the index.
        while (!"Dana Driver".equals(((TimeCardUser) users.getItemAtPosition(dana)).getFullName())) {
            dana++;
        }
        // Selecting the row first makes the action button act on that user.
        users.performItemClick(null, dana, dana);
        crew.findViewById(R.id.supervisor_action_btn_one).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitRequest("POST /fleet-ws/v1/users/shift/capture.json"));
        // The request is logged on arrival, before the handler stores the shift, so the store is
        // polled separately; u-102 is the started driver's user id.
        assertTrue(await(() -> server.store.find("shifts", "userId", "u-102") != null));

        // She is now listed on shift; her time card, opened from her name, shows the server's history.
        assertTrue(await(() -> users.getCount() == crewSize - 1));
        // Going back returns to the status groups, which are measured again since the fragment's
        // view may be rebuilt.
        AppNavigator.getInstance().goBack();
        idle();
        ListView back = layout(AppNavigator.getInstance().getTopFragment().getView()).findViewById(R.id.supervisor_status_list);
        assertTrue(await(() -> layout(back).getCount() >= 2));
        // Row 0 is the on-shift group, where the started driver now appears.
        back.performItemClick(null, 0, 0);
        idle();
        ListView onShift = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.supervisor_user_list);
        // The card opens from the name's text view inside the row, not from an item click, so the
        // first built child is laid out and its text clicked.
        layout(onShift).getChildAt(0).findViewById(android.R.id.text1).performClick();
        // Opening the card fetches the user's shift history from the server, which fills the
        // header.
        assertTrue(awaitRequest("GET /fleet-ws/make_it_faster/afm/timecard/shift-history"));
        View card = AppNavigator.getInstance().getTopFragment().getView();
        // contentEquals compares the String with the CharSequence getText returns, which may be
        // styled text rather than a String.
        assertTrue(await(() -> text(R.string.timecard_supervisor_status_on_shift).contentEquals(
                ((TextView) card.findViewById(R.id.supervisor_status_header_title)).getText())));
        assertEquals(View.VISIBLE, card.findViewById(R.id.timesheet_action_three).getVisibility());

        // From her card he ends her shift.
        card.findViewById(R.id.timesheet_action_three).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Count 2 again: the supervisor's start of this shift is still in the request log.
        assertTrue(awaitRequest("POST /fleet-ws/v1/users/shift/capture.json", 2));
        // The shift record keeps its start and gains an end time above zero once the handler has
        // stored the end.
        assertTrue(await(() -> server.store.find("shifts", "userId", "u-102").get("endTime").getAsLong() > 0));
        assertTrue(await(() -> text(R.string.timecard_supervisor_status_off_shift).contentEquals(
                ((TextView) card.findViewById(R.id.supervisor_status_header_title)).getText())));
    }

    @Test
    public void driverOpensRewards_seesTheRewardTheServerSentHim_andRedeemsIt() throws Exception {
        // REWARDS_REWARDS alone gives the driver the rewards tile, which opens straight into the
        // driver's reward list.
        signIn("driver@demo.test", "Driver#2024", "REWARDS_REWARDS");
        open(startHome(), R.string.home_item_title_rewards);
        assertEquals(RewardsFragment.class, AppNavigator.getInstance().getTopFragment().getClass());

        assertTrue(awaitRequest("GET /fleet-ws/v1/rewards/history.json"));
        View window = AppNavigator.getInstance().getTopFragment().getView();
        // A hand-written poll, up to 100 tries of 100 ms (10 s), for the reward title, which the
        // screen shows wrapped in quotes.
        for (int i = 0; i < 100 && findText(window, "\"Top driver of the week\"") == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(findText(window, "\"Top driver of the week\"") != null);
        // The sender line is matched exactly as the card renders it, including its double space
        // after "from".
        assertTrue(findText(window, "from  Alex Admin") != null);

        // He redeems it for a brand card; the brands come with the profile sync (as after the login screen).
        CommunicationService.getInstance().requestImmediateSync();
        assertTrue(await(() -> AppSettings.getInstance().getString("rewardsBrands", null) != null));
        // The redeem button is only found after layout, and only once the card is rendered with
        // it.
        assertTrue(await(() -> layout(window).findViewById(R.id.rewardcardp_action_btn) != null));
        window.findViewById(R.id.rewardcardp_action_btn).performClick();
        idle();
        GridView brands = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.reward_redeem_grid);
        // Exactly two brands, the ones the sync delivered.
        assertEquals(2, brands.getCount());
        // A brand click opens its confirmation dialog right away, which is what the next line
        // confirms.
        brands.performItemClick(null, 0, 0);
        // The brand's confirmation opens at once; the alert of the jobs the sync brought may come later, over it.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitRequest("POST /fleet-ws/v2/rewards/redeem.json"));
        // Polls the store because the request is logged before the handler changes the reward's
        // status.
        assertTrue(await(() -> "Redeemed".equals(server.store.find("rewards", "rewardId", "601").get("status").getAsString())));
    }

    @Test
    public void driversRedeemedRewardsOfTwoBrands_eachCardKeepsItsBrandsColour() throws Exception {
        redeemed("602", 1); // Amazon.com: black
        redeemed("603", 11); // Walmart: blue
        // The redeemed rewards are seeded before sign-in so the first history fetch already
        // returns them.
        signIn("driver@demo.test", "Driver#2024", "REWARDS_REWARDS");
        open(startHome(), R.string.home_item_title_rewards);
        View window = AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(await(() -> findText(window, "Amazon.com") != null && findText(window, "Walmart") != null));
        // Each brand id gives its card a fixed background colour, compared here as packed ARGB
        // ints from parseColor.
        assertEquals(android.graphics.Color.parseColor("#000000"), cardColour(window, "Amazon.com"));
        assertEquals(android.graphics.Color.parseColor("#1452a3"), cardColour(window, "Walmart"));
    }

    /** Puts on the server a reward the driver has redeemed for the brand. */
    private void redeemed(String rewardId, int brandId) {
        // Copies seeded reward 601 deeply so every other field is kept while the seeded record
        // itself stays as it was for other lookups.
        JsonObject reward = server.store.find("rewards", "rewardId", "601").deepCopy();
        reward.addProperty("rewardId", rewardId);
        reward.addProperty("status", "Redeemed");
        // The brand id picks the brand name and colour the card shows; the redemption code is made
        // unique per reward from its id.
        reward.addProperty("brandId", brandId);
        reward.addProperty("redeemedAt", 1765100000000L);
        reward.addProperty("redemptionCode", "CODE-" + rewardId);
        server.store.add("rewards", reward);
    }

    /** The background colour of the reward card that names the brand. */
    private static int cardColour(View window, String brand) {
        // Starts from the view showing the brand name and walks up parents until one contains the
        // card background, so the colour read belongs to that brand's card.
        View card = findText(window, brand);
        while (card.findViewById(R.id.rewardcard_background) == null) {
            card = (View) card.getParent();
        }
        // The background is read as a GradientDrawable and its solid colour's default state is
        // returned, so a background of any other drawable type would throw.
        return ((android.graphics.drawable.GradientDrawable) card.findViewById(R.id.rewardcard_background).getBackground())
                .getColor().getDefaultColor();
    }

    @Test
    public void adminOrdersAPackage_seesTheOrderConfirmed_andItsDetailsNameThePackage() throws Exception {
        // ADD_ON_LICENSES gives the orders tile with the package request entry.
        signIn("admin@demo.test", "Admin#2024", "ADD_ON_LICENSES");
        open(startHome(), R.string.home_item_title_orders);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_request_package_title);
        View screen = AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(awaitRequest("GET /fleet-ws/make_it_faster/buy-more/packages"));
        RecyclerView packages = screen.findViewById(R.id.order_package_list);
        // RecyclerView makes children only when measured and laid out, so each of up to 50 polls
        // (5 s) drains the looper and lays the list out again until rows exist.
        for (int i = 0; i < 50 && packages.getChildCount() == 0; i++) {
            Thread.sleep(100);
            idle();
            packages.measure(1000, 1000);
            packages.layout(0, 0, 1000, 1000);
        }

        // One increment on the first package sets its quantity to 1; review then submit are
        // clicked on the same screen view.
        packages.getChildAt(0).findViewById(R.id.custom_num_picker_increment).performClick();
        screen.findViewById(R.id.order_package_btn_review).performClick();
        screen.findViewById(R.id.order_package_btn_submit).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/make_it_faster/buy-more/packages"));
        // Waits up to 5 s for the navigation to the confirmation screen that follows the server's
        // reply.
        for (int i = 0; i < 50 && !(AppNavigator.getInstance().getTopFragment() instanceof OrderConfirmationFragment); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(OrderConfirmationFragment.class, AppNavigator.getInstance().getTopFragment().getClass());

        // Its details name the package (the first offered, Safety Pack) with its quantity.
        ListView items = openTheOneOrdersDetails().findViewById(R.id.order_detail_item_list);
        // The adapter count is polled because the details load after the screen opens.
        assertTrue(await(() -> items.getAdapter().getCount() == 1));
        // The row is built straight from the adapter with a null convert view, so no layout pass
        // is needed to read it.
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Safety Pack", ((TextView) row.findViewById(R.id.order_detail_item_name)).getText().toString());
        // The quantity shows as the text "1", matching the single increment above.
        assertEquals("1", ((TextView) row.findViewById(R.id.order_detail_item_value)).getText().toString());
    }

    @Test
    public void adminSendsADriverAReward_andTheServerRecordsIt() throws Exception {
        // REWARDS_SEND_REWARD and SCORE add the driver list and send path to the admin's rewards
        // screen.
        signIn("admin@demo.test", "Admin#2024", "REWARDS_REWARDS", "REWARDS_SEND_REWARD", "SCORE");
        open(startHome(), R.string.home_item_title_rewards);
        View admin = AppNavigator.getInstance().getTopFragment().getView();
        ListView drivers = admin.findViewById(R.id.reward_driver_list);
        // The balance default of -1 means the wait only ends once a positive balance has actually
        // been stored and the driver list is filled.
        assertTrue(await(() -> AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", -1) > 0 && drivers.getCount() > 0));

        // Selecting the first driver before "next" carries that driver into the send screen.
        drivers.performItemClick(null, 0, 0);
        admin.findViewById(R.id.reward_send_next).performClick();
        idle();
        View send = AppNavigator.getInstance().getTopFragment().getView();
        // The send screen is laid out before its button is used, so its views are measured when
        // clicked.
        layout(send).findViewById(R.id.send_reward_btn).performClick();
        ((EditText) send.findViewById(R.id.send_reward_msg)).setText("Great week");
        send.findViewById(R.id.send_reward_btn).performClick();

        // The send request is matched by its v3 path prefix.
        assertTrue(awaitRequest("POST /fleet-ws/v3/rewards/send.json"));
        // The request is logged as it arrives, before the server's handler stores the reward.
        assertTrue(await(() -> server.store.all("rewards").stream().anyMatch(r -> r.has("rewardMessage") && "Great week".equals(r.get("rewardMessage").getAsString()))));
    }

    @Test
    public void adminAddsFundsWithHisSavedCard() throws Exception {
        // REWARDS_REWARDS alone is enough for the add-funds button on the admin's rewards screen.
        signIn("admin@demo.test", "Admin#2024", "REWARDS_REWARDS");
        open(startHome(), R.string.home_item_title_rewards);
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.reward_btn_add_funds).performClick();
        idle();
        // The add-funds screen asks for the saved cards as soon as it opens.
        assertTrue(awaitRequest("GET /fleet-ws/v3/rewards/account/registeredcards.json"));
        View fund = AppNavigator.getInstance().getTopFragment().getView();
        // His card is listed (and chosen) once the reply came: until then the screen shows its loading view.
        assertTrue(await(() -> ((ListView) fund.findViewById(R.id.add_funds_saved_cards_listview)).getCount() == 1));

        ((EditText) fund.findViewById(R.id.add_funds_amount)).setText("100");
        fund.findViewById(R.id.add_funds_save_btn).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/rewards/account/fund.json"));
        // The stored fund must carry both the typed amount and the saved card's number, showing
        // the saved card was used without being entered.
        assertTrue(await(() -> server.store.all("funds").stream().anyMatch(f -> f.get("amount").getAsInt() == 100
                && "4111 1111 1111 1111".equals(f.get("cardNumber").getAsString()))));
    }

    @Test
    public void adminOrdersADeviceToHisAddress_andFindsTheOrderInTheHistory() throws Exception {
        // REQUEST_NEW_DEVICES gives the device and cable entries of the orders hub.
        signIn("admin@demo.test", "Admin#2024", "REQUEST_NEW_DEVICES");
        open(startHome(), R.string.home_item_title_orders);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_request_device_title);
        // The device types are the first ListView found depth-first in the laid-out screen;
        // position 0 is the first type.
        ListView types = find(layout(AppNavigator.getInstance().getTopFragment().getView()), ListView.class);
        types.performItemClick(null, 0, 0);
        idle();
        // fillShipping returns the form it filled, so the submit button is found on that same
        // view.
        fillShipping().findViewById(R.id.order_device_btn_submit).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/make_it_faster/buy-more/devices"));
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof OrderConfirmationFragment));
        // Index 0 works because the reset store has no orders before this one.
        assertTrue(server.store.all("orders").get(0).toString().contains("1 Main St"));

        // A device order, and its one row: the device and its quantity.
        View details = openTheOneOrdersDetails();
        assertEquals(details.getContext().getString(R.string.order_details_device_title),
                ((TextView) details.findViewById(R.id.order_detail_item_list_title)).getText().toString());
        assertTrue(await(() -> ((ListView) details.findViewById(R.id.order_detail_item_list)).getAdapter().getCount() == 1));
    }

    @Test
    public void adminAsksForAReplacementOfHisAssetTracker_andTheServerRecordsIt_asOneUnitInTheHistoryAndItsDetails() throws Exception {
        // RMA_REQUEST gives the replace-device entry of the orders hub.
        signIn("admin@demo.test", "Admin#2024", "RMA_REQUEST");
        open(startHome(), R.string.home_item_title_orders);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_replace_device_title);
        // The asset tracker (the fourth type): its serial is checked with the server first.
        find(layout(AppNavigator.getInstance().getTopFragment().getView()), ListView.class).performItemClick(null, 3, 3);
        idle();
        View validation = AppNavigator.getInstance().getTopFragment().getView();
        ((EditText) validation.findViewById(R.id.replace_dvc_serial_num)).setText("AST-9001");
        validation.findViewById(R.id.replace_dvc_btn_next).performClick();
        // The serial check is a GET to the validate path; the shipment screen only follows its
        // reply.
        assertTrue(awaitRequest("GET /fleet-ws/make_it_faster/buy-more/devices/validate"));
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof ReplaceDeviceShipmentFragment));

        fillShipping().findViewById(R.id.order_replace_btn_submit).performClick();
        assertTrue(awaitRequest("POST /fleet-ws/make_it_faster/buy-more/replace"));
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof OrderConfirmationFragment));
        // The order record carries the typed serial, so the stored replacement is tied to that
        // tracker.
        assertTrue(server.store.all("orders").get(0).toString().contains("AST-9001"));

        // In the history, and in its details, one unit (the one defective tracker).
        ListView items = openTheOneOrdersDetails().findViewById(R.id.order_detail_item_list);
        assertTrue(await(() -> items.getAdapter().getCount() == 1));
        // The single detail row shows a quantity of "1" for the one replaced unit.
        assertEquals("1", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.order_detail_item_value)).getText().toString());
    }

    @Test
    public void adminOrdersCables_andSeesTheOrderConfirmed() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REQUEST_NEW_DEVICES");
        open(startHome(), R.string.home_item_title_orders);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_request_cable_title);
        // The first cable type opens the cable details screen, checked by class below.
        find(layout(AppNavigator.getInstance().getTopFragment().getView()), ListView.class).performItemClick(null, 0, 0);
        idle();
        assertEquals(OrderCableDetailsFragment.class, AppNavigator.getInstance().getTopFragment().getClass());

        fillShipping().findViewById(R.id.order_cable_btn_submit).performClick();
        assertTrue(awaitRequest("POST /fleet-ws/make_it_faster/buy-more/cables"));
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof OrderConfirmationFragment));
        // As with the device order, the store held no orders before, so index 0 is this one.
        assertTrue(server.store.all("orders").get(0).toString().contains("1 Main St"));
    }

    @Test
    public void adminOpensACableOrderThatNamesADevice_andItsDetailsShowWithoutAnItemRow() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REQUEST_NEW_DEVICES");
        // A cable order whose device type is the OBD device, which is no cable.
        storeOrder(4, 1, true);
        open(startHome(), R.string.home_item_title_orders);
        View details = layout(openTheOneOrdersDetails());
        // The details open but the item list stays empty, since no cable row matches the device
        // type.
        assertEquals(0, ((ListView) details.findViewById(R.id.order_detail_item_list)).getAdapter().getCount());
    }

    @Test
    public void adminOpensADeviceOrderTheServerHasNoShippingFor_andGetsItsNoDataMessageAfterOneFetch() throws Exception {
        signIn("admin@demo.test", "Admin#2024", "REQUEST_NEW_DEVICES");
        // Request type 1, device type 1, and no shipping details in the stored order.
        storeOrder(1, 1, false);
        open(startHome(), R.string.home_item_title_orders);
        View details = openTheOneOrdersDetails();
        assertTrue(awaitRequest("GET /fleet-ws/make_it_faster/buy-more/order-detail"));
        assertTrue(await(() -> findText(details, text(R.string.order_details_no_data_msg)) != null));
        // Exactly one detail request, so the screen shows its message after a single fetch instead
        // of asking again.
        assertEquals(1, server.received().stream().filter(r -> r.startsWith("GET /fleet-ws/make_it_faster/buy-more/order-detail")).count());
    }

    @Test
    public void driverTakesHisJobThroughItsWorkflow_andReadsItsHistory() throws Exception {
        // JOB with WORK gives the jobs entry on the work screen.
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB");
        ListView jobs = openSyncedJobList();
        jobs.performItemClick(null, 0, 0);
        idle();
        View details = AppNavigator.getInstance().getTopFragment().getView();
        // The dialog showing before the click is kept so the wait below can detect the new one by
        // identity.
        Dialog shown = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.job_details_btn_job_actions).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != shown));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs/status/update.json"));
        // The job was assigned, not started: its action runs the workflow's start status.
        assertTrue(await(() -> server.store.find("jobs", "id", "1401").has("actualStartDateTime")));

        // Started, the action moves it on to the next status at once, and only the end asks first.
        Dialog started = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.job_details_btn_job_actions).performClick();
        // Count 2: the start request is still in the log.
        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs/status/update.json", 2));
        // Status 2 is the workflow's next status after the start.
        assertTrue(await(() -> "2".equals(server.store.find("jobs", "id", "1401").get("statusId").getAsString())));
        assertTrue(ShadowDialog.getLatestDialog() == started);
        details.findViewById(R.id.job_details_btn_job_actions).performClick();
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != started));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Count 3 covers start, move and end requests with the same path.
        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs/status/update.json", 3));
        assertTrue(await(() -> server.store.find("jobs", "id", "1401").has("actualEndDateTime")));

        // Its history: assigned, then the three statuses, and the time it took.
        details.findViewById(R.id.job_details_btn_job_history).performClick();
        idle();
        View history = AppNavigator.getInstance().getTopFragment().getView();
        // Four rows: the assigned entry plus the three statuses reached through the actions.
        assertEquals(4, ((ListView) history.findViewById(R.id.job_history_list)).getCount());
        // The job ran only seconds, so the duration text ends in a seconds unit.
        assertTrue(((TextView) history.findViewById(R.id.job_history_duration)).getText().toString().endsWith("s"));
    }

    @Test
    public void driverOpensTheHistoryOfAJobStartedElsewhere_andGetsItFromTheServer() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB");
        // Started from the web an hour ago and now en route: the phone has none of its history.
        long now = System.currentTimeMillis();
        JsonObject job = server.store.find("jobs", "id", "1401");
        job.addProperty("statusId", "2");
        job.addProperty("actualStartDateTime", now - 3600000);
        job.addProperty("statusExecutionTime", now - 1800000);
        // Each row gives status id, status name and how many ms before now it happened.
        for (String[] h : new String[][] {{"1", "Assigned", "3600000"}, {"2", "En route", "1800000"}}) {
            JsonObject record = new JsonObject();
            record.addProperty("jobId", "1401");
            record.addProperty("statusId", h[0]);
            record.addProperty("statusName", h[1]);
            record.addProperty("time", now - Long.parseLong(h[2]));
            server.store.add("jobHistory", record);
        }
        // The job list opens only after the sync brought the edited job, so it shows the
        // web-started state.
        openSyncedJobList().performItemClick(null, 0, 0);
        idle();
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_details_btn_job_history).performClick();
        idle();

        // With no local history the history screen fetches it from the job's transit endpoint.
        assertTrue(awaitRequest("GET /fleet-ws/v3/jobs/1401/transit.json"));
        View history = AppNavigator.getInstance().getTopFragment().getView();
        assertTrue(await(() -> ((ListView) history.findViewById(R.id.job_history_list)).getCount() == 3));
        // The duration counts from the start an hour ago, so it begins with the hour unit.
        assertTrue(((TextView) history.findViewById(R.id.job_history_duration)).getText().toString().startsWith("1hr"));
    }

    @Test
    public void driverFiltersHisJobsByStatus() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB");
        openSyncedJobList();
        // The filter option opens the filter screen on top of the list.
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_list_option_filter).performClick();
        idle();
        View filter = AppNavigator.getInstance().getTopFragment().getView();
        ((CheckBox) filter.findViewById(R.id.job_filter_status_new)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.job_filter_status_in_progress)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.job_filter_status_completed)).setChecked(false);
        // No status at all is refused and the screen stays.
        filter.findViewById(R.id.job_filter_btn_save).performClick();
        idle();
        // Still the filter screen, since saving with no status checked is refused.
        assertEquals(JobFilterFragment.class, AppNavigator.getInstance().getTopFragment().getClass());

        // Only completed jobs: the one new job is filtered out.
        ((CheckBox) filter.findViewById(R.id.job_filter_status_completed)).setChecked(true);
        filter.findViewById(R.id.job_filter_btn_save).performClick();
        idle();
        assertEquals(JobListFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
        View shown = AppNavigator.getInstance().getTopFragment().getView();
        // The list hides once no job matches, while the indicator shows a filter is active.
        assertTrue(await(() -> shown.findViewById(R.id.job_list_view).getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.job_list_filter_active_indicator).getVisibility());
    }

    @Test
    public void driverAddsANewContactToTheJobHeCreates() throws Exception {
        // The contact privileges let the create form open and create contacts.
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB", "JOB_CREATE_MOBILE", "JOB_CONTACT_VIEW", "JOB_CONTACT_CREATE");
        openSyncedJobList();
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_list_btn_create_job).performClick();
        idle();
        View form = AppNavigator.getInstance().getTopFragment().getView();
        form.findViewById(R.id.job_create_contact).performClick();
        // Opening the contact field loads the contact list from the server.
        assertTrue(awaitRequest("GET /fleet-ws/v3/jobs/contacts.json"));
        View contacts = AppNavigator.getInstance().getTopFragment().getView();
        ListView first = contacts.findViewById(R.id.job_contact_list_view);
        // One contact is seeded before any is created.
        assertTrue(await(() -> first.getCount() == 1));

        // This button id is reused on the create screen, where the second click below submits the
        // form.
        contacts.findViewById(R.id.job_contact_btn_create).performClick();
        idle();
        View create = AppNavigator.getInstance().getTopFragment().getView();
        ((EditText) create.findViewById(R.id.job_contact_create_fn)).setText("Bo");
        ((EditText) create.findViewById(R.id.job_contact_create_ln)).setText("Baker");
        ((EditText) create.findViewById(R.id.job_contact_create_phone)).setText("5550300");
        ((EditText) create.findViewById(R.id.job_contact_create_email)).setText("bo@bakery.test");
        create.findViewById(R.id.job_contact_btn_create).performClick();
        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs/contacts.json"));
        // The store is polled because the request is logged before the handler saves the contact.
        assertTrue(await(() -> server.store.find("jobContacts", "email", "bo@bakery.test") != null));

        // Back on the list with the new contact, chosen for the job.
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof JobContactFragment
                && ((ListView) AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_contact_list_view)).getCount() == 2));
        ListView people = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_contact_list_view);
        int bo = 0;
        // Rows are searched through laid-out children until the name cell contains the new first
        // name; the loop assumes the name is present.
        while (!((TextView) layout(people).getChildAt(bo).findViewById(R.id.job_contact_cell_name)).getText().toString().contains("Bo")) {
            bo++;
        }
        people.performItemClick(null, bo, bo);
        idle();
        // Choosing the contact returns to the create form, which is still held from before and
        // shows the contact's full name.
        assertEquals("Bo Baker", ((TextView) form.findViewById(R.id.job_create_contact)).getText().toString());
    }

    @Test
    public void driverCreatesAJob_andTheServerStoresIt() throws Exception {
        signIn("driver@demo.test", "Driver#2024", "WORK", "JOB", "JOB_CREATE_MOBILE");
        open(startHome(), R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.job_title);
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_list_btn_create_job).performClick();
        // The create form loads the workflows from the server when it opens.
        assertTrue(awaitRequest("GET /fleet-ws/v3/jobs/workflows.json"));
        View form = AppNavigator.getInstance().getTopFragment().getView();
        // One workflow in the spinner, selected by default, so the job is created with it.
        assertTrue(await(() -> ((Spinner) form.findViewById(R.id.job_create_workflow_spinner)).getCount() == 1));

        ((EditText) form.findViewById(R.id.job_create_number)).setText("J-77");
        ((EditText) form.findViewById(R.id.job_create_description)).setText("Pick up crates");
        form.findViewById(R.id.job_create_btn).performClick();

        assertTrue(awaitRequest("POST /fleet-ws/v3/jobs.json"));
        assertTrue(await(() -> server.store.find("jobs", "number", "J-77") != null));
        // The stored job names workflow 1201, the only one offered.
        assertEquals("1201", server.store.find("jobs", "number", "J-77").get("workflowId").getAsString());
    }

    @Test
    public void driverOpensAFormFromTheFormsList() throws Exception {
        // FORMS_LITE gives the forms entry on the work screen.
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
        // The URL ends with the form's id joined directly to the signed-in user's login.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("fleet-web/forms/1501driver@demo.test"));
    }

    /** From the orders hub, the order history, then its one order's details; returns the details' view. */
    private static View openTheOneOrdersDetails() throws Exception {
        // Pops back to the orders hub first, which is then cast to HomeFragment so its tiles open
        // the same way as the home screen's.
        AppNavigator.getInstance().popBackStackTo(OrdersFragment.class.getName());
        idle();
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.orders_history_title);
        ListView history = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.order_history_list);
        // Exactly one order is required in the history, and row 0 is opened.
        assertTrue(await(() -> layout(history).getCount() == 1));
        history.performItemClick(null, 0, 0);
        idle();
        assertTrue(await(() -> AppNavigator.getInstance().getTopFragment() instanceof OrderDetailsFragment));
        return AppNavigator.getInstance().getTopFragment().getView();
    }

    /** Puts an order of the admin's on the server: two units of the device type, shipped to him or not. */
    private void storeOrder(int requestType, int deviceType, boolean shipped) {
        // The id takes the store's next id so it does not clash with other orders.
        JsonObject order = new JsonObject();
        order.addProperty("orderId", "ORD-" + server.store.nextId());
        // u-101 is the admin's user id, so the order shows in his history; the quantity is always
        // 2.
        order.addProperty("userId", "u-101");
        order.addProperty("requestTypeId", requestType);
        order.addProperty("deviceTypeId", deviceType);
        order.addProperty("quantity", 2);
        order.addProperty("orderStatus", "PLACED");
        // Without shipped, the order has no shippingDetails, which the details test relies on.
        if (shipped) {
            JsonObject shipping = new JsonObject();
            shipping.addProperty("name", "Ann Admin");
            shipping.addProperty("address", "1 Main St");
            order.add("shippingDetails", shipping);
        }
        server.store.add("orders", order);
    }

    /** Fills the shipping form of the screen on top and returns its view. */
    private static View fillShipping() {
        // The shipping fields share ids across the device, cable and replacement screens, so one
        // helper fills each of them.
        View form = AppNavigator.getInstance().getTopFragment().getView();
        ((TextView) form.findViewById(R.id.orders_shipping_details_name)).setText("Ann Admin");
        ((TextView) form.findViewById(R.id.orders_shipping_details_phone)).setText("3135550100");
        ((TextView) form.findViewById(R.id.orders_shipping_details_city)).setText("Detroit");
        ((TextView) form.findViewById(R.id.orders_shipping_details_address)).setText("1 Main St");
        ((TextView) form.findViewById(R.id.orders_shipping_details_state)).setText("MI");
        ((TextView) form.findViewById(R.id.orders_shipping_details_zip)).setText("48201");
        return form;
    }

    /** Opens the job list after the profile sync (as after the login screen) brought the jobs. */
    private ListView openSyncedJobList() throws Exception {
        // Home is started first so the session exists when the sync runs.
        HomeFragment home = startHome();
        // Forcing the sync fetches the jobs before the list opens, as after a normal login.
        CommunicationService.getInstance().requestImmediateSync();
        assertTrue(awaitRequest("GET /fleet-ws/v3/jobs.json"));
        open(home, R.string.home_item_title_work);
        open((HomeFragment) AppNavigator.getInstance().getTopFragment(), R.string.job_title);
        ListView jobs = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.job_list_view);
        // Exactly one job is expected; it is the job the tests click at position 0.
        assertTrue(await(() -> layout(jobs).getCount() == 1));
        return jobs;
    }

    /**
     * Measures exactly 1080 by 1920 and lays the view out at that size so adapter views build
     * their rows; it returns the same view so calls can chain.
     */
    private static <T extends View> T layout(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Waits up to 20 s for the condition, letting the main looper run. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries of 100 ms (20 s); the looper is drained before each check, so work
        // already queued is seen on the first try, and false is returned so callers assert.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Depth-first, parents before children: returns the view itself if it matches, otherwise the
     * first match among descendants in child order, or null if none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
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

    /**
     * Depth-first search for a TextView whose text exactly equals the given string; contentEquals
     * lets styled text match too, and null means no such view.
     */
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

    /**
     * The tile is chosen by exact title equality against the resolved string; all titles seen are
     * collected so a failed lookup names what was offered.
     */
    private static void open(HomeFragment screen, int title) {
        HomeItemAdapter tiles = (HomeItemAdapter) ((GridView) screen.getView().findViewById(R.id.home_grid)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tiles.getCount(); i++) {
            titles.append(tiles.getItem(i).getTitle()).append(", ");
            if (text(title).equals(tiles.getItem(i).getTitle())) {
                // The click goes through the screen's own handler with only the position, so no
                // row view is needed, and the looper is drained to show the next screen.
                screen.onItemClick(null, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No tile " + text(title) + " in " + titles);
    }

    /**
     * Adds each setting to both roles 11 and 12 in the server's privileges, so the profile sync
     * does not drop them, then signs in with the same settings locally.
     */
    private void signIn(String user, String password, String... settings) throws Exception {
        // The account has the settings on the server too, so the profile sync keeps them.
        for (String role : new String[] {"11", "12"}) {
            for (String setting : settings) {
                server.store.object("privileges").getAsJsonArray(role).add(setting);
            }
        }
        AppSession.signIn(user, password, settings);
    }

    /**
     * setup runs the activity through create, start and resume; draining the looper lets the home
     * fragment be committed before it is read off the top.
     */
    private static HomeFragment startHome() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return (HomeFragment) AppNavigator.getInstance().getTopFragment();
    }

    /**
     * Resolves the string through the application context, so titles compare against the
     * configured locale's text.
     */
    private static String text(int res) {
        return BaseApplication.getAppContext().getString(res);
    }

    /**
     * The main looper is paused under Robolectric, so queued tasks such as fragment commits and
     * reply callbacks run only when it is drained here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 25 s: the time card event waits for its GPS stitch, which gives up after one 10 s
     * location wait when the app has no location permission.
     */
    private boolean awaitRequest(String prefix) throws InterruptedException {
        // Waits for the first matching request.
        return awaitRequest(prefix, 1);
    }

    /**
     * Up to 250 tries of 100 ms (25 s); the count includes earlier requests of the same test with
     * that prefix, so a count of n waits for the nth.
     */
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
