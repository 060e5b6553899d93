package com.evvivan.smartfleet.utility;

/**
 * The server-provided feature settings under the name that some screens use; every member is
 * {@link AppSettings}'s.
 */
public abstract class FeaturePreferences extends AppSettings {

    private FeaturePreferences() {
    }
}
