/*
 * The tab takes the shared EditAssetViewModel from its parent fragment in onCreate, binds its
 * views in onCreateView, and redraws them in initViews on every resume and every editing change.
 * initViews needs both the model from onCreate and the bound views, so it can run only after both.
 * Two settings decide whether the engine-hour and maintenance-date fields are shown. The
 * engine-hour picker writes straight into the field map. The date pickers store their result as
 * millis in the date views' tags, and collectInput later copies those tags and the odometer text
 * into the map.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.ui.widget.DurationPicker;
import com.evvivan.smartfleet.ui.widget.DurationPicker.DurationApplyListener;
import com.evvivan.smartfleet.ui.widget.DurationPicker.DurationPickerBuilder;
import com.evvivan.smartfleet.ui.widget.DurationPicker.PickerColumn;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import input.DecimalInputFilter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Usage tab of the asset editor, covering odometer, engine runtime and maintenance dates. It reads
 * and writes the field map of the EditAssetViewModel shared through the parent fragment. While the
 * model reports editing, the fields are editable; otherwise they show the asset read-only.
 */
public class EditAssetUsageFragment extends FleetBaseFragment implements View.OnClickListener {

	private EditAssetViewModel viewModel;

	/**
	 * Taken from the model in onCreate. Read mode, and the fallback values for hidden fields, read
	 * from this object rather than from the map.
	 */
	private Asset asset;

	private TextView odometerLabel;
	private EditText odometerInput;
	private TextView initialEngineHourLabel;
	private TextView initialEngineHourView;
	private TextView currentEngineHourLabel;
	private TextView currentEngineHourView;
	private TextView lastMaintenanceLabel;
	private TextView lastMaintenanceDateView;
	private TextView nextMaintenanceLabel;
	private TextView nextMaintenanceDateView;

	private BottomSheetPicker loadingDialog;
	/**
	 * Not nulled after dismissal, so onPause and initViews can close whichever date dialog was
	 * last opened. Each showMaintenanceDatePicker call replaces it.
	 */
	private DatePickerDialog maintenanceDatePicker;

	/**
	 * Set to null whenever initViews or onDestroyView dismisses it, and replaced on each
	 * showEngineHoursPicker call.
	 */
	private BottomSheetDialog engineHoursDialog;

	/**
	 * 8dp in pixels, computed in onCreate. It pads the value views in edit mode; read mode sets
	 * their padding to zero.
	 */
	private int fieldPadding;

	@Override
	public String getModuleName() {
		return "Admin";
	}

