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
     * Editing state, starting false. True means the edit form is editable; every publish triggers
     * the fragments' observers.
     */
    private final MutableLiveData editingState = new MutableLiveData(false);

    // flag if the modal can be edited
    private boolean canEdit;

    // holds temp user record in UI
    private HashMap userFields;

    private boolean submitted;

    // set the underlying user record
    @Override
    public void setRecord(UserInfo record) {
        // Replaces userFields with an empty map. It stays empty until startEdit or
        // cancelEdit fills it from the record.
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
     * Refill the fields from the record and publish the not-editing state.
     */
    public void cancelEdit() {
        fillUserFields();
        // setValue is allowed only on the main thread. postValue delivers later, so isEditing can
        // still return the old state right after a background call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            editingState.setValue(false);
        } else {
            editingState.postValue(false);
        }
    }

    public HashMap getUserFields() {
        return userFields;
    }

    public void startEdit() {
        fillUserFields();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            editingState.setValue(true);
        } else {
            editingState.postValue(true);
        }
    }

    public boolean isEditing() {
        // A null value counts as not editing.
        return editingState.getValue() != null && (Boolean) editingState.getValue();
    }

    /**
     * Observe data changes
     */
    public void observeEditing(LifecycleOwner lifecycleOwner, Observer observer) {
        editingState.observe(lifecycleOwner, observer);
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
    public String findTimezoneDisplayName(String tzId) { return lookupTimeZoneName(tzId); }
    public String getDefaultTimezoneName(String tzId) { return getTimeZoneDisplayName(tzId); }

    private boolean assetsEnabled;
    private boolean showUserName;

    public void setAssetsEnabled(boolean assetsEnabled) { this.assetsEnabled = assetsEnabled; }
    public void setShowUserName(boolean showUserName) { this.showUserName = showUserName; }
}
