/*
 * Delivers the group-fetch result to its onboarding row: code 0 marks the row failed and shows the
 * retry bar. Code 1 first appends the vehicle row through addVehicleTask and only then marks the
 * group row passed, so the new row is already listed when the flow advances.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class GroupTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow grpTask;

    GroupTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow grpTask)
    {
        this.fragment = fragment;
        this.grpTask = grpTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                grpTask.markFailed();
            }
            case 1 ->
            {
                fragment.addVehicleTask();
                grpTask.markPassed();
            }
        }
    }
}
