/*
 * Scans a QR code with the camera, checks and Base64-decodes its text, and sends the result to
 * pair a vehicle. The screen switches between a scan pane, a progress pane and a result pane.
 * onCreateView sets up continuous QR-only decoding. onResume starts scanning when the camera
 * permission is held and otherwise runs the permission prompts, and onPause stops scanning.
 * barcodeResult pauses the camera, validates the text and enqueues VehiclePairCommTask; its
 * handler fills the result pane, whose button either returns to scanning or leaves. A light sensor
 * switches the torch until the user toggles it by hand, and closeScanner chooses the exit route
 * from initPostLaunch.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.AppNavigator;
import app.BaseApplication;




import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.pair.VehiclePairCommTask;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.LightSensorManager;
import com.evvivan.smartfleet.utility.UiUtils;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import androidx.activity.result.contract.ActivityResultContracts;
import android.util.Base64;



import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This class implements the QR pairing view.
 */
public class QRPairingFragment extends FleetBaseFragment implements BarcodeCallback, DecoratedBarcodeView.TorchListener,
        View.OnClickListener, ClassCallback, LightSensorManager.LightListener
{

    /**
     * Created once in loadData and reused each time the toolbar action is set again.
     */
    private TextView skipButton = null;
    /**
     * Read from the INIT_POST_LAUNCH argument in onCreate; false when there are no arguments. It
     * changes where closeScanner and the success button navigate.
     */
    private boolean initPostLaunch;

    private ImageView progressImage;
    private View progressContainer;
    private View scanContainer;
    private DecoratedBarcodeView barcodeView;
    private AppCompatImageView torchButton;
    private ImageView doneImage;
    private TextView doneMessage;
    private TextView doneHint;
    private TextView doneButton;
    private View doneContainer;
    /**
     * Updated only from the torch callbacks, so it follows the actual torch state rather than the
     * last request.
     */
    private boolean torchOn;
    private BeepManager beepManager;
    /**
     * Once true, it is never reset in this class. From then on, light readings are ignored and
     * resumeScanning no longer registers the sensor.
     */
    private boolean torchToggledByUser;
    /**
     * Distinguishes a first visit from a later return after a denied request, so the
     * blocked-permission dialog is only shown once a request has been made.
     */
    private boolean cameraPermissionRequested;

    private final DialogInterface.OnClickListener openSettingsListener = (di, i) -> openAppSettings(di, i);

    /**
     * Registered as a field initializer, because the Activity Result API needs registration before
     * the fragment is started. A denial does nothing here; the next onResume looks at the
     * permission again.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean isGranted)
                        {
                            handlePermissionResult(isGranted);
                        }

                        public void handlePermissionResult(Boolean isGranted)
                        {
                            if (isGranted) {
                                resumeScanning();
                            }
                        }
                    });

    /**
     * Closes the scanner screen as appropriate post init launch or otherwise.
     */
    private void closeScanner()
    {
        // Three exits: after launch, go to root and load the landing tile if it is not already
        // there; when PairingDashboard is on the back stack, go to root; otherwise pop only this
        // screen.
        if (initPostLaunch) {
            // Checked before popToRoot, which changes what is on the stack.
            boolean alreadyOnLanding = AppNavigator.getInstance().getLandingFragment() != null;
            AppNavigator.getInstance().popToRoot();
            if (!alreadyOnLanding) {
                TileManager.loadLandingTile();
            }
        } else if (AppNavigator.getInstance().isInBackStack(PairingDashboard.class.getName())) {
            AppNavigator.getInstance().popToRoot();
        } else {
            AppNavigator.getInstance().popFragment();
        }
    }

    private static void openAppSettings(DialogInterface di, int i)
    {
        di.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    /**
     * Pauses the QR Code scanning.
     */
    private void pauseScanning()
    {
        // Also unregisters the light listener, so the torch is not switched while the camera is
        // paused.
        barcodeView.pause();

        LightSensorManager.getInstance().unregisterListener(this);
    }

    /**
     * Resumes the QR Code scanning.
     */
    private void resumeScanning()
    {
        barcodeView.resume();

        // The sensor drives the torch only while automatic mode applies and the scan pane is
        // shown; in any other state the listener is removed.
        if (!torchToggledByUser && scanContainer.getVisibility() == View.VISIBLE) {
            LightSensorManager.getInstance().registerListener(this);
        } else {
            LightSensorManager.getInstance().unregisterListener(this);
        }
    }

    @Override
    public void initViews()
    {
        // Nothing required
    }

    @Override
    public void loadData()
    {
        if (getActivity() == null) {
            return;
        }

        // Built only on the first call. The text and the click action are applied again on every
        // call, because the result handler and retry call loadData again after the toolbar was
        // cleared.
        if (skipButton == null) {
            skipButton = new TextView(getActivity());
            skipButton.setAllCaps(true);
            skipButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            skipButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
            skipButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            skipButton.setTextColor(skipButton.getContext().getColor(R.color.color_accent_dark));
            skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        }

        // Runs later through the navigator's post, so the action view is set after this call
        // returns.
        AppNavigator.getInstance().post(new Runnable() {
            @Override
            public void run()
            {
                skipButton.setText(R.string.vehicle_selection_skip);
                AppNavigator.getInstance().setActionView(skipButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        closeScanner();
                    }
                });
            }
        });
    }

    @Override
    public String getFragmentName()
    {
        return QRPairingFragment.class.getSimpleName();
    }

    @Override
    public String getScreenName()
    {
        return "Pairing";
    }

    @Override
    public void onTorchOff()
    {

        torchOn = false;
        torchButton.setImageResource(R.drawable.qr_scan_torch_off);
    }

    /**
     * The class argument is not used. The method is also called directly with null after each
     * pairing attempt, to check the pairing settings again.
     */
    @Override
    public void onClass(Class clazz)
    {
        // If pairing is disabled force close.
        if (!AppUtils.isVehiclePairingEnabled()) {
            closeScanner();
        } else if (AppUtils.getPairingType() == 7) {
            // ignore, this is expected
        } else {
            closeScanner();
            AppUtils.launchPairingScreen(false);
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result)
    {
        FileLogger.error("QRPairingFragment", "Scan result is : " + result.getText());

        String qrCode = result.getText();

        // Continuous decoding keeps calling back while scanning, so the camera is paused before
        // validation; every rejection below resumes it.
        pauseScanning();

        // Validate the QR code
        if (AppUtils.isBlankString(qrCode) || !qrCode.startsWith("SMSTO:") || !qrCode.contains(":Pair ")) {
            resumeScanning();
            AppNavigator.getInstance().showSnackbar(R.string.qr_pair_unknown_barcode, AppNavigator.STYLE_ERROR, 800);
            return;
        }

        String[] bits = qrCode.split(":Pair ");

        // Text with ":Pair " twice gives 3 parts and is rejected. Text ending in ":Pair " gives 1
        // part, because split drops trailing empty strings.
        if (bits.length != 2) {
            resumeScanning();
            AppNavigator.getInstance().showSnackbar(R.string.qr_pair_unknown_barcode, AppNavigator.STYLE_ERROR, 800);
            return;
        }

        String data = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input. The catch leaves
            // data null, so the blank check below rejects it. The bytes are turned into a string
            // with the platform default charset.
            data = new String(Base64.decode(bits[1], Base64.DEFAULT));
        } catch (Exception e) {
            // Nothing to do.
        }

        if (AppUtils.isBlankString(data)) {
            resumeScanning();
            AppNavigator.getInstance().showSnackbar(R.string.qr_pair_unknown_barcode, AppNavigator.STYLE_ERROR, 800);
            return;
        }

        beepManager.playBeepSoundAndVibrate();

        // From here on the code value is accepted: the scan pane is hidden, and the progress pane
        // makes isFullScreen return true.
        scanContainer.setVisibility(View.GONE);
        progressContainer.setVisibility(View.VISIBLE);

        if (AppNavigator.getInstance().getToolbar() != null) {
            // The toolbar and its skip action are removed while the request runs; the response
            // handler restores both.
            AppNavigator.getInstance().clearActionView();
            AppNavigator.getInstance().hideToolbar();
        }

        // Shows the decoded camera frame, with the detected result points drawn on it, as a still
        // image.
        progressImage.setImageBitmap(result.getBitmapWithResultPoints(0xFF00FF00));

        CommunicationService.getInstance().enqueue(new VehiclePairCommTask(false, data.trim(),
                new CommunicationHandler() {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        // Responses that arrive after the fragment has left its activity are
                        // ignored, so no detached views are touched.
                        if (getActivity() == null || isDetached()) {
                            return;
                        }

                        progressContainer.setVisibility(View.GONE);
                        doneContainer.setVisibility(View.VISIBLE);

                        if (AppNavigator.getInstance().getToolbar() != null) {
                            QRPairingFragment.this.loadData();
                            AppNavigator.getInstance().showToolbar();
                        }

                        switch (msg.what) {
                            case 0:
                                // A blank error text falls back to the generic message, which is
                                // then inserted into the failure template.
                                String error = CommunicationHandler.getErrorMessage(msg);
                                if (AppUtils.isBlankString(error)) {
                                    error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                                }

                                error = String.format(Locale.US,
                                        BaseApplication.getAppContext().getString(R.string.qr_pair_fail_msg),
                                        error);

                                doneMessage.setText(error);
                                doneHint.setText(R.string.qr_pair_fail_hint);
                                doneHint.setTextColor(Color.parseColor("#C45131"));
                                doneImage.setImageResource(R.drawable.ic_error_large);
                                doneButton.setText(R.string.retry);
                                // A null tag tells onClick to retry scanning; the non-null tag set
                                // on success tells it to leave the screen.
                                doneButton.setTag(null);
                                break;
                            case 1:
                                String vehicleName = String.format(Locale.US,
                                        BaseApplication.getAppContext().getString(R.string.qr_pair_done_msg),
                                        UserManager.getCurrentUser().getPairedVehicleName());
                                doneMessage.setText(vehicleName);
                                doneHint.setText(R.string.qr_pair_done_hint);
                                doneHint.setTextColor(Color.parseColor("#53A646"));
                                doneImage.setImageResource(R.drawable.ic_tick_large);
                                doneButton.setText(R.string.done);
                                doneButton.setTag("SUCCESS");
                                break;

                        }

                        // Checks the pairing configuration again after the attempt, which may
                        // close this screen as described in onClass.
                        onClass(null);
                    }
                }));
    }

    @Override
    public void onTorchOn()
    {
        torchOn = true;
        torchButton.setImageResource(R.drawable.qr_scan_torch_on);
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> list)
    {
        BarcodeCallback.super.possibleResultPoints(list);
    }

    @Override
    public void onLightChanged(float lux)
    {
        if (torchToggledByUser) {
            return;
        }

        // The gap between the thresholds prevents flicker: 30 lux turns the torch on, 200 lux
        // leaves it as it is, and 500 lux turns it off.
        if (lux <= 45.0f) {
            barcodeView.setTorchOn();
        } else if (lux >= 450.0f) {
            barcodeView.setTorchOff();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.qr_pair_torch_btn) {
            // Switches to manual mode. The sensor stays registered until the next resumeScanning,
            // but onLightChanged returns early from now on.
            torchToggledByUser = true;
            if (torchOn) {
                barcodeView.setTorchOff();
            } else {
                barcodeView.setTorchOn();
            }
        } else if (v.getId() == R.id.qr_pair_scan_cancel) {
            closeScanner();
        } else if (v.getId() == R.id.qr_pair_manual_override) {
            // Outside the post-launch flow this screen is popped so that manual selection replaces
            // it; in that flow it stays beneath.
            if (!initPostLaunch) {
                AppNavigator.getInstance().popFragment();
            }

            AppNavigator.getInstance().pushFragment(new VehicleSelectionFragment(initPostLaunch));
        } else if (v.getId() == R.id.qr_pair_done_action_btn) {
            // Retry: back to the scan pane, the camera resumes, and the toolbar with its skip
            // action is restored.
            if (v.getTag() == null) {
                doneContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
                scanContainer.setVisibility(View.VISIBLE);

                resumeScanning();

                if (AppNavigator.getInstance().getToolbar() != null) {
                    QRPairingFragment.this.loadData();
                    AppNavigator.getInstance().showToolbar();
                }
            } else {
                // Success: the landing check is done before popToRoot, like in closeScanner, and
                // the tile loads only in the post-launch flow.
                boolean alreadyOnLanding = AppNavigator.getInstance().getLandingFragment() != null;
                AppNavigator.getInstance().popToRoot();
                if (initPostLaunch && !alreadyOnLanding) {
                    TileManager.loadLandingTile();
                }
            }
        }
    }

    @Nullable
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            initPostLaunch = getArguments().getBoolean("INIT_POST_LAUNCH", false);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_pairing_qr, container, false);
        scanContainer = v.findViewById(R.id.qr_pair_scan_container);
        torchButton = v.findViewById(R.id.qr_pair_torch_btn);
        TextView cancel = v.findViewById(R.id.qr_pair_scan_cancel);
        cancel.setPaintFlags(cancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        barcodeView = v.findViewById(R.id.qr_pair_scan_view);
        barcodeView.setTorchListener(this);
        // The framing rectangle is a square 250 dp on each side, converted to pixels for this
        // screen.
        int size = UiUtils.dpToPx(250);
        barcodeView.getBarcodeView().setFramingRectSize(new Size(size, size));
        barcodeView.setTorchOff();
        progressContainer = v.findViewById(R.id.qr_pair_progress_container);
        progressImage = v.findViewById(R.id.qr_pair_progress_image);
        doneContainer = v.findViewById(R.id.qr_pair_done_container);
        doneImage = v.findViewById(R.id.qr_pair_done_image);
        doneHint = v.findViewById(R.id.qr_pair_done_msg_hint);
        doneMessage = v.findViewById(R.id.qr_pair_done_msg);
        doneButton = v.findViewById(R.id.qr_pair_done_action_btn);
        // An empty intent carries no scan options, so the view starts from its default settings
        // before the settings below change them.
        barcodeView.initializeFromIntent(new Intent());

        CameraSettings settings = barcodeView.getBarcodeView().getCameraSettings();
        settings.setAutoFocusEnabled(true);
        settings.setContinuousFocusEnabled(false);

        // Limiting decoding to QR codes means barcodeResult only ever sees QR text.
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Continuous mode delivers every decoded frame to barcodeResult until the view is paused.
        barcodeView.decodeContinuous(this);

        beepManager = new BeepManager(getActivity());
        beepManager.setBeepEnabled(true);
        beepManager.setVibrateEnabled(true);
        torchButton.setOnClickListener(this);
        v.findViewById(R.id.qr_pair_manual_override).setOnClickListener(this);
        cancel.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        pauseScanning();
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            // Scanning restarts only when the scan pane is visible, so coming back during progress
            // or on the result pane does not start the camera.
            if (scanContainer.getVisibility() == View.VISIBLE) {
                resumeScanning();
            }
        } else if (cameraPermissionRequested
                && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AppNavigator.getInstance().showTwoButtonDialog(
                    R.string.permission_screen_denied_title,
                    R.string.permission_camera_blocked,
                    R.string.ok,
                    openSettingsListener,
                    R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i)
                        {
                            di.dismiss();
                            closeScanner();
                        }
                    }, false);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            AppNavigator.getInstance().showOneButtonDialog(R.string.permission_screen_denied_title,
                    R.string.permission_camera_explain, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            permissionLauncher.launch(Manifest.permission.CAMERA);
                        }
                    }, false);
        } else {
            // First visit: the flag is recorded before the prompt, so the blocked case can be
            // recognised on a later resume.
            cameraPermissionRequested = true;
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
        // Registered on every resume, whichever permission branch ran; onPause removes it.
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public boolean isFullScreen()
    {
        // True only while the progress pane is visible, which is while the toolbar is hidden for a
        // request.
        return progressContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.pairing_dashboard_title);
    }

    @Override
    public void onReturnedToForeground()
    {
        AppNavigator.getInstance().showSnackbar(R.string.qr_pair_err_back_press, AppNavigator.STYLE_ERROR, 2000);
    }
}
