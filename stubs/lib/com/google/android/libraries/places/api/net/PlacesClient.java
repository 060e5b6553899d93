/* Stand-in for the Places SDK (com.google.android.libraries.places:places, not served by the registry): an in-memory catalogue of places that autocomplete searches by name and address; only the members the app calls. */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Predictions come from the list given to the constructor, and each Task is already complete; the
 * SDK's PlacesClient is an interface from Places.createClient that asks the Places service.
 */
public class PlacesClient {
    private final List<Place> catalogue;

    public PlacesClient(List<Place> catalogue) { this.catalogue = catalogue; }

    /** Places whose name or address holds the query (any case); a location restriction keeps those inside it. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        String q = request.query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> out = new ArrayList<>();
        synchronized (catalogue) {
            for (Place p : catalogue) {
                String name = p.getDisplayName() == null ? "" : p.getDisplayName();
                String addr = p.getFormattedAddress() == null ? "" : p.getFormattedAddress();
                if (q.isEmpty() || !(name.toLowerCase(Locale.ROOT).contains(q) || addr.toLowerCase(Locale.ROOT).contains(q))) continue;
                // Only the query text and the location restriction filter results here; countries,
                // type filters, location bias and session token are ignored, unlike the SDK, which
                // applies them.
                if (request.restriction != null && !request.restriction.contains(p.getLocation())) continue;
                out.add(new AutocompletePrediction(p.getId(), name, addr));
                if (out.size() == 5) break;
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(out));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        synchronized (catalogue) {
            for (Place p : catalogue) {
                if (p.getId().equals(request.placeId)) {
                    boolean name = request.fields.contains(Place.Field.DISPLAY_NAME) || request.fields.contains(Place.Field.NAME);
                    boolean addr = request.fields.contains(Place.Field.FORMATTED_ADDRESS) || request.fields.contains(Place.Field.ADDRESS);
                    boolean loc = request.fields.contains(Place.Field.LOCATION) || request.fields.contains(Place.Field.LAT_LNG);
                    return Tasks.forResult(new FetchPlaceResponse(new Place(p.getId(), name ? p.getDisplayName() : null, addr ? p.getFormattedAddress() : null, loc ? p.getLocation() : null)));
                }
            }
        }
        // An unknown id fails with IllegalArgumentException here, while the SDK fails with an
        // ApiException.
        return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + request.placeId));
    }
}
