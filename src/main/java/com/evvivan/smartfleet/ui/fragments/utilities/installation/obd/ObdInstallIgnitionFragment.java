/*
 * Single instruction step whose continue button opens ObdInstallPairFragment, passing along the
 * arguments this fragment received.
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

public class ObdInstallIgnitionFragment extends FleetBaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_installation_obd_ignition, container, false);
        // The continue button is the only view wired to onClick.
        rootView.findViewById(R.id.install_obd_ignition_continue).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void initViews() {
    }

    @Override
    public String getFragmentTag() {
        return "ObdInstallIgnitionFragment";
    }

    @Override
    public String getSectionName() {
        return "Installation";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.install_obd_ignition_continue) {
            ObdInstallPairFragment f = new ObdInstallPairFragment();
            // Hands the same arguments Bundle to the pairing step, so data carried through earlier
            // installation screens stays available there.
            f.setArguments(getArguments());
            AppNavigator.getInstance().navigateTo(f);
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.obd_installation_title);
    }
}
