/*
 * Suggests maintenance services for a text field by matching the typed text as a case-insensitive
 * substring of each service name. Services whose name already matches one of the alert's rule sets
 * are dropped. The filter builds the result list off the UI thread and publishResults stores it in
 * filteredItems. getCount, getItem and getView all read that field instead of the ArrayAdapter's
 * own storage, which stays empty because the super constructor gets no list.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceService;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Adapter class to populate service names during reminder creation,
 * skipping services the alert already has a rule set for.
 *
 */
public class ReminderAutoCompleteAdapter extends ArrayAdapter {

    private ArrayList filteredItems;
    private final ArrayList items;
    private final ReminderAlert alert;

    public ReminderAutoCompleteAdapter(Context context, ArrayList l, ReminderAlert alert) {
        super(context, android.R.layout.simple_expandable_list_item_1, android.R.id.text1);
        this.items = l;
        this.alert = alert;
    }

    @Override
    public MaintenanceService getItem(int position) {
        // Returns null instead of throwing when there are no results; when results exist, position
        // must be below getCount.
        if (filteredItems != null && !filteredItems.isEmpty()) {
            return (MaintenanceService) filteredItems.get(position);
        }
        return null;
    }

    @Override
    public int getCount() {
        if (filteredItems == null) {
            return 0;
        }
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // One probe per Filter, reused for every candidate: its name is overwritten before
            // each contains check, which works because RuleSet equality compares only names.
            final ReminderAlert.RuleSet ruleSet = new ReminderAlert.RuleSet();

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof MaintenanceService) {
                    // Sets the text placed in the field when a suggestion is picked; for example
                    // "oil change" becomes "Oil Change", since capitalize uppercases the first
                    // letter of each whitespace-separated word.
                    return WordUtils.capitalize(((MaintenanceService) resultValue).getName());
                }
                return super.convertResultToString(resultValue);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList values = new ArrayList();
                // A null constraint yields no suggestions; the typed text is trimmed and
                // lowercased, so "  OIL " matches "Oil Change".
                if (constraint != null && items != null) {
                    for (MaintenanceService item : (ArrayList<MaintenanceService>) items) {
                        String serviceName = item.getName();
                        if (serviceName != null
                                && serviceName.toLowerCase()
                                .contains(constraint.toString().trim()
                                        .toLowerCase())) {
                            ruleSet.setName(serviceName);
                            // The rule-set check is case-sensitive even though name matching is
                            // not, so a rule set named "Oil Change" hides the service "Oil Change"
                            // but not "oil change".
                            if (alert != null && alert.getRuleSets() != null
                                    && alert.getRuleSets().contains(ruleSet)) {
                                continue;
                            }
                            values.add(item);
                        }
                    }
                }

                FilterResults filteredUserResults = new FilterResults();
                filteredUserResults.values = values;
                filteredUserResults.count = values.size();
                return filteredUserResults;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Zero matches set filteredItems to null, which getCount turns into 0, so the
                // drop-down shows nothing.
                if (results != null && results.count > 0) {
                    filteredItems = (ArrayList) results.values;
                } else {
                    filteredItems = null;
                }
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base view first shows the item's toString, and the text is then replaced with the
        // capitalized service name when an item exists.
        View view = super.getView(position, convertView, parent);
        MaintenanceService item = getItem(position);
        TextView tv = view.findViewById(android.R.id.text1);
        tv.setTextColor(Color.parseColor("#676E75"));
        if (item != null) {
            String name = WordUtils.capitalize(item.getName());
            tv.setText(name);
        }
        return view;
    }

}
