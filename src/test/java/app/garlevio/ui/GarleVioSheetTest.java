/*
 * Two Robolectric tests of the assistant sheet on a map screen. setUp resets the shared
 * singletons, signs in, grants RECORD_AUDIO and registers a recognition service, so
 * SpeechRecognizer finds a service to use. The first test syncs, turns two settings on, opens the
 * live map from the home grid and waits for its trackees. It then feeds a recognized phrase and
 * waits for the tag. The second test uses MapScreen and drives the option list that the sheet
 * shows in a dialog.
 */
package app.garlevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.AppNavigator;
import app.chat.bot.WatsonConversation;

import chatbot.ChatResponseEvent;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.garleVio.view.GarleVioButton;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import fleetserver.FleetServer;
import speech.ChatBotManager;
import watson.assistant.LiveMapAssistantResponse;
import watson.assistant.ViewMode;
import watsonstub.WatsonStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The live map's assistant sheet: opened from the live map's button after the fleet admin logs in,
 * a spoken question goes to the Watson Assistant stand-in and comes back as a map filter whose tag
 * the button shows; then the option answer, on a screen that joins the sheet as LiveMapFragment
 * does (attachMap in onAttach, the button in its view).
 */
@RunWith(RobolectricTestRunner.class)
public class GarleVioSheetTest {

    /** A map screen's use of the sheet. */
    public static class MapScreen extends FleetBaseFragment {
        /**
         * Holds each event passed to the callback given to attachMap, one entry per assistant
         * answer, in arrival order.
         */
        final List<ChatResponseEvent> filters = new ArrayList<>();

        @Override
        public void onAttach(android.content.Context context) {
            super.onAttach(context);
            // attachMap runs in onAttach, before onCreateView, so the sheet knows the screen, its
            // view mode and its option list before the button is attached.
            GarleVioManager.getInstance().attachMap(this, ViewMode.LIVE_MAP, Arrays.asList("Vehicles with ignition on"),
                    event -> filters.add(event));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The tests find sa_floating_btn and sa_tag inside the view returned here, so those
            // views come from the GarleVioButton itself.
            GarleVioButton button = new GarleVioButton(getActivity());
            button.setId(R.id.lm_smart_assist_btn);
            GarleVioManager.getInstance().attachButton(button);
            return button;
        }

        @Override
        public void initViews() {
        }

        @Override
        protected String getScreenTitle() {
            return "Map";
        }
    }

    @Before
    public void setUp() throws Exception {
        // Robolectric runs these tests in one JVM. Each call clears state that an earlier test
        // left in a process-wide singleton.
        AppSession.dropLateRequests();
        FleetServer.shared().reset();
        WatsonStub.shared().reset();
        ChatBotManager.getInstance().release();
        WatsonConversation.clearInstance();
        SettingsCache.getInstance().clear();
        // The fleet admin's session, as the login screen stores the stand-in's reply.
        AppSession.signIn("admin@demo.test", "Admin#2024");
        Application app = RuntimeEnvironment.getApplication();
        // Recording permission and a service answering RecognitionService.SERVICE_INTERFACE let
        // SpeechRecognizer start listening under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tag's text at its real width
    public void liveMapsAssistantButtonAsksTheStandInAndTagsTheFilter() throws Exception {
        // The onboarding's first sync (the admin's privileges, among them the vehicle and asset views) before home.
        List<Integer> synced = new ArrayList<>();
        // The handler runs on the main looper, so the result only arrives while waitFor idles it.
        CommunicationService.getInstance().enqueue(new SyncCommTask(new CommunicationHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                synced.add(msg.what);
            }
        }));
        waitFor(() -> !synced.isEmpty());
        // 1 is the result code the sync is expected to send on success.
        assertEquals(1, (int) synced.get(0));
        SettingsCache.getInstance().setBoolean("LIVE_MAPS", true);
        SettingsCache.getInstance().setBoolean("AFM_ASSISTANT", true);

