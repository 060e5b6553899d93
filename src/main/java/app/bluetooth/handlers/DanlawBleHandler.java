/*
 * Drives one vehicle adapter session over BLE. Once the GATT link is ready, the handler either
 * sends a health-check command or goes straight to authorisation. It then sends an authentication
 * request on each status update until the connection state is AUTHENTICATED or SHOW_TIME. The
 * authStage field is shared across these callbacks: stage 0 sends the Base64 form of the display
 * name, and one failure switches to stage 1 with the raw name before giving up with error -5.
 * After authorisation, the profile flags choose the follow-up PID requests, and the RPM checks use
 * the same flags to decide whether to proceed or disconnect.
 */
package app.bluetooth.handlers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.binary.ScanStateMachine;
import app.bluetooth.parser.ParserManager;
import app.telematics.HealthInfo;
import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;
import app.telematics2.ObdPid;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DeviceType;
import nordeno.CommandResponseBase;

public class DanlawBleHandler extends BleHandler {
    
    /**
     * Starts at 0 and becomes 1 after one failed authentication; every onGattReady resets it to 0.
     * It picks the key form in sendAuthRequest, and at 1 it makes onDeviceAuthorised send an extra
     * authorize command.
     */
    private byte authStage;
    
    public DanlawBleHandler(Context context, BtConfig profile, ScanStateMachine sm) {
        super(context, profile, DeviceType.DANLAW, sm);
        
        ParserManager parserManager = ParserManager.getInstance();
        // The handler registers itself with the ParserManager singleton for this device type;
        // release resets that singleton again.
        parserManager.start(DeviceType.DANLAW, context, this);
    }
    
    private String encodeToBase64(String data) {
        // Encodes the platform-default bytes with no '=' padding and no line breaks, so "AB"
        // becomes "QUI" rather than "QUI=".
        return new String(Base64.encode(data.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP));
    }
    
    private void sendAuthRequest() {
        String deviceKey = device.getDisplayName();
        // Separators are stripped from the MAC, so AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF;
        // device and its BluetoothDevice must be non-null here.
        String macAddress = device.getBluetoothDevice().getAddress().replaceAll(":", "");
        byte[] data = null;
        // Stage 0 passes the encoded display name as the last argument; stage 1 passes the display
        // name unchanged.
        if (authStage == 0) {
            data = BleUtils.buildAuthCommand(deviceKey, macAddress, encodeToBase64(deviceKey));
        }
        else {
            data = BleUtils.buildAuthCommand(deviceKey, macAddress, deviceKey);
        }
        
        sendData(data);
    }
    
    @Override
    protected void onGattReady(BluetoothDevice gatt) {
        BleLog.debug("DanlawBleHandler", "onGattConnectionSuccess");
        stateMachine.setState(ConnectionState.CONNECTED);
        // Each new GATT session restarts from the encoded-key attempt and drops any earlier
        // sessionMap.
        authStage = 0;
        sessionMap = null;
        
        startWatchDog(profile.getPollInterval());
        
        // With the profile enabled, authentication waits for the health-check exchange; otherwise
        // the device is treated as authorised at once, and with authStage still 0 no authorize
        // command is sent.
        if (profile.isEnabled()) {
            sendData(BleUtils.buildCommand(ObdCommand.HEALTH_CHECK.getCommandId()));
        }
        else {
            onDeviceAuthorised();
        }
    }
    
    public void onStatusUpdate(HealthInfo health) {
        
        ConnectionState connectionState = BluetoothManager.getInstance(context).getState2();
        // Any status update that arrives before authentication completes sends another request, so
        // requests repeat per update until the state reaches AUTHENTICATED or SHOW_TIME.
        if (ConnectionState.AUTHENTICATED != connectionState && ConnectionState.SHOW_TIME != connectionState) {
            sendAuthRequest();
        }
        
    }
    
    public void onAuthenticationFailed(int errorCode) {
        // The state falls back to CONNECTED, so later status updates still pass the
        // not-authenticated check in onStatusUpdate.
        stateMachine.setState(ConnectionState.CONNECTED);
        BleLog.debug("BluetoothHandler", "Authentication failed errorCode : " + errorCode + "  Type : " + authStage);
        
        // Try other way, just once.
        if (authStage == 0) {
            // Stage 1 makes the retry use the raw display name; a second failure lands in the else
            // branch.
            authStage = 1;
            sendAuthRequest();
        }
        else {
            // Final failure reports -5 both through onConnectionFailed and as a broadcast extra,
            // attaches the device's error code as the NRC extra, and then drops the device
            // reference.
            onConnectionFailed(-5);
            
            Intent intent = new Intent("com.evvivan.btaddon.action.ERROR");
            intent.putExtra("com.evvivan.btaddon.extra.ERROR", -5);
            intent.putExtra("com.evvivan.btaddon.extra.DEVICE_NRC", errorCode);
            BleUtils.sendBroadcast(context, intent);
            device = null;
        }
    }
    
