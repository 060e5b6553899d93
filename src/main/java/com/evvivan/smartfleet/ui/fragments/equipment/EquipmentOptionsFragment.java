/*
 * Menu screen for the equipment feature with help, main-menu and scanner options, each handled in
 * onClick by view id. Help pushes ContactUsFragment preset to the equipment-tracking topic. Main
 * menu asks AppNavigator to show the main menu, and scanner pushes EquipmentScanFragment. The
 * scanner row is visible only to ADMIN and WEB_ADMIN users.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.settings.ContactUsFragment;
import com.evvivan.smartfleet.utility.ContactUsTopic;
import com.evvivan.smartfleet.utility.UserType;

public class EquipmentOptionsFragment extends FleetBaseFragment implements View.OnClickListener {

    @Override
    public void initViews() {

    }

    @Override
    public String getTrackingName() {
        return null;
    }

    @Override
    public String getCategoryName() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; a click from any other view does nothing.
        if (v.getId() == R.id.eq_option_help) {
            ContactUsFragment fragment = new ContactUsFragment();
            Bundle args = new Bundle();
            // The topic is passed as the enum ordinal, so the receiving side has to map it back
            // with the same ContactUsTopic order; reordering that enum changes which topic is
            // selected.
            args.putInt("CONTACT_US_SELECTED_TOPIC", ContactUsTopic.EQUIPMENT_TRACKING.ordinal());
            fragment.setArguments(args);

            AppNavigator.getInstance().addFragment(fragment);
        } else if (v.getId() == R.id.eq_option_main_menu) {
            AppNavigator.getInstance().showMainMenu();
        } else if (v.getId() == R.id.eq_option_scanner) {
            EquipmentScanFragment fragment = new EquipmentScanFragment();
            AppNavigator.getInstance().addFragment(fragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eq_options, container, false);

        view.findViewById(R.id.eq_option_help).setOnClickListener(this);
        view.findViewById(R.id.eq_option_main_menu).setOnClickListener(this);
        view.findViewById(R.id.eq_option_scanner).setOnClickListener(this);

        // Only show scanner option for admins
        if(UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
            // The click listener is attached for every role, but the row is hidden for roles other
            // than ADMIN and WEB_ADMIN.
            view.findViewById(R.id.eq_option_scanner).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.eq_option_scanner).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.et_menu_navigation_title);
    }
}
