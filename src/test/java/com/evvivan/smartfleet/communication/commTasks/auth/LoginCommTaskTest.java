package com.evvivan.smartfleet.communication.commTasks.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.LoginMethod;

import fleetserver.FleetServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The login screen's task against the back-end stand-in: stored credentials log in (the session
 * and the user from the idToken are kept), a wrong password is refused with 401.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginCommTaskTest {

    @Before
    public void seed() throws Exception {
        // This must come before reset(). It drops work left by the previous test and waits for the
        // communication thread, so no late request reaches the freshly reset server.
        com.evvivan.smartfleet.AppSession.dropLateRequests();
        FleetServer.shared().reset();
    }

    @Test
    public void storedCredentialsLogIn() throws Exception {
        new LoginCommTask(0, "driver@demo.test", "Driver#2024", LoginMethod.EMAIL, null).execute();

        assertEquals("driver@demo.test", UserManager.getUserName(null));
        assertEquals("u-102", UserManager.getCurrentUser().userId);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // The password differs from the working one only in the case of its first letter.
            new LoginCommTask(0, "driver@demo.test", "driver#2024", LoginMethod.EMAIL, null).execute();
            fail("a wrong password must be refused");
        } catch (CommunicationException e) {
            // The HTTP status is read from the exception's errorCode.
            assertEquals(401, e.errorCode);
        }
    }
}
