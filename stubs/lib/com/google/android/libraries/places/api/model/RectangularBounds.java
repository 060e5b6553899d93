/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class RectangularBounds {
    private final LatLng southwest, northeast;

    private RectangularBounds(LatLng sw, LatLng ne) { southwest = sw; northeast = ne; }
    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) { return new RectangularBounds(southwest, northeast); }
    public static RectangularBounds newInstance(LatLngBounds bounds) { return new RectangularBounds(bounds.southwest, bounds.northeast); }
    public LatLng getSouthwest() { return southwest; }
    public LatLng getNortheast() { return northeast; }
    public boolean contains(LatLng p) {
        return p != null && p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
    }
}
