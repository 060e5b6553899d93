/*
 * Delivers the tag fetch result started by runTagTask to its onboarding row. Message code 0 marks
 * the row failed and shows retry and skip. Code 1 marks it passed and advances the flow. Other
 * codes are ignored.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class TagTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow tagTask;

    TagTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow tagTask)
    {
        this.fragment = fragment;
        this.tagTask = tagTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                tagTask.markFailed();
            }
            case 1 ->
            {
                tagTask.markPassed();
            }
        }
    }
}
