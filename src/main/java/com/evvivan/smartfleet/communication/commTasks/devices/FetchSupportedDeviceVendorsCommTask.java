/*
 * Downloads the vendors supported for one device type, keeps the ones that map to known
 * DeviceVendor values, and caches that list in AppSettings. If a cached list already existed and
 * its contents differ, a driver whose Bluetooth setup is done has the Bluetooth SDK cleaned up and
 * reinitialised. Scanning or vehicle connection is then restarted, depending on the fragment
 * currently shown.
 */
package com.evvivan.smartfleet.communication.commTasks.devices;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.pair.OccupantRecognitionFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.DeviceVendor;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FetchSupportedDeviceVendorsCommTask extends CommunicationTask {

    private final DeviceType2 deviceType;
    private List<DeviceVendor> supportedVendors;

    public FetchSupportedDeviceVendorsCommTask(DeviceType2 deviceType, com.evvivan.framework.communication.CommunicationHandler handler) {
        super(null, handler);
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
        // The device type travels in the query string; getPayload returns null, so no body is
        // built.
        return getResponseType().name() + "/devices/vendors?deviceTypeId=" + deviceType.getTypeConstant();
    }

    @Override
    public String getPayload() {
        return null;
    }

    @Override
    public void parseResponse(JsonObject response) {
        Gson gson = new Gson();
        Type responseType = new TypeToken<ArrayList<VendorInfo>>() {}.getType();
        // Each entry's vendorId lands in VendorInfo.typeId through the SerializedName mapping.
        final List<VendorInfo> vendors = gson.fromJson(response.get("data").getAsJsonArray(), responseType);

        supportedVendors = new ArrayList<>();

        // Ids that DeviceVendor.fromTypeId does not map yield null and are dropped, so the cached
        // list holds only known vendors.
        for (VendorInfo vendor : vendors) {
            DeviceVendor deviceVendor = DeviceVendor.fromTypeId(vendor.typeId);
            if (deviceVendor != null) {
                supportedVendors.add(deviceVendor);
            }
        }

        // The old value must be read before the new one is written. Reversing these two lines
        // would compare the new list with itself, and a change would never be detected.
        String existingVendorList = AppSettings.getInstance().getString("obd.device.type", null);
        AppSettings.getInstance().setString("obd.device.type", gson.toJson(supportedVendors));

        // With no cached value, as on the first fetch, the list is only stored and Bluetooth is
        // left untouched.
        if (existingVendorList != null) {
            List<DeviceVendor> existingVendors = gson.fromJson(existingVendorList, new TypeToken<ArrayList<DeviceVendor>>() {}.getType());

            // compare sorted copies so the stored order does not matter
            if (!existingVendors.stream().sorted().collect(Collectors.toList())
                    .equals(supportedVendors.stream().sorted().collect(Collectors.toList()))) {
                // The restart happens only when setup is done and the user role is DRIVER. For any
                // other role, a changed vendor list only updates the cache.
                if (BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone() && UserManager.getUserRole() == UserType.DRIVER) {
                    // cleanup runs before initBluetoothSdk, so the SDK is reinitialised from a
                    // torn-down state.
                    BluetoothManager.getInstance(BaseApplication.getAppContext()).cleanup();
                    BluetoothUtils.initBluetoothSdk();

                    // re-start scanning
                    if (AppNavigator.getInstance().getCurrentFragment() instanceof OccupantRecognitionFragment) {
                        // On the occupant recognition fragment a plain device scan restarts.
                        // Elsewhere the receiver searches for and connects to the vehicle.
                        BluetoothUtils.startDeviceScan(null, false);
                    }
                    else {
                        BluetoothReceiver.getInstance().findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
                    }
                }
            }
        }
    }

    /**
     * Gson target for one vendor entry; parseResponse reads only typeId.
     */
    public static class VendorInfo {
        @SerializedName("vendorId")
        public int typeId;

        @SerializedName("vendorName")
        public String vendorName;
    }
}
