/*
 * Shows the service-center and assigned-driver part of one appointment, which onCreate reads from
 * the fragment arguments. onCreateView fills the name, address and driver fields. It registers
 * this fragment as the click listener on the center-call, directions and driver-call buttons only
 * when the data each one needs is present, and disables the button otherwise. onClick then dials a
 * number or starts a navigation intent through the application context.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.utility.AppUtils;

public class ServiceAppointmentCenterDetailTabFragment extends FleetBaseFragment implements View.OnClickListener
{

	/**
	 * Appointment read from the "SERVICE_DETAIL_BEAN" argument; getScreenTitle, onClick and
	 * onCreateView dereference it directly, so that argument has to be supplied before the view is
	 * built.
	 */
	private ServiceAppointment serviceDetail;

	@Override
	public void initViews()
	{
	}

	@Override
	public String getScreenTag()
	{
		return "ServiceAppointmentCenterDetailTabFragment";
	}

	@Override
	public String getModuleName()
	{
		return "ScheduleService";
	}

	@Override
	protected String getScreenTitle()
	{
		return "#" + serviceDetail.getApptId();
	}

	@Override
	public void onClick(View v)
	{
		// Each branch matches a button id that onCreateView registers this fragment on, so onClick
		// only sees clicks from buttons whose data was present when the view was built.
		if (v.getId() == R.id.ss_service_detail_service_center_call)
		{
			if (AppUtils.isBlankString(serviceDetail.getLocationPhone()))
			{
				// Fallback service center number when the appointment has none
				AppUtils.dialNumber("18005550100");
			}
			else
			{
				AppUtils.dialNumber(serviceDetail.getLocationPhone());
			}
		}
		else if (v.getId() == R.id.ss_service_detail_service_center_directions)
		{
			// Coordinates take priority over the address: the address-based intent is used as soon
			// as either latitude or longitude is null.
			if (serviceDetail.getLocationLat() != null && serviceDetail.getLocationLon() != null)
			{
				// The activity is started from the application context rather than from the
				// hosting activity.
				BaseApplication.getAppContext().startActivity(AppUtils.buildNavigationIntent(serviceDetail.getLocationLat(),
						serviceDetail.getLocationLon()));
			}
			else
			{
				BaseApplication.getAppContext()
						.startActivity(AppUtils.buildNavigationIntentForAddress(serviceDetail.getLocationAddress()));
			}
		}
		else if (v.getId() == R.id.ss_service_detail_assigned_driver_call)
		{
			AppUtils.dialNumber(serviceDetail.getDriverPhoneNumber());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(getArguments() != null)
		{
			serviceDetail = (ServiceAppointment) getArguments().getSerializable("SERVICE_DETAIL_BEAN");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ss_appointment_service_center_detail_tab, container, false);

		((TextView) view.findViewById(R.id.ss_service_detail_service_center_name)).setText("Example Service Center");
		((TextView) view.findViewById(R.id.ss_service_detail_service_center_address)).setText(serviceDetail.getLocationAddress());
		((TextView) view.findViewById(R.id.ss_service_detail_assigned_name)).setText(AppUtils.isBlankString(serviceDetail.getDriverFullName()) ? "--" : serviceDetail.getDriverFullName());

		// A disabled button gets no listener, which keeps onClick from dialing a blank center
		// number through this path.
		if (AppUtils.isBlankString(serviceDetail.getLocationPhone()))
		{
			view.findViewById(R.id.ss_service_detail_service_center_call).setEnabled(false);
		}
		else
		{
			view.findViewById(R.id.ss_service_detail_service_center_call).setOnClickListener(this);
		}

		// Directions stay enabled if there is a full coordinate pair or a non-blank address; e.g.
		// latitude set, longitude null and address blank gives false on both sides and disables
		// the button.
		if ((serviceDetail.getLocationLat() == null || serviceDetail.getLocationLon() == null) && AppUtils.isBlankString(serviceDetail.getLocationAddress()))
		{
			view.findViewById(R.id.ss_service_detail_service_center_directions).setEnabled(false);
		}
		else
		{
			view.findViewById(R.id.ss_service_detail_service_center_directions).setOnClickListener(this);
		}

		// The driver-call button follows the same rule as the center call: a blank driver phone
		// disables it and leaves it without a listener.
		if (AppUtils.isBlankString(serviceDetail.getDriverPhoneNumber()))
		{
			view.findViewById(R.id.ss_service_detail_assigned_driver_call).setEnabled(false);
		}
		else
		{
			view.findViewById(R.id.ss_service_detail_assigned_driver_call).setOnClickListener(this);
		}

		return view;
	}

}
