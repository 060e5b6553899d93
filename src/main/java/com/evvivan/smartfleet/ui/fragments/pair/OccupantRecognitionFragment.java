/*
 * Runs a Bluetooth pairing screen that scans for a vehicle device, connects to the first
 * acceptable result, and then leaves the screen. onResume checks location and, on newer Android,
 * Bluetooth permissions, then refreshBluetoothState waits for location to be enabled, registers
 * this fragment as a device and communication listener, and picks a UI state from the
 * BluetoothManager connection state. onPause undoes those registrations. Callbacks from the
 * Bluetooth manager move the UI between off, turning-on, scanning, device-found, connected and
 * error states. The shared flag dismissAllowed is cleared while pairing is in progress and makes
 * isFullScreen return true, and leaveScreen picks its exit path from postLaunch.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import app.BaseApplication;
import app.AppDialog;
import app.AppNavigator;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;
import app.telematics2.ConnectionState;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.DeviceListener;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.CurrentPairingCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.DevicePairCommTask;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.settings.ContactUsFragment;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.ui.widget.RippleBackground;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.ContactUsTopic;
import com.evvivan.smartfleet.utility.DeviceVendor;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * One object serves as the checked-change, click, communication-class, GPS and device listener, so
 * every registration and removal passes this instance.
 */
public class OccupantRecognitionFragment extends FleetBaseFragment implements DeviceListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener, ClassCallback, GpsListener {

    /**
     * Used as both the log tag and the value returned by getScreenName.
     */
    private final String tag = "OccupantRecognitionFragment";
    /**
     * Created lazily by loadData and then reused, so its text can switch between skip and done
     * without rebuilding the toolbar view.
     */
    private TextView skipButton = null;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView backgroundIcon;
    private ImageView foregroundIcon;
    /**
     * Set once a connection to a scanned device begins, so later scan results are ignored until
     * the scanning UI is shown again and resets it.
     */
    private boolean deviceFound = false;
    private View buttonsLayout;
    private View manualOverrideButton;
    /**
     * isFullScreen returns the inverse of this flag. It is cleared while scanning or connecting
     * and set again on errors, resets, a finished timer or a successful connection.
     */
    private boolean dismissAllowed = true;
    /**
     * Records whether the radio was off at the last pause or resume, which lets
     * refreshBluetoothState start a new scan even after an error was already shown.
     */
    private boolean btWasOffOnPause;
    /**
     * Keeps the post-launch dismiss timer to a single start per fragment instance, even across
     * several resumes.
     */
    private boolean timerStarted = false;
    private SwitchCompat btToggle;
    private RippleBackground rippleView;
    /**
     * Set after the first automatic scan so that later refreshes show the connection error instead
     * of scanning again.
     */
    private boolean connectionErrorShown;
    private CountDownTimer dismissTimer;
    private View dismissTimerView;
    private TextView timerText;
    /**
     * Kept so the manual override dialog can be dismissed on pause, on view destruction, when
     * scanning restarts, or before a new one is built.
     */
    private AppDialog overrideDialog;
    private Animation rotateAnimation;
    /**
     * Read from the INIT_POST_LAUNCH argument or set by isSameContent. It enables the dismiss
     * timer and makes leaveScreen finish the current screen instead of going back.
     */
    private boolean postLaunch;
    /**
     * Cleared on each resume so only the first location fix after it triggers a refresh.
     */
    private boolean locationReceived;

