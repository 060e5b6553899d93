/*
 * Moves an appointment between the history fragment's overdue, upcoming and completed lists once
 * the swipe animation ends, then re-runs the fragment's filter so the list shows the change. The
 * appointment, the target state and the fragment all come from the MarkCompleteCallback that
 * created this listener. Each insert picks the slot that keeps the order the database queries gave
 * that list: newest first for overdue and completed, oldest first for upcoming.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.evvivan.smartfleet.dbobjects.ServiceAppointment;

class ReorderAnimationListener extends AnimatorListenerAdapter
{
    final MarkCompleteCallback callback;

    ReorderAnimationListener(final MarkCompleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onAnimationEnd(Animator animation)
    {
        // The flag is set before the move, so the adapter draws the row as completed on the next
        // redraw.
        callback.appointment.setCompleted(callback.complete);
        if (callback.complete)
        {
            // A past start time means the appointment may sit in overdue. If it is not found
            // there, upcoming is tried, because upcoming was split from overdue by the clock at
            // load time and the start may have passed since then.
            if (callback.appointment.getStartTimeGmt() < System.currentTimeMillis())
            {
                if (!callback.fragment.overdueItems.remove(callback.appointment))
                {
                    callback.fragment.upcomingItems.remove(callback.appointment);
                }
            }
            else
            {
                callback.fragment.upcomingItems.remove(callback.appointment);
            }

            // completed items are kept sorted by slot time, newest first
            int insertIndex = 0;
            if (callback.fragment.completedItems.size() > 0)
            {
                for (ServiceAppointment a : callback.fragment.completedItems)
                {
                    // The scan stops at the first item that starts earlier, so an equal time goes
                    // after existing ones. With times 300, 200, 100 and a new 250, the index ends
                    // at 1. On an empty list it stays 0.
                    if (a.getStartTimeGmt() < callback.appointment.getStartTimeGmt())
                    {
                        break;
                    }
                    insertIndex++;
                }
            }
            callback.fragment.completedItems.add(insertIndex, callback.appointment);
        }
        else
        {
            callback.fragment.completedItems.remove(callback.appointment);

            // The target list is chosen by the current clock, not by where the appointment sat
            // before it was completed.
            if (callback.appointment.getStartTimeGmt() < System.currentTimeMillis())
            {
                int insertIndex = 0;
                if (callback.fragment.overdueItems.size() > 0)
                {
                    for (ServiceAppointment a : callback.fragment.overdueItems)
                    {
                        // Overdue keeps the newest-first order of its query, so this is the same
                        // descending scan as for completed.
                        if (a.getStartTimeGmt() < callback.appointment.getStartTimeGmt())
                        {
                            break;
                        }
                        insertIndex++;
                    }
                }

                callback.fragment.overdueItems.add(insertIndex, callback.appointment);
            }
            else
            {
                // upcoming items are kept sorted by slot time, oldest first
                int insertIndex = 0;
                if (callback.fragment.upcomingItems.size() > 0)
                {
                    for (ServiceAppointment a : callback.fragment.upcomingItems)
                    {
                        // Ascending scan: with 100, 200, 300 and a new 250, the index stops at 2,
                        // placing the appointment just before 300.
                        if (a.getStartTimeGmt() > callback.appointment.getStartTimeGmt())
                        {
                            break;
                        }
                        insertIndex++;
                    }
                }

                callback.fragment.upcomingItems.add(insertIndex, callback.appointment);
            }
        }

        // Runs after every move so the visible, searched list is rebuilt from the updated lists.
        callback.fragment.applyFilter();
    }
}
