/*
 * Shows the confirmation screen after a service appointment is booked. onCreate reads the
 * appointment from the arguments, and onCreateView shows its id and wires two buttons: one opens a
 * "what's next" bottom sheet with the driver name and a phone number, the other pops back to the
 * maintenance home screen. While resumed, the fragment listens on the communication service and
 * makes sure the maintenance access helper is initialized. It stops listening on pause. onCreate
 * must have found the appointment before onCreateView runs, because the view dereferences it
 * straight away.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.utility.Utils;

public class ScheduleServiceSuccessFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	private ServiceAppointment serviceEntry;
	private ScheduleServiceWhatsNextBottomSheet whatsNextSheet;

	@Override
	public void initViews()
	{

	}

	@Override
	public String getScreenName()
	{
		return "ScheduleServiceSuccessFragment";
	}

	@Override
	public String getModuleName()
	{
		return "ScheduleService";
	}

	/**
	 * The class argument is ignored, so any callback, and the direct call from onResume with null,
	 * only lazily initializes the helper once.
	 */
	@Override
	public void onClass(Class objectClass)
	{
		if (!MaintenanceAccessHelper.isInitialized())
		{
			MaintenanceAccessHelper.initialize();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ss_booking_success_whats_next)
		{
			showWhatsNextSheet();
		}
		else if (v.getId() == R.id.ss_success_done_btn)
		{
			AppNavigator.getInstance().popBackStackTo(MaintenanceHomeFragment.class.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			// If the key is absent, serviceEntry stays null and onCreateView fails at getApptId.
			serviceEntry = (ServiceAppointment) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ss_appointment_success_view, container, false);
		TextView bookingIdText = view.findViewById(R.id.ss_booking_id);
		bookingIdText.setText(serviceEntry.getApptId());
		view.findViewById(R.id.ss_booking_success_whats_next).setOnClickListener(this);
		view.findViewById(R.id.ss_success_done_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (whatsNextSheet != null)
		{
			whatsNextSheet.clearInstance();
			whatsNextSheet = null;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Any exception from dismiss is swallowed so that view teardown always completes;
		// onDestroy later clears the sheet instance.
		if (whatsNextSheet != null)
		{
			try
			{
				whatsNextSheet.dismiss();
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The helper is initialized before the listener is registered, so callbacks arriving after
		// registration find it ready.
		onClass(null);
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public boolean isFullScreen()
	{
		return true;
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
	}

	@Override
	public void onReturnedToForeground()
	{
		// Coming back from the background never returns to this screen; it jumps straight to
		// maintenance home.
		AppNavigator.getInstance().popBackStackTo(MaintenanceHomeFragment.class.getName());
	}

	private void showWhatsNextSheet()
	{
		// The sheet is kept in a field so that onDestroyView can dismiss it and onDestroy can
		// clear it.
		whatsNextSheet = ScheduleServiceWhatsNextBottomSheet.getInstance();
		Bundle bundle = new Bundle();
		bundle.putString("KEY_CONTACT_NAME", serviceEntry.getDriverFullName());
		// A blank location phone falls back to the fixed number, so the sheet always receives a
		// phone string.
		bundle.putString("KEY_SERVICE_CENTER_PHONE", Utils.isBlankString(serviceEntry.getLocationPhone()) ? "18005550100" : serviceEntry.getLocationPhone());
		whatsNextSheet.setArguments(bundle);
		whatsNextSheet.show(getParentFragmentManager(), whatsNextSheet.getTag());
	}
}
