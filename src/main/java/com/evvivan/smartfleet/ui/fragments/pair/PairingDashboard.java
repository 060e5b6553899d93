/*
 * Drives the vehicle pairing dashboard screen: a status header, cards for the OBD device,
 * pass-through traffic and the paired vehicle, and buttons to pair, unpair, cancel a manual
 * override or open past associations. onResume registers for Bluetooth data and communication
 * callbacks and calls initViews, which either hides everything when pairing is disabled or starts
 * an asynchronous query for the current user. onVehicleListLoaded then looks up the paired vehicle
 * and posts all card updates to the UI thread. The shared fields vehicle and obdVoltage carry
 * results between these steps: vehicle feeds the unpair flow, and obdVoltage is filled by
 * battery-voltage packets that showVehicleInfo requests over Bluetooth. onPause removes both
 * registrations again.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.VehiclePairCommTask;
import com.evvivan.smartfleet.dbobjects.UserRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.UtilityStubs;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.evvivan.smartfleet.pairingReminder.PairingReminderAlarmManager;

import priratia.data.PriratiaData;

import java.util.ArrayList;
import java.util.List;

import nordeno.DataTransferStats;

import app.telematics.DeviceInfo;
import app.telematics.ImmutableDataPacket;

import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;

import database.DataQueryListener;
import database.DatabaseManager;

/**
 * Acts as its own click listener, communication callback, database query listener and Bluetooth
 * data listener, so every event source reports back into the same view fields and shared state.
 */
public class PairingDashboard extends FleetBaseFragment implements View.OnClickListener, ClassCallback, DataQueryListener, BluetoothDataReceiver.DataListener {
    private static final String LOG_TAG = "PairingDashboard";
    private static final String SCREEN = "PairingDashboard";

    // top view
    private ImageView dotsLeft;
    private ImageView dotsRight;
    private ImageView statusIcon;
    private TextView statusText;

    // obd info card
    private View obdInfoCard;
    private TextView obdSerialText;
    private TextView obdFirmwareText;
    private TextView obdConfigText;

    // pass through info card
    private View passThroughCard;
    private TextView passThroughReceivedText;
    private TextView passThroughSentText;

    // vehicle info card
    private View vehicleInfoCard;
    private ImageView vehicleIcon;
    private TextView vehicleNameText;
    private TextView vehicleModelText;
    private TextView vehicleVinText;
    private TextView obdVoltageText;
    private TextView vehicleUnpairButton;

    // no pairing view
    private Button pairNowButton;
    private TextView pairHelpText;

    // bottom view
    private Button previousAssociationsButton;
    private Button cancelOverrideButton;

    /**
     * Paired vehicle resolved by the last onVehicleListLoaded; reset to null before each lookup
     * and left null when the vehicle should not be shown, the user has no paired id or no record
     * matches. The unpair click returns early while it is null.
     */
    private VehicleRecord vehicle = null;
    /**
     * Last battery voltage read from the OBD device, with -1 meaning no reading:
     * updateConnectionStatus resets it on disconnect and showVehicleInfo shows the voltage line
     * only when it is above -1.
     */
    private double obdVoltage = -1;

    /**
     * Shows the OBD device serial number, firmware and configuration.
     *
     * @param deviceInfo data object with required information.
     */
    private void showObdInfo(final DeviceInfo deviceInfo) {
        // Each field falls back to "--" both when no device info is available and when that field
        // is blank, so text from an earlier device does not stay on screen.
        String serial = "--";
        String firmware = "--";
        String config = "--";

        if (deviceInfo != null) {
            serial = AppUtils.isBlankString(deviceInfo.getSerialNumber()) ?
                    "--" : deviceInfo.getSerialNumber();

            firmware = AppUtils.isBlankString(deviceInfo.getFirmware()) ?
                    "--" : deviceInfo.getFirmware();

            config = AppUtils.isBlankString(deviceInfo.getConfig()) ?
                    "--" : deviceInfo.getConfig();
        }

        obdSerialText.setText(serial);
        obdConfigText.setText(config);
        obdFirmwareText.setText(firmware);
    }