    /**
     * Keeps the radio in step with the switch. If disableBluetooth returns false, the switch is
     * set back to checked, which calls this listener again with isChecked true; the radio is still
     * on then, so nothing further is requested.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) { // turning off
            btToggle.setEnabled(true);
            if (BluetoothManager.getInstance(getActivity()).isBluetoothEnabled()) {
                // Runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions exist only above
                // Android 11, so older releases skip this check.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                    !PermissionUtils.checkPermissions(AppNavigator.getInstance().getActivity(),
                                                                        0,
                                                                        R.string.permission_bluetooth_explain,
                                                                        R.string.permission_bluetooth_blocked,
                                                                        Manifest.permission.BLUETOOTH_CONNECT,
                                                                        Manifest.permission.BLUETOOTH_SCAN)) {
                    FileLogger.error(tag, "Bluetooth Permission is missing. Not disabling.");
                } else {
                    if (!BluetoothManager.getInstance(getActivity()).disableBluetooth()) {
                        btToggle.setChecked(true);
                    }
                }
            }
        } else {
            // On Android 13 and later the switch stays disabled after a turn-on request until
            // setBluetoothToggle enables it again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                btToggle.setEnabled(false);
            }
            if (!BluetoothManager.getInstance(getActivity()).isBluetoothEnabled()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                    !PermissionUtils.checkPermissions(AppNavigator.getInstance().getActivity(),
                                                                        0,
                                                                        R.string.permission_bluetooth_explain,
                                                                        R.string.permission_bluetooth_blocked,
                                                                        Manifest.permission.BLUETOOTH_CONNECT,
                                                                        Manifest.permission.BLUETOOTH_SCAN)) {
                    FileLogger.error(tag, "Bluetooth Permission is missing. Not enabling");
                    // Unchecks the switch on the UI thread. That re-enters this listener with
                    // isChecked false, and because the radio is off, no disable call follows.
                    setBluetoothToggle(false);
                } else {
                    BluetoothUtils.requestBluetoothEnable();
                }
            }
        }
    }


    /**
     * Maps a radio state code to the UI. The retry and help buttons are hidden first in every
     * case, including codes outside zero to three.
     */
    @Override
    public void onError(int newState) {
        FileLogger.debug(tag, "onBluetoothStateChanged, New State : " + newState);
        buttonsLayout.setVisibility(View.GONE);
        // 0: off, 1: turning off, 2: turning on, 3: on
        switch (newState) {
        case 0:
            // resetPairingUi sets dismissAllowed and restores the skip toolbar action, so the user
            // can leave while the radio is off.
            resetPairingUi();
            setBluetoothToggle(false);
            backgroundIcon.clearAnimation();
            rippleView.stopRippleAnimation();
            titleText.setText(R.string.driver_id_bt_off_title);
            subtitleText.setText(R.string.driver_id_bt_off_subtitle);
            break;

        case 1:
            setBluetoothToggle(false);
            resetPairingUi();
            backgroundIcon.clearAnimation();
            rippleView.stopRippleAnimation();
            titleText.setText(R.string.driver_id_bt_off_title);
            subtitleText.setText(R.string.driver_id_bt_off_subtitle);
            // Unlike the off case, the switch is left disabled while the radio is still turning
            // off.
            btToggle.setEnabled(false);
            break;

        case 3:
            setBluetoothToggle(true);
            foregroundIcon.setImageResource(R.drawable.driver_id_bt_fg_enable);
            // Once the radio is on, a new scan starts right away without waiting for the user to
            // retry.
            BluetoothUtils.startScan(null, false);
            break;

        case 2:
            setBluetoothToggle(true);
            foregroundIcon.setImageResource(R.drawable.driver_id_bt_fg_enable);
            titleText.setText(R.string.driver_id_bt_turning_on_title);
            subtitleText.setText("");
            btToggle.setEnabled(false);
            break;
        }
    }

