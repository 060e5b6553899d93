/*
 * Feeds a list of job contact records to an AdapterView, reusing or inflating one row per record
 * and filling in name, company, phone and email. setItems swaps the list and asks attached views
 * to refresh; until it is called, getCount reports zero rows.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

/**
 * Adapter for the contacts of a job.
 */
public class JobContactAdapter extends BaseAdapter {

    /**
     * getItem casts each element, so the list must hold only JobContactRecord objects.
     */
    private ArrayList items;

    public JobContactAdapter() {
        super();
    }

    /**
     * Keeps the caller's list by reference, so later edits to it show only after another notify;
     * passing null empties the adapter.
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
    public JobContactRecord getItem(int position) {
        // No bounds or null guard: callers must stay below getCount(), which is zero while items
        // is null.
        return (JobContactRecord) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable once setItems replaces the
        // list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; inflation happens only when none is given, with
        // attachToRoot false because the AdapterView adds the row itself.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.job_contact_list_cell, parent, false);
        }

        JobContactRecord item = getItem(position);

        ((TextView) convertView.findViewById(R.id.job_contact_cell_name)).setText(item.
                getFullName());
        ((TextView) convertView.findViewById(R.id.job_contact_cell_company)).setText(item
                .companyName);
        TextView callView = (TextView) convertView.findViewById(R.id.job_contact_cell_call);
        TextView emailView = (TextView) convertView.findViewById(R.id.job_contact_cell_email);

        // Both branches set visibility explicitly because a recycled row may still carry the
        // previous record's state; a blank number hides the call field, and otherwise it shows the
        // trimmed number.
        if (AppUtils.isBlankString(item.primaryContactNumber)) {
            callView.setVisibility(View.GONE);
        } else {
            callView.setVisibility(View.VISIBLE);
            callView.setText(item.primaryContactNumber.trim());
        }

        if (AppUtils.isBlankString(item.email)) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(item.email.trim());
        }

        return convertView;
    }
}
