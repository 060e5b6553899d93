/*
 * Fetches the customer's devices of one type and status from the fleet web service and parses the
 * data array into Device objects. The filter goes out as form-style payload. The parsed list is
 * kept in the task and read back through getDeviceList; it stays null until parseResponse has run.
 */
package com.evvivan.smartfleet.communication.commTasks.devices;

import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.smartfleet.dbobjects.Device;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FetchDevicesCommTask extends CommunicationTask {
    private final DeviceStatus deviceStatus;
    private final DeviceType2 deviceType;
    private List<Device> deviceList;

    public FetchDevicesCommTask( DeviceType2 deviceType, DeviceStatus deviceStatus,
                                 com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
        this.deviceStatus = deviceStatus;
        this.deviceType = deviceType;
    }

    @Override
    public com.evvivan.framework.communication.NetworkUtils.ServiceType getResponseType() {
        return com.evvivan.framework.communication.NetworkUtils.ServiceType.v3;
    }

    @Override
    public String getBaseUrl() {
        return com.evvivan.framework.communication.CommunicationService.getInstance().getFleetWsUrl();
    }

    @Override
    public int getHttpMethod() {
        return 1;
    }

    @Override
    public String getPath() {
        return getResponseType().name() + "/customer/devices.json";
    }

    @Override
    public String getPayload() {
        String payload = new String();
        payload += "deviceTypeId=" + deviceType.getTypeConstant();
        // The status is sent as the enum ordinal, so INACTIVE is 0 and ACTIVE is 1. Reordering
        // DeviceStatus changes what the server receives.
        payload += "&status=" +  deviceStatus.ordinal();
        return payload;
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Device>>() {}.getType();
        // The TypeToken keeps the generic element type, so Gson builds Device instances rather
        // than maps. The response must hold a "data" array.
        deviceList = gson.fromJson(response.get("data").getAsJsonArray(), type);
    }

    public List getDeviceList() {
        return deviceList;
    }

    public enum DeviceStatus {
        INACTIVE,
        ACTIVE
    }
}
