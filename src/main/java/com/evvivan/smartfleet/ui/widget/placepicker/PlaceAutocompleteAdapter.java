/*
 * Shows Google Places autocomplete predictions in a drop-down and resolves a chosen prediction
 * into a LatLngPoint. The Filter runs each typed query through fetchPredictions, which blocks on
 * the Places task, and publishResults stores the returned list in predictions, which getCount,
 * getItem and getView read. fetchPlaceDetails looks up one prediction's name, address and location
 * on its own thread and reports it through PlaceSelectionCallback. The prediction queries and the
 * following fetchPlace share sessionToken, so the token is replaced as soon as fetchPlace has been
 * sent.
 */
package com.evvivan.smartfleet.ui.widget.placepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This Adapter provide autocompletion for place search using Google Places SDK.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * Passed to getPrimaryText and getSecondaryText so that the parts of each prediction matching
     * the query are drawn bold.
     */
    private static final CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);

    /**
     * When non-empty, it is passed to setCountries as one entry; when null or empty, no country
     * filter is set.
     */
    private final String countries;
    /**
     * Used as the only types filter for any query that does not parse as a whole number.
     */
    private final String placeTypes;

    /**
     * One token serves each session. It is sent with every prediction query and with fetchPlace,
     * so they all fall in the same Places session; a new token is made once fetchPlace is sent.
     */
    private volatile AutocompleteSessionToken sessionToken;
    private final PlacesClient placesClient;

    private List predictions;
    /**
     * When non-null, the query is limited to these bounds if useLocationRestriction is true, and
     * only biased toward them otherwise.
     */
    private RectangularBounds locationBounds;
    private boolean useLocationRestriction;

    public interface PlaceSelectionCallback {
        void onResult(LatLngPoint place);
    }

    public PlaceAutocompleteAdapter(Context context, String placeTypes, String countries) {

        // text1 of the two-line list item is the TextView that ArrayAdapter fills; getView then
        // replaces its text and sets text2.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        this.placeTypes = placeTypes;
        this.countries = countries;

        // Initialize the SDK
        Context appContext = BaseApplication.getAppContext();
        String apiKey = AppUtils.getApiKey("com.google.android.geo.API_KEY");
        // A missing key ends construction with a NullPointerException before Places is
        // initialised.
        Objects.requireNonNull(apiKey);
        Places.initialize(appContext, apiKey, Locale.US);
        // Create a new PlacesClient instance
        placesClient = Places.createClient(context);
        // Create a new session token
        sessionToken = AutocompleteSessionToken.newInstance();
    }

    /**
     * Returns the predictions for one query, or null on failure, timeout or interruption. It
     * blocks for up to 60 seconds, so it must run off the UI thread, as it does from
     * performFiltering.
     */
    private List fetchPredictions(CharSequence constraint) {
        boolean isZipCode;
        String query = constraint.toString();
        if (!TextUtils.isEmpty(constraint)) {
            // A query made only of digits, for example "94103", parses as a long and is treated as
            // a zip code. "94103-1234" or "Main St" fails to parse and uses placeTypes.
            try {
                Long.parseLong(query);
                isZipCode = true;
            } catch (NumberFormatException e) {
                isZipCode = false;
            }
        } else {
            isZipCode = false;
        }
        FileLogger.info("GoogleAutocompleteAdapter", "Starting autocomplete query for: " + query);

        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder();
        builder.setSessionToken(sessionToken)
                .setQuery(query);

        if (isZipCode) {
            List<String> filterTypes = new ArrayList<>();
            // Numeric queries search regions rather than the configured place types, so postal
            // codes can match.
            filterTypes.add("(regions)");
            builder.setTypesFilter(filterTypes);
        } else {
            List<String> filterTypes = new ArrayList<>();
            filterTypes.add(placeTypes);
            builder.setTypesFilter(filterTypes);
        }
        boolean useCountries = !StringUtils2.isNullOrEmpty(countries);
        if (useCountries) {
            builder.setCountries(countries);
        }
        if (locationBounds != null) {
            if (useLocationRestriction) {
                builder.setLocationRestriction(locationBounds);
            } else {
                builder.setLocationBias(locationBounds);
            }
        }
        final Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(builder.build());
        try {
            // Failure is not thrown from here. Each catch falls through to the isSuccessful check,
            // which is false for a failed task and for one still pending after an interrupt or
            // timeout, so the method returns null.
            Tasks.await(task, 60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the filtering thread can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException e) {
            FileLogger.error("GoogleAutocompleteAdapter", "Autocomplete query timeout.", e);
        }
        if (task.isSuccessful()) {
            FindAutocompletePredictionsResponse findAutocompletePredictionsResponse = task.getResult();
            if (findAutocompletePredictionsResponse != null) {
                return findAutocompletePredictionsResponse.getAutocompletePredictions();
            }
        }

        return null;
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // Positions come from the list last stored by publishResults, and getCount bounds them.
        return (AutocompletePrediction) predictions.get(position);
    }


    /**
     * A null prediction reports null at once on the caller's thread. Otherwise the callback runs
     * later on a new worker thread, not on the UI thread.
     */
    public void fetchPlaceDetails(AutocompletePrediction prediction, PlaceSelectionCallback callback) {
        if (prediction == null) {
            callback.onResult(null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                final List<Place.Field> placeFields = new ArrayList<>();
                placeFields.add(Place.Field.DISPLAY_NAME);
                placeFields.add(Place.Field.FORMATTED_ADDRESS);
                placeFields.add(Place.Field.LOCATION);

                // Only display name, formatted address and location are requested, which are the
                // three values read below.
                FetchPlaceRequest.Builder builder = FetchPlaceRequest.builder(prediction.getPlaceId(),
                        placeFields);
                builder.setSessionToken(sessionToken);
                final Task<FetchPlaceResponse> task = placesClient.fetchPlace(builder.build());
                // The request already holds the old token, so swapping it here means later
                // prediction queries start a new session.
                sessionToken = AutocompleteSessionToken.newInstance();
                try {
                    Tasks.await(task, 60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException | TimeoutException e) {
                    FileLogger.error("GoogleAutocompleteAdapter", "Autocomplete query timeout.", e);
                }
                if (task.isSuccessful()) {
                    FetchPlaceResponse findAutocompletePredictionsResponse = task.getResult();
                    if (findAutocompletePredictionsResponse != null) {
                        Place place = findAutocompletePredictionsResponse.getPlace();
                        // The formatted address and location make up the point, and the display
                        // name becomes its snippet.
                        LatLngPoint idx = new LatLngPoint(place.getFormattedAddress(), place.getLocation());
                        idx.setSnippet(place.getDisplayName());
                        callback.onResult(idx);
                        return;
                    }
                }
                callback.onResult(null);
            }
        }).start();
    }

    @Override
    public int getCount() {
        // Reports zero until the first non-empty result has been published.
        return predictions == null ? 0 : predictions.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // When an item is chosen, the plain primary text is what goes into the text
                    // field, because a null style returns the text without spans.
                    return ((AutocompletePrediction) resultValue).getPrimaryText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                List value = new ArrayList();

                // Request autocomplete predictions
                if (constraint != null) {
                    value = fetchPredictions(constraint);
                }

                // Assign the data to the FilterResults
                filterResults.values = value;
                // fetchPredictions may return null, which becomes count 0.
                if (value != null) {
                    filterResults.count = value.size();
                } else {
                    filterResults.count = 0;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Only a non-empty result replaces predictions. Zero results just invalidate the
                // view and do not change the stored list.
                if (results != null && results.count > 0) {
                    predictions = (List) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ArrayAdapter fills text1 with the item's toString; the lines below overwrite it with the
        // styled texts.
        View view = super.getView(position, convertView, parent);

        AutocompletePrediction item = getItem(position);

        TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) view.findViewById(android.R.id.text2);
        textView1.setTextColor(Color.parseColor("#676E75"));
        textView2.setTextColor(Color.parseColor("#676E75"));

        if (item != null) {
            CharSequence primaryText = item.getPrimaryText(boldSpan);
            CharSequence secondaryText = item.getSecondaryText(boldSpan);

            textView1.setText(primaryText);
            textView2.setText(secondaryText);
        }

        return view;
    }
}
