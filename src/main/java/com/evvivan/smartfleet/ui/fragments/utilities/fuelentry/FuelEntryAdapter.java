/*
 * Lists a vehicle's fuel purchases, one row per FuelExpense showing station, date, total cost and
 * quantity. The owning vehicle and the listener are fixed at construction. A row tap hands both
 * that vehicle and the row's expense to the listener. FuelGroupAdapter builds one of these for
 * whichever vehicle group is expanded.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.fuelentry;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.FuelExpense;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class FuelEntryAdapter extends BaseAdapter {
    /**
     * May be null, in which case getCount reports zero rows.
     */
    private final ArrayList entries;
    private final VehicleRecord vehicle;
    private final FuelEntryListener listener;

    FuelEntryAdapter(VehicleRecord vehicle, ArrayList entries, FuelEntryListener listener) {
        this.entries = entries;
        this.vehicle = vehicle;
        this.listener = listener;
    }

    @Override
    public FuelExpense getItem(int position) {
        return (FuelExpense) entries.get(position);
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppNavigator.getInstance().getActivity())
                    .inflate(R.layout.fuel_expense_list_cell, parent, false);
        }

        TextView quantity = convertView.findViewById(R.id.fuel_history_quantity);
        TextView cost = convertView.findViewById(R.id.fuel_history_cost);

        final FuelExpense expense = getItem(position);

        ((TextView) convertView.findViewById(R.id.fuel_history_station_name)).setText(expense.getFuelStationName());
        ((TextView) convertView.findViewById(R.id.fuel_history_date)).setText(
                AppUtils.formatTimestamp(expense.getTransactionDate(), false, null));

        String currencySymbol;
        // Three codes map to a symbol; any other price unit is printed as it stands.
        switch (expense.getPriceUnit()) {
            case "GBP":
                currencySymbol = "£";
                break;
            case "INR":
                currencySymbol = "Rs";
                break;
            case "USD":
                currencySymbol = "$";
                break;
            default:
                currencySymbol = expense.getPriceUnit();
                break;
        }

        // Total is unit price times amount filled, rounded to two places half-even: 1.5 × 10.25 =
        // 15.375 shows as "15.38" because the digit before the 5 is odd.
        cost.setText(currencySymbol + " " + BigDecimal.valueOf(expense.getUnitPrice() * expense.getFuelFilled())
                .setScale(2, RoundingMode.HALF_EVEN).toPlainString());

        // Built as "<amount> <unit> of <type>", with "gasoline" used when the fuel type is blank.
        String unitQuantity = expense.getFuelFilled() + " " + expense.getFuelUnit();

        if (!AppUtils.isBlankString(expense.getFuelType())) {
            unitQuantity += " of " + expense.getFuelType();
        } else {
            unitQuantity += " of gasoline";
        }

        quantity.setText(unitQuantity);

        // A fresh listener on each bind replaces the one left from the view's previous row, and
        // the captured expense ties the tap to this row's entry.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; without it, taps do nothing.
                if (listener != null) {
                    listener.onEntryClick(vehicle, expense);
                }
            }
        });

        return convertView;
    }

    interface FuelEntryListener {
        void onEntryClick(VehicleRecord vehicle, FuelExpense expense);
    }
}
