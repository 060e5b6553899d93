package com.evvivan.smartfleet.ui.fragments.equipment;

import com.google.maps.android.clustering.ClusterItem;
import com.google.android.gms.maps.model.LatLng;

import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;

import java.util.Objects;

/**
 * Map cluster item wrapping one EquipmentLocation.
 */
public class EquipmentClusterItem implements ClusterItem {

    private final EquipmentLocation position;
    /**
     * Stays null when the location has no valid coordinates, so a() returns null for such items.
     */
    private LatLng position2;

    EquipmentClusterItem(EquipmentLocation position) {
        this.position = position;
        // The map position is only set when the coordinates are valid
        if (position.hasValidCoordinates()) {
            this.position2 = new LatLng(position.getEffectiveLatitude(), position.getEffectiveLongitude());
        }
    }

    public EquipmentLocation getEquipment() {
        return position;
    }

    public EquipmentLocation getEquipmentLocation() {
        return position;
    }

    @Override
    public LatLng getPosition() {
        return position2;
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
        // Items are equal when their positions match and matchesFields agrees; two items without
        // coordinates compare on the equipment fields alone.
        if (!Objects.equals(position2, that.position2)) return false;
        return position != null ? position.matchesFields(that.position) : that.position == null;
    }

    @Override
    public int hashCode() {
        int result = position != null ? position.hashCode() : 0;
        // Standard 31-based combination of the equipment hash and the position hash.
        result = 31 * result + (position2 != null ? position2.hashCode() : 0);
        return result;
    }
}
