package com.evvivan.smartfleet.utility;

/**
 * Application variants, identified by their string value.
 *
 */
public enum AppVariant {
    /**
     * Values are matched exactly as written. Some have spaces ("Evvivan Fleet") and some do not
     * ("EvvivanMobileApp"), so the spacing is part of the value.
     */
    EVVIVAN_FLEET("Evvivan Fleet"),
    EVVIVAN_MOBILE_APP("EvvivanMobileApp"),
    DANLAW_MOBILE_APP("DanlawMobileApp"),
    EVVIVAN_LITE("EvvivanLite"),
    EVVIVAN_INSURANCE("EvvivanInsurance"),
    EVVIVAN_ASSETS("Evvivan Assets"),
    EVVIVAN_MOBILE_TRACKING("Evvivan Mobile Tracking"),
    EVVIVAN_ASHOK_LEYLAND("Evvivan AL"),
    EVVIVAN_UNLIMIT("Evvivan Unlimit"),
    EVVIVAN_SURFSIGHT_STANDALONE("Evvivan Surfsight Standalone");

    private final String value;
    AppVariant(String value) {
        this.value = value;
    }

    public static AppVariant fromValue(String value) {
        // Null or blank input returns null without reaching the switch.
        if (Utils.isBlankString(value)) {
            return null;
        }
        // The match is case-sensitive, so "evvivan fleet" gives null. A new variant also needs a
        // case here, or fromValue returns null for it.
        switch (value) {
            case "Evvivan Fleet":
                return EVVIVAN_FLEET;
            case "EvvivanMobileApp":
                return EVVIVAN_MOBILE_APP;
            case "DanlawMobileApp":
                return DANLAW_MOBILE_APP;
            case "EvvivanLite":
                return EVVIVAN_LITE;
            case "EvvivanInsurance":
                return EVVIVAN_INSURANCE;
            case "Evvivan Assets":
                return EVVIVAN_ASSETS;
            case "Evvivan Mobile Tracking":
                return EVVIVAN_MOBILE_TRACKING;
            case "Evvivan AL":
                return EVVIVAN_ASHOK_LEYLAND;
            case "Evvivan Unlimit":
                return EVVIVAN_UNLIMIT;
            case "Evvivan Surfsight Standalone":
                return EVVIVAN_SURFSIGHT_STANDALONE;
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
