/*
 * Delivers the reward-history fetch result to its onboarding row. Message code 0 marks the row
 * failed, leaving retry and skip to the user. Code 1 marks it passed, which advances the flow.
 * Other codes leave the row processing.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class RewardTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow rewardTask;

    RewardTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow rewardTask)
    {
        this.fragment = fragment;
        this.rewardTask = rewardTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                rewardTask.markFailed();
            }
            case 1 ->
            {
                rewardTask.markPassed();
            }
        }
    }
}
