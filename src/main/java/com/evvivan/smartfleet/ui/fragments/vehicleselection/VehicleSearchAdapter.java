/*
 * Backs an autocomplete dropdown of Trackee entries. It filters a fixed source list by a
 * case-insensitive substring match on each name. The constructor keeps the caller's list as the
 * filter source and a copy as the displayed list. Each filter pass replaces the displayed list
 * with its matches and tells the EmptyStateListener whether anything matched. getFilteredCount
 * exposes the size of the last pass, and the fragment reads it to decide whether to open the
 * dropdown.
 */
package com.evvivan.smartfleet.ui.fragments.vehicleselection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.TrackeeType;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class VehicleSearchAdapter extends ArrayAdapter<Trackee> {

    private EmptyStateListener listener;
    /**
     * Unfiltered source list, never reassigned after construction, so every filter pass starts
     * from the full set.
     */
    private final List<Trackee> vehicleTrackees;
    /**
     * Rows actually shown; getCount, getItem and getView read this instead of the superclass
     * storage. It is null when the constructor gets null, and getCount then reports 0.
     */
    private List<Trackee> items;

    public VehicleSearchAdapter(Context context, List<Trackee> trackees) {
        // The superclass gets the row layout and text view id but no objects, which is why count
        // and item lookup are overridden.
        super(context, R.layout.vehicle_search_list_item, R.id.vs_list_vehicle_name);
        if (trackees != null) {
            // A separate list object, so replacing the displayed rows never touches the filter
            // source.
            items = new ArrayList<>(trackees);
        }
        vehicleTrackees = trackees;
    }

    /**
     * Returns the filtered count
     */
    public int getFilteredCount() {
        return filteredCount;
    }

    /**
     * Match count of the most recent performFiltering run; 0 until a filter has run.
     */
    private int filteredCount;

    @Override
    public Trackee getItem(int position) {
        return items.get(position);
    }

    public void setEmptyStateListener(EmptyStateListener emptyStateListener) {
        this.listener = emptyStateListener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                CharSequence result;
                // When a VehicleRecord is picked, its name is the text written back into the
                // field; anything else falls back to the default conversion.
                if (resultValue instanceof VehicleRecord) {
                    result = ((VehicleRecord) resultValue).getName();
                }
                else {
                    result = super.convertResultToString(resultValue);
                }
                return result;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults;
                List<Trackee> filterList = new ArrayList<>();
                // A null constraint or null source yields zero matches. For example " Tru "
                // becomes "tru", which matches "Big Truck" but not "Van 2".
                if (constraint != null && vehicleTrackees != null) {
                    for (Trackee v : vehicleTrackees) {
                        String vehicleName = v.getName();
                        if (vehicleName != null && vehicleName.toLowerCase()
                                .contains(constraint.toString()
                                        .trim()
                                        .toLowerCase())) {
                            filterList.add(v);
                        }
                    }

                }
                filterResults = new FilterResults();
                filterResults.values = filterList;
                filterResults.count = filterList.size();
                filteredCount = filterResults.count;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the rows and notifies the view; zero matches
                // only reports the empty state and leaves the previous rows in place.
                if (results != null && results.count > 0) {
                    // The cast holds because performFiltering always stores an ArrayList here.
                    items = (ArrayList<Trackee>) results.values;
                    if (listener != null) {
                        listener.onEmptyStateChanged(false);
                    }
                    notifyDataSetChanged();
                }
                else {
                    if (listener != null) {
                        listener.onEmptyStateChanged(true);
                    }
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or recycles the row and fills the text view; the lines below
        // overwrite that text with the trackee name and set the icon.
        View v = super.getView(position, convertView, parent);
        Trackee trackee = items.get(position);

        TextView vehicleName = v.findViewById(R.id.vs_list_vehicle_name);
        vehicleName.setText(trackee.getName());
        // Asset-type trackees get the asset icon. Any other type is cast to VehicleRecord for its
        // vehicle-type icon.
        if (trackee.getType()
                .intValue() == TrackeeType.ASSET.getTypeConstant()) {
            ImageView vehicleIc = v.findViewById(R.id.vs_vehicle_ic);
            vehicleIc.setImageResource(R.drawable.lm_ic_asset);
        }
        else {
            ImageView vehicleIc = v.findViewById(R.id.vs_vehicle_ic);
            vehicleIc.setImageResource(Utils.getVehicleIconRes(Utils.toVehicleType(((VehicleRecord) trackee).getVehicleType())));
        }

        return v;
    }

    /**
     * Listener interface for empty states
     */
    public interface EmptyStateListener {
        /**
         * Called with empty state of the list
         *
         * @param emptyState true in case list is empty.
         */
        void onEmptyStateChanged(boolean emptyState);
    }

}
