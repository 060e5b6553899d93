/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FindAutocompletePredictionsRequest {
    final String query;
    final List<String> countries, typesFilter;
    final RectangularBounds restriction, bias;
    final AutocompleteSessionToken token;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query; countries = b.countries; typesFilter = b.typesFilter; restriction = b.restriction; bias = b.bias; token = b.token;
    }

    public String getQuery() { return query; }
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String query = "";
        private List<String> countries = new ArrayList<>(), typesFilter = new ArrayList<>();
        private RectangularBounds restriction, bias;
        private AutocompleteSessionToken token;

        /**
         * A null query is stored as an empty string in this stub, whereas the Places SDK keeps it
         * null, so getQuery there can return null.
         */
        public Builder setQuery(String query) { this.query = query == null ? "" : query; return this; }
        public Builder setSessionToken(AutocompleteSessionToken token) { this.token = token; return this; }
        public Builder setTypesFilter(List<String> types) { typesFilter = new ArrayList<>(types); return this; }
        public Builder setCountries(String... countries) { this.countries = Arrays.asList(countries); return this; }
        public Builder setCountries(List<String> countries) { this.countries = new ArrayList<>(countries); return this; }
        public Builder setLocationRestriction(RectangularBounds bounds) { restriction = bounds; return this; }
        public Builder setLocationBias(RectangularBounds bounds) { bias = bounds; return this; }
        public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
    }
}
