/*
 * Keeps the state for a vehicle edit screen. setVehicle stores the record and creates a new empty
 * map. startEditing and stopEditing each set the LiveData flag and then rebuild the map from the
 * stored record, so every switch into or out of editing discards form values and restarts from the
 * record. Callers watch the flag through observeEditing and read it back with isEditing. The
 * vehicle id, name and saving flag are plain values that callers set and read.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.evvivan.smartfleet.dbobjects.VehicleRecord;

import java.util.HashMap;

/**
 * Holds the vehicle being edited, a flat map of its form values keyed by field name, a saving
 * flag, and an editing flag exposed as LiveData.
 */
public class VehicleEditViewModel extends ViewModel {

    private String vehicleId;
    private String vehicleName;
    private VehicleRecord vehicle;
    /**
     * Starts as false, so isEditing returns false before either startEditing or stopEditing has
     * run.
     */
    private final MutableLiveData<Boolean> editingState = new MutableLiveData<>(false);
    private boolean saving;
    /**
     * Stays null until setVehicle runs, so calling startEditing or stopEditing before setVehicle
     * throws a NullPointerException in buildFieldValues.
     */
    private HashMap fieldValues;

    public void stopEditing() {
        // setValue is only allowed on the main thread; other threads post
        if (Looper.getMainLooper() == Looper.myLooper()) {
            editingState.setValue(false);
        } else {
            editingState.postValue(false);
        }
        // On the main thread, setValue notifies active observers at once, before this rebuild
        // runs. postValue delivers later, usually after the map has been rebuilt.
        buildFieldValues();
    }

