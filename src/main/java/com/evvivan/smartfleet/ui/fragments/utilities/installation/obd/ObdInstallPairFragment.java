/*
 * Runs the OBD pairing step of installation. It finds or scans for the Bluetooth device whose name
 * is built from the serial number argument, reads the VIN and odometer from it, and then shows a
 * success dialog that hands both values to ObdInstallInfoFragment. startPairing runs on every
 * resume and registers this fragment with BluetoothManager and BluetoothDataReceiver.
 * onDeviceFound sends the reads, and onBasicData or onPriratiaData record the replies in the
 * shared vinFound and odometerFound flags. deviceMatched records whether the link already existed,
 * in which case it is left open; otherwise pairedDevice is disconnected after reading. Failures
 * switch the layout to an error panel whose button retries or asks for permissions or Bluetooth,
 * and onDestroyView removes the listeners.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.telematics.DeviceInfo;
import app.telematics.ImmutableDataPacket;
import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.DeviceListener;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.BluetoothUtils;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import priratia.data.PriratiaData;

import java.util.HashSet;

public class ObdInstallPairFragment extends FleetBaseFragment implements DeviceListener, BluetoothDataReceiver.DataListener {

    /**
     * Expected Bluetooth name: "DL-" followed by the INSTALLATION_SERIAL_NUM argument. Every
     * callback compares the connected device's name against it before acting.
     */
    private String deviceName = null;

    /**
     * Set only when the expected device reports a connection, and cleared by every error, status
     * or scan-stop callback. onScanResult shows the error panel only while this is false.
     */
    private boolean connected = false;

    /**
     * Device last passed to onDeviceFound with the expected name. It is the one disconnected once
     * both values arrive, unless deviceMatched is set.
     */
    private BTDevice pairedDevice;

    private TextView errorTitleView;
    private TextView errorLineOneView;
    private TextView errorLineTwoView;
    private TextView errorLineThreeView;
    private TextView errorActButton;
    private ImageView pairDataView;
    private View errorView;

    /**
     * One-shot guards. The first time permissions or Bluetooth are missing, startPairing prompts
     * the system directly; on later resumes it shows the error panel with a button instead of
     * prompting again.
     */
    private boolean permissionRequested;
    private boolean bluetoothEnableRequested;

    /**
     * Values forwarded as INSTALLATION_VEHICLE_VIN and INSTALLATION_VEHICLE_ODOMETER. Either may
     * still be null when the matching read replied without success.
     */
    private String vin = null;
    private String odometer = null;

    /**
     * True when the expected device was already connected when startPairing ran, so reading must
     * not disconnect it.
     */
    private boolean deviceMatched = false;
    /**
     * These flags mean a reply arrived, not that it succeeded; both true counts as success. They
     * are never reset, so a later resume with both set goes straight to the success dialog.
     */
    private boolean vinFound = false;
    private boolean odometerFound = false;

    /**
     * Kept so that an older dialog can be dismissed before a new one is shown, and again in
     * onDestroyView.
     */
    private AppDialog successDialog = null;

    @Override
    public String getScreenName() {
        return "ObdInstallPairFragment";
    }

    @Override
    public String getModuleName() {
        return "Installation";
    }

    @Override
    protected String getToolbarTitle() {
        return BaseApplication.getAppContext().getString(R.string.obd_installation_title);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Bundle args = getArguments();

        deviceName = "DL-" + args.getString("INSTALLATION_SERIAL_NUM");

        View layout = inflater.inflate(R.layout.fragment_installation_obd_pair, container, false);
        errorView = layout.findViewById(R.id.install_obd_pair_error_view);
        errorTitleView = layout.findViewById(R.id.install_obd_pair_error_title);
        errorLineOneView = layout.findViewById(R.id.install_obd_pair_error_line_one);
        errorLineTwoView = layout.findViewById(R.id.install_obd_pair_error_line_two);
        errorLineThreeView = layout.findViewById(R.id.install_obd_pair_error_line_three);
        errorActButton = layout.findViewById(R.id.install_obd_pair_error_act_button);

        pairDataView = layout.findViewById(R.id.install_obd_pair_data);

        return layout;
    }

    @Override
    public void onResume() {
        // Pairing reruns on every resume, so the checks repeat after the user returns from the
        // system permission or Bluetooth-enable prompt.
        super.onResume();

        startPairing();
    }

    /**
     * Checks preconditions in order, and each one can end the attempt: pairing disabled, values
     * already read, expected device already connected, another device connected, runtime
     * permissions missing, Bluetooth off. If all pass, it scans when the manager is idle.
     * Exceptions are logged and not rethrown.
     */
    private void startPairing() {
        try {
            errorView.setVisibility(View.GONE);
            pairDataView.setVisibility(View.VISIBLE);

            // Cleared on each attempt so that it reflects only the connection found in this pass.
            deviceMatched = false;

            if ((!AppUtils.isVehiclePairingEnabled() || !AppUtils.shouldSelectVehicle())) {
                // Pairing is not available; let the user continue to the install info screen
                AppNavigator.getInstance().showAlert(R.string.error, R.string.obd_installation_pair_pairing_disabled, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The incoming arguments bundle is updated with whatever VIN and
                                // odometer are known (possibly null) and is given to the next
                                // screen.
                                Bundle data = getArguments();
                                data.putString("INSTALLATION_VEHICLE_VIN", vin);
                                data.putString("INSTALLATION_VEHICLE_ODOMETER", odometer);

                                ObdInstallInfoFragment fragment = new ObdInstallInfoFragment();
                                fragment.setArguments(data);

                                dialog.cancel();

                                // The pop comes first, so this screen is replaced instead of
                                // staying on the back stack under the info screen.
                                AppNavigator.getInstance().popFragment();
                                AppNavigator.getInstance().showFragment(fragment);
                            }
                        });
            } else {
                // Both values were read in an earlier pass, for example before the view was
                // recreated, so no reconnect is needed.
                if (vinFound && odometerFound)
                    showSuccessDialog();
                else {
                    // Both listeners are registered before any connection check, so callbacks from
                    // the scan, or from the direct onDeviceFound call below, reach this fragment.
                    BluetoothDataReceiver.getInstance().addDataListener(this);
                    BluetoothManager.getInstance(BaseApplication.getAppContext()).addDeviceListener(this);

                    BTDevice device = BluetoothManager.getInstance(getContext()).getConnectedDevice();
                    // The connection belongs to someone else here, so it is marked not to be
                    // disconnected after reading. If the link is not ready yet, the reads start
                    // later from onDeviceFound.
                    if (device != null && deviceName.equals(device.getDeviceName())) {
                        // The device was already connected, so it is not disconnected after reading the data.
                        deviceMatched = true;

                        // Reads start at once only when the manager reports SHOW_TIME; in other
                        // states they wait for the manager's own onDeviceFound call.
                        if (BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2() == ConnectionState.SHOW_TIME) {
                            onDeviceFound(device);
                        }
                    } else if (device != null) {
                        // A device with a different name holds the connection, so pairing cannot
                        // go ahead.
                        showErrorState();
                    } else {

                        // SDK levels above 30 need the runtime BLUETOOTH_CONNECT and
                        // BLUETOOTH_SCAN permissions before any scan or connection.
                        if (Build.VERSION.SDK_INT > 30) {
                            if (!PermissionUtils.hasPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")) {
                                if (!permissionRequested) {
                                    permissionRequested = true;
                                    PermissionUtils.requestPermissions(AppNavigator.getInstance().getCurrentActivity(), 0, R.string.permission_bluetooth_explain, R.string.permission_bluetooth_blocked, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
                                } else {
                                    showErrorWithAction(R.string.error, R.string.permission_bluetooth_explain, 0, 0, R.string.obd_installation_pair_err_btn_permissions, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            PermissionUtils.requestPermissions(AppNavigator.getInstance().getCurrentActivity(), 0, R.string.permission_bluetooth_explain, R.string.permission_bluetooth_blocked, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
                                        }
                                    });
                                }

                                // Stops here; the next onResume, after the permission prompt
                                // closes, rechecks.
                                return;
                            }
                        }


                        // BT not yet enabled. Showing enable BT option to user.
                        if (!BluetoothManager.getInstance(BaseApplication.getAppContext()).isBluetoothEnabled()) {
                            if (!bluetoothEnableRequested) {
                                bluetoothEnableRequested = true;
                                BluetoothUtils.requestBluetoothEnable();
                            } else {
                                showErrorWithAction(R.string.error, R.string.obd_installation_pair_err_msg_bt_disable, 0, 0, R.string.obd_installation_pair_err_btn_enable_bt, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BluetoothUtils.requestBluetoothEnable();
                                    }
                                });
                            }

                            // As with permissions, the attempt ends and the next onResume retries
                            // once Bluetooth may be on.
                            return;
                        }

                        ConnectionState state = BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2();
                        // A scan starts only from these resting states. In any other state the
                        // operation already running is left to deliver its callbacks.
                        if ((state == ConnectionState.NOT_INITIALIZED)
                                || (state == ConnectionState.IDLE)
                                || (state == ConnectionState.PASSIVE_SCANNING)) {
                            // Scans for the expected name; a match comes back through
                            // onDeviceFound, and the end of the scan through onScanResult.
                            BluetoothUtils.startDeviceScan(deviceName, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.error("ObdInstallPairFragment", "Error in on resume.", e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both listeners are removed so that later Bluetooth callbacks do not touch views that are
        // gone.
        BluetoothManager.getInstance(BaseApplication.getAppContext()).removeDeviceListener(this);
        BluetoothDataReceiver.getInstance().removeDataListener(this);

        if (successDialog != null) {
            successDialog.dismiss();
            successDialog = null;
        }
    }

    /**
     * Generic pairing-failure panel with all three message lines and a retry button that reruns
     * startPairing. It is posted to the UI thread so that any listener callback can call it.
     */
    private void showErrorState() {
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pairDataView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                errorTitleView.setVisibility(View.VISIBLE);
                errorLineOneView.setVisibility(View.VISIBLE);
                errorLineTwoView.setVisibility(View.VISIBLE);
                errorLineThreeView.setVisibility(View.VISIBLE);
                errorActButton.setVisibility(View.VISIBLE);

                errorTitleView.setText(R.string.obd_installation_pair_err_title);
                errorLineOneView.setText(R.string.obd_installation_pair_err_msg_1);
                errorLineTwoView.setText(R.string.obd_installation_pair_err_msg_2);
                errorLineThreeView.setText(R.string.obd_installation_pair_err_msg_3);
                errorActButton.setText(R.string.obd_installation_pair_err_btn);
                errorActButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPairing();
                    }
                });
            }
        });
    }

    /**
     * A resource id of 0 hides the matching view. For example, the permission error passes (error,
     * explain, 0, 0, button), which shows the title, one line and the button.
     */
    private void showErrorWithAction(final int titleRes, final int lineOneRes, final int lineTwoRes, final int lineThreeRes, final int buttonRes, final View.OnClickListener buttonListener) {
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pairDataView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

                if (titleRes != 0) {
                    errorTitleView.setVisibility(View.VISIBLE);
                    errorTitleView.setText(titleRes);
                } else
                    errorTitleView.setVisibility(View.GONE);

                if (lineOneRes != 0) {
                    errorLineOneView.setVisibility(View.VISIBLE);
                    errorLineOneView.setText(lineOneRes);
                } else
                    errorLineOneView.setVisibility(View.GONE);

                if (lineTwoRes != 0) {
                    errorLineTwoView.setVisibility(View.VISIBLE);
                    errorLineTwoView.setText(lineTwoRes);
                } else
                    errorLineTwoView.setVisibility(View.GONE);

                if (lineThreeRes != 0) {
                    errorLineThreeView.setVisibility(View.VISIBLE);
                    errorLineThreeView.setText(lineThreeRes);
                } else
                    errorLineThreeView.setVisibility(View.GONE);

                if (buttonRes != 0) {
                    errorActButton.setVisibility(View.VISIBLE);
                    errorActButton.setText(buttonRes);
                    errorActButton.setOnClickListener(buttonListener);
                } else
                    errorActButton.setVisibility(View.GONE);
            }
        });
    }

    private void showSuccessDialog() {
        // Data delivery stops first, so further packets cannot start a second success path.
        BluetoothDataReceiver.getInstance().removeDataListener(this);

        // The fragment may already be detached when data arrives; without an activity the dialog
        // cannot be built.
        if (getActivity() == null) {
            return;
        }

        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is replaced, so repeated success events leave only one on
                // screen.
                if (successDialog != null) {
                    successDialog.dismiss();
                    successDialog = null;
                }

                AppDialog.Builder builder = new AppDialog.Builder(getActivity());
                // The dialog cannot be cancelled, so OK is the only way out, and OK moves on to
                // ObdInstallInfoFragment with the values read.
                builder.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle data = getArguments();
                        data.putString("INSTALLATION_VEHICLE_VIN", vin);
                        data.putString("INSTALLATION_VEHICLE_ODOMETER", odometer);

                        ObdInstallInfoFragment fragment = new ObdInstallInfoFragment();
                        fragment.setArguments(data);

                        dialog.dismiss();

                        AppNavigator.getInstance().popFragment();
                        AppNavigator.getInstance().showFragment(fragment);
                    }
                });

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.installation_obd_success, null);
                view.findViewById(R.id.installation_obd_success_title).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.installation_obd_success_title)).setText(R.string.obd_installation_pair_success);
                builder.setCustomView(view);

                successDialog = builder.show();
            }
        });
    }

    @Override
    public void onPriratiaData(final PriratiaData priratiaData) {
        if (priratiaData == null) {
            FileLogger.warn("ObdInstallPairFragment", "Received null data for priratia event.");
            return;
        }

        BTDevice device = BluetoothManager.getInstance(getContext()).getConnectedDevice();
        // Data is ignored unless the expected device is the one connected.
        if (device != null && deviceName.equals(device.getDeviceName())) {
            if (priratiaData.getOdometer() != null) {
                odometer = priratiaData.getOdometer().toString();
                odometerFound = true;
            }

            vin = priratiaData.getVin();
            vinFound = true;

            if (odometerFound) {
                FileLogger.debug("ObdInstallPairFragment", "Found both vin and odo. Lets disconnect and show messsage to user.");

                // Pairing is successful; disconnect unless the device was already connected before.
                if (!deviceMatched)
                    BluetoothManager.getInstance(getContext()).disconnect(pairedDevice);

                showSuccessDialog();
            }
            else
                showErrorState();
        } else {
            FileLogger.warn("ObdInstallPairFragment", "We got data from some other device.");
        }
    }

    @Override
    public void onBasicData(ImmutableDataPacket pkt) {
        if (pkt == null) {
            FileLogger.warn("ObdInstallPairFragment", "Received null response for basic event.");
            return;
        }

        BTDevice device = BluetoothManager.getInstance(getContext()).getConnectedDevice();
        if (device != null && deviceName.equals(device.getDeviceName())) {
            if (pkt.getCommandId() == ObdCommand.ODOMETER.getCommandId()) {
                odometerFound = true;

                if (pkt.isSuccessResponse())
                    odometer = pkt.getData().toString();
            } else if (pkt.getCommandId() == ObdCommand.VIN.getCommandId()) {
                vinFound = true;

                if (pkt.isSuccessResponse())
                    vin = pkt.getData().toString();
            }

            // The two replies may arrive in either order; this check runs after each one, and the
            // first time both are set it leads to success.
            if (vinFound && odometerFound) {
                FileLogger.debug("ObdInstallPairFragment", "Found both vin and odo. Lets disconnect and show messsage to user.");

                // Pairing is successful; disconnect unless the device was already connected before.
                if (!deviceMatched)
                    BluetoothManager.getInstance(getContext()).disconnect(pairedDevice);

                showSuccessDialog();
            }
        } else {
            FileLogger.warn("ObdInstallPairFragment", "We got data from some other device.");
        }
    }

    public void refresh() {

    }

    @Override
    public void onDeviceConnected(final BTDevice device) {
        if (device != null && deviceName.equals(device.getDeviceName())) {
            connected = true;
        }
    }

    @Override
    public void onDeviceDisconnected(final BTDevice device, boolean autoReconnect) {
        // The flag is cleared for any device, but the error panel appears only when the expected
        // device drops.
        connected = false;

        if (device != null && deviceName.equals(device.getDeviceName())) {
            // Disconnected before both values were read
            if (!vinFound || !odometerFound)
                showErrorState();
        }
    }

    @Override
    public void onDeviceFound(final BTDevice device) {
        if (device != null && deviceName.equals(device.getDeviceName())) {
            pairedDevice = device;

            // Read VIN (if not known yet) and ODO via OBD commands.
            DeviceInfo info = BluetoothManager.getInstance(getContext()).getVehicleInfo();

            // Cached vehicle info supplies the VIN directly. The odometer is always requested, so
            // success here waits on onBasicData.
            if (info != null) {
                vinFound = true;
                vin = info.getVin();
            } else {
                // if we have not yet fetched device info
                BluetoothManager.getInstance(getContext()).requestPid(ObdCommand.VIN.getCommandId());
            }

            // The odometer is requested on every call, even when the VIN came from cached vehicle
            // info.
            BluetoothManager.getInstance(getContext()).requestPid(ObdCommand.ODOMETER.getCommandId());
        } else {
            // Some other device was connected.
            showErrorState();
        }
    }

    @Override
    public void onDeviceError(final BTDevice device, int cause) {
        // Any device error clears the connection flag and offers a retry.
        connected = false;
        showErrorState();
    }

    @Override
    public void onPidsSupported(HashSet pids) {
    }

    /**
     * Called when a scan ends with results; if no connection to the expected device has been
     * reported, the scan counts as a failure.
     */
    public void onScanResult(final HashSet devices) {
        if (!connected) {
            showErrorState();
        }
    }

    @Override
    public void onStatusChanged(int error) {
        // Any status change is treated as a failure and shows the retry panel.
        connected = false;
        showErrorState();
    }

    @Override
    public void onScanStopped() {
        connected = false;
    }

    /**
     * Codes 0 and 1 ask for permissions (above SDK 30) and then for Bluetooth enable; code 3
     * restarts the scan for the expected name; all other codes are ignored.
     */
    @Override
    public void onError(int error) {
        connected = false;

        switch (error) {
            case 0:
            case 1: {
                if (Build.VERSION.SDK_INT > 30) {
                    // A false result is logged as a missing permission and skips the
                    // Bluetooth-enable request.
                    if (!PermissionUtils.requestPermissions(AppNavigator.getInstance().getCurrentActivity(), 0, R.string.permission_bluetooth_explain, R.string.permission_bluetooth_blocked, "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN")) {
                        FileLogger.warn("ObdInstallPairFragment", "Bluetooth Permission is missing.");
                        break;
                    }
                }
                BluetoothUtils.requestBluetoothEnable();
                break;
            }

            case 3: {
                BluetoothUtils.startDeviceScan(deviceName, false);
                break;
            }

            default:
                break;
        }
    }
}
