/*
 * Handles the reply to a request that sets an appointment's completed flag. It closes the progress
 * dialog, then either plays the swiped row's done animation or bounces the row back and shows an
 * error dialog. The four fields are read later by ReorderAnimationListener, which moves the
 * appointment between the fragment's lists once that animation ends.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.utility.AppUtils;

class MarkCompleteCallback extends CommunicationHandler
{
    /**
     * Fragment whose appointment lists are changed after the done animation ends.
     */
    final ServiceAppointmentHistoryFragment fragment;
    final SwipeListViewActionListener listener;
    final ServiceAppointment appointment;
    /**
     * Target completed state; ReorderAnimationListener also writes it into the appointment.
     */
    final boolean complete;

    MarkCompleteCallback(ServiceAppointmentHistoryFragment fragment, SwipeListViewActionListener listener,
                         ServiceAppointment appointment, boolean complete)
    {
        this.fragment = fragment;
        this.listener = listener;
        this.appointment = appointment;
        this.complete = complete;
    }

    @Override
    public void handleMessage(Message msg)
    {
        // The progress dialog is closed for every message, before the branch is chosen.
        AppNavigator.getInstance().dismissProgressDialog();
        switch (msg.what)
        {
            case 1:
            {
                // No list is changed here; the move waits for the animation end, so the row
                // finishes animating before the data under it shifts.
                listener.showLeftDoneAnimation(new ReorderAnimationListener(this));

            }
            break;
            case 0:
                // Returns the swiped row to its resting place, since the appointment keeps its
                // current state.
                listener.showLeftCancelAnimation();
                AppNavigator.getInstance()
                                                                      .showAlertDialog(BaseApplication.getAppContext()
                                                                                                        .getString(R.string.error), AppUtils
                                                  .getErrorFromMessage(msg));
                break;
        }
    }
}
