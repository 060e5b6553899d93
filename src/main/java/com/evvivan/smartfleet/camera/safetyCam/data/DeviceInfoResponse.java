/*
 * Maps a camera device-info reply and exposes its config file name, firmware version and serial
 * number through getters that tolerate missing parts.
 */
package com.evvivan.smartfleet.camera.safetyCam.data;

import com.google.gson.annotations.SerializedName;

public class DeviceInfoResponse extends BaseResponse {
    @SerializedName("data")
    private DeviceInfo data;

    /**
     * Returns null when the data block or its config entry is missing, so a partial reply gives
     * null instead of throwing.
     */
    public String getConfigName() {
        return data != null && data.config != null ? data.config.name : null;
    }

    public String getFirmwareVersion() {
        // Same null rule as above, applied to the firmware block.
        return data != null && data.firmware != null ? data.firmware.version : null;
    }

    public String getSerialNumber() {
        return data == null ? null : data.serialNumber;
    }

    private class DeviceInfo {
        @SerializedName("config")
        private FileEntry config;

        @SerializedName("firmware")
        private FirmwareInfo firmware;

        @SerializedName("macAddress")
        private String macAddress;

        @SerializedName("serialNumber")
        private String serialNumber;
    }
}
