/*
 * Maps numeric message type ids to constants and back: fromTypeId turns an id into a constant, and
 * getTypeConstant returns the id each constant was built with.
 */
package com.evvivan.smartfleet.utility;

public enum MobileMessageType {

    UNKNOWN(0),
    ROADSIDE_ASSISTANCE(1),
    AFM_SESSION_STAT(2);

    private final int eventType;

    MobileMessageType(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Unrecognised ids return UNKNOWN, never null.
     */
    public static MobileMessageType fromTypeId(int typeId) {
        // Each id is matched by hand, so a new constant needs its own case here; otherwise its id,
        // like 0 or any negative, returns UNKNOWN.
        switch (typeId) {
            case 1:
                return ROADSIDE_ASSISTANCE;
            case 2:
                return AFM_SESSION_STAT;
            default:
                return UNKNOWN;
        }
    }

    public int getTypeConstant() {
        return eventType;
    }
}
