/*
 * Drives an expandable list of service history. Each group is a Trackee, and its children are
 * MaintenanceServiceHistoryBean entries found by using the group object itself as the key into the
 * children map. Group headers show the name, a type icon and an up or down arrow for the expansion
 * state. Child rows show the date, the cost with the currency from app settings, the category name
 * and a summary of the services performed. Both row types keep their subviews in holder objects
 * stored as view tags, so findViewById runs only when a view is first inflated.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import app.AppNavigator;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.DeviceType2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ServiceHistoryAdapter extends BaseExpandableListAdapter {

    /**
     * Maps each group object to an ArrayList of its history beans; keys must match the objects
     * held in groups, or the lookups in getChild and getChildrenCount find no list.
     */
    private final HashMap childrenByGroup;

    /**
     * Group objects in display order; the list view's group positions index this list.
     */
    private final ArrayList groups;

    /**
     * Both collections are stored by reference, so changes made to them later show after the list
     * view is refreshed.
     */
    ServiceHistoryAdapter(ArrayList groups, HashMap children) {
        this.groups = groups;
        this.childrenByGroup = children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group's child list through the map, then indexes it by child position.
        ArrayList group =
            (ArrayList) childrenByGroup.get(getGroup(groupPosition));
        return group.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
        ViewGroup parent) {
        final MaintenanceServiceHistoryBean bean = (MaintenanceServiceHistoryBean) getChild(groupPosition,
                    childPosition);

        ChildViewHolder holder;

        if (null == convertView) {
            // Inflates with the navigator's current activity and no parent; the holder then keeps
            // the four text views for reuse.
            convertView = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity()).inflate(R.layout.se_history_list_item, null);

            holder = new ChildViewHolder();
            holder.category = (TextViewWithCustomFont) convertView.findViewById(R.id.se_history_service_category);
            holder.cost = (TextViewWithCustomFont) convertView.findViewById(R.id.se_history_service_cost);
            holder.date = (TextViewWithCustomFont) convertView.findViewById(R.id.se_history_service_Date);
            holder.servicesPerformed = (TextViewWithCustomFont) convertView.findViewById(R.id.se_history_service_performed);

            convertView.setTag(holder);
        }
        else {
            // A recycled view already carries the holder set when it was first inflated.
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Setting date on the label
        holder.date.setText(AppUtils.formatTimestamp(bean.getServiceDate().longValue(), false, ""));

        // The currency symbol is read from settings for every child row; "$" is used when none is
        // stored.
        String currency = AppSettings.getInstance().getString("currency", "$");
        // Setting cost
        if (AppUtils.isBlankString(bean.getServiceCost())) {
            // setting 0.00 as the cost
            holder.cost.setText(currency + " 0.00");
        }
        else {
            // Two decimals with a dot mark, e.g. a stored "45.5" is shown as "$ 45.50".
            holder.cost.setText(currency + " " + String.format(Locale.US, "%.2f", Double.valueOf(bean.getServiceCost())));
        }

        // Setting Service Category
        holder.category.setText(ServiceHistoryFragment.getServiceTypeName(bean.getCategory()));

        List services = bean.getServiceDetails();

        if (null != services && !services.isEmpty()) {

            // Blank or null service strings are removed from the bean's own list, so the bean is
            // changed in place and later calls see the trimmed list.
            Iterator iterator = services.listIterator();

            while (iterator.hasNext()) {
                String service = (String) iterator.next();
                if (null == service || service.trim().isEmpty()) {
                    // removing invalid service records
                    iterator.remove();
                }
            }

            // Taken after the removal, so it counts only non-blank entries.
            int size = services.size();

            // Alphabetical order with nulls first, so the summary names the alphabetically first
            // service.
            Collections.sort(services, new Comparator() {

                public int compareNames(String str1, String str2) {
                    if (null == str1 && null == str2) {
                        return 0;
                    }
                    else if (null == str1) {
                        return -1;
                    }
                    else if (null == str2) {
                        return 1;
                    }
                    else {
                        return str1.compareTo(str2);
                    }
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareNames((String) lhs, (String) rhs);
                }
            });

            if (size > 0) {
                // Setting services performed
                StringBuilder performedText = new StringBuilder();
                // Uses the text before the first "~" of the first sorted entry: ["Oil~20",
                // "Brake~50", "Tires~90"] gives "Brake", and the append below makes "Brake and 2
                // more".
                performedText.append(((String) services.get(0)).split("~")[0]);
                if (size > 1) {
                    performedText.append(" and ")
                        .append(size - 1)
                        .append(" more");
                }
                holder.servicesPerformed.setText(performedText.toString());
            }
            else {
                // Every entry was blank and removed, so the summary is cleared.
                holder.servicesPerformed.setText("");
            }

        }
        else {
            // Cleared explicitly because a recycled row may still show another bean's summary.
            holder.servicesPerformed.setText("");
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList group =
            (ArrayList) childrenByGroup.get(getGroup(groupPosition));
        // Same map lookup as getChild; the count is the size of that group's list.
        return group.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Groups are cast to Trackee; the concrete subtype decides the icon below.
        final Trackee vrecord = (Trackee) getGroup(groupPosition);

        GroupViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity()).inflate(R.layout.se_history_list_header, null);

            holder = new GroupViewHolder();
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.se_arrow_up);
            holder.vehicleTypeIcon = (ImageView) convertView.findViewById(R.id.se_history_header_item_vtype);
            holder.vehicleName = (TextViewWithCustomFont) convertView.findViewById(R.id.se_history_vehicle_name);

            convertView.setTag(holder);
        }
        else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        // The arrow points up while the group is expanded and down while it is collapsed.
        if (isExpanded) {
            holder.arrowIcon.setImageResource(R.drawable.calendar_arrow_up);
        }
        else {
            holder.arrowIcon.setImageResource(R.drawable.calendar_arrow_down);
        }

        holder.vehicleName.setText(vrecord.getName());

        if (vrecord instanceof VehicleRecord) {
            VehicleRecord vr = (VehicleRecord) vrecord;
            // A vehicle record whose device type is the asset tracker gets the same asset icon as
            // an Asset; other vehicle records get an icon chosen by their vehicle type.
            if (vr.getDeviceType() == DeviceType2.ASSET_TRACKER.getTypeConstant()) {
                // if it is asset data record
                holder.vehicleTypeIcon.setImageResource(R.drawable.lm_ic_asset);
            }
            else {
                holder.vehicleTypeIcon.setImageResource(AppUtils.getVehicleTypeIcon(vr.getVehicleType()));
            }
        }
        else if (vrecord instanceof Asset) {
            holder.vehicleTypeIcon.setImageResource(R.drawable.lm_ic_asset);
        }

        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, as returned by getGroupId and getChildId.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    static class ChildViewHolder {

        TextViewWithCustomFont date;

        TextViewWithCustomFont cost;

        TextViewWithCustomFont category;

        TextViewWithCustomFont servicesPerformed;
    }

    static class GroupViewHolder {

        ImageView vehicleTypeIcon;

        ImageView arrowIcon;

        TextViewWithCustomFont vehicleName;
    }
}
