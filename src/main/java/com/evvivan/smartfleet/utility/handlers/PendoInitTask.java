package com.evvivan.smartfleet.utility.handlers;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;

/**
 * Stand-in for the start of the Pendo in-app guide session of a fleet-subscribed user: the Pendo
 * SDK is not part of this build, so the session start is only written to the log.
 */
public class PendoInitTask {

    public void execute() {
        FileLogger.info("PendoInitTask", "Guide session for user " + UserManager.getUserName("")
                + " of customer " + UserManager.getLoginCustomerId(""));
    }
}
