/*
 * Shows the terms text with an Accept button. Accepting stores a preference flag and then swaps
 * this page for the info screen.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.leads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

/**
 * The submit-a-lead terms, shown until the user accepts them once; accepting goes on to the
 * program's info screen.
 */
public class LeadStartFragment extends FleetBaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.submit_lead_start_page, container, false);
		TextView textView = rootView.findViewById(R.id.submit_lead_terms_text);
		textView.setText(R.string.submit_lead_terms);
		Button acceptButton = rootView.findViewById(R.id.submit_lead_accept);
		acceptButton.setText(R.string.submit_lead_accept);
		// The fragment itself handles the click, filtered by view id in onClick.
		acceptButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.submit_lead_accept) {
			// Stores false under the key that governs whether the terms show again. It is written
			// before any navigation, so the acceptance is kept even if navigation then fails.
			AppPreferences.getInstance().setBoolean("APP_SUBMIT_LEAD_SHOW_EULA", false);
			// goBack comes before navigateTo so that the info screen takes this page's place
			// instead of opening on top of it.
			AppNavigator.getInstance().goBack();
			AppNavigator.getInstance().navigateTo(new LeadInfoFragment());
		}
	}

	@Override
	public String getScreenName() {
		return "LeadStartFragment";
	}

	@Override
	protected String getScreenTitle() {
		// The title resource is shared with LeadInfoFragment.
		return BaseApplication.getAppContext().getString(R.string.utility_submit_a_lead);
	}
}
