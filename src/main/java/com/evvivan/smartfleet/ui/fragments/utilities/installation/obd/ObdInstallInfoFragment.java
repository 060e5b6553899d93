/*
 * Collects the details of an OBD device installation (serial, vehicle name, VIN, license plate,
 * fuel type, odometer and, for admin roles, the vehicle's group) and submits them to the server.
 * onCreate reads the serial, VIN, vehicle record and odometer-support flag from the arguments and
 * requests the current odometer reading. onCreateView binds the form, fills it from the vehicle
 * and any reading already received, and loads or refreshes the group list. Editing the odometer
 * value or its date runs computeOdometer, which asks the server for a computed reading and shows
 * the result. Continue validates the form, and submitInstallation waits on the volatile computing
 * flag before it sends the installation; a group picked on another screen comes back through a
 * preference key that onResume reads once.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;
import scanner.VinScanContract;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.utilities.ComputedOdometerCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.ObdInstallationCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.OdometerReadingCommTask;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.utilities.UtilitiesFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.installation.DeviceSelectionFragment;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import org.joda.time.DateTime;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import input.DecimalInputFilter;
import database.DatabaseManager;

public class ObdInstallInfoFragment extends FleetBaseFragment implements View.OnClickListener
{
    private TextView serialView;
    private EditText vehicleNameInput, vinInput, odometerInput, licenseInput;
    private Spinner fuelTypeSpinner;
    /**
     * Package-private so OdometerTimeListener can show the newly picked reading time.
     */
    TextView odometerDateView;
    private View odometerDateContainer;
    private View odometerChangeContainer;
    private View groupContainer;
    private View groupNameContainer;
    private TextView odometerChangeMessage;
    private TextViewWithCustomFont groupNameView;
    private View continueButton;

    /**
     * Locally stored GroupInfo rows sorted by name; it is searched with a probe GroupInfo that
     * holds only a groupId and is left null for non-admin users.
     */
    private ArrayList groups;
    private String serialNumber;
    /**
     * A VIN passed in the arguments; when it is non-blank it takes precedence over the vehicle
     * record's VIN in the form.
     */
    private String vehicleVin;
    /**
     * Read from the arguments and dereferenced in onCreate, so the arguments must carry a vehicle.
     */
    private VehicleRecord vehicle;
    /**
     * Controls only whether the sync help icon is shown.
     */
    private boolean odometerSupported;

    private OdometerReadingCommTask odometerTask;
    private ComputedOdometerCommTask compoundTask;
    /**
     * Reading returned by OdometerReadingCommTask, in kilometers; it is multiplied by
     * 0.62137119223733 before display when the unit is miles.
     */
    private Double fetchedOdometer;
    /**
     * Kept unchanged so that submitInstallation can tell whether the computed reading differs from
     * what the server first reported.
     */
    private Double originalOdometer;
    /**
     * Server-computed reading in kilometers; it stays null until a computation succeeds and is
     * cleared at submit when the last one failed.
     */
    private Double compoundedOdometer;
    private String distanceUnit;
    /**
     * Epoch milliseconds of the reading time sent with each compute request; it starts at the
     * fetch time and is replaced by OdometerTimeListener.
     */
    long odometerDate;
    private long lastUpdateTime;
    /**
     * True when the latest computation failed or returned null; submitInstallation then sends
     * neither an odometer nor a change flag.
     */
    private boolean compoundFailed;
    /**
     * Volatile because the handler sets and clears it while the executor thread in
     * submitInstallation polls it.
     */
    private volatile boolean computing;

    /**
     * The launcher is registered as a field initializer because registerForActivityResult must be
     * called before the fragment is created; each result is routed to onScanResult.
     */
    private final ActivityResultLauncher vinScanLauncher = registerForActivityResult(new VinScanContract(), new ActivityResultCallback() {
        @Override
        public void onActivityResult(Object result)
        {
            onScanResult((VinScanContract.ScanResult) result);
        }

        // A cancelled scan does nothing. Empty contents show a scan error, and a trimmed value
        // outside 17 to 20 characters shows the invalid-VIN alert. Any other value asks the user
        // to confirm it, and only Yes copies it into the VIN field.
        public void onScanResult(VinScanContract.ScanResult result)
        {
            if (result.status == VinScanContract.ScanStatus.USER_CANCELLED)
            {
                return;
            }
            else
            {
                String scanText = result.contents;
                final AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                if (AppUtils.isBlankString(scanText))
                {
                    builder.setTitle(R.string.error).setMessage(R.string.self_install_scan_err_msg)
                            .setCancelable(true).setNeutralButton(R.string.ok, null);
                }
                else
                {
                    final String vin = scanText.trim();
                    // This is the same 17 to 20 range the Continue check uses, so a 16-character
                    // scan is refused here rather than at submit.
                    if(vin.length() < 17 || vin.length() > 20) {
                        builder.setTitle(R.string.error)
                                .setMessage(R.string.obd_installation_invalid_vin)
                                .setCancelable(true)
                                .setNeutralButton(R.string.ok, null);
                        // This path shows its own dialog and returns, because the shared
                        // builder.show() below is reached only by the other branches.
                        builder.show();
                        return;
                    }
                    // The format receives the label "VIN" and the scanned value as its two
                    // arguments.
                    String message = String.format(BaseApplication.getAppContext().getString(R.string.self_install_scan_msg), "VIN", vin);

                    DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            vinInput.setText(vin);
                            dialog.dismiss();
                        }
                    };

                    DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            vinInput.requestFocus();
                        }
                    };

                    // The dialog is not cancelable, so the user must answer Yes or No.
                    builder.setTitle(R.string.self_install_submit_cnfm_title)
                            .setMessageText(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, yesListener)
                            .setNegativeButton(R.string.no, noListener);
                }
                builder.show();
            }
        }
    });

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.obd_installation_title);
    }

    @Override
    public void initViews()
    {

    }

    @Override
    public String getFragmentName()
    {
        return "ObdInstallInfoFragment";
    }

    @Override
    public String getSectionName()
    {
        return "Installation";
    }

    /**
     * Dispatches on the clicked view's id: VIN scan, Continue, group picker, odometer unlock,
     * odometer date and sync help.
     */
    @Override
    public void onClick(View view)
    {
        // Clearing focus fires the odometer focus listener, so a pending odometer edit starts
        // computeOdometer before any action, including the submit, which then waits for it.
        odometerInput.clearFocus();

        if(view.getId() == R.id.self_install_vin_scan) {
            // Without camera permission the method requests it and returns without launching the
            // scanner on this tap.
            if(!PermissionUtils.hasPermission(Manifest.permission.CAMERA))
            {
                PermissionUtils.requestPermission(this, 0, R.string.permission_camera_explain, R.string.permission_camera_blocked, Manifest.permission.CAMERA);
                return;
            }
            ScanOptions scanOptions = new ScanOptions();
            scanOptions.setBeepEnabled(true);
            scanOptions.setOrientationLocked(false);
            scanOptions.setHelpTitle(BaseApplication.getAppContext().getString(R.string.ars_scan_help_title));
            scanOptions.setHelp(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_hint), R.layout.ars_vehicle_info_scan_help);
            vinScanLauncher.launch(scanOptions);
        } else if(view.getId() == R.id.install_obd_details_continue) {
            // The network is checked before the form, so an offline user sees only the network
            // toast.
            if(!NetworkUtils.isNetworkAvailable())
            {
                AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.DEFAULT_TOAST_DURATION);
                return;
            }

            // The VIN is optional; when it is present, its untrimmed length must be 17 to 20, and
            // the input filter already caps it at 20.
            if (!AppUtils.isBlankString(vinInput.getText().toString())) {
                int length = vinInput.getText().length();
                if (length < 17 || length > 20) {
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_invalid_vin);
                    return;
                }
            }

            if(vehicleNameInput.getText() == null || AppUtils.isBlankString(vehicleNameInput.getText().toString())) {
                AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_details_vehicle_name_mandatory);
                return;
            }

            // The license plate is optional too; when it is given, its trimmed length must be 3 to
            // 30.
            if(!AppUtils.isBlankString(licenseInput.getText().toString())) {
                int length = licenseInput.getText().toString().trim().length();
                if(length < 3 || length > 30) {
                    AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_invalid_license);
                    return;
                }
            }

            // submitInstallation is reached only after every check above has passed.
            submitInstallation();
        } else if(view.getId() == R.id.install_obd_details_group_name_container) {
            // The stored selection is removed first, so onResume applies only a group picked
            // during this visit to the selection screen.
            AppPreferences.getInstance().remove("APP_INSTALLATION_SELECTED_GROUP_ID");
            Bundle groupBundle = new Bundle();
            // The vehicle's current group id is passed so the selection screen can start from it.
            groupBundle.putString("SELECTED_GROUP_ID", vehicle.getGroupId());
            GroupSelectionFragment groupSelectionFragment = new GroupSelectionFragment();
            groupSelectionFragment.setArguments(groupBundle);
            AppNavigator.getInstance().addFragment(groupSelectionFragment);
        } else if(view.getId() == R.id.install_obd_details_odometer_change) {
            // The odometer field and date are disabled in onCreateView; this unlocks both and
            // hides the change link.
            odometerDateContainer.setEnabled(true);
            odometerInput.setEnabled(true);
            odometerChangeContainer.setVisibility(View.GONE);
        } else if(view.getId() == R.id.install_obd_details_odometer_date) {
            // The click listener sits on the date text, so the enabled state of its container
            // decides whether the picker opens.
            if(!odometerDateContainer.isEnabled()) {
                return;
            }

            // currentCalendar only seeds the pickers with the present date and time, while
            // calendar is filled by OdometerDateListener and OdometerTimeListener.
            final Calendar currentCalendar = Calendar.getInstance();
            final Calendar calendar = Calendar.getInstance();

            final DatePickerDialog dp = new DatePickerDialog(view.getContext(), new OdometerDateListener(this, calendar, currentCalendar), currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DATE));
            // The picker allows dates from 90 days back up to now.
            dp.getDatePicker().setMinDate(DateTime.now().minusDays(90).getMillis());
            dp.getDatePicker().setMaxDate(System.currentTimeMillis());
            dp.show();
        } else if(view.getId() == R.id.install_obd_details_odometer_sync) {
            AppNavigator.getInstance().showAlert(R.string.info, R.string.obd_installation_auto_sync_help);
        }
    }

    /**
     * Parses the odometer text and asks the server for a computed reading at odometerDate. Blank
     * or unparseable text returns before computing is set, so a submit does not wait. Otherwise
     * the continue button stays disabled until the reply arrives.
     */
    final void computeOdometer() {
        Editable valueText = odometerInput.getText();
        if(valueText == null || AppUtils.isBlankString(valueText.toString())) {
            return;
        }

        Double value = null;
        try
        {
            value = Double.parseDouble(valueText.toString());
        }
        catch(NumberFormatException e) {
            e.printStackTrace();
        }
        if(value == null) {
            return;
        }

        // computing is set before the request is enqueued, so a submit started now waits for this
        // reply.
        computing = true;
        // The server expects kilometers.
        if("MILES".equalsIgnoreCase(distanceUnit)) {
            // For example, 100 mi becomes 160.9344 km.
            value *= 1.609344;
        }

        odometerChangeContainer.setVisibility(View.GONE);
        odometerChangeMessage.setVisibility(View.VISIBLE);

        odometerChangeMessage.setTextColor(Color.parseColor("#676E75"));
        odometerChangeMessage.setText(R.string.obd_installation_computing_odo_progress);
        continueButton.setEnabled(false);

        // The one-element array lets the handler compare itself with the latest compoundTask; it
        // is filled after construction because the handler exists before the task does.
        final ComputedOdometerCommTask[] sentTask = new ComputedOdometerCommTask[1];
        compoundTask = new ComputedOdometerCommTask(vehicle.getTrackeeId(), value, odometerDate, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A reply to an older request is ignored; the newer request owns the state.
                if(sentTask[0] != compoundTask) {
                    return;
                }
                // When the fragment has no activity, computing is still cleared so the wait loop
                // in submitInstallation can end.
                if(getActivity() == null) {
                    computing = false;
                    return;
                }

                String message;
                // A reply of 0 is a failure; it sets compoundFailed and shows the error text in
                // the failure color.
                if(msg.what == 0)
                {
                    compoundFailed = true;
                    odometerChangeMessage.setTextColor(Color.parseColor("#D2190B"));
                    odometerChangeMessage.setText(R.string.obd_installation_compounded_odo_err);
                }
                else if(msg.what == 1)
                {
                    compoundFailed = false;
                    compoundedOdometer = compoundTask.getCompoundedOdometer();
                    // A successful reply with no value is treated like a failure.
                    if(compoundedOdometer == null) {
                        compoundFailed = true;
                        FileLogger.error("ObdInstallInfoFragment", "Received compounded odo as null.");
                        odometerChangeMessage.setTextColor(Color.parseColor("#D2190B"));
                        odometerChangeMessage.setText(R.string.obd_installation_compounded_odo_err);
                    } else {
                        message = BaseApplication.getAppContext().getString(R.string.obd_installation_compounded_odo_msg);
                        if("MILES".equalsIgnoreCase(distanceUnit)) {
                            // The value is converted back for display; for example, 160.9344 km ×
                            // 0.62137119223733 ≈ 100 mi.
                            message = String.format(message, compoundedOdometer * 0.62137119223733, "mi");
                        } else {
                            message = String.format(message, compoundedOdometer, "km");
                        }

                        odometerChangeMessage.setTextColor(Color.parseColor("#676E75"));
                        odometerChangeMessage.setText(message);
                    }
                }

                // Both outcomes re-enable Continue and clear computing.
                continueButton.setEnabled(true);
                computing = false;
            }
        });
        sentTask[0] = compoundTask;
        CommunicationService.getInstance().enqueue(compoundTask);
    }

    /**
     * Makes the group name clickable, then shows the row with the vehicle's group name, or hides
     * the whole row when that id is not in groups.
     */
    private void showSelectedGroup()
    {
        groupNameContainer.setOnClickListener(this);
        GroupInfo search = new GroupInfo();
        search.groupId = vehicle.getGroupId();
        int index = groups.indexOf(search);
        if (index == -1)
        {
            groupContainer.setVisibility(View.GONE);
        }
        else
        {
            groupContainer.setVisibility(View.VISIBLE);
            GroupInfo groupInfo = (GroupInfo) groups.get(index);
            groupNameView.setText(groupInfo.groupName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here; the keys are read without a check.
        serialNumber = getArguments().getString("INSTALLATION_SERIAL_NUM", null);
        vehicleVin = getArguments().getString("INSTALLATION_VEHICLE_VIN", null);
        vehicle = (VehicleRecord) getArguments().getSerializable("INSTALLATION_VEHICLE");
        // When no distance setting exists, the unit defaults to miles.
        distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
        odometerSupported = getArguments().getBoolean("INSTALLATION_ODO_SUPPORT");


        // The reading is requested here, before any view exists, so the reply may arrive before or
        // after onCreateView; both places fill the odometer field from fetchedOdometer.
        odometerTask = new OdometerReadingCommTask(vehicle.getTrackeeId(), new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Replies that arrive after the fragment has lost its activity are dropped.
                if(getActivity() == null) {
                    return;
                }

                if(msg.what == 1)
                {
                    fetchedOdometer = odometerTask.getCurrentOdometer();
                    originalOdometer = fetchedOdometer;
                    // The fetched reading is dated now, and that time is also the default
                    // odometerDate for later computations.
                    odometerDate = lastUpdateTime = System.currentTimeMillis();
                    if(fetchedOdometer != null)
                    {
                        if("MILES".equalsIgnoreCase(distanceUnit))
                        {
                            // "#.#" keeps at most one decimal; for example, 1000 km shows as
                            // 621.4.
                            odometerInput.setText(new DecimalFormat("#.#").format(fetchedOdometer * 0.62137119223733));
                        }
                        else
                        {
                            odometerInput.setText(new DecimalFormat("#.#").format(fetchedOdometer));
                        }
                        odometerDateView.setText(AppUtils.formatTimestamp(odometerDate, true, " "));
                    }
                }
            }
        });
        CommunicationService.getInstance().enqueue(odometerTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_installation_obd_details, container, false);

        serialView = view.findViewById(R.id.install_obd_details_serial);
        vehicleNameInput = view.findViewById(R.id.install_obd_details_name);
        vinInput = view.findViewById(R.id.install_obd_details_vin);
        odometerInput = view.findViewById(R.id.install_obd_details_odometer);
        licenseInput = view.findViewById(R.id.install_obd_details_license);
        fuelTypeSpinner = view.findViewById(R.id.install_obd_details_fuel_type);
        TextView odometerLabel = view.findViewById(R.id.install_obd_details_odometer_label);
        ImageView odometerSync = view.findViewById(R.id.install_obd_details_odometer_sync);
        odometerDateContainer = view.findViewById(R.id.install_obd_details_odometer_date_container);
        odometerDateView = view.findViewById(R.id.install_obd_details_odometer_date);
        odometerChangeContainer = view.findViewById(R.id.install_obd_details_odometer_change_container);
        odometerChangeMessage = view.findViewById(R.id.install_obd_details_odometer_change_message);
        groupContainer = view.findViewById(R.id.install_obd_details_group_container);
        groupNameContainer = view.findViewById(R.id.install_obd_details_group_name_container);
        groupNameView = view.findViewById(R.id.install_obd_details_group);
        continueButton = view.findViewById(R.id.install_obd_details_continue);

        // Spinner position p stands for fuel type id p + 1, as the vehicle's fuelTypeId is read
        // and the submit writes it.
        fuelTypeSpinner.setAdapter(new ArrayAdapter(view.getContext(), R.layout.installation_spinner_textview, getResources().getStringArray(R.array.obd_installation_fuel_type)));

        // Only ADMIN and WEB_ADMIN users see the group row; for everyone else, groups stays null.
        if(UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN) {
            groupContainer.setVisibility(View.GONE);
        } else if(vehicle != null) {
            groupContainer.setVisibility(View.VISIBLE);
            groups = DatabaseManager.getInstance().getAllSorted(GroupInfo.class, null, "GROUP_NAME ASC");
            // Fetch groups again unless all of them are already stored locally.
            if(AppUtils.isBlankString(vehicle.getGroupId()) || groups.isEmpty() || (AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1) == -1) || (AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1) > AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1))) {
                AppNavigator.getInstance().showProgress(R.string.obd_installation_fetching_details);
                CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // A detached fragment ignores the reply and leaves the progress indicator
                        // to whatever screen is active.
                        if(isDetached()) {
                            return;
                        }

                        AppNavigator.getInstance().hideProgress();
                        if(msg.what == 1)
                        {
                            TrackeeManager.getInstance().resetTrackeeForSync();
                            // If no groups are stored even after the fetch, the row is hidden.
                            if(DatabaseManager.getInstance().getCount(GroupInfo.class, null) == 0) {
                                groupContainer.setVisibility(View.GONE);
                            } else {
                                DatabaseManager dbMgr = DatabaseManager.getInstance();
                                String groupName = vehicle.getGroupName();
                                // Double quotes inside the name are doubled for the quoted filter;
                                // for example, A"B becomes "A""B".
                                String escapedGroupName = groupName != null ? groupName.replace("\"", "\"\"") : null;
                                ArrayList list = dbMgr.getAll(GroupInfo.class, "GROUP_NAME=\"" + escapedGroupName + "\"");
                                // Exactly one group with that name must exist; its id then
                                // replaces the vehicle's group id.
                                if(list.size() != 1) {
                                    groupContainer.setVisibility(View.GONE);
                                } else {
                                    vehicle.setGroupId(((GroupInfo) list.get(0)).groupId);
                                    if(AppUtils.isBlankString(vehicle.getGroupId())) {
                                        groupContainer.setVisibility(View.GONE);
                                    } else {
                                        // groups is reloaded so that showSelectedGroup searches
                                        // the freshly fetched rows.
                                        groups = DatabaseManager.getInstance().getAllSorted(GroupInfo.class, null, "GROUP_NAME ASC");
                                        showSelectedGroup();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A failed fetch hides the group row, so submitInstallation sends no
                            // group id.
                            groupContainer.setVisibility(View.GONE);
                        }
                    }
                }));
            } else {
                showSelectedGroup();
            }
        }

        // The VIN is upper-cased and capped at 20 characters, the upper end of the accepted range.
        vinInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        odometerInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new DecimalInputFilter(8, 2)});

        odometerInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                String text = editable.toString();
                // A trailing dot is dropped and a leading dot gets a zero, so ".5" becomes "0.5".
                // setText calls this watcher again, but the second pass changes nothing.
                if(text.endsWith("."))
                {
                    text = text.substring(0, text.length() - 1);
                    odometerInput.setText(text);
                    odometerInput.setSelection(text.length());
                }
                else if(text.startsWith("."))
                {
                    text = "0" + text;
                    odometerInput.setText(text);
                    odometerInput.setSelection(text.length());
                }
            }
        });

        licenseInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(30)});

        continueButton.setOnClickListener(this);

        serialView.setText(serialNumber);
        // A VIN from the arguments comes first, then the vehicle's VIN; otherwise the field is
        // left empty.
        vinInput.setText(!AppUtils.isBlankString(vehicleVin) ? vehicleVin :(vehicle != null && !AppUtils.isBlankString(vehicle.vin) ? vehicle.vin : null));

        // This covers a reading that arrived before this view was created.
        if(fetchedOdometer != null)
        {
            if("MILES".equalsIgnoreCase(distanceUnit))
            {
                odometerInput.setText(new DecimalFormat("#.#").format(fetchedOdometer * 0.62137119223733));
            }
            else
            {
                odometerInput.setText(new DecimalFormat("#.#").format(fetchedOdometer));
            }
            odometerDateView.setText(AppUtils.formatTimestamp(odometerDate, true, " "));
        }
        vehicleNameInput.setText(vehicle != null ? vehicle.getTrackeeName() : null);
        licenseInput.setText(vehicle != null ? vehicle.getLicensePlateNo() : null);
        view.findViewById(R.id.self_install_vin_scan).setOnClickListener(this);

        // fuelTypeId is 1-based, so id 3 selects position 2; 0 or less keeps the spinner's
        // default.
        if(vehicle != null && vehicle.fuelTypeId > 0) {
            fuelTypeSpinner.setSelection(vehicle.fuelTypeId - 1);
        }

        String message = BaseApplication.getAppContext().getString(R.string.obd_installation_details_odo);
        if("MILES".equalsIgnoreCase(distanceUnit))
        {
            message = String.format(message, "mi");
        }
        else
        {
            message = String.format(message, "km");
        }
        odometerLabel.setText(message);

        // The sync icon opens a help alert and is shown only when the arguments mark the odometer
        // as supported.
        if(odometerSupported) {
            odometerSync.setVisibility(View.VISIBLE);
        } else {
            odometerSync.setVisibility(View.GONE);
        }

        // The value and date stay locked until the change link is tapped.
        odometerInput.setEnabled(false);
        odometerDateContainer.setEnabled(false);
        odometerInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean focus)
            {
                // Losing focus is the main trigger for a computation, and onClick forces it by
                // clearing focus.
                if(!focus) {
                    computeOdometer();
                }
            }
        });

        odometerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; any other editor action gets default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    AppNavigator.getInstance().hideKeyboard();
                    computeOdometer();
                    return true;
                }
                return false;
            }
        });

        odometerDateView.setOnClickListener(this);
        odometerSync.setOnClickListener(this);

        view.findViewById(R.id.install_obd_details_odometer_change).setOnClickListener(this);

        return view;
    }

    /**
     * Runs on a new single-thread executor so the polling wait does not block the main thread. It
     * then works out which odometer to send and enqueues the installation request.
     */
    private void submitInstallation()
    {
        Executor executor = Executors.newSingleThreadExecutor();
        AppNavigator.getInstance().showProgress(R.string.obd_installation_update_progress);
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Wait until a running odometer computation has finished.
                while(computing) {
                    try {
                        Thread.sleep(100);
                    } catch(Exception e) { }
                }

                String groupId = null;

                // A group id is sent only while the group row is visible, which means an admin
                // with a resolved group.
                if(groupContainer.getVisibility() == View.VISIBLE) {
                    groupId = vehicle.getGroupId();
                }

                // odoChanged is null when there is no computed value or the computation failed,
                // true when there was no original reading, and otherwise true only when the two
                // kilometer values differ.
                Boolean odoChanged = null;
                if(compoundFailed) {
                    odoChanged = null;
                    compoundedOdometer = null;
                } else if(compoundedOdometer == null) {
                    odoChanged = null;
                } else if(originalOdometer == null) {
                    odoChanged = true;
                } else {
                    odoChanged = Double.compare(originalOdometer, compoundedOdometer) != 0;
                }

                Double odometer = compoundedOdometer;
                // The odometer is sent only when it changed; for example, an original of 1000.0
                // and a computed 1000.0 send null with odoChanged false.
                if(compoundedOdometer == null || odoChanged == null || !odoChanged) {
                    odometer = null;
                }

                // The spinner position + 1 maps back to the fuel type id.
                CommunicationService.getInstance().enqueue(new ObdInstallationCommTask(serialView.getText().toString(), vinInput.getText().toString(), licenseInput.getText().toString(), odometer, odoChanged,
                        fuelTypeSpinner.getSelectedItemPosition() + 1, vehicleNameInput.getText().toString(), groupId,
                        new CommunicationHandler(Looper.getMainLooper())
                        {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                String message;
                                AppNavigator.getInstance().hideProgress();

                                if(msg.what == 1)
                                {
                                    // Success alert.
                                    final AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                                    builder.setCancelable(false);

                                    builder.setPositiveButton(R.string.obd_installation_btn_dashboard, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            AppNavigator.getInstance().popToHome();
                                        }
                                    });

                                    // "Add another" is offered only when self-install is on and
                                    // the device-type bitmask is non-zero.
                                    if (AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false)
                                            && AppSettings.getInstance().getInt("device.types.for.installation", 0) != 0) {
                                        builder.setNegativeButton(R.string.obd_installation_btn_add_another, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();

                                                // The settings are read again at click time, so a
                                                // change made while the dialog was open decides
                                                // where the user goes.
                                                int selfInstallBitmask = AppSettings.getInstance().getInt("device.types.for.installation", 0);
                                                if (AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false) && selfInstallBitmask != 0) {

                                                    // When the utilities screen is not in the back
                                                    // stack, the stack is cleared to home before the
                                                    // device selection screen is added.
                                                    if (!AppNavigator.getInstance().isInBackStack(UtilitiesFragment.class.getName())) {
                                                        AppNavigator.getInstance().popToHome();
                                                    }

                                                    // check to see if self install is still enabled or not.
                                                    if (AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false)) {
                                                        AppNavigator.getInstance().addFragment(new DeviceSelectionFragment());
                                                    }
                                                } else {
                                                    AppNavigator.getInstance().popToHome();
                                                }
                                            }
                                        });
                                    }
                                    View alertView = LayoutInflater.from(getActivity()).inflate(R.layout.installation_obd_success, null);
                                    builder.setView(alertView);
                                    builder.show();
                                }
                                else if(msg.what == 0)
                                {
                                    // The server's error text is preferred, with the generic
                                    // failure message as the fallback.
                                    message = AppUtils.getErrorMessage(msg);
                                    if(AppUtils.isBlankString(message)) {
                                        message = BaseApplication.getAppContext().getString(R.string.obd_installation_fail_msg);
                                    }
                                    AppNavigator.getInstance().showActionAlert(BaseApplication.getAppContext().getString(R.string.error), message, BaseApplication.getAppContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Outside self-install mode, closing the error returns
                                            // home; in self-install mode, the form stays open for
                                            // another try.
                                            if(!AppSettings.getInstance().getBoolean("INSTALLATION_SELF_INSTALL", false))
                                            {
                                                AppNavigator.getInstance().popToHome();
                                            }
                                        }
                                    });
                                }
                            }
                        }));
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only for admin roles with a stored group id: the id is applied to the vehicle, its name
        // is shown, and the key is removed so it is applied once.
        if(((UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) && !AppUtils.isBlankString(AppPreferences.getInstance().getString("APP_INSTALLATION_SELECTED_GROUP_ID", null)))) {
            vehicle.setGroupId(AppPreferences.getInstance().getString("APP_INSTALLATION_SELECTED_GROUP_ID", null));
            GroupInfo search = new GroupInfo();
            search.groupId = vehicle.getGroupId();
            int index = groups.indexOf(search);
            GroupInfo groupInfo = (GroupInfo) groups.get(index);
            groupNameView.setText(groupInfo.groupName);
            AppPreferences.getInstance().remove("APP_INSTALLATION_SELECTED_GROUP_ID");
        }
    }
}
