/*
 * Delivers the job-list fetch result to its onboarding row. Message code 0 fails the row and
 * brings up retry and skip. Code 1 passes it and advances to the next row. Other codes change
 * nothing.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class JobsTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow jobTask;

    JobsTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow jobTask)
    {
        this.fragment = fragment;
        this.jobTask = jobTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                jobTask.markFailed();
            }
            case 1 ->
            {
                jobTask.markPassed();
            }
        }
    }
}
