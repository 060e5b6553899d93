/*
 * Feeds a ListView with FormRecord entries, one platform single-line row per entry showing its
 * formName, and reuses recycled rows; setForms swaps the list and triggers a redraw.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.dbobjects.FormRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the forms list: one form name a row.
 */
public class FormsAdapter extends BaseAdapter {

    private List<FormRecord> forms = new ArrayList<>();

    public void setForms(List<FormRecord> forms) {
        // Null becomes an empty list, so getCount and getView need no null check; the caller's
        // list is kept by reference, not copied.
        this.forms = forms != null ? forms : new ArrayList<FormRecord>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return forms.size();
    }

    @Override
    public Object getItem(int position) {
        return forms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is and only its text is replaced, so anything else set on
        // a row would carry over to other items.
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(forms.get(position).formName);
        return row;
    }
}