	@Override
	public String getFragmentName() {
		return "EditAssetUsageFragment";
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.assets);
	}

	@Override
	public boolean isModal() {
		return true;
	}

	@Override
	public void initViews() {

		// With engine hours turned off, the fields are hidden and the map gets the asset's own
		// runtimes, so a save keeps them unchanged. An open engine-hour sheet is closed, because
		// its field is no longer shown.
		if (!AppSettings.getInstance().getBoolean("ASSET_ENGINE_HOURS", false)) {
			initialEngineHourLabel.setVisibility(View.GONE);
			initialEngineHourView.setVisibility(View.GONE);
			currentEngineHourLabel.setVisibility(View.GONE);
			currentEngineHourView.setVisibility(View.GONE);
			viewModel.getFieldValues().put("initialEngineRuntime", asset.getInitialEngineRuntime());
			viewModel.getFieldValues().put("engineRunTime", asset.getEngineRunTime());
			if (engineHoursDialog != null && engineHoursDialog.isShowing()) {
				engineHoursDialog.dismiss();
				engineHoursDialog = null;
			}
		}
		else {
			initialEngineHourLabel.setVisibility(View.VISIBLE);
			initialEngineHourView.setVisibility(View.VISIBLE);
			currentEngineHourLabel.setVisibility(View.VISIBLE);
			currentEngineHourView.setVisibility(View.VISIBLE);
		}

		// With maintenance dates turned off, the hidden dates fall back to the asset's timestamps
		// in the map, and any open date dialog is closed.
		if (!AppSettings.getInstance().getBoolean("ASSETS_MAINTANANCE_DATE", false)) {
			lastMaintenanceLabel.setVisibility(View.GONE);
			lastMaintenanceDateView.setVisibility(View.GONE);
			nextMaintenanceLabel.setVisibility(View.GONE);
			nextMaintenanceDateView.setVisibility(View.GONE);
			viewModel.getFieldValues().put("lastServiceDate", asset.getLsdTimestamp());
			viewModel.getFieldValues().put("nextServiceDate", asset.getNsdTimestamp());
			if (maintenanceDatePicker != null && maintenanceDatePicker.isShowing()) {
				maintenanceDatePicker.dismiss();
			}
		}
		else {
			lastMaintenanceLabel.setVisibility(View.VISIBLE);
			lastMaintenanceDateView.setVisibility(View.VISIBLE);
			nextMaintenanceLabel.setVisibility(View.VISIBLE);
			nextMaintenanceDateView.setVisibility(View.VISIBLE);
		}

		if (viewModel.isEditing()) {
			initialEngineHourLabel.setEnabled(true);
			initialEngineHourView.setEnabled(true);
			currentEngineHourLabel.setEnabled(true);
			// Current engine hours stays disabled even while editing. Only the initial value is
			// chosen, through the picker, and applying it also overwrites the current runtime.
			currentEngineHourView.setEnabled(false);

			odometerLabel.setEnabled(true);
			odometerInput.setEnabled(true);
			lastMaintenanceLabel.setEnabled(true);
			lastMaintenanceDateView.setEnabled(true);
			nextMaintenanceLabel.setEnabled(true);
			nextMaintenanceDateView.setEnabled(true);

			initialEngineHourView.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
			currentEngineHourView.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
			odometerInput.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
			lastMaintenanceDateView.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
			nextMaintenanceDateView.setPadding(fieldPadding, fieldPadding, fieldPadding, fieldPadding);
			// The input filter is applied only in edit mode; the read branch replaces it with an
			// empty filter array. The odometer text is not reset here, so editing starts from the
			// reading that read mode last formatted.
			odometerInput.setFilters(new InputFilter[] { new DecimalInputFilter(8, 2) });

			currentEngineHourView.setBackgroundResource(R.drawable.bg_border_white);
			lastMaintenanceDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);
			nextMaintenanceDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_small_ic, 0);

			// In edit mode the dates come from the map, so a date picked earlier survives a
			// redraw. The tag keeps the raw map value, so collectInput returns it unchanged if the
			// user picks nothing.
			if (viewModel.getFieldValues().get("lastServiceDate") != null) {
				lastMaintenanceDateView.setTag(viewModel.getFieldValues().get("lastServiceDate"));
				lastMaintenanceDateView.setText(
						AppUtils.formatDateAndTime(new DateTime(Long.parseLong(viewModel.getFieldValues().get("lastServiceDate").toString()), DateTimeZone.UTC),
								false, null));
			}
			else {
				lastMaintenanceDateView.setTag(null);
				lastMaintenanceDateView.setText(null);
			}
			if (viewModel.getFieldValues().get("nextServiceDate") != null) {
				nextMaintenanceDateView.setTag(viewModel.getFieldValues().get("nextServiceDate"));
				nextMaintenanceDateView.setText(
						AppUtils.formatDateAndTime(new DateTime(Long.parseLong(viewModel.getFieldValues().get("nextServiceDate").toString()), DateTimeZone.UTC),
								false, null));
			}
			else {
				nextMaintenanceDateView.setTag(null);
				nextMaintenanceDateView.setText(null);
			}
		}
		else {
			// Leaving edit mode closes every dialog, so no picker can still write a value after
			// editing has ended.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
			if (engineHoursDialog != null && engineHoursDialog.isShowing()) {
				engineHoursDialog.dismiss();
				engineHoursDialog = null;
			}
			if (maintenanceDatePicker != null && maintenanceDatePicker.isShowing()) {
				maintenanceDatePicker.dismiss();
			}

			odometerLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_odo),
					AppUtils.getDistanceUnitLabel(viewModel.getOdometerUnit())));
			odometerInput.setFilters(new InputFilter[] {});
			try {
				// For a MILES unit the stored reading is scaled by the kilometre-to-mile factor,
				// then rounded to two decimals. For example, 100 becomes 62.137119… and then
				// 62.14. Building the BigDecimal from the string form, stripping trailing zeros
				// and using toPlainString shows 150.0 as "150", never as "1.5E+2".
				double odometer =
						("MILES".equalsIgnoreCase(viewModel.getOdometerUnit())) ? asset.getCurrentOdometerReading() * 0.62137119223733
								: asset.getCurrentOdometerReading();
				odometer = Math.round(odometer * 100.0d) / 100.0d;
				BigDecimal bd = new BigDecimal(Double.toString(odometer)).stripTrailingZeros();
				odometerInput.setText(bd.toPlainString());
			}
			catch (Exception e) {
				// Any failure while reading or formatting the reading leaves the field empty.
				odometerInput.setText(null);
			}
			// Runtime is in seconds. Values under 60 are shown as seconds. Larger values are split
			// into days, hours and minutes, dropping zero parts and leftover seconds: 90061 gives
			// 1 day, 1 hour (3661/3600) and 1 min (61/60), and 7200 gives only 2 hours.
			if (asset.getInitialEngineRuntime() < 60) {
				initialEngineHourView.setText(BaseApplication.getAppContext().getResources()
						.getQuantityString(R.plurals.seconds, asset.getInitialEngineRuntime(), asset.getInitialEngineRuntime()));
			}
			else {
				int min = asset.getInitialEngineRuntime() % 3600 / 60;
				int hrs = asset.getInitialEngineRuntime() % 86400 / 3600;
				int days = asset.getInitialEngineRuntime() / 86400;
				StringBuilder builder = new StringBuilder();
				if (days > 0) {
					builder.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.days, days, days));
					builder.append(" ");
				}
				if (hrs > 0) {
					builder.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, hrs, hrs));
					builder.append(" ");
				}
				if (min > 0) {
					builder.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.mins, min, min));
				}
				initialEngineHourView.setText(builder);
			}
			// The current runtime is split the same way as the initial one above.
			if (asset.getEngineRunTime() < 60) {
				currentEngineHourView.setText(BaseApplication.getAppContext().getResources()
						.getQuantityString(R.plurals.seconds, asset.getEngineRunTime(), asset.getEngineRunTime()));
			}
			else {
				int min = asset.getEngineRunTime() % 3600 / 60;
				int hrs = asset.getEngineRunTime() % 86400 / 3600;
				int days = asset.getEngineRunTime() / 86400;
				StringBuilder builder = new StringBuilder();
				if (days > 0) {
					builder.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.days, days, days));
					builder.append(" ");
				}
				if (hrs > 0) {
					builder.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, hrs, hrs));
					builder.append(" ");
				}
				if (min > 0) {
					builder.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.mins, min, min));
				}
				currentEngineHourView.setText(builder);
			}
			// Read mode shows the asset's own dates, so each tag mirrors the asset. When a date is
			// absent, the tag is null and the text is "N/A".
			if (asset.getLsdTimestamp() != null) {
				lastMaintenanceDateView.setTag(asset.getLsdTimestamp());
				lastMaintenanceDateView.setText(AppUtils.formatDateAndTime(new DateTime(asset.getLsdTimestamp(), DateTimeZone.UTC), false, null));
			}
			else {
				lastMaintenanceDateView.setTag(null);
				lastMaintenanceDateView.setText("N/A");
			}
			if (asset.getNsdTimestamp() != null) {
				nextMaintenanceDateView.setTag(asset.getNsdTimestamp());
				nextMaintenanceDateView.setText(AppUtils.formatDateAndTime(new DateTime(asset.getNsdTimestamp(), DateTimeZone.UTC), false, null));
			}
			else {
				nextMaintenanceDateView.setTag(null);
				nextMaintenanceDateView.setText("N/A");
			}
			// Disabled views do not deliver clicks, so the date and engine-hour views open no
			// picker in read mode.
			initialEngineHourLabel.setEnabled(false);
			initialEngineHourView.setEnabled(false);
			currentEngineHourLabel.setEnabled(false);
			currentEngineHourView.setEnabled(false);
			odometerLabel.setEnabled(false);
			odometerInput.setEnabled(false);
			lastMaintenanceLabel.setEnabled(false);
			lastMaintenanceDateView.setEnabled(false);
			nextMaintenanceLabel.setEnabled(false);
			nextMaintenanceDateView.setEnabled(false);

			initialEngineHourView.setPadding(0, 0, 0, 0);
			currentEngineHourView.setPadding(0, 0, 0, 0);
			odometerInput.setPadding(0, 0, 0, 0);
			lastMaintenanceDateView.setPadding(0, 0, 0, 0);
			nextMaintenanceDateView.setPadding(0, 0, 0, 0);

			currentEngineHourView.setBackgroundResource(R.drawable.edittext_selectable_border_bg);
			odometerInput.setBackgroundResource(R.drawable.edittext_selectable_border_bg);
			lastMaintenanceDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			nextMaintenanceDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoping the model to the parent fragment shares the asset and the field map with the
		// sibling tabs. This fragment therefore has to be hosted inside a parent fragment.
		viewModel = new ViewModelProvider(getParentFragment()).get(EditAssetViewModel.class);
		asset = viewModel.getAsset();

		// Every editing change rebuilds the views as editable or read-only.
		viewModel.observeEditing(this, editing -> {
			initViews();
		});

		// Converted here so that every initViews call reuses the pixel value.
		fieldPadding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_edit_asset_usage, container, false);
		odometerLabel = v.findViewById(R.id.edit_asset_odometer_label);
		odometerInput = v.findViewById(R.id.edit_asset_odometer);
		initialEngineHourLabel = v.findViewById(R.id.edit_asset_initial_engine_hour_label);
		initialEngineHourView = v.findViewById(R.id.edit_asset_initial_engine_hour);
		currentEngineHourLabel = v.findViewById(R.id.edit_asset_current_engine_hour_label);
		currentEngineHourView = v.findViewById(R.id.edit_asset_current_engine_hour);
		lastMaintenanceLabel = v.findViewById(R.id.edit_asset_last_maintenance_date_label);
		lastMaintenanceDateView = v.findViewById(R.id.edit_asset_last_maintenance_date);
		nextMaintenanceLabel = v.findViewById(R.id.edit_asset_next_maintenance_date_label);
		nextMaintenanceDateView = v.findViewById(R.id.edit_asset_next_maintenance_date);

		// Only these three views open pickers; the odometer is typed directly.
		initialEngineHourView.setOnClickListener(this);
		lastMaintenanceDateView.setOnClickListener(this);
		nextMaintenanceDateView.setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing closes the loading and date dialogs. The engine-hour sheet stays open until
		// onDestroyView.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (maintenanceDatePicker != null) {
			maintenanceDatePicker.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		if (engineHoursDialog != null) {
			engineHoursDialog.dismiss();
			engineHoursDialog = null;
		}
		super.onDestroyView();
	}

	/**
	 * Copies this tab's editable values into the shared map and returns a list of invalid views,
	 * which this tab leaves empty. Blank odometer text stores 0.0. Other text is parsed as typed,
	 * in the unit the label shows. Dates come from the view tags, so a cleared date is stored
	 * under its key as null.
	 */
	ArrayList collectInput() {
		odometerInput.clearFocus();
		ArrayList<View> invalidInputViews = new ArrayList<>();
		String odometer = odometerInput.getText().toString().trim();
		if (AppUtils.isBlankString(odometer)) {
			viewModel.getFieldValues().put("currentOdometerReading", 0.0);
		}
		else {
			viewModel.getFieldValues().put("currentOdometerReading", Double.parseDouble(odometer));
		}
		viewModel.getFieldValues().put("lastServiceDate", lastMaintenanceDateView.getTag());
		viewModel.getFieldValues().put("nextServiceDate", nextMaintenanceDateView.getTag());
		return invalidInputViews;
	}

	private void showEngineHoursPicker(Context context) {
		// Closing an earlier sheet first keeps repeated taps from stacking two sheets.
		if (engineHoursDialog != null && engineHoursDialog.isShowing()) {
			engineHoursDialog.dismiss();
			engineHoursDialog = null;
		}

		engineHoursDialog = new BottomSheetDialog(context);

		// The map holds a boxed int (the asset's value or an earlier apply), which is split like
		// in initViews to preset the columns. The day column stops at 24854, and 24854 days is
		// 2147385600 seconds, still within int range.
		int savedInitialEngineHours = (int) viewModel.getFieldValues().get("initialEngineRuntime");
		int min = savedInitialEngineHours % (60 * 60) / 60;
		int hrs = savedInitialEngineHours % (24 * 60 * 60) / (60 * 60);
		int days = savedInitialEngineHours / (24 * 60 * 60);
		DurationPicker picker = new DurationPickerBuilder(getContext())
				.setFirstColumn(new PickerColumn(R.string.day, 0, 24854, days))
				.setSecondColumn(new PickerColumn(R.string.hrs_full, 0, 23, hrs))
				.setThirdColumn(new PickerColumn(R.string.min_full, 0, 59, min)).setTitle(R.string.edit_vehicle_engine_hours_initial).setShowLabels(true).build();

		picker.setApplyDurationListener(new DurationApplyListener() {
			@Override
			public void onApply(Integer durationInDays, Integer durationInHrs, Integer durationInMin) {
				engineHoursDialog.dismiss();
				// The largest pickable value, 24854 days 23 hrs 59 min, is 35791199 minutes. That
				// is one below the limit checked next, and 35791199 × 60 = 2147471940 still fits
				// an int.
				int durationInMins = durationInDays * 60 * 24 + durationInHrs * 60 + durationInMin;
				// the value is stored in seconds, so reject minute totals that would overflow an int
				if ((durationInMins / 35791200) > 0) {
					AppNavigator.getInstance().showError(R.string.error, R.string.edit_asset_engine_hour_exceeded_err);
					return;
				}
				else {
					HashMap fieldValue = viewModel.getFieldValues();
					durationInMins = durationInMins * 60;
					// Both the initial and the current runtime get the same seconds. Only the
					// initial view's text is refreshed here.
					fieldValue.put("initialEngineRuntime", durationInMins);
					viewModel.getFieldValues().put("engineRunTime", durationInMins);
					StringBuilder result = new StringBuilder();
					if (durationInDays > 0) {
						result.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.days, durationInDays, durationInDays));
						result.append(" ");
					}
					if (durationInHrs > 0) {
						result.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, durationInHrs, durationInHrs));
						result.append(" ");
					}
					if (durationInMin > 0) {
						result.append(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.mins, durationInMin, durationInMin));
					}
					initialEngineHourView.setText(result);
				}
			}
		});

		// The picker must be attached before BottomSheetBehavior.from, because its parent view
		// exists only after setContentView.
		engineHoursDialog.setContentView(picker, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		BottomSheetBehavior.from((View) picker.getParent()).setDraggable(false);
		engineHoursDialog.setCancelable(false);
		engineHoursDialog.setCanceledOnTouchOutside(true);
		engineHoursDialog.show();
	}

	@Override
	public void onClick(View v) {
		AppNavigator.getInstance().logClick();
		if (v.getId() == R.id.edit_asset_initial_engine_hour) {
			showEngineHoursPicker(v.getContext());
		}
		else if (v.getId() == R.id.edit_asset_last_maintenance_date) {
			DateTime defDate = null;
			if (!AppUtils.isBlankString(lastMaintenanceDateView.getText().toString())) {
				defDate = AppUtils.parseDate(lastMaintenanceDateView.getText().toString());
			}
			// Last maintenance is limited to dates up to now. The -1 asks
			// showMaintenanceDatePicker for its default earliest date, 80 years back.
			showMaintenanceDatePicker(defDate, lastMaintenanceDateView, -1, DateTime.now(DateTimeZone.UTC).getMillis());
		}
		else if (v.getId() == R.id.edit_asset_next_maintenance_date) {
			DateTime defDate = null;
			if (!AppUtils.isBlankString(nextMaintenanceDateView.getText().toString())) {
				defDate = AppUtils.parseDate(nextMaintenanceDateView.getText().toString());
			}
			// Next maintenance runs from now up to the default latest date, 30 days ahead.
			showMaintenanceDatePicker(defDate, nextMaintenanceDateView, DateTime.now(DateTimeZone.UTC).getMillis(), -1);
		}
	}

	/**
	 * A bound of -1 means the default: 80 years back for minDate, 30 days ahead for maxDate. The
	 * chosen date goes into targetView's tag and text. The neutral button clears both.
	 */
	private void showMaintenanceDatePicker(DateTime defDate, TextView targetView, long minDate, long maxDate) {
		// Without an attached activity, no dialog is shown.
		if (getActivity() == null) {
			return;
		}
		DatePickerDialog.OnDateSetListener l = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based, hence +1 here and -1 when the dialog is built.
				// Picking 5 March gives month 2, which becomes March 5, 00:00 UTC, stored in the
				// tag as millis.
				DateTime date = new DateTime(DateTimeZone.UTC).withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day).withTimeAtStartOfDay();
				targetView.setTag(date.getMillis());
				String dateStr = AppUtils.formatDateAndTime(date, false, null);
				targetView.setText(dateStr);
			}
		};

		// With no default date, the dialog opens on today's local date.
		DateTime now = DateTime.now();

		int year = now.getYear();
		int month = now.getMonthOfYear();
		int date = now.getDayOfMonth();
		if (defDate != null) {
			year = defDate.getYear();
			month = defDate.getMonthOfYear();
			date = defDate.getDayOfMonth();
		}
		maintenanceDatePicker = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), l, year, month - 1, date);

		if (minDate == -1) {
			minDate = DateTime.now(DateTimeZone.UTC).minusYears(80).getMillis();
		}

		if (maxDate == -1) {
			maxDate = DateTime.now(DateTimeZone.UTC).plusDays(30).getMillis();
		}
		maintenanceDatePicker.getDatePicker().setMinDate(minDate);
		maintenanceDatePicker.getDatePicker().setMaxDate(maxDate);
		maintenanceDatePicker.setButton(DatePickerDialog.BUTTON_NEUTRAL, BaseApplication.getAppContext().getText(R.string.edit_driver_clear_date_label),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the tag as well as the text makes collectInput store null for
						// this date.
						targetView.setTag(null);
						targetView.setText(null);
					}
				});
		maintenanceDatePicker.show();
	}
}
