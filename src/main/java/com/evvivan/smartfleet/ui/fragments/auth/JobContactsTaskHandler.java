/*
 * Delivers the job-contacts fetch result to its onboarding row. Message code 0 marks the row
 * failed, which shows the retry bar. Code 1 marks it passed, which starts the next row. Any other
 * code leaves the row processing.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class JobContactsTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow jobContactTask;

    JobContactsTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow jobContactTask)
    {
        this.fragment = fragment;
        this.jobContactTask = jobContactTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                jobContactTask.markFailed();
            }
            case 1 ->
            {
                jobContactTask.markPassed();
            }
        }
    }
}
