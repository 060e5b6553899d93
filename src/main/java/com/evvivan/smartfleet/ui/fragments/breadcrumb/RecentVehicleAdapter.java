/*
 * Shows recent vehicles in a RecyclerView and keeps at most one selected. Tapping a row toggles
 * selection, and the listener learns which vehicle was tapped and whether it is now selected.
 * Selection is held in selectedVehicle, compared by vehicle id, and redrawn through a full
 * notifyDataSetChanged. Until setVehicles supplies a list, the adapter reports zero items.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType2;

import java.util.List;

public class RecentVehicleAdapter extends RecyclerView.Adapter {
    /**
     * Raw list expected to hold RecentVehicle objects; bindVehicle casts each element.
     */
    private List vehicles;
    private final OnVehicleSelectedListener listener;
    /**
     * Compared by id, not reference, so a new list whose vehicles have the same ids keeps the
     * highlighted row.
     */
    private RecentVehicle selectedVehicle;

    RecentVehicleAdapter(OnVehicleSelectedListener listener) {
        this.listener = listener;
    }

    public void bindVehicle(RecentVehicleViewHolder holder, int position) {
        final RecentVehicle vehicle = (RecentVehicle) vehicles.get(position);

        // Asset trackers get the fixed asset icon; every other type is mapped to an icon through
        // AppUtils.
        if (vehicle.getVehicleType() == DeviceType2.ASSET_TRACKER.getTypeConstant()) {
            holder.icon.setImageResource(R.drawable.lm_ic_asset);
        } else {
            holder.icon.setImageResource(AppUtils.getVehicleIconResource(vehicle.getVehicleType()));
        }

        holder.nameText.setText(vehicle.getVehicleName());
        // Rebinding replaces the listener, so a recycled row always reports the vehicle it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: nothing selected, tap A gives A selected and true; tap A again clears it
                // and gives false; tap B while A is selected gives B and true.
                boolean select = true;
                if (selectedVehicle == null) {
                    selectedVehicle = vehicle;
                } else if (selectedVehicle.getVehicleId().equals(vehicle.getVehicleId())) {
                    selectedVehicle = null;
                    select = false;
                } else {
                    selectedVehicle = vehicle;
                }

                if (listener != null) {
                    listener.onVehicleSelected(vehicle, select);
                }

                // A full refresh is needed because the previously selected row, elsewhere in the
                // list, must also lose its highlight.
                notifyDataSetChanged();
            }
        });

        holder.rowLayout.setSelected(
            selectedVehicle != null && selectedVehicle.getVehicleId().equals(vehicle.getVehicleId()));
    }

    @Override
    public RecentVehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.bc_recent_vehicle_item, parent, false);
        return new RecentVehicleViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVehicle((RecentVehicleViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return vehicles == null ? 0 : vehicles.size();
    }

    /**
     * The list is stored by reference, so later changes to it need another notify to appear.
     */
    void setVehicles(List vehicles) {
        this.vehicles = vehicles;
        notifyDataSetChanged();
    }

    /**
     * Clears the highlight without calling the listener.
     */
    void clearSelection() {
        selectedVehicle = null;
        notifyDataSetChanged();
    }

    interface OnVehicleSelectedListener {
        void onVehicleSelected(RecentVehicle vehicle, boolean selected);
    }

    static class RecentVehicleViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView lastUpdateText;
        private final ImageView icon;
        private final View rowLayout;

        RecentVehicleViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.bc_recent_layout);
            icon = (ImageView) itemView.findViewById(R.id.bc_recent_ic);
            nameText = (TextView) itemView.findViewById(R.id.bc_recent_vehicle_name);
            lastUpdateText =
                (TextView) itemView.findViewById(R.id.bc_recent_vehicle_last_update);
            // The last-update line is always hidden in this list.
            lastUpdateText.setVisibility(View.GONE);
        }
    }
}
