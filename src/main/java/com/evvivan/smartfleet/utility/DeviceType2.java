/*
 * Defines device types that each carry a numeric id, with a lookup from id to constant and a
 * getter for the id.
 */
package com.evvivan.smartfleet.utility;

public enum DeviceType2 {

    UNKNOWN(0),
    DATA_LOGGER(1),
    MOBILE_APP(2),
    NAVIKA_SOS(3),
    XIRGO_DEVICE(4),
    CLOUDGATE_DEVICE(5),
    ASSET_TRACKER(6),
    ASHOK_LEYLAND_DEVICE(7),
    LICENSE_TRACKER(8),
    NAVIKA_DATA_LOGGER(9),
    MAHINDRA_DEVICE(10),
    SAFETYCAM(11);

    /**
     * Numeric id of the type; it equals the ordinal for every constant, but callers read it
     * through getTypeConstant.
     */
    private final int dvcType;

    DeviceType2(int dvcType) {
        this.dvcType = dvcType;
    }

    /**
     * Maps ids 1 to 11 to their constants. An id of 0, or any other value, returns null rather
     * than UNKNOWN, so callers must check for null.
     */
    public static DeviceType2 fromTypeId(int typeId) {
        switch (typeId) {
            case 1:
                return DATA_LOGGER;
            case 2:
                return MOBILE_APP;
            case 3:
                return NAVIKA_SOS;
            case 4:
                return XIRGO_DEVICE;
            case 5:
                return CLOUDGATE_DEVICE;
            case 6:
                return ASSET_TRACKER;
            case 7:
                return ASHOK_LEYLAND_DEVICE;
            case 8:
                return LICENSE_TRACKER;
            case 9:
                return NAVIKA_DATA_LOGGER;
            case 10:
                return MAHINDRA_DEVICE;
            case 11:
                return SAFETYCAM;
            default:
                return null;
        }
    }

    public int getTypeConstant() {
        return dvcType;
    }
}
