/*
 * Delivers the reply to the configuration request enqueued by runSetupTask. Message code 0 marks
 * the setup row failed, which shows the retry bar. Code 1 marks it passed, which starts the
 * profile row behind it. Other codes are ignored.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class SetupTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow setupTask;

    SetupTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow setupTask)
    {
        this.fragment = fragment;
        this.setupTask = setupTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                setupTask.markFailed();
            }
            case 1 ->
            {
                setupTask.markPassed();
            }
        }
    }
}
