/*
 * Singleton receiver for the Bluetooth add-on's data and connect-error broadcasts; setupReceiver
 * registers it on the application context and cleanup tears it down. For a user with a valid
 * session and accepted EULA, it sorts each command response by type. PID, J-Bus and Priratia data
 * update the shared speed, and event responses play a configured alert sound. Basic OBD packets go
 * to data listeners and become stored GPS points, battery voltage records or odometer readings.
 * GPS points can also be streamed over a lazily opened websocket when a setting allows it, and the
 * last speed and GPS point are kept for callers.
 */
package com.evvivan.smartfleet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.AlertNotificationSoundConfig;
import com.evvivan.smartfleet.dbobjects.BatteryVoltageRecord;
import com.evvivan.smartfleet.dbobjects.GpsPoint;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.evvivan.smartfleet.utility.handlers.SoundAlarmController;
import com.google.gson.Gson;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import websocket.SocketClient;
import websocket.SocketListener;

import nordeno.CommandResponseBase;
import nordeno.PidCommandResponse;
import nordeno.PidValue;

import app.telematics.DeviceInfo;
import app.telematics.GpsData;
import app.telematics.ImmutableDataPacket;

import app.telematics2.BTEventId;
import app.telematics2.ConnectionState;
import app.telematics.JbusSpn;
import app.telematics2.ObdCommand;
import app.telematics2.ObdPid;

import torravik.SpeedListener;

import events.EventCommandResponse;
import events.EventInfo;
import events.JBusTripDataEvent;

import priratia.data.PriratiaCommandResponse;
import priratia.data.PriratiaData;

import database.DatabaseManager;

/**
 * Receives the data from Bluetooth device. This class handles all the data communication related to bluetooth.
 */
public class BluetoothDataReceiver extends BroadcastReceiver
{
    private static final String TAG = "BluetoothDataReceiver";

    /**
     * Guards setupReceiver and cleanup, so the receiver is registered at most once and
     * unregistered only when it is registered.
     */
    private boolean receiverRegistered = false;

    /**
     * -1 means no valid speed. It is set on null or unparseable input, and getSpeed also returns
     * -1 while the device is not in the SHOW_TIME state.
     */
    private double speed = -1;
    // nothing registers PID or event listeners, so these sets stay empty
    private final CopyOnWriteArraySet<Object> pidListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<Object> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * Copy-on-write sets let listeners be added or removed while onReceive iterates over them, and
     * a listener added twice is held once.
     */
    private final CopyOnWriteArraySet<DataListener> dataListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<SpeedListener> speedListeners = new CopyOnWriteArraySet<>();

    /**
     * Created lazily by streamGpsPoint. The socket listener sets it back to null on failure or
     * disconnect, so the next point builds a new client.
     */
    private SocketClient socketClient;
    private Gson gson;
    private SocketListener socketListener;
    /**
     * Updated only for a GPS_BASIC packet with valid coordinates and a non-blank vehicle name.
     */
    private GpsPoint lastGpsData;

    // private constructor to make sure an instance of this class can be only accessed via getInstance()
    private BluetoothDataReceiver()
    {
    }

    /**
     * Built once and reused by every new SocketClient until closeSocket or cleanup clears it;
     * synchronized so concurrent callers share one instance.
     */
    private synchronized SocketListener getSocketListener()
    {
        if (socketListener == null) {
            socketListener = new SocketListener()
            {
                @Override
                public void onFailure(String message, Throwable error)
                {
                    // Dropping the client makes the next streamGpsPoint create a fresh one instead
                    // of reusing the failed client.
                    socketClient = null;
                    Logger.error(TAG, "Error while connecting to socket.", error);
                }

                @Override
                public void onConnected(String message)
                {
                    Logger.debug(TAG, "WebSocket connected.");
                }

                @Override
                public void onDisconnected()
                {
                    socketClient = null;
                    Logger.debug(TAG, "Socket disconnected...");
                }

                @Override
                public void onErrorMessage(String message)
                {
                    Logger.error(TAG, "Socket error : " + message);
                }
            };
        }

        return socketListener;
    }

