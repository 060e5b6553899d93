/*
 * Shows read-only details for one live map item passed in the LIVE_MAP_DATA argument. The item's
 * trackee type picks either an asset section or a vehicle section; the vehicle section comes with
 * a device section unless the device is a license tracker. Asset details are read straight from
 * the argument. Vehicle and OBD device details are first looked up in the local database and
 * fetched through CommunicationService comm tasks only when no matching row is found: the device
 * handler re-reads the database, while the vehicle handler takes the task's own result. Each
 * section starts with a shimmer placeholder, which is hidden once its values are filled, or
 * stopped when the section is hidden or some loads fail. Failure paths show an error dialog whose
 * OK button dismisses it and navigates back.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.ObdDeviceDetailCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.GetTrackeeCommTask;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.ObdDevice;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.facebook.shimmer.ShimmerFrameLayout;

import app.AppNavigator;
import app.BaseApplication;

import java.util.ArrayList;

import database.DatabaseManager;

/**
 * Loaded data is held in fields rather than locals, so the load methods can reuse it instead of
 * querying again.
 */
public class LiveMapVehicleInfoFragment extends FleetBaseFragment
{
    /**
     * This is the liveMaps-package Trackee, a different type from the dbobjects Trackee used for
     * vehicleData. Its trackeeId and serialNum are the keys for the database queries and comm
     * tasks below.
     */
    private com.evvivan.smartfleet.ui.fragments.liveMaps.Trackee
            liveMapData; // Used to get the Vehicle, asset and obd device details

    /**
     * Null until loadVehicleInfo finds a VehicleRecord or Asset row, or the trackee task returns
     * one. Once set, loadVehicleInfo populates from it without another query.
     */
    private Trackee    vehicleData; // Used to store data received from Tracker comm task
    /**
     * Null until a fresh enough ObdDevice row is read from the database. Once set, loadDeviceInfo
     * populates from it directly.
     */
    private ObdDevice  obdData;     // Used to store data received from OBD device comm task

    private View                    vehicleContainer; // Used to display vehicle info UI
    private ShimmerFrameLayout      vehicleShimmer;  // Used to display vehicle info dummy loader view

    private View                    deviceContainer; // Used to display device info UI
    private ShimmerFrameLayout      deviceShimmer; // Used to display device info dummy loader view

    private View                    assetContainer; // used to display asset info UI
    private ShimmerFrameLayout      assetShimmer; // used to display asset info dummy loader view

    /**
     * Held in a field because its own handler reads the fetched vehicle back through
     * trackeeTask.getVehicle().
     */
    private GetTrackeeCommTask trackeeTask; // Used to fetch vehicle /Trackee details

    @Override
    public String getScreenName()
    {
        return "LiveMapVehicleInfoFragment";
    }

