/*
 * Shows and edits a vehicle's fuel type, odometer, fuel tank capacity, cost per distance unit and
 * engine hours, redrawing through initViews on resume and whenever the shared
 * VehicleEditViewModel's editing flag changes. An odometer value, with a time chosen through
 * DatePickerListener and TimePickerListener, is sent as a ComputedOdometerCommTask through
 * CommunicationService. The reply sets a status message and compoundedOdometer. validateInputs
 * copies the form into the view model's field map in stored units and returns error messages. In
 * editing, the odometer stays locked until the user taps the change control, because the read-only
 * branch leaves the change container visible and the editing branch checks that container.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.utilities.ComputedOdometerCommTask;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.utils.DecimalTextWatcher;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFamily;

import input.DecimalInputFilter;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditVehicleFuelFragment extends FleetBaseFragment implements View.OnClickListener {

	private BottomSheetPicker fuelTypeDialog;

	private TextView fuelTypeLabel;
	private TextView fuelType;

	private TextView odometerLabel;
	private EditText odometer;
	private ImageView odometerSyncIcon;

	private View odometerDatetimeContainer;
	private TextView odometerDateLabel;
	/**
	 * TimePickerListener writes this label directly after a time is picked.
	 */
	TextView odometerDateTime;

	private View odometerChangeContainer;
	private TextView odometerChangeMessage;

	private TextView fuelCapacityLabel;
	private TextView fuelCapacity;

	private TextView cpmLabel;
	private EditText cpm;

	private TextView initialEngineHourLabel;
	private EditText initialEngineHour;

	private TextView currentEngineHourLabel;
	private TextView currentEngineHour;

	private VehicleEditViewModel viewModel;
	private VehicleRecord vehicle;

	private String currencySymbol;

	private int padding;

	private List<String> fuelTypeNames;
	/**
	 * Last odometer value returned by the server, in the unit that was sent (kilometres when
	 * converted). validateInputs clears it after a failed computation.
	 */
	private Double compoundedOdometer;

	/**
	 * Moment the odometer reading applies to, in epoch millis, starting at creation time.
	 * TimePickerListener replaces it.
	 */
	long selectedTime;

	/**
	 * lastOdometerValue and lastComputedTime form the key of the last request, so resubmitting the
	 * same value for the same time is skipped.
	 */
	private Double lastOdometerValue;
	private long lastComputedTime;
	private ComputedOdometerCommTask odometerTask;

	/**
	 * odometerError is true after a failed or empty reply. computingOdometer is true while a
	 * request is outstanding, and validateInputs refuses to pass while it is set.
	 */
	private boolean odometerError;
	private boolean computingOdometer;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// The view model is scoped to the parent fragment, so the vehicle and the field map are
		// the ones the parent and any other fragment using the same owner see.
		viewModel = new ViewModelProvider(getParentFragment()).get(VehicleEditViewModel.class);
		vehicle = viewModel.getVehicle();
		// Any change of the editing flag redraws the form, switching between the editable and
		// read-only layouts.
		viewModel.observeEditing(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean editing) {
				initViews();
			}
		});

		padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
		// Position in this list plus one is the stored fuelTypeId: the first name is id 1.
		fuelTypeNames = Arrays.stream(getResources().getStringArray(R.array.obd_installation_fuel_type)).collect(Collectors.toList());

		currencySymbol = AppSettings.getInstance().getString("currency", "$");
		// The symbol carries a trailing space because the cost field shows it as a prefix.
		// validateInputs strips it again before parsing.
		currencySymbol += " ";
		selectedTime = System.currentTimeMillis();
		// Both start equal, so a first submit only differs from the last request by its value.
		lastComputedTime = selectedTime;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_edit_vehicle_fuel, container, false);

		fuelTypeLabel = view.findViewById(R.id.edit_vehicle_fuel_type_label);
		fuelType = view.findViewById(R.id.edit_vehicle_fuel_type);

		odometerLabel = view.findViewById(R.id.edit_vehicle_odometer_label);
		odometerSyncIcon = view.findViewById(R.id.edit_vehicle_odometer_label_sync_icon);
		odometer = view.findViewById(R.id.edit_vehicle_odometer);

		odometerDatetimeContainer = view.findViewById(R.id.edit_vehicle_odometer_datetime_container);
		odometerDateLabel = view.findViewById(R.id.edit_vehicle_odometer_date_label);
		odometerDateTime = view.findViewById(R.id.edit_vehicle_odometer_date_time);

		odometerChangeContainer = view.findViewById(R.id.edit_vehicle_odometer_change_container);
		odometerChangeMessage = view.findViewById(R.id.edit_vehicle_odometer_change_message);

		fuelCapacityLabel = view.findViewById(R.id.edit_vehicle_device_fuel_capacity_label);
		fuelCapacity = view.findViewById(R.id.edit_vehicle_device_fuel_capacity);

		cpmLabel = view.findViewById(R.id.edit_vehicle_device_cpm_label);
		cpm = view.findViewById(R.id.edit_vehicle_device_cpm);

		initialEngineHourLabel = view.findViewById(R.id.edit_vehicle_device_initial_engine_hour_label);
		initialEngineHour = view.findViewById(R.id.edit_vehicle_device_initial_engine_hour);

		currentEngineHourLabel = view.findViewById(R.id.edit_vehicle_device_current_engine_hour_label);
		currentEngineHour = view.findViewById(R.id.edit_vehicle_device_current_engine_hour);

		// The cost field gets the currency prefix and the decimal limits of DecimalTextWatcher.
		// The initial engine hours field is limited to five characters.
		cpm.addTextChangedListener(new DecimalTextWatcher(cpm, currencySymbol, 4, 5, false));

		initialEngineHour.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

		fuelType.setOnClickListener(this);
		odometerDateTime.setOnClickListener(this);
		odometerSyncIcon.setOnClickListener(this);
		view.findViewById(R.id.edit_vehicle_odometer_change).setOnClickListener(this);

		// Leaving the odometer field submits its value. Other handlers clear its focus so that
		// this submit runs.
		odometer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					submitOdometer();
				}
			}
		});
		odometer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

				// Only the Done action is consumed. Other actions return false so the default
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppNavigator.getInstance().hideKeyboard();
					submitOdometer();
					return true;
				}
				return false;
			}
		});
		return view;
	}

	@Override
	public void onClick(View v) {

		// Clearing focus first lets a pending odometer edit go out through the focus listener
		// before any dialog opens.
		AppNavigator.getInstance().hideKeyboard();
		odometer.clearFocus();
		if (v.getId() == R.id.edit_vehicle_odometer_label_sync_icon) {
			AppNavigator.getInstance().showInfoDialog(R.string.info, R.string.edit_vehicle_odo_support_info);
		}
		else if (v.getId() == R.id.edit_vehicle_fuel_type) {

			String selected = null;

			// The stored id is 1-based, so id 3 preselects fuelTypeNames index 2.
			if (viewModel.getFieldValues().get("fuelTypeId") != null) {
				selected = fuelTypeNames.get(((Integer) viewModel.getFieldValues().get("fuelTypeId")) - 1);
			}

			fuelTypeDialog = BottomSheetPicker.newBuilder(v.getContext())
					.setTitle(R.string.edit_vehicle_fuel).setItems(fuelTypeNames)
					.setSelected(selected).setSelectionListener(new BottomSheetPicker.SelectionListener() {
						@Override
						public void onSelected(List selected) {

							if (selected != null && !selected.isEmpty()) {
								String fuel = (String) selected.get(0);

								// Stores the 1-based id of the picked name. Picking the first name
								// stores 1.
								viewModel.getFieldValues().put("fuelTypeId", fuelTypeNames.indexOf(fuel) + 1);
								fuelType.setText(fuel);
							}
						}
					}).show();
		}
		else if (v.getId() == R.id.edit_vehicle_odometer_change) {

			// Unlocks the odometer and its date, and hides the change control, until initViews
			// next redraws.
			odometer.setBackgroundResource(R.drawable.edittext_selectable_border_bg);
			odometer.setEnabled(true);
			odometerDateTime.setEnabled(true);
			odometerChangeContainer.setVisibility(View.GONE);

		}
		else if (v.getId() == R.id.edit_vehicle_odometer_date_time) {

			// The date cannot be changed while the odometer is still locked.
			if (odometerChangeContainer.getVisibility() == View.VISIBLE) {
				return;
			}

			Calendar calendar = Calendar.getInstance();
			Calendar dateCalendar = Calendar.getInstance();

			// The date goes into dateCalendar. The time picker then starts at the current hour and
			// minute from calendar.
			DatePickerDialog datePickerDialog = new DatePickerDialog(v.getContext(), new DatePickerListener(this, dateCalendar, calendar),
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

			// Only dates from 90 days ago up to now can be picked.
			datePickerDialog.getDatePicker().setMinDate(DateTime.now().minusDays(90).getMillis());
			datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

			datePickerDialog.show();
		}
	}

	/**
	 * Sends the typed odometer value and selectedTime for server computation. It returns early on
	 * blank or unparsable text, and when neither the value nor the time has changed since the last
	 * request.
	 */
	final void submitOdometer() {

		Editable text = odometer.getText();

		if (text == null || AppUtils.isBlankString(text.toString())) {
			return;
		}

		Double odo = null;

		try {
			odo = Double.parseDouble(text.toString());
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}

		// Example: if 1200 was last sent for time T, typing 1200 again with T still selected sends
		// nothing, but choosing a new time resends.
		if (odo == null || (odo.equals(lastOdometerValue) && selectedTime == lastComputedTime)) {
			return;
		}

		// The dedupe key is recorded before any unit conversion, so it holds the value as typed.
		lastComputedTime = selectedTime;

		lastOdometerValue = odo;

		computingOdometer = true;

		// Miles to kilometres
		if ("MILES".equalsIgnoreCase(viewModel.getVehicleId())) {
			odo = odo * 1.609344;
		}

		odometerChangeContainer.setVisibility(View.GONE);

		odometerChangeMessage.setVisibility(View.VISIBLE);
		odometerChangeMessage.setTextColor(Color.parseColor("#676E75"));
		odometerChangeMessage.setText(R.string.obd_installation_computing_odo_progress);

		// The handler is built before the task exists, so this one-slot array lets it learn its
		// own task after construction and compare it with the latest odometerTask.
		final ComputedOdometerCommTask[] sentTask = new ComputedOdometerCommTask[1];
		odometerTask = new ComputedOdometerCommTask(vehicle.getTrackeeId(), odo, selectedTime, new CommunicationHandler() {

			@Override
			public void handleMessage(Message msg) {

				// A reply to an older request is ignored; the newer request owns the state.
				if (sentTask[0] != odometerTask) {
					return;
				}
				// Once the fragment is detached, only the flag is cleared and no views are
				// touched.
				if (getActivity() == null) {
					computingOdometer = false;
					return;
				}
				switch (msg.what) {
					// The request failed
					case 0: {
						odometerError = true;
						odometerChangeMessage.setTextColor(Color.parseColor("#D2190B"));
						odometerChangeMessage.setText(R.string.obd_installation_compounded_odo_err);
						break;
					}
					// A response was received
					case 1: {

						odometerError = false;
						compoundedOdometer = odometerTask.getCompoundedOdometer();

						// Example in miles: a reply of 160.9344 is shown as about 100 mi.
						if (compoundedOdometer != null) {

							String odoUpdateText = BaseApplication.getAppContext().getString(R.string.obd_installation_compounded_odo_msg);

							if ("MILES".equalsIgnoreCase(viewModel.getVehicleId())) {
								odoUpdateText = String.format(odoUpdateText, compoundedOdometer * 0.62137119223733, "mi");
							}
							else {
								odoUpdateText = String.format(odoUpdateText, compoundedOdometer, "km");
							}

							odometerChangeMessage.setTextColor(Color.parseColor("#676E75"));
							odometerChangeMessage.setText(odoUpdateText);
						}
						else {
							odometerError = true;
							FileLogger.error("ObdInstallInfoFragment", "Received compounded odo as null.");
							odometerChangeMessage.setTextColor(Color.parseColor("#D2190B"));
							odometerChangeMessage.setText(R.string.obd_installation_compounded_odo_err);
						}
						break;
					}
				}

				// Reached for every reply that is not stale and arrives while attached, including
				// codes other than 0 and 1, so the wait error in validateInputs clears.
				computingOdometer = false;
			}
		});
		sentTask[0] = odometerTask;

		CommunicationService.getInstance().enqueue(odometerTask);
	}

	/**
	 * Writes the form into the view model's field map and returns error messages. The list is
	 * empty when every check passed.
	 */
	ArrayList<String> validateInputs() {

		// Clearing focus triggers a last odometer submit if that field was focused, which may set
		// computingOdometer and produce the wait error below.
		odometer.clearFocus();

		ArrayList<String> errors = new ArrayList<>();

		String capacity = fuelCapacity.getText().toString();

		try {
			double val = Double.parseDouble(capacity);

			// Gallons to litres
			if ("GALLONS".equalsIgnoreCase(viewModel.getVehicleName())) {
				val = val * 3.78541;
			}

			viewModel.getFieldValues().put("fuelTankCapacity", val);
		}
		catch (NumberFormatException e) {
			FileLogger.error("EditVehicleFuelFragment", "Error in setting the fuel capacity.", e);
			viewModel.getFieldValues().put("fuelTankCapacity", 0);
		}

		String hoursStr = initialEngineHour.getText().toString();

		try {
			// Hours are stored as seconds: 12 becomes 43200. Empty text stores 0.
			int hours = Integer.parseInt(hoursStr) * 3600;
			viewModel.getFieldValues().put("initialEngineRuntime", hours);
		}
		catch (NumberFormatException e) {
			FileLogger.error("EditVehicleFuelFragment", "Error in setting the engine hours.", e);
			viewModel.getFieldValues().put("initialEngineRuntime", 0);
		}

		// Keeps only digits and dots, so "$ 0.45" parses as 0.45. Text left with no digits, or
		// with more than one dot, fails and adds the mandatory-cost error.
		String cpmStr = cpm.getText().toString().replaceAll("[^0-9.]", "");

		try {
			double d = Double.parseDouble(cpmStr);
			viewModel.getFieldValues().put("costPerMile", d);
		}
		catch (NumberFormatException e) {
			FileLogger.error("EditVehicleFuelFragment", "Error in setting the CPM.", e);

			errors.add(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_cpm),
					AppUtils.getDistanceUnitLabel(viewModel.getVehicleId())));
		}

		// A fuel type counts as given if it was picked in this session or is already stored on the
		// vehicle.
		if (!viewModel.getFieldValues().containsKey("fuelTypeId")
				&& viewModel.getVehicle().fuelTypeId == null) {
			errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_fuel_type));
		}

		Boolean updateOdo = null;

		// The odometer is written only after a successful computation whose result differs exactly
		// from the stored reading, or when none is stored. The odoChoice flag is then set to
		// false.
		if (odometerError) {
			compoundedOdometer = null;
		}
		else if (compoundedOdometer != null) {

			if (vehicle.getOdometerReading() == null) {
				updateOdo = true;
			}
			else {
				updateOdo = Double.compare(vehicle.getOdometerReading(), compoundedOdometer) != 0;
			}
		}

		if (updateOdo != null && updateOdo) {
			viewModel.getFieldValues().put("odometerReading", compoundedOdometer);
			viewModel.getFieldValues().put("odoChoice", false);
		}

		if (computingOdometer) {
			errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_computing_odo_wait_msg));
		}

		return errors;
	}

	@Override
	public void initViews() {

		// Editing branch: enables the inputs, adds padding, marks the cost and fuel labels as
		// mandatory and applies input limits. The values shown by the read-only branch stay as
		// they are.
		if (viewModel.isEditing()) {

			fuelTypeLabel.setEnabled(true);
			fuelType.setEnabled(true);

			initialEngineHourLabel.setEnabled(true);
			initialEngineHour.setEnabled(true);

			currentEngineHourLabel.setEnabled(true);
			currentEngineHour.setEnabled(false);

			fuelCapacityLabel.setEnabled(true);
			fuelCapacity.setEnabled(true);

			cpmLabel.setEnabled(true);
			cpm.setEnabled(true);

			odometerLabel.setEnabled(true);
			odometerSyncIcon.setEnabled(true);

			odometerDateLabel.setEnabled(true);

			fuelType.setPadding(padding, padding, padding, padding);
			initialEngineHour.setPadding(padding, padding, padding, padding);
			currentEngineHour.setPadding(padding, padding, padding, padding);
			fuelCapacity.setPadding(padding, padding, padding, padding);
			cpm.setPadding(padding, padding, padding, padding);
			odometer.setPadding(padding, padding, padding, padding);
			odometerDateTime.setPadding(padding, padding, padding, padding);

			int color = Color.parseColor("#FF0000");
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);

			Typeface typeface = FontLoader.load(FontFamily.PROXIMANOVA_BOLD.getName());

			CustomFontSpan fontSpan = new CustomFontSpan(typeface);
			String cpmText = BaseApplication.getAppContext().getString(R.string.edit_vehicle_cpm);
			cpmText = String.format(cpmText, AppUtils.getDistanceUnitLabel(viewModel.getVehicleId()));

			// Appends a red, bold asterisk to the cost label as a mandatory marker.
			SpannableStringBuilder builder = new SpannableStringBuilder(cpmText);

			SpannableString spannableString = new SpannableString("*");
			spannableString.setSpan(colorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.setSpan(fontSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder.append(spannableString);

			cpmLabel.setText(builder);
			fuelTypeLabel.setText(R.string.edit_vehicle_fuel_mandatory);

			initialEngineHourLabel.setVisibility(View.VISIBLE);
			initialEngineHour.setVisibility(View.VISIBLE);

			if (vehicle.odometerSupport != null && vehicle.odometerSupport) {
				odometerSyncIcon.setVisibility(View.VISIBLE);
			}
			else {
				odometerSyncIcon.setVisibility(View.GONE);
			}

			// The read-only branch leaves the change container visible, so on entering edit mode
			// the odometer stays disabled until its change control is tapped.
			if (odometerChangeContainer.getVisibility() == View.VISIBLE) {
				odometer.setEnabled(false);
				odometer.setBackgroundResource(R.drawable.bg_border_white);
			}
			else {
				odometer.setEnabled(true);
				odometer.setBackgroundResource(R.drawable.edittext_selectable_border_bg);
			}

			odometer.setFilters(new InputFilter[] { new DecimalInputFilter(8, 2) });

			odometerDatetimeContainer.setVisibility(View.VISIBLE);
			currentEngineHour.setBackgroundResource(R.drawable.bg_border_white);

			fuelCapacity.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		}
		else {

			// Read-only branch: closes an open fuel picker, refills every field from the stored
			// vehicle, then disables the inputs and removes padding.
			if (fuelTypeDialog != null) {
				fuelTypeDialog.dismiss();
				fuelTypeDialog = null;
			}

			if (vehicle.fuelTypeId != null) {
				fuelType.setText(fuelTypeNames.get(vehicle.fuelTypeId - 1));
			}

			odometerLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_odo),
					AppUtils.getDistanceUnitLabel(viewModel.getVehicleId())));

			fuelTypeLabel.setText(R.string.edit_vehicle_fuel);
			// Input filters also apply to text set from code, so they are cleared before the
			// stored values are written and restored afterwards.
			odometer.setFilters(new InputFilter[0]);

			if (vehicle.getOdometerReading() != null) {

				try {
					double odo = vehicle.getOdometerReading();

					// Kilometres to miles
					if ("MILES".equalsIgnoreCase(viewModel.getVehicleId())) {
						odo = odo * 0.62137119223733;
					}

					// Rounds to two decimals. Going through Double.toString and stripTrailingZeros
					// prints 160.9344 km in miles as "100" and 100 km as "62.14", with no trailing
					// zeros or exponent.
					double roundOff = (double) Math.round(odo * 100) / 100;

					String v = Double.toString(roundOff);
					BigDecimal bd = new BigDecimal(v).stripTrailingZeros();

					odometer.setText(bd.toPlainString());
					// Keeps the dedupe key equal to the displayed value, so leaving the field
					// unchanged sends nothing.
					lastOdometerValue = roundOff;
				}
				catch (Exception e) {
					odometer.setText(null);
				}
			}
			else {
				odometer.setText(null);
			}

			fuelCapacity.setFilters(new InputFilter[0]);

			fuelCapacityLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_fuel_capacity),
					AppUtils.getFuelUnitLabel(viewModel.getVehicleName())));

			if (vehicle.fuelTankCapacity != null) {

				try {
					// Stored capacity is rounded to whole units. Example in gallons: 50 becomes
					// 13.2086, shown as 13.
					long capacity = Math.round(vehicle.fuelTankCapacity);

					// Litres to gallons
					if ("GALLONS".equalsIgnoreCase(viewModel.getVehicleName())) {
						capacity = Math.round(vehicle.fuelTankCapacity * 0.264172);
					}

					fuelCapacity.setText(Long.toString(capacity));
				}
				catch (Exception e) {
					fuelCapacity.setText("0");
				}
			}
			else {
				fuelCapacity.setText("0");
			}

			fuelCapacity.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });

			cpmLabel.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_cpm),
					AppUtils.getDistanceUnitLabel(viewModel.getVehicleId())));

			// Runtimes are stored in seconds. Whole hours are shown, so 5400 displays as 1.
			initialEngineHour.setText(Integer.toString(vehicle.getInitialEngineRuntime() / 3600));

			// Example: 3725 seconds shows as "1h 2m 5s", 120 as "2m", and zero as "0". Zero parts
			// are left out.
			int hours = vehicle.getEngineRunTime() / 3600;
			int minutes = (vehicle.getEngineRunTime() % 3600) / 60;
			int seconds = vehicle.getEngineRunTime() % 60;

			StringBuilder builder = new StringBuilder();

			if (hours == 0 && minutes == 0 && seconds == 0) {
				builder.append("0");
			}
			else {

				if (hours > 0) {
					builder.append(hours);
					builder.append("h");
				}

				if (minutes > 0) {

					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(minutes);
					builder.append("m");
				}

				if (seconds > 0) {

					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(seconds);
					builder.append("s");
				}
			}

			currentEngineHour.setText(builder);

			if (vehicle.costPerMile != null) {
				// US format with no grouping, at most four fraction and five integer digits, so
				// 1234.5 shows as "1234.5".
				NumberFormat format = NumberFormat.getInstance(Locale.US);
				format.setMaximumFractionDigits(4);
				format.setMaximumIntegerDigits(5);
				format.setMinimumFractionDigits(0);
				format.setMinimumIntegerDigits(0);
				format.setGroupingUsed(false);

				String text = format.format(vehicle.costPerMile);
				cpm.setText(text);
			}

			odometerDateTime.setText(new DateTime(selectedTime).toString("dd-MMM-yyyy hh:mm aa", Locale.US));

			fuelTypeLabel.setEnabled(false);
			fuelType.setEnabled(false);

			initialEngineHourLabel.setEnabled(false);
			initialEngineHour.setEnabled(false);

			currentEngineHourLabel.setEnabled(false);
			currentEngineHour.setEnabled(false);

			fuelCapacityLabel.setEnabled(false);
			fuelCapacity.setEnabled(false);

			cpmLabel.setEnabled(false);
			cpm.setEnabled(false);

			odometerLabel.setEnabled(false);
			odometer.setEnabled(false);
			odometerSyncIcon.setEnabled(false);

			odometerDateLabel.setEnabled(false);

			fuelType.setPadding(0, 0, 0, 0);
			initialEngineHour.setPadding(0, 0, 0, 0);
			currentEngineHour.setPadding(0, 0, 0, 0);
			fuelCapacity.setPadding(0, 0, 0, 0);
			cpm.setPadding(0, 0, 0, 0);
			odometer.setPadding(0, 0, 0, 0);
			odometerDateTime.setPadding(0, 0, 0, 0);

			currentEngineHour.setBackgroundResource(R.drawable.edittext_selectable_border_bg);
			odometer.setBackgroundResource(R.drawable.edittext_selectable_border_bg);

			odometerSyncIcon.setVisibility(View.GONE);

			initialEngineHourLabel.setVisibility(View.GONE);

			initialEngineHour.setVisibility(View.GONE);
			odometerDatetimeContainer.setVisibility(View.GONE);

			// Shows the change control and hides the status message, which also locks the odometer
			// for the next editing pass.
			odometerChangeContainer.setVisibility(View.VISIBLE);
			odometerChangeMessage.setVisibility(View.GONE);

			odometerDateTime.setEnabled(false);
		}
	}

	@Override
	public boolean isModal() {
		return true;
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.vehicles);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the current editing state whenever the fragment returns.
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the picker so it is not left open while the fragment is paused.
		if (fuelTypeDialog != null) {
			fuelTypeDialog.dismiss();
			fuelTypeDialog = null;
		}
	}

	@Override
	public String getSectionName() {
		return "Admin";
	}

	@Override
	public String getScreenName() {
		return "EditVehicleFuelFragment";
	}
}
