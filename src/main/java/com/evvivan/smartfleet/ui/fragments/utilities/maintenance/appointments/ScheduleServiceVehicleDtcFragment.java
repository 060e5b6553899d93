/*
 * Shows the vehicle picked for a service appointment with its make, model, year and odometer,
 * checks make, model and year with a remote validation task, then fetches the vehicle's latest
 * diagnostic trouble codes and lists them. A ScheduleServiceBean arrives in the arguments under
 * "SERVICE_ENTRY_USER_DATA". It is passed on under the same key, either to the vehicle-details
 * fragment (data missing, vehicle invalid, or edit tapped) or to the add-services fragment (Next
 * tapped). initViews drives the flow: the first view build validates, and later builds reuse a
 * loaded list or fetch it again. Both tasks are queued on CommunicationService and report success
 * as message 1 and failure as 0.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import appointment.DtcStatusAdapter;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.GetLatestDtcCommTask;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.ValidateAcesVehicleCommTask;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ScheduleServiceVehicleDtcFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	/**
	 * Carries the appointment data through the wizard; initViews reads it without a null check, so
	 * the arguments must contain it.
	 */
	private ScheduleServiceBean serviceBean;
	private ImageView vehicleIcon;
	private TextView vehicleNameView, makeModelYearView, odometerView, dtcCountLabel;
	private View nextButton;
	/**
	 * firstLoad is true only while the first onCreateView runs, so validation happens once per
	 * fragment instance; dtcLoaded becomes true after a successful DTC fetch and lets a rebuilt
	 * view show the kept list without fetching again.
	 */
	private boolean firstLoad, dtcLoaded;
	private GetLatestDtcCommTask dtcTask;
	private ValidateAcesVehicleCommTask validationTask;
	private ListView dtcListView;
	private EmptyDataLayout emptyDtcLayout;
	/**
	 * Set only by a successful DTC task and null until then; showDtcList and the Next handler both
	 * treat null like an empty list.
	 */
	private List<SSDtcStatus> dtcList;
	/**
	 * Built once from the first non-empty list and reused by every later showDtcList.
	 */
	private DtcStatusAdapter dtcAdapter;

	@Override
	public String getFragmentTag()
	{
		return ScheduleServiceVehicleDtcFragment.class.getName();
	}

	/**
	 * Returns the value in bold, one space, then the formatted unit label in semi-bold, each span
	 * covering exactly its own piece; for example "62" and the miles label give "62 " in bold
	 * followed by the label in semi-bold.
	 */
	private SpannableStringBuilder buildOdometerText(String odometer, String unit)
	{
		CustomFontSpan proximaNovaBold =
				new CustomFontSpan(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
		CustomFontSpan proximaNovaSemiBold =
				new CustomFontSpan(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

		SpannableStringBuilder textBuilder = new SpannableStringBuilder();

		SpannableString text = new SpannableString(odometer);
		text.setSpan(proximaNovaBold, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textBuilder.append(text).append(" ");

		text = new SpannableString(unit);
		text.setSpan(proximaNovaSemiBold, 0, unit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textBuilder.append(text);

		return textBuilder;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before the view exists so that the initViews call inside onCreateView takes the
		// validation branch.
		firstLoad = true;

		if (getArguments() != null)
		{
			serviceBean = (ScheduleServiceBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.ss_vehicle_and_dtc, container, false);

		StepBar titleView = rootView.findViewById(R.id.ss_step_bar);

		vehicleIcon = rootView.findViewById(R.id.ss_vehicle_ic);

		vehicleNameView = rootView.findViewById(R.id.ss_selected_vehicle_name);

		makeModelYearView = rootView.findViewById(R.id.ss_selected_vehicle_make_model_year);

		odometerView = rootView.findViewById(R.id.ss_selected_vehicle_odometer_reading);

		nextButton = rootView.findViewById(R.id.ss_selected_vehicle_next_btn);
		// Stays disabled until showDtcList runs, so the user cannot move on before the DTC step
		// has finished.
		nextButton.setEnabled(false);

		dtcCountLabel = rootView.findViewById(R.id.ss_selected_vehicle_dtc_codes_label);

		dtcListView = rootView.findViewById(R.id.ss_selected_vehicle_dtc_listview);

		emptyDtcLayout = rootView.findViewById(R.id.ss_empty_dtc_data);
		// The empty layout serves as loading indicator, as error message with retry, and as the
		// notice shown when there are no codes.
		emptyDtcLayout.setup(R.drawable.install_obd_tick, R.string.ss_empty_dtc_list);

		rootView.findViewById(R.id.ss_selected_vehicle_edit_btn).setOnClickListener(this);
		rootView.findViewById(R.id.ss_selected_vehicle_next_btn).setOnClickListener(this);

		initViews();

		// Concatenates the two resource arrays, step_bar_1 entries first, into the id array given
		// to the step bar.
		int[] stepBarIds = ArrayUtils.addAll(
				getResources().getIntArray(R.array.step_bar_1),
				getResources().getIntArray(R.array.step_bar_2));
		titleView.setStepInfo(new StepBar.Info(2, 6, stepBarIds));

		// Cleared after initViews, so a view rebuilt later, for example on return from the back
		// stack, skips validation.
		firstLoad = false;

		return rootView;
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

		// Rechecks maintenance access each time the screen comes back to the foreground, before
		// listening again.
		onClass(null);

		// Paired with the removal in onPause, so callbacks arrive only while the fragment is
		// resumed.
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public void initViews()
	{
		vehicleIcon.setImageResource(AppUtils.getVehicleIconResId(serviceBean.getVehicleTypeId()));

		vehicleNameView.setText(serviceBean.getVehicleName());

		// Any missing make, model or year sends the user to the vehicle-details screen instead of
		// validating, and the early return skips the odometer and DTC steps.
		if (AppUtils.isEmpty(serviceBean.getVehicleMake()) || AppUtils.isEmpty(serviceBean.getVehicleModel()) ||
				AppUtils.isEmpty(serviceBean.getVehicleYear()))
		{
			AppNavigator.getInstance().showProgressDialog(R.string.ss_aces_validation_progress_msg);

			// After one second the dialog is hidden and details open in non-edit mode; the
			// getActivity check skips this if the fragment was detached in the meantime.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (getActivity() == null)
					{
						return;
					}

					AppNavigator.getInstance().hideProgressDialog();
					openVehicleDetails(false);
				}
			}, 1000);

			makeModelYearView.setText("");

			return;
		}

		String makeModelYear =
				serviceBean.getVehicleMake().trim() + " " + serviceBean.getVehicleModel().trim() + " " +
						serviceBean.getVehicleYear().trim();
		makeModelYearView.setText(makeModelYear);

		Double odometer;
		String odometerUnit;

		// The stored odometer is treated as kilometres: with the distance setting at MILES, which
		// is also the default when it is unset, the value is scaled to miles, e.g. 100 becomes
		// 62.137 and is shown as 62.
		if ("MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES")))
		{
			odometerUnit = "Miles";

			odometer = serviceBean.getOdometer() != null ? serviceBean.getOdometer() * 0.62137119223733 : null;
		}
		else
		{
			odometerUnit = "Km";

			odometer = serviceBean.getOdometer();
		}

		// A missing reading is shown as "--"; otherwise the value is rounded to the nearest whole
		// number.
		String odometerVal = odometer == null ? "--" : String.valueOf(Math.round(odometer));
		String odometerText = String.format(getString(R.string.ss_vehicle_odometer_text), odometerUnit);

		odometerView.setText(buildOdometerText(odometerVal, odometerText));

		if (firstLoad)
		{
			// validate aces, get dtc, update ui

			validateAces();
		}
		else if (dtcLoaded)
		{
			showDtcList();
		}
		else
		{
			loadDtcCodes();
		}
	}

	/**
	 * Shows a progress dialog, validates make, model and year remotely, and hides the dialog
	 * whatever the outcome.
	 */
	private void validateAces()
	{
		AppNavigator.getInstance().showProgressDialog(R.string.ss_aces_validation_progress_msg);

		validationTask =
				new ValidateAcesVehicleCommTask(serviceBean.getVehicleMake(), serviceBean.getVehicleModel(),
						serviceBean.getVehicleYear(), new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						AppNavigator.getInstance().hideProgressDialog();

						switch (msg.what)
						{
							// Success: an invalid vehicle goes to details for correction, and a
							// valid one continues to the DTC list, reusing codes that are already
							// loaded.
							case 1:
							{
								if (!validationTask.isValidVehicle())
								{
									openVehicleDetails(false);
								}
								else if (dtcLoaded)
								{
									showDtcList();
								}
								else
								{
									loadDtcCodes();
								}

								break;
							}

							// Failure: both alerts pop this fragment when dismissed, showing a
							// no-network message when offline and the server's error text
							// otherwise.
							case 0:
							{
								if (!NetworkUtils.isNetworkAvailable())
								{
									AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.ss_no_network_msg, R.string.ok,
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.dismiss();
													AppNavigator.getInstance().popFragment();
												}
											});
								}
								else
								{
									AppNavigator.getInstance().showTextAlertDialog(
											BaseApplication.getAppContext().getString(R.string.error),
											AppUtils.getErrorMessage(msg),
											BaseApplication.getAppContext().getString(R.string.ok),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.dismiss();
													AppNavigator.getInstance().popFragment();
												}
											});
								}

								break;
							}
						}
					}
				});

		CommunicationService.getInstance().enqueue(validationTask);
	}

	/**
	 * Puts the empty layout into its loading state and hides the list, then fetches codes for the
	 * device and vehicle.
	 */
	private void loadDtcCodes()
	{
		emptyDtcLayout.showLoading(R.string.ss_dtc_list_progress_msg);

		emptyDtcLayout.setVisibility(View.VISIBLE);
		dtcListView.setVisibility(View.GONE);

		dtcTask =
				new GetLatestDtcCommTask(serviceBean.getDeviceId(), serviceBean.getVehicleMake(),
						serviceBean.getVehicleModel(), serviceBean.getVehicleYear(), new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						emptyDtcLayout.hideLoading();

						switch (msg.what)
						{
							case 1:
							{
								// Removes any retry listener left from an earlier failure, so
								// tapping the empty notice no longer fetches again.
								emptyDtcLayout.setOnClickListener(null);

								dtcList = dtcTask.getDtcStatusList();

								dtcLoaded = true;

								showDtcList();

								break;
							}

							case 0:
							{
								emptyDtcLayout.showErrorText(
										BaseApplication.getAppContext().getString(R.string.ss_dtc_list_failed));
								emptyDtcLayout.setVisibility(View.VISIBLE);

								// Tapping the error area calls loadDtcCodes again; the listener
								// stays until a later success clears it.
								emptyDtcLayout.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										loadDtcCodes();
									}
								});

								break;
							}
						}
					}
				});

		CommunicationService.getInstance().enqueue(dtcTask);
	}

	/**
	 * Shows the list and its count when codes exist, otherwise the empty layout and a count of 0;
	 * in both cases it enables Next.
	 */
	private void showDtcList()
	{
		// Guards against a task callback that arrives after the fragment has left its activity,
		// since getString below needs one.
		if (getActivity() == null)
		{
			return;
		}

		if (dtcList != null && dtcList.size() > 0)
		{
			if (dtcAdapter == null)
			{
				dtcAdapter = new DtcStatusAdapter(dtcList);
			}

			dtcListView.setAdapter(dtcAdapter);

			dtcListView.setVisibility(View.VISIBLE);
			emptyDtcLayout.setVisibility(View.GONE);

			dtcCountLabel.setText(String.format(getString(R.string.ss_dtc_code_label), dtcList.size()));
		}
		else
		{
			dtcListView.setVisibility(View.GONE);
			emptyDtcLayout.setVisibility(View.VISIBLE);

			dtcCountLabel.setText(String.format(getString(R.string.ss_dtc_code_label), 0));
		}

		nextButton.setEnabled(true);
	}

	/**
	 * Pushes the vehicle-details fragment with the same bean; editMode is true only from the edit
	 * button.
	 */
	private void openVehicleDetails(boolean editMode)
	{
		ScheduleServiceVehicleDetailsFragment fragment = new ScheduleServiceVehicleDetailsFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("SERVICE_ENTRY_USER_DATA", serviceBean);
		bundle.putSerializable("IS_EDIT_MODE", editMode);

		fragment.setArguments(bundle);

		AppNavigator.getInstance().pushFragment(fragment);
	}

	/**
	 * Runs the maintenance access check; the class argument is not used, so onResume passes null.
	 */
	@Override
	public void onClass(Class cls)
	{
		if (!MaintenanceAccessHelper.isAccessAllowed())
		{
			MaintenanceAccessHelper.handleAccessDenied();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ss_selected_vehicle_edit_btn)
		{
			openVehicleDetails(true);
		}
		else if (v.getId() == R.id.ss_selected_vehicle_next_btn)
		{
			// With no codes, the bean keeps whatever code and description it already had.
			if (dtcList != null && dtcList.size() > 0)
			{
				// only the first code is passed on
				serviceBean.setCode(dtcList.get(0).getCode());
				serviceBean.setDescription(dtcList.get(0).getDescription());
			}

			ScheduleServiceAddServicesFragment fragment = new ScheduleServiceAddServicesFragment();

			Bundle bundle = new Bundle();
			bundle.putSerializable("SERVICE_ENTRY_USER_DATA", serviceBean);

			fragment.setArguments(bundle);

			AppNavigator.getInstance().pushFragment(fragment);
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
	}

	@Override
	public String getAnalyticsName()
	{
		return "ScheduleService";
	}
}