    /**
     * Posts its view changes through AppNavigator's runOnUiThread so it can be called from the
     * Bluetooth and database callbacks as well as from initViews. Connected shows green and blue
     * dots and hides the pair prompts; disconnected greys the dots and offers Pair Now again.
     */
    private void updateConnectionStatus(final boolean deviceConnected) {
        AppNavigator.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (deviceConnected) {
                    dotsLeft.setImageResource(R.drawable.pd_ic_dot_green);
                    dotsRight.setImageResource(R.drawable.pd_ic_dot_blue);

                    // Bluetooth pairing shows the plain connected state; any other pairing type
                    // uses the manual wording, with a separate text while the temporary manual
                    // vehicle selection override preference is set.
                    if (AppUtils.isBluetoothPairing()) {
                        statusIcon.setImageResource(R.drawable.pd_ic_connected);
                        statusText.setText(R.string.pd_connected);
                    } else {
                        statusIcon.setImageResource(R.drawable.pd_ic_dot_gb);
                        if (AppPreferences.getInstance().getBoolean(
                                "TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false)) {
                            statusText.setText(R.string.pd_connected_manual_override);
                        } else {
                            statusText.setText(R.string.pd_manual_connected);
                        }
                    }

                    statusText.setTextColor(ContextCompat.getColor(BaseApplication
                            .getAppContext(), R.color.color_accent));
                    pairNowButton.setVisibility(View.GONE);
                    pairHelpText.setVisibility(View.GONE);
                } else {
                    // Clearing the voltage here keeps showVehicleInfo from displaying a reading
                    // taken during an earlier connection.
                    obdVoltage = -1;

                    dotsLeft.setImageResource(R.drawable.pd_ic_dot_gray);
                    dotsRight.setImageResource(R.drawable.pd_ic_dot_gray);

                    if (AppUtils.isBluetoothPairing()) {
                        statusIcon.setImageResource(R.drawable.pd_ic_disconnect);
                        statusText.setText(R.string.pd_disconnected);
                    } else {
                        statusIcon.setImageResource(R.drawable.pd_ic_dot_gray);
                        statusText.setText(R.string.pd_manual_disconnected);
                    }

                    statusText.setTextColor(ContextCompat.getColor(BaseApplication
                            .getAppContext(), R.color.pd_status_disconnected));
                    pairNowButton.setVisibility(View.VISIBLE);
                    // The help link is re-shown only below API 26, matching onCreateView, which
                    // hides it from API 26 on; on those versions nothing in this class makes it
                    // visible again.
                    if (Build.VERSION.SDK_INT < 26) {
                        pairHelpText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Fills the vehicle card and, in pairing mode 1, shows the cached voltage and asks the OBD
     * device for a fresh one; the reply comes back through onBasicData.
     */
    private void showVehicleInfo(final VehicleRecord vehicleRecord) {
        String name = "--";
        String vin = "--";
        String model = "--";
        String licencePlate = "--";

        if (vehicleRecord != null) {
            // Type codes 1, 2 and 3 pick the car, truck and bus icons; any other code leaves
            // whatever icon the view already had.
            switch (AppUtils.getVehicleTypeCode(vehicleRecord.getVehicleType())) {
                case 1:
                    vehicleIcon.setImageResource(R.drawable.vehicle_sel_car_icon);
                    break;
                case 2:
                    vehicleIcon.setImageResource(R.drawable.vehicle_sel_truck_icon);
                    break;
                case 3:
                    vehicleIcon.setImageResource(R.drawable.vehicle_sel_bus_icon);
                    break;
            }

            name = AppUtils.isBlankString(vehicleRecord.getName()) ?
                    "--" : vehicleRecord.getName();

            vin = AppUtils.isBlankString(vehicleRecord.vin) ?
                    "--" : vehicleRecord.vin;

            licencePlate = AppUtils.isBlankString(vehicleRecord.getLicensePlate()) ?
                    "--" : vehicleRecord.getLicensePlate();

            // Make and model carry their own trailing space and blank parts become empty, so make
            // X, model Y and a blank year yield "X Y ", and a record with all three blank shows an
            // empty line rather than "--".
            String make = AppUtils.isBlankString(vehicleRecord.getMake()) ?
                    "" : vehicleRecord.getMake() + " ";

            String moodel = AppUtils.isBlankString(vehicleRecord.getModel()) ?
                    "" : vehicleRecord.getModel() + " ";

            String year = AppUtils.isBlankString(vehicleRecord.getYear()) ?
                    "" : vehicleRecord.getYear();

            model = make + moodel + year;
        }

        vehicleNameText.setText(name);
        vehicleModelText.setText(model);

        // The VIN is shown only for Bluetooth pairing without the manual override; every other
        // case shows the licence plate in the same text view.
        if (AppUtils.isBluetoothPairing() &&
                !AppPreferences.getInstance().getBoolean(
                        "TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false)) {
            vehicleVinText.setText(vin);
        } else {
            vehicleVinText.setText(licencePlate);
        }

        // Mode 1 never offers unpair here; the unpair button appears only in mode 7 when the
        // VEHICLE_PAIRING_ENABLE_UNPAIR setting is on.
        if (AppUtils.getPairingMode() == 1) {
            vehicleUnpairButton.setVisibility(View.GONE);
            // While obdVoltage is still -1 the line stays hidden until onBasicData stores a
            // reading and reveals it.
            if (obdVoltage > -1) {
                obdVoltageText.setVisibility(View.VISIBLE);
                obdVoltageText.setText(String.format(BaseApplication.getAppContext()
                        .getString(R.string.pd_obd_voltage), obdVoltage));
            } else {
                obdVoltageText.setVisibility(View.GONE);
            }

            // The PID request is sent from a new thread rather than the calling thread, and only
            // while the Bluetooth manager reports a connection.
            if (BluetoothManager.getInstance(BaseApplication.getAppContext()).isConnected()) {
                try {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothManager.getInstance(BaseApplication.getAppContext())
                                    .requestPid(ObdCommand.BATTERY_VOLTAGE.getCommandId());
                        }
                    }).start();
                } catch (Exception e) {
                    FileLogger.error(LOG_TAG, "Error while requesting voltage.");
                }
            }
        } else {
            obdVoltageText.setVisibility(View.GONE);

            if (AppUtils.getPairingMode() == 7 &&
                    AppSettings.getInstance().getBoolean("VEHICLE_PAIRING_ENABLE_UNPAIR", false)) {
                vehicleUnpairButton.setVisibility(View.VISIBLE);
            } else {
                vehicleUnpairButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Splits the platform-formatted size just before its first letter, taken as the start of the
     * unit: for "1.5 MB" the lookahead split with limit 2 gives "1.5 " and "MB", both are trimmed,
     * and the unit is drawn at 40% of the number's size. If the formatted text has no letter, the
     * unit part is empty and only the number is shown.
     */
    private static SpannableStringBuilder formatSizeText(final long value) {
        // kind of a ugly logic to separate number and units from devided string
        String sizeString = Formatter.formatFileSize(BaseApplication.getAppContext(), value).split
                ("(?=[A-Za-z])", 2)[0];

        String[] parts = Formatter.formatFileSize(BaseApplication.getAppContext(), value).split
                ("(?=[A-Za-z])", 2);
        String unitString = parts.length > 1 ? parts[1] : "";

        SpannableStringBuilder size = new SpannableStringBuilder(sizeString.trim());
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.4f);

        SpannableString unit = new SpannableString(unitString.trim());
        unit.setSpan(sizeSpan, 0, unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return size.append(unit);
    }

    /**
     * Doubles single quotes so the value can be used inside a quoted SQL literal.
     */
    private static String escapeSql(String value) {
        // Null passes through unchanged; for example it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public String getSectionName() {
        return "Pairing";
    }

    @Override
    public String getScreenName() {
        return SCREEN;
    }

    @Override
    public void onClass(Class commTask) {
        // isAssignableFrom also matches subclasses of SyncCommTask, so any sync task completion
        // reloads the dashboard; callbacks for other task classes are ignored.
        if (SyncCommTask.class.isAssignableFrom(commTask)) {
            initViews();
        }
    }

    @Override
    public void onPairingCleared() {
    }

    @Override
    public void onBasicData(ImmutableDataPacket packet) {
        try {
            // Only successful BATTERY_VOLTAGE responses are used, and only in pairing mode 1; the
            // payload is parsed as a numeric string and divided by 1000, so "12600" becomes 12.6.
            if (packet != null && packet.isSuccessResponse() && packet.getCommandId() == ObdCommand.BATTERY_VOLTAGE.getCommandId()) {
                if (AppUtils.getPairingMode() == 1) {
                    obdVoltage = Double.parseDouble((String) packet.getData()) / 1000;
                    // The value is stored even when the vehicle card is hidden, so the next
                    // showVehicleInfo call displays it; the text view is updated directly only
                    // while the card is visible.
                    if (vehicleInfoCard != null && vehicleInfoCard.getVisibility() == View.VISIBLE) {

                        AppNavigator.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                obdVoltageText.setText(String.format(BaseApplication
                                        .getAppContext().getString(R.string.pd_obd_voltage), obdVoltage));
                                obdVoltageText.setVisibility(View.VISIBLE);

                            }
                        });
                    }

                }
            }
        } catch (NumberFormatException e) {
            // A non-numeric payload is only logged; obdVoltage keeps its previous value because
            // the parse fails before assignment.
            FileLogger.error(LOG_TAG, "Error while updating battery voltage.");
        }
    }

    @Override
    public void onPriratiaData(PriratiaData packet) {
        // Only logged; this screen shows nothing from these packets.
        FileLogger.error(LOG_TAG, "PriratiaData received.");
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, since one listener serves every button on the
        // screen.
        if (v.getId() == R.id.pd_btn_previous_associations) {
            AppNavigator.getInstance().showFragment(new PairingHistoryFragment());
        } else if (v.getId() == R.id.pd_btn_pair_now) {
            AppUtils.startPairing(false);
        } else if (v.getId() == R.id.pd_pair_help) {
            // Help articles are chosen by slug: the general pairing slug plus one for the current
            // pairing type, Bluetooth or manual.
            final ArrayList<String> slugs = new ArrayList<String>();
            slugs.add("AFM-PAIRING");

            if (AppUtils.isBluetoothPairing()) {
                slugs.add("BLUETOOTH");
            } else {
                slugs.add("MANUAL");
            }

            UtilityStubs.showHelpArticles(getActivity(), slugs);
        } else if (v.getId() == R.id.pd_btn_cancel_manual_override) {
            // Cancelling the override stops its alarm and drops both the flag and its end time
            // before initViews redraws, so the cancel button and the manual-override status text
            // go away.
            ORAlarmReceiver.getInstance().cancelAlarm();

            AppPreferences.getInstance().remove(
                    "TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE");
            AppPreferences.getInstance().remove(
                    "TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME");

            initViews();
        } else if (v.getId() == R.id.pd_vehicle_unpair_button) {
            // There is nothing to unpair when no vehicle was resolved.
            if (vehicle == null) {
                return;
            }

            // Name, serial number and trackee id are captured now, so the dialog and the server
            // callback use the vehicle as it was at click time even if a later reload replaces the
            // field.
            final String assetName = vehicle.getName();
            final String macAddress = vehicle.serialNumber;
            final String trackeeId = vehicle.getTrackeeId();

            String title = String.format(getString(R.string.vehicle_unpair_notification_title),
                    assetName);

            AppNavigator.getInstance().showConfirmDialog(title, getString(R.string.vehicle_unpair_notification_msg),
                    getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The network is checked only after the user confirms; without it an
                            // error alert is shown and no request is sent.
                            if (!NetworkUtils.isNetworkAvailable()) {
                                AppNavigator.getInstance().showAlertDialog(R.string
                                        .vehicle_unpair_error_title, R.string.no_network_msg);
                            } else {
                                AppNavigator.getInstance().showProgressDialog(String.format(BaseApplication
                                        .getAppContext().getString(R.string.vehicle_pair_unpairing), assetName));

                                // Sends the request for the captured trackee id through
                                // CommunicationService; the handler below receives its outcome.
                                VehiclePairCommTask commTask = new VehiclePairCommTask(trackeeId, true,
                                        new CommunicationHandler() {
                                            @Override
                                            public void handleMessage(Message message) {
                                                // A detached fragment leaves here, before the
                                                // progress dialog is hidden or any state is changed.
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                AppNavigator.getInstance().hideProgressDialog();

                                                // what 1 is handled as success and 0 as failure; any
                                                // other value only reaches the base handler.
                                                switch (message.what) {
                                                    case 1:
                                                        // The local user is marked unpaired and saved, and
                                                        // reminder transitions are registered when the audio
                                                        // reminder setting is on, all before the visibility
                                                        // check, so these steps run even when the screen is
                                                        // not visible.
                                                        UserRecord user = UserManager.getCurrentUser();
                                                        user.isPaired = false;
                                                        user.setPairedVehicleId(null);
                                                        user.setPairedVehicleName(null);

                                                        UserManager.saveUser(user);

                                                        if (AppSettings.getInstance().getBoolean("mobile.pairing.audio.reminder", false)) {
                                                            PairingReminderAlarmManager.getInstance().registerTransitions();
                                                        }

                                                        // The remaining steps, namely the success message,
                                                        // the redraw, removal of the stored serial
                                                        // preference, the PairingHandler notification and
                                                        // the paired-state update, run only while the
                                                        // fragment is visible.
                                                        if (!isVisible()) {
                                                            return;
                                                        }
                                                        AppNavigator.getInstance().showSuccessMessage(String
                                                                .format(getString(R.string
                                                                        .vehicle_pair_unpairing_success), assetName));
                                                        PairingDashboard.this.initViews();
                                                        AppPreferences.getInstance().remove("MOPHO_SERIAL_NUM");
                                                        PairingHandler.onVehicleUnpaired(UserManager.getCurrentUser().userId, macAddress);
                                                        AppUtils.updatePairedState(false);
                                                        break;

                                                    case 0:
                                                        // The message's own error text is preferred; when it
                                                        // is blank a generic unpair error alert is shown
                                                        // instead.
                                                        String errorMessage = AppUtils.getErrorMessage(message);

                                                        if (!isVisible()) {
                                                            return;
                                                        }

                                                        if (AppUtils.isBlankString(errorMessage)) {
                                                            AppNavigator.getInstance().showAlertDialog(R.string
                                                                    .vehicle_unpair_error_title, R.string.vehicle_unpair_error_msg);
                                                        } else {
                                                            AppNavigator.getInstance().showMessageDialog(
                                                                    getString(R.string.vehicle_unpair_error_title),
                                                                    errorMessage);
                                                        }
                                                        break;
                                                }
                                                // Reached after both handled cases, but skipped by
                                                // the early returns above.
                                                super.handleMessage(message);
                                            }
                                        });
                                CommunicationService.getInstance().execute(commTask);
                            }
                        }
                    }, getString(R.string.no), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only binds views, fonts and listeners; data is loaded later by initViews, called from
        // onResume.
        View v = inflater.inflate(R.layout.fragment_pairing_dashboard, container, false);

        dotsLeft = (ImageView) v.findViewById(R.id.pd_dots_left);
        dotsRight = (ImageView) v.findViewById(R.id.pd_dots_right);

        statusIcon = (ImageView) v.findViewById(R.id.pd_status);
        statusText = (TextView) v.findViewById(R.id.pd_status_text);

        vehicleInfoCard = v.findViewById(R.id.pd_vehicle_info_card);

        vehicleIcon = (ImageView) v.findViewById(R.id.pd_vehicle_icon);
        vehicleNameText = (TextView) v.findViewById(R.id.pd_vehicle_name);
        vehicleModelText = (TextView) v.findViewById(R.id.pd_vehicle_model);
        vehicleVinText = (TextView) v.findViewById(R.id.pd_vehicle_vin);
        obdVoltageText = (TextView) v.findViewById(R.id.pd_vehicle_voltage);
        vehicleUnpairButton = (TextView) v.findViewById(R.id.pd_vehicle_unpair_button);

        obdInfoCard = v.findViewById(R.id.pd_obd_info_card);
        obdSerialText = (TextView) v.findViewById(R.id.pd_obd_serial_num);
        obdFirmwareText = (TextView) v.findViewById(R.id.pd_obd_fw);
        obdConfigText = (TextView) v.findViewById(R.id.pd_obd_config);

        passThroughCard = v.findViewById(R.id.pd_passthrough_card);
        passThroughReceivedText = (TextView) v.findViewById(R.id.pd_passthrough_data_received_data);
        passThroughSentText = (TextView) v.findViewById(R.id.pd_passthrough_data_sent_data);

        previousAssociationsButton = (Button) v.findViewById(R.id.pd_btn_previous_associations);
        previousAssociationsButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        previousAssociationsButton.setOnClickListener(this);

        cancelOverrideButton = (Button) v.findViewById(R.id.pd_btn_cancel_manual_override);
        cancelOverrideButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        cancelOverrideButton.setOnClickListener(this);

        pairNowButton = (Button) v.findViewById(R.id.pd_btn_pair_now);
        pairNowButton.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
        pairNowButton.setOnClickListener(this);

        pairHelpText = (TextView) v.findViewById(R.id.pd_pair_help);
        // Underlining makes the help text look like a link.
        pairHelpText.setPaintFlags(pairHelpText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        pairHelpText.setOnClickListener(this);

        // From API 26 on, the help link is hidden here and none of the later code paths show it
        // again.
        if (Build.VERSION.SDK_INT >= 26) {
            pairHelpText.setVisibility(View.GONE);
        }

        vehicleUnpairButton.setOnClickListener(this);

        return v;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.pairing_dashboard_title);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the same two registrations that onResume adds, so the fragment stops listening
        // while paused.
        BluetoothDataReceiver.getInstance().removeDataListener(this);
        CommunicationService.getInstance().unregisterCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Bluetooth listener is added before the first initViews, so it is already in place
        // for the voltage reply to a request made while drawing the vehicle card.
        BluetoothDataReceiver.getInstance().addDataListener(this);
        initViews();

        CommunicationService.getInstance().registerCallback(this);
    }

    /**
     * Load all the data into views.
     */
    @Override
    public synchronized void initViews() {
        // Visibility of the previous-associations button follows the
        // VEHICLE_PAIRING_SHOW_PREVIOUS_ASSOCIATIONS setting on every refresh.
        if (AppSettings.getInstance().getBoolean("VEHICLE_PAIRING_SHOW_PREVIOUS_ASSOCIATIONS", false)) {
            previousAssociationsButton.setVisibility(View.VISIBLE);
        } else {
            previousAssociationsButton.setVisibility(View.GONE);
        }

        // The cancel button needs the override flag, pairing enabled and pairing mode 1 or 3; in
        // every other case it is hidden.
        if (AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false) && AppUtils.isVehiclePairingEnabled() &&
                (AppUtils.getPairingMode() == 1 || AppUtils.getPairingMode() == 3)) {
            cancelOverrideButton.setVisibility(View.VISIBLE);
        } else {
            cancelOverrideButton.setVisibility(View.GONE);
        }

        // With pairing disabled everything is hidden right away and no query is made, so
        // onVehicleListLoaded is not triggered from here.
        if (!AppUtils.isVehiclePairingEnabled()) {
            updateConnectionStatus(false);
            pairNowButton.setVisibility(View.GONE);
            pairHelpText.setVisibility(View.GONE);

            vehicleInfoCard.setVisibility(View.GONE);
            obdInfoCard.setVisibility(View.GONE);
            passThroughCard.setVisibility(View.GONE);
        } else {
            // The user name goes through escapeSql because it sits inside a quoted literal; the
            // result is delivered to this fragment's DataQueryListener callbacks,
            // onVehicleListLoaded or onReadError.
            DatabaseManager.getInstance().queryAsync(UserRecord.class, "USER_NAME='" + escapeSql(UserManager.getUserName(null)) + "'", null, this);
        }
    }

    @Override
    public synchronized void onVehicleListLoaded(ArrayList list) {
        int showVehicle;

        // An empty or null result shows an error message and leaves all views as they were.
        if (list == null || list.isEmpty()) {
            AppNavigator.getInstance().showErrorMessage("Error while loading data");
        } else {
            // Only the first matching user row is used.
            UserRecord user = (UserRecord) list.get(0);

            showVehicle = 0;

            // Because && binds tighter than ||, the first test reads: mode 0, mode 7, or mode 1
            // without Bluetooth pairing. Otherwise the vehicle is still shown outside mode 3 when
            // the stored pairing status is 1 and there are 0 pending requests; for example
            // Bluetooth mode 1 with status 1 and 0 pending gives showVehicle 1.
            if (AppUtils.getPairingMode() == 0
                    || AppUtils.getPairingMode() == 7
                    || !AppUtils.isBluetoothPairing() && AppUtils.getPairingMode() == 1) {
                showVehicle = 1;
            } else if (AppUtils.getPairingMode() != 3 &&
                    AppPreferences.getInstance().getInt("VEHICLE_PAIRING_STATUS", 0) == 1 &&
                    AppPreferences.getInstance().getInt("VEHICLE_PAIRING_PENDING_REQUESTS", 0) == 0) {
                showVehicle = 1;
            }

            // Reset first so a vehicle from an earlier load does not survive a case where it
            // should be hidden.
            vehicle = null;

            if (showVehicle != 0 && !AppUtils.isBlankString(user.getPairedVehicleId())) {
                // Looks up the vehicle by the paired trackee id; the first match is used and no
                // match leaves vehicle null.
                List<VehicleRecord> vehicles = DatabaseManager.getInstance().query(VehicleRecord.class,
                        "TRACKEE_ID='" + escapeSql(user.getPairedVehicleId()) + "'");

                if (!vehicles.isEmpty()) {
                    vehicle = vehicles.get(0);
                }
            }

            final UserRecord finalUser = user;

            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For Bluetooth the live connection state decides what is shown, not the
                    // stored user flags: only SHOW_TIME counts as connected and reveals the OBD
                    // card and, if a vehicle was resolved, the vehicle card.
                    if (AppUtils.isBluetoothPairing()) {
                        ConnectionState state = BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2();
                        updateConnectionStatus(state == ConnectionState.SHOW_TIME);

                        if (state != ConnectionState.SHOW_TIME) {
                            vehicleInfoCard.setVisibility(View.GONE);
                            obdInfoCard.setVisibility(View.GONE);
                        } else {
                            obdInfoCard.setVisibility(View.VISIBLE);
                            showObdInfo(BluetoothManager.getInstance(BaseApplication.getAppContext()).getVehicleInfo());
                            if (vehicle == null) {
                                FileLogger.debug(LOG_TAG, "Couldn't find vehicle in DB. Hiding vehicle.");
                                vehicleInfoCard.setVisibility(View.GONE);
                            } else {
                                vehicleInfoCard.setVisibility(View.VISIBLE);
                                showVehicleInfo(vehicle);
                            }
                        }

                        // The pass-through card depends only on the PASS_THROUGH setting, not on
                        // the connection state, and shows the manager's downloaded and uploaded
                        // byte counts.
                        if (AppSettings.getInstance().getBoolean("PASS_THROUGH", false)) {
                            passThroughCard.setVisibility(View.VISIBLE);

                            DataTransferStats stats = BluetoothManager.getInstance(BaseApplication
                                    .getAppContext()).getDataStats();

                            passThroughReceivedText.setText(formatSizeText(stats.getBytesDownloaded()));
                            passThroughSentText.setText(formatSizeText(stats.getBytesUploaded()));
                        } else {
                            passThroughCard.setVisibility(View.GONE);
                        }
                    } else {
                        // Without Bluetooth there is no device to describe, so the OBD and
                        // pass-through cards are hidden, and connected means the user is flagged
                        // as paired and has a non-blank paired vehicle id.
                        obdInfoCard.setVisibility(View.GONE);
                        passThroughCard.setVisibility(View.GONE);

                        updateConnectionStatus(finalUser.isPaired && !AppUtils.isBlankString
                                (finalUser.getPairedVehicleId()));

                        pairNowButton.setVisibility(View.VISIBLE);
                        if (Build.VERSION.SDK_INT < 26) {
                            pairHelpText.setVisibility(View.VISIBLE);
                        }

                        // The vehicle card follows the resolved vehicle alone, so a paired user
                        // whose vehicle is missing from the database sees no card.
                        if (vehicle == null) {
                            FileLogger.debug(LOG_TAG, "Couldn't find vehicle in DB. Hiding vehicle.");
                            vehicleInfoCard.setVisibility(View.GONE);
                        } else {
                            vehicleInfoCard.setVisibility(View.VISIBLE);
                            showVehicleInfo(vehicle);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onReadError(Exception ex) {
        // Read failures are only logged: the views keep their current state and, unlike an empty
        // result, no error message is shown.
        FileLogger.logException(LOG_TAG, "Error while reading data.", ex);
    }
}
