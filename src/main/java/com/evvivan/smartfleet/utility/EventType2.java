package com.evvivan.smartfleet.utility;

public enum EventType2 {

    UNKNOWN(0),
    ROADSIDE_ASSISTANCE(1),
    AFM_SESSION_STAT(2);

    private final int eventType;

    EventType2(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Unrecognised ids return UNKNOWN, never null.
     */
    public static EventType2 fromTypeId(int typeId) {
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