    public void onRpmConnectCheck(CommandResponseBase response) {
        if(response == null) {
            BleLog.info("DanlawBleHandler", "Null rpm response.");
            return;
        }
        
        // Responses are ignored unless the state is AUTHENTICATED, so one arriving after a drop or
        // failure has no effect.
        if (BluetoothManager.getInstance(context).getState2() != ConnectionState.AUTHENTICATED) {
            return;
        }
        
        // Only a non-success response whose NRC error code is exactly 2 counts as failing; a
        // failed response with code 3, or with no NRC at all, still proceeds.
        if (response.isSuccessResponse()
                || (response.getNrcCode() == null || response.getNrcCode().getErrorCode() != 2)) {
            BleLog.debug("DanlawBleHandler", "All conditions good, lets connect.");
            
            // Uses the same flag ladder as onDeviceAuthorised, minus the data-logging branch.
            // Retry requests DEVICE_INFO, auto-PID requests SUPPORTED_PIDS, both flags request
            // both, and neither flag calls onSpeedReceived directly.
            if (profile.isRetryEnabled() && profile.isAutoPid()) {
                BluetoothManager.getInstance(context).requestPid(ObdCommand.DEVICE_INFO.getCommandId());
                BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
            }
            else if (profile.isRetryEnabled()) {
                BluetoothManager.getInstance(context).requestPid(ObdCommand.DEVICE_INFO.getCommandId());
            }
            else if (profile.isAutoPid()) {
                BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
            }
            else {
                onSpeedReceived(device);
            }
        }
        else {
            // Disconnects with reason -8 only while a device is held; after a final authentication
            // failure the device is null and nothing happens.
            if (device != null) {
                BleLog.debug("DanlawBleHandler", "Connecting without trip, disconnect.");
                disconnectByUser(device, -8);
            }
        }
    }
    
    /**
     * Applies exactly the same state check, failure test and flag branches as onRpmConnectCheck,
     * here to the retried RPM response.
     */
    public void onRpmConnectCheckRetry(CommandResponseBase response) {
        if(response == null) {
            BleLog.info("DanlawBleHandler", "Null rpm response.");
            return;
        }
        
        if (BluetoothManager.getInstance(context).getState2() != ConnectionState.AUTHENTICATED) {
            return;
        }
        
        if (response.isSuccessResponse()
                || (response.getNrcCode() == null || response.getNrcCode().getErrorCode() != 2)) {
            BleLog.debug("DanlawBleHandler", "All conditions good, lets connect.");
            
            if (profile.isRetryEnabled() && profile.isAutoPid()) {
                BluetoothManager.getInstance(context).requestPid(ObdCommand.DEVICE_INFO.getCommandId());
                BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
            }
            else if (profile.isRetryEnabled()) {
                BluetoothManager.getInstance(context).requestPid(ObdCommand.DEVICE_INFO.getCommandId());
            }
            else if (profile.isAutoPid()) {
                BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
            }
            else {
                onSpeedReceived(device);
            }
        }
        else {
            if (device != null) {
                BleLog.debug("DanlawBleHandler", "Connecting without trip, disconnect.");
                disconnectByUser(device, -8);
            }
        }
    }
    
    public void onDeviceAuthorised() {
        // After a stage-1 authentication, and only for an active profile, an authorize command
        // carrying both the raw and the encoded key is sent before the state changes.
        if (authStage == 1 && profile.isActive()) {
            String deviceKey = device.getDisplayName();
            String macAddressKey = device.getBluetoothDevice().getAddress().replaceAll(":", "");
            sendData(BleUtils.buildAuthorizeCommand(deviceKey, macAddressKey, deviceKey, encodeToBase64(deviceKey)));
        }
        
        clearSupportedPids();
        stateMachine.setState(ConnectionState.AUTHENTICATED);

        // Data logging outranks the retry and auto-PID flags and requests only vehicle speed; with
        // no flag set, onSpeedReceived is called at once.
        if (profile.isDataLogging()) {
            BluetoothManager.getInstance(context).requestPid(ObdPid.VEHICLE_SPEED.getCommandId());
        }
        else if (profile.isRetryEnabled() && profile.isAutoPid()) {
            BluetoothManager.getInstance(context).requestPid(ObdCommand.DEVICE_INFO.getCommandId());
            BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
        }
        else if (profile.isRetryEnabled()) {
            BluetoothManager.getInstance(context).requestPid(ObdCommand.DEVICE_INFO.getCommandId());
        }
        else if (profile.isAutoPid()) {
            BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
        }
        else {
            BleLog.info("DanlawBleHandler", "Device Authorised no extra check required. SHOW_TIME");
            onSpeedReceived(device);
        }
    }
    
    @Override
    protected void release() {
        // Base cleanup runs first, then the parser singleton started in the constructor is reset.
        super.release();
        
        ParserManager.getInstance().reset();
    }
}
