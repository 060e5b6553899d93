/*
 * Feeds a ListView with DtcStatus records held in a raw List. Each row reuses or inflates the
 * platform two-line layout. The first line is the code, joined to its title when one is set. The
 * second line is the record's date and time in the device's formats. setItems replaces the whole
 * list and asks the view to redraw.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.dbobjects.DtcStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the vehicle-health trouble-code list: the code with its title (once the server has
 * explained it), and when it was read.
 */
public class BreadcrumbAdapter extends BaseAdapter {

    /**
     * Every element must be a DtcStatus, because getItem casts each one when its row is drawn.
     */
    private List items = new ArrayList();

    public void setItems(List items) {
        // A null list becomes an empty one, so getCount never needs a null check. The given list
        // is kept by reference, so later changes to it appear after the next notify.
        this.items = items == null ? new ArrayList() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DtcStatus getItem(int position) {
        return (DtcStatus) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // getDateTime is formatted twice, first as a date and then as a time, each in the user's
        // chosen device format, and the two are joined by a space.
        DtcStatus dtc = getItem(position);
        // Example: code P0301 with a null title shows "P0301"; with title "Misfire" it shows
        // "P0301 - Misfire".
        String title = dtc.title == null ? dtc.dtcCode : dtc.dtcCode + " - " + dtc.title;
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(title);
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(
                android.text.format.DateFormat.getDateFormat(parent.getContext()).format(dtc.getDateTime()) + " "
                        + android.text.format.DateFormat.getTimeFormat(parent.getContext()).format(dtc.getDateTime()));
        return convertView;
    }
}
