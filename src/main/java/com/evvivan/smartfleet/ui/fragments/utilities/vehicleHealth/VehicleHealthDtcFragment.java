/*
 * Shows the DTC records stored for one vehicle's VIN and keeps them in step with the paired OBD
 * device. onCreateView takes the VIN from the device when connected, or from a saved preference
 * otherwise. It then loads the stored list, or shows a first-time error, and when connected it
 * registers for data and requests the CURRENT_DTC PID. Replies reach onBasicData, which updates
 * the STATUS, DATE_TIME and new rows of the DtcStatus table and then calls loadDtcList. That
 * method queries asynchronously, picks the visible layout on the UI thread and calls
 * sendUnsentDtcs, whose request carries uiHandler so that a message with what 1 reloads the list.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.vehicleHealth;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.DeviceListener;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.DtcStatusRequest;
import com.evvivan.smartfleet.dbobjects.DtcStatus;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.ui.fragments.pair.OccupantRecognitionFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import adapter.BreadcrumbAdapter;

import app.AppNavigator;
import app.telematics.ConfigPacket;
import app.telematics.DeviceInfo;
import app.telematics.ImmutableDataPacket;
import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;
import priratia.data.PriratiaData;

import database.DataQueryListener;
import database.DatabaseManager;

public class VehicleHealthDtcFragment extends FleetBaseFragment implements BluetoothDataReceiver.DataListener, DeviceListener {

    private static final String TAG = "VehicleHealthDtcFragment";
    /**
     * Cap on DtcStatus rows kept after onBasicData inserts new codes; the count it is compared
     * with covers rows of every VIN, not only the current one.
     */
    private static final int NUMBER_OF_RECENT_DTC_CTC = 20;

    /**
     * Set at view creation only when pairing is enabled, vehicle selection applies and the
     * Bluetooth state is SHOW_TIME; onDeviceFound sets it and onDeviceDisconnected clears it.
     * loadDtcList, the error layout click and onResume all branch on it.
     */
    private boolean isObdConnected = false;

    /**
     * vin is the key of every DtcStatus query here and holds "VIN_X" when the device reports an
     * empty VIN; if neither device nor preference gave one it stays null and the queries compare
     * against the text 'null'.
     */
    String vin = null, serialNo = null, previousVin = null;

    private TextView vinText, serialNoText, firmwareText;

    private View dtcInfoLayout;
    private EmptyDataLayout emptyDtcLayout, errorDtcLayout;
    private ListView dtcListView;

    private BreadcrumbAdapter dtcAdapter;
    /**
     * Passed to DtcStatusRequest; a message whose what is 1 reloads the list from the database,
     * while other messages only reach the superclass.
     */
    private final CommunicationHandler uiHandler = new CommunicationHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                loadDtcList();
            }
        }
    };

    @Override
    public void initViews() {

    }

    @Override
    public String getFragmentTag() {

        return TAG;
    }

    @Override
    protected String getScreenTitle() {

        return getString(R.string.vh_title);
    }

    @Override
    public String getScreenName() {

        return "VehicleHealth";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_vehicle_health_dtc_list, container, false);

        dtcInfoLayout = v.findViewById(R.id.vh_dtc_info_layout);
        vinText = v.findViewById(R.id.vh_vin);
        serialNoText = v.findViewById(R.id.vh_serial_no);
        firmwareText = v.findViewById(R.id.vh_firmware);
        dtcListView = v.findViewById(R.id.vh_dtc_list);
        emptyDtcLayout = v.findViewById(R.id.vh_empty_dtc_data);
        // Two EmptyDataLayout views share the space: the empty layout means the device reported no
        // codes, and the error layout carries a message that the code below changes per case.
        emptyDtcLayout.setup(R.drawable.install_obd_tick, R.string.vh_empty_dtc_list);
        errorDtcLayout = v.findViewById(R.id.vh_error_dtc_data);
        errorDtcLayout.setup(R.drawable.nodata_ic_err, R.string.vh_empty_dtc_list_first_time);

        dtcAdapter = new BreadcrumbAdapter();
        dtcListView.setAdapter(dtcAdapter);

        // Read once per view creation; loadDtcList reads the same preference again when it needs
        // it.
        previousVin = AppPreferences.getInstance().getString("APP_DTC_PREVIOUS_VIN", null);
        // All three conditions must hold; otherwise the screen starts in the not-connected path
        // even if a device is paired.
        isObdConnected = AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle() &&
                BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.SHOW_TIME;

        // Listeners are attached before any load, so a list filled by loadDtcList is clickable at
        // once.
        setupListeners();
        loadVinFromDevice();

        // Three starts: connected loads the stored list and asks the device for current codes; not
        // connected with a saved real VIN shows stored rows only; any other case hides the info
        // layout and shows the first-time error.
        if (isObdConnected) {
            // With the "VIN_X" VIN nothing is loaded here; the CURRENT_DTC reply decides what is
            // shown.
            if (!"VIN_X".equals(vin)) {
                loadDtcList();
            }
            BluetoothDataReceiver.getInstance().addDataListener(this);

            // The request goes out from a new thread here, while onDeviceFound makes the same call
            // directly inside its UI runnable.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    BluetoothManager.getInstance(getActivity()).requestPid(ObdCommand.CURRENT_DTC.getCommandId());
                }
            }).start();
        } else if (previousVin != null && !previousVin.equals("VIN_X")) {
            loadDtcList();
        } else {
            dtcInfoLayout.setVisibility(View.GONE);
            errorDtcLayout.setMessage(R.string.vh_empty_dtc_list_first_time);
            errorDtcLayout.setVisibility(View.VISIBLE);
            emptyDtcLayout.setVisibility(View.GONE);
            dtcListView.setVisibility(View.GONE);
        }

        // Registered in every start case, so a device found later can switch the screen to
        // connected mode; both listeners are removed in onDestroyView.
        BluetoothManager.getInstance(getActivity()).addDeviceListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BluetoothDataReceiver.getInstance().removeDataListener(this);

        BluetoothManager.getInstance(getActivity()).removeDeviceListener(this);
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onDeviceFound(BTDevice device) {
        // A detached fragment ignores the event, since the UI work below needs its activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The navigator goes back before the screen refreshes in connected mode.
                AppNavigator.getInstance().goBack();
                isObdConnected = true;
                loadVinFromDevice();
                // A device without a VIN shows the empty layout instead of a list, because rows
                // are keyed by VIN.
                if ("VIN_X".equals(vin)) {
                    dtcInfoLayout.setVisibility(View.VISIBLE);
                    emptyDtcLayout.setVisibility(View.VISIBLE);
                    errorDtcLayout.setVisibility(View.GONE);
                    dtcListView.setVisibility(View.GONE);
                } else {
                    loadDtcList();
                }
                BluetoothDataReceiver.getInstance().addDataListener(VehicleHealthDtcFragment.this);
                BluetoothManager.getInstance(getActivity()).requestPid(ObdCommand.CURRENT_DTC.getCommandId());
            }
        });
    }

    @Override
    public void onDeviceDisconnected(BTDevice device, boolean isConnected) {

        // Cleared before showNotPairedState so later loadDtcList results take the not-connected
        // branch; showNotPairedState posts its own work to the UI thread.
        isObdConnected = false;
        showNotPairedState();

        BluetoothDataReceiver.getInstance().removeDataListener(this);
    }

    @Override
    public void onDeviceConnected(BTDevice device) {

    }

    @Override
    public void onDeviceError(BTDevice device, int errorCode) {

    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onScanStopped() {

    }

    @Override
    public void onBasicData(ImmutableDataPacket packet) {

        // Only CURRENT_DTC replies are handled; any other packet, or null, is dropped.
        if (packet == null || packet.getCommandId() != ObdCommand.CURRENT_DTC.getCommandId()) {
            return;
        }

        if (packet.isSuccessResponse()) {
            try {
                ConfigPacket dtcData = (ConfigPacket) packet.getData();

                if (dtcData != null) {
                    // In this branch codes that already have a row for this VIN get STATUS "true";
                    // unknown codes are skipped, nothing is inserted and no trim runs.
                    if (!dtcData.isEnabled()) {
                        String[] dtcValues = dtcData.getValues();
                        if (dtcValues == null || dtcValues.length == 0) {
                            dtcInfoLayout.setVisibility(View.VISIBLE);
                            emptyDtcLayout.setVisibility(View.VISIBLE);
                            errorDtcLayout.setVisibility(View.GONE);
                            dtcListView.setVisibility(View.GONE);
                            return;
                        }

                        for (String dtcValue : dtcValues) {
                            List<DtcStatus> dtcList = DatabaseManager.getInstance().queryList(DtcStatus.class,
                                    "DTC_CODE = '" + escapeSql(dtcValue) + "' AND VIN = '" + escapeSql(vin) + "'");

                            if (dtcList != null && !dtcList.isEmpty()) {
                                ContentValues cv = new ContentValues();
                                cv.put("STATUS", "true");
                                DatabaseManager.getInstance().update(DtcStatus.class, cv,
                                        "VIN = '" + escapeSql(vin) + "' AND DTC_CODE = '" + escapeSql(dtcValue) + "'", null);
                            }
                        }
                    } else {
                        // Every "false" row of this VIN is first reset to "true", then each
                        // reported code is set back to "false" with the current time, so
                        // afterwards "false" marks exactly the codes in this reply. Example:
                        // stored A false and B false, reply lists B and C, giving A true, B false
                        // with a new time, and C inserted as false.
                        ContentValues statusValues = new ContentValues();
                        statusValues.put("STATUS", "true");

                        DatabaseManager.getInstance().update(DtcStatus.class, statusValues,
                                "VIN = '" + escapeSql(vin) + "' AND STATUS = 'false'", null);

                        boolean foundDtcUpdate = false;

                        String[] dtcValues = dtcData.getValues();

                        // The reset above has already run, so on this return every row of this VIN
                        // is "true" and loadDtcList is not called.
                        if (dtcValues == null || dtcValues.length == 0) {
                            dtcInfoLayout.setVisibility(View.VISIBLE);
                            emptyDtcLayout.setVisibility(View.VISIBLE);
                            errorDtcLayout.setVisibility(View.GONE);
                            dtcListView.setVisibility(View.GONE);
                            return;
                        }

                        for (String dtcValue : dtcValues) {
                            List<DtcStatus> dtcList = DatabaseManager.getInstance().queryList(DtcStatus.class,
                                    "DTC_CODE = '" + escapeSql(dtcValue) + "' AND VIN = '" + escapeSql(vin) + "'");
                            if (dtcList != null && !dtcList.isEmpty()) {
                                ContentValues values = new ContentValues();
                                values.put("STATUS", "false");
                                values.put("DATE_TIME", System.currentTimeMillis());

                                DatabaseManager.getInstance().update(DtcStatus.class, values,
                                        "VIN = '" + escapeSql(vin) + "' AND DTC_CODE = '" + escapeSql(dtcValue) + "'", null);
                            } else {
                                // New rows start with server-called "false" so sendUnsentDtcs
                                // picks them up; only inserts set foundDtcUpdate, so updates of
                                // known codes never trigger a trim.
                                DtcStatus newDtcStatus = new DtcStatus();
                                newDtcStatus.dtcCode = dtcValue;
                                newDtcStatus.setDateTime(System.currentTimeMillis());
                                newDtcStatus.setStatus("false");
                                newDtcStatus.setServerCalled("false");
                                newDtcStatus.setVin(vin);

                                DatabaseManager.getInstance().insert(newDtcStatus);
                                foundDtcUpdate = true;
                            }
                        }

                        // Keeps only the most recent DTC entries
                        if (foundDtcUpdate && DatabaseManager.getInstance().count(DtcStatus.class, null) > NUMBER_OF_RECENT_DTC_CTC) {
                            // Takes the newest 20 rows by DATE_TIME and deletes everything older
                            // than the last of them. Example: 23 rows with distinct times leave
                            // 20; rows that share the 20th row's time are all kept.
                            List<DtcStatus> dtcList = DatabaseManager.getInstance().queryWithLimit(DtcStatus.class, null,
                                    "DATE_TIME DESC", Integer.toString(NUMBER_OF_RECENT_DTC_CTC));

                            DatabaseManager.getInstance().delete(DtcStatus.class, "DATE_TIME < " +
                                    dtcList.get(dtcList.size() - 1).getDateTime());
                        }
                    }
                    // Reached after either enabled branch unless it returned early on an empty
                    // value list.
                    loadDtcList();
                } else {
                    FileLogger.error(TAG, "Invalid DTCData");
                }
            } catch (Exception e) {
                // Covers a packet whose data is not a ConfigPacket as well as database failures;
                // the error is logged and the views keep their state.
                FileLogger.error(TAG, "error while paring obd dtc data.");
            }
        } else {
            // A failed reply shows the paired-error message over the info layout and hides the
            // list.
            dtcInfoLayout.setVisibility(View.VISIBLE);
            emptyDtcLayout.setVisibility(View.GONE);
            errorDtcLayout.setMessage(R.string.vh_dtc_error_when_paired);
            errorDtcLayout.setVisibility(View.VISIBLE);
            dtcListView.setVisibility(View.GONE);
        }
    }

    // Doubles single quotes so a value cannot end its SQL string literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien; null stays null, which string concatenation then
        // writes as null inside the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Finds rows of the current VIN whose IS_SERVER_CALLED is "false", newest first, and sends
     * their codes in one DtcStatusRequest from the UI thread; called from every loadDtcList result
     * while the fragment is attached.
     */
    private void sendUnsentDtcs() {

        // Looks up DTCs of this vehicle that were not yet sent to the server
        DatabaseManager.getInstance().queryAsync(DtcStatus.class, "IS_SERVER_CALLED = 'false' AND VIN = '"
                + escapeSql(vin) + "'", "DATE_TIME DESC", new DataQueryListener() {

            @Override
            public void onResult(final ArrayList list) {

                Activity activity = (VehicleHealthDtcFragment.this.getActivity());
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        @SuppressWarnings("unchecked")
                        public void run() {

                            // With no unsent rows no request is made, so uiHandler gets nothing
                            // and no reload follows.
                            if (list != null && !list.isEmpty()) {
                                ArrayList<String> dtcCodes = new ArrayList<>();
                                for (DtcStatus data : (ArrayList<DtcStatus>) list) {
                                    dtcCodes.add(data.dtcCode);
                                }
                                // Make call to server
                                new DtcStatusRequest(dtcCodes, vin, uiHandler).sendRequest();
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * When connected, the VIN, serial and firmware come from the device; a null DeviceInfo leaves
     * vin and the text views as they were. The VIN text is set before the "VIN_X" substitution, so
     * the screen shows the empty value rather than "VIN_X". When not connected a non-empty saved
     * VIN is used, else vin keeps its earlier value.
     */
    private void loadVinFromDevice() {
        if (isObdConnected) {
            DeviceInfo di = BluetoothManager.getInstance(getActivity()).getVehicleInfo();
            if (di == null) {
                return;
            }
            vin = di.getVin();
            serialNo = di.getSerialNumber();

            vinText.setText(vin);
            serialNoText.setText(di.getSerialNumber());
            firmwareText.setText(di.getFirmware());
            if (TextUtils.isEmpty(vin)) {
                vin = "VIN_X";
            }
        } else {
            if (!TextUtils.isEmpty(previousVin)) {
                vin = previousVin;
                vinText.setText(previousVin);
            }
        }
    }

    /**
     * Queries every row of the current VIN newest first and chooses among four layouts on the UI
     * thread: waiting error when connected with no rows, first-time error with or without the info
     * header when not connected, or the filled list.
     */
    private void loadDtcList() {
        DatabaseManager.getInstance().queryAsync(DtcStatus.class, "VIN = '" + escapeSql(vin) + "'",
                "DATE_TIME DESC", new DataQueryListener() {

                    @Override
                    public void onResult(final ArrayList dtcData) {

                        Activity activity = (getActivity());
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (dtcData == null || dtcData.isEmpty()) {
                                        if (isObdConnected) {
                                            dtcInfoLayout.setVisibility(View.VISIBLE);
                                            emptyDtcLayout.setVisibility(View.GONE);
                                            errorDtcLayout.setMessage(R.string.vh_dtc_error_waiting);
                                            errorDtcLayout.setVisibility(View.VISIBLE);
                                            dtcListView.setVisibility(View.GONE);
                                        } else {
                                            // The two not-connected cases differ only in whether
                                            // the info layout with the VIN is shown, which depends
                                            // on a saved VIN existing.
                                            String previousVIN = AppPreferences.getInstance().getString(
                                                    "APP_DTC_PREVIOUS_VIN", null);
                                            if (previousVIN != null) {
                                                dtcInfoLayout.setVisibility(View.VISIBLE);
                                                errorDtcLayout.setMessage(R.string.vh_empty_dtc_list_first_time);
                                                errorDtcLayout.setVisibility(View.VISIBLE);
                                                emptyDtcLayout.setVisibility(View.GONE);
                                                dtcListView.setVisibility(View.GONE);
                                            } else {
                                                dtcInfoLayout.setVisibility(View.GONE);
                                                errorDtcLayout.setMessage(R.string.vh_empty_dtc_list_first_time);
                                                errorDtcLayout.setVisibility(View.VISIBLE);
                                                emptyDtcLayout.setVisibility(View.GONE);
                                                dtcListView.setVisibility(View.GONE);
                                            }
                                        }
                                    } else {
                                        dtcAdapter.setItems(dtcData);
                                        dtcInfoLayout.setVisibility(View.VISIBLE);
                                        emptyDtcLayout.setVisibility(View.GONE);
                                        errorDtcLayout.setVisibility(View.GONE);
                                        dtcListView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            // Runs on the query callback thread right after posting the UI update,
                            // whether or not rows were found.
                            sendUnsentDtcs();
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * List taps open the details fragment for the tapped code and VIN; taps on the error layout
     * lead to pairing when the vehicle is not connected.
     */
    private void setupListeners() {
        dtcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VehicleHealthDtcDetailsFragment detailsFragment = new VehicleHealthDtcDetailsFragment();
                // Adapter items come from the DtcStatus query in loadDtcList, which makes this
                // cast hold.
                DtcStatus data = (DtcStatus) parent.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                bundle.putString("ARGS_KEY_DTC_CODE", data.dtcCode);
                bundle.putString("ARGS_KEY_VIN", data.getVin());
                detailsFragment.setArguments(bundle);
                AppNavigator.getInstance().navigateTo(detailsFragment);
            }
        });

        errorDtcLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While connected the error layout shows device messages, so taps do nothing.
                if (isObdConnected) {
                    return;
                }
                AppNavigator navigator = AppNavigator.getInstance();
                // A manual vehicle selection override shows its own error before the pairing
                // settings are checked.
                if (AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false)) {
                    navigator.showError(R.string.error, R.string.vehicle_health_manual_paired);
                } else if (AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle()) {
                    navigator.navigateTo(new OccupantRecognitionFragment());
                } else {
                    navigator.showError(R.string.error, R.string.vehicle_health_pairing_disabled);
                }
            }
        });
    }

    /**
     * Each resume without a connection shows the not-paired dialog again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isObdConnected) {
            showNotPairedState();
        }
    }

    @Override
    public void onPriratiaData(PriratiaData data) {
        FileLogger.debug(TAG, "PriratiaData received.");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPidsSupported(HashSet supportedCommands) {

    }

    /**
     * Returns early when detached or when pairing is disabled. Otherwise it clears the serial and
     * firmware texts but keeps the VIN text, shows the first-time error and opens an action dialog
     * whose button goes back and opens the pairing screen.
     */
    private void showNotPairedState() {
        if (getActivity() == null) {
            return;
        }

        final boolean isVehiclePairingEnabled = AppUtils.isVehiclePairingEnabled();

        if (!isVehiclePairingEnabled) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serialNoText.setText("");
                firmwareText.setText("");

                errorDtcLayout.setVisibility(View.VISIBLE);
                errorDtcLayout.setMessage(R.string.vh_empty_dtc_list_first_time);

                View.OnClickListener onAction = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppNavigator.getInstance().goBack();

                        // Pairing is checked again at click time instead of reusing the value
                        // captured when the dialog was shown.
                        if (AppUtils.isVehiclePairingEnabled()) {
                            AppUtils.launchPairingScreen(false);
                        }
                    }
                };

                AppNavigator.getInstance().showActionDialog(R.string.vehicle_not_paired_error, R.string.pair_uppercase, onAction,
                        AppNavigator.defaultStyle);
            }
        });
    }
}
