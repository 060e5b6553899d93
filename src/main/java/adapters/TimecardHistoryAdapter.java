/*
 * Feeds a ListView with TimecardHistory records in the platform two-line row. The first line is a
 * string resource picked from the record's event type, and the second is its event time formatted
 * by AppUtils. setItems replaces the list by reference and redraws.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.TimecardHistory;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

/**
 * Rows of the time-card activity log: the event (shift start/end, break start/end) and its time.
 */
public class TimecardHistoryAdapter extends BaseAdapter {

    private ArrayList<TimecardHistory> items = new ArrayList<>();

    public void setItems(ArrayList<TimecardHistory> history) {
        // Null becomes an empty list so getCount and getView never see null.
        items = history != null ? history : new ArrayList<TimecardHistory>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TimecardHistory getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        TimecardHistory item = getItem(position);

        // Holds a string resource id rather than text; setText(int) resolves it when the row is
        // filled.
        int label;
        // Types 1, 2 and 3 map to shift start, break start and break end; every other value, 0 and
        // unknown codes included, shows as shift end.
        switch (item.eventType) {
            case 1:
                label = R.string.timecard_action_shift_start;
                break;
            case 2:
                label = R.string.timecard_action_break_start;
                break;
            case 3:
                label = R.string.timecard_action_break_end;
                break;
            default:
                label = R.string.timecard_action_shift_end;
                break;
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(label);
        ((TextView) row.findViewById(android.R.id.text2))
                .setText(AppUtils.formatTimestamp(item.eventTime, true, " "));
        return row;
    }
}
