/*
 * Completes the date-then-time pick. It writes the hour and minute into the calendar the date
 * listener filled and stores the result as the fragment's selectedTime. It then shows that time
 * and resubmits the odometer for it.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import org.joda.time.DateTime;

import java.util.Calendar;
import java.util.Locale;

class TimePickerListener implements TimePickerDialog.OnTimeSetListener {

	final DatePickerListener dateListener;

	TimePickerListener(DatePickerListener dateListener) {
		this.dateListener = dateListener;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		dateListener.editedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		dateListener.editedCalendar.set(Calendar.MINUTE, minute);

		dateListener.fragment.selectedTime = dateListener.editedCalendar.getTimeInMillis();

		dateListener.fragment.odometerDateTime.setText(new DateTime(dateListener.fragment.selectedTime).toString("dd-MMM-yyyy hh:mm aa", Locale.US));
		dateListener.fragment.submitOdometer();
	}
}