    /**
     * Lazily creates the single instance. Because cleanup sets it back to null, the next call
     * after cleanup returns a new receiver with empty listener sets that is not yet registered.
     */
    public static synchronized BluetoothDataReceiver getInstance()
    {
        if (instance == null) {
            instance = new BluetoothDataReceiver();
        }
        return instance;
    }

    private String getSocketUrl()
    {
        if (AppUtils.isProdEnvironment()) {
            return "https://lds.fleet.example/fleet-lds/liveMap/websocket";
        }
        else {
            // Other environments: the live-map service on the host of the environment's fleet web
            // service (communication.properties, or the system property of the same key).
            return CommunicationService.getInstance().getFleetWsUrl().replaceFirst("^(\\w+://[^/]+).*$", "$1")
                    + "/fleet-lds/liveMap/websocket";
        }
    }

    /**
     * Reads the string returned as speed and sets it.
     *
     * @param obj - object as read from the response by the bluetooth library.
     */
    private void updateSpeed(Object obj)
    {
        // A null value resets the speed to -1 without notifying speed listeners.
        if (obj == null) {
            Logger.error(TAG, "Null speed reorted.");
            speed = -1;
            return;
        }

        try {
            // The value's toString is parsed, so both strings and boxed numbers work, e.g. "42.5"
            // gives 42.5. Listeners are notified before the pairing record is written. Any
            // exception, including one from recording, sets speed back to -1.
            speed = Double.parseDouble(obj.toString());

            // send updates to all the listeners.
            for (SpeedListener sl : speedListeners) {
                sl.onSpeedChanged(speed);
            }

            // store the current speed also for pairing data.
            PairingHandler.recordSpeed(UserManager.getCurrentUser().userName, BluetoothManager.getInstance(BaseApplication.getAppContext())
                    .getVehicleName(), speed);
        }
        catch (Exception e) {
            Logger.error(TAG, "Error while parsing speed.", e);
            speed = -1;
        }
    }