    private void buildFieldValues() {
        // Clearing first drops every value put into the map since the last build, including keys
        // that the code below would not write again.
        fieldValues.clear();

        // These entries are put whether or not the value is null. HashMap accepts null values, so
        // each of these keys is always present after a rebuild.
        fieldValues.put("vin", vehicle.vin);
        fieldValues.put("name", vehicle.getTrackeeName());
        fieldValues.put("make", vehicle.getMake());
        fieldValues.put("model", vehicle.getModel());
        fieldValues.put("year", vehicle.getYear());
        fieldValues.put("licensePlateno", vehicle.getLicensePlateNo());
        fieldValues.put("vehicleTypeId", vehicle.vehicleTypeId);
        fieldValues.put("groupId", vehicle.getGroupId());
        fieldValues.put("groupName", vehicle.getGroupName());
        fieldValues.put("userId", vehicle.driverId);
        fieldValues.put("userName", vehicle.driverName);
        fieldValues.put("fuelTypeId", vehicle.fuelTypeId);
        fieldValues.put("fuelTankCapacity", vehicle.fuelTankCapacity);
        fieldValues.put("costPerMile", vehicle.costPerMile);
        fieldValues.put("initialEngineRuntime", vehicle.getEngineRunTime());
        fieldValues.put("odometerReading", vehicle.getOdometerReading());
        fieldValues.put("odoChoice", vehicle.odometerChoice);
        fieldValues.put("deviceId", vehicle.getDeviceId());
        fieldValues.put("serialNum", vehicle.serialNumber);

        // The tags are stored under one key, and the names key is kept absent, so readers find no
        // "trackeeTagsNames" entry after a rebuild.
        fieldValues.put("trackeeTagsAssociated", vehicle.vehicleTags);
        fieldValues.remove("trackeeTagsNames");
        // Each date key is present only when trackeeDetails exists and that date is non-null. For
        // example, a record with details but a null registrationDate has no "registrationDate"
        // key, so containsKey tells set dates from unset ones.
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.registrationDate != null) {
            fieldValues.put("registrationDate", vehicle.trackeeDetails.registrationDate);
        } else {
            fieldValues.remove("registrationDate");
        }

        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.insuranceDate != null) {
            fieldValues.put("insuranceDate", vehicle.trackeeDetails.insuranceDate);
        } else {
            fieldValues.remove("insuranceDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.emissionDate != null) {
            fieldValues.put("emissionDate", vehicle.trackeeDetails.emissionDate);
        } else {
            fieldValues.remove("emissionDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.serviceDueDate != null) {
            fieldValues.put("serviceDueDate", vehicle.trackeeDetails.serviceDueDate);
        } else {
            fieldValues.remove("serviceDueDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.roadTaxDate != null) {
            fieldValues.put("roadTaxDate", vehicle.trackeeDetails.roadTaxDate);
        } else {
            fieldValues.remove("roadTaxDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.permitDate != null) {
            fieldValues.put("permitDate", vehicle.trackeeDetails.permitDate);
        } else {
            fieldValues.remove("permitDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.fireExtinguisherDate != null) {
            fieldValues.put("fireExtinguisherDate", vehicle.trackeeDetails.fireExtinguisherDate);
        } else {
            fieldValues.remove("fireExtinguisherDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.rtsiDocsDate != null) {
            fieldValues.put("rtsiDocsDate", vehicle.trackeeDetails.rtsiDocsDate);
        } else {
            fieldValues.remove("rtsiDocsDate");
        }
        if (vehicle.trackeeDetails != null && vehicle.trackeeDetails.safetyTagsDate != null) {
            fieldValues.put("safetyTagsDate", vehicle.trackeeDetails.safetyTagsDate);
        } else {
            fieldValues.remove("safetyTagsDate");
        }

        // Unlike the dates, these five keys are present whenever trackeeDetails exists, even with
        // a null value. They are absent only when trackeeDetails itself is null.
        if (vehicle.trackeeDetails != null) {
            fieldValues.put("others", vehicle.trackeeDetails.otherInfo);
        } else {
            fieldValues.remove("others");
        }
        if (vehicle.trackeeDetails != null) {
            fieldValues.put("tollDevice", vehicle.trackeeDetails.tollDevice);
        } else {
            fieldValues.remove("tollDevice");
        }
        if (vehicle.trackeeDetails != null) {
            fieldValues.put("lastMileageChange", vehicle.trackeeDetails.lastMileageChange);
        } else {
            fieldValues.remove("lastMileageChange");
        }

        if (vehicle.trackeeDetails != null) {
            fieldValues.put("wex", vehicle.trackeeDetails.fuelCardInfo);
        } else {
            fieldValues.remove("wex");
        }

        if (vehicle.trackeeDetails != null) {
            fieldValues.put("firstAidKit", vehicle.trackeeDetails.firstAidKit);
        } else {
            fieldValues.remove("firstAidKit");
        }
    }

    public String getVehicleId() {
        return vehicleId;
    }

    /**
     * Returns the map itself, so callers write form edits straight into it. The next startEditing
     * or stopEditing replaces those edits with the record's values.
     */
    public HashMap getFieldValues() {
        return fieldValues;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public VehicleRecord getVehicle() {
        return vehicle;
    }

    public void startEditing() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            editingState.setValue(true);
        } else {
            editingState.postValue(true);
        }
        buildFieldValues();
    }

    boolean isEditing() {
        // Guards against a null value before unboxing the flag.
        return editingState != null && editingState.getValue() != null && editingState.getValue();
    }

    public boolean isSaving() {
        return saving;
    }

    public void observeEditing(LifecycleOwner owner, Observer<Boolean> observer) {
        // Follows normal LiveData rules: the observer gets calls only while the owner is at least
        // started, and it receives the latest value when it becomes active.
        editingState.observe(owner, observer);
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    /**
     * Replacing the vehicle drops the previous map. The new map stays empty until startEditing or
     * stopEditing fills it.
     */
    public void setVehicle(VehicleRecord vehicle) {
        this.vehicle = vehicle;
        fieldValues = new HashMap();
    }

    public void setSaving(boolean saving) {
        this.saving = saving;
    }
}
