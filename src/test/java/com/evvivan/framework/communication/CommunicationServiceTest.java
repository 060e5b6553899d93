/*
 * Tests CommunicationService's queue against FleetServer.shared(), which is reset before each test
 * along with the session's late requests. Results reach a main-looper handler that copies each
 * Message into results, and awaitResult idles the looper until the expected count arrives. The
 * tests cover a login followed by a score fetch, a 401 that ends the session, a worker race at its
 * back-off wait, the stored send queue, and the stitch-record check on SendDataRequest.
 */
package com.evvivan.framework.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;

import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ContactUsCommTask;
import com.evvivan.smartfleet.communication.commTasks.LandingTileCommTask;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.fragments.auth.LoginFragment;
import com.evvivan.smartfleet.utility.LoginMethod;

import app.AppNavigator;
import app.gps.StitchRecord;
import database.DatabaseManager;
import fleetserver.FleetServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Tasks put on the app's queue reach the back-end stand-in at the configured base URL
 * (the stand-in's URLs override communication.properties) and their results reach the screen's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {

    private FleetServer server;

    private final List<Message> results = new ArrayList<>();

    private final CommunicationHandler handler = new CommunicationHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The copy is needed because Android recycles a Message once handleMessage returns, so
            // the original cannot be kept.
            results.add(Message.obtain(msg));
        }
    };

    @Before
    public void startServer() throws Exception {
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        server = FleetServer.shared();
        server.reset();
    }

    private Message awaitResult(int count) throws InterruptedException {
        // This allows up to 300 rounds of 50 ms, about 15 s. Replies are delivered only while the
        // looper is idled here.
        for (int i = 0; i < 300 && results.size() < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The count must match exactly, so an extra message also fails the test.
        assertEquals(count, results.size());
        return results.get(count - 1);
    }

    private void logIn() throws InterruptedException {
        CommunicationService.getInstance().enqueue(new LoginCommTask(0, "driver@demo.test", "Driver#2024",
                LoginMethod.EMAIL, handler));
        // 1 marks success here, while an error arrives as 0.
        assertEquals(1, awaitResult(1).what);
    }

    @Test
    public void aQueuedTaskIsSentWithTheSessionAndItsReplyReachesTheHandler() throws Exception {
        logIn();
        assertTrue(UserManager.isLoggedIn());

        CommunicationService.getInstance().enqueue(new ScoreCommTask(handler));

        assertEquals(1, awaitResult(2).what);
        assertTrue(DatabaseManager.getInstance().count(Score.class, null) > 0);
        // The server's received list holds method-and-path strings, and it is printed if the check
        // fails.
        assertTrue(server.received().toString(), server.received().stream()
                .anyMatch(call -> call.startsWith("GET /fleet-ws/v1/score/list.json")));
    }

    @Test
    public void anUnauthorizedReplyLogsTheUserOut_backToTheLoginScreen() throws Exception {
        logIn();
        // The session is complete once the user's details are in (FleetUserLiteCommTask); the app is open at home.
        UserManager.setUserInfoDownloaded(true);
        UserManager.setUserConfirmed(true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());
        Robolectric.buildActivity(BaseActivity.class).setup();
        // The token is replaced after the activity starts, so only the next request carries it and
        // is rejected.
        UserManager.setUserToken("expired-token");

        CommunicationService.getInstance().enqueue(new ScoreCommTask(handler));

        Message error = awaitResult(2);
        assertEquals(0, error.what);
        assertEquals(401, CommunicationHandler.getErrorCode(error));
        // Waits up to 100 rounds of 50 ms, about 5 s, for the logout to bring the login screen to
        // the top.
        for (int i = 0; i < 100 && !(AppNavigator.getInstance().getTopFragment() instanceof LoginFragment); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(UserManager.isLoggedIn());
        assertEquals(LoginFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
    }

    /** A get task whose work is the given step (no request). */
    private static CommunicationTask task(Step step) {
        // The null handler means no result message is sent. execute only runs the step.
        return new CommunicationTask(null) {
            @Override
            public String getPath() {
                return "";
            }

            @Override
            public void execute() throws CommunicationException {
                step.run();
            }
        };
    }

    /**
     * BLOCKED means the worker is waiting for a monitor. The stack frame check limits the match to
     * the monitor at the entry of waitForWork.
     */
    private static boolean enteringWait(Thread worker) {
        return worker.getState() == Thread.State.BLOCKED
                && Arrays.stream(worker.getStackTrace()).anyMatch(f -> f.getMethodName().equals("waitForWork"));
    }

    private interface Step {
        void run() throws CommunicationException;
    }

    @Test
    public void aTaskQueuedWhileTheWorkerIsOnItsWayToTheBackOffWaitIsStillRun() throws Exception {
        CommunicationService service = CommunicationService.getInstance();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch fail = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        // The first task holds the worker until the latch is released, then throws a 500, which
        // sends the worker towards its back-off wait.
        service.enqueue(task(() -> {
            started.countDown();
            try {
                fail.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // fails now
            }
            throw new CommunicationException(500, "down");
        }));
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // Holding the worker's lock stops it at the entry of its back-off wait; the next task comes then.
        synchronized (service) {
            // The failure is released while this thread holds the service's lock, so the worker
            // cannot enter its wait before the second task is queued.
            fail.countDown();
            for (int i = 0; i < 200 && !enteringWait(service); i++) {
                Thread.sleep(10);
            }
            assertTrue(enteringWait(service));
            service.enqueue(task(ran::countDown));
        }

        // Passing within 5 s shows the task queued during that window is run without waiting for
        // the back-off to end.
        assertTrue("the task waits for the end of the 5-minute back-off", ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aReloadOfTheSendQueueDeletesTheStoredRequests() {
        // Stored as the queue's add stores it: the request's JSON under its tag.
        ContactUsCommTask request = new ContactUsCommTask("Hello", "The app works");
        DatabaseManager.getInstance().insert(new SendDataRecord(System.currentTimeMillis(), request.toJson(), request.getTag()));

        CommunicationService.getInstance().reloadSendQueue();

        // The reload leaves no stored rows behind.
        assertEquals(0, DatabaseManager.getInstance().count(SendDataRecord.class, null));
    }

    @Test
    public void aStoredLandingTileRequestIsLoadedBackAtTheNextStart() {
        LandingTileCommTask request = new LandingTileCommTask("SCORE");
        DatabaseManager.getInstance().insert(new SendDataRecord(System.currentTimeMillis(), request.toJson(), request.getTag()));

        // The queue as the service builds it at a start.
        assertTrue(new SendDataQueue().peekHead() instanceof LandingTileCommTask);
    }

    @Test
    public void aRequestWaitsForItsStitchRecordUntilTheStitcherHasProcessedIt() {
        StitchRecord record = new StitchRecord();
        DatabaseManager.getInstance().save(record);
        SendDataRequest request = new SendDataRequest("stitched") {
            @Override
            public boolean needsStitchRecord() {
                return true;
            }

            @Override
            public String getTag() {
                return "stitched";
            }

            @Override
            public String getPath() {
                return "";
            }
        };
        // The request holds only the record's timestamp, so isStitchReady has to read the record's
        // state again.
        request.stitchRecordId = record.timestamp;
        // A freshly saved record is not yet in the synced state, so the request is not ready.
        assertFalse(request.isStitchReady());

        // A nearby fix was attached: the request goes with it.
        record.state = StitchRecord.SYNCED;
        // The state change is saved before the check, because the request finds the record through
        // the database, not through this object.
        DatabaseManager.getInstance().save(record);
        assertTrue(request.isStitchReady());
    }
}
