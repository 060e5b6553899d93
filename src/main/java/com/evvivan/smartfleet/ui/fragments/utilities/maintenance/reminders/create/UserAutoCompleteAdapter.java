/*
 * Suggests users for a text field by case-insensitive substring match on display name, leaving out
 * users whose id appears in an exclusion list set by the caller. Filter results go into
 * filteredUsers, which getCount, getItem and getView read in place of the ArrayAdapter's own
 * storage. Picking a suggestion writes an empty string into the field.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.evvivan.smartfleet.dbobjects.UserLiteRecord;

import java.util.ArrayList;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Adapter class to populate user names during reminder creation.
 *
 */
public class UserAutoCompleteAdapter extends ArrayAdapter {

    private ArrayList filteredUsers;
    private final ArrayList users;

    /**
     * Checked with contains against a probe UserLiteRecord that holds only the candidate's userId,
     * so the elements' equals decides the match; null means nothing is excluded.
     */
    private ArrayList excludedUsers;

    public UserAutoCompleteAdapter(Context context, ArrayList l) {
        super(context, android.R.layout.simple_expandable_list_item_1, android.R.id.text1);
        this.users = l;
    }

    @Override
    public UserLiteRecord getItem(int position) {
        if (filteredUsers != null && !filteredUsers.isEmpty()) {
            return (UserLiteRecord) filteredUsers.get(position);
        }
        return null;
    }

    /**
     * The list is read during filtering, so a change takes effect from the next filtering pass and
     * does not alter suggestions already published.
     */
    public void setExcludedUsers(ArrayList excludedUsers) {
        this.excludedUsers = excludedUsers;
    }

    @Override
    public int getCount() {
        if (filteredUsers == null) {
            return 0;
        }
        return filteredUsers.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            final UserLiteRecord userKey = new UserLiteRecord();

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion replaces the field text with an empty string, so the field
                // is cleared instead of filled with the name.
                return "";
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList values = new ArrayList<>();
                if (users != null) {
                    for (UserLiteRecord userLiteRecord : (ArrayList<UserLiteRecord>) users) {
                        String displayName = userLiteRecord.getDisplayName();
                        // A null or blank constraint matches every user, so an empty field lists
                        // all users not excluded; a user with a null display name appears only in
                        // that case.
                        if (constraint == null || constraint.toString().trim().length() == 0
                                || (displayName != null && displayName.toLowerCase().contains(constraint.toString().trim().toLowerCase()))) {
                            // One probe record per Filter is reused, and its userId is overwritten
                            // for each candidate before the exclusion check.
                            userKey.userId = userLiteRecord.userId;
                            if (excludedUsers != null && excludedUsers.contains(userKey)) {
                                continue;
                            }
                            values.add(userLiteRecord);
                        }
                    }
                }

                FilterResults results = new FilterResults();
                results.values = values;
                results.count = values.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result still replaces filteredUsers with an empty list, and
                // notifyDataSetInvalidated then reports the data as no longer valid instead of
                // merely changed.
                filteredUsers = (ArrayList) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        UserLiteRecord user = getItem(position);
        TextView tv = view.findViewById(android.R.id.text1);
        tv.setTextColor(Color.parseColor("#676E75"));
        // When getItem returns null, the row keeps whatever text the base view set.
        if (user != null) {
            String name = user.getDisplayName();
            tv.setText(WordUtils.capitalize(name));
        }
        return view;
    }

}
