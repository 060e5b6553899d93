/*
 * Shows the OBD plug-in instructions. When the continue button is tapped, it opens
 * ObdInstallIgnitionFragment and hands on the installation arguments this screen received, with
 * nothing added.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.installation.obd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

public class ObdInstallPluginFragment extends FleetBaseFragment implements View.OnClickListener {

    @Override
    public String getScreenName() {
        return "ObdInstallPluginFragment";
    }

    @Override
    public String getModuleName() {
        return "Installation";
    }

    @Override
    protected String getToolbarTitle() {
        return BaseApplication.getAppContext().getString(R.string.obd_installation_title);
    }

    public void refresh() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_installation_obd_plugin, container, false);

        View continueBtn = layout.findViewById(R.id.install_obd_plugin_continue);
        continueBtn.setOnClickListener(this);

        return layout;
    }

    @Override
    public void onClick(final View v) {
        // The fragment itself is the click listener, so this id check selects the continue button;
        // clicks on any other view do nothing.
        if (v.getId() == R.id.install_obd_plugin_continue) {
            ObdInstallIgnitionFragment fragment = new ObdInstallIgnitionFragment();
            // The received arguments are passed on so that later steps, such as the pair screen's
            // INSTALLATION_SERIAL_NUM lookup, can still read them.
            fragment.setArguments(getArguments());
            AppNavigator.getInstance().showFragment(fragment);
        }
    }
}
