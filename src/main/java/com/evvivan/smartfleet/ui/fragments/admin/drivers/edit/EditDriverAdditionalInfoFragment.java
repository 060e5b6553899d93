/*
 * Shows and edits a driver's extra details: medical test, status, blood group, badge, experience,
 * trainings, several dates and age. The fragment works inside a parent fragment that owns an
 * EditDriverViewModel. onCreate binds that view model and re-runs initViews whenever the editing
 * state changes. onCreateView finds the widgets and sends clicks to onClick. initViews fills the
 * widgets from the view model's edit map while editing, or from the stored UserInfo in read-only
 * mode. Pickers write their choices into widget text and tags, and some write straight into the
 * edit map. collectFormValues copies the rest into the edit map and returns any error messages.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.Utils;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class EditDriverAdditionalInfoFragment extends FleetBaseFragment implements View.OnClickListener {

	/**
	 * Taken from the parent fragment's ViewModelProvider in onCreate, so the edit map and editing
	 * state are shared with anything else using that scope. It stays null when there is no parent
	 * fragment.
	 */
	private EditDriverViewModel viewModel;

	/**
	 * Holds the most recently shown bottom sheet picker, replaced by each new one, so that onPause
	 * and leaving edit mode can dismiss it.
	 */
	private BottomSheetPicker dialog;
	/**
	 * Holds the last dialog built by showDatePicker. It is dismissed and cleared only if it is
	 * still showing.
	 */
	private DatePickerDialog datePickerDialog;
	/**
	 * Read-only data source for display mode. onCreate stops before registering the editing
	 * observer when this is null.
	 */
	private UserInfo driver;

	private TextView medicalTestLabel;
	private TextView medicalTestValue;
	private RadioGroup medicalTestGroup;

	private EditText statusInput;
	private TextView statusLabel;

	private TextView bloodGroupLabel;
	private TextView bloodGroup;

	private TextView badgeLabel;
	private EditText badgeNumber;

	private TextView experienceLabel;
	private TextView experienceValue;
	/**
	 * Container for the year and month picker fields, visible only while editing. experienceValue
	 * shows the formatted text the rest of the time.
	 */
	private View experienceLayout;
	private TextView experienceYears;
	private TextView experienceMonths;

	private TextView safetyTrainingsLabel;
	private EditText safetyTrainings;

	private TextView dobLabel;
	private TextView dob;

	private TextView joinedDateLabel;
	private TextView joinedDate;

	private TextView resignedDateLabel;
	private TextView resignedDate;

	private TextView badgeValidityLabel;
	private TextView badgeValidityDate;

	private TextView ageLabel;
	private TextView age;

	private TextView policeVerifiedLabel;
	private TextView policeVerifiedDate;

	private TextView ddcDateLabel;
	private TextView ddcDate;

	/**
	 * Pixel size of the dp8 dimension. It is applied on all sides of the input fields while
	 * editing and reset to zero in read mode.
	 */
	private int padding;

	/**
	 * Splits a month count into whole years and leftover months and joins the matching plural
	 * strings. For 27 this gives years 2 and months 3, so the result is the years text, two
	 * spaces, then the months text. For 24 only the years part appears, followed by the two
	 * spaces. For 0 the result is an empty string, which is why callers show "0" themselves.
	 */
	private String formatExperience(int months) {
		int years = months / 12;
		months = months % 12;

		StringBuilder experience = new StringBuilder();
		if(years > 0) {
			experience.append(BaseApplication.getAppContext().getResources().
					getQuantityString(R.plurals.years, years, years));
			experience.append("  ");
		}

		if(months > 0) {
			experience.append(BaseApplication.getAppContext().getResources().
					getQuantityString(R.plurals.months, months, months));
		}
		return experience.toString();
	}

	/**
	 * Opens a date dialog preset to defaultDate, or today, and limited to minDate..maxDate. A
	 * value of -1 means 80 years before now or 30 years after now. On selection it stores the
	 * day's millis in the target's tag and the formatted date in its text. collectFormValues reads
	 * only the tag. It returns silently when the fragment is not attached.
	 */
	private void showDatePicker(final DateTime defaultDate, final TextView target, long minDate, long maxDate) {
		if(getActivity() == null) {
			return;
		}

		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// DatePicker months are zero-based, so picking March arrives as 2 and becomes 3.
				// Each with* call replaces one field of the current UTC instant, and
				// withTimeAtStartOfDay drops the time, so the tag holds midnight UTC of the chosen
				// day.
				DateTime dt = new DateTime(DateTimeZone.UTC).withYear(year).withMonthOfYear(monthOfYear + 1).withDayOfMonth(dayOfMonth).
						withTimeAtStartOfDay();
				target.setTag(dt.getMillis());
				String text = Utils.formatDateAndTime(dt, false, null);
				target.setText(text);
			}
		};

		// Today in the default zone is used only when no defaultDate is given.
		DateTime defDate = DateTime.now();
		int year = defDate.getYear();
		int month = defDate.getMonthOfYear();
		int day = defDate.getDayOfMonth();
		if(defaultDate != null) {
			year = defaultDate.getYear();
			month = defaultDate.getMonthOfYear();
			day = defaultDate.getDayOfMonth();
		}

		// The dialog is attached to the navigator's current activity. month - 1 turns the 1-based
		// month back into the picker's 0-based month.
		datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), listener, year, month - 1, day);
		// -1 is the "no bound given" sentinel that callers pass.
		if(minDate == -1) {
			minDate = DateTime.now(DateTimeZone.UTC).minusYears(80).getMillis();
		}

		if(maxDate == -1) {
			maxDate = DateTime.now(DateTimeZone.UTC).plusYears(30).getMillis();
		}

		datePickerDialog.getDatePicker().setMinDate(minDate);
		datePickerDialog.getDatePicker().setMaxDate(maxDate);
		datePickerDialog.show();
	}

	@Override
	public String getScreenName() {
		return "EditDriverAdditionalInfoFragment";
	}

	/**
	 * Runs on every editing-state change and on every resume. While editing, it enables the
	 * fields, adds padding and calendar icons, and fills values from the edit map. Otherwise it
	 * closes open pickers, disables the fields, removes padding and icons, and fills values from
	 * the driver, using "N/A" for missing values.
	 */
	@Override
	public void initViews() {
		if(viewModel.isEditing()) {
			medicalTestLabel.setEnabled(true);
			medicalTestValue.setVisibility(View.GONE);
			medicalTestGroup.setVisibility(View.VISIBLE);

			statusLabel.setEnabled(true);
			statusInput.setEnabled(true);

			bloodGroupLabel.setEnabled(true);
			bloodGroup.setEnabled(true);

			badgeLabel.setEnabled(true);
			badgeNumber.setEnabled(true);

			experienceLabel.setEnabled(true);
			experienceValue.setVisibility(View.GONE);
			experienceLayout.setVisibility(View.VISIBLE);

			safetyTrainingsLabel.setEnabled(true);
			safetyTrainings.setEnabled(true);

			dobLabel.setEnabled(true);
			dob.setEnabled(true);

			joinedDateLabel.setEnabled(true);
			joinedDate.setEnabled(true);

			resignedDateLabel.setEnabled(true);
			resignedDate.setEnabled(true);

			badgeValidityLabel.setEnabled(true);
			badgeValidityDate.setEnabled(true);

			policeVerifiedLabel.setEnabled(true);
			policeVerifiedDate.setEnabled(true);

			ddcDateLabel.setEnabled(true);
			ddcDate.setEnabled(true);

			ageLabel.setEnabled(true);
			age.setEnabled(true);

			// The read-only branch resets these same fields to zero padding, so both lists must
			// stay in step when a field is added.
			statusInput.setPadding(padding, padding, padding, padding);
			bloodGroup.setPadding(padding, padding, padding, padding);
			badgeNumber.setPadding(padding, padding, padding, padding);
			dob.setPadding(padding, padding, padding, padding);
			joinedDate.setPadding(padding, padding, padding, padding);
			resignedDate.setPadding(padding, padding, padding, padding);
			badgeValidityDate.setPadding(padding, padding, padding, padding);
			policeVerifiedDate.setPadding(padding, padding, padding, padding);
			ddcDate.setPadding(padding, padding, padding, padding);
			age.setPadding(padding, padding, padding, padding);
			safetyTrainings.setPadding(padding, padding, padding, padding);

			dob.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
			joinedDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
			resignedDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
			badgeValidityDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
			policeVerifiedDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
			ddcDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);

			// Populate data from map
			medicalTestGroup.clearCheck();
			// The clearCheck just above fires the change listener with -1, which matches neither
			// branch, so the map entry survives. A stored true or false then checks pass or fail,
			// and the listener writes the same value back.
			Boolean status = (Boolean) viewModel.getEditMap().get("medicalTestStatus");
			if(status != null) {
				medicalTestGroup.check(status ? R.id.edit_driver_info_medical_test_radiobtn_pass :
						R.id.edit_driver_info_medical_test_radiobtn_fail);
			}

			statusInput.setText((String) viewModel.getEditMap().get("status"));
			bloodGroup.setText((String) viewModel.getEditMap().get("bloodGroup"));
			badgeNumber.setText((String) viewModel.getEditMap().get("badgeNumber"));

			// Experience is stored as a total in months. For 30 the fields show years "2" and
			// months "6". Null and 0 both show "0" and "0".
			Integer totalExp = (Integer) viewModel.getEditMap().get("totalExperience");
			if(totalExp == null || totalExp == 0) {
				experienceYears.setText("0");
				experienceMonths.setText("0");
			} else {
				experienceYears.setText(Integer.toString(totalExp / 12));
				experienceMonths.setText(Integer.toString(totalExp % 12));
			}

			safetyTrainings.setText((String) viewModel.getEditMap().get("safetyTrainings"));
			// TextView applies its filters to setText as well, so the filter is set before the
			// text. Two digits match the 0–99 age picker.
			age.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2) });
			Integer editedAge = (Integer) viewModel.getEditMap().get("age");
			// -1 is what collectFormValues stores for a blank age, so it comes back as an empty
			// field.
			if(editedAge == null || editedAge == -1) {
				age.setText(null);
			} else {
				age.setText(Integer.toString(editedAge));
			}

			// The tag takes the raw map value. The text is built by parsing its toString as a
			// long, so a date entry must be a millisecond number, as the picker's Long tags are.
			if(viewModel.getEditMap().get("dateOfBirth") != null) {
				dob.setTag(viewModel.getEditMap().get("dateOfBirth"));
				dob.setText(Utils.formatDateAndTime(new DateTime((Long.parseLong(viewModel.getEditMap().
						get("dateOfBirth").toString())), DateTimeZone.UTC),
						false, null));
			} else {
				dob.setTag(null);
				dob.setText("");
			}

			if(viewModel.getEditMap().get("joinedDate") != null) {
				joinedDate.setTag(viewModel.getEditMap().get("joinedDate"));
				joinedDate.setText(Utils.formatDateAndTime(new DateTime((Long.parseLong(viewModel.getEditMap().
						get("joinedDate").toString())), DateTimeZone.UTC),
						false, null));
			} else {
				joinedDate.setTag(null);
				joinedDate.setText("");
			}

			if(viewModel.getEditMap().get("resignedDate") != null) {
				resignedDate.setTag(viewModel.getEditMap().get("resignedDate"));
				resignedDate.setText(Utils.formatDateAndTime(new DateTime((Long.parseLong(viewModel.getEditMap().
						get("resignedDate").toString())), DateTimeZone.UTC),
						false, null));
			} else {
				resignedDate.setTag(null);
				resignedDate.setText("");
			}

			if(viewModel.getEditMap().get("badgeValidityDate") != null) {
				badgeValidityDate.setTag(viewModel.getEditMap().get("badgeValidityDate"));
				badgeValidityDate.setText(Utils.formatDateAndTime(
						new DateTime((Long.parseLong(viewModel.getEditMap().
								get("badgeValidityDate").toString())), DateTimeZone.UTC),
						false, null));
			} else {
				badgeValidityDate.setTag(null);
				badgeValidityDate.setText("");
			}

			if(viewModel.getEditMap().get("policeVerifiedDate") != null) {
				policeVerifiedDate.setTag(viewModel.getEditMap().get("policeVerifiedDate"));
				policeVerifiedDate.setText(Utils.formatDateAndTime(
						new DateTime((Long.parseLong(viewModel.getEditMap().
								get("policeVerifiedDate").toString())), DateTimeZone.UTC),
						false, null));
			} else {
				policeVerifiedDate.setTag(null);
				policeVerifiedDate.setText("");
			}

			if(viewModel.getEditMap().get("ddcDate") != null) {
				ddcDate.setTag(viewModel.getEditMap().get("ddcDate"));
				ddcDate.setText(Utils.formatDateAndTime(
						new DateTime((Long.parseLong(viewModel.getEditMap().
								get("ddcDate").toString())), DateTimeZone.UTC),
						false, null));
			} else {
				ddcDate.setTag(null);
				ddcDate.setText("");
			}

		} else {
			// Leaving edit mode closes any open picker so that no selection dialog remains over
			// the read-only form.
			if(dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			if(datePickerDialog != null && datePickerDialog.isShowing()) {
				datePickerDialog.dismiss();
				datePickerDialog = null;
			}

			medicalTestLabel.setEnabled(false);
			medicalTestValue.setVisibility(View.VISIBLE);
			medicalTestGroup.setVisibility(View.GONE);

			statusLabel.setEnabled(false);
			statusInput.setEnabled(false);

			bloodGroupLabel.setEnabled(false);
			bloodGroup.setEnabled(false);

			badgeLabel.setEnabled(false);
			badgeNumber.setEnabled(false);

			experienceLabel.setEnabled(false);
			experienceValue.setVisibility(View.VISIBLE);
			experienceLayout.setVisibility(View.GONE);

			safetyTrainingsLabel.setEnabled(false);
			safetyTrainings.setEnabled(false);

			dobLabel.setEnabled(false);
			dob.setEnabled(false);

			joinedDateLabel.setEnabled(false);
			joinedDate.setEnabled(false);

			resignedDateLabel.setEnabled(false);
			resignedDate.setEnabled(false);

			badgeValidityLabel.setEnabled(false);
			badgeValidityDate.setEnabled(false);

			policeVerifiedLabel.setEnabled(false);
			policeVerifiedDate.setEnabled(false);

			ddcDateLabel.setEnabled(false);
			ddcDate.setEnabled(false);

			ageLabel.setEnabled(false);
			age.setEnabled(false);

			statusInput.setPadding(0, 0, 0, 0);
			bloodGroup.setPadding(0, 0, 0, 0);
			badgeNumber.setPadding(0, 0, 0, 0);
			dob.setPadding(0, 0, 0, 0);
			joinedDate.setPadding(0, 0, 0, 0);
			resignedDate.setPadding(0, 0, 0, 0);
			badgeValidityDate.setPadding(0, 0, 0, 0);
			policeVerifiedDate.setPadding(0, 0, 0, 0);
			ddcDate.setPadding(0, 0, 0, 0);
			age.setPadding(0, 0, 0, 0);
			safetyTrainings.setPadding(0, 0, 0, 0);

			dob.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			joinedDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			resignedDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			badgeValidityDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			policeVerifiedDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			ddcDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

			// Populate data from driver object
			medicalTestValue.setText(driver.getMedicalTestStatus() == null ? "N/A" : getString(driver.getMedicalTestStatus() ? R.string.edit_driver_medical_pass_label
					: R.string.edit_driver_medical_fail_label));
			// Blank or missing text values show "N/A". These widgets are disabled here, so the
			// placeholder is never collected.
			statusInput.setText(Utils.isBlankString(driver.getStatus()) ? "N/A" : driver.getStatus());
			bloodGroup.setText(Utils.isBlankString(driver.getBloodGroup()) ? "N/A" : driver.getBloodGroup());
			badgeNumber.setText(Utils.isBlankString(driver.getBadgeNumber()) ? "N/A" : driver.getBadgeNumber());

			// A null or zero total shows "0" because formatExperience(0) would return an empty
			// string. For example, 14 shows the years text for 1 and the months text for 2.
			experienceValue.setText(driver.getTotalExperience() == null || driver.getTotalExperience() == 0 ? "0" :
					formatExperience(driver.getTotalExperience()));

			safetyTrainings.setText(Utils.isBlankString(driver.getSafetyTrainings()) ? "N/A" : driver.getSafetyTrainings());
			// Three characters let "N/A" pass the filter that setText runs. With the editing limit
			// of two it would be cut short.
			age.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(3) });
			age.setText(driver.getAge() == null ? "N/A" : Integer.toString(driver.getAge()));

			// The tag still mirrors the driver's millis in read mode. Only the visible text falls
			// back to "N/A".
			if(driver.getDateOfBirth() != null) {
				dob.setTag(driver.getDateOfBirth());
				dob.setText(Utils.formatDateAndTime(new DateTime(driver.getDateOfBirth(), DateTimeZone.UTC),
						false, null));
			} else {
				dob.setTag(null);
				dob.setText("N/A");
			}

			if(driver.getJoinedDate() != null) {
				joinedDate.setTag(driver.getJoinedDate());
				joinedDate.setText(Utils.formatDateAndTime(new DateTime(driver.getJoinedDate(), DateTimeZone.UTC),
						false, null));
			} else {
				joinedDate.setTag(null);
				joinedDate.setText("N/A");
			}

			if(driver.getResignedDate() != null) {
				resignedDate.setTag(driver.getResignedDate());
				resignedDate.setText(Utils.formatDateAndTime(new DateTime(driver.getResignedDate(), DateTimeZone.UTC)
						, false, null));
			} else {
				resignedDate.setTag(null);
				resignedDate.setText("N/A");
			}

			if(driver.getBadgeValidityDate() != null) {
				badgeValidityDate.setTag(driver.getBadgeValidityDate());
				badgeValidityDate.setText(Utils.formatDateAndTime(new DateTime(driver.getBadgeValidityDate(), DateTimeZone.UTC)
						, false, null));
			} else {
				badgeValidityDate.setTag(null);
				badgeValidityDate.setText("N/A");

			}

			if(driver.getPoliceVerifiedDate() != null) {
				policeVerifiedDate.setTag(driver.getPoliceVerifiedDate());
				policeVerifiedDate.setText(Utils.formatDateAndTime(new DateTime(driver.getPoliceVerifiedDate(),
						DateTimeZone.UTC)
						, false, null));
			} else {
				policeVerifiedDate.setTag(null);
				policeVerifiedDate.setText("N/A");
			}

			if(driver.getDdcDate() != null) {
				ddcDate.setTag(driver.getDdcDate());
				ddcDate.setText(Utils.formatDateAndTime(new DateTime(driver.getDdcDate(), DateTimeZone.UTC),
						false, null));
			} else {
				ddcDate.setTag(null);
				ddcDate.setText("N/A");
			}
		}

	}

	@Override
	public String getModuleName() {
		return "Admin";
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.drivers);
	}

	@Override
	public boolean isModal() {
		return true;
	}

	/**
	 * Copies the typed and picked values into the edit map and returns a list of error strings,
	 * empty when everything is accepted. Blood group and medical test are not read here because
	 * the picker and the radio listener already write them to the map. Status and badge are
	 * trimmed, and blank values become "".
	 */
	ArrayList collectFormValues() {
		ArrayList errors = new ArrayList();

		String status = statusInput.getText().toString().trim();
		if(Utils.isBlankString(status)) {
			viewModel.getEditMap().put("status", "");
		} else {
			viewModel.getEditMap().put("status", status);
		}

		String badgeNum = badgeNumber.getText().toString().trim();
		if(Utils.isBlankString(badgeNum)) {
			viewModel.getEditMap().put("badgeNumber", "");
		} else {
			viewModel.getEditMap().put("badgeNumber", badgeNum);
		}

		// The total is years × 12 plus months. Years "3" and months "5" give 41. Months above 11
		// add an error and are left out, so years "3" and months "12" still store 36 alongside the
		// error.
		int totalExperience = 0;

		if(!Utils.isBlankString(experienceYears.getText().toString())) {
			totalExperience = Integer.parseInt(experienceYears.getText().toString()) * 12;
		}

		if(!Utils.isBlankString(experienceMonths.getText().toString())) {
			if (Integer.parseInt(experienceMonths.getText().toString().trim()) > 11) {
				errors.add(BaseApplication.getAppContext().getString(R.string.edit_driver_error_experience_month_limit));
			} else {
				totalExperience += Integer.parseInt(experienceMonths.getText().toString());
			}
		}
		viewModel.getEditMap().put("totalExperience", totalExperience);

		viewModel.getEditMap().put("safetyTrainings", Utils.isBlankString(safetyTrainings.getText().toString()) ?
				"" : safetyTrainings.getText().toString());

		// A date whose view has no tag is skipped, so any value already in the map for that key is
		// kept.
		if(dob.getTag() != null) {
			viewModel.getEditMap().put("dateOfBirth", dob.getTag());
		}
		if(joinedDate.getTag() != null) {
			viewModel.getEditMap().put("joinedDate", joinedDate.getTag());
		}
		if(resignedDate.getTag() != null) {
			viewModel.getEditMap().put("resignedDate", resignedDate.getTag());
		}
		if(badgeValidityDate.getTag() != null) {
			viewModel.getEditMap().put("badgeValidityDate", badgeValidityDate.getTag());
		}
		if(policeVerifiedDate.getTag() != null) {
			viewModel.getEditMap().put("policeVerifiedDate", policeVerifiedDate.getTag());
		}
		if(ddcDate.getTag() != null) {
			viewModel.getEditMap().put("ddcDate", ddcDate.getTag());
		}

		// A blank age is stored as -1. Otherwise the text must be digits, as the age picker
		// supplies.
		String age = this.age.getText().toString().trim();
		if(Utils.isBlankString(age)) {
			viewModel.getEditMap().put("age", -1);
		} else {
			viewModel.getEditMap().put("age", Integer.parseInt(age));
		}

		return errors;
	}

	/**
	 * Dispatches by view id. Blood group, experience years and months, and age open a
	 * BottomSheetPicker. Date fields open showDatePicker, preset from their displayed text parsed
	 * back with Utils.parseDate rather than from the tag.
	 */
	@Override
	public void onClick(View v) {
		DateTime dt;
		if(v.getId() == R.id.edit_driver_info_blood_group) {
			// Blood group
			List<String> optionList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.blood_grp_options)));
			// The placeholder at index 0 lets the user clear the blood group.
			optionList.add(0, BaseApplication.getAppContext().getString(R.string.select));
			String bloodGrp = null;
			// The preselected item comes from the edit map, not the displayed text. A blank entry
			// leaves nothing preselected.
			if(!Utils.isBlankString((String) viewModel.getEditMap().get("bloodGroup"))) {
				bloodGrp = (String) viewModel.getEditMap().get("bloodGroup");
			}


			dialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_blood_group_label).setItems(optionList)
					.setSelectedItem(bloodGrp).setSelectionListener(new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List selection) {
							if(selection == null || selection.isEmpty()) {
								return;
							}

							String selectedGrp = (String) selection.get(0);
							// Choosing the placeholder stores "". The value goes straight into the
							// map because collectFormValues never reads the blood group view.
							selectedGrp = !selectedGrp.equals(BaseApplication.getAppContext().getString(R.string.select)) ? selectedGrp : "";
							bloodGroup.setText(selectedGrp);
							viewModel.getEditMap().put("bloodGroup", selectedGrp);
						}
					}).show();
		} else if(v.getId() == R.id.edit_driver_info_total_experience_yrs) {
			// Total experience (years)
			List<Integer> yearsList =  IntStream.rangeClosed(0, 99)
					.boxed().collect(Collectors.toList());

			// The preset comes from the current years text. The selection only updates that text,
			// which collectFormValues converts into months later.
			Integer yrs = null;
			if(!Utils.isBlankString(experienceYears.getText().toString())){
				yrs = Integer.parseInt(experienceYears.getText().toString());
			}

			dialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_years_of_experience_label)
					.setItems(yearsList).setSelectedItem(yrs).setSelectionListener(new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List selection) {
							if(selection == null || selection.isEmpty()) {
								return;
							}
							Integer year = (Integer) selection.get(0);
							experienceYears.setText(Integer.toString(year));
						}
					}).show();
		} else if(v.getId() == R.id.edit_driver_info_total_experience_mnths) {
			// The picker offers 0 to 11, the same range that collectFormValues accepts without an
			// error.
			List<Integer> monthsList =  IntStream.rangeClosed(0, 11)
					.boxed().collect(Collectors.toList());

			Integer months = null;
			if(!Utils.isBlankString(experienceMonths.getText().toString())){
				months = Integer.parseInt(experienceMonths.getText().toString());
			}

			dialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_months_of_experience_label)
					.setItems(monthsList).setSelectedItem(months).setSelectionListener(new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List selection) {
							if(selection == null || selection.isEmpty()) {
								return;
							}
							Integer month = (Integer) selection.get(0);
							experienceMonths.setText(Integer.toString(month));
						}
					}).show();
		} else if(v.getId() == R.id.edit_driver_info_dob) {
			// Date of birth
			dt = null;
			// The upper bound is now, so a birth date cannot be in the future. The lower bound
			// falls back to 80 years ago.
			if(!Utils.isBlankString(dob.getText().toString())) {
				dt = Utils.parseDate(dob.getText().toString());
			}

			showDatePicker(dt, dob, -1,
					DateTime.now(DateTimeZone.UTC).getMillis());

		} else if(v.getId() == R.id.edit_driver_info_joined_date) {
			// Joined date
			dt = null;
			if(!Utils.isBlankString(joinedDate.getText().toString())) {
				dt = Utils.parseDate(joinedDate.getText().toString());
			}

			// Both bounds use the defaults, so the range is 80 years back to 30 years ahead.
			showDatePicker(dt, joinedDate, -1,-1);

		} else if(v.getId() == R.id.edit_driver_info_resigned_date) {
			// Resigned date
			dt = null;
			if(!Utils.isBlankString(resignedDate.getText().toString())) {
				dt = Utils.parseDate(resignedDate.getText().toString());
			}

			showDatePicker(dt, resignedDate, -1, -1);

		} else if(v.getId() == R.id.edit_driver_info_badge_validity_date) {
			// Badge validity date
			dt = null;
			if(!Utils.isBlankString(badgeValidityDate.getText().toString())) {
				dt = Utils.parseDate(badgeValidityDate.getText().toString());
			}

			showDatePicker(dt, badgeValidityDate, -1, -1);
		} else if(v.getId() == R.id.edit_driver_info_age) {
			// Age
			List<String> ageList = IntStream.rangeClosed(0, 99).mapToObj(String::valueOf)
					.collect(Collectors.toList());
			// Ages are offered as strings 0–99, with the placeholder first.
			ageList.add(0, BaseApplication.getAppContext().getString(R.string.select));

			String txt = null;
			if(!Utils.isBlankString(age.getText().toString())) {
				txt = age.getText().toString().trim();
			}
			dialog = BottomSheetPicker.newBuilder(v.getContext()).setTitle(R.string.edit_driver_age_label)
					.setItems(ageList).setSelectedItem(txt).setSelectionListener(new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List selection) {
							if(selection == null || selection.isEmpty()) {
								return;
							}
							// The placeholder does not parse as a number, so the field is emptied,
							// and collectFormValues then stores -1.
							Integer year = null;
							try {
								year = Integer.parseInt((String) selection.get(0));
							} catch (NumberFormatException ignore) {
							}
							age.setText(year != null ? Integer.toString(year) : "");
						}
					}).show();
		} else if(v.getId() == R.id.edit_driver_info_police_verify_date) {
			// Police verified date
			dt = null;
			if(!Utils.isBlankString(policeVerifiedDate.getText().toString())) {
				dt = Utils.parseDate(policeVerifiedDate.getText().toString());
			}

			showDatePicker(dt, policeVerifiedDate, -1, -1);
		} else if(v.getId() == R.id.edit_driver_info_ddc_date) {
			// DDC date
			dt = null;
			if(!Utils.isBlankString(ddcDate.getText().toString())) {
				dt = Utils.parseDate(ddcDate.getText().toString());
			}
			showDatePicker(dt, ddcDate, -1, -1);
		}

	}

	/**
	 * Returns early when there is no parent fragment or the view model holds no driver. In that
	 * case no observer is registered and padding stays 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getParentFragment() == null) {
			return;
		}

		viewModel = new ViewModelProvider
				(getParentFragment()).get(EditDriverViewModel.class);
		driver = viewModel.getDriver();

		if(driver == null) {
			return;
		}

		// Each change of the editing flag re-runs initViews, which switches every widget between
		// editable and read-only.
		viewModel.observeEditingState(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean isEditing) {
				initViews();
			}
		});

		padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view =  inflater.inflate(R.layout.fragment_edit_driver_additional_info,
				container, false);

		medicalTestLabel = view.findViewById(R.id.edit_driver_info_medical_test_label);
		medicalTestValue = view.findViewById(R.id.edit_driver_info_medical_test_textview);
		medicalTestGroup = view.findViewById(R.id.edit_driver_info_medical_test_radiogroup);
		// The radio buttons are not kept as fields. Only their typeface is set here, and their
		// state is read through the group listener.
		RadioButton medicalTestPass = view.findViewById(R.id.edit_driver_info_medical_test_radiobtn_pass);
		medicalTestPass.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
		RadioButton medicalTestFail = view.findViewById(R.id.edit_driver_info_medical_test_radiobtn_fail);
		medicalTestFail.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));

		statusLabel = view.findViewById(R.id.edit_driver_info_status_label);
		statusInput = view.findViewById(R.id.edit_driver_info_status);

		bloodGroupLabel = view.findViewById(R.id.edit_driver_info_blood_group_label);
		bloodGroup = view.findViewById(R.id.edit_driver_info_blood_group);

		badgeLabel = view.findViewById(R.id.edit_driver_info_badge_label);
		badgeNumber = view.findViewById(R.id.edit_driver_info_badge_num);

		experienceLabel = view.findViewById(R.id.edit_driver_info_total_experience_label);
		experienceValue = view.findViewById(R.id.edit_driver_info_total_experience_textview);
		experienceLayout = view.findViewById(R.id.edit_driver_info_total_experience_layout);
		experienceYears = view.findViewById(R.id.edit_driver_info_total_experience_yrs);
		experienceMonths = view.findViewById(R.id.edit_driver_info_total_experience_mnths);

		safetyTrainingsLabel = view.findViewById(R.id.edit_driver_info_safety_trainings_label);
		safetyTrainings = view.findViewById(R.id.edit_driver_info_safety_trainings);

		dobLabel = view.findViewById(R.id.edit_driver_info_dob_label);
		dob = view.findViewById(R.id.edit_driver_info_dob);

		joinedDateLabel = view.findViewById(R.id.edit_driver_info_joined_date_label);
		joinedDate = view.findViewById(R.id.edit_driver_info_joined_date);

		resignedDateLabel = view.findViewById(R.id.edit_driver_info_resigned_date_label);
		resignedDate = view.findViewById(R.id.edit_driver_info_resigned_date);

		badgeValidityLabel = view.findViewById(R.id.edit_driver_info_badge_validity_date_label);
		badgeValidityDate = view.findViewById(R.id.edit_driver_info_badge_validity_date);

		ageLabel = view.findViewById(R.id.edit_driver_info_age_label);
		age = view.findViewById(R.id.edit_driver_info_age);

		policeVerifiedLabel = view.findViewById(R.id.edit_driver_info_police_verify_date_label);
		policeVerifiedDate = view.findViewById(R.id.edit_driver_info_police_verify_date);

		ddcDateLabel = view.findViewById(R.id.edit_driver_info_ddc_date_label);
		ddcDate = view.findViewById(R.id.edit_driver_info_ddc_date);

		// Writes the medical test result straight into the edit map. Any other id, such as the -1
		// from clearCheck, is ignored.
		medicalTestGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.edit_driver_info_medical_test_radiobtn_pass) {
					viewModel.getEditMap().put("medicalTestStatus", true);
				} else if(checkedId == R.id.edit_driver_info_medical_test_radiobtn_fail) {
					viewModel.getEditMap().put("medicalTestStatus", false);
				}
			}
		});

		// Only these picker-backed fields route taps to onClick. Status, badge and trainings are
		// typed directly.
		bloodGroup.setOnClickListener(this);
		experienceYears.setOnClickListener(this);
		experienceMonths.setOnClickListener(this);
		dob.setOnClickListener(this);
		joinedDate.setOnClickListener(this);
		resignedDate.setOnClickListener(this);
		badgeValidityDate.setOnClickListener(this);
		age.setOnClickListener(this);
		policeVerifiedDate.setOnClickListener(this);
		ddcDate.setOnClickListener(this);

		return view;
	}

	/**
	 * Closes any open picker or date dialog so none stays on screen while the fragment is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if(datePickerDialog != null && datePickerDialog.isShowing()) {
			datePickerDialog.dismiss();
			datePickerDialog = null;
		}
	}

	/**
	 * Refills every widget on resume. In edit mode the values come from the edit map, so text
	 * typed but not yet copied by collectFormValues is replaced.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initViews();
	}
}
