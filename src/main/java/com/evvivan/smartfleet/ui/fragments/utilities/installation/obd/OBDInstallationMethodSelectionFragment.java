/*
 * Offers two ways to continue an OBD installation, routing both buttons through one click
 * listener. The fetch button opens ObdInstallPluginFragment. The manual-entry button logs an
 * analytics event and opens ObdInstallInfoFragment. Both steps receive this fragment's arguments.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.BaseApplication;
import app.AppNavigator;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AnalyticsUtils;

public class OBDInstallationMethodSelectionFragment extends FleetBaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_installation_method_selection, container, false);
        rootView.findViewById(R.id.install_obd_fetch_bt).setOnClickListener(this);
        rootView.findViewById(R.id.install_obd_enter_manual).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void initViews() {

    }

    @Override
    public String getFragmentTag() {
        return "OBDInstallationMethodSelectionFragment";
    }

    @Override
    public String getSectionName() {
        return "Installation";
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in onCreateView reach this listener; any other view id
        // is ignored.
        if (v.getId() == R.id.install_obd_fetch_bt) {
            ObdInstallPluginFragment f = new ObdInstallPluginFragment();
            // Forwards the same arguments Bundle, so the next step sees the data this screen was
            // opened with.
            f.setArguments(getArguments());
            AppNavigator.getInstance().navigateTo(f);
        } else if (v.getId() == R.id.install_obd_enter_manual) {
            // Analytics event
            AnalyticsUtils.getInstance().trackEvent("OBD_INSTALLATION_SKIP_VEHICLE");
            // The event is tracked before navigating, and only on the manual path.
            ObdInstallInfoFragment f = new ObdInstallInfoFragment();
            f.setArguments(getArguments());
            AppNavigator.getInstance().navigateTo(f);
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.obd_installation_title);
    }
}
