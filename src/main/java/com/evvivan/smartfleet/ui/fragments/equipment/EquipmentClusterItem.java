/*
 * Wraps an EquipmentLocation as an item for the Maps clustering library. The map position comes
 * from the location's effective latitude and longitude, and title and snippet are null. Equality
 * combines the position with EquipmentLocation.matchesFields, and the hash is built from the
 * location's own hashCode and the position.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import com.google.maps.android.clustering.ClusterItem;
import com.google.android.gms.maps.model.LatLng;

import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;

import java.util.Objects;

public class EquipmentClusterItem implements ClusterItem {

    private final EquipmentLocation equipmentLocation;
    /**
     * Stays null when the location has no valid coordinates, so getPosition() returns null for such items.
     */
    private LatLng position;

    EquipmentClusterItem(EquipmentLocation equipmentLocation) {
        this.equipmentLocation = equipmentLocation;
        // The map position is only set when the coordinates are valid
        if (equipmentLocation.hasValidCoordinates()) {
            this.position = new LatLng(equipmentLocation.getEffectiveLatitude(), equipmentLocation.getEffectiveLongitude());
        }
    }

    /**
     * Returns the same object as getEquipmentLocation.
     */
    public EquipmentLocation getEquipment() {
        return equipmentLocation;
    }

    public EquipmentLocation getEquipmentLocation() {
        return equipmentLocation;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EquipmentClusterItem that = (EquipmentClusterItem) o;
        // Items are equal only when positions match (two null positions count as a match) and the
        // locations pass matchesFields, or both locations are null.
        if (!Objects.equals(position, that.position)) return false;
        return equipmentLocation != null ? equipmentLocation.matchesFields(that.equipmentLocation) : that.equipmentLocation == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-based combination of the location hash and the position hash, with 0
        // standing in for either one when it is null.
        int result = equipmentLocation != null ? equipmentLocation.hashCode() : 0;
        result = 31 * result + (position != null ? position.hashCode() : 0);
        return result;
    }
}
