/*
 * Backs the live map list of trackees. setItems copies each new list and sorts it on a one-off
 * background thread using the stored sort option, then publishes the result on the main thread,
 * where getView binds one row per trackee. A generation counter shared by the two threads lets
 * only the result of the newest setItems call reach the list. Rows look up missing addresses
 * through the reverse geocoder, cache the answer on the trackee and write it only if the row still
 * shows that trackee. Each action button carries its trackee as a tag, and onClick sends the tap
 * to the matching LiveMapFilter action.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import org.joda.time.DateTime;
import org.joda.time.Days;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.AppServices;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
/**
 * Adapter for displaying list of trackees on the list page.
 */
class LiveMapListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Static, so it serialises setItems across every instance of this adapter. It covers only the
     * generation bump and the hand-off, not the sort itself or the publish.
     */
    private static final Object lock = new Object();
    /**
     * Null when the last accepted list was null or empty. setItems assigns it directly for empty
     * input; otherwise a runnable posted to the main looper assigns it.
     */
    private ArrayList<Trackee> items;
    /**
     * Incremented by each setItems call. A finished sort compares the value it captured with this
     * one and is dropped if a newer call has run since. Volatile so the main thread sees
     * increments made on whatever thread called setItems.
     */
    private volatile int sortGeneration;

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Trackee getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The row position serves as the id, so ids change when the list is re-sorted.
        return position;
    }

    /**
     * For non-empty input, publishing is asynchronous: the current rows stay on screen until the
     * sorted copy is posted back. Example: calls with list A and then list B capture consecutive
     * generations, say 5 and 6. If A's sort finishes last, its post finds 5 != 6 and is discarded,
     * so B stays shown.
     */
    public void setItems(final ArrayList newItems) {
        synchronized (lock) {
            final int generation = ++sortGeneration;
            // Empty or null input clears the rows at once. Because the generation was already
            // bumped, any sort still running for an earlier call is discarded when it posts.
            if (newItems == null || newItems.isEmpty()) {
                items = null;
                notifyDataSetChanged();
            } else {
                // A new single-thread executor per call runs exactly one task; the shutdown below
                // lets that task finish and the thread end.
                ExecutorService executor = Executors.newSingleThreadExecutor();

                // sort in the background, publish the result on the main thread
                final Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Sorting a copy leaves the caller's list untouched and keeps the rows on
                        // screen unchanged while the sort runs.
                        ArrayList<Trackee> sorted = new ArrayList<>(newItems);
                        try {
                            Collections.sort(sorted, new Comparator<Trackee>() {
                                @Override
                                public int compare(final Trackee first, final Trackee second) {
                                    // The option is read from preferences inside compare, so every
                                    // comparison uses the stored value. The LATEST_EVENT index is
                                    // the fallback when the key is absent.
                                    LiveMapFilter.SortOption sort = LiveMapFilter.SortOption.fromId(
                                            AppPreferences.getInstance().getInt("APP_LIVE_MAP_SORT_OPTION",
                                                    LiveMapFilter.SortOption.LATEST_EVENT.getSortIndex()));


                                    // Name sorts ignore case. Passing true makes a null name the
                                    // lesser value, so null names come first when ascending and
                                    // last when descending, where the arguments are swapped.
                                    if (sort == LiveMapFilter.SortOption.VEHICLE_ASC) {
                                        return StringUtils.compareIgnoreCase(first.getTrackeeName(),
                                                second.getTrackeeName(), true);
                                    }

                                    if (sort == LiveMapFilter.SortOption.VEHICLE_DESC) {
                                        return StringUtils.compareIgnoreCase(second.getTrackeeName(),
                                                first.getTrackeeName(), true);
                                    }

                                    // Distance ordering applies only while distance from an
                                    // address is shown. With that preference off, both distance
                                    // options fall through to the timestamp order.
                                    if ((sort == LiveMapFilter.SortOption.DISTANCE_ASC
                                            || sort == LiveMapFilter.SortOption.DISTANCE_DESC)
                                            && AppPreferences.getInstance().
                                            getBoolean("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS", false)) {
                                        double firstDistance = first.distance;
                                        double secondDistance = second.distance;

                                        // A distance of -1 marks an unknown value. When ascending
                                        // it is raised to 10000000 so unknown trackees follow all
                                        // real distances: 500, -1, 120 compare as 500, 10000000,
                                        // 120 and sort to 120, 500, unknown. Descending needs no
                                        // change, because -1 is already the smallest value and
                                        // lands at the end.
                                        if (firstDistance == -1.0 && sort == LiveMapFilter.SortOption.DISTANCE_ASC) {
                                            firstDistance = 10000000;
                                        }
                                        if (secondDistance == -1.0 && sort == LiveMapFilter.SortOption.DISTANCE_ASC) {
                                            secondDistance = 10000000;
                                        }

                                        int res;
                                        if (sort == LiveMapFilter.SortOption.DISTANCE_ASC) {
                                            res = Double.compare(firstDistance, secondDistance);
                                        } else {
                                            res = Double.compare(secondDistance, firstDistance);
                                        }

                                        // Equal distances, including two unknowns, fall through to
                                        // the newest-first timestamp tie-break.
                                        if (res != 0) {
                                            return res;
                                        }
                                    }

                                    // default sort by latest timestamp first
                                    return Long.compare(second.dateAndTime, first.dateAndTime);
                                }
                            });
                        } catch (Exception e) {
                            // Any exception during sorting falls back to the incoming order, so a
                            // list is still published.
                            FileLogger.error(LiveMapListAdapter.class.getSimpleName(), "Error in sorting.", e);
                            sorted = new ArrayList<>(newItems);
                        }
                        final ArrayList<Trackee> shown = sorted;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread. A mismatch means a later setItems call
                                // has happened, so this result is stale and dropped.
                                if (generation == sortGeneration) {
                                    items = shown;
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });
                executor.shutdown();
            }
        }
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View cell = convertView;

        // Inflates only when no recycled row is offered. A recycled row keeps the view state set
        // on it before, which is why the code below sets visibility explicitly in every branch.
        if (convertView == null) {
            cell = LayoutInflater.from(AppServices.getInstance().getContext()).
                    inflate(R.layout.live_maps_list_cell, parent, false);
        }

        TextView trackingTime = (TextView) cell.findViewById(R.id.live_map_cell_tracking_time);
        TextView userName = (TextView) cell.findViewById(R.id.live_map_cell_user_name);
        TextView vehicleName = (TextView) cell.findViewById(R.id.live_map_cell_vehicle_name);
        TextView currentLocation = (TextView) cell.findViewById(R.id.live_map_cell_current_location);
        TextView lastActivity = (TextView) cell.findViewById(R.id.live_map_cell_last_activity);

        TextView lastActivitySpeed = (TextView) cell.findViewById(R.id.live_map_cell_last_activity_speed);
        TextView locationLastUpdatedTime = (TextView) cell.findViewById(R.id.live_map_cell_last_location_time);
        TextView distanceAway = (TextView) cell.findViewById(R.id.live_map_cell_distance_away);

        final Trackee trackee = getItem(position);
        // The location view's tag records which trackee the row shows now. Geocode callbacks
        // compare against it before writing, because the row may be recycled for another trackee
        // by the time an address arrives.
        currentLocation.setTag(trackee);

        final Long lastTrackingTime = trackee.dateAndTime;

        if (lastTrackingTime != null) {

            String dateText;

            DateTime lastTrackingDate = new DateTime(lastTrackingTime);
            DateTime now = new DateTime(System.currentTimeMillis());

            // Counts calendar days between the two midnights, not elapsed 24-hour spans. An update
            // at 23:50 read at 00:10 the next day gives 1 and shows yesterday. Anything two or
            // more days back gets a full formatted date.
            int diffInDays = Days.daysBetween(lastTrackingDate.withTimeAtStartOfDay(), now.withTimeAtStartOfDay()).getDays();

            if (diffInDays == 0) {
                dateText = BaseApplication.getAppContext().getText(R.string.today).toString();
            } else if (diffInDays == 1) {
                dateText = BaseApplication.getAppContext().getText(R.string.yesterday).toString();
            } else {
                dateText = Utils.formatTimestamp(trackee.dateAndTime, false, " ");
            }

            String time = Utils.formatTimeLocal(trackee.dateAndTime);

            String tripTime = String.format(Locale.US,
                    BaseApplication.getAppContext().getString(R.string.lm_list_last_tracking_time_data), dateText,
                    time);

            trackingTime.setText(tripTime);

        } else {
            trackingTime.setText("--");
        }

        // The contact action is offered only when the trackee has a user id.
        if (Utils.isBlankString(trackee.userId)) {
            cell.findViewById(R.id.live_map_list_cell_action_contact).setVisibility(View.GONE);
        } else {
            cell.findViewById(R.id.live_map_list_cell_action_contact).setVisibility(View.VISIBLE);
        }

        // Settings, navigation and the last-updated line are reset to visible because a recycled
        // row may have hidden them; the branches below hide them again where needed.
        cell.findViewById(R.id.live_map_list_cell_action_settings).setVisibility(View.VISIBLE);
        userName.setText(trackee.getDisplayName());

        cell.findViewById(R.id.live_map_list_cell_action_navigation).setVisibility(View.VISIBLE);
        locationLastUpdatedTime.setVisibility(View.VISIBLE);

        // Three location cases: a valid fix shows the current address; otherwise a last known
        // location shows its address and when it was recorded; otherwise the row shows -- and
        // drops the navigation action.
        if (trackee.hasValidFix()) {

            locationLastUpdatedTime.setVisibility(View.GONE);

            if (!StringUtils2.isEmpty(trackee.address)) {
                currentLocation.setText(LiveMapFilter.buildStyledLabel(trackee.nearestLandmarkName, trackee.address));
            } else {
                // Shows -- until the geocoder answers. The resolved address is stored on the
                // trackee, so later binds of the same trackee skip the lookup. A null result
                // leaves the placeholder in place.
                currentLocation.setText("--");
                ReverseGeocoder.getInstance().fetchAddress(trackee.lat, trackee.lng,
                        new ReverseGeocoder.AddressCallback() {

                            @Override
                            public void onAddressResolved(final GpsAddress gpsAddress) {
                                if (gpsAddress != null) {
                                    try {
                                        // The trackee and the view are changed only inside this
                                        // UI-thread runnable, whatever thread delivers the
                                        // callback.
                                        AppServices.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                trackee.address = gpsAddress.getFormattedAddress();
                                                if (currentLocation.getTag() == trackee) {
                                                    currentLocation.setText(LiveMapFilter.buildStyledLabel(
                                                            trackee.nearestLandmarkName, gpsAddress.getFormattedAddress()));
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        FileLogger.error(LiveMapListAdapter.class.getSimpleName(),
                                                "Error while processing reverse geocode address", e);
                                    }
                                }
                            }
                        });
            }
        } else if (trackee.hasLastKnownLocation()) {
            // In the last-known case the last-updated line stays visible and is filled from the
            // template with the formatted last known time.
            String postFix = BaseApplication.getAppContext().getString(R.string.lm_info_last_location_time);


            locationLastUpdatedTime.setText(String.format(Locale.US, postFix,
                    Utils.formatTimestamp(trackee.lastKnownTime, true, " ")));

            if (!StringUtils2.isEmpty(trackee.lastKnownAddress)) {
                currentLocation.setText(trackee.lastKnownAddress);
            } else {
                currentLocation.setText("--");

                ReverseGeocoder.getInstance().fetchAddress(trackee.lastKnownLat, trackee.lastKnownLon,
                        new ReverseGeocoder.AddressCallback() {

                            @Override
                            public void onAddressResolved(final GpsAddress gpsAddress) {
                                if (gpsAddress != null) {
                                    try {
                                        AppServices.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Cached in the last-known address field, separate
                                                // from the current address that the valid-fix branch
                                                // uses.
                                                trackee.lastKnownAddress = gpsAddress.getFormattedAddress();
                                                if (currentLocation.getTag() == trackee) {
                                                    currentLocation.setText(LiveMapFilter.joinOrDefault("--",
                                                            gpsAddress.getFormattedAddress()));
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        FileLogger.error(LiveMapListAdapter.class.getSimpleName(),
                                                "Error while processing reverse geocode addresses", e);
                                    }
                                }
                            }
                        });
            }

        } else {
            currentLocation.setText("--");
            locationLastUpdatedTime.setVisibility(View.GONE);
            cell.findViewById(R.id.live_map_list_cell_action_navigation).setVisibility(View.GONE);
        }


        vehicleName.setText(trackee.trackeeName);

        // Asset trackees get the grey asset icon before the name; every other type gets the
        // vehicle icon.
        if (trackee.trackeeTypeId.intValue() == TrackeeType.ASSET.getTypeConstant()) {
            vehicleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lm_ic_asset_grey, 0, 0, 0);
        } else {
            vehicleName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lm_ic_vehicle, 0, 0, 0);
        }

        if (!Utils.isBlankString(trackee.eventName)) {
            // Event names are parsed as HTML, so markup in them is rendered rather than shown as
            // text.
            lastActivity.setText(Html.fromHtml(trackee.eventName));
        } else {
            lastActivity.setText("--");
        }


        // Each action button carries the trackee as its tag, so the one shared onClick can tell
        // which row was tapped.
        cell.findViewById(R.id.live_map_list_cell_action_settings).setTag(trackee);
        cell.findViewById(R.id.live_map_list_cell_action_contact).setTag(trackee);
        cell.findViewById(R.id.live_map_list_cell_action_trips).setTag(trackee);
        cell.findViewById(R.id.live_map_list_cell_action_navigation).setTag(trackee);
        cell.findViewById(R.id.live_map_list_cell_action_last_activity).setTag(trackee);

        cell.findViewById(R.id.live_map_list_cell_action_settings).setOnClickListener(this);
        cell.findViewById(R.id.live_map_list_cell_action_contact).setOnClickListener(this);
        cell.findViewById(R.id.live_map_list_cell_action_trips).setOnClickListener(this);
        cell.findViewById(R.id.live_map_list_cell_action_navigation).setOnClickListener(this);
        cell.findViewById(R.id.live_map_list_cell_action_last_activity).setOnClickListener(this);

        // The breadcrumb action is visible only while REPORTS_BREADCRUMB is on. onClick checks the
        // setting again because it may have changed since the row was bound.
        if (SettingsCache.getInstance().getBoolean("REPORTS_BREADCRUMB", false)) {
            cell.findViewById(R.id.live_map_list_cell_action_last_activity).setVisibility(View.VISIBLE);
        } else {
            cell.findViewById(R.id.live_map_list_cell_action_last_activity).setVisibility(View.GONE);
        }

        // Speed is treated as kilometres per hour and multiplied by the km-to-mile factor when the
        // speed setting is MPH, which is also the default. Example: 100 becomes 62.137, which the
        // pattern prints with no fraction digits and a trailing space, giving 62 mph; in kph the
        // same value shows as 100 kph.
        if (trackee.speed != null) {
            lastActivitySpeed.setVisibility(View.VISIBLE);
            String unit;
            double conversion = trackee.speed;

            if ("MPH".equalsIgnoreCase(SettingsCache.getInstance().getString("speed", "MPH"))) {
                unit = "mph";
                conversion = conversion * 0.62137119223733;
            } else {
                unit = "kph";
            }

            DecimalFormat format = new DecimalFormat("## ");
            lastActivitySpeed.setText(new StringBuilder(format.format(conversion)).append(unit));
        } else {
            lastActivitySpeed.setVisibility(View.GONE);
        }

        if (AppPreferences.getInstance().getBoolean("LM_FILTER_SHOW_DISTANCE_FROM_ADDRESS", false)) {
            distanceAway.setVisibility(View.VISIBLE);
            // A value of -1 means the distance is unknown and shows --. Otherwise the distance is
            // cut to an int before it is formatted in the distance unit, which defaults to miles.
            if (trackee.distance == -1) {
                distanceAway.setText("--");
            } else {
                String distanceString =
                        Utils.formatDistance((int) trackee.distance,
                                SettingsCache.getInstance().getString("distance", "MILES"));

                String tempString = BaseApplication.getAppContext().getString(R.string.lm_info_distance_away_from_addr);
                distanceAway.setText(String.format(tempString, distanceString));
            }
        } else {
            distanceAway.setVisibility(View.GONE);
        }
        return cell;
    }

    @Override
    public void onClick(final View v) {
        // Stays null when the tapped view has no trackee tag; the LiveMapFilter actions then
        // receive null.
        Trackee trackee = null;
        if (v.getTag() instanceof Trackee) {
            trackee = (Trackee) v.getTag();
        }

        if (v.getId() == R.id.live_map_list_cell_action_settings) {
            LiveMapFilter.openVehicleInfo(trackee);
        } else if (v.getId() == R.id.live_map_list_cell_action_contact) {
            LiveMapFilter.contactDriver(trackee);
        } else if (v.getId() == R.id.live_map_list_cell_action_trips) {
            LiveMapFilter.openTrips(trackee);
        } else if (v.getId() == R.id.live_map_list_cell_action_navigation) {
            LiveMapFilter.openDirections(trackee);
        } else if (v.getId() == R.id.live_map_list_cell_action_last_activity) {
            // With the setting off, an alert is shown and the list is redrawn, so getView hides
            // the breadcrumb button on each visible row.
            if (SettingsCache.getInstance().getBoolean("REPORTS_BREADCRUMB", false)) {
                LiveMapFilter.openBreadcrumb(trackee);
            } else {
                AppServices.getInstance().showAlert(R.string.error, R.string.bc_disable_msg);
                notifyDataSetChanged();
            }
        }
    }
}
