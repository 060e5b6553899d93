/*
 * Lets the user confirm or correct the year, make, model and odometer of the vehicle held in the
 * ScheduleServiceBean passed in the arguments. The three pickers are chained: make needs a year,
 * model needs a make, and changing an upper choice clears the ones below it. On save, if year,
 * make or model differ from the bean, an update task is sent to the server and the bean changes
 * only when that task succeeds. If nothing differs, the bean is updated directly. The odometer is
 * shown in the user's distance unit but always stored in kilometres.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import appointment.AcesMakeOptions;
import appointment.AcesModelOptions;
import appointment.AcesYearOptions;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.maintenance.appointments.UpdateMakeModelYearCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.fragments.vehicleselection.VehicleSearchFragment;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.Utils;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ScheduleServiceVehicleDetailsFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	private ScheduleServiceBean serviceBean;
	private ImageView vehicleIcon;
	private TextView selectedVehicleName;
	private TextView specMismatchInfo;
	private TextView yearView;
	private TextView makeView;
	private TextView modelView;
	private EditText odometerInput;
	private TextView odometerUnitView;
	/**
	 * Read from the arguments, defaulting to false. When true, the fields are prefilled from the
	 * bean, the mismatch notice is hidden and cancel goes back one screen. When false, the fields
	 * start empty, the notice is shown and cancel pops to vehicle search.
	 */
	private boolean isEditMode;
	/**
	 * Holds only the most recently opened picker, so that pause and view teardown can dismiss it.
	 */
	private BottomSheetPicker selectionDialog;
	/**
	 * The option adapters are created on the first opening of their picker and reused afterwards.
	 * Their year, make and selection are refreshed on every opening.
	 */
	private AcesYearOptions yearAdapter;
	private AcesMakeOptions makeAdapter;
	private AcesModelOptions modelAdapter;

	@Override
	public void initViews()
	{
		// Called from onCreateView after every view is bound; serviceBean must already have been
		// read in onCreate.
		vehicleIcon.setImageResource(Utils.getVehicleIconResource(serviceBean.getVehicleTypeId()));
		selectedVehicleName.setText(serviceBean.getVehicleName());
		Double odometerValue;
		String unit;
		// The distance setting defaults to MILES. Example: a stored 100 km becomes 100 × 0.62137 =
		// 62.137, which Math.round shows as "62" with the unit "Miles".
		if ("MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES")))
		{
			odometerValue = serviceBean.getOdometer() * 0.62137119223733;
			unit = "Miles";
		}
		else
		{
			odometerValue = serviceBean.getOdometer();
			unit = "Km";
		}
		odometerUnitView.setText(unit);
		if (isEditMode)
		{
			yearView.setText(serviceBean.getVehicleYear());
			makeView.setText(serviceBean.getVehicleMake());
			modelView.setText(serviceBean.getVehicleModel());
			specMismatchInfo.setVisibility(View.GONE);
		}
		else
		{
			specMismatchInfo.setVisibility(View.VISIBLE);
		}
		if (odometerValue != null)
		{
			odometerInput.setText(String.valueOf(Math.round(odometerValue)));
		}
	}

	@Override
	public String getScreenName()
	{
		return ScheduleServiceVehicleDetailsFragment.class.getName();
	}

	@Override
	public String getModuleName()
	{
		return "ScheduleService";
	}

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
		if (v.getId() == R.id.ss_vehicle_year)
		{
			showYearPicker();
		}
		else if (v.getId() == R.id.ss_vehicle_make)
		{
			if (Utils.isBlankString(yearView.getText().toString()))
			{
				AppNavigator.getInstance().showSnackbar(makeView, getString(R.string.ss_vehicle_error_no_year));
			}
			else
			{
				showMakePicker();
			}
		}
		else if (v.getId() == R.id.ss_vehicle_model)
		{
			if (Utils.isBlankString(makeView.getText().toString()))
			{
				AppNavigator.getInstance().showSnackbar(modelView, getString(R.string.ss_vehicle_error_no_make));
			}
			else
			{
				showModelPicker();
			}
		}
		else if (v.getId() == R.id.ss_vehicle_cancel_btn)
		{
			onReturnedToForeground();
		}
		else if (v.getId() == R.id.ss_vehicle_save_btn)
		{
			// Only the first empty field in year, make, model order gets an error on each tap, so
			// the user fixes them one at a time.
			if (Utils.isBlankString(yearView.getText().toString()))
			{
				yearView.setError(getString(R.string.ss_vehicle_error_empty_year));
			}
			else if (Utils.isBlankString(makeView.getText().toString()))
			{
				makeView.setError(getString(R.string.ss_vehicle_error_empty_make));
			}
			else if (Utils.isBlankString(modelView.getText().toString()))
			{
				modelView.setError(getString(R.string.ss_vehicle_error_empty_model));
			}
			else if (!makeView.getText().toString().equals(serviceBean.getVehicleMake()) || !modelView.getText().toString().equals(serviceBean.getVehicleModel()) || !yearView.getText().toString().equals(serviceBean.getVehicleYear()))
			{
				AppNavigator.getInstance().showProgress(R.string.obd_installation_update_progress);
				CommunicationService.getInstance().enqueue(new UpdateMakeModelYearCommTask(serviceBean.getDeviceId(), makeView.getText().toString(), modelView.getText().toString(), yearView.getText().toString(), new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// The reply can arrive after the fragment is detached, so the handler
						// returns before touching any views.
						if (getActivity() == null)
						{
							// Fragment is detached
							return;
						}
						AppNavigator.getInstance().hideProgress();
						switch (msg.what)
						{
							// On success the trackee data is reset for sync and the local changes
							// are applied. On failure the entered values stay in place so the user
							// can retry: a snackbar is shown when offline, otherwise an alert with
							// the message from the reply. Any other message code only hides the
							// progress.
							case 1:
								TrackeeManager.getInstance().resetTrackeeForSync();
								applyVehicleChanges();
								break;
							case 0:
								if (!NetworkUtils.isNetworkAvailable())
								{
									AppNavigator.getInstance().showSnackbar(modelView, getString(R.string.ss_no_network_msg));
								}
								else
								{
									AppNavigator.getInstance().showAlert(getString(R.string.error), Utils.getErrorMessage(msg));
								}
								break;
						}
					}
				}));
			}
			else
			{
				applyVehicleChanges();
			}
		}
	}

	/**
	 * Copies the three texts into the bean, converts the odometer input back to kilometres, then
	 * leaves the screen. A blank odometer stores 0. Example: in miles mode, "62" becomes 62 ×
	 * 1.609344 = 99.779 km.
	 */
	private void applyVehicleChanges()
	{
		serviceBean.setVehicleYear(yearView.getText().toString());
		serviceBean.setVehicleMake(makeView.getText().toString());
		serviceBean.setVehicleModel(modelView.getText().toString());
		// The bean keeps the odometer in kilometres
		double odometerValue = 0;
		if ("MILES".equalsIgnoreCase(AppSettings.getInstance().getString("distance", "MILES")))
		{
			if (!Utils.isBlankString(odometerInput.getText().toString()))
			{
				odometerValue = Double.parseDouble(odometerInput.getText().toString()) * 1.609344;
			}
		}
		else
		{
			if (!Utils.isBlankString(odometerInput.getText().toString()))
			{
				odometerValue = Double.parseDouble(odometerInput.getText().toString());
			}
		}
		serviceBean.setOdometer(odometerValue);
		AppNavigator.getInstance().goBack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			serviceBean = (ScheduleServiceBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
			isEditMode = getArguments().getBoolean("IS_EDIT_MODE", false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.ss_vehicle_details, container, false);
		StepBar stepBar = view.findViewById(R.id.ss_step_bar);
		vehicleIcon = view.findViewById(R.id.ss_vehicle_ic);
		selectedVehicleName = view.findViewById(R.id.ss_selected_vehicle_name);
		specMismatchInfo = view.findViewById(R.id.ss_selected_vehicle_spec_mismatch_info);
		yearView = view.findViewById(R.id.ss_vehicle_year);
		makeView = view.findViewById(R.id.ss_vehicle_make);
		modelView = view.findViewById(R.id.ss_vehicle_model);
		odometerInput = view.findViewById(R.id.ss_vehicle_odo);
		odometerUnitView = view.findViewById(R.id.ss_vehicle_odo_unit);
		yearView.setOnClickListener(this);
		makeView.setOnClickListener(this);
		modelView.setOnClickListener(this);
		view.findViewById(R.id.ss_vehicle_cancel_btn).setOnClickListener(this);
		view.findViewById(R.id.ss_vehicle_save_btn).setOnClickListener(this);
		initViews();
		// The two resource arrays are concatenated in order and passed to the step bar together
		// with 2 and 6.
		int[] stepBarIndexes = ArrayUtils.addAll(getResources().getIntArray(R.array.step_bar_1), getResources().getIntArray(R.array.step_bar_2));
		StepBar.Info info = new StepBar.Info(2, 6, stepBarIndexes);
		stepBar.setStepInfo(info);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		if (selectionDialog != null)
		{
			selectionDialog.dismiss();
			selectionDialog = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CommunicationService.getInstance().removeListener(this);
		// Pickers are dismissed on pause as well as on view teardown, so none survives
		// backgrounding. Nulling the field keeps the second path from dismissing the same picker
		// again.
		if (selectionDialog != null)
		{
			selectionDialog.dismiss();
			selectionDialog = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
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
		// Also reached from the cancel button, so cancel and returning from the background share
		// one exit route.
		if (isEditMode)
		{
			AppNavigator.getInstance().goBack();
		}
		else
		{
			AppNavigator.getInstance().popBackStackTo(VehicleSearchFragment.class.getName());
		}
	}

	private void showYearPicker()
	{
		// The current text, trimmed, becomes the preselected entry; a blank field gives null,
		// which means nothing is preselected.
		String selected = null;
		if (!Utils.isBlankString(yearView.getText().toString()))
		{
			selected = yearView.getText().toString().trim();
		}

		if (yearAdapter == null)
		{
			yearAdapter = new AcesYearOptions(selected);
		}
		yearAdapter.setSelectedYear(selected);
		selectionDialog = BottomSheetPicker.builder(yearView.getContext()).setTitle(getString(R.string.select_year)).setDataProvider(yearAdapter).setGravity(17).setSelected(selected).setListener(new BottomSheetPicker.SelectionListener()
		{
			@Override
			public void onSelected(List selection)
			{
				if (selection == null || selection.isEmpty())
				{
					return;
				}
				yearView.setError(null);
				String item = (String) selection.get(0);
				// Picking a different year clears make and model, because both depend on the year.
				// Example: switching from 2018 to 2019 empties both, while picking 2018 again
				// keeps them.
				if (!item.equals(yearView.getText().toString()))
				{
					yearView.setText(item);
					makeView.setText("");
					modelView.setText("");
				}
			}
		}).show();
	}

	private void showMakePicker()
	{
		String selected = null;
		if (!Utils.isBlankString(makeView.getText().toString()))
		{
			selected = makeView.getText().toString().trim();
		}

		if (makeAdapter == null)
		{
			// The stored year is refreshed on every opening, so a make list built for an earlier
			// year is not reused.
			makeAdapter = new AcesMakeOptions(yearView.getText().toString(), selected);
		}
		makeAdapter.setYear(yearView.getText().toString());
		makeAdapter.setSelectedMake(selected);
		selectionDialog = BottomSheetPicker.builder(modelView.getContext()).setTitle(getString(R.string.select_make)).setDataProvider(makeAdapter).setGravity(17).setSelected(selected).setListener(new BottomSheetPicker.SelectionListener()
		{
			@Override
			public void onSelected(List selection)
			{
				if (selection == null || selection.isEmpty())
				{
					return;
				}
				makeView.setError(null);
				String item = (String) selection.get(0);
				// A different make clears the model, which depends on it; choosing the same make
				// keeps the model.
				if (!item.equals(makeView.getText().toString()))
				{
					makeView.setText(item);
					modelView.setText("");
				}
			}
		}).show();
	}

	private void showModelPicker()
	{
		String selected = null;
		if (!Utils.isBlankString(modelView.getText().toString()))
		{
			selected = modelView.getText().toString().trim();
		}

		if (modelAdapter == null)
		{
			modelAdapter = new AcesModelOptions(yearView.getText().toString(), makeView.getText().toString(), selected);
		}
		modelAdapter.setYearAndMake(yearView.getText().toString(), makeView.getText().toString());
		modelAdapter.setSelectedModel(selected);
		selectionDialog = BottomSheetPicker.builder(modelView.getContext()).setTitle(getString(R.string.select_model)).setDataProvider(modelAdapter).setGravity(17).setSelected(selected).setListener(new BottomSheetPicker.SelectionListener()
		{
			@Override
			public void onSelected(List selection)
			{
				if (selection == null || selection.isEmpty())
				{
					return;
				}
				modelView.setError(null);
				// The model is the last link in the chain, so it is set without comparison and
				// nothing below it needs clearing.
				CharSequence item = (CharSequence) selection.get(0);
				modelView.setText(item);
			}
		}).show();
	}
}
