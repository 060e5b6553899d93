/*
 * Shows the page confirming a submitted lead. It reads the VEHICLE_COUNT argument and shows it in
 * a message along with a reward of ten per vehicle. onCreate normalises the count, onCreateView
 * renders it, and onClick either returns home or starts another lead.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.leads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.math.BigInteger;

public class LeadConfirmFragment extends FleetBaseFragment implements View.OnClickListener {

	/**
	 * Per-vehicle multiplier used to compute the amount shown in onCreateView.
	 */
	private static final long REWARD_IN_$$ = 10;
	private String vehicleCount;

	@Override
	public void initViews() {
	}

	@Override
	public String getScreenName() {

		return "LeadConfirmFragment";
	}

	@Override
	public String getAnalyticsCategory() {

		return "SubmitLead";
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.done) {
			AppNavigator.getInstance().goHome();
		}
		else if (v.getId() == R.id.submit_more) {
			// When the SUBMIT_LEAD setting is true, this returns home and pushes a fresh details
			// form; otherwise it goes back one screen.
			if (AppSettings.getInstance().getBoolean("SUBMIT_LEAD", false)) {
				AppNavigator.getInstance().goHome();
				AppNavigator.getInstance().navigateTo(new LeadDetailsFragment());
			}
			else {
				AppNavigator.getInstance().goBack();
			}

		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument is read only when no count is held yet, so a value already present is not
		// overwritten.
		if (vehicleCount == null) {
			vehicleCount = getArguments().getString("VEHICLE_COUNT");
		}
		if (vehicleCount != null) {
			// Strips leading zeros but keeps the last digit, because the lookahead stops before
			// the end: "007" becomes "7" and "000" becomes "0".
			vehicleCount = vehicleCount.replaceFirst("^0+(?!$)", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.submit_lead_done_page, container, false);

		String message = String.format(getResources().getString(R.string.submit_lead_done_page_message), vehicleCount);
		rootView.findViewById(R.id.done)
				.setOnClickListener(this);
		rootView.findViewById(R.id.submit_more)
				.setOnClickListener(this);

		TextView messageView = rootView.findViewById(R.id.message);
		messageView.setText(message);

		String amount;
		if (!AppUtils.isBlankString(vehicleCount)) {
			// BigInteger handles counts of any length: "7" times 10 gives "70", shown as "$70!". A
			// blank or null count shows "$0!".
			amount = new BigInteger(vehicleCount).multiply(BigInteger.valueOf(REWARD_IN_$$)).toString();
		}
		else {
			amount = "0";
		}

		TextView amountView = rootView.findViewById(R.id.amount);
		amountView.setText("$" + amount + "!");
		return rootView;
	}

	@Override
	protected String getScreenTitle() {

		return BaseApplication.getAppContext().getString(R.string.utility_submit_a_lead);
	}

}
