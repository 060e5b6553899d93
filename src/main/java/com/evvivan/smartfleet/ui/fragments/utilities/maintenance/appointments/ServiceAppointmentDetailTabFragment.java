/*
 * Shows the service side of one appointment and lets the user mark it complete, undo completion or
 * delete it. onCreateView fills in vehicle, group, date, time with a zone name and the service
 * list, then updateVisibility picks the cancelled, completed or open layout. Each action asks for
 * confirmation, shows a progress dialog and enqueues a comm task on CommunicationService. The
 * task's handler dismisses the progress dialog, then updates the local appointment or leaves the
 * screen on what 1, and shows the error on what 0. While resumed, onClass applies two AppSettings
 * flags that can hide the delete and completion controls on top of updateVisibility's choice.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import org.joda.time.DateTime;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.AppNavigator;
import appointment.ServiceItemAdapter;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.DeleteAppointmentCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.MarkAppointmentCompleteCommTask;
import com.evvivan.smartfleet.dbobjects.ServiceAppointment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.Locale;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
public class ServiceAppointmentDetailTabFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	private ServiceAppointment serviceDetail;

	/**
	 * These views are cached in onCreateView so that updateVisibility and onClass can toggle them
	 * later, after a server result or a settings callback.
	 */
	private View deleteButton;
	private View completeButton;

	private View markedCompleteLayout;

	private View cancelledLayout;
	private TextView cancelledDateView;

	@Override
	public void initViews()
	{
	}

	@Override
	public String getScreenTag()
	{
		return "ServiceAppointmentDetailTabFragment";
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
		View view = inflater.inflate(R.layout.ss_appointment_service_detail_tab, container, false);

		markedCompleteLayout = view.findViewById(R.id.ss_service_detail_marked_complete_layout);

		cancelledLayout = view.findViewById(R.id.ss_service_detail_cancelled_layout);
		cancelledDateView = view.findViewById(R.id.ss_service_detail_cancelled_date);

		TextView vehicleNameView = view.findViewById(R.id.ss_service_detail_vehicle_name);
		TextView serviceCenterNameView = view.findViewById(R.id.ss_service_detail_group_name);
		TextView appointmentDateView = view.findViewById(R.id.ss_service_detail_date);
		TextView appointmentTimeView = view.findViewById(R.id.ss_service_detail_time);

		completeButton = view.findViewById(R.id.ss_service_detail_complete_btn);
		deleteButton = view.findViewById(R.id.ss_service_detail_delete_btn);

		ListView serviceItemsListView = view.findViewById(R.id.ss_service_detail_services_listview);

		completeButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		// The undo button is not kept in a field; only its clicks are routed to onClick.
		view.findViewById(R.id.ss_service_detail_undo_complete_btn).setOnClickListener(this);

		vehicleNameView.setText(serviceDetail.getVehicleName());
		serviceCenterNameView.setText(serviceDetail.getGroupName());

		String timezone = null;
		// A zone ID such as "America/Chicago" becomes a long display name like "Central Standard
		// Time". The name is taken for the current instant in US locale, so it follows today's
		// daylight-saving state, not the appointment's. An unknown ID makes Joda's forID throw.
		if (!AppUtils.isBlankString(serviceDetail.getTimeZone()))
		{
			timezone = DateTimeZone.forID(serviceDetail.getTimeZone()).getName(DateTimeUtils.currentTimeMillis(), Locale.US);
		}

		// The start time is built and formatted in UTC; the zone name is only appended to the time
		// text, not used to convert it.
		DateTime appointmentDate = new DateTime(serviceDetail.getStartTime(), DateTimeZone.UTC);

		appointmentDateView.setText(AppUtils.formatDateAndTime(appointmentDate, false, null));
		// With no zone name, nothing is appended, so no stray trailing space appears.
		appointmentTimeView.setText(AppUtils.formatClockTime(appointmentDate)
				+ (AppUtils.isBlankString(timezone) ? "" : (" " + timezone)));

		ServiceItemAdapter adapter = new ServiceItemAdapter();
		adapter.setServices(serviceDetail.getFireStoneServices());
		serviceItemsListView.setAdapter(adapter);

		updateVisibility();

		return view;
	}

	private void updateVisibility()
	{
		// Cancellation (isStatusFive) is tested before completion, so a cancelled appointment
		// shows the cancelled layout even if it is also flagged complete; the complete button is
		// visible only for an appointment that is neither.
		if (serviceDetail.isStatusFive())
		{
			markedCompleteLayout.setVisibility(View.GONE);
			cancelledLayout.setVisibility(View.VISIBLE);

			completeButton.setVisibility(View.GONE);

			// The updated-at value is cast to long and shown as the cancellation date.
			cancelledDateView.setText(AppUtils.formatTimestamp((long) serviceDetail.getUpdatedAt(), true, " "));
		}
		else if (serviceDetail.isCompleted())
		{
			markedCompleteLayout.setVisibility(View.VISIBLE);
			cancelledLayout.setVisibility(View.GONE);

			completeButton.setVisibility(View.GONE);
		}
		else
		{
			markedCompleteLayout.setVisibility(View.GONE);
			cancelledLayout.setVisibility(View.GONE);

			completeButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ss_service_detail_complete_btn)
		{
			// Completion only proceeds after confirmation; the progress dialog shown here is
			// dismissed by the handler in submitCompletion.
			AppNavigator.getInstance().showConfirmationDialog(R.string.ss_service_details_marked_complete_confirm_title,
					R.string.ss_service_details_marked_complete_confirm_msg, R.string.proceed,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							AppNavigator.getInstance().showProgressDialog(R.string.ss_service_details_mark_complete_progress);
							submitCompletion(true);
						}
					}, R.string.cancel, null);
		}
		else if (v.getId() == R.id.ss_service_detail_delete_btn)
		{
			AppNavigator.getInstance().showConfirmationDialog(R.string.ss_service_details_delete_confirm_title,
					R.string.ss_service_details_delete_confirm_msg, R.string.confirm, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							AppNavigator.getInstance().showProgressDialog(R.string.ss_service_details_delete_progress);
							// Deletion has its own task and handler instead of submitCompletion,
							// because success leaves the screen rather than redrawing it.
							CommunicationService.getInstance().enqueue(new DeleteAppointmentCommTask(serviceDetail.getApptId(),
									new CommunicationHandler()
									{

										@Override
										public void handleMessage(Message msg)
										{
											// The progress dialog is dismissed before the activity
											// check, so it never stays up even if the fragment was
											// detached while the task ran.
											AppNavigator.getInstance().dismissProgressDialog();

											if (getActivity() == null)
											{
												return;
											}

											// Only what 1 (success) and 0 (failure) are handled;
											// any other value just dismisses the progress dialog.
											switch (msg.what)
											{
												case 1:
													AppNavigator.getInstance().showAlertDialog(R.string.success,
															R.string.ss_service_details_delete_success_msg, R.string.ok,
															new DialogInterface.OnClickListener()
															{

																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	dialog.dismiss();
																	// The screen is popped only after the user
																	// acknowledges the success alert.
																	AppNavigator.getInstance().popBackStack();
																}
															});
													break;
												case 0:
													AppNavigator.getInstance().showMessageDialog(getString(R.string.error),
															AppUtils.getErrorFromMessage(msg));
													break;
											}
										}
									}));
						}
					}, R.string.cancel, null);
		}
		else if (v.getId() == R.id.ss_service_detail_undo_complete_btn)
		{
			AppNavigator.getInstance().showConfirmationDialog(R.string.ss_service_details_marked_incomplete_confirm_title,
					R.string.ss_service_details_marked_incomplete_confirm_msg, R.string.confirm,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							AppNavigator.getInstance().showProgressDialog(R.string.ss_service_details_mark_incomplete_progress);
							// Undo goes through the same path as marking complete, with the flag
							// set to false.
							submitCompletion(false);
						}
					}, R.string.cancel, null);
		}
	}

	/**
	 * Both mark-complete and undo use this. The flag is sent to the server and, on success,
	 * written into the local appointment so updateVisibility can redraw without a reload. On
	 * failure the local state is left unchanged and the error is shown.
	 */
	private void submitCompletion(final boolean isMarkedComplete)
	{
		CommunicationService.getInstance().enqueue(new MarkAppointmentCompleteCommTask(serviceDetail.getApptId(),
				isMarkedComplete, new CommunicationHandler()
				{

					@Override
					public void handleMessage(Message msg)
					{
						AppNavigator.getInstance().dismissProgressDialog();

						// A detached fragment ignores the result, because updating views and
						// calling getString need an attached fragment.
						if (getActivity() == null)
						{
							return;
						}

						switch (msg.what)
						{
							case 1:
								serviceDetail.setCompleted(isMarkedComplete);
								updateVisibility();
								break;
							case 0:
								AppNavigator.getInstance().showMessageDialog(getString(R.string.error), AppUtils.getErrorFromMessage(msg));
								break;
						}
					}
				}));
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

		// Settings are applied right away on resume, before registering for later callbacks.
		onClass(null);

		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public void onClass(Class token)
	{
		// The delete button appears only when the deactivate setting is true; a missing setting
		// defaults to false and hides it.
		if (AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT_DEACTIVATE", false))
		{
			deleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			deleteButton.setVisibility(View.GONE);
		}

		// With the edit setting on, the layouts are redrawn from the appointment's state. With it
		// off, the completed layout and complete button are hidden, while the cancelled layout
		// keeps whatever updateVisibility last set.
		if (AppSettings.getInstance().getBoolean("SERVICE_APPOINTMENT_EDIT", false))
		{
			updateVisibility();
		}
		else
		{
			markedCompleteLayout.setVisibility(View.GONE);

			completeButton.setVisibility(View.GONE);
		}
	}

}
