/*
 * Final step of the odometer date-and-time chain: it applies the picked hour and minute to the
 * date listener's calendar, stores the result as the fragment's odometerDate in epoch
 * milliseconds, shows it formatted, and starts a fresh computation for that moment.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.evvivan.smartfleet.utility.AppUtils;

import java.util.Calendar;

class OdometerTimeListener implements TimePickerDialog.OnTimeSetListener {
    final OdometerDateListener dateListener;

    OdometerTimeListener(OdometerDateListener dateListener) {
        this.dateListener = dateListener;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        dateListener.dateCalendar.set(Calendar.HOUR_OF_DAY, hour);
        dateListener.dateCalendar.set(Calendar.MINUTE, minute);
        dateListener.fragment.odometerDate = dateListener.dateCalendar.getTimeInMillis();

        dateListener.fragment.odometerDateView.setText(AppUtils.formatTimestamp(dateListener.fragment.odometerDate, true, " "));
        // Recompute the odometer for the newly chosen reading time.
        dateListener.fragment.computeOdometer();
    }
}
