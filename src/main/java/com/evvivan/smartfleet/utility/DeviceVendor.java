/*
 * Defines device vendors with numeric ids, resolving an id to its vendor and exposing each
 * vendor's id.
 */
package com.evvivan.smartfleet.utility;

/**
 * Vendors keyed by a numeric id. The ids are not contiguous: PRIRATIA is 20.
 */
public enum DeviceVendor {

    UNKNOWN(0),
    DANLAW(1),
    CALAAMP(2),
    QUECLINK(3),
    XIRGO(4),
    CLOUDGATE(5),
    NAVIKA(6),
    ASHOK_LEYLAND(7),
    MAHINDRA(8),
    EVVIVAN(9),
    SMARTWITNESS(10),
    LIGHTMETRICS(11),
    EVVIVAN_SAMSUNG(12),
    BYOD(13),
    EVVIVAN_SAFETYCAM(14),
    SURFSIGHT(15),
    PRIRATIA(20);

    /**
     * Numeric vendor id. It differs from the ordinal for PRIRATIA (ordinal 16, id 20), so
     * ordinal() and this value are not interchangeable.
     */
    private final int vendorType;

    DeviceVendor(int vendorType) {
        this.vendorType = vendorType;
    }

    /**
     * Resolves ids 1 to 15 and 20; the order of the cases in the switch has no effect. An id of 0,
     * ids 16 to 19 and any other value return null rather than UNKNOWN, so callers must check for
     * null.
     */
    public static DeviceVendor fromTypeId(int typeId) {
        switch (typeId) {
            case 1:
                return DANLAW;
            case 2:
                return CALAAMP;
            case 3:
                return QUECLINK;
            case 4:
                return XIRGO;
            case 5:
                return CLOUDGATE;
            case 6:
                return NAVIKA;
            case 7:
                return ASHOK_LEYLAND;
            case 8:
                return MAHINDRA;
            case 9:
                return EVVIVAN;
            case 10:
                return SMARTWITNESS;
            case 11:
                return LIGHTMETRICS;
            case 12:
                return EVVIVAN_SAMSUNG;
            case 13:
                return BYOD;
            case 14:
                return EVVIVAN_SAFETYCAM;
            case 20:
                return PRIRATIA;
            case 15:
                return SURFSIGHT;
            default:
                return null;
        }
    }

    public int getTypeConstant() {
        return vendorType;
    }
}
