/*
 * Edits an asset's usage data: odometer, engine run time, and last and next maintenance dates, all
 * held in a view model shared with the parent fragment. onViewCreated fills the fields from the
 * asset, converting the odometer into miles when the unit is MILES. Engine time and dates are not
 * typed. A bottom-sheet duration picker writes seconds straight into the asset, and date dialogs
 * store UTC millis in the date fields' view tags. validateFields later copies the odometer text
 * and those tags into the asset. initViews runs on every resume and shows or hides sections from
 * app settings, clearing the asset values of hidden ones, while onPause dismisses any open dialog.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.create;

import android.app.DatePickerDialog;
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

import androidx.lifecycle.ViewModelProvider;

import app.AppNavigator;
import app.BaseApplication;

import input.DecimalInputFilter;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.DurationPicker;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CreateAssetUsageFragment extends FleetBaseFragment implements View.OnClickListener {
    private TextView odometerLabelTxt;
    private EditText odometerField;
    private TextView engineHourLabelTxt;
    private TextView engineHourField;
    private TextView lastMaintenanceDateLabelTxt;
    private TextView lastMaintenanceDateField;
    private TextView nextMaintenanceDateLabelTxt;
    private TextView nextMaintenanceDateField;

    /**
     * Its asset must already be set when onViewCreated runs, since the asset is read there and in
     * every picker and click path.
     */
    private AssetUsageViewModel assetUsageViewModel;
    /**
     * Kept as fields so onPause and initViews can dismiss a dialog that is still showing, and so
     * showDurationPicker can replace an open sheet.
     */
    private BottomSheetDialog durationPickerDialog;
    private DatePickerDialog mDatePickerDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoping to the parent fragment rather than this one returns the same instance the parent
        // and its other children use, so edits made here land on the asset they work with.
        assetUsageViewModel = new ViewModelProvider(getParentFragment()).get(AssetUsageViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_asset_usage, container, false);

        odometerLabelTxt = view.findViewById(R.id.create_asset_odometer_label);
        odometerField = view.findViewById(R.id.create_asset_odometer);

        engineHourLabelTxt = view.findViewById(R.id.create_asset_current_engine_hour_label);
        engineHourField = view.findViewById(R.id.create_asset_current_engine_hour);
        lastMaintenanceDateLabelTxt = view.findViewById(R.id.create_asset_last_maintenance_date_label);
        lastMaintenanceDateField = view.findViewById(R.id.create_asset_last_maintenance_date);

        nextMaintenanceDateLabelTxt = view.findViewById(R.id.create_asset_next_maintenance_date_label);
        nextMaintenanceDateField = view.findViewById(R.id.create_asset_next_maintenance_date);

        // Engine time and the two dates are display-only text. Taps go to onClick, which opens the
        // matching picker, and the real values live in the asset or in view tags.
        engineHourField.setOnClickListener(this);

        lastMaintenanceDateField.setOnClickListener(this);
        nextMaintenanceDateField.setOnClickListener(this);

        odometerField.setFilters(new InputFilter[]{new DecimalInputFilter(8, 2)});

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        odometerLabelTxt.setText(String.format(BaseApplication.getAppContext().getString(R.string.edit_vehicle_odo), AppUtils.getDistanceUnitLabel(assetUsageViewModel.getDistanceUnit())));

        // The stored odometer is multiplied by the km-to-miles factor only for MILES, then rounded
        // to two decimals. For example, 100 becomes 62.137119…, times 100 is 6213.71, which rounds
        // to 6214 and yields 62.14.
        try {
            double odoVal = Math.round((("MILES".equalsIgnoreCase(assetUsageViewModel.getDistanceUnit()) ?
                    assetUsageViewModel.getAsset().getOdometer().doubleValue() * 0.62137119223733 : assetUsageViewModel.getAsset().getOdometer().doubleValue())) * 100) / 100.0;
            BigDecimal bigDecimal = new BigDecimal(Double.toString(odoVal));
            // Removes the ".0" that Double.toString adds, so 50.0 is shown as "50". toPlainString
            // keeps it from appearing as "5E+1".
            bigDecimal = bigDecimal.stripTrailingZeros();
            odometerField.setText(bigDecimal.toPlainString());
        } catch (Exception e) {
            odometerField.setText(null);
        }
        // Values under one minute are shown as plain seconds. Longer values drop the leftover
        // seconds.
        if (assetUsageViewModel.getAsset().getEngineSeconds() < 60) {
            engineHourField.setText(BaseApplication.getAppContext().getResources()
                    .getQuantityString(R.plurals.seconds, assetUsageViewModel.getAsset().getEngineSeconds(), assetUsageViewModel.getAsset().getEngineSeconds()));
        } else {
            // Splits seconds into days, hours and minutes. For example, 90061 gives 90061 % 3600 =
            // 61, so 1 min; 90061 % 86400 = 3661, so 1 hour; and 90061 / 86400 = 1 day.
            int mins = (assetUsageViewModel.getAsset().getEngineSeconds() % 3600) / 60;
            int hrs = (assetUsageViewModel.getAsset().getEngineSeconds() % (24 * 3600)) / 3600;
            int days = ((assetUsageViewModel.getAsset().getEngineSeconds()) / (3600 * 24));
            StringBuilder engineHrStr = new StringBuilder();
            // Zero parts are skipped, so exactly 86400 seconds shows only the day part, followed
            // by its trailing space.
            if (days > 0) {
                engineHrStr.append(BaseApplication.getAppContext().getResources()
                        .getQuantityString(R.plurals.days, days, days));
                engineHrStr.append(" ");
            }
            if (hrs > 0) {
                engineHrStr.append(BaseApplication.getAppContext().getResources()
                        .getQuantityString(R.plurals.hours, hrs, hrs));
                engineHrStr.append(" ");
            }
            if (mins > 0) {
                engineHrStr.append(BaseApplication.getAppContext().getResources()
                        .getQuantityString(R.plurals.mins, mins, mins));
            }
            engineHourField.setText(engineHrStr);
        }
        // Dates are epoch millis formatted in UTC. The tag keeps the raw Long, because
        // validateFields reads the tag and not the text.
        if (assetUsageViewModel.getAsset().getLastMaintenanceDate() != null) {
            lastMaintenanceDateField.setText(AppUtils.formatDate(new DateTime(assetUsageViewModel.getAsset().getLastMaintenanceDate().longValue(), DateTimeZone.UTC), false, null));
            lastMaintenanceDateField.setTag(assetUsageViewModel.getAsset().getLastMaintenanceDate().longValue());
        } else {
            lastMaintenanceDateField.setText(null);
        }
        if (assetUsageViewModel.getAsset().getNextMaintenanceDate() != null) {
            nextMaintenanceDateField.setText(AppUtils.formatDate(new DateTime(assetUsageViewModel.getAsset().getNextMaintenanceDate().longValue(), DateTimeZone.UTC), false, null));
            nextMaintenanceDateField.setTag(assetUsageViewModel.getAsset().getNextMaintenanceDate().longValue());
        } else {
            nextMaintenanceDateField.setText(null);
        }
    }

    /**
     * Writes the screen's values back into the shared asset as a side effect. No message is ever
     * added, so callers always get an empty list.
     */
    ArrayList<String> validateFields() {
        ArrayList<String> errorList = new ArrayList<>();

        String val = odometerField.getText().toString();
        try {
            double odoVal = Double.parseDouble(val);
            // Converts a miles entry back with 1.609344, the inverse of the factor used when the
            // field was filled. For example, 62.14 miles becomes about 100.0.
            odoVal = "MILES".equalsIgnoreCase(assetUsageViewModel.getDistanceUnit()) ? odoVal * 1.609344 : odoVal;
            assetUsageViewModel.getAsset().setOdometer(odoVal);
        } catch (Exception e) {
            // Empty or unparsable text clears the asset's odometer to null.
            assetUsageViewModel.getAsset().setOdometer(null);
        }
        // The tags hold boxed longs from onViewCreated or the date listener, or null after the
        // clear button, so the cast yields a Long or null.
        assetUsageViewModel.getAsset().setNextMaintenanceDate((Long) nextMaintenanceDateField.getTag());
        assetUsageViewModel.getAsset().setLastMaintenanceDate((Long) lastMaintenanceDateField.getTag());
        return errorList;
    }

    @Override
    public String getScreenName() {
        return "CreateAssetUsageFragment";
    }

    @Override
    public String getModuleName() {
        return "Admin";
    }

    @Override
    public boolean showBackNavigation() {
        return true;
    }

    @Override
    protected String getToolbarTitle() {
        return BaseApplication.getAppContext().getString(R.string.assets);
    }

    @Override
    public void onClick(View view) {
        // The odometer EditText may hold focus, so the soft keyboard is closed before a picker
        // opens over it.
        AppNavigator.getInstance().hideKeyboard();
        if (view.getId() == R.id.create_asset_current_engine_hour) {
            showDurationPicker(view.getContext());
        } else if (view.getId() == R.id.create_asset_last_maintenance_date) {
            AppNavigator.getInstance().hideKeyboard();
            // The dialog reopens on the date shown, parsed back from the field's text. A
            // last-maintenance date may not be later than now, and its earliest bound uses the -1
            // default.
            showDatePicker(!AppUtils.isNullOrEmpty(lastMaintenanceDateField.getText().toString()) ?
                            AppUtils.parseDate(lastMaintenanceDateField.getText().toString()) : null,
                    lastMaintenanceDateField, -1,
                    DateTime.now(DateTimeZone.UTC).getMillis());
        } else if (view.getId() == R.id.create_asset_next_maintenance_date) {
            AppNavigator.getInstance().hideKeyboard();
            // A next-maintenance date may not be earlier than now, and its latest bound uses the
            // -1 default.
            showDatePicker(!AppUtils.isNullOrEmpty(nextMaintenanceDateField.getText().toString()) ?
                            AppUtils.parseDate(nextMaintenanceDateField.getText().toString()) : null,
                    nextMaintenanceDateField,
                    DateTime.now(DateTimeZone.UTC).getMillis(), -1);
        }
    }


    /**
     * Opens a date dialog that writes both a UTC-midnight millis tag and display text into target.
     * Passing -1 for a bound means no bound was given.
     */
    private void showDatePicker(final DateTime initialDate, final TextView target, long minDateMillis, long maxDateMillis) {

        // Returns without showing anything when the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }

        DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Starts from the current UTC time, then sets the picked fields and moves to the
                // start of that day in UTC. For example, year Y, month index 2 and day 5 become
                // day 5 of month 3 at 00:00 UTC.
                DateTime selectedDate = new DateTime(DateTimeZone.UTC).withYear(year).withMonthOfYear(month + 1).withDayOfMonth(day).withTimeAtStartOfDay();
                target.setTag(selectedDate.getMillis());
                String selectedDateStr = AppUtils.formatDateAndTime(selectedDate, false, null);
                target.setText(selectedDateStr);
            }
        };

        // Dialog opens on the given date, or on today's date if none is given.
        DateTime initialDt = DateTime.now();
        int mYear = initialDt.getYear();
        int mMonth = initialDt.getMonthOfYear();
        int mDay = initialDt.getDayOfMonth();

        if (initialDate != null) {
            mYear = initialDate.getYear();
            mMonth = initialDate.getMonthOfYear();
            mDay = initialDate.getDayOfMonth();
        }

        mMonth = mMonth - 1; // Quirk: DatePickerDialog works with months starting from 0 not 1.

        mDatePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), mDateListener, mYear, mMonth, mDay);

        // A -1 bound is replaced by a wide default: 80 years before now for the minimum and 30
        // years after now for the maximum.
        minDateMillis = minDateMillis == -1 ?
                DateTime.now(DateTimeZone.UTC).minusYears(80).getMillis() : minDateMillis;
        maxDateMillis = maxDateMillis == -1 ?
                DateTime.now(DateTimeZone.UTC).plusYears(30).getMillis() :
                maxDateMillis;
        mDatePickerDialog.getDatePicker().setMinDate(minDateMillis);
        mDatePickerDialog.getDatePicker().setMaxDate(maxDateMillis);

        // The neutral button clears both tag and text, so validateFields later stores null for
        // this date.
        mDatePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                BaseApplication.getAppContext().getText(R.string.edit_driver_clear_date_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        target.setTag(null);
                        target.setText(null);
                    }
                });

        mDatePickerDialog.show();
    }


    private void showDurationPicker(Context context) {
        // Dismisses and drops an already showing sheet, so only one duration dialog exists at a
        // time.
        if (durationPickerDialog != null && durationPickerDialog.isShowing()) {
            durationPickerDialog.dismiss();
            durationPickerDialog = null;
        }
        durationPickerDialog = new BottomSheetDialog(context);
        // Seeds the three columns with the same day, hour and minute split used for the display.
        // Leftover seconds are not represented.
        int initialSeconds = assetUsageViewModel.getAsset().getEngineSeconds();
        int minutes = ((initialSeconds) % 3600) / 60;
        int hours = ((initialSeconds) % (24 * 3600)) / 3600;
        int days = ((initialSeconds) / (3600 * 24));

        DurationPicker durationPickerView = new DurationPicker.DurationPickerBuilder(getContext())
                .setFirstColumn(new DurationPicker.PickerColumn(R.string.day, 0, 24854, days))
                .setSecondColumn(new DurationPicker.PickerColumn(R.string.hrs_full, 0, 23, hours))
                .setThirdColumn(new DurationPicker.PickerColumn(R.string.min_full, 0, 59, minutes))
                .setTitle(BaseApplication.getAppContext().getString(R.string.edit_vehicle_engine_hours_current))
                .setShowLabels(true)
                .build();

        durationPickerView.setApplyDurationListener(new DurationPicker.DurationApplyListener() {
            @Override
            public void onApply(Integer firstVal, Integer secondVal, Integer thirdVal) {
                durationPickerDialog.dismiss();
                // Combines the columns into minutes. For example, 1 day, 2 hrs and 3 min gives 26
                // hours, which is 1560 + 3 = 1563 minutes, stored as 93780 seconds.
                int currentHrs = (firstVal * 24) + secondVal;
                int totalMinutes = currentHrs * 60 + thirdVal;
                if (totalMinutes / 35791200 > 0) { /* keeps the value stored in seconds within int range */
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.edit_asset_engine_hour_exceeded_err);
                } else {
                    // The stored value is always a whole number of minutes in seconds.
                    assetUsageViewModel.getAsset().setEngineSeconds(totalMinutes * 60);
                    StringBuilder engineHrStr = new StringBuilder();
                    // Builds the same text as onViewCreated, directly from the picked column
                    // values.
                    if (firstVal > 0) {
                        engineHrStr.append(BaseApplication.getAppContext().getResources()
                                .getQuantityString(R.plurals.days, firstVal, firstVal));
                        engineHrStr.append(" ");
                    }
                    if (secondVal > 0) {
                        engineHrStr.append(BaseApplication.getAppContext().getResources()
                                .getQuantityString(R.plurals.hours, secondVal, secondVal));
                        engineHrStr.append(" ");
                    }
                    if (thirdVal > 0) {
                        engineHrStr.append(BaseApplication.getAppContext().getResources()
                                .getQuantityString(R.plurals.mins, thirdVal, thirdVal));
                    }
                    engineHourField.setText(engineHrStr);
                }
            }
        });

        durationPickerDialog.setContentView(durationPickerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The picker's parent is the sheet container only after setContentView, so this lookup
        // must come after that call.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) durationPickerView.getParent());
        // Dragging is turned off so the sheet cannot be swiped shut and can only close through
        // apply or dismissal.
        behavior.setDraggable(false);
        durationPickerDialog.setCancelable(false);
        durationPickerDialog.setCanceledOnTouchOutside(true);
        durationPickerDialog.show();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Settings are applied again on every resume, so a setting changed while this screen was
        // in the background takes effect.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dialogs are dismissed and their references dropped on pause, so none outlives the
        // visible screen and the next open builds a fresh one.
        if (durationPickerDialog != null) {
            durationPickerDialog.dismiss();
            durationPickerDialog = null;
        }
        if (mDatePickerDialog != null) {
            mDatePickerDialog.dismiss();
            mDatePickerDialog = null;
        }
    }

    @Override
    public void initViews() {
        // With engine hours disabled, the section is hidden and the asset's engine seconds are
        // reset to 0, and any open duration sheet is closed.
        if (!AppSettings.getInstance().getBoolean("ASSET_ENGINE_HOURS", false)) {
            engineHourLabelTxt.setVisibility(View.GONE);
            engineHourField.setVisibility(View.GONE);
            assetUsageViewModel.getAsset().setEngineSeconds(0);
            if (durationPickerDialog != null && durationPickerDialog.isShowing()) {
                durationPickerDialog.dismiss();
            }
        } else {
            engineHourLabelTxt.setVisibility(View.VISIBLE);
            engineHourField.setVisibility(View.VISIBLE);
        }

        // With maintenance dates disabled, both date rows are hidden, both asset dates are cleared
        // to null, and any open date dialog is closed.
        if (!AppSettings.getInstance().getBoolean("ASSETS_MAINTANANCE_DATE", false)) {
            lastMaintenanceDateLabelTxt.setVisibility(View.GONE);
            lastMaintenanceDateField.setVisibility(View.GONE);
            nextMaintenanceDateLabelTxt.setVisibility(View.GONE);
            nextMaintenanceDateField.setVisibility(View.GONE);
            assetUsageViewModel.getAsset().setLastMaintenanceDate(null);
            assetUsageViewModel.getAsset().setNextMaintenanceDate(null);
            if (mDatePickerDialog != null && mDatePickerDialog.isShowing()) {
                mDatePickerDialog.dismiss();
            }
        } else {
            lastMaintenanceDateLabelTxt.setVisibility(View.VISIBLE);
            lastMaintenanceDateField.setVisibility(View.VISIBLE);
            nextMaintenanceDateLabelTxt.setVisibility(View.VISIBLE);
            nextMaintenanceDateField.setVisibility(View.VISIBLE);
        }
    }
}
