/*
 * Shows the current e-log duty status (status name, cycle duty, gain time, update time) and lets
 * the user submit a change with a city, state and reason. onViewCreated binds the views, sets up a
 * country spinner that swaps the city suggestion adapter, shows a loading state and calls
 * fetchStatus. fetchStatus runs at most one status call at a time through the requestInProgress
 * flag. On success it stores elogStatus, fills the duty spinner and calls onRefresh to render it.
 * The change button validates the three inputs and calls submitStatus. A text reply to the submit
 * triggers a new fetchStatus, which shows that reply after the refresh.
 */
package com.evvivan.smartfleet.ui.fragments.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.android.volley.VolleyError;
import com.evvivan.framework.util.FleetLog;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.ELogCallback;
import com.evvivan.smartfleet.communication.volleyTasks.ELogRequest;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.pojo.CountryOption;
import com.google.android.material.textfield.TextInputLayout;

import f7.CityLookupAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import k7.VehicleIcons;

import r4.AppContext;
import r4.Navigator;

/**
 * Fragment class for ELogs Status functionality.
 */

public class ELogsFragment extends FleetBaseFragment implements View.OnClickListener
{
	/**
	 * Null until the first successful fetch; onRefresh renders nothing while it is null.
	 */
	private ELogRequest.ELogStatus elogStatus;
	private EmptyDataLayout noDataView;
	private View dataView;
	private TextView currentStatusText;
	private TextView statusUpdatedText;
	private TextView cycleDutyText;
	private TextView gainTimeText;
	private Spinner statusSpinner;
	private Spinner countrySpinner;
	private TextInputLayout cityContainer;
	private AppCompatAutoCompleteTextView cityInput;
	private TextInputLayout stateContainer;
	private EditText stateInput;
	private TextInputLayout reasonContainer;
	private EditText reasonInput;
	/**
	 * Set when a status call starts and cleared in its callbacks; fetchStatus refuses to start a
	 * second call while it is true.
	 */
	private boolean requestInProgress;
	/**
	 * -1 means no country has been chosen yet. Otherwise it holds the spinner position, which is
	 * restored when the view is rebuilt.
	 */
	private int selectedCountryIndex = -1;
	/**
	 * Set true in onViewCreated so the first selection callback rebuilds the city adapter without
	 * clearing the restored city and state text.
	 */
	private boolean countryJustSet = false;

	@Override
	protected String getTitle()
	{
		return AppContext.getContext().getString(R.string.elogs_title);
	}

	@Override
	public void onRefresh()
	{
		if (elogStatus != null)
		{
			// The loading or error layout is cleared and hidden before the data view is shown.
			if (noDataView.getVisibility() == View.VISIBLE)
			{
				noDataView.clear();
				noDataView.setVisibility(View.GONE);
			}

			dataView.setVisibility(View.VISIBLE);
			ELogRequest.ELogStatusCodes status = ELogRequest.ELogStatusCodes
				.getStatusCodeFromId(elogStatus.statusId);
			currentStatusText.setText(status.toString());

			// An empty value or the value "-1" is shown as "NA"; for example, a cycleDuty of "-1"
			// displays NA.
			if (VehicleIcons.isEmpty(elogStatus.cycleDuty) || "-1".equals(elogStatus.cycleDuty))
			{
				cycleDutyText.setText("NA");
			}
			else {
				cycleDutyText.setText(elogStatus.cycleDuty);
			}

			if (VehicleIcons.isEmpty(elogStatus.gainTime) || "-1".equals(elogStatus.gainTime))
			{
				gainTimeText.setText("NA");
			}
			else {
				gainTimeText.setText(elogStatus.gainTime);
			}

			// The update time is formatted by VehicleIcons and placed into the localized "updated
			// at" template.
			statusUpdatedText.setText(
				String.format(AppContext.getContext().getString(R.string.elogs_status_updated_at),
					VehicleIcons.formatDateTime(elogStatus.getUpdatedAt())));
		}
	}

	@Override
	public String getFragmentName()
	{
		return ELogsFragment.class.getSimpleName();
	}

