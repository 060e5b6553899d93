/*
 * Delivers the score fetch result to its onboarding row. Message code 0 marks the row failed,
 * leaving retry and skip to the user. Code 1 marks it passed, which starts the next row. Other
 * codes leave the row processing.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class ScoreTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow scoreTask;

    ScoreTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow scoreTask)
    {
        this.fragment = fragment;
        this.scoreTask = scoreTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                scoreTask.markFailed();
            }
            case 1 ->
            {
                scoreTask.markPassed();
            }
        }
    }
}
