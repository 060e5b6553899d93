/*
 * Shows live equipment locations in a RecyclerView, keeping the list sorted by newest contact time
 * or by distance, and binds each row's custody status, name, group, address and equipment count.
 * Missing addresses are resolved asynchronously by reverse geocoding and written back to the item,
 * so later binds reuse them. Clicks are reported to OnItemActionListener by current adapter
 * position, and the navigate and equipment buttons also open navigation or an
 * EquipmentListFragment themselves. setItems, setSortType and setSelectedEquipment each trigger a
 * full redraw.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.ui.fragments.equipment.EquipmentUiHelper.SortType;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ConnectionStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *
 * List adapter for the live equipment locations
 */
public class EquipmentLiveListAdapter extends RecyclerView.Adapter {

    /**
     * Positions come from getBindingAdapterPosition at click time, so they follow later list
     * changes and can be RecyclerView.NO_POSITION if the row is no longer bound.
     */
    public interface OnItemActionListener {
        void onActionClicked(int position);
        void onItemClicked(int position);
    }

    /**
     * Held by reference, not copied, and sorted in place, so the caller's list is reordered too.
     */
    private List<EquipmentLocation> items;
    /**
     * Compared with matchesFields rather than identity, so the highlight survives a refreshed list
     * made of new objects.
     */
    private EquipmentLocation selectedEquipment;
    private SortType sortType;
    private OnItemActionListener listener;

    public EquipmentLiveListAdapter(SortType sortType, OnItemActionListener listener) {
        this.sortType = sortType;
        this.listener = listener;
    }

    /**
     * SRC_IN keeps each drawable's shape (its alpha) and replaces its colors with the single tint.
     * Empty slots among the four compound drawables are skipped.
     */
    private void tintCompoundDrawables(TextView tv, int color) {
        for (Drawable drawable : tv.getCompoundDrawables()) {
            if (drawable != null) {
                ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                drawable.setColorFilter(filter);
            }
        }
    }

