package com.evvivan.smartfleet.utility;

/**
 * Kinds of trackee keyed by the numeric trackeeTypeId of the back end; getTypeConstant returns
 * the id each constant was built with.
 */
public enum TrackeeType {

    VEHICLE(1),
    ASSET(2),
    OEM(3),
    MOBILE_USER(4),
    CLOUD_GATE(5);

    private final int typeId;

    TrackeeType(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Returns null for an id no constant has.
     */
    public static TrackeeType fromTypeId(int typeId) {
        for (TrackeeType type : values()) {
            if (type.typeId == typeId) {
                return type;
            }
        }
        return null;
    }

    public int getTypeConstant() {
        return typeId;
    }
}