        Robolectric.buildActivity(BaseActivity.class).setup();
        // This idle lets the home fragment's commit and views complete before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        GridView tiles = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.home_grid);
        String title = RuntimeEnvironment.getApplication().getString(R.string.home_item_title_live_map);
        // The tile index is found by matching the live map title against each NavItem in the
        // grid's adapter, so the test does not depend on tile order.
        int tile = 0;
        while (!title.equals(((NavItem) tiles.getAdapter().getItem(tile)).getTitle())) {
            tile++;
        }
        // The clicked view is null, and both position and id are the found index.
        tiles.performItemClick(null, tile, tile);
        shadowOf(Looper.getMainLooper()).idle();
        View map = AppNavigator.getInstance().getTopFragment().getView();
        // The map's trackees are there (its refresh countdown runs), so the answer's filter is applied to them.
        TextView timer = map.findViewById(R.id.lm_timer_view);
        // Formatting the countdown string with an empty argument leaves only its fixed start, so
        // startsWith matches whatever count follows.
        String countdown = RuntimeEnvironment.getApplication().getString(R.string.lm_refresh_later, "");
        long end = System.currentTimeMillis() + 20000;
        while (!timer.getText().toString().startsWith(countdown)) {
            assertTrue("the live map's trackees not loaded in 20 s", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms, so the map's timed loading and countdown
            // can advance.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }

        map.findViewById(R.id.sa_floating_btn).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("show vehicles with ignition off")));
        // triggerOnResults hands the bundle to the listener of the recognizer that the button
        // click started.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);

        TextView tag = map.findViewById(R.id.sa_tag);
        waitFor(() -> "Ignition off".equals(tag.getText().toString()));
        // A further idle lets layout run, so the tag's width reflects its new text.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tag.getWidth() >= tag.getPaint().measureText("Ignition off")); // the whole tag shows above the button
        // The recorded requests must include one carrying the spoken phrase.
        assertTrue(WatsonStub.shared().received().stream().anyMatch(r -> r.contains("show vehicles with ignition off")));
    }

    @Test
    public void optionAnswerListsTheOptionsAndAChosenOptionIsAsked() {
        Robolectric.buildActivity(BaseActivity.class).setup();
        MapScreen screen = new MapScreen();
        AppNavigator.getInstance().navigateTo(screen);
        // The idle commits the navigation, so screen.getView is set below.
        shadowOf(Looper.getMainLooper()).idle();
        screen.getView().findViewById(R.id.sa_floating_btn).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("what can you do")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);

        waitFor(() -> !screen.filters.isEmpty());
        // The first answer is the option answer, and its three entities are what the sheet lists.
        assertEquals(3, screen.filters.get(0).getEntities().size());
        ListView options = findSheetList();
        // The list's parent must be visible, not only the list.
        assertEquals(View.VISIBLE, ((View) options.getParent()).getVisibility());
        // Row 0 shows the option given to attachMap in MapScreen.onAttach.
        assertEquals("Vehicles with ignition on", ((TextView) options.getAdapter().getView(0, null, options).findViewById(R.id.response_item_text)).getText().toString());

        // Choosing row 0 makes the sheet ask that option, and a second event then reaches filters.
        options.performItemClick(null, 0, 0);
        waitFor(() -> screen.filters.size() >= 2);
        // The second event must be an ignition model with ignition on, and the tag follows it.
        assertTrue(((LiveMapAssistantResponse.IgnitionModel) screen.filters.get(1)).isIgnitionOn());
        assertEquals("Ignition on", ((TextView) screen.getView().findViewById(R.id.sa_tag)).getText().toString());
    }

    /**
     * Searches the dialogs Robolectric recorded for a showing one that holds the options list, and
     * fails if there is none.
     */
    private static ListView findSheetList() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.options_list_view) != null) {
                return (ListView) dialog.findViewById(R.id.options_list_view);
            }
        }
        throw new AssertionError("no sheet");
    }

    /**
     * Each round idles the main looper before checking, so posted callbacks run first. idle only
     * runs tasks already due and does not move the looper clock. An interrupt is re-flagged and
     * the loop continues until 20 s of wall time have passed.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("timed out");
    }
}
