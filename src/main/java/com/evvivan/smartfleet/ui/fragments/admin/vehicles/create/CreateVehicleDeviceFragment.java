/*
 * Fills in and checks the device and group of a new vehicle, all stored in a VehicleViewModel
 * owned by the parent fragment. onCreate fetches that view model, onCreateView binds the two value
 * views, and initViews copies the draft into them. Tapping a value view builds a bottom-sheet
 * picker, and its selection writes the id and the display text to both the draft and the view.
 * collectErrors reads the same draft, so it needs the view model, which is set only when a parent
 * existed at onCreate.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import app.BaseApplication;

import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Device;
import com.evvivan.smartfleet.dbobjects.GroupInfo;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.admin.GroupListDataProvider;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;

import java.util.ArrayList;
import java.util.List;

import vehicle.select.DeviceSource;
import viewmodel.VehicleViewModel;

/**
 * Second page of the vehicle create pager: the vehicle's device (OBD data logger) and group, both
 * mandatory, picked from the server's device list and the stored groups into the shared
 * VehicleViewModel draft. The edit flow's twin is EditVehicleDeviceFragment.
 */
public class CreateVehicleDeviceFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Null when the fragment had no parent at onCreate. initViews then does nothing, but the
     * pickers and collectErrors expect it to be set.
     */
    private VehicleViewModel viewModel;
    private TextView obdValueView;
    private TextView groupValueView;
    /**
     * Holds only the most recently built sheet. Each picker call replaces it, and onDestroyView
     * dismisses only this one.
     */
    private BottomSheetPicker picker;

    @Override
    public String getScreenName() {
        return "CreateVehicleDeviceFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getParentFragment() != null) {
            // Scoped to the parent fragment, so this is the same instance that any other fragment
            // gets when it asks that parent for VehicleViewModel.
            viewModel = new ViewModelProvider(getParentFragment()).get(VehicleViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_vehicle_device, container, false);
        ((TextView) view.findViewById(R.id.create_vehicle_device_obd_label)).setText(R.string.edit_vehicle_device_mandatory);
        ((TextView) view.findViewById(R.id.create_vehicle_device_group_label)).setText(R.string.edit_vehicle_group_mandatory);
        obdValueView = view.findViewById(R.id.create_vehicle_device_obd);
        groupValueView = view.findViewById(R.id.create_vehicle_device_group);
        obdValueView.setOnClickListener(this);
        groupValueView.setOnClickListener(this);
        // Called only after both value views are bound, because initViews returns early while
        // obdValueView is null.
        initViews();
        return view;
    }

    @Override
    public void initViews() {
        // Skips a call made before onCreateView, when the views are not yet bound, and skips a
        // fragment that has no parent.
        if (viewModel == null || obdValueView == null) {
            return;
        }
        VehicleRecord draft = viewModel.getDraft();
        // The device is shown by its serial number, not by its id.
        obdValueView.setText(draft.serialNumber);
        groupValueView.setText(draft.getGroupName());
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the two views bound in onCreateView.
        if (v == obdValueView) {
            showDevicePicker();
        } else if (v == groupValueView) {
            showGroupPicker();
        }
    }

    private void showDevicePicker() {
        final VehicleRecord draft = viewModel.getDraft();
        Device current = null;
        List<Device> recent = new ArrayList<>();
        // With a blank device id, current stays null and recent stays empty, so the picker
        // preselects nothing.
        if (!AppUtils.isBlankString(draft.getDeviceId())) {
            current = new Device();
            current.deviceId = draft.getDeviceId();
            current.serialNum = draft.serialNumber;
            recent.add(current);
        }
        picker = BottomSheetPicker.newBuilder(getContext())
                .setItemClass(Device.class)
                .setTitle(R.string.edit_vehicle_device)
                .setDataProvider(new DeviceSource(DeviceType2.DATA_LOGGER, recent))
                .setSelectedItem(current)
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        // A null or empty selection leaves the draft and the view unchanged. Only
                        // the first selected item is used.
                        if (items != null && !items.isEmpty()) {
                            Device device = (Device) items.get(0);
                            // Both values are written because they are read in different places:
                            // initViews shows serialNumber, and collectErrors checks the device
                            // id.
                            draft.setDeviceId(device.deviceId);
                            draft.serialNumber = device.serialNum;
                            obdValueView.setText(device.serialNum);
                        }
                    }
                })
                .build();
    }

    private void showGroupPicker() {
        final VehicleRecord draft = viewModel.getDraft();
        GroupInfo current = null;
        List<GroupInfo> recent = new ArrayList<>();
        // Same pattern as the device picker: the draft's current group is rebuilt from its id and
        // name, to be preselected and offered as recent.
        if (!AppUtils.isBlankString(draft.getGroupId())) {
            current = new GroupInfo();
            current.groupId = draft.getGroupId();
            current.groupName = draft.getGroupName();
            recent.add(current);
        }
        picker = BottomSheetPicker.newBuilder(getContext())
                .setItemClass(GroupInfo.class)
                .setTitle(R.string.edit_vehicle_group)
                .setSelectedItem(current)
                .setDataProvider(new GroupListDataProvider(recent))
                .setSelectionListener(new BottomSheetPicker.SelectionListener() {
                    @Override
                    public void onSelected(List items) {
                        if (items != null && !items.isEmpty()) {
                            GroupInfo group = (GroupInfo) items.get(0);
                            // The id and the name are copied together, so the group shown is the
                            // one that collectErrors checks.
                            draft.setGroupId(group.groupId);
                            draft.setGroupName(group.groupName);
                            groupValueView.setText(group.groupName);
                        }
                    }
                })
                .build();
    }

    /**
     * The page's mandatory fields that are still empty, as messages; empty when the page is done.
     */
    public List<String> collectErrors() {
        List<String> errors = new ArrayList<>();
        VehicleRecord draft = viewModel.getDraft();
        // Group first, then device. For example, a draft with a group but a blank device id gives
        // one message, the device error; a draft with neither gives two messages, the group error
        // first.
        if (AppUtils.isBlankString(draft.getGroupId())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_group));
        }
        if (AppUtils.isBlankString(draft.getDeviceId())) {
            errors.add(BaseApplication.getAppContext().getString(R.string.edit_vehicle_mandatory_error_vehicle_device));
        }
        return errors;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing the sheet here keeps it from outliving the views that its listener writes to.
        if (picker != null) {
            picker.dismiss();
        }
    }
}
