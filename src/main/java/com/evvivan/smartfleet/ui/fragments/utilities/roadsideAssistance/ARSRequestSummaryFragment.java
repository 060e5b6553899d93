/*
 * Shows a read-only summary of a roadside assistance request and lets the user either submit it or
 * go on to tracking. onCreate takes the request object from the fragment arguments, and
 * onCreateView renders the vehicle, location and service type from it. A button click opens
 * ARSTrackingFragment when preferences hold an active request id; otherwise it sends the request
 * through submitServiceRequest. Fuel delivery requests first build a confirmation dialog whose OK
 * button does the submit. The one dialog field is shared by the confirmation and error dialogs, so
 * each builder dismisses any showing dialog first, and onDestroyView releases it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.ui.fragments.settings.ContactUsFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.ContactUsTopic;
import com.evvivan.smartfleet.utility.RoadsideServiceType;
import com.evvivan.smartfleet.utility.pojo.AllStateBenefit;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;
import com.google.gson.JsonObject;

public class ARSRequestSummaryFragment extends FleetBaseFragment implements View.OnClickListener
{

	/**
	 * Request built on earlier steps. It is set in onCreate from the SERVICE_REQUEST_DATA argument
	 * and read by onCreateView and the submit call, so the arguments must carry it before the
	 * fragment is created.
	 */
	private RoadsideAssistanceData serviceRequest;
	/**
	 * Kept so a finished submission can relabel the button when the screen is not resumed.
	 */
	private TextView trackButton;
	/**
	 * Last built dialog, either the fuel confirmation or the submit error; it is replaced on each
	 * build and dismissed in onDestroyView.
	 */
	private AppDialog dialog;

	@Override
	public String getFragmentTag()
	{
		return "ARSRequestSummaryFragment";
	}

	@Override
	public String getServiceName()
	{
		return "AllStateRescueService";
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_ars_request_summary, container, false);
		TextView tv = (TextView) v.findViewById(R.id.ars_summary_vehicle_details);
		// Only the first vehicle of the benefit is shown, so the list must hold at least one entry
		// or get(0) throws.
		AllStateBenefit.AllStateVehicle vehicle = (AllStateBenefit.AllStateVehicle) serviceRequest.getBenefit().getVehicles().get(0);

		// trim drops spaces left at the ends by empty parts: make Ford, model Focus, year 2015 and
		// an empty color give "Ford Focus 2015" with no trailing space.
		String vehicleDetail = (vehicle.getMake() + " " + vehicle.getModel() + " " + vehicle.getYear() + " " +
				vehicle.getColor()).trim();
		tv.setText(vehicleDetail);

		tv = (TextView) v.findViewById(R.id.ars_summary_disablement_location);
		// The disablement location row shows the place picked on the first step.
		tv.setText(serviceRequest.getLocation().getName());

		tv = (TextView) v.findViewById(R.id.ars_summary_service_type);
		TextView tempServiceView = (TextView) v.findViewById(R.id.ars_summary_service_center);
		View tempServiceContainer = v.findViewById(R.id.ars_summary_service_center_container);
		View tempServiceDivider = v.findViewById(R.id.ars_summary_service_center_divider);
		// The service center row starts hidden and is turned back on only in the TOW branch, which
		// is the only one that fills it from the dealer.
		tempServiceContainer.setVisibility(View.GONE);
		tempServiceDivider.setVisibility(View.GONE);

		// Source values with no case here leave the type label with whatever text the layout sets.
		switch (serviceRequest.getSource())
		{
			case TOW:
				tv.setText(R.string.ars_service_type_tow_title);
				tempServiceContainer.setVisibility(View.VISIBLE);
				tempServiceDivider.setVisibility(View.VISIBLE);

				// Formats the dealer as "name, address, city, state zip".
				tempServiceView.setText(serviceRequest.getDealer().getName() + ", " +
						serviceRequest.getDealer().getAddress() + ", " +
						serviceRequest.getDealer().getCity() + ", " +
						serviceRequest.getDealer().getState() + " " +
						serviceRequest.getDealer().getZip());
				break;
			case FUEL_DELIVERY:
				tv.setText(R.string.ars_service_type_fuel_delivery_title);
				break;
			case JUMP_START:
				tv.setText(R.string.ars_service_type_jump_start_title);
				break;
			case LOCKOUT:
				tv.setText(R.string.ars_service_type_lockout_title);
				break;
			case TYRE_CHANGE:
				tv.setText(R.string.ars_service_type_tire_change_title);
				break;
		}

		trackButton = (TextView) v.findViewById(R.id.ars_summary_request_btn);
		trackButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ars_summary_request_btn)
		{
			//If this is a submit for existing request user will not be able to create new request.
			String requestId = AppPreferences.getInstance().getString("ARS_ACTIVE_REQUEST_ID", null);
			// A non-blank stored id means a request is already open, so the button acts as a track
			// button and no second request is sent.
			if (!AppUtils.isBlankString(requestId))
			{
				AppNavigator.getInstance().navigateTo(new ARSTrackingFragment());
			}
			else //creating a new request
			{
				// Checked before both paths, so neither the fuel prompt nor the network call
				// starts while offline.
				if (!NetworkUtils.isConnected())
				{
					AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ERROR_TYPE);
					return;
				}


				//For fuel delivery request a new prompt to be displayed.
				if (serviceRequest.getSource() == RoadsideServiceType.FUEL_DELIVERY)
				{
					// Dismisses any dialog left from an earlier click or error before the field is
					// replaced.
					if (dialog != null && dialog.isShowing())
					{
						dialog.dismiss();
					}
					AppDialog.Builder b = new AppDialog.Builder(getActivity());

					View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
					TextView title = (TextView) dialogView.findViewById(R.id.ars_err_dialog_title);
					TextView msg = (TextView) dialogView.findViewById(R.id.ars_err_dialog_msg);
					title.setText(R.string.ars_fuel_post_paid_prompt_title);
					msg.setText(R.string.ars_fuel_post_paid_prompt_msg);

					b.setView(dialogView);
					// Not cancelable, so the user must pick Cancel, which only closes it, or OK,
					// which closes it and submits.
					b.setCancelable(false);

					b.setNegativeButton(R.string.cancel, null);
					b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
							submitServiceRequest();
						}
					});
					dialog = b.create();
				}
				else
				{
					submitServiceRequest();
				}
			}
		}
	}

	/**
	 * Sends the request while a progress indicator is up; both callbacks hide the indicator before
	 * doing anything else.
	 */
	private void submitServiceRequest()
	{
		AppNavigator.getInstance().showProgress(R.string.ars_summary_request_progress_msg);
		AllStateVolleyRequests.createServiceRequest(serviceRequest, new AllStateVolleyRequests.ServiceCallback()
		{
			@Override
			public void onSuccess(JsonObject response)
			{
				AppNavigator.getInstance().hideProgress();

				// Navigation happens only while resumed. Otherwise the button text changes to the
				// track label, and a later click goes to tracking only if the active request id is
				// in preferences by then.
				if(isResumed())
				{
					AppNavigator.getInstance().navigateTo(new ARSTrackingFragment());
				}
				else
				{
					trackButton.setText(R.string.ars_summary_request_track_btn);
				}
			}

			@Override
			public void onError(VolleyError error)
			{
				FileLogger.error("ARSSummaryFragment", "Error creating request.", error);
				AppNavigator.getInstance().hideProgress();
				// A detached or paused fragment cannot show a dialog, so in that case the error is
				// only logged.
				if (getActivity() == null || !isResumed())
				{
					return;
				}

				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				AppDialog.Builder b = new AppDialog.Builder(getActivity());

				View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
				TextView title = (TextView) dialogView.findViewById(R.id.ars_err_dialog_title);
				TextView msg = (TextView) dialogView.findViewById(R.id.ars_err_dialog_msg);
				title.setText(R.string.ars_summary_request_err_title);
				msg.setText(R.string.ars_summary_request_err_msg);

				b.setView(dialogView);
				b.setCancelable(false);

				//Cancel means contact now in AllState dialogs.
				b.setNegativeButton(R.string.ars_service_type_contact_title, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						// Opens Contact Us with the roadside topic preselected, passed as its enum
						// ordinal.
						ContactUsFragment f = new ContactUsFragment();
						Bundle b = new Bundle();
						b.putInt("CONTACT_US_SELECTED_TOPIC", ContactUsTopic.ROADSIDE.ordinal());
						f.setArguments(b);
						AppNavigator.getInstance().navigateTo(f);
					}
				});
				// The positive button, labelled cancel, only closes the dialog.
				b.setPositiveButton(R.string.cancel, null);
				dialog = b.create();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments must be non-null and hold this key. onCreate runs before onCreateView, so
		// the view code can rely on the field.
		serviceRequest = (RoadsideAssistanceData) getArguments().getSerializable("SERVICE_REQUEST_DATA");
	}

	@Override
	protected String getScreenTitle()
	{

		return BaseApplication.getAppContext().getString(R.string.ars_summary_title);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Dismissed here so the dialog does not outlive its view; nulling the field lets later
		// code see that no dialog exists.
		if(dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
	}
}
