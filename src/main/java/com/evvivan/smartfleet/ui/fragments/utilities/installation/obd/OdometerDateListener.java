/*
 * First step of the odometer date-and-time chain: it stores the picked date in dateCalendar, then
 * opens a 12-hour time picker preset to currentCalendar's hour and minute, passing itself so
 * OdometerTimeListener can reach the fragment and dateCalendar.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class OdometerDateListener implements DatePickerDialog.OnDateSetListener {
    final ObdInstallInfoFragment fragment;
    final Calendar dateCalendar, currentCalendar;

    OdometerDateListener(ObdInstallInfoFragment fragment, Calendar dateCalendar, Calendar currentCalendar) {
        this.fragment = fragment;
        this.dateCalendar = dateCalendar;
        this.currentCalendar = currentCalendar;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        dateCalendar.set(year, month, day);

        final TimePickerDialog tp = new TimePickerDialog(datePicker.getContext(), new OdometerTimeListener(this), currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE), false);
        tp.show();
    }
}
