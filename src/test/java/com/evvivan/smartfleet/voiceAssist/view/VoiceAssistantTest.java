/*
 * Drives the voice assistant screen end to end under Robolectric. setUp resets the shared session,
 * server, Watson stub and caches, then signs in. Each test seeds Score or ScoreTrend rows and
 * AppSettings flags, then opens the screen through the home grid with openAssistant. It then sends
 * a typed or spoken question and waits with waitFor, which idles the main looper, until the chat
 * list grows or the stub has recorded the expected request. answerCell reads the top fragment from
 * AppNavigator, so it only works after openAssistant has made the assistant screen the top
 * fragment.
 */
package com.evvivan.smartfleet.voiceAssist.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.AppNavigator;

import com.evvivan.smartfleet.AppSession;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import database.DatabaseManager;

import app.chat.bot.WatsonConversation;
import fleetserver.FleetServer;
import speech.ChatBotManager;
import watsonstub.WatsonStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The voice assistant screen, opened from its home tile after the driver logs in, talks to the Watson
 * Assistant stand-in through the Dagger-built presenter: typed questions are answered as cards,
 * spoken questions are answered aloud.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {

    /**
     * Reset in setUp; its received() list holds the request bodies the app sent, which the tests
     * search for the question text or for context values such as "my_score" that the app supplies.
     */
    private WatsonStub watson;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same state: the session, the fleet server, the stub, the
        // chatbot manager, the conversation and the settings cache are shared instances that would
        // otherwise carry values from one test into the next.
        AppSession.dropLateRequests();
        FleetServer.shared().reset();
        watson = WatsonStub.shared();
        watson.reset();
        // A new app process: no speech engine or assistant session left from an earlier test.
        ChatBotManager.getInstance().release();
        WatsonConversation.clearInstance();
        SettingsCache.getInstance().clear();
        // The driver's session, as the login screen stores the stand-in's reply.
        AppSession.signIn("driver@demo.test", "Driver#2024");
    }

    /** Sends the question as the driver types it and returns the answer's cell, of the given view type. */
    private static View answerCell(RecyclerView messages, String question, int viewType) {
        // Reads the top fragment at call time, so it finds the input field only when openAssistant
        // has already made the assistant screen the top fragment.
        View screen = AppNavigator.getInstance().getTopFragment().getView();
        ((EditText) screen.findViewById(R.id.chatbotEditText)).setText(question);
        screen.findViewById(R.id.chatbotSendButton).performClick();

        // Three items means the greeting, the driver's question and the answer. The reply is
        // produced off the main thread, so waitFor keeps idling the looper until it is posted.
        waitFor(() -> messages.getAdapter().getItemCount() >= 3);
        // The answer is taken as the last item, and its view type selects the card layout: 6 for
        // the contact card and 1 for a plain text message in the tests below.
        int last = messages.getAdapter().getItemCount() - 1;
        assertEquals(viewType, messages.getAdapter().getItemViewType(last));
        // findViewHolderForAdapterPosition gives no holder for an item that is not laid out, so
        // the list is scrolled to the answer and the looper idled before the holder is looked up.
        messages.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        return messages.findViewHolderForAdapterPosition(last).itemView;
    }

    private RecyclerView openAssistant() {
        // The driver reaches the assistant from its home tile.
        AppSettings.getInstance().setBoolean("AFM_ASSISTANT", true);
        Robolectric.buildActivity(BaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the driver's landing tile to the home tiles.
        AppNavigator.getInstance().goHome();
        shadowOf(Looper.getMainLooper()).idle();
        GridView tiles = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.home_grid);
        String title = RuntimeEnvironment.getApplication().getString(R.string.home_item_title_assistant);
        int tile = 0;
        // Finds the tile by its localized title rather than by a fixed position, so the order of
        // the tiles does not matter.
        while (!title.equals(((NavItem) tiles.getAdapter().getItem(tile)).getTitle())) {
            tile++;
        }
        // The grid's item click is driven with no child view; the index serves as both position
        // and id.
        tiles.performItemClick(null, tile, tile);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppNavigator.getInstance().getTopFragment() instanceof VoiceAssistantFragment);
        // Declared final so the lambda below can read it.
        final RecyclerView messages = AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.chatbot_recycler_view);
        // The session opens with the assistant's greeting.
        waitFor(() -> messages.getAdapter().getItemCount() >= 1);
        return messages;
    }

    @Test
    public void typedQuestionIsAnsweredWithTheContactCard() {
        RecyclerView messages = openAssistant();
        // The contact card's phone field is checked, and then the stub's log is checked for the
        // typed text, which shows that the question reached the assistant.
        TextView phone = answerCell(messages, "How do I reach customer care?", 6).findViewById(R.id.phone_number);
        assertTrue(phone.getText().toString().contains("1-800-555-0199"));
        assertTrue(watson.received().stream().anyMatch(r -> r.contains("How do I reach customer care?")));
    }

    @Test
    public void scoreIsNotGivenWithoutTheScorePackage() {
        // Turned off before the screen opens, so the app reports a score of 0 to the assistant,
        // and the answer is the plain text message (view type 1) saying that the score package is
        // unavailable.
        AppSettings.getInstance().setBoolean("SCORE", false);
        RecyclerView messages = openAssistant();
        TextView answer = answerCell(messages, "What is my score?", 1).findViewById(R.id.txtMessage);
        String unavailable = RuntimeEnvironment.getApplication().getString(R.string.chatbot_score_package_unavailable);
        assertEquals(unavailable, answer.getText().toString());
        // The app answered the assistant's request for the score with its own data before the reply.
        assertTrue(watson.received().stream().anyMatch(r -> r.contains("\"my_score\":0")));
    }

    @Test
    public void scoreFromTheAppsOwnDataIsAnsweredWithTheScoreCard() {
        // A stored fleet score of 87.0 reaches the assistant as "my_score":87 in a request body,
        // as checked at the end.
        Score score = new Score();
        score.userId = "u-102";
        score.fleetScore = 87.0;
        DatabaseManager.getInstance().save(score);
        AppSettings.getInstance().setBoolean("SCORE", true);

        RecyclerView messages = openAssistant();
        View screen = AppNavigator.getInstance().getTopFragment().getView();
        ((EditText) screen.findViewById(R.id.chatbotEditText)).setText("What is my score?");
        screen.findViewById(R.id.chatbotSendButton).performClick();

        waitFor(() -> messages.getAdapter().getItemCount() >= 3);
        // View type 2 is the score card; only the type is checked, so no view holder is needed.
        assertEquals(2, messages.getAdapter().getItemViewType(messages.getAdapter().getItemCount() - 1));
        assertTrue(watson.received().stream().anyMatch(r -> r.contains("\"my_score\":87")));
    }

    @Test
    public void trendWithOnlyDistractedDrivingEventsIsDrawnAsAPie() {
        Score score = new Score();
        score.userId = "u-102";
        score.fleetScore = 87.0;
        DatabaseManager.getInstance().save(score);
        ScoreTrend trend = new ScoreTrend();
        // One hour (3600000 ms) before now, with three distracted-driving events and a fleet score
        // of 90.
        trend.date = System.currentTimeMillis() - 3600000L;
        trend.fleetScore = 90.0;
        trend.distractedDrivingCount = 3;
        DatabaseManager.getInstance().save(trend);
        AppSettings.getInstance().setBoolean("SCORE", true);

        RecyclerView messages = openAssistant();
        // Set after the screen is open and before the trend question is sent.
        AppSettings.getInstance().setBoolean("enable.distracted.driving.weightage", true);
        View cell = answerCell(messages, "Show my score trend", 4);
        // The day's three distracted-driving events are drawn, not reported as none.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.chatbot_trends_events_pie).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.chatbot_trends_events_pie_empty_label).getVisibility());
    }

    @Test
    public void topDriversAreCountedByTheAppAndListed() {
        AppSettings.getInstance().setBoolean("SCORE", true);
        AppSettings.getInstance().setBoolean("SCORE_ALLOW_COMPARE", true);
        // The "1=1" filter matches every row, so the only Score rows left are the three ranked
        // ones saved below.
        DatabaseManager.getInstance().delete(Score.class, "1=1");
        // Creates ranks 1 to 3 with user ids "201" to "203" and fleet scores 99, 98 and 97. The
        // app reports three ranks (topRankerSize 3), and the answer lists two of them.
        for (int rank = 1; rank <= 3; rank++) {
            Score score = new Score();
            score.userId = "20" + rank;
            score.firstName = "Driver" + rank;
            score.rank = rank;
            score.fleetScore = 100.0 - rank;
            DatabaseManager.getInstance().save(score);
        }

        RecyclerView messages = openAssistant();
        View screen = AppNavigator.getInstance().getTopFragment().getView();
        ((EditText) screen.findViewById(R.id.chatbotEditText)).setText("Show the top 2 drivers");
        screen.findViewById(R.id.chatbotSendButton).performClick();

        waitFor(() -> messages.getAdapter().getItemCount() >= 3);
        // View type 7 is the list of top drivers.
        assertEquals(7, messages.getAdapter().getItemViewType(messages.getAdapter().getItemCount() - 1));
        // First the assistant asks how many ranks there are, then it answers with how many to list.
        assertTrue(watson.received().stream().anyMatch(r -> r.contains("\"topRankerSize\":3")));
    }

    @Test
    public void questionAfterAnOptionsOnlyReplyIsAnswered() {
        RecyclerView messages = openAssistant();
        View screen = AppNavigator.getInstance().getTopFragment().getView();
        // The stand-in answers this with options only, no text.
        ((EditText) screen.findViewById(R.id.chatbotEditText)).setText("What can you do?");
        screen.findViewById(R.id.chatbotSendButton).performClick();
        // The options-only reply adds no text item to wait for. So the test first waits until the
        // stub has the question, then for one more second of wall-clock time while the looper
        // keeps running, to let that reply be handled.
        waitFor(() -> watson.received().stream().anyMatch(r -> r.contains("What can you do?")));
        long replied = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > replied);

        ((EditText) screen.findViewById(R.id.chatbotEditText)).setText("How do I reach customer care?");
        screen.findViewById(R.id.chatbotSendButton).performClick();
        // Passes only when the last item becomes the contact card (type 6), which shows that the
        // second question was answered after the options-only reply.
        waitFor(() -> messages.getAdapter().getItemViewType(messages.getAdapter().getItemCount() - 1) == 6);
    }

    @Test
    public void spokenQuestionIsAnsweredAloud() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the microphone permission and registers a service with the RecognitionService
        // intent filter, so SpeechRecognizer finds a recognizer to bind to. The package and class
        // names are arbitrary.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        openAssistant();
        // The send button is clicked with the text field empty. The test then takes the recognizer
        // the screen created from ShadowSpeechRecognizer.
        AppNavigator.getInstance().getTopFragment().getView().findViewById(R.id.chatbotSendButton).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("talk to an agent")));
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Delivers the phrase as the recognition result, as if the driver had said it.
        speech.triggerOnResults(results);

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        waitFor(() -> watson.received().stream().anyMatch(r -> r.contains("talk to an agent")));
        // onInit(SUCCESS) is sent on every pass, so the speech engine counts as ready whenever the
        // reply is spoken. The loop ends when the last spoken text is the expected sentence.
        waitFor(() -> {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            return "You can reach customer care at 1-800-555-0199.".equals(shadowOf(tts).getLastSpokenText());
        });
    }

    /** Runs the main looper until the condition holds (the assistant answers on other threads). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds. Each pass idles the looper, checks the condition and sleeps
        // 20 ms, so the loop runs about 500 passes at most.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop keeps going until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // Reached only when the condition never held before the deadline.
        throw new AssertionError("timed out");
    }
}
