/*
 * Feeds a list view with trip rows. Each entry of the list given to setTrips becomes one inflated
 * row, bound by TripListHelper with a flag for the single selected position. The data area and the
 * map button of each row carry their position as a tag, and their clicks go through this adapter
 * to a TripActionListener. When a trip has valid start or end coordinates but a blank address,
 * getView asks the ReverseGeocoder for it. The result is written into the Trip on the UI thread,
 * and notifyDataSetChanged makes the row redraw.
 */
package com.evvivan.smartfleet.ui.fragments.trip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.AppServices;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;
import app.gps.ReverseGeocoder.AddressCallback;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Trip;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.List;

public class TripListAdapter extends BaseAdapter implements OnClickListener {

    /**
     * Raw list whose elements are cast to Trip in getItem, so a non-Trip element fails there with
     * ClassCastException; it stays null until setTrips, and getCount then reports 0.
     */
    private List trips;
    /**
     * -1 matches no row, so nothing is highlighted; setting it does not notify the list, so the
     * highlight changes only when rows are next bound.
     */
    private int selectedPosition = -1;
    private final TripActionListener listener;

    TripListAdapter(TripActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Trip getItem(int position) {
        return (Trip) trips.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow a trip when setTrips swaps in a
        // reordered list.
        return position;
    }

    public void setTrips(List trips) {
        this.trips = trips;
        // Makes the list view re-query getCount and rebind its visible rows against the new list.
        this.notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return (trips == null) ? 0 : trips.size();
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // A recycled row is reused as is; only a missing one is inflated.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(AppServices.getInstance().getContext());
            row = inflater.inflate(R.layout.trip_list_view, parent, false);
        }

        // The tag is reset on every bind because a recycled row still holds the position it showed
        // before; onClick reads it back as an Integer.
        row.findViewById(R.id.trip_list_View_data_holder).setTag(position);
        row.findViewById(R.id.trip_list_View_data_holder).setOnClickListener(this);

        row.findViewById(R.id.trip_list_view_map).setTag(position);
        row.findViewById(R.id.trip_list_view_map).setOnClickListener(this);

        final Trip trip = getItem(position);
        TripListHelper.bindTripRow(row, trip, position == selectedPosition, false, listener);

        // Resolve a missing start address and refresh the list once it arrives
        if (AppUtils.isBlankString(trip.tripStartAddress) && trip.isTripStartValid()) {
            // Each bind of a row whose start address is still blank sends a new request.
            ReverseGeocoder.getInstance().reverseGeocode(trip.tripStartLatitude, trip.tripStartLongitude,
                                                         new AddressCallback() {
                                                             @Override
                                                             public void onAddressResolved(final GpsAddress address) {
                                                                 // A null result leaves the address blank, so the
                                                                 // next bind of this row asks again.
                                                                 if (address != null) {
                                                                     AppServices.getInstance().runOnUiThread(
                                                                             new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     // Done on the UI thread so the field changes on the
                                                                                     // same thread that draws rows; the rebind then finds
                                                                                     // a non-blank address and sends no request.
                                                                                     trip.tripStartAddress = address.getFormattedAddress();
                                                                                     notifyDataSetChanged();
                                                                                 }
                                                                             });
                                                                 }
                                                             }
                                                         });

        }

        // Same for a missing end address
        if (AppUtils.isBlankString(trip.tripEndAddress) && trip.isTripEndValid()) {
            ReverseGeocoder.getInstance().reverseGeocode(trip.tripEndLatitude, trip.tripEndLongitude,
                                                         new AddressCallback() {
                                                             @Override
                                                             public void onAddressResolved(final GpsAddress address) {
                                                                 if (address != null) {
                                                                     AppServices.getInstance().runOnUiThread(
                                                                             new Runnable() {
                                                                                 @Override
                                                                                 public void run() {
                                                                                     trip.tripEndAddress = address.getFormattedAddress();
                                                                                     notifyDataSetChanged();
                                                                                 }
                                                                             });
                                                                 }
                                                             }
                                                         });
        }

        return row;
    }

    @Override
    public void onClick(View v) {
        // With no listener, clicks on either view are ignored.
        if (listener == null) {
            return;
        }

        // Only the two views wired in getView reach here; any other id falls through with no
        // action.
        if (v.getId() == R.id.trip_list_View_data_holder) {
            final int position = (Integer) v.getTag();
            listener.onItemClicked(position);
        } else if (v.getId() == R.id.trip_list_view_map) {
            final int position = (Integer) v.getTag();
            listener.onMapClicked(position);
        }
    }

    /**
     * Receives row positions from onClick; the same instance is passed to
     * TripListHelper.bindTripRow on every bind.
     */
    public interface TripActionListener {

        void onItemClicked(final int position);

        void onMapClicked(final int position);

        void onItemBound(View view, Trip trip);
    }
}
