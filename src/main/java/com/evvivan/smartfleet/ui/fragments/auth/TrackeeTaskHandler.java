/*
 * Delivers the trackee sync result for the vehicle row. Message code 0 marks the row failed and
 * shows retry and skip. Code 1 marks it passed, which advances or ends the flow. Other codes are
 * ignored.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class TrackeeTaskHandler extends CommunicationHandler
{
    final UserOnBoardingFragment fragment;
    final UserOnBoardingFragment.TaskRow vtRow;

    TrackeeTaskHandler(UserOnBoardingFragment fragment, UserOnBoardingFragment.TaskRow vtRow)
    {
        this.fragment = fragment;
        this.vtRow = vtRow;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 0 ->
            {
                vtRow.markFailed();
            }
            case 1 ->
            {
                vtRow.markPassed();
            }
        }
    }
}
