/*
 * Builds the rule sets of a ReminderAlert passed in through the arguments, then passes the alert
 * to ReminderDeliveryFragment. The user picks a service type and checks distance, time or
 * engine-hour thresholds. Save rule turns the form into a RuleSet and appends it to entryData's
 * rule-set list, which ReminderRulesAdapter displays from the same list object. The adapter calls
 * back into removeRule and editRule. Service types for the autocomplete come first from a JSON
 * cache in preferences, then from a user-lite comm task and/or a services Volley request, while
 * emptyView shows loading, empty or error states. Distances are stored in kilometres when the unit
 * is MILES, and times are stored in days.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.UserLiteCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.MaintenanceAndFuelVolleyRequests;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceService;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderAlert.RuleCondition;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderAlert.RuleSet;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFace;
import app.AppNavigator;
import app.BaseApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import database.DatabaseManager;
import input.RangeTextWatcher;

public class ReminderDetailsFragment extends FleetBaseFragment implements VolleyCallback,
		ConnectivityReceiver.ConnectivityListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ReminderRulesAdapter.RuleActionListener
{
	private View contentView;
	private EmptyDataLayout emptyView;
	private ScrollView scrollView;

	/**
	 * Null until filled from the preferences cache in onViewCreated or by onResponse; kept as a
	 * field, so a recreated view reuses it.
	 */
	private ArrayList<MaintenanceService> serviceTypes;

	/**
	 * Read from AppSettings key "distance", defaulting to "MILES"; decides whether distances are
	 * converted on save, on edit and in the rule list.
	 */
	private String distanceUnit;
	/**
	 * The alert under construction; its rule-set list is the same object the rules adapter reads,
	 * so changes here show after refreshRulesList.
	 */
	private ReminderAlert entryData;
	private EditText reminderNameInput;
	private AutoCompleteTextView serviceTypeInput;

	private View savedServicesContainer;
	private ReminderRulesAdapter rulesAdapter;

	private CheckBox milesCheckBox;
	private View milesContainer;
	private EditText milesInput;

	private CheckBox timeCheckBox;
	private View timeContainer;
	private Spinner timeUnitSpinner;
	private EditText timeInput;

	private CheckBox engineCheckBox;
	private View engineContainer;
	private EditText engineInput;

	/**
	 * Stops a second user-lite task from being queued while one is pending; cleared by the
	 * handler's result, onResponse or onError.
	 */
	private boolean isLoadingServices;

	@Override
	public void initViews()
	{
		// NO-OP
	}

	@Override
	public String getTrackingName()
	{
		return "ReminderDetailsFragment";
	}

	@Override
	public String getModuleName()
	{
		return "Maintenance";
	}

	/**
	 * Decides whether service types must be fetched, and switches between the loading view and the
	 * form.
	 */
	private void loadServiceTypes()
	{
		// Loading is needed when no list is held or the local user-lite table is empty; for
		// example, a cached list with zero UserLiteRecord rows still takes this path.
		if (serviceTypes == null || DatabaseManager.getInstance().count(UserLiteRecord.class, null) == 0)
		{
			contentView.setVisibility(View.GONE);
			emptyView.showLoading(R.string.se_fetching_service_list);
			emptyView.setVisibility(View.VISIBLE);

			// A user-lite task is already pending, so the loading view is shown again but nothing
			// new is queued.
			if (isLoadingServices)
			{
				return;
			}

			// Whether the user-lite endpoint is due for a sync decides if that task runs before
			// the services request.
			boolean loadUserLite = AppUtils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.USER_LITE,
					UserLiteRecord.class, null);

			FileLogger.debug("ReminderDetailsFragment", "userLite call required : " + loadUserLite);

			if (loadUserLite)
			{
				isLoadingServices = true;
				CommunicationService.getInstance().enqueue(new UserLiteCommTask(new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						// what 0 is handled as failure and 1 as success; any other value changes
						// nothing and leaves isLoadingServices set.
						switch (msg.what)
						{
						case 0:
							isLoadingServices = false;
							contentView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyView.showErrorFromMessage(msg);
							break;
						case 1:
							// With a list already held, for example from the cache, the form is
							// shown at once. Otherwise the list is fetched, and onResponse or
							// onError clear the flag later.
							if (serviceTypes != null && !serviceTypes.isEmpty())
							{
								isLoadingServices = false;
								emptyView.setVisibility(View.GONE);
								contentView.setVisibility(View.VISIBLE);
								serviceTypeInput.setAdapter(
										new ReminderAutoCompleteAdapter(getActivity(), serviceTypes, entryData));
							}
							else
							{
								MaintenanceAndFuelVolleyRequests.getServicesList(
										UserManager.getLoginCustomerId(""),
										ReminderDetailsFragment.this);
							}
							break;
						}
					}
				}));
			}
			else
			{
				// Sync not due: the list is fetched only when none is held, and the flag is not
				// set on this path.
				if (serviceTypes == null || serviceTypes.isEmpty())
				{
					MaintenanceAndFuelVolleyRequests.getServicesList(
							UserManager.getLoginCustomerId(""), this);
				}
			}
		}
		else
		{
			// Both a list and user-lite records exist, so no request is made. An empty list leaves
			// the empty view showing.
			if (serviceTypes.isEmpty())
			{
				contentView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			else
			{
				emptyView.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				serviceTypeInput.setAdapter(new ReminderAutoCompleteAdapter(getActivity(), serviceTypes, entryData));
			}
		}
	}

	/**
	 * Clears the service type and returns each threshold to unchecked and disabled with its
	 * default: 5000 distance, 3 at spinner position 1 (months, so 90 days), and 600 engine hours.
	 */
	private void resetForm()
	{
		serviceTypeInput.setText(null);
		milesCheckBox.setChecked(false);
		milesInput.setText("5000");
		milesContainer.setEnabled(false);
		milesInput.setEnabled(false);
		timeCheckBox.setChecked(false);
		timeInput.setText("3");
		timeContainer.setEnabled(false);
		timeUnitSpinner.setSelection(1);
		timeUnitSpinner.setEnabled(false);
		timeInput.setEnabled(false);
		engineCheckBox.setChecked(false);
		engineInput.setText("600");
		engineContainer.setEnabled(false);
		engineInput.setEnabled(false);
	}

	/**
	 * Hides the saved-rules container whenever the shared list is empty.
	 */
	private void refreshRulesList()
	{
		rulesAdapter.notifyDataSetChanged();

		if (rulesAdapter.getCount() == 0)
		{
			savedServicesContainer.setVisibility(View.GONE);
		}
		else
		{
			savedServicesContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from a row's delete button; position indexes entryData's rule-set list, the same list
	 * the adapter reads.
	 */
	@Override
	public void removeRule(int position)
	{
		entryData.getRuleSets().remove(position);

		refreshRulesList();
	}

	/**
	 * The rule set is taken out of the list and lives only in the form until Save rule appends it
	 * again as a new last entry.
	 */
	@Override
	public void editRule(int position)
	{
		RuleSet ruleSet = (RuleSet) entryData.getRuleSets().remove(position);

		refreshRulesList();
		fillFormFromRule(ruleSet);
		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Reverses the conversions in onClick so the inputs show the values the user would type.
	 */
	private void fillFormFromRule(RuleSet ruleSet)
	{
		serviceTypeInput.setText(ruleSet.getName());

		// Only the conditions present are written; the checkboxes of absent types keep their
		// current state. The unchecked cast assumes the list holds RuleCondition objects.
		for (RuleCondition condition : (List<RuleCondition>) ruleSet.getRuleConditions())
		{
			// A non-numeric required value throws NumberFormatException here, since nothing
			// catches it.
			double requiredValue = Double.parseDouble(condition.getRequiredValue());

			if (condition.getConditionType() == ReminderBase.CONDITION_DISTANCE)
			{
				// Checking the box fires onCheckedChanged, which enables the matching input and
				// container.
				milesCheckBox.setChecked(true);
				// miles

				if ("MILES".equalsIgnoreCase(distanceUnit))
				{
					// The stored value is in kilometres, so it is turned back into miles: a stored
					// 8046.72 gives Math.round(8046.72 * 0.62137...) = 5000.
					milesInput.setText(String.format(Locale.US, "%d", Math.round(requiredValue * 0.62137119223733D)));
				}
				else
				{
					// The cast truncates, so a stored 100.9 shows as 100.
					milesInput.setText(String.format(Locale.US, "%d", (int) requiredValue));
				}
			}
			else if (condition.getConditionType() == ReminderBase.CONDITION_DATE)
			{
				timeCheckBox.setChecked(true);
				// days

				if (requiredValue % 365 == 0)
				{
					// years
					timeInput.setText(String.format(Locale.US, "%d", (int)requiredValue / 365));
					timeUnitSpinner.setSelection(2);
				}
				else if (requiredValue % 30 == 0)
				{
					timeInput.setText(String.format(Locale.US, "%d", (int)requiredValue / 30));
					timeUnitSpinner.setSelection(1);
				}
				else
				{
					timeInput.setText(String.format(Locale.US, "%d", (int)requiredValue));
					timeUnitSpinner.setSelection(0);
				}
			}
			else if (condition.getConditionType() == ReminderBase.CONDITION_ENGINE_HOURS)
			{
				engineCheckBox.setChecked(true);
				engineInput.setText(String.format(Locale.US, "%d", (int) requiredValue));
			}
		}
	}

	/**
	 * Regaining a connection retries the load, which still goes through the checks in
	 * loadServiceTypes; it is skipped once the fragment is detached.
	 */
	@Override
	public void onConnectivityChanged(boolean isConnected)
	{
		if (getActivity() == null)
		{
			return;
		}

		if (isConnected)
		{
			loadServiceTypes();
		}
	}

	/**
	 * The flag is cleared before the detach check so that a later call can retry. The error
	 * replaces the form only when no list is held, so a cached list stays usable.
	 */
	@Override
	public void onError(VolleyError error)
	{
		isLoadingServices = false;

		if (getActivity() == null)
		{
			return;
		}

		if (serviceTypes == null || serviceTypes.isEmpty())
		{
			emptyView.resetEmptyState();
			emptyView.showErrorText(error.getMessage());
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches the checkbox by id and toggles its group; the time group also toggles the unit
	 * spinner.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		AppNavigator.getInstance().hideKeyboard();

		if (buttonView.getId() == R.id.se_reminder_miles_label)
		{
			milesContainer.setEnabled(isChecked);
			milesInput.setEnabled(isChecked);
		}
		else if (buttonView.getId() == R.id.se_reminder_time_label)
		{
			timeContainer.setEnabled(isChecked);
			timeUnitSpinner.setEnabled(isChecked);
			timeInput.setEnabled(isChecked);
		}
		else if (buttonView.getId() == R.id.se_reminder_engine_label)
		{
			engineContainer.setEnabled(isChecked);
			engineInput.setEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View v)
	{
		AppNavigator.getInstance().hideKeyboard();

		if (v.getId() == R.id.se_reminder_save_rule)
		{
			// Save rule: validates the name and thresholds, builds one RuleSet, and appends it
			// only after every checked input has parsed.
			if (serviceTypeInput.getText() == null || serviceTypeInput.getText().toString().trim().length() == 0)
			{
				Toast.makeText(getActivity(), "Please enter Service Type to trigger the alert.", Toast.LENGTH_SHORT).show();
				serviceTypeInput.requestFocus();
				return;
			}

			if (!milesCheckBox.isChecked() && !timeCheckBox.isChecked() && !engineCheckBox.isChecked())
			{
				Toast.makeText(getActivity(), "Please set one at least one Service Threshold to trigger alert.", Toast.LENGTH_SHORT).show();
				return;
			}

			RuleSet ruleSet = new RuleSet();
			ruleSet.setName(serviceTypeInput.getText().toString().trim());
			ruleSet.setBaseTime(System.currentTimeMillis());
			ruleSet.setOperationType("0");

			// The duplicate check uses RuleSet.equals against the saved list before any condition
			// is attached, so only the fields set above can take part in it.
			if (entryData.getRuleSets() != null && entryData.getRuleSets().contains(ruleSet))
			{
				Toast.makeText(getActivity(), "Alert for Service Type '" + ruleSet.getName()
						+ "' is already saved. Please select different service type of enter custom service name.", Toast.LENGTH_SHORT).show();
				serviceTypeInput.requestFocus();
				return;
			}

			// Each checked threshold becomes one condition. An empty input returns before anything
			// is added, because the rule set is only stored at the end.
			List<RuleCondition> conditions = new ArrayList<RuleCondition>();
			if (milesCheckBox.isChecked())
			{
				RuleCondition c = new RuleCondition();
				c.setEnable(true);
				c.setConditionType(ReminderBase.CONDITION_DISTANCE);

				if (milesInput.getText().toString().trim().length() == 0)
				{
					Toast.makeText(getActivity(), "Please enter distance.", Toast.LENGTH_SHORT).show();
					milesInput.requestFocus();
					return;
				}

				// Miles are converted to kilometres: 5000 becomes 8046.72, and the %f format
				// writes it as "8046.720000".
				double reqValue = Double.parseDouble(milesInput.getText().toString());

				if ("MILES".equalsIgnoreCase(distanceUnit))
				{
					reqValue *= 1.609344D;
				}

				c.setRequiredValue(String.format(Locale.US, "%f", reqValue));
				c.setBaseValue("0");
				conditions.add(c);
			}

			if (timeCheckBox.isChecked())
			{
				RuleCondition c = new RuleCondition();
				c.setEnable(true);
				c.setConditionType(ReminderBase.CONDITION_DATE);

				if (timeInput.getText().toString().trim().length() == 0)
				{
					Toast.makeText(getActivity(), "Please enter time.", Toast.LENGTH_SHORT).show();
					timeInput.requestFocus();
					return;
				}

				// Time is stored in days: position 1 multiplies by 30 and position 2 by 365, so 3
				// at position 1 becomes "90". The largest input, 999 years, is 364635 days, well
				// within int range.
				int reqValue = Integer.parseInt(timeInput.getText().toString());

				if (timeUnitSpinner.getSelectedItemPosition() == 1)
				{
					reqValue *= 30;
				}
				else if (timeUnitSpinner.getSelectedItemPosition() == 2)
				{
					reqValue *= 365;
				}

				c.setRequiredValue(String.format(Locale.US, "%d", reqValue));
				// The base value is the current UTC time as text, with a 12-hour clock and an
				// AM/PM marker.
				c.setBaseValue(DateTime.now(DateTimeZone.UTC)
						.toString("dd-MM-yyyy hh:mmaa", Locale.US));
				conditions.add(c);
			}

			if (engineCheckBox.isChecked())
			{
				RuleCondition c = new RuleCondition();
				c.setEnable(true);
				c.setConditionType(ReminderBase.CONDITION_ENGINE_HOURS);

				if (engineInput.getText().toString().trim().length() == 0)
				{
					Toast.makeText(getActivity(), "Please enter engine hours.", Toast.LENGTH_SHORT).show();
					engineInput.requestFocus();
					return;
				}

				// Engine hours are stored as entered, with a base value of "0", like distance.
				int reqValue = Integer.parseInt(engineInput.getText().toString());

				c.setRequiredValue(String.format(Locale.US, "%d", reqValue));
				c.setBaseValue("0");
				conditions.add(c);
			}

			ruleSet.setRuleConditions(conditions);

			// The adapter holds the list it was given in onCreateView, so the rule sets must stay
			// in that same list object for the saved list to show them.
			if (entryData.getRuleSets() == null)
			{
				entryData.setRuleSets(new ArrayList<RuleSet>());
			}

			entryData.getRuleSets().add(ruleSet);

			// The list is refreshed with the new rule first, and then the form is cleared for the
			// next service type.
			refreshRulesList();
			resetForm();
			AppNavigator.getInstance().hideKeyboard();
			scrollView.fullScroll(View.FOCUS_DOWN);
		}
		else if (v.getId() == R.id.se_reminder_details_next)
		{
			if (reminderNameInput.getText() == null || reminderNameInput.getText().toString().trim().length() == 0)
			{
				Toast.makeText(getActivity(), "Alert name can't be empty.", Toast.LENGTH_SHORT).show();
				return;
			}

			// The list exists here because onCreateView creates it when missing.
			if (entryData.getRuleSets().size() == 0)
			{
				Toast.makeText(getActivity(), "Please add at least one Service Type for reminder.", Toast.LENGTH_SHORT).show();
				return;
			}

			entryData.setAlertName(reminderNameInput.getText().toString().trim());

			// Both values travel as Serializable arguments to the delivery step, with entryData
			// now carrying the alert name and the rule sets.
			Bundle bundle = new Bundle();
			bundle.putSerializable(ReminderBase.SERVICE_ENTRY_USER_DATA, entryData);
			bundle.putSerializable(ReminderBase.DISTANCE_UNIT, distanceUnit);

			ReminderDeliveryFragment fragment = new ReminderDeliveryFragment();
			fragment.setArguments(bundle);
			AppNavigator.getInstance().navigateTo(fragment);
		}
	}

	/**
	 * The fragment must be created with arguments holding a ReminderAlert under
	 * SERVICE_ENTRY_USER_DATA; later methods use entryData without null checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		entryData = (ReminderAlert) getArguments().getSerializable(ReminderBase.SERVICE_ENTRY_USER_DATA);
		distanceUnit = AppSettings.getInstance().getString("distance", "MILES");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_se_reminder_details, container, false);

		emptyView = (EmptyDataLayout) view.findViewById(R.id.se_reminder_empty_view);
		emptyView.setup(R.drawable.nodata_ic_err,
				BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));

		scrollView = (ScrollView) view.findViewById(R.id.se_reminder_scroll);
		contentView = view.findViewById(R.id.reminder_content);
		reminderNameInput = (EditText) view.findViewById(R.id.se_reminder_details_name);
		serviceTypeInput = (AutoCompleteTextView) view.findViewById(R.id.se_reminder_details_service_type);

		savedServicesContainer = view.findViewById(R.id.se_reminder_saved_services_container);
		ListView savedServicesList = (ListView) view.findViewById(R.id.se_reminder_saved_services_list);
		// The list is created before the adapter is built so that the adapter and entryData share
		// one list object.
		if (entryData.getRuleSets() == null)
		{
			entryData.setRuleSets(new ArrayList<RuleSet>());
		}
		rulesAdapter = new ReminderRulesAdapter(entryData.getRuleSets(), distanceUnit);
		rulesAdapter.setListener(this);
		savedServicesList.setAdapter(rulesAdapter);

		milesCheckBox = (CheckBox) view.findViewById(R.id.se_reminder_miles_label);
		milesContainer = view.findViewById(R.id.se_reminder_miles_container);
		TextView milesLabel = (TextView) view.findViewById(R.id.se_reminder_miles_unit);
		milesInput = (EditText) view.findViewById(R.id.se_reminder_miles);

		timeCheckBox = (CheckBox) view.findViewById(R.id.se_reminder_time_label);
		timeContainer = view.findViewById(R.id.se_reminder_time_container);
		timeUnitSpinner = (Spinner) view.findViewById(R.id.se_reminder_time_unit);
		timeInput = (EditText) view.findViewById(R.id.se_reminder_time);

		engineCheckBox = (CheckBox) view.findViewById(R.id.se_reminder_engine_label);
		engineContainer = view.findViewById(R.id.se_reminder_engine_container);
		engineInput = (EditText) view.findViewById(R.id.se_reminder_engine);

		serviceTypeInput.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
		milesCheckBox.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
		timeCheckBox.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
		engineCheckBox.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

		view.findViewById(R.id.se_reminder_details_indicator).setEnabled(true);
		view.findViewById(R.id.se_reminder_delivery_indicator).setEnabled(false);

		((TextView) view.findViewById(R.id.se_reminder_details_name_label)).setText(
				String.format(Locale.US, getString(R.string.se_reminders_name), entryData.getTrackeeName()));

		// Any unit other than MILES or KM leaves the layout's own label text.
		if ("MILES".equalsIgnoreCase(distanceUnit))
		{
			milesLabel.setText("Miles");
		}
		else if ("KM".equalsIgnoreCase(distanceUnit))
		{
			milesLabel.setText("KMs");
		}

		timeUnitSpinner.setAdapter(new ArrayAdapter<String>(AppNavigator.getInstance().getContext(),
				R.layout.smart_assist_suggestion_item,
				getResources().getStringArray(R.array.service_reminder_time_units)));

		// Defaults to position 1, the same unit resetForm restores.
		timeUnitSpinner.setSelection(1);

		// Length filters cap the typed characters, and RangeTextWatcher is given bounds 1 to 99999
		// for distance and engine hours and 1 to 999 for time.
		milesInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		milesInput.addTextChangedListener(new RangeTextWatcher(milesInput, 1, 99999));

		timeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		timeInput.addTextChangedListener(new RangeTextWatcher(timeInput, 1, 999));

		engineInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
		engineInput.addTextChangedListener(new RangeTextWatcher(engineInput, 1, 99999));

		// The groups start disabled to match their unchecked boxes.
		milesContainer.setEnabled(false);
		timeContainer.setEnabled(false);
		engineContainer.setEnabled(false);

		milesCheckBox.setOnCheckedChangeListener(this);
		timeCheckBox.setOnCheckedChangeListener(this);
		engineCheckBox.setOnCheckedChangeListener(this);
		view.findViewById(R.id.se_reminder_details_next).setOnClickListener(this);
		view.findViewById(R.id.se_reminder_save_rule).setOnClickListener(this);
		// Added here and removed in onDestroyView, so connectivity callbacks arrive only while
		// this view exists.
		ConnectivityReceiver.getInstance().addListener(this);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		ConnectivityReceiver.getInstance().removeListener(this);
	}

	/**
	 * The flag and the list are stored before the detach check, so a late response still fills
	 * serviceTypes for the next view. The cast assumes the request returns an ArrayList of
	 * MaintenanceService, and a null response shows the empty view.
	 */
	@Override
	public void onResponse(Object response)
	{
		isLoadingServices = false;
		serviceTypes = (ArrayList<MaintenanceService>) response;

		if (getActivity() == null)
		{
			return;
		}
		emptyView.resetEmptyState();

		if (serviceTypes != null && !serviceTypes.isEmpty())
		{
			emptyView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);

			serviceTypeInput.setAdapter(new ReminderAutoCompleteAdapter(getActivity(), serviceTypes, entryData));
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.se_reminders_add_title);
	}

	/**
	 * Runs after onCreateView has bound the views. When no list is held, it seeds serviceTypes
	 * from the cached JSON, then restores the alert name, shows any saved rules and starts
	 * loading.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		if (serviceTypes == null)
		{
			// try to use cached data
			String cachedServices = AppPreferences.getInstance().getString(ReminderBase.SP_CACHED_SERVICES, null);
			// A blank or missing cache, or JSON that parses to null, leaves serviceTypes null, so
			// loadServiceTypes fetches the list.
			if (!AppUtils.isBlankString(cachedServices))
			{
				Gson gson = new Gson();

				ArrayList<MaintenanceService> cachedServiceList = gson.fromJson(cachedServices,
						new TypeToken<ArrayList<MaintenanceService>>()
						{
						}.getType());

				if (cachedServiceList != null)
				{
					serviceTypes = cachedServiceList;
				}
			}
		}

		if (!AppUtils.isBlankString(entryData.getAlertName()))
		{
			reminderNameInput.setText(entryData.getAlertName());
		}
		refreshRulesList();

		// With a cached list and existing user-lite records, this shows the form at once without
		// any request.
		loadServiceTypes();
	}
}
