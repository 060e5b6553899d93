/*
 * Feeds a ListView with PairingHistory records in the platform two-line row. The first line names
 * the vehicle, falls back to its serial number and appends a non-blank plate in brackets. The
 * second line shows the pairing period as a date-and-time range. setItems replaces the list by
 * reference and redraws.
 */
package adapters;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.dbobjects.PairingHistory;

import java.util.ArrayList;

/**
 * Rows of the pairing history: the vehicle (with its plate) and the time it was paired.
 */
public class PairingHistoryAdapter extends BaseAdapter {

    private ArrayList<PairingHistory> items = new ArrayList<>();

    public void setItems(ArrayList<PairingHistory> history) {
        // Null becomes an empty list so getCount and getView never see null.
        items = history != null ? history : new ArrayList<PairingHistory>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PairingHistory getItem(int position) {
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
        PairingHistory item = getItem(position);

        // Example: vehicleName null, serial "A1", plate "XY 12" gives "A1 (XY 12)"; a plate of
        // only spaces adds nothing because it is trimmed before the empty check.
        String name = item.vehicleName != null ? item.vehicleName : item.serialNumber;
        if (item.licensePlate != null && !item.licensePlate.trim().isEmpty()) {
            name = name + " (" + item.licensePlate + ")";
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(name);

        String period = "";
        // A fromDate of zero or below counts as no start, and the second line stays empty.
        if (item.fromDate > 0) {
            // A pairing whose toDate is zero or below is still open, so its range runs up to the
            // current time.
            long to = item.toDate > 0 ? item.toDate : System.currentTimeMillis();
            // Both bounds are epoch milliseconds, formatted with date and time through the row's
            // context.
            period = DateUtils.formatDateRange(parent.getContext(), item.fromDate, to,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(period);
        return row;
    }
}
