/*
 * Delivers the job-workflow fetch result to its onboarding row. Message code 0 marks the row
 * failed and shows retry and skip. Code 1 marks it passed, which starts the contacts or job-list
 * row after it. Other codes are ignored.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class WorkflowTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow workflowTask;

    WorkflowTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow workflowTask)
    {
        this.fragment = fragment;
        this.workflowTask = workflowTask;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                workflowTask.markFailed();
            }
            case 1 ->
            {
                workflowTask.markPassed();
            }
        }
    }
}
