/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

public final class FetchPlaceRequest {
    final String placeId;
    final List<Place.Field> fields;

    private FetchPlaceRequest(String placeId, List<Place.Field> fields) { this.placeId = placeId; this.fields = fields; }

    public String getPlaceId() { return placeId; }
    public static FetchPlaceRequest newInstance(String placeId, List<Place.Field> fields) { return builder(placeId, fields).build(); }
    public static Builder builder(String placeId, List<Place.Field> fields) { return new Builder(placeId, fields); }

    public static final class Builder {
        private final String placeId;
        private final List<Place.Field> fields;
        private AutocompleteSessionToken token;

        Builder(String placeId, List<Place.Field> fields) { this.placeId = placeId; this.fields = new ArrayList<>(fields); }
        public Builder setSessionToken(AutocompleteSessionToken token) { this.token = token; return this; }
        public FetchPlaceRequest build() { return new FetchPlaceRequest(placeId, fields); }
    }
}
