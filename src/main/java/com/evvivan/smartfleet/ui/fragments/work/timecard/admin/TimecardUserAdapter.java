/*
 * Binds the supervisor's driver list to two-line rows: setDrivers swaps the list and refreshes,
 * getView fills each row from its TimeCardUser, and the name's tap handler passes that user to the
 * listener given at construction.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the supervisor's user list: the driver's name (a tap on it opens the driver's time card)
 * and the time of the driver's latest event. A tap elsewhere on the row goes to the list's item
 * click listener.
 */
public class TimecardUserAdapter extends BaseAdapter {

    public interface DriverClickListener {
        void onDriverClick(TimeCardUser user);
    }

    private final DriverClickListener listener;

    private List<TimeCardUser> drivers = new ArrayList<>();

    public TimecardUserAdapter(DriverClickListener listener) {
        this.listener = listener;
    }

    public void setDrivers(List<TimeCardUser> drivers) {
        // Null becomes an empty list; a non-null list is kept by reference, not copied.
        this.drivers = drivers != null ? drivers : new ArrayList<TimeCardUser>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public TimeCardUser getItem(int position) {
        return drivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        final TimeCardUser user = getItem(position);

        // Text1 holds the name and text2 the latest event time; a time of 0 or less leaves text2
        // empty, which also clears text left on a recycled row.
        TextView name = (TextView) row.findViewById(android.R.id.text1);
        name.setText(user.getFullName());
        // The listener is set on every bind, so a recycled row reports the user it now shows, not
        // the one it was first built for.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, a tap on the name does nothing.
                if (listener != null) {
                    listener.onDriverClick(user);
                }
            }
        });

        ((TextView) row.findViewById(android.R.id.text2)).setText(user.latestEventTime > 0
                ? AppUtils.formatTimestamp(user.latestEventTime, true, " ") : "");
        return row;
    }
}
