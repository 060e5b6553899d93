package com.evvivan.smartfleet.dbobjects.equipments;

/**
 * Marker interface for equipment records.
 */
public interface EquipmentRecord {
}
