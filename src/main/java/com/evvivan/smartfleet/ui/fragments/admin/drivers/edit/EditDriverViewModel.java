/*
 * Holds an editable copy of one driver's fields as a key-value map and tracks whether the driver
 * screen is in edit mode. setDriver must come first: it stores the driver and creates the empty
 * map. startEditing or stopEditing then refill the map from that driver before changing the
 * observable editing flag. Removing an upload that the base class does not handle only queues its
 * id in pendingDeletes. commitFileDeletes later asks the upload service to delete each queued id,
 * and cancelAll drops the queue.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.LicenseIssuedState;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.BaseDriverViewModel;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverDocUploadService;
import com.evvivan.smartfleet.utility.AppUtils;

import app.ui.predicates.DriverEditPredicate;

import java.util.Arrays;
import java.util.stream.Collectors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EditDriverViewModel extends BaseDriverViewModel {


    private static final String TAG = "EditDriverViewModel";

    /**
     * Starts as false, so isEditing reports false before any start call. Observers registered
     * through observeEditingState receive each change.
     */
    private final MutableLiveData editingState = new MutableLiveData(false);

    /**
     * Created empty by setDriver and refilled by resetEditMap, with field names as keys. Some keys
     * are absent, rather than mapped to null, when the driver lacks that data.
     */
    private HashMap editMap;

    /**
     * Ids of uploads marked for deletion. Null until the first removal is marked, and a set, so
     * marking the same id twice queues only one delete.
     */
    private Set pendingDeletes;


    /**
     * Resets the map first, so any unsaved edits are discarded before edit mode ends.
     */
    public void stopEditing() {
        resetEditMap();
        // LiveData.setValue may only run on the main thread. From other threads, postValue hands
        // the change to the main thread, so observers see it later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            editingState.setValue(false);
        } else {
            editingState.postValue(false);
        }
    }

    private static boolean isNotBlank(String s) {
        return !AppUtils.isBlankString(s);
    }

    public static boolean checkNotBlank(String s) {
        return isNotBlank(s);
    }

    /**
     * Does nothing when no removal was ever marked, because the set is only created in
     * removeUpload.
     */
    public void commitFileDeletes() {
        if (pendingDeletes != null) {
            for (String uploadedBrandingDocId : (Set<String>) pendingDeletes) {
                FileLogger.debug(TAG, "commitFileDelete " + uploadedBrandingDocId);
                DriverDocUploadService.getInstance().deleteFile(uploadedBrandingDocId);
            }
        }
    }

    /**
     * Uses the map created by setDriver, so setDriver must run first or clear() throws a
     * NullPointerException.
     */
    private void resetEditMap() {
        FileLogger.debug(TAG, "resetEditMap");
        editMap.clear();
        editMap.put("firstName", driver.getFirstName());
        editMap.put("lastName", driver.getLastName());
        editMap.put("primaryContactNumber", driver.getPrimaryContactNumber());
        editMap.put("employeeId", driver.getEmployeeId());
        editMap.put("licenseNumber", driver.getLicenseNumber());
        editMap.put("licenseIssuedDate", driver.getLicenseIssuedDate());
        editMap.put("licenseExpiry", driver.getLicenseExpiry());
        editMap.put("licenseIssuedState", driver.getLicenseIssuedState());
        // The country entry is stored only when the state code is non-blank and
        // LicenseIssuedState.findByStateCode resolves it; otherwise the key stays absent.
        if (!AppUtils.isBlankString(driver.getLicenseIssuedState())) {
            LicenseIssuedState licenseIssuedState = LicenseIssuedState.findByStateCode(
                    driver.getLicenseIssuedState());
            if (licenseIssuedState != null) {
                editMap.put("KEY_LICENSE_COUNTRY", LicenseIssuedState.findCountry(licenseIssuedState));
            } else {
                editMap.remove("KEY_LICENSE_COUNTRY");
            }

        } else {
            editMap.remove("KEY_LICENSE_COUNTRY");
        }
        editMap.put("serviceHour", driver.getServiceHour());
        editMap.put("roleId", driver.getRoleId());
        editMap.put("roleName", driver.getRoleName());
        editMap.put("vehicleId", driver.getVehicleId());
        editMap.put("vehicleName", driver.getVehicleName());
        editMap.put("timeZone", driver.getTimeZone());
        editMap.put("userName", driver.getUserName());
        editMap.put("email", driver.getEmail());
        editMap.put("uploadedDocs", driver.getUserDocs());

        // Tags are stored as one string split on '#'. For example, "b#a" gives ["a", "b"] after
        // sorting, and DriverEditPredicate then filters that list. A blank tag string is stored as
        // it is, so this key holds either a List or the raw String value.
        if (!AppUtils.isBlankString(driver.getTags())) {
            List<String> tags = (List<String>) Arrays.stream(driver.getTags().split("#"))
                    .sorted()
                    .filter(new DriverEditPredicate())
                    .collect(Collectors.toList());
            editMap.put("userTagsAssociated", tags);
        } else {
            editMap.put("userTagsAssociated", driver.getTags());
        }

        editMap.remove("userTagsNames");
        editMap.put("profilePicURLS3", driver.getProfilepicUrl());

        // The keys from here down to safetyTrainings, plus age, are present only when the driver
        // has user details. The date keys below are each present only when their own value is
        // non-null.
        if (driver.getUserDetails() != null) {
            editMap.put("medicalTestStatus", driver.getMedicalTestStatus());
        } else {
            editMap.remove("medicalTestStatus");
        }

        if (driver.getUserDetails() != null) {
            editMap.put("status", driver.getStatus());
        } else {
            editMap.remove("status");
        }
        if (driver.getUserDetails() != null) {
            editMap.put("bloodGroup", driver.getBloodGroup());
        } else {
            editMap.remove("bloodGroup");
        }
        if (driver.getUserDetails() != null) {
            editMap.put("badgeNumber", driver.getBadgeNumber());
        } else {
            editMap.remove("badgeNumber");
        }
        if (driver.getUserDetails() != null) {
            editMap.put("totalExperience", driver.getTotalExperience());
        } else {
            editMap.remove("totalExperience");
        }
        if (driver.getUserDetails() != null) {
            editMap.put("safetyTrainings", driver.getSafetyTrainings());
        } else {
            editMap.remove("safetyTrainings");
        }
        if (driver.getDateOfBirth() != null) {
            editMap.put("dateOfBirth", driver.getDateOfBirth());
        } else {
            editMap.remove("dateOfBirth");
        }
        if (driver.getJoinedDate() != null) {
            editMap.put("joinedDate", driver.getJoinedDate());
        } else {
            editMap.remove("joinedDate");
        }
        if (driver.getResignedDate() != null) {
            editMap.put("resignedDate", driver.getResignedDate());
        } else {
            editMap.remove("resignedDate");
        }
        if (driver.getBadgeValidityDate() != null) {
            editMap.put("badgeValidityDate", driver.getBadgeValidityDate());
        } else {
            editMap.remove("badgeValidityDate");
        }
        if (driver.getUserDetails() != null) {
            editMap.put("age", driver.getAge());
        } else {
            editMap.remove("age");
        }
        if (driver.getPoliceVerifiedDate() != null) {
            editMap.put("policeVerifiedDate", driver.getPoliceVerifiedDate());
        } else {
            editMap.remove("policeVerifiedDate");
        }
        if (driver.getDdcDate() != null) {
            editMap.put("ddcDate", driver.getDdcDate());
        } else {
            editMap.remove("ddcDate");
        }
    }

    /**
     * Returns the live map, not a copy, so callers that change it change the values this view
     * model holds. getEditedValues returns this same map.
     */
    public HashMap getEditMap() {
        return editMap;
    }

    public HashMap getEditedValues() { return getEditMap(); }

    public void resetEdits() { resetEditMap(); }

    /**
     * Refills the map from the driver before entering edit mode, so each session starts from the
     * driver's stored values. Uses the same thread rule as stopEditing.
     */
    public void startEditing() {
        resetEditMap();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            editingState.setValue(true);
        } else {
            editingState.postValue(true);
        }
    }

    /**
     * Null-safe read of the editing flag that treats a missing value as not editing.
     */
    boolean isEditing() {
        return editingState != null && editingState.getValue() != null && (Boolean) editingState.getValue();
    }

    public void observeEditingState(LifecycleOwner lifecycleOwner, Observer observer) {
        editingState.observe(lifecycleOwner, observer);
    }

    /**
     * Replaces the inherited file URL list with the given list; removeUpload later removes entries
     * from it.
     */
    public void setUploadedDocs(List uploadedDocs) {
        this.fileUrls = uploadedDocs;
    }

    @Override
    public boolean removeUpload(String uploadedBrandingDocId,
            String fileUrl) {
        // When the base class does not handle the removal, the id is queued and the URL is taken
        // out of the list right away, so the screen stops showing the file before the server
        // delete runs.
        if (!super.removeUpload(uploadedBrandingDocId, fileUrl)) {
            // the file is only marked here and deleted on commitFileDeletes()
            if (pendingDeletes == null) {
                pendingDeletes = new HashSet();
            }
            FileLogger.debug(TAG, "deleteUpload marking the file for deleting " + uploadedBrandingDocId);
            pendingDeletes.add(uploadedBrandingDocId);
            fileUrls.remove(fileUrl);
        }
        return false;
    }

    @Override
    public void cancelAll() {
        super.cancelAll();
        if (pendingDeletes != null) {
            pendingDeletes.clear();
        }
    }

    @Override
    public void setDriver(UserInfo driver) {
        this.driver = driver;
        // The new map stays empty until startEditing or stopEditing fills it from this
        // driver.
        this.editMap = new HashMap();
    }
}
