/*
 * Drives an expandable list of equipment search results: each group is an EquipmentLocation with a
 * result count, and its children are the EtEquipment items mapped to it. Groups are sorted in
 * place in the constructor and again on each setSortOrder call, either newest contact first or
 * nearest first. Child rows show names, custody status, last contact time and address; a missing
 * address is resolved through ReverseGeocoder with an EquipmentAddressCallback, and equipment
 * without a BLE id gets a button that opens EquipmentScanFragment. Every lookup goes from a
 * position in groups to a list in childrenByGroup, so the two must stay consistent.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.ReverseGeocoder;

import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ConnectionStatus;

import java.util.Objects;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class EquipmentSearchExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Sorted in place, so the caller's list is reordered too; may be null, in which case the
     * adapter shows no groups.
     */
    private final List<EquipmentLocation> groups;

    /**
     * Keyed by the same EquipmentLocation objects held in groups, so lookups depend on that
     * class's equals and hashCode. A missing entry counts as an empty group in the child methods,
     * but getGroupView requires one.
     */
    private final HashMap<EquipmentLocation, List<EtEquipment>> childrenByGroup;

    /**
     * Maximum result count shown in each group header; it also selects the plural form of the
     * count text.
     */
    private final int displayLimit;

    /**
     * When false, headers hide the location label and show only the count.
     */
    private final boolean showGroupNames;

    private EquipmentUiHelper.SortType sortOrder;

    public EquipmentSearchExpandableAdapter(List<EquipmentLocation> groups,
                                            HashMap<EquipmentLocation, List<EtEquipment>> childrenByGroup,
                                            int displayLimit,
                                            EquipmentUiHelper.SortType sortOrder,
                                            boolean showGroupNames) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.displayLimit = displayLimit;
        this.sortOrder = sortOrder;
        this.showGroupNames = showGroupNames;
        sortGroups();
    }

    @Nullable
    @Override
    public EtEquipment getChild(int groupPosition, int childPosition) {
        EquipmentLocation key = groups.get(groupPosition);
        List<EtEquipment> items = childrenByGroup.get(key);
        // Null when the group has no child list; an out-of-range childPosition still throws from
        // the list itself.
        return items != null ? items.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their group, not equipment ids.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, @Nullable View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getActivity());
            // Inflated with a null parent, so the layout params declared on the XML root are not
            // applied.
            view = inflater.inflate(R.layout.et_equipment_item, null);
        }

        TextView trailerNameTV = view.findViewById(R.id.eq_name);
        TextView statusTV = view.findViewById(R.id.eq_status);
        TextView groupNameTV = view.findViewById(R.id.eq_group_name);
        TextView trackerNameTV = view.findViewById(R.id.eq_trailer_name);
        TextView dateTimeReportedTV = view.findViewById(R.id.eq_date_time_reported);
        TextView addressTV = view.findViewById(R.id.eq_address);


        // The list asks only for positions below getChildrenCount, which is zero for a group
        // without a child list, so equipment is expected to be non-null here.
        EtEquipment equipment = getChild(groupPosition, childPosition);

        trailerNameTV.setText(equipment.getName());
        groupNameTV.setText(equipment.getGroupName());
        // Tracker name falls back from the current asset name to the asset name, and then to
        // "N/A".
        if (!AppUtils.isNullOrEmpty(equipment.getCurrentAssetName())) {
            trackerNameTV.setText(equipment.getCurrentAssetName());
        } else {
            if (!AppUtils.isNullOrEmpty(equipment.getAssetName())) {
                trackerNameTV.setText(equipment.getAssetName());
            } else {
                trackerNameTV.setText("N/A");
            }
        }

        // With no contact time the text is cleared and the view hidden, so a recycled row does not
        // keep the previous value.
        Long timeInMillis = equipment.getLastContactedTime();
        if (timeInMillis != null) {
            dateTimeReportedTV.setText(AppUtils.formatDateTime(timeInMillis, true, " "));
            dateTimeReportedTV.setVisibility(View.VISIBLE);
        } else {
            dateTimeReportedTV.setText(null);
            dateTimeReportedTV.setVisibility(View.GONE);
        }

        // A cached address is shown directly. Otherwise "--" is shown and, for a valid location,
        // EquipmentAddressCallback and AddressUpdateTask later fill this view and cache the
        // address on the equipment, so later binds skip the lookup.
        if (!StringUtils2.isEmpty(equipment.getLastKnownAddress())) {
            addressTV.setText(equipment.getLastKnownAddress());
        } else {
            if (equipment.hasValidLocation()) {
                addressTV.setText("--");
                ReverseGeocoder.getInstance().fetchAddress(equipment.getLatitude(), equipment.getLongitude(),
                                      new EquipmentAddressCallback(this, equipment, addressTV));
            } else {
                addressTV.setText("--");
            }
        }

        // The status must be non-null, since name() is called before any check.
        ConnectionStatus status = equipment.getCustodyStatus();
        statusTV.setText(status.name());

        // The badge shows only for equipment with a BLE id and then only for Dropped or With;
        // every other case uses INVISIBLE, so the badge keeps its space.
        if (AppUtils.isNullOrEmpty(equipment.getBleId())) {
            statusTV.setVisibility(View.INVISIBLE);
        } else {
            if (status == ConnectionStatus.Dropped) {
                statusTV.setVisibility(View.VISIBLE);
                statusTV.setBackgroundTintList(ColorStateList
                                                       .valueOf(ContextCompat
                                                                        .getColor(BaseApplication
                                                                                          .getAppContext(),
                                                                                  R.color.eq_status_dropped_bg_color)));
                tintCompoundDrawables(statusTV, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.eq_status_dropped_color));
                statusTV.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(),
                                                             R.color.eq_status_dropped_color));
            } else if (status == ConnectionStatus.With) {
                statusTV.setVisibility(View.VISIBLE);
                statusTV.setBackgroundTintList(ColorStateList
                                                       .valueOf(ContextCompat
                                                                        .getColor(BaseApplication
                                                                                          .getAppContext(),
                                                                                  R.color.eq_status_with_bg_color)));
                tintCompoundDrawables(statusTV, ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.eq_accent_color));
                statusTV.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(),
                                                             R.color.eq_accent_color));
            } else {
                statusTV.setVisibility(View.INVISIBLE);
            }
        }

        View btnToPair = view.findViewById(R.id.eq_associate_beacon_btn);


        // The pair button is the counterpart of the badge and is shown only when there is no BLE
        // id.
        if (!AppUtils.isNullOrEmpty(equipment.getBleId())) {
            btnToPair.setVisibility(View.GONE);
        } else {
            btnToPair.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, so a recycled row's button opens the scan screen
            // for the equipment bound now.
            btnToPair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // The equipment goes to the scan fragment in its arguments under the key
                    // KEY_EQUIPMENT_TO_PAIR.
                    bundle.putSerializable("KEY_EQUIPMENT_TO_PAIR", equipment);
                    EquipmentScanFragment fragment = new EquipmentScanFragment();
                    fragment.setArguments(bundle);
                    AppNavigator.getInstance().showFragment(fragment);
                }
            });
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        EquipmentLocation key = groups.get(groupPosition);
        List<EtEquipment> items = childrenByGroup.get(key);
        // A group with no entry in the map counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public EquipmentLocation getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // Tolerates a null list, while getGroup and getGroupView assume one exists.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, @Nullable View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getActivity());
            view = inflater.inflate(R.layout.et_search_location_item, null);
        }
        TextView locNameTV = view.findViewById(R.id.loc_name);
        TextView locItemCountTV = view.findViewById(R.id.loc_item_count);
        EquipmentLocation location = groups.get(groupPosition);
        if (showGroupNames) {
            // Stale locations are labelled by asset name. The cast requires every stale location
            // to be an AssetEquipment; any other type throws ClassCastException.
            if (location.isStale()) {
                AssetEquipment asset = (AssetEquipment) location;
                if (!AppUtils.isNullOrEmpty(asset.getAssetName())) {
                    locNameTV.setVisibility(View.VISIBLE);
                    locNameTV.setText(asset.getAssetName());
                } else {
                    locNameTV.setVisibility(View.GONE);
                    locNameTV.setText("");
                }
            } else {
                // Other locations use the short address, and an empty label is hidden with GONE.
                if (!AppUtils.isNullOrEmpty(location.getShortAddress())) {
                    locNameTV.setVisibility(View.VISIBLE);
                    locNameTV.setText(location.getShortAddress());
                } else {
                    locNameTV.setVisibility(View.GONE);
                    locNameTV.setText("");
                }
            }
        } else {
            locNameTV.setVisibility(View.GONE);
            locNameTV.setText("");
        }

        Resources resources = BaseApplication.getAppContext().getResources();
        // The display limit picks the plural form. The string is then formatted with the child
        // count as the first argument and the limit as the second.
        int limit = displayLimit;
        // requireNonNull throws if a group has no child list, so every group needs a map entry
        // before its header is drawn.
        int size = Objects.requireNonNull(childrenByGroup.get(location)).size();
        locItemCountTV.setText(resources
                                       .getQuantityString(R.plurals.et_search_loc_result_count, limit, size, displayLimit));

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns -1 when the group is absent; matching uses EquipmentLocation.equals.
     */
    public int indexOfGroup(EquipmentLocation group) {
        return groups.indexOf(group);
    }

    /**
     * Re-sorts the existing groups in place and redraws. The children map needs no change because
     * its keys are the group objects themselves.
     */
    public void setSortOrder(EquipmentUiHelper.SortType sortOrder) {
        this.sortOrder = sortOrder;
        sortGroups();
        notifyDataSetChanged();
    }

    /**
     * Colours each non-null compound drawable with SRC_IN, as in the history adapter, so icons
     * keep their shape.
     */
    private void tintCompoundDrawables(TextView statusTV, int color) {
        for (Drawable drawable : statusTV.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    private void sortGroups() {
        // Null lists and lists with fewer than two groups are left as they are.
        if (groups != null && groups.size() >= 2) {
            Collections.sort(groups, new Comparator<EquipmentLocation>() {
                public int compareLocations(EquipmentLocation loc1, EquipmentLocation loc2) {
                    // EVENT_TIME compares time2 against time1 to put the newest first; for
                    // example, times 2000 and 1000 place the 2000 group first. Every other sort
                    // type orders by ascending distance.
                    if (sortOrder == EquipmentUiHelper.SortType.EVENT_TIME) {
                        long time1 = loc1.getLastContactedTimeMillis();
                        long time2 = loc2.getLastContactedTimeMillis();
                        return Long.compare(time2, time1);
                    }

                    return Double.compare(loc1.getDistance(), loc2.getDistance());
                }

                @Override
                public int compare(EquipmentLocation o1, EquipmentLocation o2) {
                    return compareLocations(o1, o2);
                }
            });
        }
    }

}
