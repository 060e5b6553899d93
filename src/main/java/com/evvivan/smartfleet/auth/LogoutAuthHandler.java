/*
 * Reply handler for the login-type request that AuthRequestRunnable enqueues: on any message it
 * ignores the content and calls LogoutHelper.forceLogout with the flags, title, message and action
 * stored in the originating LogoutTask.
 */
package com.evvivan.smartfleet.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class LogoutAuthHandler extends CommunicationHandler {

    final AuthRequestRunnable authRequestRunnable;

    LogoutAuthHandler(AuthRequestRunnable authRequestRunnable) {
        this.authRequestRunnable = authRequestRunnable;
    }

    @Override
    public void handleMessage(Message msg) {
        LogoutTask logoutTask = authRequestRunnable.logoutTask;
        LogoutHelper.forceLogout(logoutTask.title, logoutTask.message, logoutTask.sendToServer,
                logoutTask.navigateToLogin, logoutTask.action, logoutTask.skipNavigation);
    }
}
