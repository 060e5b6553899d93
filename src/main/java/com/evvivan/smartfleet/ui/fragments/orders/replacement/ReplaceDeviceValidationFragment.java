/*
 * First step of a device replacement: the user types or scans the replacement device's serial
 * number, which is checked on the device and then validated by the server. deviceType comes from
 * the DVC_TYPE_KEY argument and decides the label icon, the input length limit, the help text and
 * the length rule. When the server reports a valid device of a matching type, the fragment opens
 * ReplaceDeviceShipmentFragment with the type the server reported and the serial. Scanning needs
 * camera permission, and a scanned value must be confirmed in a dialog before it fills the field.
 */
package com.evvivan.smartfleet.ui.fragments.orders.replacement;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;
import scanner.VinScanContract;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType;

public class ReplaceDeviceValidationFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Null when no argument was given; onViewCreated then shows an error and pops the fragment.
     */
    private DeviceType deviceType = null;

    private EditText serialNumField;
    /**
     * The last help dialog shown, kept so that pressing help again dismisses it before opening a
     * new one.
     */
    private AppDialog helpDialog;

    @Override
    public void initViews() {

    }

    @Override
    public String getFragmentTag() {
        return "ReplaceDeviceValidationFragment";
    }

    @Override
    public String getAnalyticsScreen() {
        return "BuyMore";
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.replace_dvc_help) {
            if (helpDialog != null) {
                helpDialog.dismiss();
            }

            AppDialog.Builder builder = new AppDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setNeutralButton(R.string.ok, null)
                    .setTitle(R.string.obd_installation_serial_help);

            // Help content depends on the type: both ASSET types share the serial-number text,
            // each camera type has its own text, and every other type gets the scan-help layout
            // instead of a message.
            if (deviceType == DeviceType.ASSET_2830 || deviceType == DeviceType.ASSET_700) {
                builder.setMessage(R.string.self_install_serial_num_help);
            } else if (deviceType == DeviceType.EVVIVAN_CAM) {
                builder.setMessage(R.string.self_install_cam_id_help);
            } else if (deviceType == DeviceType.EVVIVAN_AI_CAM) {
                builder.setMessage(R.string.self_install_ai_cam_id_help);
            } else {
                builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.installation_obd_scan_help, null));
            }

            helpDialog = builder.show();
        } else if (v.getId() == R.id.replace_dvc_btn_scan) {

            // Without camera permission the scan press only requests it and returns without
            // launching the scanner.
            if (!PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
                PermissionUtils.requestPermission(this, 0, R.string.permission_camera_explain, R.string.permission_camera_blocked,
                        Manifest.permission.CAMERA);

                return;
            }

            // Scanner options: beep on success, rotation allowed, plus a title and a help icon
            // with its layout.
            ScanOptions options = new ScanOptions();
            options.setBeepEnabled(true);
            options.setOrientationLocked(false);
            options.setTitle(BaseApplication.getAppContext().getString(R.string.installation_device_serial_scan_title));
            options.setHelp(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_hint),
                    R.layout.device_serial_num_scan_help);

            // The scan result comes back through the scanLauncher callback below.
            scanLauncher.launch(options);
        } else if (v.getId() == R.id.replace_dvc_btn_next) {
            final String serial = serialNumField.getText().toString();

            // Blank input is rejected before any length check or request.
            if (AppUtils.isBlankString(serial)) {
                AppNavigator.getInstance().showDialog(R.string.error, R.string.obd_installation_serial_num_empty, R.string.ok, null, true);
                return;
            }

            // Exactly 10 characters are required for every type except ASSET_700, ASSET_2830 and
            // EVVIVAN_AI_CAM. EVVIVAN_CAM is still held to 10 even though its field accepts up to 50.
            if ((serial.length() != 10) && (deviceType != DeviceType.ASSET_700) &&
                    (deviceType != DeviceType.ASSET_2830) && deviceType != DeviceType.EVVIVAN_AI_CAM) {
                AppNavigator.getInstance().showDialog(R.string.error, R.string.obd_installation_serial_length_err, R.string.ok, null, true);
                return;
            }

            // The progress indicator stays up until one of the callbacks hides it.
            AppNavigator.getInstance().showProgress(R.string.order_replace_device_validation_progress);

            new OrdersRequest()
                    .validateReplacementDevice(serial, new VolleyCallback() {
                        @Override
                        public void onError(VolleyError error) {
                            AppNavigator.getInstance().hideProgress();
                            AppNavigator.getInstance().showTextAlert(BaseApplication.getAppContext().getString(R.string.error), error.getMessage());
                        }

                        @Override
                        public void onResponse(final Object response) {
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppNavigator.getInstance().hideProgress();

                                    // A null response is treated as an unknown device and shows
                                    // the invalid-device alert.
                                    if (response == null) {
                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.order_replace_device_invalid);
                                        return;
                                    }

                                    OrdersRequest.DeviceValidation validation = (OrdersRequest.DeviceValidation) response;

                                    DeviceType type = DeviceType.fromTypeId(validation.getDeviceTypeId());

                                    // A null type from fromTypeId is handled the same way as an
                                    // invalid flag. Otherwise the types must match, except for
                                    // JBUS_UNKNOWN_PORT. For example, with JBUS_9PIN chosen, a
                                    // reply of JBUS_6PIN shows the wrong-type alert, while
                                    // JBUS_UNKNOWN_PORT is accepted.
                                    if (!validation.isValid() || type == null) {
                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.order_replace_device_invalid);
                                    } else if ((deviceType != type) &&
                                            // A JBUS device with an unknown port matches any JBUS variant.
                                            !(type == DeviceType.JBUS_UNKNOWN_PORT && (deviceType == DeviceType.JBUS_6PIN ||
                                                    deviceType == DeviceType.JBUS_9PIN || deviceType == DeviceType.JBUS_9PIN_T1_TL ||
                                                    deviceType == DeviceType.JBUS_9PIN_T2_TL || deviceType == DeviceType.JBUS_16PIN))) {
                                        AppNavigator.getInstance().showAlert(R.string.error, R.string.order_replace_device_wrong_type);
                                    } else {
                                        Bundle args = new Bundle();
                                        // Passes the type the server reported, not deviceType, so
                                        // an accepted JBUS_UNKNOWN_PORT reaches the shipment
                                        // screen as JBUS_UNKNOWN_PORT.
                                        args.putSerializable("DVC_TYPE_KEY", type);
                                        args.putString("EXTRA_SERIAL_NUM", serial);

                                        ReplaceDeviceShipmentFragment fragment = new ReplaceDeviceShipmentFragment();
                                        fragment.setArguments(args);

                                        AppNavigator.getInstance().showFragment(fragment);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        if (getArguments() != null) {
            deviceType = (DeviceType) getArguments().getSerializable("DVC_TYPE_KEY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_replace_dvc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Without a device type the screen only shows an error that pops the fragment, and no
        // listeners or filters are set.
        if (deviceType == null) {
            AppNavigator.getInstance().showActionAlert(R.string.error, R.string.unexpected_error_msg, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AppNavigator.getInstance().popFragment();
                        }
                    });

            return;
        }

        serialNumField = view.findViewById(R.id.replace_dvc_serial_num);

        view.findViewById(R.id.replace_dvc_btn_next).setOnClickListener(this);
        view.findViewById(R.id.replace_dvc_btn_scan).setOnClickListener(this);
        view.findViewById(R.id.replace_dvc_help).setOnClickListener(this);

        TextView serialNumLabel = view.findViewById(R.id.replace_dvc_serial_num_label);

        // ASSET and camera types accept up to 50 characters and every other type at most 10. All
        // input is forced to upper case, and the filters replace any already on the field.
        if (deviceType == DeviceType.ASSET_700 || deviceType == DeviceType.ASSET_2830 ||
                deviceType == DeviceType.EVVIVAN_CAM || deviceType == DeviceType.EVVIVAN_AI_CAM) {
            serialNumLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.self_install_ic_serial_num, 0, 0, 0);
            serialNumField.setFilters(new InputFilter[] {
                    new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(50)
            });
        } else {
            serialNumLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.install_obd_serial, 0, 0, 0);
            serialNumField.setFilters(new InputFilter[] {
                    new InputFilter.AllCaps(),
                    new InputFilter.LengthFilter(10)
            });
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.order_replace_device_title);
    }

    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts, which
     * AndroidX requires.
     */
    private final ActivityResultLauncher scanLauncher = registerForActivityResult(new VinScanContract(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object o) {
                    onScanResult((VinScanContract.ScanResult2) o);
                }

                public void onScanResult(VinScanContract.ScanResult2 result) {
                    // A cancelled scan ends quietly, without any dialog.
                    if (result.status == VinScanContract.ScanStatus.USER_CANCELLED) {
                        return;
                    }

                    AppDialog.Builder builder = new AppDialog.Builder(getActivity());

                    // A null value falls through to the builder.show call at the end with a
                    // scan-error message.
                    if (result.value == null) {
                        builder.setTitle(R.string.error)
                                .setMessage(R.string.self_install_scan_err_msg)
                                .setCancelable(true)
                                .setNeutralButton(R.string.ok, null);
                    } else if (!TextUtils.isDigitsOnly(result.value)) {
                        builder.setTitle(R.string.error).setMessage(R.string.self_install_serial_num_numeric_err)
                                .setCancelable(true)
                                .setNeutralButton(R.string.ok, null);
                        builder.show();
                        return;
                    } else if (result.value.length() != 10 && deviceType != DeviceType.ASSET_700 && deviceType != DeviceType.ASSET_2830 &&
                            deviceType != DeviceType.EVVIVAN_AI_CAM) {
                        builder.setTitle(R.string.error).setMessage(R.string.obd_installation_serial_length_err)
                                .setCancelable(true)
                                .setNeutralButton(R.string.ok, null);
                        builder.show();
                        return;
                    } else {
                        // Fills the literal "Serial Number" and the scanned value into the
                        // confirmation message.
                        String message = String.format(BaseApplication.getAppContext().getString(R.string.self_install_scan_msg),
                                "Serial Number", result.value);

                        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only "yes" copies the scanned value into the field; "no" leaves
                                // the field unchanged and focuses it for manual entry.
                                serialNumField.setText(result.value);
                                dialog.dismiss();
                            }
                        };

                        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                serialNumField.requestFocus();
                            }
                        };

                        // The dialog cannot be cancelled, so the user has to answer yes or no.
                        builder.setTitle(R.string.self_install_submit_cnfm_title)
                                .setMessageText(message)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, yesListener)
                                .setNegativeButton(R.string.no, noListener);
                    }

                    // Reached only by the null-value and confirmation branches; the two error
                    // branches show their dialog and return on their own.
                    builder.show();

                }
            });
}
