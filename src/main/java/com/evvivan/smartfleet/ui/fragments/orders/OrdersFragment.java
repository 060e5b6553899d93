/*
 * Builds the orders home screen as a two-column tile grid on top of HomeFragment, and chooses its
 * tiles from feature switches in AppSettings. The device, cable and replacement tiles run a
 * Runnable that opens DeviceSelectionFragment with a REQUEST_TYPE argument. The package and
 * history tiles name a fragment class instead.
 */
package com.evvivan.smartfleet.ui.fragments.orders;

import android.os.Bundle;

import app.AppNavigator;
import app.BaseApplication;
import app.home.HomeItemAdapter;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.orders.history.OrderHistoryFragment;
import com.evvivan.smartfleet.ui.fragments.orders.packages.OrderPackageFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import java.util.ArrayList;
import java.util.List;

public class OrdersFragment extends HomeFragment {

    /**
     * This is the cable tile's action. DeviceSelectionFragment gets REQUEST_TYPE 2 here, 0 from
     * the new-device tile and 1 from the replacement tile.
     */
    private Runnable createCableRequest() {
        return new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt("REQUEST_TYPE", 2);
                DeviceSelectionFragment frag = new DeviceSelectionFragment();
                frag.setArguments(args);
                AppNavigator.getInstance().showFragment(frag);
            }
        };
    }

    /**
     * Each run builds a new Bundle and a new DeviceSelectionFragment, so a tap never reuses an
     * earlier instance.
     */
    private Runnable createDeviceRequest() {
        return new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt("REQUEST_TYPE", 0);
                DeviceSelectionFragment frag = new DeviceSelectionFragment();
                frag.setArguments(args);
                AppNavigator.getInstance().showFragment(frag);
            }
        };
    }

    private Runnable createReplacementRequest() {
        return new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt("REQUEST_TYPE", 1);
                DeviceSelectionFragment frag = new DeviceSelectionFragment();
                frag.setArguments(args);
                AppNavigator.getInstance().showFragment(frag);
            }
        };
    }

    @Override
    protected HomeItemAdapter createAdapter() {
        return new HomeItemAdapter(null, false);
    }

    @Override
    public void initViews() {
        // Each switch defaults to false when unset, so with none set only the history tile is
        // shown. The order of the adds sets the tile order: device and cable together, then
        // packages, then replacement, with history always last.
        ArrayList<NavItem> items = new ArrayList<>();

        // One switch controls two tiles, so device and cable requests always appear or disappear
        // together.
        if(AppSettings.getInstance().getBoolean("REQUEST_NEW_DEVICES", false)) {
            items.add(new NavItem(R.string.orders_request_device_title, R.drawable.order_device,
                R.drawable.orders_ic_device_bg, null, createDeviceRequest()));
            items.add(new NavItem(R.string.orders_request_cable_title, R.drawable.order_cables,
                R.drawable.order_cables_bg, null, createCableRequest()));
        }

        if(AppSettings.getInstance().getBoolean("ADD_ON_LICENSES", false)) {
            items.add(new NavItem(R.string.orders_request_package_title, R.drawable.order_services,
                R.drawable.orders_ic_package_bg, null, OrderPackageFragment.class));
        }

        if(AppSettings.getInstance().getBoolean("RMA_REQUEST", false)) {
            items.add(new NavItem(R.string.orders_replace_device_title, R.drawable.order_replacement,
                R.drawable.orders_ic_replace_bg, null, createReplacementRequest()));
        }

        items.add(new NavItem(R.string.orders_history_title, R.drawable.order_history,
            R.drawable.orders_ic_history_bg, null, OrderHistoryFragment.class));

        // Hands the built list to the adapter inherited from HomeFragment, which this class
        // creates in createAdapter.
        adapter.setItems(items);
    }

    @Override
    protected int getColumnCount() {
        return 2;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.home_item_title_orders);
    }

    @Override
    public String getFragmentTag() {
        return "OrdersFragment";
    }

    @Override
    public String getCategoryName() {
        return "BuyMore";
    }

    @Override
    protected boolean isPermissionEnabled() {
        return false;
    }

    @Override
    protected boolean isPanicEnabled() {
        return false;
    }

}
