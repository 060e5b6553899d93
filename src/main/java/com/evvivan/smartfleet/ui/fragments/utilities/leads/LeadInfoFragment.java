/*
 * Inflates a fixed info page, sets its text and button label from string resources in code, and
 * registers the fragment itself as the button's listener.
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

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

/**
 * How the submit-a-lead program works (a reward per vehicle of a referred fleet); Continue opens
 * the lead form.
 */
public class LeadInfoFragment extends FleetBaseFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.submit_lead_info_page, container, false);
		TextView textView = rootView.findViewById(R.id.submit_lead_info_text);
		// The text is set in code, so the layout's own text, if any, is replaced.
		textView.setText(R.string.submit_lead_info);
		Button continueButton = rootView.findViewById(R.id.submit_lead_continue);
		continueButton.setText(R.string.submit_lead_continue);
		continueButton.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Only the continue button navigates. Any other view that reaches this listener is
		// ignored.
		if (v.getId() == R.id.submit_lead_continue) {
			// A new form fragment is built on every tap, so it always starts empty.
			AppNavigator.getInstance().navigateTo(new LeadDetailsFragment());
		}
	}

	@Override
	public String getScreenName() {
		return "LeadInfoFragment";
	}

	@Override
	protected String getScreenTitle() {
		// Uses the same title resource as the terms screen, so both pages of the flow show the
		// same title.
		return BaseApplication.getAppContext().getString(R.string.utility_submit_a_lead);
	}
}