    @Override
    public String getSectionName()
    {
        return "LiveStatus";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        if(args != null)
        {
            liveMapData = (com.evvivan.smartfleet.ui.fragments.liveMaps.Trackee) args.getSerializable("LIVE_MAP_DATA");
        }

        // Throws instead of showing the screen when the argument is missing or lacks a trackeeId
        // or serialNum. Every later method assumes liveMapData is non-null and has both ids.
        if(liveMapData == null || AppUtils.isBlankString(liveMapData.trackeeId) || AppUtils.isBlankString(liveMapData.serialNum))
        {
            throw new RuntimeException("Data is null");
        }

        View view = inflater.inflate(R.layout.fragment_live_map_vehicle_info, container, false);

        // Vehicle Settings view setup
        vehicleContainer = view.findViewById(R.id.live_map_settings_vehicle_container);
        vehicleShimmer = view.findViewById(R.id.live_map_settings_vehicle_shimmer);

        // Device settings view setup
        deviceContainer = view.findViewById(R.id.live_map_settings_device_container);
        deviceShimmer = view.findViewById(R.id.live_map_settings_device_shimmer);

        // Asset settings view setup
        assetContainer = view.findViewById(R.id.live_map_settings_asset_container);
        assetShimmer = view.findViewById(R.id.live_map_settings_asset_shimmer);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Asset items use only the asset section and are filled from liveMapData with no lookup.
        // Every other trackee type loads vehicle info and, unless the device is a license tracker,
        // device info.
        if (liveMapData.trackeeTypeId == TrackeeType.ASSET.getTypeConstant())
        {
            // Data is of asset so hide vehicle and device view, and show asset view
            vehicleContainer.setVisibility(View.GONE);
            deviceContainer.setVisibility(View.GONE);

            // The hidden sections also stop their shimmer, so only the visible asset placeholder
            // is left running.
            vehicleShimmer.stopShimmer();
            deviceShimmer.stopShimmer();

            // Setup Labels for asset fragment
            ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_id)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_asset_id);
            ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_type)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_asset_type);
            ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_serial)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_asset_serial);
            ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_identification)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_asset_identification);
            ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_license)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_vehicle_plate);

            // Populate
            populateAssetInfo();
        }
        else
        {
            // Data is of vehicle / trackee, hide asset section, load vehicle and device info
            assetContainer.setVisibility(View.GONE);
            // Stops the shimmer in the hidden asset section, matching what the asset branch does
            // for the vehicle and device sections.
            assetShimmer.stopShimmer();

            // Set the text for static labels
            ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_info)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_vehicle_info);
            ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_vin)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_vehicle_vin);
            ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_plate)
                    .findViewById(R.id.lm_settings_data_label))
                    .setText(R.string.lm_vehicle_settings_vehicle_plate);

            // Labels are set before loading because a database hit fills the values at once, while
            // a miss fills them later from the comm task handler.
            loadVehicleInfo();

            // Show device info section unless the device is a license tracker
            if (liveMapData.deviceTypeId != DeviceType2.LICENSE_TRACKER.getTypeConstant())
            {
                deviceContainer.setVisibility(View.VISIBLE);
                ((TextView) deviceContainer.findViewById(R.id.live_map_vehicle_setting_dvc_serial)
                        .findViewById(R.id.lm_settings_data_label))
                        .setText(R.string.lm_vehicle_settings_dvc_serial);
                ((TextView) deviceContainer.findViewById(R.id.live_map_vehicle_setting_dvc_firmware)
                        .findViewById(R.id.lm_settings_data_label))
                        .setText(R.string.lm_vehicle_settings_dvc_firmware);
                ((TextView) deviceContainer.findViewById(R.id.live_map_vehicle_setting_dvc_config)
                        .findViewById(R.id.lm_settings_data_label))
                        .setText(R.string.lm_vehicle_settings_dvc_config);

                loadDeviceInfo();
            }
            else
            {
                deviceContainer.setVisibility(View.GONE);
                deviceShimmer.stopShimmer();
            }
        }
    }

    /**
     * Used to show the asset details from the live map data.
     */
    private void populateAssetInfo()
    {
        ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_id)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", liveMapData.trackeeName));

        ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_type)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", liveMapData.assetNo));

        ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_serial)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", liveMapData.serialNum));

        ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_identification)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", liveMapData.identification));

        ((TextView) assetContainer.findViewById(R.id.live_map_vehicle_asset_license)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", liveMapData.licensePlateNo));

        // Hides the placeholder only after all five asset values are set.
        assetShimmer.hideShimmer();
    }

    /**
     * Used to show the obd device details.
     */
    private void populateDeviceInfo()
    {
        ((TextView) deviceContainer.findViewById(R.id.live_map_vehicle_setting_dvc_serial)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", obdData.serialNumber));

        ((TextView) deviceContainer.findViewById(R.id.live_map_vehicle_setting_dvc_firmware)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", obdData.firmwareVersion));

        ((TextView) deviceContainer.findViewById(R.id.live_map_vehicle_setting_dvc_config)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", obdData.configVersion));

        // Reached only after obdData has been assigned, either from an earlier load, from the
        // database hit, or from the handler's re-query.
        deviceShimmer.hideShimmer();
    }

    /**
     * Used to show data for the Vehicle.
     */
    private void populateVehicleInfo()
    {
        ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_info)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", vehicleData.getMake(), vehicleData.getModel(), vehicleData.getYear()));

        ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_plate)
                .findViewById(R.id.lm_settings_data_value))
                .setText(LiveMapFilter.joinOrDefault("--", vehicleData.getLicensePlateNo()));

        ImageView vehicleIc = vehicleContainer.findViewById(R.id.live_map_vehicle_setting_ic_vehicle);

        // For assets, the vin row shows the IMEI and the icon becomes the asset icon. For every
        // other type, vehicleData is cast to VehicleRecord to read vin and the vehicle type.
        if(vehicleData.getTrackeeTypeId() == TrackeeType.ASSET.getTypeConstant())
        {
            vehicleIc.setImageResource(R.drawable.asset_ic);

            ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_vin)
                    .findViewById(R.id.lm_settings_data_value))
                    .setText(LiveMapFilter.joinOrDefault("--", vehicleData.getImei()));
        }
        else
        {
            ((TextView) vehicleContainer.findViewById(R.id.live_map_vehicle_setting_vehicle_vin)
                    .findViewById(R.id.lm_settings_data_value))
                    .setText(LiveMapFilter.joinOrDefault("--", ((VehicleRecord) vehicleData).vin));

            // Vehicle type 3 shows the bus icon, 2 the truck icon, and any other value the car
            // icon.
            switch (((VehicleRecord) vehicleData).getVehicleTypeId())
            {
                case 3:
                    vehicleIc.setImageResource(R.drawable.lm_ic_bus);
                    break;
                case 2:
                    vehicleIc.setImageResource(R.drawable.lm_ic_truck);
                    break;
                default:
                    vehicleIc.setImageResource(R.drawable.lm_ic_car);
            }
        }

        // Runs after every row and the icon are set, whichever branch was taken.
        vehicleShimmer.hideShimmer();
    }

    /**
     * Used to load the device obd from database, if not using server call to load the obd info
     */
    private void loadDeviceInfo()
    {
        // obdData already held from an earlier load is reused without a query.
        if(obdData != null)
        {
            populateDeviceInfo();
        }
        else
        {
            // Matches the escaped serial number and keeps only rows whose LAST_UPDATE_TIME is
            // later than the current millisecond time minus 2592000000. Rows older than that
            // window count as missing and lead to a server request; the first row returned is
            // used.
            ArrayList results = DatabaseManager.getInstance().query(ObdDevice.class,
                    "SERIAL_NUM=" + DatabaseUtils.sqlEscapeString(liveMapData.serialNum) + " AND LAST_UPDATE_TIME > " +
                            (System.currentTimeMillis() - 2592000000L));

            if (results != null && !results.isEmpty())
            {
                obdData = (ObdDevice) results.get(0);
                populateDeviceInfo();
            }
            else
            {
                // Device data not found, try making server request
                CommunicationService.getInstance().enqueue(new ObdDeviceDetailCommTask(liveMapData.serialNum,
                        new CommunicationHandler(){

                            @Override
                            public void handleMessage(Message msg)
                            {
                                // The message does not carry the device. For what == 1, the
                                // handler repeats the same database query with the same time
                                // window and uses the first row found. Codes other than 1 and 0
                                // are ignored.
                                switch (msg.what)
                                {
                                    case 1:

                                        ArrayList results = DatabaseManager.getInstance().query(ObdDevice.class,
                                                "SERIAL_NUM=" + DatabaseUtils.sqlEscapeString(liveMapData.serialNum) + " AND LAST_UPDATE_TIME > " +
                                                        (System.currentTimeMillis() - 2592000000L));

                                        if (results != null && !results.isEmpty())
                                        {
                                            obdData = (ObdDevice) results.get(0);
                                            populateDeviceInfo();
                                        }
                                        else
                                        {
                                            // An empty re-query is logged with the serial number
                                            // and shown as an unexpected error whose OK button
                                            // dismisses the dialog and goes back.
                                            Logger.error(
                                                    "LiveMapVehicleSettingFragment",
                                                    "OBD data not found on server for serial number : " + liveMapData.serialNum);

                                            AppNavigator.getInstance().showErrorDialog(R.string.error,
                                                    R.string.unexpected_error_msg,
                                                    R.string.ok,
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which)
                                                        {
                                                            dialog.dismiss();
                                                            AppNavigator.getInstance().goBack();
                                                        }
                                                    });
                                        }

                                        break;
                                    // Shows the no-network text when NetworkUtils reports no
                                    // connection and the unexpected error text otherwise; OK
                                    // dismisses and goes back.
                                    case 0:
                                        // Show dialog
                                        AppNavigator.getInstance().showErrorDialog(R.string.error,
                                                NetworkUtils.isConnected() ? R.string.unexpected_error_msg :
                                                        R.string.no_network_msg,
                                                R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.dismiss();
                                                        AppNavigator.getInstance().goBack();
                                                    }
                                                });
                                        break;
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Used to load the vehicle details from database, if not using server call to load the details
     */
    private void loadVehicleInfo()
    {
        // vehicleData already held from an earlier load is reused without a query.
        if(vehicleData != null)
        {
            populateVehicleInfo();
        }
        else
        {
            // Vehicle rows are added before asset rows, so when both tables match the trackee id,
            // the VehicleRecord is the one used. Either kind is cast to the dbobjects Trackee.
            ArrayList results = new ArrayList();
            results.addAll(DatabaseManager.getInstance().query(VehicleRecord.class, "TRACKEE_ID=" + DatabaseUtils.sqlEscapeString(liveMapData.trackeeId)));
            results.addAll(DatabaseManager.getInstance().query(Asset.class, "TRACKEE_ID=" + DatabaseUtils.sqlEscapeString(liveMapData.trackeeId)));

            if(!results.isEmpty())
            {
                vehicleData = (Trackee) results.get(0);
                populateVehicleInfo();
            }
            else
            {
                // enqueue follows this assignment, so the field is already set when the handler
                // reads trackeeTask.
                trackeeTask = new GetTrackeeCommTask(liveMapData.trackeeId, new CommunicationHandler()
                {
                    @Override
                    public void handleMessage(Message m)
                    {
                        switch (m.what)
                        {
                            case 1:
                                // A null vehicle from the task is treated as an unexpected error:
                                // the vehicle placeholder stops and the go-back dialog is shown.
                                vehicleData = trackeeTask.getVehicle();
                                if (vehicleData != null)
                                {
                                    populateVehicleInfo();
                                }
                                else
                                {
                                    // show error on details
                                    vehicleShimmer.stopShimmer();

                                    AppNavigator.getInstance().showErrorDialog(R.string.error,
                                            R.string.unexpected_error_msg,
                                            R.string.ok,
                                            new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    dialog.dismiss();
                                                    AppNavigator.getInstance().goBack();
                                                }
                                            });
                                }
                                break;
                            // Stops the vehicle placeholder before the dialog. The message text
                            // depends on NetworkUtils.isConnected(), as in the device handler.
                            case 0:
                                // Stop showing shimmer.

                                vehicleShimmer.stopShimmer();
                                // Show dialog
                                AppNavigator.getInstance().showErrorDialog(R.string.error,
                                        NetworkUtils.isConnected() ? R.string.unexpected_error_msg :
                                                R.string.no_network_msg,
                                        R.string.ok, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                dialog.dismiss();
                                                AppNavigator.getInstance().goBack();
                                            }
                                        });
                                break;
                        }
                    }
                });

                // The request is only made when both the vehicle and asset queries return no rows.
                CommunicationService.getInstance().enqueue(trackeeTask);
            }
        }
    }

    public void refreshContent()
    {
    }

    @Override
    protected String getTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.lm_vehicle_settings_title);
    }
}
