/*
 * Shows a list of service packages in a RecyclerView, one row per package with its title,
 * description and a horizontal number picker for the quantity. setOrders installs the list and
 * refreshes every row; onCreateViewHolder inflates the row layout, whose holder caches the three
 * views; onBindViewHolder hands off to bindItem, which fills a row and hooks its picker. Picker
 * changes are written straight into the ServicePackage objects of the list passed to setOrders,
 * which is held by reference, so the caller's list carries the chosen quantities.
 */
package order;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.ui.widget.HorizontalNumberPicker;

import java.util.List;

public class OrderPackageAdapter extends RecyclerView.Adapter<OrderPackageAdapter.OrderPackageViewHolder>
{
    /**
     * Null until setOrders is called; getItemCount treats null as an empty list.
     */
    private List<OrdersRequest.ServicePackage> orders;

    public OrderPackageAdapter()
    {
    }

    @Override public OrderPackageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_package_list_cell, viewGroup, false);
        return new OrderPackageViewHolder(row);
    }

    /**
     * The row's position is captured as a final value by the listener created here, so each
     * binding's listener remembers which row it was made for.
     */
    public void bindItem(OrderPackageViewHolder holder, final int position)
    {
        final OrdersRequest.ServicePackage servicePackage = orders.get(position);
        holder.name.setText(servicePackage.getTitle());
        holder.description.setText(servicePackage.getDescription());
        final HorizontalNumberPicker picker = holder.countPicker;
        // The tag holds the position of the latest binding; every rebind of a recycled row
        // overwrites it, and the listener's check compares against it.
        picker.setTag(Integer.valueOf(position));
        picker.setValue(servicePackage.getQuantity());
        picker.setOnValueChangedListener(new HorizontalNumberPicker.OnValueChangedListener() {
            @Override public void onValueChanged(int newValue)
            {
                // Ignore callbacks from a picker that has been rebound to another row
                if (position == (Integer) picker.getTag()) {
                    // The quantity goes into the shared model object, not a copy, so the data
                    // outlives the row view.
                    servicePackage.setQuantity(newValue);
                    // indexOf finds the slot by equals; removing and reinserting at that same
                    // index keeps the list's size and order unchanged, with the slot refilled by
                    // the same object.
                    int oldPosition = orders.indexOf(servicePackage);
                    orders.remove(oldPosition);
                    orders.add(oldPosition, servicePackage);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(OrderPackageViewHolder orderPackageViewHolder, int position) {
        bindItem(orderPackageViewHolder, position);
    }

    @Override public int getItemCount()
    {
        // A null list reports zero rows, so the list shows nothing before setOrders runs.
        return orders == null ? 0 : orders.size();
    }

    @Override public long getItemId(int position)
    {
        // The id is the position itself, so an item's id changes if the list order changes.
        return position;
    }

    /**
     * The raw List is stored without a type check, and notifyDataSetChanged rebinds every visible
     * row.
     */
    public void setOrders(List orders)
    {
        this.orders = orders;
        notifyDataSetChanged();
    }


    /**
     * Looks up the name, description and picker views once per inflated row, so binding only sets
     * values.
     */
    static class OrderPackageViewHolder extends RecyclerView.ViewHolder
    {
        TextView name;
        TextView description;
        HorizontalNumberPicker countPicker;

        public OrderPackageViewHolder(View itemView)
        {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.order_package_name);
            description = (TextView) itemView.findViewById(R.id.order_package_desc);
            countPicker = (HorizontalNumberPicker) itemView.findViewById(R.id.order_package_count);
        }
    }
}
