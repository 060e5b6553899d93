package com.evvivan.smartfleet.utility;

/**
 * Enum to add all types of entity associated in event.
 */
public enum EntityType {

    /** Entity type for trip. */
    TRIP("TRIP"),
    /** Entity type for asset. */
    ASSET("ASSET"),
    /** Entity type for vehicle. */
    VEHICLE("TRACKEE"),
    /** Entity type for driver. */
    DRIVER("DRIVER");

    private final String typeKey;

    /**
     * Constructor to initialize the type.
     * @param type the key string for this entity type
     */
    EntityType(String type) {
        // VEHICLE's key is "TRACKEE" rather than its constant name, so use getTypeKey() and not
        // name() wherever the key is needed.
        this.typeKey = type;
    }

    /**
     * @return Represents the string for associated entity type.
     */
    public String getTypeKey() {
        return typeKey;
    }
}
