/*
 * Shows vehicles as collapsible groups in a RecyclerView, with at most one group expanded at a
 * time. The expanded group gets a new FuelEntryAdapter over that vehicle's fuel entries, placed in
 * its embedded full-height list, while other groups hide the list and divider. setData supplies
 * the vehicles and a map from vehicle to entry list. A tap on a group header toggles
 * expandedPosition, redraws every row and tells the expand listener about expansions only.
 * setExpandedGroup and setExpandedPosition set the expanded group from outside without notifying
 * that listener.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.fuelentry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

class FuelGroupAdapter extends RecyclerView.Adapter<FuelGroupAdapter.GroupViewHolder> {
    private FuelEntryAdapter.FuelEntryListener childClickListener;
    private GroupExpandListener groupExpandListener;

    /**
     * Elements are cast to VehicleRecord, and each one is also the key used to look up its entries
     * in childrenByGroup.
     */
    private ArrayList groups;
    private HashMap childrenByGroup;

    /**
     * -1 means no group is expanded; any other value is the single group whose entry list is
     * shown.
     */
    private int expandedPosition = -1;

    private void onGroupClicked(GroupViewHolder holder, View v) {
        // Uses the holder's position at click time rather than the position it was bound with.
        toggleExpanded(holder.getBindingAdapterPosition());
    }

    private void toggleExpanded(int position) {
        // Tapping the open group collapses it; tapping another moves the expansion there, so the
        // old one closes on redraw.
        if (expandedPosition == position) {
            expandedPosition = -1;
        } else {
            expandedPosition = position;
        }

        // A full refresh is used because two rows change at once: the previously expanded group
        // and the new one.
        notifyDataSetChanged();

        //Only report expanding, not collapsing.
        if (expandedPosition != -1 && groupExpandListener != null) {
            groupExpandListener.onGroupExpanded(expandedPosition);
        }
    }

    /**
     * Expands the given group (-1 collapses all) without notifying the expand listener.
     */
    public void setExpandedGroup(int position) {
        expandedPosition = position;
        // Refreshes immediately, unlike setExpandedPosition.
        notifyDataSetChanged();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fuel_history_group_view, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        bindGroup(holder, position);
    }

    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    public void bindGroup(GroupViewHolder holder, int groupPosition) {
        VehicleRecord vehicle = (VehicleRecord) groups.get(groupPosition);

        holder.nameText.setText(vehicle.getName().trim());
        holder.vehicleIcon.setImageResource(AppUtils.getVehicleIconResource(vehicle.getVehicleTypeId()));

        // The collapsed branch leaves any old child adapter in place but hidden; only the expanded
        // row gets a fresh one.
        if (groupPosition == expandedPosition) {
            holder.expandIndicator.setImageResource(R.drawable.calendar_arrow_up);
            holder.childList.setAdapter(
                    new FuelEntryAdapter(vehicle, (ArrayList) childrenByGroup.get(vehicle), childClickListener));
            holder.divider.setVisibility(View.VISIBLE);
            holder.childList.setVisibility(View.VISIBLE);
        } else {
            holder.expandIndicator.setImageResource(R.drawable.calendar_arrow_down);
            holder.divider.setVisibility(View.GONE);
            holder.childList.setVisibility(View.GONE);
        }

        // Set on every bind because holders are reused across positions.
        holder.groupView.setOnClickListener(v -> onGroupClicked(holder, v));
    }

    void setData(ArrayList groups, HashMap childrenByGroups) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroups;
        notifyDataSetChanged();
    }

    void setExpandedPosition(int position) {
        // Stores the value without refreshing; it shows at the next bind, such as the one setData
        // triggers.
        this.expandedPosition = position;
    }

    void setChildClickListener(FuelEntryAdapter.FuelEntryListener listener) {
        this.childClickListener = listener;
    }

    void setGroupExpandListener(GroupExpandListener listener) {
        this.groupExpandListener = listener;
    }

    /**
     * Caches the header and child-list views, looked up once per inflated layout.
     */
    class GroupViewHolder extends RecyclerView.ViewHolder {
        View groupView;
        TextView nameText;
        ImageView vehicleIcon;
        ImageView expandIndicator;
        View divider;
        ListViewFullyExpanded childList;

        GroupViewHolder(View v) {
            super(v);

            groupView = v.findViewById(R.id.fuel_history_group_view);
            nameText = v.findViewById(R.id.fuel_history_group_name);
            vehicleIcon = v.findViewById(R.id.fuel_history_ic_vehicle);
            expandIndicator = v.findViewById(R.id.fuel_history_expand_indicator);
            divider = v.findViewById(R.id.fuel_history_group_divider);
            childList = v.findViewById(R.id.fuel_history_group_expanded_list);
        }
    }

    interface GroupExpandListener {
        void onGroupExpanded(int groupPosition);
    }
}
