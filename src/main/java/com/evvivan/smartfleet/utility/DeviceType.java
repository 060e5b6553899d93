/*
 * Maps numeric device type ids to named constants and back. Each constant stores its id,
 * getTypeConstant hands it out, and fromTypeId turns an id back into the constant through an
 * explicit switch, so fromTypeId(OBD.getTypeConstant()) gives OBD again. Ids run from 1 to 25 with
 * no gaps.
 */
package com.evvivan.smartfleet.utility;

/**
 * Enum containing the type id of device types.
 *
 */
public enum DeviceType {
    OBD(1),
    HARDWIRED(2),
    JBUS_6PIN(3),
    JBUS_9PIN(4),
    JBUS_16PIN(5),
    ASSET_700(6),
    ASSET_2830(7),
    JBUS_9PIN_T1_TL(8),
    JBUS_9PIN_T2_TL(9),
    JBUS_UNKNOWN_PORT(10),
    CABLE_OBD_II_EXTENSION_FLAT(11),
    CABLE_OBD_II_EXTENSION_ROUND(12),
    CABLE_OBD_II_Y(13),
    CABLE_JBUS_6PIN_PUSH(14),
    CABLE_JBUS_6PIN_TLY(15),
    CABLE_JBUS_9PIN_T1_PUSH(16),
    CABLE_JBUS_9PIN_T1_TL(17),
    CABLE_JBUS_9PIN_T1_TLY(18),
    CABLE_JBUS_9PIN_T2_TL(19),
    CABLE_JBUS_9PIN_T2_TLY(20),
    EVVIVAN_CAM(21),
    EVVIVAN_AI_CAM(22),
    CABLE_OBD_CAM(23),
    VEHICLE_BATTERY_KIT_CAM(24),
    CABLE_OBD_AI_CAM(25);

    /**
     * The numeric id passed in by each constant; fromTypeId has to list the same number for the
     * round trip to hold.
     */
    private final int dvcType;

    DeviceType(int dvcType) {
        this.dvcType = dvcType;
    }

    /**
     * Does not use the enum order or values(); each id is a hard-coded case, so a new constant
     * also needs a case here.
     */
    public static DeviceType fromTypeId(int dvcType) {
        switch (dvcType) {
            case 1:
                return OBD;
            case 2:
                return HARDWIRED;
            case 3:
                return JBUS_6PIN;
            case 4:
                return JBUS_9PIN;
            case 5:
                return JBUS_16PIN;
            case 6:
                return ASSET_700;
            case 7:
                return ASSET_2830;
            case 8:
                return JBUS_9PIN_T1_TL;
            case 9:
                return JBUS_9PIN_T2_TL;
            case 10:
                return JBUS_UNKNOWN_PORT;
            case 11:
                return CABLE_OBD_II_EXTENSION_FLAT;
            case 12:
                return CABLE_OBD_II_EXTENSION_ROUND;
            case 13:
                return CABLE_OBD_II_Y;
            case 14:
                return CABLE_JBUS_6PIN_PUSH;
            case 15:
                return CABLE_JBUS_6PIN_TLY;
            case 16:
                return CABLE_JBUS_9PIN_T1_PUSH;
            case 17:
                return CABLE_JBUS_9PIN_T1_TL;
            case 18:
                return CABLE_JBUS_9PIN_T1_TLY;
            case 19:
                return CABLE_JBUS_9PIN_T2_TL;
            case 20:
                return CABLE_JBUS_9PIN_T2_TLY;
            case 21:
                return EVVIVAN_CAM;
            case 22:
                return EVVIVAN_AI_CAM;
            case 23:
                return CABLE_OBD_CAM;
            case 24:
                return VEHICLE_BATTERY_KIT_CAM;
            case 25:
                return CABLE_OBD_AI_CAM;
        }
        // Any id outside 1 to 25, such as 0 or 26, gives null, so callers must check the result
        // before use.
        return null;
    }

    public int getTypeConstant() {
        return this.dvcType;
    }
}
