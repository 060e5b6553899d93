/*
 * Handles the date step of a date-then-time pick. It writes the chosen day into the edited
 * calendar, then opens a 12-hour time picker whose TimePickerListener finishes the selection.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

class DatePickerListener implements DatePickerDialog.OnDateSetListener {

	final EditVehicleFuelFragment fragment;
	final Calendar editedCalendar;
	final Calendar initialCalendar;

	DatePickerListener(EditVehicleFuelFragment fragment, Calendar editedCalendar, Calendar initialCalendar) {
		this.fragment = fragment;
		this.editedCalendar = editedCalendar;
		this.initialCalendar = initialCalendar;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

		editedCalendar.set(year, month, dayOfMonth);

		// The time picker opens at the initial calendar's hour and minute.
		new TimePickerDialog(view.getContext(), new TimePickerListener(this),
				initialCalendar.get(Calendar.HOUR_OF_DAY), initialCalendar.get(Calendar.MINUTE), false).show();
	}
}
