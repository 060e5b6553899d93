/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    public enum Field { ID, DISPLAY_NAME, NAME, FORMATTED_ADDRESS, ADDRESS, LOCATION, LAT_LNG }

    private final String id, displayName, formattedAddress;
    private final LatLng location;

    public Place(String id, String displayName, String formattedAddress, LatLng location) {
        this.id = id; this.displayName = displayName; this.formattedAddress = formattedAddress; this.location = location;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getFormattedAddress() { return formattedAddress; }
    public LatLng getLocation() { return location; }
}