    /**
     * Does nothing without an activity. Every resetPairingUi call runs this again, which sets the
     * toolbar text back to skip and replaces a done label.
     */
    @Override
    public void loadData() {
        if (getActivity() == null) {
            return;
        }

        if (skipButton == null) {
            skipButton = new TextView(getActivity());
            skipButton.setAllCaps(true);
            skipButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            skipButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
            skipButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            skipButton.setTextColor(skipButton.getContext().getColor(R.color.color_accent_dark));
            skipButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        }

        // The toolbar action is attached on the UI thread, so this method may be called from any
        // thread once the button exists.
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                skipButton.setText(R.string.vehicle_selection_skip);
                AppNavigator.getInstance().setToolbarAction(skipButton, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        leaveScreen();
                    }
                });
            }
        });
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.vehicle_selection_title);
    }

    /**
     * Any code other than minus three shows the generic scan error with retry buttons. Minus three
     * instead restarts the ripple and calls abortPairing, which keeps the screen full-screen.
     */
    @Override
    public void onStatusChanged(int scanError) {
        FileLogger.debug(tag, "onScanError, Scan Error : " + scanError);

        if (scanError != -3) {
            showErrorResource(R.string.driver_id_error_type_scan);
        } else {
            rippleView.startRippleAnimation();
            abortPairing();
        }
    }

    /**
     * Accepts at most one device per scan cycle. It returns early when a connection has already
     * started here, or when the manager state is CONNECTING or any state declared after it in
     * ConnectionState.
     */
    @Override
    public void onPidsSupported( HashSet supportedPids) {
        if (deviceFound) {
            return;
        } else if (BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2().ordinal() >= ConnectionState.CONNECTING.ordinal()) {
            FileLogger.debug(tag, "onScanFinished while we are either connected to connecting.");
            return;
        }

        // The passed set is filtered in place. Null entries are dropped, as are Danlaw or
        // Priratia devices whose vendor is not in the supported list. A null set skips filtering
        // and is reported as "no device found".
        if (supportedPids != null) {
            List<DeviceVendor> acceptableVendors = BluetoothUtils.getSupportedVendors();
            Iterator<BTDevice> iterator = supportedPids.iterator();
            // remove any devices not in the supported list
            while (iterator.hasNext()) {
                BTDevice btDevice = iterator.next();
                if (btDevice == null || (btDevice.isDanlaw() && !acceptableVendors.contains(DeviceVendor.DANLAW)) ||
                    (btDevice.isPriratia() && !acceptableVendors.contains(DeviceVendor.PRIRATIA))) {
                    iterator.remove();
                }
            }
        }

        // A final alias is needed so the UI runnable can capture the already filtered set.
        final HashSet devices = supportedPids;

        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug(tag, "onScanFinished. Total device found : " + (devices == null ? 0 : devices.size()));
                rippleView.stopRippleAnimation();
                // A null set and a set emptied by the vendor filter both end in the same "not
                // found" error.
                if (devices == null || devices.isEmpty()) {
                    FileLogger.debug(tag, "No device found.");
                    showErrorTitleAndMessage(R.string.driver_id_device_not_found_title, R.string.driver_id_device_not_found_subtitle);
                } else {
                    // The setting defaults to false, so several acceptable devices lead to a
                    // connection unless it is turned on.
                    boolean onlySingleVehicle = SettingsCache.getInstance().getBoolean("pair.when.only.single.vehicle", false);

                    // if only single vehicle is allowed and there are more than one device
                    if (onlySingleVehicle && devices.size() > 1) {
                        FileLogger.debug(tag, "Found more than one device. Ignoring");

                        // shows the multiple devices found UI
                        showErrorTitleAndMessage(R.string.driver_id_multi_device_found_title, R.string.driver_id_multi_device_found_subtitle);

                        // cancel all ongoing connections
                        BluetoothManager.getInstance(BaseApplication.getAppContext()).cancelConnecting();

                        // shows the alert dialog
                        if (!isDetached() && !isRemoving()) {
                            AppNavigator.getInstance().showAlertDialog(R.drawable.ars_ic_err,
                                                                                              R.string.driver_id_multi_vehicle_title,
                                                                                              R.string.driver_id_multi_vehicle_msg,
                                                                                              R.string.ok,
                                                                                              null,
                                                                                              true);
                        }
                    } else {
                        FileLogger.debug(tag, "Found device going to connection.");
                        // Set before connect is called, so another scan result arriving meanwhile
                        // returns at the first check.
                        deviceFound = true;

                        buttonsLayout.setVisibility(View.GONE);
                        titleText.setText(R.string.driver_id_device_found_title);
                        subtitleText.setText(R.string.driver_id_device_found_subtitle);
                        backgroundIcon.setImageResource(R.drawable.driver_id_bt_bg_green);
                        backgroundIcon.startAnimation(rotateAnimation);
                        // HashSet iteration order is not defined, so when several devices remain,
                        // which one is connected does not follow scan order.
                        Iterator iterator = devices.iterator();
                        BluetoothManager.getInstance(BaseApplication.getAppContext()).connect((BTDevice) iterator.next());
                    }
                }
            }
        });
    }

    /**
     * Returns the screen to its scanning state. It clears deviceFound so the next device set is
     * accepted, and abortPairing clears dismissAllowed and any progress dialog.
     */
    @Override
    public void onScanStopped() {
        FileLogger.debug(tag, "onScanStarted");
        deviceFound = false;
        abortPairing();
        buttonsLayout.setVisibility(View.GONE);

        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A manual override dialog left open from an earlier error is closed, because the
                // scan makes its choice moot.
                if (overrideDialog != null) {
                    overrideDialog.dismiss();
                    overrideDialog = null;
                }

                backgroundIcon.setImageResource(R.drawable.driver_id_bt_bg_green);
                rippleView.startRippleAnimation();
                titleText.setText(R.string.driver_id_scan_title);
                subtitleText.setText(R.string.driver_id_scan_subtitle);
            }
        });
    }

    /**
     * Only clears dismissAllowed, which keeps the screen full-screen until success or an error
     * sets it again.
     */
    @Override
    public void onDeviceConnected(BTDevice device) {
        FileLogger.debug(tag, "onDeviceFound : " + device);
        dismissAllowed = false;
    }

    public void onServiceStopped() {

    }

    /**
     * Uses the generic error title and the given message string.
     */
    private void showErrorResource(@StringRes final int message) {
        showErrorText(BaseApplication.getAppContext().getString(R.string.driver_id_error_title), BaseApplication.getAppContext().getString(message));
    }

    private void showErrorTitleAndMessage(@StringRes int title, @StringRes int message) {
        showErrorText(BaseApplication.getAppContext().getString(title), BaseApplication.getAppContext().getString(message));
    }

    private void showErrorText(final String title, final String message) {
        // While the radio is off or turning off, the Bluetooth-off UI from onError stays in
        // place. No error text is shown and dismissAllowed is left unchanged.
        int state = BluetoothAdapter.getDefaultAdapter().getState();

        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            FileLogger.debug(tag, "Bt is off don't show any other message");
        } else {
            // dismissAllowed is set before the UI work is posted, so isFullScreen changes right
            // away even though the views update later.
            dismissAllowed = true;
            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    // An error sets the toolbar label back to skip, replacing a done label from an
                    // earlier connection.
                    skipButton.setText(R.string.vehicle_selection_skip);

                    backgroundIcon.clearAnimation();
                    rippleView.stopRippleAnimation();
                    backgroundIcon.setImageResource(R.drawable.driver_id_bt_bg_red);
                    titleText.setText(title);
                    subtitleText.setText(message);
                    buttonsLayout.setVisibility(View.VISIBLE);

                    // For pairing type 3 the manual override button stays hidden, and for every
                    // other type it is shown with the error buttons.
                    if (Utils.getPairingType() == 3) {
                        manualOverrideButton.setVisibility(View.GONE);
                    } else {
                        manualOverrideButton.setVisibility(View.VISIBLE);
                    }

                    // Runs last, so the toolbar is refreshed after dismissAllowed has been set.
                    resetPairingUi();
                }
            });
        }
    }

    /**
     * Sets dismissAllowed, then on the UI thread reinstalls the skip action through loadData and
     * refreshes the toolbar. It does nothing if the activity is gone by then.
     */
    private void resetPairingUi() {
        dismissAllowed = true;

        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                loadData();
                AppNavigator.getInstance().refreshToolbar();
            }
        });
    }

    /**
     * Shows a five-second countdown and then finishes the screen. The timer runs 5200 ms with 1000
     * ms ticks.
     */
    private void startDismissTimer() {

        final String timerFormat = BaseApplication.getAppContext().getString(R.string.driver_id_dismiss_timer_text);
        timerText.setText(String.format(Locale.US,
                                                                         timerFormat,
                                                                         5));
        dismissTimerView.setVisibility(View.VISIBLE);
        // The extra 200 ms makes the ticks land on whole seconds. The immediate tick at 5200 shows
        // 5, then about 4200, 3200, 2200 and 1200 show 4, 3, 2 and 1. The tick near 200 shows the
        // "dismiss now" text.
        dismissTimer = new CountDownTimer(5200, 1000) {
            @Override
            public void onFinish() {
                timerText.setText(R.string.driver_id_dismiss_now_text);
                // dismissAllowed is set even when the fragment is gone, but navigation only
                // happens while it is still added and attached.
                dismissAllowed = true;
                if (getActivity() == null || !isAdded() || isDetached()) {
                    return;
                }
                // The parent activity is read before finishCurrent so the landing tile is only
                // loaded when there was no parent to return to.
                boolean connected = (AppNavigator.getInstance().getParentActivity() != null);
                AppNavigator.getInstance().finishCurrent();
                if (postLaunch && !connected) {
                    TileManager.loadLandingTile();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished < 1000) {
                    timerText.setText(R.string.driver_id_dismiss_now_text);
                } else {
                    timerText.setText(String.format(Locale.US,
                                                                                     timerFormat,
                                                                                     (millisUntilFinished / 1000)));
                }
            }
        };

        dismissTimer.start();
    }

    @Override
    public String getScreenName() {
        return tag;
    }

    @Override
    public String getCategoryName() {
        return "Pairing";
    }

    /**
     * Ignored here; errors reach the UI through the device and status callbacks.
     */
    @Override
    public void onError(String errorDescription) {

    }

    /**
     * Reacts only to SyncCommTask or its subclasses. After a sync, the screen is left if pairing
     * is disabled or vehicle selection is no longer needed; otherwise the manual override button
     * is updated.
     */
    @Override
    public void onClass(Class clazz) {
        if (SyncCommTask.class.isAssignableFrom(clazz)) {
            if (!Utils.isVehiclePairingEnabled()) {
                // of we are done with everything, finish
                dismissAllowed = true;
                leaveScreen();
            } else if (!Utils.shouldSelectVehicle()) { // no longer needed to show the screen
                dismissAllowed = true;
                leaveScreen();
                // The pairing screen is relaunched after leaving, with false passed as its
                // argument.
                Utils.launchPairingScreen(false);
            } else {
                if (Utils.getPairingType() == 3) {
                    manualOverrideButton.setVisibility(View.GONE);
                } else if (buttonsLayout.getVisibility() == View.VISIBLE) {
                    manualOverrideButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Coming back to the foreground either asks to turn the radio on or, when an error is on
     * screen, scans again without user action.
     */
    @Override
    public void onReturnedToForeground() {
        if (!BluetoothManager.getInstance(getActivity()).isBluetoothEnabled()) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
                !PermissionUtils.checkPermissions(AppNavigator.getInstance().getActivity(),
                                                                    0,
                                                                    R.string.permission_bluetooth_explain,
                                                                    R.string.permission_bluetooth_blocked,
                                                                    Manifest.permission.BLUETOOTH_CONNECT,
                                                                    Manifest.permission.BLUETOOTH_SCAN)) {
                // Nothing else happens when the permission is missing, so the screen stays in its
                // current state.
                FileLogger.error(tag, "Bluetooth Permission is missing.");
            } else {
                BluetoothUtils.requestBluetoothEnable();
            }
        } else if (buttonsLayout.getVisibility() == View.VISIBLE) {
            // error is showing, scan again
            BluetoothUtils.startScan(null, false);
        }
    }

    /**
     * Handles only the first fix after a resume. The listener is removed and the flag set before
     * refreshBluetoothState, so repeated fixes cannot run the refresh twice.
     */
    @Override
    public void onLocation(Location location) {
        if (!locationReceived) {
            GpsRequestHelper.getInstance().removeListener(this);
            locationReceived = true;
            refreshBluetoothState();
        }
    }

    /**
     * Handles a successful connection. It stores pairing status 1, saves the device, and for
     * pairing type 1 sends a DevicePairCommTask with false as its second argument before leaving
     * the screen.
     */
    @Override
    public void onDeviceFound(BTDevice device) {
        FileLogger.debug(tag, "onDeviceConnected : " + device);
        AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 1);

        StringUtils2.cancelNotification(BaseApplication.getAppContext(), 1005);
        BluetoothUtils.saveConnectedDevice(device);

        if (Utils.getPairingType() == 1) {
            // The task is only enqueued here, and CommunicationService runs it apart from this
            // callback.
            CommunicationService.getInstance().enqueue(new DevicePairCommTask(device.getDisplayName(), false, null));
        }

        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                skipButton.setText(R.string.done);
                dismissAllowed = true;
                backgroundIcon.clearAnimation();
                titleText.setText(R.string.driver_id_connected_title);
                subtitleText.setText("");
                // leaveScreen does nothing unless the fragment is resumed, so a connection made in
                // the background updates the UI but leaves the screen open.
                leaveScreen();
            }
        });
        // The counter is incremented on the calling thread and may run before the posted UI
        // update.
        SessionInfo.incrementBtConnects();
    }

    /**
     * Removes the saved device and, if pairing status was 1, sets it back to 0. So several
     * disconnect reports enqueue at most one unpair task, and only for pairing type 1 when the
     * user did not request it.
     */
    @Override
    public void onDeviceDisconnected(BTDevice device, boolean userRequested) {
        FileLogger.debug(tag, "onDeviceDisconnected : " + device + ", isUserRequested : " + userRequested);
        BluetoothUtils.removeConnectedDevice(device);

        if (AppPreferences.getInstance().getInt("VEHICLE_PAIRING_STATUS", 0) == 1) {
            AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);

            if (!userRequested && Utils.getPairingType() == 1) {
                CommunicationService.getInstance().enqueue(new DevicePairCommTask(device.getDisplayName(), true, null));
            }
        }

        StringUtils2.cancelNotification(BaseApplication.getAppContext(), 1005);
        // Shows the disconnect error. If the radio is already off, showErrorText shows nothing and
        // the off UI stays.
        showErrorResource(R.string.driver_id_error_type_disconnect);
    }

    /**
     * Shows the connection error and counts it. Only code minus eleven also opens a help dialog
     * whose retry button hides the error buttons and scans again.
     */
    @Override
    public void onDeviceError(BTDevice device, int error) {
        FileLogger.debug(tag, "onDeviceConnectionFailed : " + device + ", errorCode : " + error);
        showErrorResource(R.string.driver_id_error_type_connection);
        SessionInfo.incrementBtErrors();

        // Like the multi-device alert, the dialog is skipped while the fragment is detached or
        // being removed.
        if (error == -11 && !isDetached() && !isRemoving()) {
            AppNavigator.getInstance().showAlertDialogWithAction(R.drawable.install_obd_ignition_help,
                                                                                                    -1,
                                                                                                    R.string.driver_id_sleep_error,
                                                                                                    R.string.ok,
                                                                                                    null,
                                                                                                    R.string.retry,
                                                                                                    new DialogInterface.OnClickListener() {
                                                                                                        @Override
                                                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                                                            dialog.dismiss();
                                                                                                            buttonsLayout.setVisibility(View.GONE);
                                                                                                            BluetoothUtils.startScan(null, false);
                                                                                                        }
                                                                                                    },
                                                                                                    true);
        }
    }

    /**
     * Dispatches by view id to one of the four buttons wired in onCreateView. Clicks from other
     * views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.driverid_btn_retry) {
            buttonsLayout.setVisibility(View.GONE);
            BluetoothUtils.startScan(null, false);
        } else if (view.getId() == R.id.driverid_btn_help) {
            ContactUsFragment fragment = new ContactUsFragment();
            Bundle bundle = new Bundle();
            // The topic is passed as its enum ordinal, so the contact screen must read it back by
            // ordinal.
            bundle.putInt("CONTACT_US_SELECTED_TOPIC", ContactUsTopic.PAIRING.ordinal());
            fragment.setArguments(bundle);
            AppNavigator.getInstance().addFragment(fragment);
        } else if (view.getId() == R.id.driverid_btn_manual_override) {
            showManualOverrideDialog();
        } else if (view.getId() == R.id.timer_view_btn_cancel) {
            hideDismissTimer();
        }
    }

    /**
     * Can run when no timer exists. It hides the countdown view, then cancels the timer and drops
     * it, so a later onFinish cannot fire.
     */
    private void hideDismissTimer() {
        dismissTimerView.setVisibility(View.GONE);

        if (dismissTimer != null) {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }

    /**
     * Builds a single-choice duration dialog. Confirming it turns on a temporary manual selection
     * override, schedules its end, leaves the screen and asks the server for the current pairing.
     */
    private void showManualOverrideDialog() {
        // Any earlier instance is dismissed first, so at most one override dialog is open at a
        // time.
        if (overrideDialog != null) {
            overrideDialog.dismiss();
            overrideDialog = null;
        }

        if (getActivity() == null) {
            return;
        }

        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setTitle(R.string.manual_override_title);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);

        final String[] titles = {
            BaseApplication.getAppContext().getString(R.string.manual_override_eight_hours),
            BaseApplication.getAppContext().getString(R.string.manual_override_one_day),
            BaseApplication.getAppContext().getString(R.string.manual_override_one_week)
        };

        LinearLayout parent = new LinearLayout(getActivity());
        parent.setOrientation(LinearLayout.VERTICAL);

        TextViewWithCustomFont textView = new TextViewWithCustomFont(getActivity());
        textView.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        textView.setText(R.string.manual_override_msg);
        int padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp5);
        textView.setPadding(padding, padding, padding, padding);
        parent.addView(textView);

        final ListViewFullyExpanded list = new ListViewFullyExpanded(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(AppNavigator.getInstance().getActivity(), R.layout.select_dialog_singlechoice_material, titles));
        // The first entry is checked by default, so confirming without a choice uses eight hours.
        list.setItemChecked(0, true);

        parent.addView(list);

        builder.setCustomView(parent);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppPreferences.getInstance().putBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", true);
                // Positions map to durations: 0 gives 28,800,000 ms (8 hours), 1 gives 86,400,000
                // ms and 2 gives 604,800,000 ms. Any other position, such as none checked, keeps
                // the eight-hour default.
                long duration = TimeUnit.HOURS.toMillis(8); // default for 8 hours

                switch (list.getCheckedItemPosition()) {
                case 1:
                    duration = TimeUnit.DAYS.toMillis(1);
                    break;

                case 2:
                    duration = TimeUnit.DAYS.toMillis(7);
                    break;
                }

                dialog.dismiss();
                // The alarm is scheduled only after the preference is written, so the override is
                // already recorded when the alarm is set.
                ORAlarmReceiver.getInstance().scheduleOverride(duration);
                leaveScreen();
                Utils.launchPairingScreen(false);
                CommunicationService.getInstance().enqueue(new CurrentPairingCommTask());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        overrideDialog = builder.show();
    }

    /**
     * Leaves the screen only while the fragment is resumed, and always cancels the dismiss timer
     * first. After launch it finishes the screen and may load the landing tile. Otherwise it
     * finishes when PairingDashboard is in the back stack, or goes back.
     */
    private void leaveScreen() {
        if (!isResumed()) {
            return;
        }

        hideDismissTimer();

        if (postLaunch) {
            boolean connected = (AppNavigator.getInstance().getParentActivity() != null);
            AppNavigator.getInstance().finishCurrent();
            if (!connected) {
                TileManager.loadLandingTile();
            }
        } else if (AppNavigator.getInstance().isInBackStack(PairingDashboard.class.getName())) {
            AppNavigator.getInstance().finishCurrent();
        } else {
            AppNavigator.getInstance().goBack();
        }
    }

    /**
     * Clears dismissAllowed and, if one exists, hides and clears the progress dialog. It makes no
     * call on the Bluetooth manager.
     */
    private void abortPairing() {
        dismissAllowed = false;

        if (AppNavigator.getInstance().getProgressDialog() != null) {
            AppNavigator.getInstance().hideProgressDialog();
            AppNavigator.getInstance().clearProgressDialog();
        }
    }

    /**
     * Sets the switch on the UI thread and always enables it again. If the checked state changes,
     * setChecked calls onCheckedChanged, which may enable or disable the radio to match.
     */
    private void setBluetoothToggle(final boolean on) {
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btToggle.setChecked(on);
                btToggle.setEnabled(true);
                backgroundIcon.setImageResource(R.drawable.driver_id_bt_bg_green);

                if (on) {
                    foregroundIcon.setImageResource(R.drawable.driver_id_bt_fg_enable);
                } else {
                    foregroundIcon.setImageResource(R.drawable.driver_id_bt_fg_disable);
                }
            }
        });
    }

    /**
     * Returns true only when pairing is enabled, a vehicle must be selected and the argument is a
     * Boolean, which then becomes postLaunch. A non-Boolean argument throws ClassCastException,
     * which is caught and logged.
     */
    @Override
    public boolean isSameContent(Object newParams) {
        if (!Utils.isVehiclePairingEnabled() || !Utils.shouldSelectVehicle()) {
            return false;
        }
        if (newParams == null) {
            return false;
        }
        try {
            postLaunch = (Boolean) newParams;
        } catch (Exception e) {
            FileLogger.error(tag, "Error while initWithNotificationData", e);
            return false;
        }
        return true;
    }

    /**
     * True while pairing is in progress, because dismissAllowed is cleared then.
     */
    @Override
    public boolean isFullScreen() {
        return !dismissAllowed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, postLaunch keeps its default of false.
            postLaunch = bundle.getBoolean("INIT_POST_LAUNCH", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. Every view reference used by the callbacks is cached here, so
        // those callbacks rely on this having run.
        View view = inflater.inflate(R.layout.fragment_driver_id, null);

        titleText = (TextView) view.findViewById(R.id.driverid_msg_title);
        subtitleText = (TextView) view.findViewById(R.id.driverid_msg_subtitle);
        backgroundIcon = (ImageView) view.findViewById(R.id.driverId_bt_ic_bg);
        foregroundIcon = (ImageView) view.findViewById(R.id.driverId_bt_ic_fg);

        buttonsLayout = view.findViewById(R.id.driverid_btns);
        manualOverrideButton = view.findViewById(R.id.driverid_btn_manual_override);

        dismissTimerView = view.findViewById(R.id.dismiss_timer_view);
        timerText = (TextView) view.findViewById(R.id.timer_view_text);

        view.findViewById(R.id.driverid_btn_retry).setOnClickListener(this);
        view.findViewById(R.id.driverid_btn_help).setOnClickListener(this);
        view.findViewById(R.id.driverid_btn_manual_override).setOnClickListener(this);
        view.findViewById(R.id.timer_view_btn_cancel).setOnClickListener(this);

        btToggle = view.findViewById(R.id.driverid_bt_toggle);
        // The initial checked state is set before the listener is attached, so creating the view
        // does not trigger an enable or disable request.
        btToggle.setChecked(BluetoothManager.getInstance(getActivity()).isBluetoothEnabled());
        btToggle.setOnCheckedChangeListener(this);

        rippleView = view.findViewById(R.id.driverid_ripple);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_clockwise);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cleanup widgets specific to the dialog
        if (overrideDialog != null) {
            overrideDialog.dismiss();
            overrideDialog = null;
        }
    }

    /**
     * Connection attempts at or before DEVICE_FOUND in ConnectionState order are cancelled when
     * leaving the screen. Attempts that are further along keep running.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2().ordinal() <= ConnectionState.DEVICE_FOUND.ordinal()) {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).cancelConnecting();
        }

        CommunicationService.getInstance().removeListener(this);
        // Hands Bluetooth events back to the BluetoothReceiver, which refreshBluetoothState
        // cleaned up while this screen listened.
        BluetoothReceiver.getInstance().setupReceiver();
        BluetoothManager.getInstance(getActivity()).removeDeviceListener(this);
        GpsRequestHelper.getInstance().removeListener(this);

        if (overrideDialog != null) {
            overrideDialog.dismiss();
            overrideDialog = null;
        }

        // Saved so the next refresh can tell whether the radio was off while away and start a new
        // scan.
        btWasOffOnPause = !BluetoothManager.getInstance(BaseApplication.getAppContext()).isBluetoothEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationReceived = false;
        // Both permission checks use request code 10002 and return early when a permission is
        // missing, so the refresh only runs once all are granted.
        if (!PermissionUtils.checkAndRequestPermissions(this,
                                                      10002,
                                                      R.string.permission_gps_explain,
                                                      R.string.permission_gps_blocked,
                                                      false,
                                                      Manifest.permission.ACCESS_FINE_LOCATION,
                                                      Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R &&
            !PermissionUtils.checkAndRequestPermissions(this,
                                                            10002,
                                                            R.string.permission_bluetooth_explain,
                                                            R.string.permission_bluetooth_blocked,
                                                            false,
                                                            Manifest.permission.BLUETOOTH_SCAN,
                                                            Manifest.permission.BLUETOOTH_CONNECT)) {
            return;
        }
        refreshBluetoothState();
        btWasOffOnPause = !BluetoothManager.getInstance(BaseApplication.getAppContext()).isBluetoothEnabled();
    }

    /**
     * Brings the screen in line with the current location, pairing and Bluetooth state. If
     * location is disabled, it requests a fix and onLocation calls this method again.
     */
    private void refreshBluetoothState() {
        if (!Utils.isLocationEnabled()) {
            // wait for location
            GpsRequestHelper.getInstance().requestLocation(this);
            return;
        }
        try {
            if (!Utils.isVehiclePairingEnabled() || !Utils.shouldSelectVehicle()) {
                dismissAllowed = true;
                btToggle.setEnabled(false);

                if (!Utils.isVehiclePairingEnabled()) {
                    // Leaving is posted 100 ms later on the switch view instead of running
                    // immediately.
                    btToggle.postDelayed(() -> leaveScreen(), 100);
                } else if (!Utils.shouldSelectVehicle()) {
                    btToggle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            leaveScreen();
                            Utils.launchPairingScreen(false);
                        }
                    }, 100);
                }
                return;
            }

            // The timer only starts while the radio is on. If the radio is off on the first
            // refresh, timerStarted is still set, so no timer follows.
            if (postLaunch && !timerStarted) {
                // the timer is started only once
                timerStarted = true;

                if (BluetoothManager.getInstance(BaseApplication.getAppContext()).isBluetoothEnabled()) {
                    // show pairing dismiss timer
                    startDismissTimer();
                }
            }

            BluetoothManager.getInstance(getActivity()).addDeviceListener(this);

            // Registers for device callbacks, cleans up the BluetoothReceiver and starts listening
            // for communication classes. onPause reverses all three.
            BluetoothReceiver.getInstance().cleanup();
            CommunicationService.getInstance().addListener(this);
            resetPairingUi();
            buttonsLayout.setVisibility(View.GONE);
            rippleView.stopRippleAnimation();
            backgroundIcon.clearAnimation();

            if (BluetoothManager.getInstance(getActivity()).isBluetoothEnabled()) {
                setBluetoothToggle(true);
                btToggle.setChecked(true);
                backgroundIcon.setImageResource(R.drawable.driver_id_bt_bg_green);

                // SHOW_TIME with an active connection shows the connected state and a done label
                // without scanning.
                if (BluetoothManager.getInstance(getActivity()).isConnected() &&
                    BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.SHOW_TIME) {
                    titleText.setText(R.string.driver_id_connected_title);
                    subtitleText.setText("");
                    skipButton.setText(R.string.done);
                } else if (BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.SCANNING) {
                    // A scan already in progress gets the scanning UI, and abortPairing runs 500
                    // ms later to clear dismissAllowed and any progress dialog.
                    buttonsLayout.postDelayed(() -> abortPairing(), 500);
                    titleText.setText(R.string.driver_id_scan_title);
                    subtitleText.setText(R.string.driver_id_scan_subtitle);
                    rippleView.startRippleAnimation();
                } else if (BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.CONNECTING ||
                           BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.CONNECTED ||
                           BluetoothManager.getInstance(getActivity()).getState2() == ConnectionState.AUTHENTICATED) {
                    // A connection already under way shows the device-found UI, and abortPairing
                    // runs 300 ms later.
                    buttonsLayout.postDelayed(() -> abortPairing(), 300);
                    buttonsLayout.setVisibility(View.GONE);
                    titleText.setText(R.string.driver_id_device_found_title);
                    subtitleText.setText(R.string.driver_id_device_found_subtitle);
                    backgroundIcon.startAnimation(rotateAnimation);
                } else {
                    // if not already showing connection error to user
                    if (!connectionErrorShown || btWasOffOnPause) { // not showed
                        BluetoothUtils.startScan(null, false);
                        connectionErrorShown = true;
                    } else { // already showing an error. No meed to scan again
                        showErrorResource(R.string.driver_id_error_type_connection);
                    }
                }
            } else {
                setBluetoothToggle(false);
                btToggle.setChecked(false);
                titleText.setText(R.string.driver_id_bt_off_title);
                subtitleText.setText(R.string.driver_id_bt_off_subtitle);
            }
        } catch (Exception e) {
            // Any exception stops the refresh where it occurred and is only logged, so the UI may
            // be partly updated.
            FileLogger.error(tag, "Error in onResume.", e);
        }
    }
}
