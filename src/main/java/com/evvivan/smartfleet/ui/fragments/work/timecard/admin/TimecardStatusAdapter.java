/*
 * Feeds an array of time-card status codes into one-line rows: setStatuses replaces the array and
 * refreshes the list, and getView turns each code into its label text.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;

/**
 * Rows of the supervisor's status list: one time-card status a row (1 on shift, 2 on break,
 * 4 off shift).
 */
public class TimecardStatusAdapter extends BaseAdapter {

    private int[] statuses = new int[0];

    public void setStatuses(int[] statuses) {
        // Null becomes an empty array, so getCount and getView never see null.
        this.statuses = statuses != null ? statuses : new int[0];
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statuses.length;
    }

    @Override
    public Integer getItem(int position) {
        return statuses[position];
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, since the same code may appear in several rows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row has the same one-line layout, so only its text needs setting.
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        int label;
        switch (statuses[position]) {
            case 1:
                label = R.string.timecard_supervisor_status_on_shift;
                break;
            case 2:
                label = R.string.timecard_supervisor_status_on_brake;
                break;
            // Code 4 and any code not matched above show the off-shift label.
            default:
                label = R.string.timecard_supervisor_status_off_shift;
                break;
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(label);
        return row;
    }
}