	@Override
	public String getAnalyticsName()
	{
		return "ELogs";
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.elog_btn_change_status)
		{
			Navigator.getInstance().hideKeyboard();

			// Earlier errors are cleared first. Fields are then checked in the order city, state,
			// reason, and only the first empty one gets an error.
			cityContainer.setError(null);
			stateContainer.setError(null);
			reasonContainer.setError(null);

			if (VehicleIcons.isEmpty(cityInput.getText().toString()))
			{
				cityContainer.setError(AppContext.getContext().getString(R.string.elogs_err_empty_city));
				return;
			}

			if (VehicleIcons.isEmpty(stateInput.getText().toString()))
			{
				stateContainer.setError(AppContext.getContext().getString(R.string.elogs_err_empty_state));
				return;
			}

			if (VehicleIcons.isEmpty(reasonInput.getText().toString()))
			{
				reasonContainer.setError(AppContext.getContext().getString(R.string.elogs_err_empty_reason));
				return;
			}

			// The selected spinner item is cast to DutyStatus, so the spinner must already hold
			// the list set by a successful fetch.
			submitStatus((ELogRequest.DutyStatus) statusSpinner.getSelectedItem(), reasonInput.getText().toString(),
				stateInput.getText().toString(), cityInput.getText().toString());
			// The inputs are cleared right after submitting, before any reply arrives.
			reasonInput.setText(null);
			cityInput.setText(null);
			stateInput.setText(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_elogs, container, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onViewCreated has usually started a call already, leaving requestInProgress true, so
		// this only fetches when there is no status and no call running.
		if (elogStatus == null && !requestInProgress)
		{
			fetchStatus(null);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		requestInProgress = false;
		countryJustSet = true;

		noDataView = (EmptyDataLayout) view.findViewById(R.id.elog_no_data_view);
		dataView = view.findViewById(R.id.elog_data_view);
		currentStatusText = (TextView) view.findViewById(R.id.elog_current_status);
		statusUpdatedText = (TextView) view.findViewById(R.id.elog_status_updated_at);
		cycleDutyText = (TextView) view.findViewById(R.id.elog_cycle_duty);
		gainTimeText = (TextView) view.findViewById(R.id.elog_gain_time);
		statusSpinner = (Spinner) view.findViewById(R.id.elog_status_spinner);
		countrySpinner = (Spinner) view.findViewById(R.id.elog_country_spinner);
		cityContainer = (TextInputLayout) view.findViewById(R.id.elog_city_container);
		cityInput = (AppCompatAutoCompleteTextView) view.findViewById(R.id.elog_city);
		stateContainer = (TextInputLayout) view.findViewById(R.id.elog_state_container);
		stateInput = (EditText) view.findViewById(R.id.elog_state);
		reasonContainer = (TextInputLayout) view.findViewById(R.id.elog_reason_container);
		reasonInput = (EditText) view.findViewById(R.id.elog_reason);

		noDataView.setup(R.drawable.nodata_ic_err, R.string.unexpected_error_msg);

		cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Object item = parent.getItemAtPosition(position);

				// Picking a suggestion fills both city and state from the same CitySuggestion;
				// other item types are ignored.
				if (item instanceof CityLookupAdapter.CitySuggestion)
				{
					cityInput.setText(((CityLookupAdapter.CitySuggestion) item).getCity());
					stateInput.setText(((CityLookupAdapter.CitySuggestion) item).getState());
				}
			}
		});

		// Position 0 is Canada and position 1 is the USA; the default selection below depends on
		// this order.
		CountryOption[] options = new CountryOption[]{new CountryOption("CANADA", "CA"), new CountryOption("USA", "US")};

