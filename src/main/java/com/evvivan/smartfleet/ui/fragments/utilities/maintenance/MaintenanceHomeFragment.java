/*
 * Builds the maintenance home grid, two columns of tiles, from the server's AppSettings flags each
 * time initViews runs. The service entry and appointment tiles each need their module flag plus
 * the matching add/create or view flag, while the reminder tile needs only its own flag. Tiles
 * that start a flow open VehicleSearchFragment with the flow's id in SERVICE_FLOW_TYPE, and
 * history tiles name their fragment class directly.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import android.os.Bundle;

import app.AppNavigator;
import app.home.HomeItemAdapter;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ServiceAppointmentHistoryFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceHistoryFragment;
import com.evvivan.smartfleet.ui.fragments.vehicleselection.VehicleSearchFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import java.util.ArrayList;

/**
 * Fragment to display the list of maintenance menu items.
 */
public class MaintenanceHomeFragment extends HomeFragment
{
    /**
     * The flow VehicleSearchFragment runs after a vehicle is picked (its SERVICE_FLOW_TYPE argument).
     * 0 is no flow: a missing argument reads as 0.
     */
    public enum ServiceFlowType
    {
        /**
         * These ids travel in the Bundle to VehicleSearchFragment, so they must stay distinct and
         * non-zero, and renumbering one means the picker's reading of SERVICE_FLOW_TYPE must
         * change with it.
         */
        SERVICE_ENTRY(1), SERVICE_REMINDER(2), SERVICE_APPOINTMENT(3);

        private final int id;

        ServiceFlowType(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public MaintenanceHomeFragment()
    {
    }

    @Override
    protected boolean isPermissionEnabled()
    {
        return false;
    }

    @Override
    protected boolean isPanicEnabled()
    {
        return false;
    }

    @Override
    protected HomeItemAdapter createAdapter()
    {
        return new HomeItemAdapter(null, false);
    }

    @Override
    protected int getColumnCount()
    {
        return 2;
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.se_title);
    }

    @Override
    public void initViews()
    {
        // Tiles appear in the order they are added: add entry, entry history, reminder, schedule
        // appointment, then appointment history. With every flag off the list stays empty.
        ArrayList<NavItem> sItems = new ArrayList<>();

        // The module flag gates both entry tiles, so with SERVICE_ENTRY false and
        // SERVICE_ENTRY_ADD true there is still no add tile.
        if (AppSettings.getInstance().getBoolean("SERVICE_ENTRY", false)) {
            if (AppSettings.getInstance().getBoolean("SERVICE_ENTRY_ADD", false)) {
                sItems.add(new NavItem(R.string.se_add_entry, R.drawable.maintenance_ic_add_entry,
                        R.drawable.maintenance_add_entry_bg,
                        null, vehicleSearch(ServiceFlowType.SERVICE_ENTRY)));
            }

            if (AppSettings.getInstance().getBoolean("SERVICE_ENTRY_VIEW", false)) {
                sItems.add(new NavItem(R.string.se_history, R.drawable.maintenance_ic_history,
                        R.drawable.maintenance_history_bg,
                        null, ServiceHistoryFragment.class));
            }

        }

        // Not nested under SERVICE_ENTRY, so the reminder tile shows even when the entry module is
        // off.
        if (AppSettings.getInstance().getBoolean("SCHEDULE_MAINTENANCE_ADD", false)) {
            sItems.add(new NavItem(R.string.se_service_reminder, R.drawable.maintenance_ic_add_entry,
                    R.drawable.maintenance_add_entry_bg,
                    null, vehicleSearch(ServiceFlowType.SERVICE_REMINDER)));
        }

        // Appointments follow the same rule under the SERVICE_APPOINTMENT flag.
        if (AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT", false)) {
            if (AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT_CREATE", false)) {
                sItems.add(new NavItem(R.string.schedule_service_title, R.drawable.maintenance_ic_add_entry,
                        R.drawable.maintenance_add_entry_bg,
                        null, vehicleSearch(ServiceFlowType.SERVICE_APPOINTMENT)));
            }

            if (AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT_VIEW", false)) {
                sItems.add(new NavItem(R.string.service_appointments_title, R.drawable.maintenance_ic_history,
                        R.drawable.maintenance_history_bg,
                        null, ServiceAppointmentHistoryFragment.class));
            }
        }

        // The list is handed over once, after every check, so the grid gets the finished set,
        // which may be empty.
        adapter.setItems(sItems);
    }

    /**
     * Opens the vehicle picker, which goes on to the given flow's first screen.
     */
    private static Runnable vehicleSearch(final ServiceFlowType flowType)
    {
        // The Runnable runs on each tap, so every visit gets a new Bundle and a new picker
        // fragment. flowType is captured when the tile is built.
        return new Runnable()
        {
            @Override
            public void run()
            {
                Bundle args = new Bundle();
                args.putInt("SERVICE_FLOW_TYPE", flowType.getId());
                VehicleSearchFragment fragment = new VehicleSearchFragment();
                fragment.setArguments(args);
                AppNavigator.getInstance().navigateTo(fragment);
            }
        };
    }

    @Override
    public String getFragmentTag()
    {
        // The tag is a fixed string, the same for every instance of this screen.
        return "MaintenanceHomeFragment";
    }

    @Override
    public String getScreenName()
    {
        return "Maintenance";
    }
}
