/*
 * Supplies city suggestions to an autocomplete text field by sending the typed text to a remote
 * autocomplete web service. The Filter from getFilter calls searchCities and fetchCities from
 * performFiltering, which Android runs on a worker thread, so the blocking wait on the Volley
 * future stays off the UI thread. publishResults then swaps the cities list on the UI thread and
 * notifies the view. Each row shows the city name over its region, with the country added when
 * showCountry is set, and picking a row puts only the city name into the field.
 */
package com.evvivan.smartfleet.ui.widget.placepicker;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Adapter which fetches autocomplete data from geobytes API.
 */

public class CityAutoCompleteAdapter extends ArrayAdapter implements Filterable {

    private static final String TAG = "CityAutoCompleteAdapter";

    /**
     * The constructor always overwrites this. The final form ends with q= so that fetchCities can
     * append the encoded query.
     */
    private String baseUrl = "http://gd.geobytes.com/AutoCompleteCity?";

    /**
     * Holds CityItem values and stays null until the first non-empty result is published; getCount
     * treats null as zero rows.
     */
    private List cities;

    private final boolean showCountry;

    /**
     * One parsed suggestion. country is read only by getView, and only when showCountry is set.
     */
    public static class CityItem {

        private final String name;

        private final String region;

        private final String country;

        CityItem(String name, String region, String country)
        {
            this.name = name;
            this.region = region;
            this.country = country;
        }

        public String getName()
        {
            return name;
        }

        public String getRegion()
        {
            return region;
        }
    }

    /**
     * A non-empty filter is sent to the service as an extra filter parameter. Either way, the
     * template asks for city, region and country separated by commas, which is the shape
     * fetchCities splits on.
     */
    public CityAutoCompleteAdapter(Context context, String filter, boolean showCountry)
    {
        // text1 is the field the base adapter fills; getView then sets both lines itself.
        super(
            context,
            android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        if (!StringUtils2.isNullOrEmpty(filter)) {
            baseUrl = "http://gd.geobytes.com/AutoCompleteCity?filter=" + filter +
                "&template=<geobytes%20city>,%20<geobytes%20region>,%20<geobytes%20country>&fulltext=true&q=";
        } else {
            baseUrl = "http://gd.geobytes.com/AutoCompleteCity?" +
                "template=<geobytes%20city>,%20<geobytes%20region>,%20<geobytes%20country>&fulltext=true&q=";
        }
        this.showCountry = showCountry;
    }

    @Override
    public CityItem getItem(final int position)
    {
        // The cast holds because cities only ever receives lists built in performFiltering, which
        // contain CityItem values.
        return (CityItem) cities.get(position);
    }

    @Override
    public long getItemId(final int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public Filter getFilter()
    {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object res)
            {
                // When a suggestion is picked, only the city name is written into the text field,
                // not its region or country.
                if (res instanceof CityItem) {
                    return ((CityItem) res).name;
                } else {
                    return super.convertResultToString(res);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                List query = new ArrayList<CityItem>();
                // A null constraint or one shorter than three characters skips the network and
                // yields an empty list; for example "Pa" sends no request, while "Par" sends one.
                if (constraint != null && constraint.toString().length() >= 3) {
                    query = searchCities(constraint);
                }

                filterResults.values = query;
                // fetchCities returns null when offline or when the reply is empty, so count falls
                // back to zero.
                if (query != null) {
                    filterResults.count = query.size();
                } else {
                    filterResults.count = 0;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // An empty or failed search only invalidates the view and leaves cities as it was.
                if (results != null && results.count > 0) {
                    cities = (List) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);

        CityItem item = getItem(position);

        TextView textView1 = (TextView) v.findViewById(android.R.id.text1);
        TextView textView2 = (TextView) v.findViewById(android.R.id.text2);

        int primaryColor = Color.parseColor("#676E75");
        textView1.setTextColor(primaryColor);
        textView2.setTextColor(primaryColor);

        textView1.setText(item.name);
        String region = item.region;
        // With showCountry, the second line reads region then country, for example "Ile-de-France,
        // France" instead of "Ile-de-France".
        if (showCountry) {
            region += ", " + item.country;
        }

        textView2.setText(region);

        return v;
    }

    private List searchCities(CharSequence constraint)
    {
        FileLogger.info(TAG, "Starting autocomplete query for: " + constraint);
        return fetchCities(constraint.toString());
    }

    /**
     * Blocks the calling thread until Volley answers, so it is meant to run off the UI thread, as
     * performFiltering does. Returns null when offline, when the body or decoded array is empty,
     * or when the request fails; otherwise it returns the entries that split into exactly three
     * parts, which may be none.
     */
    private List fetchCities(String query)
    {
        // make sure internet connection is there
        if (!NetworkUtils.isConnected()) {
            FileLogger.error(TAG, "No internet connection, no autocomplete suggestions.");
            return null;
        }

        // The query is URL-encoded and appended after q=.
        String url = baseUrl + Uri.encode(query);
        RequestFuture<String> future = RequestFuture.newFuture();
        // The future serves as both the success and error listener, so future.get() below either
        // returns the body or throws ExecutionException. The retry policy gives a 30000 ms timeout
        // (15 * 2000) with one retry and a backoff multiplier of 1.
        Request<String> request = new StringRequest(Request.Method.GET, url, future, future);
        // retry policy
        request.setRetryPolicy(
            new DefaultRetryPolicy(15 * 2000, 1, 1f));
        // add to volley queue
        AppUtils.getInstance().addToRequestQueue(request);

        // Stays null unless a non-empty array is decoded, so early returns and most failures give
        // null.
        List resultList = null;

        try {
            // Has no timeout of its own; the wait is bounded only by the request's retry policy.
            String response = future.get();// wait for response

            FileLogger.debug(TAG, "Response received from the autocomplete server : " + response);
            if (StringUtils2.isNullOrEmpty(response)) {
                return resultList;
            }

            // parse response
            Gson gson = new Gson();
            // The body must be a JSON array of strings. Anything else throws, and the generic
            // catch below logs it.
            List<String> autoCompletes =
                gson.fromJson(response, new TypeToken<List<String>>() {
                }.getType());
            if (autoCompletes == null || autoCompletes.isEmpty()) {
                return resultList;
            }

            resultList = new ArrayList<>();
            // the geo-bytes response contains city, state, country
            for (String ac : autoCompletes) {
                // For example, "Paris, Ile-de-France, France" gives name Paris, region
                // Ile-de-France and country France. An entry with an extra comma splits into four
                // parts and is dropped.
                String[] parts = ac.split(",");
                if (parts.length == 3) {
                    resultList.add(
                        new CityItem(parts[0].trim(), parts[1].trim(), parts[2].trim()));
                }
            }

        } catch (InterruptedException e) {
            FileLogger.error(TAG, "InterruptedException while waiting for response.", e);
            // Restores the interrupt flag that the interrupted wait cleared, so code further up
            // the worker thread can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            FileLogger.error(TAG, "ExecutionException while waiting for response.", e);
        } catch (Exception e) {
            FileLogger.error(TAG, "Exception while waiting for response.", e);
        }

        return resultList;
    }


}
