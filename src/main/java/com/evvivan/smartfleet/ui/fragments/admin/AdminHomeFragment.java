/*
 * Builds the admin home grid as a list of navigation tiles, each opening a list fragment. A tile
 * is added only when its *_VIEW setting is true, and both default to false when unset. The assets,
 * drivers and vehicles tiles are also gated by the subscribed base package. Tiles go in a fixed
 * order: assets, drivers, groups, users, vehicles. The screen uses two columns and turns off the
 * base class's panic and permission features. For example, with the assets package and all five
 * flags true, the grid shows assets, groups and users.
 */
package com.evvivan.smartfleet.ui.fragments.admin;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.admin.assets.AssetsListFragment;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.DriverListFragment;
import com.evvivan.smartfleet.ui.fragments.admin.groups.GroupListFragment;
import com.evvivan.smartfleet.ui.fragments.admin.users.UserListFragment;
import com.evvivan.smartfleet.ui.fragments.admin.vehicles.VehicleListFragment;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import app.home.HomeItemAdapter;

import java.util.ArrayList;

public class AdminHomeFragment extends HomeFragment {
    @Override
    public void initViews() {
        ArrayList<NavItem> navItems = new ArrayList<>();

        // Assets is hidden for the standalone Surfsight package even when ASSETS_VIEW is true.
        if (AppVariant.fromValue(AppSettings.getInstance().getString(
                "subscribedBasePackage", null))
                != AppVariant.EVVIVAN_SURFSIGHT_STANDALONE) {
            if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false)) {
                navItems.add(new NavItem(R.string.assets, R.drawable.admin_ic_assets, R.drawable.admin_ic_asset_bg,
                        null, AssetsListFragment.class));
            }
        }

        // The drivers and vehicles tiles use the same package check. Both are hidden under the
        // assets-only package.
        if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage",
                null)) != AppVariant.EVVIVAN_ASSETS) {
            if (AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
                navItems.add(new NavItem(R.string.drivers, R.drawable.admin_ic_drivers, R.drawable.admin_ic_driver_bg,
                        null, DriverListFragment.class));
            }
        }
        // Groups and users depend only on their flags, whatever the package.
        if (AppSettings.getInstance().getBoolean("GROUPS_VIEW", false)) {
            navItems.add(new NavItem(R.string.admin_groups_title, R.drawable.admin_ic_groups,
                    R.drawable.admin_ic_groups_bg, null, GroupListFragment.class));
        }
        if (AppSettings.getInstance().getBoolean("USERS_VIEW", false)) {
            navItems.add(new NavItem(R.string.admin_users_title, R.drawable.admin_ic_users, R.drawable.admin_ic_user_bg,
                    null, UserListFragment.class));
        }
        if (AppVariant.fromValue(AppSettings.getInstance().getString("subscribedBasePackage",
                null)) != AppVariant.EVVIVAN_ASSETS) {
            if (AppSettings.getInstance().getBoolean("VEHICLES_VIEW", false)) {
                navItems.add(new NavItem(R.string.vehicles, R.drawable.admin_ic_vehicles, R.drawable.utils_ic_fif_bg,
                        null, VehicleListFragment.class));
            }
        }
        // Hands the built list to the adapter. With no flag set the list is empty, and
        // AdminViewUtils.hasAdminFeatures returns false in exactly that case.
        adapter.setItems(navItems);
    }

    @Override
    public String getFragmentTag() {
        // Uses the simple class name as the fragment tag, so it follows any rename of the class.
        return AdminHomeFragment.class.getSimpleName();
    }

    @Override
    public String getScreenName() {
        return "Admin";
    }

    @Override
    protected boolean isPanicEnabled() {
        return false;
    }

    @Override
    protected boolean isPermissionEnabled() {
        return false;
    }

    @Override
    protected HomeItemAdapter createAdapter() {
        return new HomeItemAdapter(null, false);
    }

    @Override
    protected int getColumnCount() {
        // Tiles are laid out two per row.
        return 2;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.admin_title);
    }
}
