/*
 * Shows one service record's line items, each a string of the form name~cost split into a name
 * column and a cost column. setItems replaces the list, reads the currency symbol from app
 * settings (defaulting to "$") and refreshes the list, and getView reuses or inflates a row and
 * prints the cost to two decimals after that symbol.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;

import java.util.List;
import java.util.Locale;

public class ServiceDetailsAdapter extends BaseAdapter {

    private List items;

    private String currency;

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List items) {
        this.items = items;
        // The currency is read here rather than per row, so a changed setting shows only after the
        // next setItems call.
        currency = AppSettings.getInstance().getString("currency", "$");
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.se_history_details_services_list, parent, false);
        }

        String se = getItem(position);
        // item format: "name~cost"
        String[] sd = se.split("~", -1);
        String cost;
        String details;
        // The -1 limit on split keeps a trailing empty field, so "Oil change~" yields a blank cost
        // rather than a one-element array; each item is expected to contain a "~".
        details = (AppUtils.isBlankString(sd[0])) ? "" : sd[0];
        // A blank cost or "-" shows nothing; otherwise "12.5" becomes "$ 12.50", formatted with
        // Locale.US so the decimal mark is a dot.
        cost = (AppUtils.isBlankString(sd[1]) || "-".equalsIgnoreCase(sd[1])) ? ""
            : (currency + " " + String.format(Locale.US, "%.2f", Double.valueOf(sd[1])));

        TextViewWithCustomFont descriptionTV = (TextViewWithCustomFont) convertView
            .findViewById(R.id.se_history_details_service_name);
        descriptionTV.setText(details);

        descriptionTV = (TextViewWithCustomFont) convertView.findViewById(R.id.se_history_details_service_cost);
        descriptionTV.setText(cost);

        return convertView;

    }
}