    /**
     * Lists of zero or one item are left as they are. For EVENT_TIME the newest contact comes
     * first and items without a time go last, so times 100, null and 300 sort as 300, 100, null.
     * Any other sort type orders by ascending distance.
     */
    private void sortItems() {
        if (items != null && items.size() >= 2) {
            Collections.sort(items, new Comparator<EquipmentLocation>() {
                @Override
                public int compare(EquipmentLocation lhs, EquipmentLocation rhs) {
                    if (sortType == SortType.EVENT_TIME) {
                        if (lhs.getLastContactedTimeMillis() == null) {
                            return rhs.getLastContactedTimeMillis() == null ? 0 : 1;
                        } else if (rhs.getLastContactedTimeMillis() == null) {
                            return -1;
                        } else {
                            // The arguments are swapped (rhs before lhs) to get descending time
                            // order.
                            return Long.compare(rhs.getLastContactedTimeMillis(), lhs.getLastContactedTimeMillis());
                        }
                    } else {
                        return Double.compare(lhs.getDistance(), rhs.getDistance());
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return (items == null ? 0 : items.size());
    }

    /**
     * Uses equals on the list and returns -1 when the item is absent. setItems must have been
     * called first, since items starts out null.
     */
    public int indexOfItem(EquipmentLocation item) {
        return items.indexOf(item);
    }

    public void setItems(List<EquipmentLocation> items) {
        this.items = items;
        sortItems();
        notifyDataSetChanged();
    }

    public void setSelectedEquipment(EquipmentLocation selectedEquipment) {
        this.selectedEquipment = selectedEquipment;
        notifyDataSetChanged();
    }

    public void setSortType(SortType sortType) {
        this.sortType = sortType;
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Every bind rewrites both branches of each visibility and text setting, because recycled
     * holders keep the state of the previous item.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LiveItemViewHolder itemHolder = (LiveItemViewHolder) holder;
        final EquipmentLocation item = items.get(position);


        if(selectedEquipment != null && selectedEquipment.matchesFields(item)) {
            itemHolder.itemLayout.setSelected(true);
        } else {
            itemHolder.itemLayout.setSelected(false);
        }

        // Dropped shows the status chip in dropped colors with the short address. With shows it in
        // accent colors with the asset name. Any other status hides the chip but keeps its space
        // (INVISIBLE) and shows the short address. The With branch and the group check cast to
        // AssetEquipment, so items are expected to be that type.
        final ConnectionStatus status = item.getCustodyStatus();
        itemHolder.statusView.setText(status.name());

        if (status == ConnectionStatus.Dropped) {
            itemHolder.statusView.setVisibility(View.VISIBLE);
            itemHolder.statusView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getAppContext(),
                    R.color.eq_status_dropped_bg_color)));

            tintCompoundDrawables(itemHolder.statusView, ContextCompat.getColor(BaseApplication.getAppContext(),
                    R.color.eq_status_dropped_color));
            itemHolder.statusView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(),
                    R.color.eq_status_dropped_color));

            itemHolder.trailerNameView.setText(item.getShortAddress());
            itemHolder.trailerNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_dropped_loc_ic, 0, 0, 0);
        } else if (status == ConnectionStatus.With) {
            itemHolder.statusView.setVisibility(View.VISIBLE);
            itemHolder.statusView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(BaseApplication.getAppContext(),
                    R.color.eq_status_with_bg_color)));

            tintCompoundDrawables(itemHolder.statusView, ContextCompat.getColor(BaseApplication.getAppContext(),
                    R.color.eq_accent_color));
            itemHolder.statusView.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(),
                    R.color.eq_accent_color));

            itemHolder.trailerNameView.setText(((AssetEquipment) item).getAssetName());
            itemHolder.trailerNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_asset_trailer_ic, 0, 0, 0);
        } else {
            itemHolder.statusView.setVisibility(View.INVISIBLE);

            itemHolder.trailerNameView.setText(item.getShortAddress());
            itemHolder.trailerNameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.et_dropped_loc_ic, 0, 0, 0);
        }

        // The group name and its divider appear only for stale items that have a non-blank group
        // name.
        if (item.isStale() && !AppUtils.isBlankString(((AssetEquipment) item).getAssetGroupName())) {
            itemHolder.trailerDivider.setVisibility(View.VISIBLE);
            itemHolder.groupNameView.setVisibility(View.VISIBLE);
            itemHolder.groupNameView.setText(((AssetEquipment) item).getAssetGroupName());
        } else {
            itemHolder.trailerDivider.setVisibility(View.GONE);
            itemHolder.groupNameView.setVisibility(View.GONE);
        }

        if (StringUtils2.hasText(item.getAddress())) {
            itemHolder.addressView.setText(item.getAddress());
        } else if (item.hasValidCoordinates()) {
            // "--" is shown as a placeholder while the lookup runs.
            itemHolder.addressView.setText("--");
            ReverseGeocoder.getInstance().reverseGeocode(item.getLatitude(), item.getLongitude(), new ReverseGeocoder.AddressCallback() {
                @Override
                public void onAddressResolved(final GpsAddress gpsAddress) {
                    if (gpsAddress != null) {
                        try {
                            // The callback may arrive off the UI thread, so the update is posted
                            // there. The address is stored on the item even if the row was
                            // recycled, but the text view changes only if the holder is still
                            // bound to this exact item, checked by reference.
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    item.setAddress(gpsAddress.getFormattedAddress());
                                    int pos = itemHolder.getBindingAdapterPosition();
                                    if (pos != RecyclerView.NO_POSITION && pos < getItemCount() && items.get(pos) == item) {
                                        itemHolder.addressView.setText(item.getAddress());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            FileLogger.error("LiveMapListAdapter", "Error while processing reverse geocode address", e);
                        }
                    }
                }
            });
        } else {
            itemHolder.addressView.setText("--");
        }

        // A zero or negative count hides the equipment button entirely.
        if (item.getEquipmentCount() > 0) {
            itemHolder.equipmentButton.setVisibility(View.VISIBLE);
            itemHolder.equipmentCountView.setText(String.valueOf(item.getEquipmentCount()));
        } else {
            itemHolder.equipmentButton.setVisibility(View.GONE);
        }

        // Listeners are reset on every bind and capture this item. The listener is told first;
        // navigation then uses the coordinates when they are valid, falls back to the address
        // text, and does nothing when neither exists.
        itemHolder.navigateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = itemHolder.getBindingAdapterPosition();
                if (listener != null) {
                    listener.onActionClicked(position);
                }

                if (item.hasValidCoordinates()) {
                    BaseApplication.getAppContext().startActivity(AppUtils.buildNavigationIntent(item.getLatitude(), item.getLongitude()));
                } else if (!AppUtils.isBlankString(item.getAddress())) {
                    BaseApplication.getAppContext().startActivity(AppUtils.buildNavigationIntentForAddress(item.getAddress()));
                }
            }
        });

        itemHolder.equipmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = itemHolder.getBindingAdapterPosition();
                if (listener != null) {
                    listener.onActionClicked(position);
                }

                EquipmentListFragment equipmentListFragment = new EquipmentListFragment();
                Bundle args = new Bundle();
                // The whole item is passed as a Serializable under "ARGS_ITEM".
                args.putSerializable("ARGS_ITEM", item);
                equipmentListFragment.setArguments(args);
                AppNavigator.getInstance().navigateTo(equipmentListFragment);
            }
        });

        itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = itemHolder.getBindingAdapterPosition();
                if (listener != null) {
                    listener.onItemClicked(position);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.et_equipment_live_list_item, parent, false);
        return new LiveItemViewHolder(itemView);
    }

    /**
     * Looks up the row views once per holder, so binds avoid repeated findViewById calls.
     */
    private static class LiveItemViewHolder extends RecyclerView.ViewHolder {
        private final View itemLayout;

        private final TextView statusView;
        private final TextView trailerNameView;
        private final View trailerDivider;
        private final TextView groupNameView;
        private final TextView addressView;
        private final View navigateButton;
        private final View equipmentButton;
        private final TextView equipmentCountView;

        public LiveItemViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.eq_live_item_layout);

            statusView = itemView.findViewById(R.id.eq_live_status);
            trailerNameView = itemView.findViewById(R.id.eq_live_trailer_name);
            trailerDivider = itemView.findViewById(R.id.trailer_name_group_divider);
            groupNameView = itemView.findViewById(R.id.eq_live_group_name);
            addressView = itemView.findViewById(R.id.eq_live_address);
            navigateButton = itemView.findViewById(R.id.eq_live_navigate_btn);
            equipmentButton = itemView.findViewById(R.id.eq_live_equipment_btn);
            equipmentCountView = itemView.findViewById(R.id.eq_live_equipment_count);
        }
    }
}
