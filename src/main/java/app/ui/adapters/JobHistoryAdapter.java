/*
 * Supplies job history records to an AdapterView, one row per event showing its formatted time,
 * status name and optional address. Each row also has dashed connector lines above and below.
 * These are hidden at the ends of the list, so the lines join only neighbouring events.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

/**
 * Adapter for the history of a job.
 */
public class JobHistoryAdapter extends BaseAdapter {

    /**
     * getItem casts each element, so the list must hold only JobHistoryRecord objects.
     */
    private ArrayList items;

    /**
     * Replaces the list by reference and refreshes attached views; null shows no rows.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public JobHistoryRecord getItem(int position) {
        return ((JobHistoryRecord) items.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.job_history_cell, parent, false);
        }

        JobHistoryRecord item = getItem(position);

        ((TextView) convertView.findViewById(R.id.job_history_cell_time)).setText(AppUtils.
                formatTimestamp(item.time, true, "\n"));

        ((TextView) convertView.findViewById(R.id.job_history_cell_event_name)).setText(item.
                statusName);

        TextView v = ((TextView) convertView.findViewById(R.id.job_history_cell_event_address));
        // The null check on location comes first, so address is never read through a null
        // location; either case hides the field.
        if (item.location == null || AppUtils.isBlankString(item.location.address)) {
            v.setVisibility(View.GONE);
        } else {
            v.setText(item.location.address);
            v.setVisibility(View.VISIBLE);
        }

        // The dashed connector lines are hidden at the ends of the list.
        convertView.findViewById(R.id.job_history_cell_dashed_line_top).setVisibility(View
                .VISIBLE);
        convertView.findViewById(R.id.job_history_cell_dashed_line_bottom).setVisibility(View
                .VISIBLE);
        // Both lines were first reset to visible because rows are recycled. With one item both
        // lines are hidden. With three items, position 0 hides the top line, position 2 hides the
        // bottom one, and position 1 keeps both.
        if (getCount() == 1) {
            convertView.findViewById(R.id.job_history_cell_dashed_line_top).setVisibility
                    (View.GONE);
            convertView.findViewById(R.id.job_history_cell_dashed_line_bottom).setVisibility
                    (View.GONE);
        } else if (position == 0) {
            convertView.findViewById(R.id.job_history_cell_dashed_line_top).setVisibility(View
                    .GONE);
        } else if (position == getCount() - 1) {
            convertView.findViewById(R.id.job_history_cell_dashed_line_bottom).setVisibility
                    (View.GONE);
        }

        return convertView;
    }
}
