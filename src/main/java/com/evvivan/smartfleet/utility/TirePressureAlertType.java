/*
 * Tire pressure alert kinds, each bound to a fixed numeric id from 1 to 9 that getId returns and
 * fromId maps back to the constant.
 */
package com.evvivan.smartfleet.utility;

/**
 * Class defines tire pressure type.
 */
public enum TirePressureAlertType {

    LOW_PRESSURE_WARNING(1),
    CRITICAL_LOW_PRESSURE(2),
    LOW_PRESSURE_RESOLVED(3),
    CRITICAL_HIGH_PRESSURE(4),
    HIGH_PRESSURE_RESOLVED(5),
    LOW_PRESSURE_SLOW_LEAK(6),
    HIGH_PRESSURE_WARNING(7),
    LOW_PRESSURE_SLOW_LEAK_RESOLVED(8),
    HIGH_PRESSURE_SLOW_LEAK_RESOLVED(9);

    private final int id;

    TirePressureAlertType(int id) {
        this.id = id;
    }

    /**
     * Maps 1 through 9 to the constant with that id; null, or any number outside 1 to 9 such as 0
     * or 10, returns null, so callers must handle a null result.
     */
    public static TirePressureAlertType fromId(Integer id) {
        TirePressureAlertType alertType = null;
        if (id == null) {
            return alertType;
        }
        switch (id) {
            case 1:
                alertType = LOW_PRESSURE_WARNING;
                break;
            case 2:
                alertType = CRITICAL_LOW_PRESSURE;
                break;
            case 3:
                alertType = LOW_PRESSURE_RESOLVED;
                break;
            case 4:
                alertType = CRITICAL_HIGH_PRESSURE;
                break;
            case 5:
                alertType = HIGH_PRESSURE_RESOLVED;
                break;
            case 6:
                alertType = LOW_PRESSURE_SLOW_LEAK;
                break;
            case 7:
                alertType = HIGH_PRESSURE_WARNING;
                break;
            case 8:
                alertType = LOW_PRESSURE_SLOW_LEAK_RESOLVED;
                break;
            case 9:
                alertType = HIGH_PRESSURE_SLOW_LEAK_RESOLVED;
                break;
        }
        return alertType;
    }

    public final int getId() {
        return this.id;
    }

}
