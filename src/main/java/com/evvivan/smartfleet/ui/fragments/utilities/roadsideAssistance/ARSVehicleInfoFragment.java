/*
 * Collects and validates the phone number and VIN for a roadside assistance request, then asks the
 * remote service whether the vehicle has a benefit. The VIN can come from earlier input, the
 * paired vehicle's local record, the latest pairing history, or a camera scan. The Next button
 * works in two stages, tracked by its tag. On the first tap it checks the fields, gets a token if
 * needed, then chains a session request and a benefits request and shows the returned make, model,
 * year and color. On the second tap it writes the chosen color into that benefit and opens the
 * service type screen with the shared request data.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import org.joda.time.DateTime;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;
import scanner.VinScanContract;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.HeaderOptions;
import com.evvivan.framework.util.HeaderStyle;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.pair.PairingHistoryCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.AllstateTokenCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.dbobjects.PairingHistory;
import com.evvivan.smartfleet.ui.fragments.settings.ContactUsFragment;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.ContactUsTopic;
import com.evvivan.smartfleet.utility.pojo.AllStateBenefit;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import database.DatabaseManager;

import java.util.ArrayList;

public class ARSVehicleInfoFragment extends FleetBaseFragment implements View.OnClickListener
{
	public static final String TAG = "ARSVehicleInfoFragment";

	private TextInputLayout phoneLayout;
	private TextInputLayout vinLayout;
	private ImageView vinScanButton;
	private View detailsContainer;
	private TextView makeView;
	private TextView modelView;
	private TextView yearView;
	private Spinner colorSpinner;
	private TextView nextButton;
	/**
	 * Color names and color ints are parallel lists: the same index gives a spinner label and its
	 * swatch, and the chosen name is written back to the vehicle.
	 */
	private ArrayList colorNames;
	private ArrayList colorValues;
	/**
	 * Saved when moving to the next screen, so a rebuilt view shows what the user entered instead
	 * of the defaults.
	 */
	private String savedVin;
	private String savedPhone;
	/**
	 * Kept so a new error dialog can close the previous one and onDestroyView can close any that
	 * is still open.
	 */
	private AppDialog errorDialog;

	/**
	 * Reads both color lists by position; the count comes from the names list, so the values list
	 * must have at least as many entries.
	 */
	private class ColorAdapter extends BaseAdapter
	{

		@Override
		public String getItem(int position)
		{
			return (String) colorNames.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return colorNames.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Inflates only when the spinner has no recycled cell to reuse.
			if (convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.ars_vehiclec_color_cell, parent, false);
			}

			convertView.findViewById(R.id.ars_vehicle_color_cell_color).setBackgroundColor((Integer) colorValues.get(position));
			((TextView) convertView.findViewById(R.id.ars_vehicle_color_cell_name)).setText((CharSequence) colorNames.get(position));

			return convertView;
		}
	}

	/**
	 * Registered as a field initializer because AndroidX requires result launchers to be
	 * registered before the fragment is created; the scanner's result arrives in this callback.
	 */
	private final ActivityResultLauncher vinScanLauncher = registerForActivityResult(new VinScanContract(), new ActivityResultCallback()
	{

		@Override
		public void onActivityResult(Object obj)
		{
			VinScanContract.ScanResult result = (VinScanContract.ScanResult) obj;
			handleScanResult(result);
		}


		public void handleScanResult(VinScanContract.ScanResult scanResult)
		{

			// A cancelled scan closes silently with no dialog.
			if (scanResult.status == VinScanContract.ScanStatus.USER_CANCELLED)
			{
				return;
			}

			final String s = scanResult.contents;

			AppDialog.Builder builder = new AppDialog.Builder(getActivity());
			// A blank scan result gets a generic scan error instead of the VIN check.
			if (AppUtils.isBlankString(s))
			{
				builder.setTitle(R.string.error).setMessage(R.string.self_install_scan_err_msg).setCancelable(true)
						.setNeutralButton(R.string.ok, null);
			}
			else
			{
				final String value = s.trim();

				// Only trimmed values of 17 to 20 characters are offered for confirmation, e.g. 16
				// characters gives the invalid VIN error and 17 asks for confirmation; 20 matches
				// the field's length filter.
				if (value.length() >= 17 && value.length() <= 20)
				{
					String msg = String.format(BaseApplication.getAppContext().getString(R.string.self_install_scan_msg), "VIN", value);

					DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only a confirmed scan overwrites the VIN field; "No" leaves it as it
							// was and moves focus there for typing.
							vinLayout.getEditText().setText(value);
							dialog.dismiss();
						}
					};

					DialogInterface.OnClickListener negativeClick = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							vinLayout.requestFocus();
						}
					};

					// Not cancelable, so the user must answer Yes or No.
					builder.setTitle(R.string.self_install_submit_cnfm_title).setMessageText(msg).setCancelable(false).setPositiveButton(R.string.yes, positiveClick)
							.setNegativeButton(R.string.no, negativeClick);
				}
				else
				{
					builder.setTitle(R.string.error).setMessage(R.string.obd_installation_invalid_vin).setCancelable(true)
							.setNeutralButton(R.string.ok, null);
				}
			}

			// One show call serves all three branches of the builder set up above.
			builder.show();
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Filled in onCreate, which runs before onCreateView, so the adapter has data when the
		// spinner is built.
		colorNames = new ArrayList();
		colorNames.add("black");
		colorNames.add("blue");
		colorNames.add("brown");
		colorNames.add("burgundy");
		colorNames.add("gold");
		colorNames.add("green");
		colorNames.add("grey");
		colorNames.add("orange");
		colorNames.add("purple");
		colorNames.add("red");
		colorNames.add("silver");
		colorNames.add("white");
		colorNames.add("yellow");

		colorValues = new ArrayList();
		// Color ints in the same order as the names above, used as cell backgrounds by
		// ColorAdapter.
		colorValues.add(-16777216);
		colorValues.add(-16776961);
		colorValues.add(-10403546);
		colorValues.add(-8388576);
		colorValues.add(-10496);
		colorValues.add(-16711936);
		colorValues.add(-7829368);
		colorValues.add(-23296);
		colorValues.add(-11199861);
		colorValues.add(-65536);
		colorValues.add(-4144960);
		colorValues.add(-1);
		colorValues.add(-256);

	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ars_vehicle_info, container, false);

		phoneLayout = (TextInputLayout) view.findViewById(R.id.ars_vehicle_info_ph_number);
		phoneLayout.setTypeface(FontLoader.load(FontFamily.PROXIMANOVA.getName()));
		// Input is capped at 10 characters, matching the exact length of 10 that onClick requires.
		phoneLayout.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		phoneLayout.getEditText().setTypeface(FontLoader.load(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));

		vinLayout = (TextInputLayout) view.findViewById(R.id.ars_vehicle_info_vin);
		vinLayout.setTypeface(FontLoader.load(FontFamily.PROXIMANOVA.getName()));
		// VIN input is capped at 20 characters and shown in upper case.
		vinLayout.getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(20), new InputFilter.AllCaps() });
		vinLayout.getEditText().setTypeface(FontLoader.load(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));

		vinScanButton = (ImageView) view.findViewById(R.id.ars_vehicle_info_vin_scan);
		vinScanButton.setOnClickListener(this);

		detailsContainer = view.findViewById(R.id.ars_vehicle_info_details_container);
		makeView = (TextView) view.findViewById(R.id.ars_vehicle_info_make);
		modelView = (TextView) view.findViewById(R.id.ars_vehicle_info_model);
		yearView = (TextView) view.findViewById(R.id.ars_vehicle_info_year);
		colorSpinner = (Spinner) view.findViewById(R.id.ars_vehicle_info_color);
		ColorAdapter colorAdapter = new ColorAdapter();
		colorSpinner.setAdapter(colorAdapter);

		nextButton = (TextView) view.findViewById(R.id.ars_vehicle_info_next);
		// An empty tag marks the not-yet-validated stage; onClick switches stages only when the
		// tag reads VALIDATED.
		nextButton.setTag("");
		nextButton.setOnClickListener(this);

			// The phone number saved from an earlier pass wins; otherwise the user's profile
			// number is used.
			if (!AppUtils.isBlankString(savedPhone))
			{
				phoneLayout.getEditText().setText(savedPhone);
			}
			else
			{
				String phNumber = UserManager.getCurrentUser().primaryContactNumber;
				if (!AppUtils.isBlankString(phNumber))
				{
					phNumber = phNumber.trim();
					// Longer numbers keep only their last 10 characters, e.g. a 12 character
					// number loses its first two, so it fits the 10 character filter.
					if(phNumber.length() <= 10)
					{
						phoneLayout.getEditText().setText(phNumber);
					}
					else
					{
						phoneLayout.getEditText().setText(phNumber.substring(phNumber.length() - 10));
					}
				}
			}

		// VIN source order: saved value, then the paired trackee's vehicle record in the local
		// database, then the newest pairing history fetched from the server.
		if (!AppUtils.isBlankString(savedVin))
		{
			vinLayout.getEditText().setText(savedVin);
		}
		else
		{
			if (UserManager.getCurrentUser().isPaired && !AppUtils.isBlankString(UserManager.getCurrentUser().getTrackeeId()))
			{
				DatabaseManager dbManager = DatabaseManager.getInstance();
				String trackeeId = UserManager.getCurrentUser().getTrackeeId();
				// Quotes are doubled so the id cannot break out of the SQL literal
				ArrayList list = dbManager.query(VehicleRecord.class, "TRACKEE_ID='" + trackeeId.replace("'", "''") + "'");
				if (list != null && !list.isEmpty())
				{
					// Only the first matching record's VIN is used.
					vinLayout.getEditText().setText(((VehicleRecord) list.get(0)).vin);
				}
			}
			else
			{
				AppNavigator.get().showProgress(R.string.ars_vehicle_info_vin_progress);
				CommunicationService.getInstance().enqueue(
						new PairingHistoryCommTask(1, new CommunicationHandler()
						{
							@Override
							public void handleMessage(Message msg)
							{

								// Progress is hidden for every result; the VIN is filled in only
								// on success.
								AppNavigator.get().hideProgress();

								if (msg.what == 1)
								{
									// Reads the pairing history from the local database newest
									// END_DATE first, so row 0 is the most recent pairing.
									ArrayList pairingHistoryList = DatabaseManager.getInstance()
											.queryOrdered(PairingHistory.class, null, "END_DATE DESC");
									if (pairingHistoryList != null && !pairingHistoryList.isEmpty())
									{
										vinLayout.getEditText().setText(((PairingHistory) pairingHistoryList.get(0)).vin);
									}
								}
							}
						}));
			}
		}


		return view;
	}

	@Override
	public String getScreenName()
	{
		return "ARSVehicleInfoFragment";
	}

	@Override
	public void initViews() {
	}

	@Override
	public String getServiceName()
	{
		return "AllStateRescueService";
	}

	/**
	 * Set by a successful benefits lookup and read on the second tap of Next, which needs its
	 * first vehicle.
	 */
	private AllStateBenefit benefit;

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.ars_vehicle_info_next)
		{
			// On the first tap validate the phone number and VIN, then fetch the vehicle details and
			// display them. The user can then modify the details and move next
			if (nextButton.getTag() == null || !"VALIDATED".equalsIgnoreCase(nextButton.getTag().toString()))
			{
				// Each check shows a header error with its own code and returns. When the check
				// passes, the header is cleared only if it still shows that same code, so errors
				// raised elsewhere stay visible.
				if (AppUtils.isBlankString(phoneLayout.getEditText().getText().toString()))
				{
					AppNavigator.get().showHeaderError(R.string.ars_vehicle_info_ph_missing,
							new HeaderOptions(1001, HeaderStyle.DEFAULT));
					return;
				}
				else if (AppNavigator.get().getErrorStatus().getCode() == 1001)
				{
					AppNavigator.get().clearErrorStatus();
				}

				if (phoneLayout.getEditText().getText().toString().trim().length() != 10)
				{
					AppNavigator.get().showHeaderError(R.string.ars_vehicle_info_ph_invalid,
							new HeaderOptions(1002, HeaderStyle.DEFAULT));
					return;
				}
				else if (AppNavigator.get().getErrorStatus().getCode() == 1002)
				{
					AppNavigator.get().clearErrorStatus();
				}

				if (AppUtils.isBlankString(vinLayout.getEditText().getText().toString()))
				{
					AppNavigator.get().showHeaderError(R.string.ars_vehicle_info_vin_missing,
							new HeaderOptions(1003, HeaderStyle.DEFAULT));
					return;
				}
				else if (AppNavigator.get().getErrorStatus().getCode() == 1003)
				{
					AppNavigator.get().clearErrorStatus();
				}

				// Trimmed VINs shorter than 17 are rejected; with the 20 character filter, 17 to
				// 20 characters pass.
				if (vinLayout.getEditText().getText().toString().trim().length() < 17)
				{
					AppNavigator.get().showHeaderError(R.string.ars_vehicle_info_vin_invalid,
							new HeaderOptions(1004, HeaderStyle.DEFAULT));
					return;
				}
				else if (AppNavigator.get().getErrorStatus().getCode() == 1004)
				{
					AppNavigator.get().clearErrorStatus();
				}

				if (!NetworkUtils.isNetworkAvailable())
				{
					AppNavigator.get().showHeaderError(R.string.no_network_msg, AppNavigator.NO_NETWORK_STATUS);
					return;
				}
				else if (AppNavigator.get().getErrorStatus() == AppNavigator.NO_NETWORK_STATUS)
				{
					AppNavigator.get().clearErrorStatus();
				}

				// The previous session id and VIN are removed before a new lookup, and
				// lookupBenefit stores fresh ones once the session request succeeds.
				AppPreferences.getInstance().remove("ARS_SESSION_ID");
				AppPreferences.getInstance().remove("ARS_SESSION_VIN");

				// A token is fetched when none is stored or its expiry time is before now; a
				// missing expiry defaults to -1, which always counts as expired.
				if (AppPreferences.getInstance()
						.getString("ARS_TOKEN", null) == null || AppPreferences.getInstance().
						getLong("ARS_TOKEN_VALID_UNTIL", -1L) < DateTime.now().getMillis())
				{
					AppNavigator.get().showProgress(R.string.ars_vehicle_info_validation_progress);
					CommunicationService.getInstance().enqueue(new AllstateTokenCommTask(new CommunicationHandler()
					{
						@Override
						public void handleMessage(android.os.Message msg)
						{
							// what 0 is failure and 1 is success; other values do nothing.
							switch (msg.what)
							{
								case 0:
									// Failure
									String message = AppUtils.getErrorFromMessage(msg);
									if (AppUtils.isBlankString(message))
									{
										message = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
									}

									AppNavigator.get().hideProgress();
									AppNavigator.get().showAlertMessage(BaseApplication.getAppContext().getString(R.string.error), message);
									break;

								case 1:

									// Progress stays visible here because lookupBenefit hides it
									// when its requests finish.
									lookupBenefit();
									break;
							}
						}
					}));
				}
				else
				{
					// Progress is shown on this path too, so lookupBenefit's hide calls match a
					// show in both branches.
					AppNavigator.get().showProgress(R.string.ars_vehicle_info_validation_progress);
					lookupBenefit();
				}
			}
			else
			{

				// Position -1 means the spinner has no selection.
				if (colorSpinner.getSelectedItemPosition() == -1)
				{
					AppNavigator.get().showMessage(R.string.ars_vehicle_info_color_invalid);
					return;
				}

				// Uses the first vehicle of the benefit found on the validating tap.
				AllStateBenefit.AllStateVehicle vehicle = (AllStateBenefit.AllStateVehicle) benefit.getVehicles().get(0);
				// Stored in upper case, e.g. "grey" becomes "GREY".
				vehicle.setColor(((String) colorNames.get(colorSpinner.getSelectedItemPosition())).toUpperCase());

				// Saved so that coming back to this screen restores the entered values.
				savedVin = vinLayout.getEditText().getText().toString();
				savedPhone = phoneLayout.getEditText().getText().toString();

				ARSServiceTypeFragment fragment = new ARSServiceTypeFragment();

				Bundle args = new Bundle();
				// Takes the request data passed to this fragment, adds the phone and benefit, and
				// hands it on under the same key.
				RoadsideAssistanceData data = (RoadsideAssistanceData)getArguments().getSerializable("SERVICE_REQUEST_DATA");
				data.setEmail(phoneLayout.getEditText().getText().toString());
				data.setBenefit(benefit);

				args.putSerializable("SERVICE_REQUEST_DATA", data);
				fragment.setArguments(args);

				AppNavigator.get().showFragment(fragment);
			}
		}
		else if (v.getId() == R.id.ars_vehicle_info_vin_scan)
		{
			// Sets up the scanner screen; its result goes to the vinScanLauncher callback.
			ScanOptions options = new ScanOptions();
			options.setBeepEnabled(true);
			options.setOrientationLocked(false);
			options.setHelpTitle(BaseApplication.getAppContext().getString(R.string.ars_scan_help_title));
			options.setHelpContent(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_hint),
					R.layout.ars_vehicle_info_scan_help);

			vinScanLauncher.launch(options);
		}
	}

	/**
	 * Method to lookup the AllState benefits for the VIN request made by the user
	 */
	private void lookupBenefit()
	{
		// Runs two requests in sequence, a session for the VIN and then the benefits, checking the
		// network before each. Every failure path hides the progress shown by the caller.
		if (!NetworkUtils.isNetworkAvailable())
		{
			AppNavigator.get().hideProgress();
			AppNavigator.get().showHeaderError(R.string.no_network_msg, AppNavigator.NO_NETWORK_STATUS);
			return;
		}

		// The trimmed VIN is captured once, so the value stored with the session is the one that
		// was sent.
		final String vin = vinLayout.getEditText().getText().toString().trim();
		AllStateVolleyRequests.requestSession(vin, new AllStateVolleyRequests.ServiceCallback()
		{
			@Override public void onError(VolleyError error)
			{
				AppNavigator.get().hideProgress();
				AppNavigator.get().showAlertDialog(R.string.error, R.string.unexpected_error_msg);
			}

			@Override public void onSuccess(JsonObject response)
			{
				try
				{
					// If the response has no sessionId, this line throws and the catch below shows
					// the generic error.
					String sessionId = response.get("sessionId").getAsString();
					if (AppUtils.isBlankString(sessionId))
					{
						AppNavigator.get().hideProgress();
						AppNavigator.get().showAlertDialog(R.string.error, R.string.unexpected_error_msg);
					}
					else
					{
						// The session VIN and id are stored before the benefits request is sent.
						AppPreferences.getInstance().putString("ARS_SESSION_VIN", vin);
						AppPreferences.getInstance().putString("ARS_SESSION_ID", sessionId);

						if (!NetworkUtils.isNetworkAvailable())
						{
							AppNavigator.get().hideProgress();
							AppNavigator.get().showHeaderError(R.string.no_network_msg, AppNavigator.NO_NETWORK_STATUS);
							return;
						}

						AllStateVolleyRequests.getBenefits(new AllStateVolleyRequests.ServiceCallback()
						{
							@Override
							public void onError(VolleyError error)
							{
								AppNavigator.get().hideProgress();

								// HTTP 400 is treated as the vehicle not being covered and its
								// body is logged; other errors get the generic message.
								if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400)
								{
									FileLogger.error("ARSVehicleInfo",
											"Response data : " + new String(error.networkResponse.data));

									showErrorDialog(R.string.ars_benefit_err_vehicle_not_covered_title,
											R.string.ars_benefit_err_vehicle_not_covered_msg);
								}
								else
								{
									AppNavigator.get().showAlertDialog(R.string.error, R.string.unexpected_error_msg);
								}

							}

							@Override
							public void onSuccess(JsonObject response)
							{

								AppNavigator.get().hideProgress();
								// Assigned before the detached check, so the field holds the
								// parsed result even if the views are no longer used.
								benefit = new Gson().fromJson(response.toString(), AllStateBenefit.class);
								// A detached fragment stops here, before any view or dialog is
								// touched.
								if (isDetached())
								{
									return;
								}

								if (benefit == null || benefit.getVehicles() == null || benefit.getVehicles().isEmpty())
								{
									showErrorDialog(R.string.ars_benefit_err_vehicle_not_covered_title,
											R.string.ars_benefit_err_vehicle_not_covered_msg);
								}
								else
								{
									// A usage count of 3 or more shows the limit dialog, e.g. 2
									// goes on to show the vehicle and 3 stops.
									if (benefit.getUsageCount() >= 3)
									{
										showErrorDialog(R.string.ars_benefit_err_limit_exhausted_title,
												R.string.ars_benefit_err_limit_exhausted_msg);
									}
									else
									{
										final AllStateBenefit.AllStateVehicle vehicle = (AllStateBenefit.AllStateVehicle) benefit.getVehicles().get(0);
										// Posted through a view so the updates run on its UI
										// thread.
										makeView.post(new Runnable()
										{
											@Override
											public void run()
											{
												//Disable the PH number, VIN and VIN Scan button
												phoneLayout.setEnabled(false);
												// The phone, VIN and scan button are locked once
												// validated, so what is sent next matches what was
												// checked.
												vinLayout.setEnabled(false);
												vinScanButton.setEnabled(false);

												makeView.setText(vehicle.getMake());
												modelView.setText(vehicle.getModel());
												yearView.setText(vehicle.getYear());

												// Matches the service's color without case, e.g.
												// "RED" selects "red" at index 9. An unknown or
												// blank color falls back to index 0, and the vehicle
												// gets that name in upper case so it always has a
												// value.
												if (!AppUtils.isBlankString(vehicle.getColor()) && colorNames.contains(vehicle.getColor().toLowerCase()))
												{
													colorSpinner.setSelection(colorNames.indexOf(vehicle.getColor().toLowerCase()));
												}
												else
												{
													// set default value
													vehicle.setColor(((String) colorNames.get(0)).toUpperCase());
													colorSpinner.setSelection(0);
												}

												//Mark the details as validated for the next tap
												nextButton.setTag("VALIDATED");

												// Reveals the vehicle details and relabels the
												// button for the confirming tap.
												detailsContainer.setVisibility(View.VISIBLE);
												nextButton.setText(R.string.ars_vehicle_info_confirm_btn);
											}
										});

									}
								}

							}
						});
					}
				}
				catch (Exception e)
				{
					// Parse or field errors end with progress hidden and the generic error dialog.
					FileLogger.debug(TAG, "Exception is :" + e.getMessage());
					AppNavigator.get().hideProgress();
					AppNavigator.get().showAlertDialog(R.string.error, R.string.unexpected_error_msg);
				}
			}
		});

	}

	/**
	 * Helper method to show error dialog if there is some issue with the benefits validation
	 */
	private void showErrorDialog(int title, int message)
	{
		// Closes any dialog already showing so only one error is on screen.
		if (errorDialog != null && errorDialog.isShowing())
		{
			errorDialog.dismiss();
		}

		AppDialog.Builder builder = new AppDialog.Builder(getActivity());
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
		((TextView) dialogView.findViewById(R.id.ars_err_dialog_title)).setText(title);
		((TextView) dialogView.findViewById(R.id.ars_err_dialog_msg)).setText(message);

		builder.setView(dialogView);
		builder.setCancelable(false);
		// The contact button opens Contact Us with the roadside topic preselected by its ordinal;
		// the positive button, labelled cancel, only closes the dialog.
		builder.setNegativeButton(R.string.ars_service_type_contact_title, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				ContactUsFragment contactUsFragment = new ContactUsFragment();
				Bundle args = new Bundle();
				args.putInt("CONTACT_US_SELECTED_TOPIC", ContactUsTopic.ROADSIDE.ordinal());
				contactUsFragment.setArguments(args);
				AppNavigator.get().showFragment(contactUsFragment);
			}
		});
		builder.setPositiveButton(R.string.cancel, null);
		// The reference is kept for the next call and for onDestroyView.
		errorDialog = builder.show();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Closes an open error dialog together with the view so it does not outlive it.
		if (errorDialog != null && errorDialog.isShowing())
		{
			errorDialog.dismiss();
		}
	}
}
