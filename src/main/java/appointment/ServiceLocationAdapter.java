/*
 * Single-choice list adapter for service locations. Each row shows the name, the address and a
 * distance converted from meters to miles or kilometres. The selected row is found by location id,
 * so an equal-id object from a fresh list still shows as selected. Checking and the selected state
 * on the three text views move together. The inflated row root must be a CheckableRelativeLayout
 * for the cast in getView.
 */
package appointment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetFirestoneServiceLocationsCommTask.ServiceLocation;
import com.evvivan.smartfleet.ui.widget.CheckableRelativeLayout;
import com.evvivan.smartfleet.utility.AppSettings;

import app.AppNavigator;
import app.BaseApplication;

import java.text.DecimalFormat;
import java.util.List;

public class ServiceLocationAdapter extends BaseAdapter
{

    /**
     * Keeps at most one decimal and drops a trailing zero.
     */
    private final DecimalFormat distanceFormat = new DecimalFormat("#.#");
    /**
     * Read once at construction, with MILES as the default; a later settings change applies only
     * to a new adapter.
     */
    private final String distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
    private List<ServiceLocation> locations;
    private ServiceLocation selectedLocation;

    @Override
    public ServiceLocation getItem(int position)
    {
        return locations.get(position);
    }

    public ServiceLocation getSelectedLocation()
    {
        return selectedLocation;
    }

    public void setLocations(List<ServiceLocation> locations)
    {
        this.locations = locations;
        notifyDataSetChanged();
    }

    public void setSelectedLocation(ServiceLocation selectedLocation)
    {
        this.selectedLocation = selectedLocation;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return locations == null ? 0 : locations.size();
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
            convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.ss_service_location_item, parent, false);
        TextView name = (TextView) convertView.findViewById(R.id.ss_loc_name);
        TextView address = (TextView) convertView.findViewById(R.id.ss_loc_address);
        TextView distanceAway = (TextView) convertView.findViewById(R.id.ss_loc_distance_away);

        ServiceLocation location = getItem(position);
        name.setText(location.getLocationName());
        address.setText(location.getAddress());
        // The selected location's id must be non-null, since equals is called on it.
        if (selectedLocation != null && selectedLocation.getLocationId().equals(location.getLocationId()))
        {
            ((CheckableRelativeLayout) convertView).setChecked(true);
            name.setSelected(true);
            address.setSelected(true);
            distanceAway.setSelected(true);
        }
        else
        {
            ((CheckableRelativeLayout) convertView).setChecked(false);
            name.setSelected(false);
            address.setSelected(false);
            distanceAway.setSelected(false);
        }
        // distance is given in meters
        String distance, unit;
        // Any value other than MILES, in any letter case, falls through to kilometres.
        if ("MILES".equalsIgnoreCase(distanceUnit))
        {
            // intValue drops fractional meters first; 1609 m gives 0.9998, which formats as "1".
            distance = distanceFormat.format(location.getDistance().intValue() * 0.000621371);
            unit = "mi";
        }
        else
        {
            // 1609 m times 0.001 gives 1.609, which formats as "1.6".
            distance = distanceFormat.format(location.getDistance().intValue() * 0.001);
            unit = "km";
        }
        // The format string receives the number and unit joined by a space, such as "1 mi".
        distanceAway.setText(String.format(BaseApplication.getAppContext().getString(R.string.lm_info_distance_away_from_addr), distance + " " + unit));
        return convertView;
    }

}
