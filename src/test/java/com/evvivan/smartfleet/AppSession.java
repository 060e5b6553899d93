package com.evvivan.smartfleet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.GetDataQueue;
import com.evvivan.framework.communication.PriorityDataQueue;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.AppNavigator;
import fleetserver.FleetServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the area tests share: a login against the server stand-in stored as LoginCommTask stores
 * it, the app started to its home screen, and waiting (with a deadline) for the app's threads.
 */
public final class AppSession {

    private AppSession() {
    }

    /** The stand-in's login reply stored by the app, the first-run steps done, and these settings on. */
    public static void signIn(String user, String password, String... settings) throws Exception {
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
        // The home screen's equipment walkthrough, shown once after the first setup, already seen.
        prefs.putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        for (String setting : settings) {
            AppSettings.getInstance().setBoolean(setting, true);
        }
    }

    /**
     * Ends the app's communication thread, for an @After: it is a static singleton that outlives
     * each test's app, and a request of one test reaching the server after the next test's reset
     * would be refused (401) and log that test out. False if it is still busy after 20 s.
     */
    public static boolean stopCommunication() throws InterruptedException {
        CommunicationService service = CommunicationService.getInstance();
        service.stopService();
        // It stops after its current pass (stopService ends its wait); no interrupt, which would
        // break a task of that pass in the middle.
        service.join(20000);
        return !service.isAlive();
    }

    /**
     * For a @Before, ahead of the server's reset: the app's communication thread and its queues are
     * static, so they outlive each test's app. The request in flight is waited for, what the test
     * before left queued is dropped, and what the thread posted runs now (with nobody logged in),
     * so no late request of the test before reaches this test's server or logs its user out.
     */
    public static void dropLateRequests() throws Exception {
        for (Class<?> queue : new Class<?>[] {GetDataQueue.class, PriorityDataQueue.class}) {
            Field tasks = queue.getDeclaredField("queue");
            tasks.setAccessible(true);
            ((List<?>) tasks.get(null)).clear();
        }
        CommunicationService service = CommunicationService.getInstance();
        if (!awaitRequestsAnswered()) {
            throw new AssertionError("the communication thread is still busy with the test before");
        }
        if (service.isAlive()) {
            service.reloadSendQueue();
        }
        idle();
        // The tag and trackee syncs are static too: one whose next request was dropped would stay "in progress".
        for (Class<?> manager : new Class<?>[] {TagManager.class, TrackeeManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Waits until the app's communication thread has nothing queued to fetch and waits for work; false after 20 s. */
    public static boolean awaitRequestsAnswered() throws InterruptedException {
        CommunicationService service = CommunicationService.getInstance();
        return await(() -> service.getGetDataQueueSize() == 0 && (!service.isAlive()
                || service.getState() == Thread.State.WAITING || service.getState() == Thread.State.TIMED_WAITING));
    }

    /** Starts the app as the launcher does and returns its home screen. */
    public static HomeFragment startHome() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        idle();
        return (HomeFragment) AppNavigator.getInstance().getTopFragment();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds; false after 20 s. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until the stand-in has received a request whose "METHOD path" starts with prefix. */
    public static boolean awaitRequest(String prefix) throws Exception {
        FleetServer server = FleetServer.shared();
        return await(() -> server.received().stream().anyMatch(r -> r.startsWith(prefix)));
    }

    /** The first view under view that shows exactly text, or null. */
    public static View findText(View view, String text) {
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

    /** POSTs json to the stand-in (as another client of the back end would) and returns the reply. */
    public static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(FleetServer.shared().url() + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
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
