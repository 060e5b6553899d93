/*
 * Delivers the driver-training fetch result to the coaching row. Message code 0 marks the row
 * failed and shows retry and skip. Code 1 marks it passed and advances the flow. Other codes leave
 * the row processing.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class TrainingTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow coachTask;

    TrainingTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow coachTask)
    {
        this.fragment = fragment;
        this.coachTask = coachTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                coachTask.markFailed();
            }
            case 1 ->
            {
                coachTask.markPassed();
            }
        }
    }
}
