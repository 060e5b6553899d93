/*
 * Runs a full-screen camera scanner that returns the first non-blank barcode text to its caller.
 * onCreate reads ScanOptions from the intent, sizes the scan frame and sets up continuous
 * decoding. onResume starts the camera only once the camera permission is granted, and onPause
 * stops it. The torch is switched by ambient light through LightSensorManager until the user taps
 * the torch button, after which only taps change it. A decoded value ends the activity with
 * RESULT_OK, while back, cancel, a blocked permission or the screen being stopped end it with
 * RESULT_FIRST_USER.
 */
package com.evvivan.smartfleet.ui.widget.scanner;

import androidx.activity.result.contract.ActivityResultContracts;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;

import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;

import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.LightSensorManager;
import com.evvivan.smartfleet.utility.UiUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Full-screen barcode scanner built on the zxing camera preview, configured through {@link ScanOptions}.
 */
public class BarcodeScannerActivity extends ComponentActivity implements BarcodeCallback, View.OnClickListener, DecoratedBarcodeView.TorchListener,
        LightSensorManager.LightListener {

    /**
     * Set only just before the first direct permission request. It separates "never asked" from
     * "denied with don't-ask-again", because shouldShowRequestPermissionRationale is false in both
     * cases.
     */
    private boolean cameraPermissionRequested;

    /**
     * Positive action of the blocked-permission dialog shown from onResume.
     */
    private final DialogInterface.OnClickListener settingsClickListener = BarcodeScannerActivity::openAppSettings;
    /**
     * Registered in a field initialiser because the launcher must exist before the activity is
     * started. A grant starts scanning, and a denial does nothing here.
     */
    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean result) {
                    if (result) {
                        resumeScanning();
                    }
                }
            });


    /**
     * Immersive flags that are applied in onCreate and applied again whenever the system bars come
     * back.
     */
    private int systemUiFlags;

    private BeepManager beepManager;

    private DecoratedBarcodeView barcodeView;
    private ImageView torchButton;

    private ScanOptions scanOptions;
    /**
     * Follows the state reported through the TorchListener callbacks, not the clicks, so it holds
     * what the camera actually did.
     */
    private boolean torchOn;
    /**
     * Set to true on the first tap of the torch button and never cleared here. From then on, light
     * readings are ignored and the sensor listener is no longer registered.
     */
    private boolean torchManuallyToggled;
    private View decorView;
    private BottomSheetDialog helpDialog;

    /**
     * Uses the system resources, so the values are the display's pixel size rather than this
     * window's.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Starts settings from the application context, which is not an activity, so
     * FLAG_ACTIVITY_NEW_TASK is required.
     */
    private static void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", BaseApplication.getInstance().getServerUrl(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    /**
     * Unregisters the light listener along with stopping the camera, so the torch is not switched
     * while the preview is paused.
     */
    private void pauseScanning() {
        barcodeView.pause();
        LightSensorManager.getInstance().unregisterListener(this);
    }

    /**
     * The light listener is attached only while the user has not taken manual control of the
     * torch.
     */
    private void resumeScanning() {
        barcodeView.resume();
        if (!torchManuallyToggled) {
            LightSensorManager.getInstance().registerListener(this);
        } else {
            LightSensorManager.getInstance().unregisterListener(this);
        }
    }

    /**
     * design_bottom_sheet is the Material dialog's sheet container, and it exists only after the
     * dialog is shown. The sheet is made transparent with 4dp side margins and left collapsed,
     * draggable and hideable.
     */
    private void expandBottomSheet(final BottomSheetDialog dialog) {
        FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet == null) {
            return;
        }
        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.MarginLayoutParams lp = ((CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams());
        lp.setMargins(UiUtils.dpToPx(4), 0, UiUtils.dpToPx(4), 0);
        bottomSheet.setLayoutParams(lp);

        com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED);
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(false);
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setHideable(true);
        com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet).setDraggable(true);
    }

    private void showHelpDialog() {
        // Dismisses any earlier help sheet first, so only one is open at a time.
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
        helpDialog = new BottomSheetDialog(BarcodeScannerActivity.this);
        View helpView = LayoutInflater
                .from(helpDialog.getContext())
                .inflate(R.layout.barcode_scanner_help_layout, null);

        FrameLayout parentView = (FrameLayout) helpView.findViewById(R.id.scan_help_view_container);

        // Inflated with attachToRoot false and then added by hand, so it gets the container's
        // layout params without being attached twice.
        View view = LayoutInflater.from(helpDialog.getContext()).inflate(scanOptions.getHelpLayoutRes(), parentView, false);

        parentView.addView(view);
        helpDialog.setContentView(helpView);
        helpDialog.setCancelable(true);
        helpDialog.setCanceledOnTouchOutside(true);
        // Styling waits for onShow because the sheet view does not exist before the dialog is
        // shown.
        helpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                expandBottomSheet((BottomSheetDialog) dialog);
            }
        });
        helpDialog.show();
    }

    @Override
    public void onTorchOff() {
        torchOn = false;
        torchButton.setImageResource(R.drawable.qr_scan_torch_off);
    }

    /**
     * A non-blank result pauses scanning, is returned with RESULT_OK and ends the activity; a
     * blank one is ignored and scanning continues.
     */
    @Override
    public void barcodeResult(BarcodeResult result) {
        String resultString = result.getText();
        if (!AppUtils.isBlankString(resultString)) {
            // Pausing first stops further decodes from arriving while the activity finishes.
            pauseScanning();
            if (scanOptions.isBeepEnabled()) {
                beepManager.playBeepSoundAndVibrate();
            }
            Intent data = new Intent();
            data.putExtra("com.evvivan.barcode.scanner.BARCODE_RESULT", resultString);

            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onTorchOn() {
        torchOn = true;
        torchButton.setImageResource(R.drawable.qr_scan_torch_on);
    }

    /**
     * Hysteresis with two thresholds. At 45 lux or below the torch turns on, at 450 or above it
     * turns off, and a reading such as 200 leaves it as it is, which prevents flicker near a
     * single threshold.
     */
    @Override
    public void onLightChanged(float lux) {
        if (torchManuallyToggled) {
            return;
        }

        if (lux <= 45f) {
            barcodeView.setTorchOn();
        } else if (lux >= 450f) {
            barcodeView.setTorchOff();
        }
    }


    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER is the "no barcode" result that every exit path without a scan uses.
        setResult(RESULT_FIRST_USER);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.barcode_scanner_torch_btn) {
            torchManuallyToggled = true;
            // Only sends the request. torchOn and the icon change once the library calls onTorchOn
            // or onTorchOff.
            if (torchOn) {
                barcodeView.setTorchOff();
            } else {
                barcodeView.setTorchOn();
            }
        } else if (v.getId() == R.id.barcode_scanner_cancel_btn) {
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (v.getId() == R.id.barcode_scanner_hint_container) {
            showHelpDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no extras at all, default ScanOptions are used.
        if (getIntent().getExtras() != null) {
            scanOptions = (ScanOptions) getIntent().getExtras().getSerializable("com.evvivan.barcode.scanner.SCAN_OPTIONS");
        } else {
            scanOptions = new ScanOptions();
        }

        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the bars reappear, the fullscreen bit is cleared in visibility, and the
                // immersive flags are applied again.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(systemUiFlags);
                }
            }
        });
        setContentView(R.layout.activity_barcode_scanner);
        barcodeView = findViewById(R.id.barcode_scanner_view);
        torchButton = findViewById(R.id.barcode_scanner_torch_btn);

        View frameBorder = findViewById(R.id.barcode_scanner_cam_frame_border);

        barcodeView.setTorchListener(this);
        // Starts with the torch off, and the resulting onTorchOff sets the matching icon.
        barcodeView.setTorchOff();

        ((TextView) findViewById(R.id.barcode_scanner_title)).setText(scanOptions.getTitle());
        ((TextView) findViewById(R.id.barcode_scanner_subtitle)).setText(scanOptions.getSubtitle());

        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        // Three quarters of the screen width, for example 810 px on a 1080 px wide screen, which
        // is used for both sides of a square frame.
        int width = screenWidth * 3 / 4;

        if (scanOptions.isSquareFrame()) {
            //square
            barcodeView.getBarcodeView().setFramingRectSize(new Size(width, width));
            // The border view is 15dp larger than the framing rect so that it draws around it.
            frameBorder.getLayoutParams().width = width + UiUtils.dpToPx(15);
            frameBorder.getLayoutParams().height = width + UiUtils.dpToPx(15);
        } else {
            //rectangle
            width = UiUtils.dpToPx(300);
            // A 300dp-wide rectangle is kept only if it plus its 15dp border fits in three
            // quarters of the screen. For example, if 300dp were 900 px and 15dp were 45 px, 945 >
            // 810 on a 1080 px screen, so the width becomes 810.
            if (width + UiUtils.dpToPx(15) > screenWidth * 3 / 4) {
                width = screenWidth * 3 / 4;
            }
            barcodeView.getBarcodeView().setFramingRectSize(new Size(width, UiUtils.dpToPx(120)));
            frameBorder.getLayoutParams().width = width + UiUtils.dpToPx(15);
            frameBorder.getLayoutParams().height = UiUtils.dpToPx(135);
        }

        // An empty intent carries no scan settings, so the library's defaults apply before the
        // settings below change them.
        barcodeView.initializeFromIntent(new Intent());

        CameraSettings cameraSettings = barcodeView.getBarcodeView().getCameraSettings();
        cameraSettings.setAutoFocusEnabled(true);
        // Library auto-torch is off because onLightChanged controls the torch.
        cameraSettings.setAutoTorchEnabled(false);
        // Without formats, the decoder factory set up by the library stays in place.
        if (scanOptions.getBarcodeFormats() != null) {
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(scanOptions.getBarcodeFormats()));
        }

        // Continuous mode keeps calling barcodeResult until the view is paused, which is why blank
        // results can simply be skipped.
        barcodeView.decodeContinuous(this);

        beepManager = new BeepManager(this);
        // The manager is always enabled; scanOptions.isBeepEnabled decides in barcodeResult
        // whether it is used.
        beepManager.setBeepEnabled(true);
        beepManager.setVibrateEnabled(true);

        torchButton.setOnClickListener(this);
        findViewById(R.id.barcode_scanner_cancel_btn).setOnClickListener(this);

        if (!scanOptions.isTorchEnabled()) {
            torchButton.setVisibility(View.GONE);
        }

        View hintContainer = findViewById(R.id.barcode_scanner_hint_container);

        // A blank hint hides the container and leaves it without a click listener, so the help
        // sheet can only open when a hint is shown.
        if (AppUtils.isBlankString(scanOptions.getHintText())) {
            hintContainer.setVisibility(View.GONE);
        } else {
            hintContainer.setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.barcode_scanner_hint_icon)).setImageResource(scanOptions.getHintIcon());
            TextView hintText = (TextView) findViewById(R.id.barcode_scanner_hint_text);
            hintText.setText(scanOptions.getHintText());
            hintText.setPaintFlags(hintText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            hintContainer.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses an open help sheet so its window does not outlive the activity.
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including while the permission prompt is in front.
        pauseScanning();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With permission, scanning resumes. After a permanent denial, a dialog offers settings or
        // closes the scanner. After an ordinary denial, an explanation is shown before asking
        // again. On the first visit, the permission is asked for directly.
        if (PermissionUtils.hasPermission(Manifest.permission.CAMERA)) {
            resumeScanning();
        } else if (cameraPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(BarcodeScannerActivity.this, Manifest.permission.CAMERA)) {
            AppNavigator.getInstance().showConfirmationDialog(R.string.permission_screen_denied_title,
                    R.string.permission_camera_blocked,
                    R.string.ok, settingsClickListener, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(RESULT_FIRST_USER);
                            finish();
                        }
                    }, false);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(BarcodeScannerActivity.this, Manifest.permission.CAMERA)) {
            AppNavigator.getInstance().showInfoDialog(R.string.permission_screen_denied_title,
                    R.string.permission_camera_explain, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                        }
                    }, false);
        } else {
            cameraPermissionRequested = true;
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen without finishing, for example by going home, closes the scanner with
        // the no-barcode result.
        if (!isFinishing() && !isDestroyed()) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
