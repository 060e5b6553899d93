/*
 * Runs a QR scanner screen that reads either a pairing code or a beacon identifier, looks it up
 * through background comm tasks and offers the next step on one action button. On resume the
 * camera permission is checked; startScanning then resumes the camera and, unless the user has
 * taken over the torch, registers for ambient light so the torch can switch itself. barcodeResult
 * pauses the scanner, then parses a pairing code or sends the text to a beacon lookup, and each
 * task handler fills in the result views. The action button's tag holds the next step, which
 * onClick reads back: null rescans, an EtEquipment opens its detail, and an EquipmentSummary is
 * returned to the caller, paired with equipmentToPair, or opened. The views and barcodeView are
 * set up in onCreateView, and startScanning, stopScanning and the handlers rely on that having
 * run.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.equipments.CreatePairingCommTask;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchBeaconCommTask;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentSummary;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.LightSensorManager;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import app.AppNavigator;
import app.BaseApplication;

import java.util.Collections;
import java.util.List;

/**
 * Beacon or equipment scanner screen.
 */
public class EquipmentScanFragment extends FleetBaseFragment implements BarcodeCallback, DecoratedBarcodeView.TorchListener, View.OnClickListener,
        LightSensorManager.LightListener {

    /**
     * Its icon is switched only by the onTorchOn and onTorchOff callbacks, not directly by the
     * click, so it follows the torch's real state.
     */
    private AppCompatImageView torchButton;

    private DecoratedBarcodeView barcodeView;

    /**
     * Mirrors the torch state as reported by the barcode view's torch callbacks; the torch button
     * reads it to decide whether to switch on or off.
     */
    private boolean torchOn;

    /**
     * Set when the user taps the torch button and not cleared anywhere here; once set,
     * onLightChanged ignores readings and the next startScanning unregisters the light listener.
     */
    private boolean manualTorchOverride;

    /**
     * Kept as a field so the handler can read getBeaconList from the same task once it reports
     * back.
     */
    private FetchBeaconCommTask beaconTask;

    /**
     * Shared by the pairing-code lookup and the show-history lookup; each run overwrites it, and
     * each handler reads getEquipment from whatever task the field holds.
     */
    private FetchEquipmentCommTask equipmentTask;

    /**
     * The equipment being paired, taken from the arguments in onCreate or replaced by the
     * equipment from a scanned pairing code; CreatePairingCommTask uses its id, and a successful
     * pairing writes the beacon details into it.
     */
    private EtEquipment equipmentToPair = null;

    /**
     * A BeepManager despite its name; it gives the beep and vibration when a scan is accepted.
     */
    private BeepManager progressDialog;

    private View scanContainer;

    private View currentEquipmentContainer;

    private ImageView beaconIconView;

    private TextView beaconNameView;

    private TextViewWithCustomFont statusView;

    private TextView actionButton;

    private View actionProgressView;

    private TextViewWithCustomFont progressMessageView;

    /**
     * Set when a scan is accepted so onResume does not restart the camera over a result still on
     * screen; startScanning clears it again.
     */
    private boolean resultHandled = false;

    /**
     * Set when a pairing succeeds while the fragment is not resumed, so onResume can open the
     * detail screen later instead of navigating from the background.
     */
    private boolean pendingDetailNavigation;

    /**
     * Read from the arguments; when true, a found unassociated beacon is handed back to the caller
     * as a fragment result, and pairing codes and associated beacons are refused.
     */
    private boolean beaconResultMode;

    /**
     * Set before the first permission request so onResume can tell "never asked" from "denied for
     * good", since shouldShowRequestPermissionRationale is false in both cases.
     */
    private boolean cameraPermissionRequested;

    /**
     * Refers to a static method, so this field initializer needs no instance state.
     */
    private final DialogInterface.OnClickListener openSettingsListener = EquipmentScanFragment::openAppSettings;

    // Permission launcher
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                // The launcher is registered in a field initializer because
                // registerForActivityResult has to be called before the fragment is created.
                @Override
                public void onActivityResult(Boolean result) {
                    handlePermissionResult(result);
                }

                // Only a granted result starts scanning; on denial the camera stays paused, and
                // the next onResume shows the rationale or the settings dialog.
                private void handlePermissionResult(Boolean result) {
                    if (result) {
                        startScanning();
                    }
                }
            });

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.et_options_scanner);
    }

    @Override
    public String getScreenCategory() {
        return "Equipment";
    }

    @Override
    public String getScreenName() {
        return "EquipmentScanFragment";
    }

    /**
     * If the top fragment is the equipment home screen, switches it to its default tab instead of
     * popping; otherwise pops the top fragment off the navigator stack.
     */
    private void returnToHome() {
        if (AppNavigator.getInstance().getTopFragment() instanceof EquipmentHomeFragment) {
            ((EquipmentHomeFragment) AppNavigator.getInstance().getTopFragment()).selectDefaultTab();
        } else {
            AppNavigator.getInstance().popFragment();
        }
    }

    /**
     * Used after a successful pairing; it first returns home, then shows equipmentToPair, which
     * now carries the beacon id, serial number and MAC address.
     */
    private void showEquipmentDetail() {
        returnToHome();
        BaseFragment topFragment = AppNavigator.getInstance().getTopFragment();
        if (topFragment instanceof EquipmentDetailFragment) {
            // An equipment detail screen already on top is refreshed in place rather than stacked
            // a second time.
            topFragment.initViews();
        } else {
            Bundle arguments = new Bundle();
            arguments.putSerializable("KEY_EQUIPMENT", equipmentToPair);
            EquipmentDetailFragment fragment = new EquipmentDetailFragment();
            fragment.setArguments(arguments);
            AppNavigator.getInstance().pushFragment(fragment);
        }
    }

    /**
     * Static so the openSettingsListener field can refer to it; it dismisses the dialog before
     * leaving for the system app-details screen.
     */
    private static void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        // The activity is started from the application context, not an activity, and Android needs
        // FLAG_ACTIVITY_NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    /**
     * Clears resultHandled so the next decoded code is handled, then resumes the camera preview.
     */
    private void startScanning() {
        resultHandled = false;
        barcodeView.resume();
        // The light sensor is used only while the scan area is visible and the user has not
        // toggled the torch by hand; in every other case the listener is removed.
        if (manualTorchOverride || scanContainer.getVisibility() != View.VISIBLE) {
            LightSensorManager.getInstance().unregisterListener(this);
        } else {
            LightSensorManager.getInstance().registerListener(this);
        }
    }

    /**
     * Paired with startScanning; it pauses the camera and removes the light listener, and onPause
     * and every accepted or refused scan call it.
     */
    private void stopScanning() {
        barcodeView.pause();
        LightSensorManager.getInstance().unregisterListener(this);
    }

    /**
     * Empty because all views are built and wired in onCreateView.
     */
    @Override
    public void initViews() {
    }

    /**
     * Called by the barcode view, which receives this fragment through setTorchListener in
     * onCreateView.
     */
    @Override
    public void onTorchOn() {
        torchOn = true;
        torchButton.setImageResource(R.drawable.qr_scan_torch_on);
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
        torchButton.setImageResource(R.drawable.qr_scan_torch_off);
    }

    @Override
    public void onLightChanged(float lux) {
        // Once the user has used the torch button, ambient light no longer changes the torch.
        if (manualTorchOverride) {
            return;
        }
        // Switch the torch automatically by ambient light unless the user toggled it.
        if (lux <= 45.0F) {
            // The two limits leave a gap: at 30 lux the torch turns on, at 500 lux it turns off,
            // and at 200 lux nothing changes, so readings near one limit do not flip the torch
            // back and forth.
            barcodeView.setTorchOn();
        } else if (lux >= 450.0F) {
            barcodeView.setTorchOff();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the torch sets the manual override for the rest of this fragment's life, then
        // flips the torch according to torchOn; the icon updates when the torch callback arrives.
        if (v.getId() == R.id.eq_scan_torch_btn) {
            manualTorchOverride = true;
            if (torchOn) {
                barcodeView.setTorchOff();
            } else {
                barcodeView.setTorchOn();
            }
        } else if (v.getId() == R.id.eq_scan_cancel_btn) {
            returnToHome();
        } else if (v.getId() == R.id.eq_scan_action_btn) {
            AppNavigator.getInstance().hideKeyboard();
            // A null tag means "try again" or "scan beacon": the card goes back to the hint text,
            // status, progress and button are hidden, and the camera restarts.
            if (v.getTag() == null) {
                beaconIconView.setImageResource(R.drawable.eq_ic_beacon);
                beaconNameView.setText(R.string.equipment_scan_hint_msg);
                statusView.setVisibility(View.GONE);
                actionProgressView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                startScanning();
            } else if (v.getTag() instanceof EtEquipment) {
                returnToHome();
                Bundle arguments = new Bundle();
                arguments.putSerializable("KEY_EQUIPMENT", (EtEquipment) v.getTag());
                EquipmentDetailFragment fragment = new EquipmentDetailFragment();
                fragment.setArguments(arguments);
                AppNavigator.getInstance().pushFragment(fragment);
            } else {
                // Any other tag is an EquipmentSummary set by the beacon lookup handler in
                // barcodeResult.
                EquipmentSummary scanResult = (EquipmentSummary) v.getTag();
                if (scanResult == null) {
                    beaconIconView.setImageResource(R.drawable.eq_ic_beacon);
                    beaconNameView.setText(R.string.equipment_scan_hint_msg);
                    statusView.setVisibility(View.GONE);
                    actionProgressView.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    startScanning();
                } else if (beaconResultMode) {
                    Bundle result = new Bundle();
                    result.putSerializable("SCAN_RESULT", scanResult);

                    getParentFragmentManager().setFragmentResult("SCAN_RESULT", result);

                    AppNavigator.getInstance().popFragment();
                } else if (Utils.isBlankString(scanResult.equipmentId) && equipmentToPair != null) {
                    actionButton.setVisibility(View.GONE);
                    actionProgressView.setVisibility(View.VISIBLE);
                    progressMessageView.setVisibility(View.VISIBLE);
                    progressMessageView.setText(R.string.please_wait);
                    // The pairing request sends the selected equipment's id and the scanned
                    // beacon's bleId; its handler treats what 0 as failure and 1 as success and
                    // ignores other codes.
                    CommunicationService.getInstance().addTask(new CreatePairingCommTask(equipmentToPair.getEquipmentId(), scanResult.bleId,
                            new CommunicationHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    switch (msg.what) {
                                        case 0: {
                                            // On failure the progress view is hidden, an error
                                            // naming both the equipment and the beacon's equipment
                                            // name is shown, and the button is reset with a null
                                            // tag so that tapping it scans again.
                                            actionProgressView.setVisibility(View.GONE);
                                            actionButton.setVisibility(View.VISIBLE);
                                            String title = String.format(BaseApplication.getAppContext().getString(R.string.equipment_scan_association_fail_title),
                                                    equipmentToPair.getName());
                                            String failMessage = String.format(BaseApplication.getAppContext().getString(R.string.equipment_scan_association_fail_msg),
                                                    equipmentToPair.getName(), scanResult.equipmentName);
                                            AppNavigator.getInstance().showMessage(title, failMessage, AppNavigator.MESSAGE_ERROR);
                                            actionButton.setTag(null);
                                            actionButton.setText(R.string.places_try_again);
                                            actionButton.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                        case 1: {
                                            // The local copy of the equipment takes on the
                                            // beacon's id, serial number and MAC address, so the
                                            // detail screen shows the new link without fetching it
                                            // again.
                                            equipmentToPair.setBleId(scanResult.bleId);
                                            equipmentToPair.setBleSerialNumber(scanResult.serialNumber);
                                            equipmentToPair.setMacAddress(scanResult.macAddress);
                                            // If the reply arrives while the fragment is not
                                            // resumed, navigation is deferred through
                                            // pendingDetailNavigation to onResume.
                                            if (!isResumed()) {
                                                pendingDetailNavigation = true;
                                            } else {
                                                pendingDetailNavigation = false;
                                                showEquipmentDetail();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }));
                } else if (!Utils.isBlankString(scanResult.equipmentId)) {
                    actionButton.setVisibility(View.GONE);
                    progressMessageView.setVisibility(View.GONE);
                    progressMessageView.setText(R.string.please_wait);
                    equipmentTask = new FetchEquipmentCommTask(scanResult.equipmentId,
                            new CommunicationHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // The progress view is hidden for either outcome before the
                                    // result is handled.
                                    actionProgressView.setVisibility(View.GONE);
                                    switch (msg.what) {
                                        case 0: {
                                            // On failure the error dialog's OK also leaves the
                                            // scanner, through returnToHome.
                                            AppNavigator.getInstance().showDialog(R.string.error, R.string.unexpected_error_msg, R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            returnToHome();
                                                        }
                                                    });
                                        }
                                        break;
                                        case 1: {
                                            // Reads the result from the task stored in the
                                            // equipmentTask field.
                                            EtEquipment equipment = equipmentTask.getEquipment();
                                            if (equipment != null) {
                                                // This path pops the scanner itself and then pushes
                                                // the detail screen, rather than going through
                                                // returnToHome.
                                                AppNavigator.getInstance().popFragment();
                                                Bundle arguments = new Bundle();
                                                arguments.putSerializable("KEY_EQUIPMENT", equipment);
                                                EquipmentDetailFragment fragment = new EquipmentDetailFragment();
                                                fragment.setArguments(arguments);
                                                AppNavigator.getInstance().pushFragment(fragment);
                                            } else {
                                                AppNavigator.getInstance().showDialog(R.string.error, R.string.unexpected_error_msg, R.string.ok,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                returnToHome();
                                                            }
                                                        });
                                            }
                                        }
                                        break;
                                    }
                                }
                            });

                    CommunicationService.getInstance().addTask(equipmentTask);
                } else {
                    // A beacon with no linked equipment and nothing selected to pair with: reset
                    // the card and scan again.
                    beaconIconView.setImageResource(R.drawable.eq_ic_beacon);
                    beaconNameView.setText(R.string.equipment_scan_hint_msg);
                    statusView.setVisibility(View.GONE);
                    actionProgressView.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    startScanning();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // The pairing target may be absent; it is then null and the current-equipment panel is
            // hidden in onCreateView.
            equipmentToPair = (EtEquipment) getArguments().getSerializable("KEY_EQUIPMENT_TO_PAIR");
            // getBoolean gives false when the key is missing, so normal mode is the default.
            beaconResultMode = getArguments().getBoolean("IS_BEACON_RESULT_MODE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equipment_scanner, container, false);

        scanContainer = view.findViewById(R.id.eq_scan_container);

        beaconIconView = (ImageView) view.findViewById(R.id.eq_scan_beacon_icon);
        beaconNameView = (TextView) view.findViewById(R.id.eq_scan_beacon_name);
        statusView = (TextViewWithCustomFont) view.findViewById(R.id.eq_scan_beacon_status);

        actionButton = (TextView) view.findViewById(R.id.eq_scan_action_btn);

        actionProgressView = view.findViewById(R.id.eq_scan_action_progress_view);
        progressMessageView = (TextViewWithCustomFont) view.findViewById(R.id.eq_scan_action_progress_msg);

        torchButton = (AppCompatImageView) view.findViewById(R.id.eq_scan_torch_btn);

        barcodeView = view.findViewById(R.id.qr_pair_scan_view);
        barcodeView.setTorchListener(this);

        // The framing rectangle is a square with a 250 dp side, converted to pixels for the view.
        int size = UiUtils.dpToPx(250);
        barcodeView.getBarcodeView().setFramingRectSize(new Size(size, size));
        // The scanner starts with the torch off; after that the light sensor or the torch button
        // switches it.
        barcodeView.setTorchOff();

        currentEquipmentContainer = view.findViewById(R.id.eq_scan_current_equipment_container);

        // The panel naming the equipment to pair shows only when a target was passed in; a scanned
        // pairing code can make it visible later.
        if (equipmentToPair == null) {
            currentEquipmentContainer.setVisibility(View.GONE);
        } else {
            TextView equipmentName = currentEquipmentContainer.findViewById(R.id.eq_scan_equipment_name);
            equipmentName.setText(equipmentToPair.getName());
        }

        // An empty Intent carries no extras, so the view starts with its default settings, which
        // the lines below then change.
        barcodeView.initializeFromIntent(new Intent());
        CameraSettings settings = barcodeView.getBarcodeView().getCameraSettings();
        settings.setAutoFocusEnabled(true);
        // The library's own auto-torch is turned off because the light sensor and the torch button
        // control the torch here.
        settings.setAutoTorchEnabled(false);

        // Only QR codes are decoded, so other barcode types in view are ignored.
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Continuous decoding calls barcodeResult for each code it reads while the camera runs;
        // stopping after one result is done by stopScanning in barcodeResult.
        barcodeView.decodeContinuous(this);

        // Needs the host activity, so it is created only once the view is built.
        progressDialog = new BeepManager(requireActivity());
        progressDialog.setBeepEnabled(true);
        progressDialog.setVibrateEnabled(true);

        torchButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        view.findViewById(R.id.eq_scan_cancel_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera and the light sensor whenever the screen leaves the foreground.
        stopScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pairing success that arrived in the background is acted on here: navigation runs after
        // a 100 ms delay on a Handler for the main thread, and the return skips the permission
        // checks and any scan restart.
        if (pendingDetailNavigation) {
            pendingDetailNavigation = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEquipmentDetail();
                }
            }, 100);
            return;
        }

        // With permission granted, scanning resumes only if no result is being shown; after an
        // accepted scan the camera stays paused until the action button restarts it.
        if (PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA) && !resultHandled) {
            startScanning();
        } else if (!PermissionUtils.isPermissionGranted(Manifest.permission.CAMERA)) {
            // Already asked and no rationale wanted means the user blocked the permission; the
            // dialog offers the system settings or, on cancel, leaves the scanner.
            if (cameraPermissionRequested && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                AppNavigator.getInstance().showConfirmDialog(R.string.permission_screen_denied_title, R.string.permission_camera_blocked,
                        R.string.ok, openSettingsListener, R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                returnToHome();
                            }
                        }, false);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // The user denied once before, so the reason is explained first and the request is
                // made again only when OK is tapped.
                AppNavigator.getInstance().showDialog(R.string.permission_screen_denied_title, R.string.permission_camera_explain,
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                            }
                        }, false);
            } else {
                // First visit: the flag is set before launching so later resumes can spot a
                // permanent denial.
                cameraPermissionRequested = true;
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        String scanResult = result.getText();
        FileLogger.error("EquipmentScanFragment", "Scan result is : " + scanResult);
        // A blank result is ignored and the camera keeps running, because stopScanning is not
        // called.
        if (Utils.isBlankString(scanResult)) {
            // Nothing to handle for an empty scan.
        } else {
            // In beacon result mode a pairing code is refused with an unknown-beacon warning;
            // scanning stops, but resultHandled stays false, so a later onResume restarts the
            // camera.
            if (beaconResultMode && scanResult.contains("fleet://equipment/pair/")) {
                AppNavigator.getInstance().showMessage(R.string.equipment_scan_unknown_beacon_title, R.string.equipment_scan_unknown_beacon_msg,
                        AppNavigator.MESSAGE_WARNING);
                stopScanning();
                actionProgressView.setVisibility(View.GONE);
                actionButton.setText(R.string.places_try_again);
                actionButton.setVisibility(View.VISIBLE);
                return;
            }

            // Marks the result as handled before pausing, so an onResume during the lookup does
            // not restart the camera.
            resultHandled = true;
            stopScanning();
            progressDialog.playBeepSoundAndVibrate();
            actionButton.setVisibility(View.GONE);
            actionProgressView.setVisibility(View.GONE);

            if (scanResult.contains("fleet://equipment/pair/")) {
                // Pairing codes carry the customer id and the equipment id after the prefix.
                scanResult = scanResult.replace("'", "");
                scanResult = scanResult.substring(23);
                String[] splitParts = scanResult.split("/");
                // Exactly two non-blank parts are required: "C1/E9/x" gives three parts and "C1/"
                // gives one, because split drops trailing empty strings, so both are refused as
                // invalid.
                if (splitParts.length != 2 || Utils.isBlankString(splitParts[0]) || Utils.isBlankString(splitParts[1])) {
                    AppNavigator.getInstance().showMessage(R.string.equipment_scan_invalid_qr_code, AppNavigator.MESSAGE_ERROR);
                    actionButton.setText(R.string.places_try_again);
                    actionButton.setVisibility(View.VISIBLE);

                } else if (!UserManager.getCustomerId("").equals(splitParts[0])) {
                    AppNavigator.getInstance().showMessage(R.string.equipment_scan_invalid_customer_qr_code, AppNavigator.MESSAGE_ERROR);
                    actionButton.setText(R.string.places_try_again);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.GONE);
                    actionProgressView.setVisibility(View.VISIBLE);
                    progressMessageView.setVisibility(View.VISIBLE);
                    progressMessageView.setText(R.string.equipment_scan_detecting);
                    // Looks up the equipment named in the code; its handler treats what 0 as
                    // failure and 1 as success.
                    equipmentTask = new FetchEquipmentCommTask(splitParts[1],
                            new CommunicationHandler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    actionProgressView.setVisibility(View.GONE);
                                    switch (msg.what) {
                                        case 0: {
                                            AppNavigator.getInstance().showMessage(R.string.unexpected_error_msg, AppNavigator.MESSAGE_ERROR);
                                            actionButton.setText(R.string.places_try_again);
                                            actionButton.setVisibility(View.VISIBLE);
                                        }
                                        break;
                                        case 1: {
                                            EtEquipment equipment = equipmentTask.getEquipment();
                                            if (equipment != null) {
                                                // Equipment was already selected and the code names
                                                // a different one, so the user is asked whether to
                                                // switch the pairing target to the scanned
                                                // equipment.
                                                if (equipmentToPair != null && !equipmentToPair.getEquipmentId().equals(equipment.getEquipmentId())) {
                                                    String mismatchMessage = String.format(BaseApplication.getAppContext().getString(R.string.equipment_scan_equipment_mismatch),
                                                            equipment.getName(), equipmentToPair.getName());
                                                    AppNavigator.getInstance().showConfirmDialog(BaseApplication.getAppContext().getString(R.string.confirm),
                                                            mismatchMessage,
                                                            BaseApplication.getInstance().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    // Yes: the scanned equipment becomes the pairing
                                                                    // target and its name is shown in the
                                                                    // current-equipment panel.
                                                                    equipmentToPair = equipment;
                                                                    TextView equipmentName = currentEquipmentContainer.findViewById(R.id.eq_scan_equipment_name);
                                                                    equipmentName.setText(equipmentToPair.getName());
                                                                    currentEquipmentContainer.setVisibility(View.VISIBLE);

                                                                    actionButton.setVisibility(View.VISIBLE);
                                                                    actionButton.setTag(null);

                                                                    // With beacon pairing enabled and no beacon on this
                                                                    // equipment yet, the button gets a null tag, which
                                                                    // in onClick restarts the camera to scan a beacon;
                                                                    // otherwise the equipment is put in the tag to open
                                                                    // its history.
                                                                    if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)
                                                                            && equipmentToPair.getBleId() == null) {
                                                                        actionButton.setText(R.string.equipment_scan_btn_scan_beacon);
                                                                    } else {
                                                                        actionButton.setTag(equipmentToPair);
                                                                        actionButton.setText(R.string.equipment_scan_btn_show_history);
                                                                    }
                                                                }
                                                            }, BaseApplication.getAppContext().getString(R.string.no),
                                                            new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                    // No: the original target is kept, and the button is
                                                                    // set up by the same beacon-or-history rule.
                                                                    actionButton.setTag(null);
                                                                    actionButton.setVisibility(View.VISIBLE);
                                                                    if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)
                                                                            && equipmentToPair.getBleId() == null) {
                                                                        actionButton.setText(R.string.equipment_scan_btn_scan_beacon);
                                                                    } else {
                                                                        actionButton.setTag(equipmentToPair);
                                                                        actionButton.setText(R.string.equipment_scan_btn_show_history);
                                                                    }
                                                                }
                                                            },
                                                            false);
                                                } else {
                                                    // With no target selected, or the same equipment
                                                    // scanned, the scanned equipment is taken on
                                                    // directly.
                                                    equipmentToPair = equipment;
                                                    TextView equipmentName = currentEquipmentContainer.findViewById(R.id.eq_scan_equipment_name);
                                                    equipmentName.setText(equipmentToPair.getName());
                                                    currentEquipmentContainer.setVisibility(View.VISIBLE);

                                                    actionButton.setVisibility(View.VISIBLE);
                                                    actionButton.setTag(null);

                                                    actionButton.setVisibility(View.VISIBLE);
                                                    if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)
                                                            && equipmentToPair.getBleId() == null) {
                                                        actionButton.setText(R.string.equipment_scan_btn_scan_beacon);
                                                    } else {
                                                        actionButton.setTag(equipmentToPair);
                                                        actionButton.setText(R.string.equipment_scan_btn_show_history);
                                                    }
                                                }
                                            } else {
                                                // A successful request that returns no equipment is
                                                // shown as an invalid-equipment error.
                                                AppNavigator.getInstance().showMessage(R.string.equipment_scan_invalid_equipment, AppNavigator.MESSAGE_ERROR);
                                                actionButton.setText(R.string.places_try_again);
                                                actionButton.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        break;
                                    }
                                }
                            });

                    CommunicationService.getInstance().addTask(equipmentTask);
                }

            } else {
                // Any text that is not a pairing code is treated as a beacon identifier and looked
                // up on the server.
                actionButton.setVisibility(View.GONE);
                actionProgressView.setVisibility(View.VISIBLE);
                progressMessageView.setText(R.string.equipment_scan_detecting);
                // A final copy, so the anonymous handler can show the scanned text as the beacon
                // name.
                final String scanResultFinal = scanResult;
                // The scanned text goes in as the second argument and the other lookup fields are
                // null; the handler treats what 0 as failure and 1 as success.
                beaconTask = new FetchBeaconCommTask(null, scanResultFinal, null, null,
                        new CommunicationHandler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 0: {
                                        actionProgressView.setVisibility(View.GONE);
                                        actionButton.setText(R.string.places_try_again);
                                        // On failure the tag is cleared so that "try again" scans
                                        // again.
                                        actionButton.setTag(null);
                                        actionButton.setVisibility(View.VISIBLE);
                                        AppNavigator.getInstance().showMessage(R.string.error, R.string.unexpected_error_msg, AppNavigator.MESSAGE_ERROR);
                                    }
                                    break;
                                    case 1: {
                                        actionButton.setVisibility(View.GONE);
                                        actionProgressView.setVisibility(View.GONE);
                                        // Only the first summary in the list is used; a null or
                                        // empty list is shown as an unknown beacon.
                                        List<EquipmentSummary> resultList = beaconTask.getBeaconList();
                                        if (resultList == null || resultList.isEmpty()) {
                                            AppNavigator.getInstance().showMessage(R.string.equipment_scan_unknown_beacon_title,
                                                    R.string.equipment_scan_unknown_beacon_msg, AppNavigator.MESSAGE_WARNING);
                                            actionButton.setText(R.string.places_try_again);
                                            actionButton.setVisibility(View.VISIBLE);
                                        } else {
                                            EquipmentSummary summary = resultList.get(0);

                                            // A blank equipmentId means the beacon is not linked
                                            // to any equipment.
                                            if (Utils.isBlankString(summary.equipmentId)) {
                                                beaconIconView.setImageResource(R.drawable.eq_ic_beacon);
                                                beaconNameView.setText(scanResultFinal);

                                                statusView.setText(R.string.equipment_scan_status_unassociated);
                                                statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sb_typing_indicator_dot, 0, 0, 0);
                                                statusView.setVisibility(View.VISIBLE);

                                                actionButton.setTag(null);
                                                actionButton.setVisibility(View.VISIBLE);
                                                // The button's tag decides what onClick does: in
                                                // result mode "done" returns this summary; with
                                                // beacon pairing enabled and a target selected,
                                                // "associate" runs the pairing request; otherwise a
                                                // warning is shown and the null tag makes "scan
                                                // again" restart the camera.
                                                if (beaconResultMode) {
                                                    actionButton.setTag(summary);
                                                    actionButton.setText(R.string.done);
                                                } else if (SettingsCache.getInstance().getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)
                                                        && equipmentToPair != null) {
                                                    actionButton.setTag(summary);
                                                    actionButton.setText(R.string.equipment_scan_btn_associate);
                                                } else {
                                                    AppNavigator.getInstance().showMessage(R.string.equipment_scan_equipment_not_selected_title, R.string.equipment_scan_equipment_not_selected_msg,
                                                            AppNavigator.MESSAGE_WARNING);
                                                    actionButton.setText(R.string.equipment_scan_btn_scan_again);
                                                }
                                            } else {
                                                // A beacon already linked to equipment is refused in
                                                // result mode, because only free beacons can be
                                                // handed back.
                                                if (beaconResultMode) {
                                                    AppNavigator.getInstance().showMessage(R.string.equipment_scan_association_already_paired_title,
                                                            R.string.equipment_scan_associated_error, AppNavigator.MESSAGE_ERROR);
                                                    actionButton.setText(R.string.places_try_again);
                                                    actionButton.setVisibility(View.VISIBLE);
                                                } else {
                                                    beaconIconView.setImageResource(R.drawable.et_equipment_ic);
                                                    beaconNameView.setText(summary.equipmentName);

                                                    statusView.setText(R.string.equipment_scan_status_associated);
                                                    statusView.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(BaseApplication.getAppContext(),
                                                            R.drawable.circular_dot_white_border), null, null, null);
                                                    statusView.setVisibility(View.VISIBLE);

                                                    actionButton.setVisibility(View.VISIBLE);
                                                    actionButton.setTag(null);

                                                    // While pairing with beacon pairing enabled, a
                                                    // beacon that is already linked is an error and the
                                                    // button keeps a null tag; otherwise the summary is
                                                    // put in the tag, and tapping it fetches and opens
                                                    // that equipment's detail.
                                                    if (equipmentToPair != null && SettingsCache.getInstance()
                                                            .getBoolean("EQUIPMENT_BLE_ASSOCIATE", false)) {
                                                        AppNavigator.getInstance().showMessage(BaseApplication.getAppContext().getString(R.string.equipment_scan_association_already_paired_title),
                                                                String.format(BaseApplication.getAppContext().getString(R.string.equipment_scan_association_already_paired_msg),
                                                                        equipmentToPair.getName()), AppNavigator.MESSAGE_ERROR);
                                                        actionButton.setText(R.string.places_try_again);
                                                    } else {
                                                        actionButton.setTag(summary);
                                                        actionButton.setText(R.string.equipment_scan_btn_show_history);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        });
                CommunicationService.getInstance().addTask(beaconTask);
            }
        }
    }

}