    private void processJbusData(EventInfo eventInfo)
    {
        // A failed cast, e.g. for an event that is not a JBusTripDataEvent, is caught and logged
        // below.
        try {
            JBusTripDataEvent tripDataEvent = (JBusTripDataEvent) eventInfo;
            if (tripDataEvent.getSpnList() == null) {
                return;
            }

            // Categories 0 and 15 take speed only from SPN 0xFFFE; 1 to 7 take it from 0x0D or
            // 0xFFFE; 8 to 12 take it from 0x54, 0xC0, 0xD4 or 0xFFFE. Other categories are
            // ignored. Every matching SPN calls updateSpeed, so the last match in the list wins.
            for (JbusSpn spn : (java.util.List<JbusSpn>) tripDataEvent.getSpnList()) {
                // the spn ids that carry the current speed depend on the category.
                switch (spn.getCategory()) {
                    case 0:
                    case 15:
                        if (spn.getSpnId() == 0xFFFE) {
                            updateSpeed(spn.getValue());
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (spn.getSpnId() == 0x0D || spn.getSpnId() == 0xFFFE) {
                            updateSpeed(spn.getValue());
                        }
                        break;

                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:

                        switch (spn.getSpnId()) {
                            case 0x54:
                            case 0xC0:
                            case 0xD4:
                            case 0xFFFE:
                                updateSpeed(spn.getValue());
                                break;
                        }
                        break;
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG, "Error reading jbus data", e);
        }
    }

    /**
     * Plays the alert sound based on the alert notifications configuration.
     *
     * @param tripEventCode the alert code
     */
    private void playAlertSound(int tripEventCode)
    {
        // Sounds are played only while web notifications are enabled, and the setting defaults to
        // off.
        if (!AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
            Logger.error(TAG, "Web Notification is disabled. Not playing alert sound.");
            return;
        }

        BTDevice device = null;
        try {
            device = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConnectedDevice();
        }
        catch (Exception e) {
            Logger.error(TAG, "");
        }

        if (device == null) {
            Logger.error(TAG, "No connected bluetooth device.");
            return;
        }

        DatabaseManager dbManager = DatabaseManager.getInstance();
        // The connected device's display name is matched against the SERIAL_NUM column, with
        // single quotes doubled inside the literal.
        String serialNum = device.getDisplayName();
        // Only rows with sound enabled (1) for this alert type count; when several match, the
        // first row's file name decides.
        List<AlertNotificationSoundConfig> alerts = dbManager.query(AlertNotificationSoundConfig.class,
                "SERIAL_NUM='" + String.valueOf(serialNum).replace("'", "''") + "'" + " AND " + "SOUND_NOTIFICATION_ENABLED" + "=1" + " AND " + "ALERT_TYPE" + "=" + tripEventCode);

        if (alerts == null || alerts.isEmpty()) {
            Logger.error(TAG, "Found no configured alert.");
            return;
        }

        String soundFileName = alerts.get(0).getSoundFileName();

        // pick the bundled sound matching the configured file name; defaults to the system fault sound.
        int rawResId = R.raw.alarm_sound_system_fault;
        // Names are compared ignoring case, e.g. "Pizzicato.MP3" selects the pizzicato sound.
        if (soundFileName.equalsIgnoreCase("alarm-frenzy.mp3")) {
            rawResId = R.raw.alarm_sound_frenzy;
        }
        else if (soundFileName.equalsIgnoreCase("answer-quickly.mp3")) {
            rawResId = R.raw.alarm_sound_answer_quickly;
        }
        else if (soundFileName.equalsIgnoreCase("may-i-have-your-attention.mp3")) {
            rawResId = R.raw.alarm_sound_attention;
        }
        else if (soundFileName.equalsIgnoreCase("pizzicato.mp3")) {
            rawResId = R.raw.alarm_sound_pizzicato;
        }
        else if (soundFileName.equalsIgnoreCase("system-fault.mp3")) {
            rawResId = R.raw.alarm_sound_system_fault;
        }

        // Builds an android.resource URI with the package as authority and the numeric resource id
        // as path, which the sound controller plays.
        Uri uri = new Uri.Builder().scheme("android.resource").authority("com.evvivan.smartfleet")
                .path(Integer.toString(rawResId)).build();
        SoundAlarmController.getInstance("bt.live.event.notification").play(uri);
    }

    // called when a new gps point is read and needs to be streamed.
    private void streamGpsPoint(GpsPoint gpsPoint)
    {
        // The setting is read for every point, so turning it off closes an open socket when the
        // next point arrives.
        if (AppSettings.getInstance().getBoolean("STREAM_GPS_POINTS", false)) {
            try {
                if (socketClient == null || socketClient.isClosed()) {
                    socketClient = new SocketClient(getSocketListener());
                }

                // connect is called only when the client is neither connected nor connecting, so a
                // burst of points doesn't start parallel connections.
                if (!socketClient.isConnected() && !socketClient.isConnecting()) {
                    socketClient.connect(getSocketUrl(), null, null);
                }

                // A point is sent only if the socket is connected at this moment; points arriving
                // while it is still connecting are not sent here.
                if (socketClient.isConnected()) {
                    if (gson == null) {
                        gson = new Gson();
                    }
                    socketClient.sendMessage("/app/updates", gson.toJson(gpsPoint));
                }
            }
            catch (Exception e) {
                Logger.error(TAG, "Error during real time tracking.", e);
            }
        }
        else if (socketClient != null) {
            closeSocket();
        }
    }

    public void addDataListener(DataListener listener)
    {
        // Null listeners are ignored; adding the same listener again has no effect.
        if (listener != null) {
            dataListeners.add(listener);
        }
    }

    public void addSpeedListener(SpeedListener listener)
    {
        if (listener != null) {
            speedListeners.add(listener);
        }
    }

    /**
     * Function to close the opened socket (if any)
     */
    public void closeSocket()
    {
        // Disconnects only if not already closed, then drops both client and listener, so the next
        // stream starts from scratch.
        if (socketClient != null) {
            if (!socketClient.isClosed()) {
                socketClient.disconnect();
            }
            socketClient = null;
        }
        socketListener = null;
    }

    /**
     * This cleanup the object and unregister it.
     */
    public void cleanup()
    {
        // Without a registration there is nothing to undo, and the static instance is left as it
        // is.
        if (!receiverRegistered) {
            return;
        }

        // After unregistering, the static instance is cleared so getInstance creates a new
        // receiver; listeners added to this one are not carried over.
        BaseApplication.getAppContext().unregisterReceiver(this);
        if (socketClient != null) {
            socketClient.disconnect();
            socketClient = null;
        }

        socketListener = null;

        gson = null;
        receiverRegistered = false;
        instance = null;
        Logger.debug(TAG, "cleanup Done");
    }

    /**
     * Function to retrieve the last retrieve speed value. The returned value is valid only when a connection is established and data is being received.
     * It will return -1 otherwise.
     *
     * @return the last speed value
     */
    public double getSpeed()
    {
        // The stored speed is reported only in the SHOW_TIME state, so a value left from an
        // earlier connection yields -1.
        if (BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2() != ConnectionState.SHOW_TIME) {
            return -1;
        }
        return speed;
    }

    public GpsPoint getLastGpsData()
    {
        return lastGpsData;
    }

    public void removeDataListener(DataListener listener)
    {
        dataListeners.remove(listener);
    }

    public void removeSpeedListener(SpeedListener listener)
    {
        speedListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts without an action are ignored, as are all broadcasts while the session or
        // EULA is not valid or vehicle selection is off.
        if (intent == null || AppUtils.isBlankString(intent.getAction())) {
            return;
        }

        if (!UserManager.hasValidSession() || !UserManager.hasEulaAccepted()) {
            Logger.debug(TAG, "onReceive : user is not validated yet.");
            return;
        }
        if (!AppUtils.shouldSelectVehicle()) {
            Logger.debug(TAG, "onReceive : OccupantRecognition is not enabled.");
            return;
        }

        if ("com.evvivan.btaddon.action.DATA_RECEIVED".equals(intent.getAction())) {
            Logger.debug(TAG, "onReceive. Received Command Response.");

            // The response arrives as a serialized extra; a missing one ends processing.
            CommandResponseBase response = (CommandResponseBase) intent.getSerializableExtra("com.evvivan.btaddon.extra.EVENT_DATA");
            if (response == null) {
                return;
            }

            Logger.debug(TAG, "Channel + " + response.getChannelType() + " CommandId : " + response.getCommandId() + " Received Data : " + response);

            // A failed response updates no speed, GPS point or record. When it is a basic data
            // packet it is still passed to data listeners, and the method then returns.
            if (!response.isSuccessResponse()) {
                Logger.error(TAG, "Error while executing the command Id : " + response.getCommandId() + " On channel : " + response.getChannelType()
                        + " NRC Code : " + response.getNrcCode());
                if (response instanceof PidCommandResponse) {
                    Iterator<Object> iterator = pidListeners.iterator();
                    if (iterator.hasNext()) {
                        iterator.next();
                        throw null;
                    }
                }
                else if (response instanceof EventCommandResponse) {
                    Iterator<Object> iterator = eventListeners.iterator();
                    if (iterator.hasNext()) {
                        iterator.next();
                        throw null;
                    }
                }
                else if (response instanceof ImmutableDataPacket) {
                    for (DataListener dl : dataListeners) {
                        dl.onBasicData((ImmutableDataPacket) response);
                    }
                }

                return;
            }

            if (response instanceof PidCommandResponse) {
                // a pid response.
                PidCommandResponse pidResponse = (PidCommandResponse) response;

                List<PidValue> pidValues = pidResponse.getValues();
                // Only VEHICLE_SPEED values update speed; with several speed values in one
                // response, the last one wins.
                for (PidValue val : pidValues) {
                    Logger.debug(TAG, "Received PID Data. PID : " + val.getPid() + " Val : " + val.getValue());
                    // currently the only generic pid getting used is vehicle speed.
                    if (val.getPid() == ObdPid.VEHICLE_SPEED) {
                        updateSpeed(val.getValue());
                    }
                }
                Iterator<Object> iterator = pidListeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
            else if (response instanceof EventCommandResponse) {
                EventInfo info = ((EventCommandResponse) response).getEventInfo();
                if (info != null) {
                    // Each event type maps to the alert type code used in the sound config query:
                    // over-speeding 1, idling 3, hard acceleration 8, hard braking 7,
                    // accelerometer Y 17. J-Bus trip data is read for speed instead, and other
                    // types play nothing.
                    BTEventId eventId = info.getEventType();

                    Logger.error(TAG, "Bluetooth Event time is : " + info.getEventTime());
                    // play the configured alert sound for the event type.
                    switch (eventId) {
                        case OVER_SPEEDING:
                            playAlertSound(1);
                            break;
                        case IDLING:
                            playAlertSound(3);
                            break;
                        case HARD_ACCELERATION:
                            playAlertSound(8);
                            break;
                        case HARD_BRAKING:
                            playAlertSound(7);
                            break;
                        case ACCELEROMETER_Y:
                            playAlertSound(17);
                            break;
                        case JBUS_TRIP_DATA:
                            processJbusData(info);
                            break;
                    }
                }
                else {
                    Logger.error(TAG, "Event monitoring is disabled.");
                }

                Logger.error(TAG, "Received event data at the app : " + info);
                Iterator<Object> iterator = eventListeners.iterator();
                if (iterator.hasNext()) {
                    iterator.next();
                    throw null;
                }
            }
            else if (response instanceof ImmutableDataPacket) {
                int cmdId = response.getCommandId();

                ImmutableDataPacket packet = (ImmutableDataPacket) response;

                Logger.debug(TAG, "Received basic Data : " + cmdId + " Data : " + packet.getData());

                // pass the data to anyone who is interested in this data.
                for (DataListener dl : dataListeners) {
                    dl.onBasicData(packet);
                }

                if (response.getCommandId() == ObdCommand.GPS_BASIC.getCommandId()) {
                    try {
                        GpsData gDat = (GpsData) ((ImmutableDataPacket) response).getData();
                        // A latitude or longitude of exactly -1 marks the reading as invalid, so a
                        // point like (-1, 10.5) is rejected.
                        if (gDat == null || gDat.getLatitude() == -1 || gDat.getLongitude() == -1) {
                            Logger.error(TAG, "Invalid GpsData : " + gDat);
                        }
                        else {
                            String serialNum = BluetoothManager.getInstance(BaseApplication.getAppContext()).getVehicleName();
                            if (!AppUtils.isBlankString(serialNum)) {
                                GpsPoint point = new GpsPoint();

                                // The point's time is the phone's clock when the packet is
                                // handled, not a time taken from the device.
                                point.time = System.currentTimeMillis();
                                point.serialNum = serialNum;
                                point.latitude = gDat.getLatitude();
                                point.longitude = gDat.getLongitude();
                                point.course = gDat.getCog();

                                // keep the last GPS point.
                                lastGpsData = point;

                                // Saved before streaming, so the point is stored even when
                                // streaming is off or fails.
                                DatabaseManager.getInstance().save(point);

                                // send the GPS data to web socket.
                                streamGpsPoint(point);
                            }
                            else {
                                Logger.error(TAG, "Invalid Serial Num : " + serialNum);
                            }
                        }
                    }
                    catch (Exception e) {
                        Logger.error(TAG, "error while paring obd gps data.");
                    }
                }
                else if (response.getCommandId() == ObdCommand.BATTERY_VOLTAGE.getCommandId()) { // battery voltage.
                    // convert the data to double.
                    String batt = (String) packet.getData();
                    // The payload is read as a String, e.g. "12.6" parses to 12.6. A blank value
                    // ends onReceive, and a non-number is logged below.
                    if (AppUtils.isBlankString(batt)) {
                        return;
                    }
                    try {
                        double voltage = Double.parseDouble(batt);
                        DeviceInfo dInfo = BluetoothManager.getInstance(BaseApplication.getAppContext()).getVehicleInfo();

                        // A record needs the vehicle's VIN; without it the voltage is only logged
                        // and dropped.
                        if (dInfo == null || AppUtils.isBlankString(dInfo.getVin())) {
                            Logger.debug(TAG, "Received battery voltage but either DeviceInfo or vin is null.");
                        }
                        else {
                            // create an object for DB and save.
                            BatteryVoltageRecord record = new BatteryVoltageRecord(System.currentTimeMillis(), dInfo.getVin(), dInfo.getSerialNumber(),
                                    voltage);
                            DatabaseManager.getInstance().save(record);
                        }
                    }
                    catch (NumberFormatException e) {
                        Logger.error(TAG, "Error parsing battery voltage. " + batt, e);
                    }
                }
                else if (response.getCommandId() == ObdCommand.ODOMETER.getCommandId()) { // odometer.
                    try {
                        // The payload must be a Double; any other type throws a
                        // ClassCastException, which is caught along with recording errors.
                        Double odometer = (Double) ((ImmutableDataPacket) response).getData();
                        PairingHandler.recordOdometer(UserManager.getCurrentUser().userName, BluetoothManager.getInstance(
                                BaseApplication.getAppContext()).getVehicleName(), odometer);
                    }
                    catch (Exception e) {
                        Logger.error(TAG, "Received odometer. Error whle sending.", e);
                    }
                }
            }
            else if (response instanceof PriratiaCommandResponse) {
                // priratia data packet.
                PriratiaCommandResponse geomResponse = (PriratiaCommandResponse) response;
                // Speed is updated before the odometer is handled, so a failure while recording
                // the odometer does not undo the speed update.
                updateSpeed(geomResponse.getPriratiaData().getVehicleSpeed());
                // also send odometer if priratia sends it.
                try {
                    Double odometer = ((PriratiaCommandResponse) response).getPriratiaData().getOdometer();
                    PairingHandler.recordOdometer(UserManager.getCurrentUser().userName, BluetoothManager.getInstance(BaseApplication.getAppContext())
                            .getVehicleName(), odometer);
                }
                catch (Exception e) {
                    Logger.error(TAG, "Received priratia data. Error while sending odometer.", e);
                }

                // send notification to any listener registered for the data events.
                for (DataListener dataListener : dataListeners) {
                    // Data listeners get the Priratia payload after speed and odometer are
                    // handled.
                    dataListener.onPriratiaData(geomResponse.getPriratiaData());
                }
            }
        }
        else if ("com.evvivan.btaddon.action.INTERNAL_CONNECT_ERROR".equals(intent.getAction())){
            try {
                // Error text and device name are added to the analytics bundle only when
                // non-blank; if reading the extras fails, the event is logged without parameters.
                String errorMsg = intent.getStringExtra("com.evvivan.btaddon.extra.ERROR");
                BTDevice btDevice = intent.getParcelableExtra("com.evvivan.btaddon.extra.DEVICE");

                Bundle bundle = new Bundle();
                if (!AppUtils.isBlankString(errorMsg)) {
                    bundle.putString("Error", errorMsg);
                }
                if (btDevice != null && !AppUtils.isBlankString(btDevice.getDisplayName())) {
                    bundle.putString("SerialNum", btDevice.getDisplayName());
                }

                AnalyticsUtils.getInstance().logEvent("BLUETOOTH_CONNECT_FAILURE", bundle);
            }
            catch (Exception e){
                AnalyticsUtils.getInstance().logEvent("BLUETOOTH_CONNECT_FAILURE");
            }
        }
    }

    public void setupReceiver()
    {
        // Repeated calls are ignored until cleanup resets the flag.
        if (receiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evvivan.btaddon.action.DATA_RECEIVED");
        filter.addAction("com.evvivan.btaddon.action.INTERNAL_CONNECT_ERROR");
        // Registration on the application context ties the receiver to the app rather than to an
        // activity, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching it.
        BaseApplication.getAppContext()
                .registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        Logger.debug(TAG, "setupReceiver Done");
    }

    /**
     * Set by getInstance and cleared by cleanup.
     */
    private static BluetoothDataReceiver instance;

    // listener notified about basic OBD data packets and Priratia data.
    public interface DataListener
    {
        /**
         * Called for every successful Priratia response.
         */
        void onPriratiaData(PriratiaData data);

        /**
         * Called for every basic data packet, including ones whose command failed.
         */
        void onBasicData(ImmutableDataPacket packet);

    }
}
