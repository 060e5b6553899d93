/*
 * Lists violation types, each with an event id, a string resource for its label and a settings
 * key; isEnabled reads that key's boolean from SettingsCache.
 */
package com.evvivan.smartfleet.utility;

import androidx.annotation.NonNull;

import com.evvivan.smartfleet.R;

import app.BaseApplication;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ViolationType {
    PSL(1, R.string.violation_type_psl, "VIOLATION_PSL"),
    FMF(2, R.string.violation_type_fmf, "VIOLATION_FIRST_MOVE_FORWARD");

    @Getter
    private final int eventId;

    @Getter
    private final int textResId;

    private final String prefKey;

    public static ViolationType fromEventId(int eventId) {
        switch (eventId) {
            case 1:
                return PSL;
            case 2:
                return FMF;
        }
        return null;
    }

    public boolean isEnabled() {
        // A key absent from the settings reads as false, so a type counts as disabled until its
        // setting is stored.
        return SettingsCache.getInstance().getBoolean(prefKey, false);
    }

    @NonNull
    @Override
    public String toString() {
        return BaseApplication.getAppContext().getString(textResId);
    }
}
