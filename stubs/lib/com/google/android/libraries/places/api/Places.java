/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Places {
    private static volatile String apiKey;
    private static final List<Place> CATALOGUE = new ArrayList<>();

    private Places() { }

    public static void initialize(Context context, String key) { initialize(context, key, Locale.getDefault()); }

    public static void initialize(Context context, String key, Locale locale) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("API Key must not be null or empty.");
        apiKey = key;
    }

    public static boolean isInitialized() { return apiKey != null; }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null) throw new IllegalStateException("Places must be initialized first.");
        return new PlacesClient(CATALOGUE);
    }

    /** Adds a place to the catalogue the stand-in searches (the stand-in's stand-in for Google's data). */
    public static void addPlace(String id, String name, String address, LatLng location) {
        synchronized (CATALOGUE) { CATALOGUE.add(new Place(id, name, address, location)); }
    }
}
