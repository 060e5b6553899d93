/*
 * Posted to the main thread at the end of LogoutTask.run, it enqueues a login-type request for the
 * current customer whose reply handler then finishes the logout.
 */
package com.evvivan.smartfleet.auth;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginTypeCommTask;

class AuthRequestRunnable implements Runnable {

    final LogoutTask logoutTask;

    AuthRequestRunnable(LogoutTask task) {
        this.logoutTask = task;
    }

    @Override
    public void run() {
        CommunicationService.getInstance().enqueue(
                new LoginTypeCommTask(UserManager.getLoginCustomerId(""),
                        new LogoutAuthHandler(this)));
    }
}