		countrySpinner.setAdapter(
			new ArrayAdapter<>(view.getContext(), R.layout.spinner_text, options));

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
			{
				// The adapter is rebuilt when the position changes or right after view creation.
				// For example, going from CANADA (0) to USA (1) builds a lookup for "US" and
				// empties city and state, while the first callback keeps them.
				if ((selectedCountryIndex != pos) || countryJustSet)
				{
					cityInput.setAdapter(
						new CityLookupAdapter(AppContext.getContext(),
							((CountryOption) countrySpinner.getSelectedItem()).getCode(), false));

					if (!countryJustSet)
					{
						cityInput.setText("");
						stateInput.setText("");
					}

					selectedCountryIndex = pos;
					countryJustSet = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		// A country chosen earlier in the fragment's life is restored. Otherwise the device locale
		// picks it: "US" selects the USA, and any other country selects Canada.
		if (selectedCountryIndex > -1)
		{
			countrySpinner.setSelection(selectedCountryIndex);
		}
		else
		{
			String cc = Locale.getDefault().getCountry();

			switch (cc)
			{
				case "US":
					countrySpinner.setSelection(1);
					break;
				default:
					countrySpinner.setSelection(0);
					break;
			}
		}

		view.findViewById(R.id.elog_btn_change_status).setOnClickListener(this);

		// The loading state stays until fetchStatus replaces it with data or an error message.
		dataView.setVisibility(View.GONE);
		noDataView.setVisibility(View.VISIBLE);
		noDataView.showLoading(R.string.elogs_fetching_status);

		fetchStatus(null);
	}

	/**
	 * Returns false without calling the server if a call is already running. The statusMsg
	 * argument is shown as a message after a successful refresh.
	 */
	private boolean fetchStatus(final String statusMsg)
	{
		if (requestInProgress)
		{
			FleetLog.debug(ELogsFragment.class.getSimpleName(), "One Status call is already in progress.");
			return false;
		}

		requestInProgress = true;

		// A single ELogRequest is created lazily and shared with submitStatus.
		if (null == elogRequest)
		{
			elogRequest = new ELogRequest();
		}

		elogRequest.getStatus(new ELogCallback()
		{
			@Override
			public void onResponse(final Object response)
			{
				// The reply is handled through runOnUiThread because it updates views, and it is
				// dropped if the fragment has left its activity.
				Navigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (getActivity() == null)
						{
							return;
						}

						// This also hides the progress shown by submitStatus when this fetch was
						// started by a submit.
						Navigator.getInstance().hideProgress();

						if (response instanceof ELogRequest.ELogStatus)
						{
							elogStatus = (ELogRequest.ELogStatus) response;

							// Only on-duty and off-duty are offered as new statuses, whatever the
							// current status is.
							List<ELogRequest.DutyStatus> statuses = new ArrayList<>();
							statuses.add(ELogRequest.DutyStatus.ON_DUTY);
							statuses.add(ELogRequest.DutyStatus.OFF_DUTY);

							statusSpinner.setAdapter(
								new ArrayAdapter<>(getActivity(), R.layout.spinner_text, statuses));

							onRefresh();

							if (!VehicleIcons.isEmpty(statusMsg))
							{
								Navigator.getInstance().showErrorMessage(statusMsg);
							}
						}
						else
						{
							// If the loading layout is still showing, the error replaces its text;
							// otherwise the data stays and a message is shown on top.
							if (noDataView.getVisibility() == View.VISIBLE)
							{
								noDataView.clear();
								noDataView.setMessage(R.string.unexpected_error_msg);
							}
							else
							{
								Navigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
							}
						}
					}
				});

				// Cleared after the UI work is posted, so the next fetchStatus call is allowed.
				requestInProgress = false;
			}

			@Override
			public void onError(final VolleyError error)
			{
				Navigator.getInstance().hideProgress();

				// Errors follow the same rule as bad replies: shown inline while loading, and as
				// an alert once data is shown.
				if (noDataView.getVisibility() == View.VISIBLE)
				{
					Navigator.getInstance().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							noDataView.clear();
							noDataView.setMessage(error.getMessage());
						}
					});
				}
				else
				{
					Navigator.getInstance().showErrorAlert(error.getMessage());
				}

				requestInProgress = false;
			}
		});

		return true;
	}

	/**
	 * Shared by fetchStatus and submitStatus and created by whichever runs first.
	 */
	private ELogRequest elogRequest = null;

	private void submitStatus(final ELogRequest.DutyStatus status, final String reason, final String state, final
		String city)
	{
		if (null == elogRequest)
		{
			elogRequest = new ELogRequest();
		}

		// The progress is hidden by the error paths below, or by fetchStatus when the follow-up
		// fetch succeeds.
		Navigator.getInstance().showProgress(R.string.elogs_submitting_status);
		elogRequest.updateStatus(status, reason, state, city, new ELogCallback()
		{
			@Override
			public void onResponse(final Object response)
			{
				if (getActivity() == null)
				{
					return;
				}

				if (response instanceof String)
				{
					// A text reply starts a fresh fetch that shows the reply afterwards. If a
					// fetch is already running, the progress is hidden and the reply is shown at
					// once.
					if (!fetchStatus((String) response))
					{
						Navigator.getInstance().hideProgress();
						Navigator.getInstance().showErrorMessage((String) response);
					}
				}
				else
				{
					// Any reply that is not text is treated as an unexpected error.
					Navigator.getInstance().hideProgress();
					Navigator.getInstance().showErrorAlert(R.string.error, R.string.unexpected_error_msg);
				}
			}

			@Override
			public void onError(final VolleyError error)
			{
				if (getActivity() == null)
				{
					return;
				}

				Navigator.getInstance().hideProgress();
				Navigator.getInstance().showErrorMessage(error.getMessage());
			}
		});
	}
}
