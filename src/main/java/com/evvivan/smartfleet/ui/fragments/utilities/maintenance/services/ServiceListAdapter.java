/*
 * Lists maintenance services by name, one CheckedTextView row per MaintenanceService. setItems
 * swaps the backing list and refreshes, and getView reuses or inflates a row and sets its text to
 * the service name.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceService;

import java.util.ArrayList;

public class ServiceListAdapter extends BaseAdapter {

    private ArrayList items;

    @Override
    public MaintenanceService getItem(int position) {
        return (MaintenanceService) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, as before the first setItems call, gives zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.se_services_list_row, parent, false);
        }

        // The row layout's root view is itself the CheckedTextView, so the inflated view is cast
        // directly.
        CheckedTextView groupViewTV = (CheckedTextView) convertView;

        MaintenanceService service = getItem(position);

        groupViewTV.setText(service.getName());

        return convertView;
    }
}
