/*
 * Checklist adapter for service types. The selection lives in a set that is separate from the
 * displayed list. Tapping a row's checkbox toggles that service in the set and redraws. The
 * service with id "2742" gets no checkbox, only an info icon that opens a dialog, and selectAll
 * skips it.
 */
package appointment;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceType;

import app.AppNavigator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceItemAdapter extends BaseAdapter
{

    /**
     * Membership relies on ServiceType equality. Nothing here clears the set, so it survives
     * setServices.
     */
    private final Set<ServiceType> selected = new HashSet<>();
    private List<ServiceType> services;

    public void removeSelected()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            services.forEach(new SetRemoveConsumer(selected));
        }
        else
        {
            services.removeAll(selected);
        }

        notifyDataSetChanged();
    }

    @Override
    public ServiceType getItem(int position)
    {
        return services.get(position);
    }

    /**
     * Returns the live set, so a caller's edits show up on the next redraw.
     */
    public Set<ServiceType> getSelected()
    {
        return selected;
    }

    /**
     * Adds to the current selection and never removes from it. setServices must have run first,
     * because services is iterated without a check.
     */
    public void selectAll()
    {
        for (ServiceType service : services)
        {
            // don't count state inspection
            if ("2742".equals(service.getServiceId()))
            {
                continue;
            }
            selected.add(service);
        }
        notifyDataSetChanged();
    }

    public void setServices(List<ServiceType> services)
    {
        this.services = services;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return services == null ? 0 : services.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.ss_add_service_item, parent, false);

        final ServiceType service = getItem(position);
        TextView titleView = (TextView) convertView.findViewById(R.id.service_title);
        CheckBox itemCheckbox = (CheckBox) convertView.findViewById(R.id.service_item_checkbox);
        View itemInfo = convertView.findViewById(R.id.service_item_info);

        titleView.setText(service.getTitle());
        // For this row the checkbox is hidden and its listener cleared, so a recycled view cannot
        // toggle the item into the selection.
        if ("2742".equals(service.getServiceId()))
        {
            itemInfo.setVisibility(View.VISIBLE);
            itemCheckbox.setVisibility(View.GONE);

            itemInfo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppNavigator.getInstance().showMessageDialog(R.string.info, R.string.ss_state_inspection_service_info);
                }
            });
            itemCheckbox.setOnClickListener(null);
        }
        else
        {
            itemInfo.setVisibility(View.GONE);
            itemCheckbox.setVisibility(View.VISIBLE);

            // Clears any info listener left on a recycled row that previously showed the "2742"
            // item.
            itemInfo.setOnClickListener(null);

            boolean checked = selected.contains(service);
            itemCheckbox.setChecked(checked);

            // Checked rows show the remove icon and unchecked rows the add icon, both recomputed
            // from the set on each bind.
            if (checked)
            {
                itemCheckbox.setButtonDrawable(R.drawable.checkbox_remove_btn);
            }
            else
            {
                itemCheckbox.setButtonDrawable(R.drawable.checkbox_add_btn);
            }

            itemCheckbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles from the set rather than the checkbox state, then redraws so the
                    // icon follows.
                    if (selected.contains(service))
                    {
                        selected.remove(service);
                    }
                    else
                    {
                        selected.add(service);
                    }
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }
}
