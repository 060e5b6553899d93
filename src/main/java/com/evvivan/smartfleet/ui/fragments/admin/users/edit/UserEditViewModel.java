package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import app.timezone.TimeZoneViewModel;

import com.evvivan.smartfleet.dbobjects.UserInfo;

import java.util.HashMap;

/**
 * View model for user edit.
 */
public class UserEditViewModel extends TimeZoneViewModel {
    /**
     * Ready state, starting false. True means the edit form is editable; every publish triggers
     * the fragments' observers.
     */
    private final MutableLiveData stateData = new MutableLiveData(false);

    // flag if the modal can be edited
    private boolean canEdit;

    // holds temp user record in UI
    private HashMap userFields;

    private boolean submitted;

    // set the underlying user record
    @Override
    public void setRecord(UserInfo record) {
        // Replaces userFields with an empty map. It stays empty until publishReady or
        // publishNotReady fills it from the record.
        this.record = record;
        this.userFields = new HashMap<>();
    }

    // copies the user record to `userFields`.
    private void fillUserFields() {
        // Every refill discards edits made in the UI and restores the record's values.
        userFields.clear();
        userFields.put("firstName", record.getFirstName());
        userFields.put("lastName", record.getLastName());
        userFields.put("primaryContactNumber", record.getPrimaryContactNumber());
        userFields.put("employeeId", record.getEmployeeId());
        userFields.put("email", record.getEmail());
        userFields.put("userName", record.getUserName());
        userFields.put("roleId", record.getRoleId());
        userFields.put("roleName", record.getRoleName());
        userFields.put("timeZone", record.getTimeZone());
        userFields.put("profilePicURLS3", record.getProfilepicUrl());
        if (record.getGroupIdsAndNames() != null) {
            userFields.put("groupIds", record.getGroupIdsAndNames());
        } else {
            // The groupIds key is always present, holding null when the record has no groups.
            userFields.put("groupIds", null);
        }
    }

    /**
     * Refill the fields from the record and publish the not-ready state.
     */
    public void publishNotReady() {
        fillUserFields();
        // setValue is allowed only on the main thread. postValue delivers later, so isReady can
        // still return the old state right after a background call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stateData.setValue(false);
        } else {
            stateData.postValue(false);
        }
    }

    public HashMap getUserFields() {
        return userFields;
    }

    public void publishReady() {
        fillUserFields();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stateData.setValue(true);
        } else {
            stateData.postValue(true);
        }
    }

    boolean isReady() {
        // A null value counts as not ready.
        return stateData.getValue() != null && (Boolean) stateData.getValue();
    }

    /**
     * Observe data changes
     */
    public void observe(LifecycleOwner lifecycleOwner, Observer observer) {
        stateData.observe(lifecycleOwner, observer);
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }


    // Other names the screens use for the members above.
    public UserInfo getUser() { return getRecord(); }
    public void setUser(UserInfo user) { setRecord(user); }
    public HashMap getEditedFields() { return getUserFields(); }
    public boolean isEditing() { return isReady(); }
    public void startEdit() { publishReady(); }
    public void cancelEdit() { publishNotReady(); }
    public void observeEditing(LifecycleOwner owner, Observer observer) { observe(owner, observer); }
    public void observeReady(LifecycleOwner owner, Observer observer) { observe(owner, observer); }
    public String findTimezoneDisplayName(String tzId) { return lookupTimeZoneName(tzId); }
    public String getDefaultTimezoneName(String tzId) { return getTimeZoneDisplayName(tzId); }

    private boolean assetsEnabled;
    private boolean showUserName;

    public void setAssetsEnabled(boolean assetsEnabled) { this.assetsEnabled = assetsEnabled; }
    public void setShowUserName(boolean showUserName) { this.showUserName = showUserName; }
}
