package com.evvivan.btaddon;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.binary.BleUtils;

/**
 * Simple class to hold the device information.
 */
public class BTDevice implements Parcelable {

    /**
     * Parcel round trips go through the private constructor, which skips the non-empty checks, so
     * parcelled instances can hold a null name or device.
     */
    public static final Creator<BTDevice> CREATOR = new Creator<BTDevice>() {

        @Override
        public BTDevice[] newArray(int size) {
            return new BTDevice[size];
        }

        @Override
        public BTDevice createFromParcel(Parcel in) {
            return new BTDevice(in);
        }
    };

    private final String deviceName;
    private final BluetoothDevice bluetoothDevice;

    public BTDevice(String deviceName, BluetoothDevice bluetoothDevice) {
        // Only this constructor guarantees a non-empty name and a non-null device.
        if(TextUtils.isEmpty(deviceName) || bluetoothDevice == null) {
            throw new RuntimeException("DeviceName or Device can not be null or empty.");
        }

        this.deviceName = deviceName;
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Get the type of device. Please check {@link DeviceType} for supported devices.
     * @return the device type, or null if the name matches no supported device.
     */
    public DeviceType getDeviceType() {
        if(BleUtils.isDanlawDevice(deviceName)) {
            return DeviceType.DANLAW;
        } else if(BleUtils.isPriratiaDevice(deviceName)) {
            return DeviceType.PRIRATIA;
        }

        // Names matching neither vendor give null, so callers must handle a missing type.
        return null;
    }

    /**
     * Get device name. This can be used to compare any known list of vehicles or get device type.
     *
     * @return the device name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * For Priratia/Danlaw device, the first three characters are removed from the device name.
     * To display device name in UI this api can be used.
     *
     * @return Return name of device to be used for display.
     */
    public String getDisplayName() {
        DeviceType type = getDeviceType();
        // A null or empty name can only come from a parcel, since the public constructor rejects
        // both.
        if(deviceName == null || TextUtils.isEmpty(deviceName)) {
            return deviceName;
        }

        if(type != DeviceType.DANLAW && type != DeviceType.PRIRATIA) {
            return deviceName;
        }

        // Assumes a matched name has at least three characters, since substring(3) throws on
        // shorter ones. A ten-character name yields its last seven.
        return deviceName.substring(3);
    }

    /**
     * The serial number of the device is its display name.
     */
    public String getSerialNumber() {
        return getDisplayName();
    }

    /**
     * Check if device is danlaw device.
     * @return true if device is Danlaw device otherwise false.
     */
    public boolean isDanlaw() {
        return BleUtils.isDanlawDevice(deviceName);
    }

    /**
     * Check if device is priratia device.
     * @return true if device is Priratia device otherwise false.
     */
    public boolean isPriratia() {
        return BleUtils.isPriratiaDevice(deviceName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof BTDevice))
            return false;
        BTDevice other = (BTDevice) obj;
        // Null checks are kept because parcel-built instances may carry null fields.
        if (bluetoothDevice == null) {
            if (other.bluetoothDevice != null)
                return false;
        } else if (!bluetoothDevice.equals(other.bluetoothDevice))
            return false;
        if (deviceName == null) {
            if (other.deviceName != null)
                return false;
        } else if (!deviceName.equals(other.deviceName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal devices hash alike; change both together.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bluetoothDevice == null) ? 0 : bluetoothDevice.hashCode());
        result = prime * result + ((deviceName == null) ? 0 : deviceName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "BTDevice [deviceName=" + deviceName + ", bluetoothDevice=" + bluetoothDevice + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor: name first, then
        // device.
        dest.writeString(deviceName);
        dest.writeParcelable(bluetoothDevice, 0);
    }

    private BTDevice(Parcel in) {
        deviceName = in.readString();
        // A null class loader uses the framework default, which can load the platform
        // BluetoothDevice class.
        bluetoothDevice = (BluetoothDevice) in.readParcelable(null);
    }
}
