/*
 * Supplies the rows of a vehicle selection list from PairedVehicle objects. setVehicles copies the
 * given list and places the optional selected vehicle at index 0, and notifyDataSetChanged then
 * makes the list call getView. getView reuses or inflates a row and styles it in two ways. The
 * selected vehicle gets a banner and a red unpair button that depends on a setting; other vehicles
 * get a paired or not-paired status, a pair button and a distance. Distance units are read from
 * the "distance" setting each time a row is bound.
 */
package com.evvivan.smartfleet.ui.fragments.pair;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.pojo.PairedVehicle;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VehicleSelectionAdapter extends BaseAdapter
{

    /**
     * Raw list of PairedVehicle; null means no rows, and getCount then returns 0.
     */
    private List vehicles;

    private String formatDistance(double distanceInMeters)
    {
        // Any value other than "KM" (any case) falls back to miles, and "MILES" is the default.
        // For example, 2500 m gives "2.5 km", or about "1.55 mi"; the pattern prints at most two
        // decimals.
        String pref = AppSettings.getInstance().getString("distance", "MILES");
        if ("KM".equalsIgnoreCase(pref)) {
            return new DecimalFormat("##.## km").format(0.001 * distanceInMeters);
        } else {
            return new DecimalFormat("##.## mi").format(0.000621371 * distanceInMeters);
        }
    }

    @Override
    public PairedVehicle getItem(int position)
    {
        // The cast relies on setVehicles only ever storing PairedVehicle objects.
        return (PairedVehicle) vehicles.get(position);
    }

    /**
     * Sets/resets the list of vehicles.
     *
     * @param paired The list of vehicles.
     */
    void setVehicles(List paired, PairedVehicle pVehicle)
    {
        if (paired != null) {
            // The list is copied, so the removals and inserts below leave the caller's list
            // unchanged.
            vehicles = new ArrayList(paired);
        } else {
            vehicles = null;
        }

        // Only index 0 is checked for a selected entry. [S, A, B] with pVehicle P becomes [P, A,
        // B]; with null it becomes [A, B]; a null list with P becomes [P].
        if (pVehicle != null) {
            if (vehicles != null) {
                if (!vehicles.isEmpty() && ((PairedVehicle) vehicles.get(0)).isSelected()) {
                    vehicles.remove(0);
                }

                vehicles.add(0, pVehicle);
            } else {
                vehicles = new ArrayList();
                vehicles.add(pVehicle);
            }
        } else if (vehicles != null) {
            if (!vehicles.isEmpty() && ((PairedVehicle) vehicles.get(0)).isSelected()) {
                vehicles.remove(0);
            }
        }

        // Tells the list to rebind its visible rows with the new contents.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return vehicles == null ? 0 : vehicles.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        PairedVehicle v = (PairedVehicle) vehicles.get(position);

        View row;

        if (convertView != null) {
            row = convertView;
        } else {
            // Inflated with the navigator's current activity rather than the parent's context.
            row = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity())
                    .inflate(R.layout.vehicle_selection_list_view, parent, false);
        }

        ImageView banner = row.findViewById(R.id.vehicle_selection_banner);
        ImageView vehicleIcon = row.findViewById(R.id.vehicle_selection_icon);
        TextView pairStatus = row.findViewById(R.id.vehicle_selection_pair_status);
        TextView pairVehicle = row.findViewById(R.id.vehicle_selection_pair_button);
        // The position is stored as the button's tag so that code handling the row can tell which
        // vehicle it belongs to.
        pairVehicle.setTag(position);
        pairVehicle.setClickable(false);
        TextView vehicleName = row.findViewById(R.id.vehicle_selection_name);
        TextView licenseNumber = row.findViewById(R.id.vehicle_selection_license_number);
        TextView distance = row.findViewById(R.id.vehicle_selection_distance);

        if (v.vehicleName != null && !v.vehicleName.isEmpty()) {
            vehicleName.setText(v.vehicleName);
        } else {
            vehicleName.setText(" -- ");
        }

        // Categories other than 1 to 3 leave the icon image as it is in the row view.
        switch (AppUtils.getVehicleTypeCategory(v.vehicleType)) {
            case 1:
                vehicleIcon.setImageResource(R.drawable.vehicle_sel_car_icon);
                break;
            case 2:
                vehicleIcon.setImageResource(R.drawable.vehicle_sel_truck_icon);
                break;
            case 3:
                vehicleIcon.setImageResource(R.drawable.vehicle_sel_bus_icon);
                break;
        }

        if (v.licensePlateNum != null && !v.licensePlateNum.isEmpty()) {
            licenseNumber.setText(v.licensePlateNum);
        } else {
            licenseNumber.setText(" -- ");
        }


        GradientDrawable bg = (GradientDrawable) pairVehicle.getBackground();
        // mutate gives this button its own drawable state, so the color set below does not change
        // other buttons that share the same background resource.
        bg.mutate();

        if (v.isSelected()) {
            banner.setVisibility(View.VISIBLE);
            distance.setVisibility(View.GONE);
            vehicleIcon.setBackground(UiUtils.getTintedDrawable(R.drawable.vehicle_sel_car_bg_blue, R.color.color_accent));

            pairStatus.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
            pairStatus.setText(R.string.vehicle_pair_paired_msg);
            pairStatus.setTextColor(ContextCompat.getColor(row.getContext(), R.color.color_accent_dark));

            pairVehicle.setText(R.string.vehicle_list_btn_unpair);
            bg.setColor(Color.parseColor("#EC5F5C"));

            // The unpair button shows only when VEHICLE_PAIRING_ENABLE_UNPAIR is on; INVISIBLE
            // keeps its space in the layout.
            if (AppSettings.getInstance().getBoolean("VEHICLE_PAIRING_ENABLE_UNPAIR", false)) {
                pairVehicle.setVisibility(View.VISIBLE);
            } else {
                pairVehicle.setVisibility(View.INVISIBLE);
            }
        } else {
            banner.setVisibility(View.GONE);
            bg.setColor(ContextCompat.getColor(row.getContext(), R.color.color_accent));

            pairStatus.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
            distance.setVisibility(View.VISIBLE);

            pairVehicle.setText(R.string.vehicle_list_btn_pair);
            pairVehicle.setVisibility(View.VISIBLE);

            if (v.paired) {
                vehicleIcon.setBackgroundResource(R.drawable.vehicle_sel_car_bg_gray);
                pairStatus.setText(R.string.vehicle_list_paired_msg);
                pairStatus.setTextColor(ContextCompat.getColor(row.getContext(), R.color.vehicle_selection_paired_color));

            } else {
                vehicleIcon.setBackgroundResource(R.drawable.vehicle_sel_car_bg_green);
                pairStatus.setText(R.string.vehicle_list_not_paired_msg);
                pairStatus.setTextColor(ContextCompat.getColor(row.getContext(), R.color.vehicle_selection_not_paired_color));
            }

            // A negative distance is shown as "--"; zero or more is formatted in the chosen unit.
            if (v.distance >= 0) {
                distance.setText(formatDistance(v.distance));
            } else {
                distance.setText("--");
            }
        }

        return row;
    }
}
