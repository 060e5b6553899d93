/*
 * Builds the maintenance menu for the shared HomeFragment screen, with search and filtering turned
 * off. loadMenuItems adds the add-entry and history items only when SERVICE_ENTRY and each item's
 * own flag are on. It then hands the resulting list, possibly empty, to menuAdapter.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceHistoryFragment;
import com.evvivan.smartfleet.utility.pojo.ServiceMenuItem;

import f6.MenuItem;

import java.util.ArrayList;

import k7.FeatureFlags;

/**
 * Fragment to display the list of maintenance menu items.
 */
public class MaintenanceFragment extends HomeFragment
{
    @Override
    protected boolean isSearchEnabled()
    {
        return false;
    }

    @Override
    protected boolean isFilterEnabled()
    {
        return false;
    }

    /**
     * Filtering is off, but this still returns a new MenuItem built from null and false rather
     * than returning null.
     */
    @Override
    protected MenuItem createEmptyFilter()
    {
        return new MenuItem(null, false);
    }

    @Override
    protected int getLayoutType()
    {
        return 2;
    }

    @Override
    protected String getTitle()
    {
        return getString(R.string.se_title);
    }

    @Override
    public void loadMenuItems()
    {
        // The list is filled from at most two feature-flag checks, so it holds zero, one or two
        // items.
        ArrayList<ServiceMenuItem> sItems = new ArrayList<>();

        // Every flag lookup defaults to false, so an unknown flag hides its item. When
        // SERVICE_ENTRY is off, neither child flag is read and the list stays empty.
        if (FeatureFlags.getInstance().isEnabled("SERVICE_ENTRY", false)) {
            if (FeatureFlags.getInstance().isEnabled("SERVICE_ENTRY_ADD", false)) {
                sItems.add(new ServiceMenuItem(R.string.se_add_entry, R.drawable.maintenance_ic_add_entry,
                        R.drawable.maintenance_add_entry_bg,
                        null, MaintenanceVehicleSelectFragment.class));
            }

            if (FeatureFlags.getInstance().isEnabled("SERVICE_ENTRY_VIEW", false)) {
                sItems.add(new ServiceMenuItem(R.string.se_history, R.drawable.maintenance_ic_history,
                        R.drawable.maintenance_history_bg,
                        null, ServiceHistoryFragment.class));
            }

        }

        // setItems is called even with an empty list, so all flags off yields an empty menu.
        menuAdapter.setItems(sItems);
    }

    @Override
    public String getTagName()
    {
        return "MaintenanceFragment";
    }

    @Override
    public String getScreenName()
    {
        return "Maintenance";
    }
}
