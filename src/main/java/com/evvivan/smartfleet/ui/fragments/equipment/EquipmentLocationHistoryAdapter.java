/*
 * Backs a list of location-history entries, where each row shows the asset and group names, a
 * coloured custody-status badge, the report time and an address. Rows are recycled from
 * convertView. When an entry has a valid position but no stored address, the address is fetched
 * through ReverseGeocoder and written back to the entry and, if the row still shows that entry, to
 * its address view. setItems replaces the whole list and triggers a redraw.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EtLocationHistoryItem;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ConnectionStatus;

import java.util.List;

public class EquipmentLocationHistoryAdapter extends BaseAdapter {

    /**
     * Null until setItems is called; getCount then reports zero rows.
     */
    private List<EtLocationHistoryItem> items;

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public EtLocationHistoryItem getItem(int position) {
        // No bounds or null check; the list only asks for positions below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change meaning when the list is replaced.
        return position;
    }

    public void setItems(List<EtLocationHistoryItem> items) {
        // The caller's list is kept by reference, so later changes to it appear at the next
        // redraw.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when none is offered for reuse; attachToRoot false applies
        // the parent's layout params without adding the view to it.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getActivity());
            view = inflater.inflate(R.layout.et_equipment_location_history_item, parent, false);
        }
        EtLocationHistoryItem item = getItem(position);
        TextView trailerNameTV = view.findViewById(R.id.eq_history_trailer_name);
        TextView groupNameTV = view.findViewById(R.id.eq_history_group_name);
        View groupTrailerDivider = view.findViewById(R.id.trailer_group_divider);
        TextView statusTV = view.findViewById(R.id.eq_history_status);
        TextView dateTimeReportedTV = view.findViewById(R.id.eq_history_date_time_reported);
        TextView addressTV = view.findViewById(R.id.eq_history_address);

        // Four name cases: with neither name the whole name line is hidden; with only a group,
        // "N/A" stands in for the asset beside the group; with only an asset, the group and
        // divider are hidden; with both, both show with the divider. Each branch sets every
        // visibility because a recycled row keeps the previous entry's state.
        if (AppUtils.isNullOrEmpty(item.getAssetName()) && AppUtils.isNullOrEmpty(item.getGroupName())) {
            // can't show trailer and trailer group
            trailerNameTV.setText("N/A");
            groupNameTV.setVisibility(View.GONE);
            trailerNameTV.setVisibility(View.GONE);
            groupTrailerDivider.setVisibility(View.GONE);
        } else if (AppUtils.isNullOrEmpty(item.getAssetName())) {
            trailerNameTV.setText("N/A");
            groupNameTV.setVisibility(View.VISIBLE);
            trailerNameTV.setVisibility(View.VISIBLE);
            groupTrailerDivider.setVisibility(View.VISIBLE);
            groupNameTV.setText(item.getGroupName());
        } else if (AppUtils.isNullOrEmpty(item.getGroupName())) {
            // show only trailer
            trailerNameTV.setText(item.getAssetName());
            trailerNameTV.setVisibility(View.VISIBLE);
            groupNameTV.setVisibility(View.GONE);
            groupTrailerDivider.setVisibility(View.GONE);
        } else {
            trailerNameTV.setText(item.getAssetName());
            groupNameTV.setText(item.getGroupName());
            trailerNameTV.setVisibility(View.VISIBLE);
            groupNameTV.setVisibility(View.VISIBLE);
            groupTrailerDivider.setVisibility(View.VISIBLE);
        }

        // The status must be non-null, since name() is called on it before any check.
        ConnectionStatus status = item.getCustodyStatus();
        statusTV.setText(status.name());
        // Dropped and With each get their own background, text and icon colours; any other status
        // hides the badge with INVISIBLE, so it still keeps its space in the row.
        if (status == ConnectionStatus.Dropped) {
            statusTV.setVisibility(View.VISIBLE);
            statusTV.setBackgroundTintList(ColorStateList
                                                   .valueOf(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_status_dropped_bg_color)));
            tintCompoundDrawables(statusTV, ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_status_dropped_color));
            statusTV.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_status_dropped_color));
        } else if (status == ConnectionStatus.With) {
            statusTV.setVisibility(View.VISIBLE);
            statusTV.setBackgroundTintList(ColorStateList
                                                   .valueOf(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_status_with_bg_color)));
            tintCompoundDrawables(statusTV, ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_accent_color));
            statusTV.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.eq_accent_color));
        } else {
            statusTV.setVisibility(View.INVISIBLE);
        }

        // With no reported time the line is hidden and its text cleared, so a recycled row cannot
        // show an older entry's time.
        Long timeInMillis = item.getLocationTimeMillis();
        if (timeInMillis != null) {
            dateTimeReportedTV.setVisibility(View.VISIBLE);
            dateTimeReportedTV.setText(AppUtils.formatDateTime(timeInMillis, true, " "));
        } else {
            dateTimeReportedTV.setVisibility(View.GONE);
            dateTimeReportedTV.setText(null);
        }

        // The tag records which entry this view shows, so the asynchronous callback below can tell
        // whether the view was rebound to another entry.
        addressTV.setTag(item);
        if (!AppUtils.isNullOrEmpty(item.getAddress())) {
            addressTV.setText(item.getAddress());
        } else {
            if (item.hasValidCoordinates()) {
                // Clearing first keeps a recycled row from showing another entry's address while
                // the lookup runs.
                addressTV.setText(null);
                ReverseGeocoder.getInstance().fetchAddress(item.getLatitude(), item.getLongitude(), new ReverseGeocoder.AddressCallback() {
                    @Override
                    public void onAddressResolved(GpsAddress gpsAddress) {
                        // The result is dropped when nothing was resolved or there is no current
                        // activity.
                        if (gpsAddress != null && AppNavigator.getInstance().getActivity() != null) {
                            AppNavigator.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The address is cached on the entry even if the row moved on,
                                    // so the next bind shows it without another lookup.
                                    item.setAddress(gpsAddress.getFormattedAddress());
                                    // Identity check: the view is updated only if it still
                                    // displays this exact entry.
                                    if (addressTV.getTag() == item) {
                                        addressTV.setText(gpsAddress.getFormattedAddress());
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                addressTV.setText("N/A");
            }
        }
        return view;
    }

    /**
     * Applies the colour with SRC_IN to each non-null compound drawable, so icons take the colour
     * but keep their shape; callers pass an already resolved colour from ContextCompat.getColor.
     */
    private void tintCompoundDrawables(TextView textView, int colorId) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(colorId, PorterDuff.Mode.SRC_IN));
            }
        }
    }
}
