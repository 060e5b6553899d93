/*
 * Handles the profile sync reply for the fragment's profile row. Code 0 fails that row. Code 1
 * calls loadTaskList, which appends the feature rows and only then marks the profile row passed.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class SyncTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;

    SyncTaskHandler(UserOnBoardingFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                fragment.profileTask.markFailed();
            }
            case 1 ->
            {
                fragment.loadTaskList();
            }
        }
    }
}
