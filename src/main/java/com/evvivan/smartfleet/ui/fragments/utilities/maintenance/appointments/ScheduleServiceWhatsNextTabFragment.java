/*
 * Fills one page of the what's-next sheet with three parts: a message with the contact name
 * inserted, a service-centre phone number that dials when tapped, and a two-item bulleted list
 * rendered from HTML in a fixed colour. The name and phone come from the arguments under the same
 * keys the bottom sheet reads.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.PopupHelper;

public class ScheduleServiceWhatsNextTabFragment extends FleetBaseFragment
{
	private String contactName;
	private String serviceCenterPhone;

	/**
	 * Left empty; the views are filled in onViewCreated once the layout exists.
	 */
	@Override
	public void initViews()
	{
		
	}

	@Override
	public String getFragmentTag()
	{
		return "ScheduleServiceWhatsNextTabFragment";
	}

	@Override
	public String getAnalyticsName()
	{
		return "ScheduleService";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no arguments both fields stay null; String.format then inserts the text "null", and
		// the phone view shows nothing.
		if (getArguments() != null)
		{
			contactName = getArguments().getString("KEY_CONTACT_NAME");
			serviceCenterPhone = getArguments().getString("KEY_SERVICE_CENTER_PHONE");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.ss_whats_next_tab, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		TextView msgOne = view.findViewById(R.id.ss_whats_next_msg_one_textview);
		msgOne.setText(String.format(BaseApplication.getAppContext()
				.getString(R.string.ss_whats_next_msg_one), contactName));

		TextView phoneNo = view.findViewById(R.id.ss_whats_next_phone_no);
		phoneNo.setText(serviceCenterPhone);
		// Dials the number taken from the arguments, not the view's current text.
		view.findViewById(R.id.ss_whats_next_phone_no).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppUtils.dialPhoneNumber(serviceCenterPhone);
			}
		});

		TextView msgTwo = view.findViewById(R.id.ss_whats_next_msg_two_textview);
		// The two strings become the items of one HTML unordered list, rendered by
		// PopupHelper.fromHtml with the given colour.
		msgTwo.setText(PopupHelper.fromHtml("<ul>" +
				"<li>" + BaseApplication.getAppContext().getString(R.string.ss_whats_next_msg_two_1) + "</li>" +
				"<li>" + BaseApplication.getAppContext().getString(R.string.ss_whats_next_msg_two_2) + "</li>" +
				"</ul>", Color.parseColor("#676E75")));
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
	}
}
