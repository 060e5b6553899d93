/*
 * Supplies a filterable list of trackees, each row showing name, last contact time and a type
 * icon. allVehicles keeps the full list from the constructor, while filteredVehicles holds what is
 * displayed. The Filter builds a short list by case-insensitive substring match on the name, and
 * publishResults swaps it in. getCount, getItem and getView all read filteredVehicles, so the base
 * ArrayAdapter's own list, created empty here, holds no data.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TrackeeType;

import java.util.ArrayList;
import java.util.List;

public class VehicleSelectAdapter extends ArrayAdapter {

    /**
     * Source for every filter pass; nothing in this class modifies it.
     */
    private final List allVehicles;
    /**
     * Starts as a copy of all vehicles so the full list shows before filtering; becomes null when
     * the constructor gets null or a filter matches nothing.
     */
    private List filteredVehicles;
    /**
     * Written in performFiltering, which Filter runs on a worker thread, before publishResults
     * applies the matching list.
     */
    private int filteredCount;

    public VehicleSelectAdapter(Context context, List vehicles) {
        super(context, R.layout.bc_vehicle_select_list_item,
            R.id.bcv_list_vehicle_name);

        if (vehicles != null) {
            filteredVehicles = new ArrayList<Trackee>(vehicles);
        }

        this.allVehicles = vehicles;
    }

    public int getFilteredCount() {
        return filteredCount;
    }

    @Override
    public Trackee getItem(int position) {
        return (Trackee) filteredVehicles.get(position);
    }

    @Override
    public int getCount() {
        return filteredVehicles == null ? 0 : filteredVehicles.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A chosen Trackee is turned into its name; any other value falls back to the
                // default conversion.
                return (resultValue instanceof Trackee) ? ((Trackee) resultValue)
                    .getTrackeeName() : super.convertResultToString(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final ArrayList shortList = new ArrayList<Trackee>();

                // A null constraint gives an empty result, so publishResults leaves no rows.
                if (constraint != null && allVehicles != null) {
                    String name;

                    for (Trackee trackee : (List<Trackee>) allVehicles) {
                        name = trackee.getTrackeeName();

                        // Both sides are lower-cased and the constraint trimmed, so "  Van"
                        // matches "Delivery VAN 2". Trackees without a name never match.
                        if (name != null && name.toLowerCase()
                            .contains(constraint.toString().trim().toLowerCase())) {
                            shortList.add(trackee);
                        }
                    }
                }

                final FilterResults results = new FilterResults();

                results.values = shortList;
                results.count = shortList.size();
                filteredCount = results.count;

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty match sets the list to null, which getCount reports as zero rows.
                if (results != null && results.count > 0) {
                    filteredVehicles = (ArrayList) results.values;
                } else {
                    filteredVehicles = null;
                }

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base getView inflates or recycles the item layout and fills the name view from
        // getItem; that text is overwritten just below.
        final View v = super.getView(position, convertView, parent);

        final Trackee trackee = (Trackee) filteredVehicles.get(position);

        ((TextView) v.findViewById(R.id.bcv_list_vehicle_name))
            .setText(trackee.getTrackeeName());

        String lastUpdated;

        // A null or non-positive timestamp is shown as "--".
        if (trackee.lastContactDate != null && trackee.lastContactDate > 0) {
            lastUpdated = AppUtils.formatTimestamp(trackee.lastContactDate, false, null);
        } else {
            lastUpdated = "--";
        }

        ((TextView) v.findViewById(R.id.bcv_list_vehicle_last_update))
            .setText(AppNavigator.getInstance().getContext().getString(R.string.bc_list_update_label) + " : "
                + lastUpdated);

        // Any trackee that is not an asset must be a VehicleRecord, because its vehicle type id is
        // read through that cast to choose the icon.
        if (trackee.getTrackeeTypeId().intValue() == TrackeeType.ASSET.getTypeConstant()) {
            ((ImageView) v.findViewById(R.id.bcv_vehicle_ic))
                .setImageResource(R.drawable.lm_ic_asset);
        } else {
            ((ImageView) v.findViewById(R.id.bcv_vehicle_ic))
                .setImageResource(AppUtils.getVehicleIconResource(
                    (AppUtils.getVehicleTypeCategory(
                        ((VehicleRecord) trackee).getVehicleTypeId()))));
        }

        return v;
    }
}
