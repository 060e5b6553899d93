/*
 * A form for submitting a sales lead. Phone, company and vehicle count are required; GPS vendor,
 * contract expiry and notes appear after "add details" is tapped. fieldWatcher enables the submit
 * button only while the required fields are valid. submitLead posts the form as JSON through
 * Volley. Its callbacks record the outcome in awaitingResult and lastRequestFailed, then call
 * handleSubmitResult, which acts only while the fragment is resumed. onResume calls it again, so a
 * result that arrived while paused is delivered later. On success the back stack is popped to
 * UtilitiesFragment and LeadConfirmFragment opens with the vehicle count.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.leads;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.utilities.UtilitiesFragment;
import com.evvivan.smartfleet.utility.AppUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class LeadDetailsFragment extends FleetBaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Null until setupDatePicker sets it to now. It is kept across view recreation, so the picker
	 * reopens on the last chosen date.
	 */
	private DateTime selectedDate = null;
	private DatePickerDialog datePicker;
	private EditText phoneNumberInput;
	private EditText companyNameInput;
	private EditText vendorNameInput;
	private SwitchCompat gpsSwitch;
	private TextView submitButton;
	private View rootView;
	private LinearLayout dateRow;
	private TextView addDetailsButton;
	private LinearLayout gpsRow;
	private EditText vehicleCountInput;
	private TextView contractExpiryView;
	private EditText notesInput;
	/**
	 * Survives view recreation so onCreateView can restore the optional rows.
	 */
	private boolean detailsShown;
	/**
	 * True from the moment a response arrives until handleSubmitResult handles it; this flag lets
	 * a result wait for onResume.
	 */
	private boolean awaitingResult = false;
	/**
	 * Outcome of the last request, replayed by onResume when a result is still pending.
	 */
	private boolean lastRequestFailed = false;

	@Override
	public void initViews() {
	}

	@Override
	public String getScreenName() {

		return "LeadDetailsFragment";
	}

	@Override
	public String getAnalyticsCategory() {

		return "SubmitLead";
	}

	/**
	 * Hiding the vendor and date rows does not clear their text, and submitLead still sends it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			vendorNameInput.setVisibility(View.VISIBLE);
			dateRow.setVisibility(View.VISIBLE);
		}
		else {
			vendorNameInput.setVisibility(View.GONE);
			dateRow.setVisibility(View.GONE);
		}
	}

	private final TextWatcher fieldWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

			updateSubmitButtonState();
		}

		@Override
		public void afterTextChanged(final Editable s) {

		}
	};

	/**
	 * Phone and count have all whitespace removed and company is trimmed. The button is disabled
	 * when any of them is empty or the count is not positive: "0" or "00" disables it, "12"
	 * enables it.
	 */
	private void updateSubmitButtonState() {
		String phoneNumber = phoneNumberInput.getText().toString().replaceAll("\\s", "");
		String companyName = companyNameInput.getText().toString().trim();
		String vehicleCount = vehicleCountInput.getText().toString().replaceAll("\\s", "");
		if (phoneNumber.equals("") || companyName.equals("") || vehicleCount.equals("")
				|| new BigInteger(vehicleCount).signum() <= 0) {
			submitButton.setEnabled(false);
			submitButton.setBackgroundColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));
		}
		else {
			submitButton.setEnabled(true);
			submitButton.setBackgroundColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
		}
	}

	@Override
	public void onClick(final View v) {

		// The number is dialled as typed. A blank number shows an error whose OK button returns
		// focus to the phone field.
		if (v.getId() == R.id.call_phone) {
			String number = phoneNumberInput.getText().toString();
			if (!AppUtils.isBlankString(number)) {
				AppUtils.dialNumber(number);
			}
			else {
				AppNavigator.getInstance()
						.showErrorDialog(R.string.error, R.string.submit_lead_call_err, R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {

										dialog.dismiss();
										phoneNumberInput.requestFocus();
									}
								});
			}
		}
		else if (v.getId() == R.id.add_details) {
			// The flag is recorded so onCreateView shows these rows again after the view is
			// recreated.
			detailsShown = true;
			addDetailsButton.setVisibility(View.GONE);
			gpsRow.setVisibility(View.VISIBLE);
			notesInput.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == R.id.contract_expire || v.getId() == R.id.expiray_date_btn) {
			// Both the expiry text and its button open the same picker built in setupDatePicker.
			datePicker.show();
		}
		else if (v.getId() == R.id.submit_lead) {
			submitLead();
		}
	}

	/**
	 * The company field shows a Done action. Done with no key event clears focus, hides the
	 * keyboard and is consumed. Next and Go are consumed with no other action. Other actions
	 * without an event fall through to the system. An Enter key event is consumed, and any other
	 * event is not.
	 */
	private void setupEditorActions() {

		companyNameInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
		companyNameInput.setImeActionLabel(getResources().getString(R.string.done),
				EditorInfo.IME_ACTION_DONE);
		companyNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		companyNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

				if (event == null) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						companyNameInput.clearFocus();
						InputMethodManager imm = (InputMethodManager) AppNavigator.getInstance()
								.getActivity()
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					else if (actionId != EditorInfo.IME_ACTION_NEXT &&
							actionId != EditorInfo.IME_ACTION_GO) {
						return false;  // Let system handle all other null KeyEvents
					}
				}
				else if (actionId == EditorInfo.IME_NULL) {
					// Enter key events are consumed
					event.getAction();
				}
				else {
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Every field is read whether or not it is visible. GPS is sent as "1" or "0", and the
	 * submission time is colon-separated year, month and day in the US locale.
	 */
	private void submitLead() {

		String userId = UserManager.getCurrentUser().userId;
		String companyName = companyNameInput.getText().toString();
		String expiryDate = contractExpiryView.getText().toString();
		String gps = String.valueOf(gpsSwitch.isChecked() ? 1 : 0);
		String vehicleCount = vehicleCountInput.getText().toString();
		final String phoneNumber = phoneNumberInput.getText().toString();
		String leadTime = DateTime.now().toString("yyyy:MM:dd", Locale.US);
		String vendor = vendorNameInput.getText().toString();
		String notes = notesInput.getText().toString();
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.ERROR_TYPE);
		}
		else {
			try {
				final JSONObject msg = new JSONObject();
				msg.put("userId", userId);
				msg.put("companyName", companyName);
				msg.put("contractExpiryDate", expiryDate);
				msg.put("hasGPS", gps);
				msg.put("numberOfVehicles", vehicleCount);
				msg.put("phoneNumber", phoneNumber);
				msg.put("submissionTime", leadTime);
				// userPhoneNumber is always sent as an empty string.
				msg.put("userPhoneNumber", "");
				msg.put("vendorName", vendor);
				msg.put("comments", notes);
				AppNavigator.getInstance().showLoading(R.string.submit_lead_loading);
				// The getHeaders override adds JSON content-type and accept headers and the app's
				// authorization header to this POST.
				JsonObjectRequest aReq =
						new JsonObjectRequest(Request.Method.POST, CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/submit-a-lead/", msg,
								new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(final JSONObject response) {

										// The flags are set before handleSubmitResult runs so it
										// sees a pending result. If the fragment is not resumed,
										// the flags stay set and onResume replays them.
										awaitingResult = true;
										lastRequestFailed = false;
										handleSubmitResult(false);
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(final VolleyError error) {

								awaitingResult = true;
								lastRequestFailed = true;
								handleSubmitResult(true);
							}
						}) {
							@Override
							public Map getHeaders() {

								HashMap headers = new HashMap();
								headers.put("Content-Type", "application/json");
								headers.put("Accept", "application/json");
								headers.put("Authorization", AppUtils.getAuthorizationHeader());
								return headers;
							}
						};
				AppUtils.getRequestQueue().add(aReq);
			}
			catch (Exception e) {
				// Any exception while building or queuing the request hides the loader and shows
				// the same error dialog as a failed request.
				AppNavigator.getInstance().hideLoading();
				AppNavigator.getInstance()
						.showErrorDialog(R.string.submit_lead_error_heading, R.string.submit_lead_error_message, R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {

								dialog.dismiss();
							}
						});
			}
		}
	}

	private void handleSubmitResult(final boolean failed) {
		// Returns unless the activity is attached, the view exists, the fragment is resumed and a
		// result is pending; a skipped result stays pending for onResume.
		if (getActivity() == null || rootView == null || !isResumed() || !awaitingResult) {
			return;
		}
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The conditions are checked again because the fragment may pause or detach during
				// the 500 ms delay.
				if (getActivity() == null || !isResumed() || !awaitingResult) {
					return;
				}
				// Clearing the flag first means each result is handled once, even if onResume runs
				// again.
				awaitingResult = false;
				if (failed) {
					AppNavigator.getInstance().hideLoading();
					AppNavigator.getInstance().showErrorDialog(R.string.submit_lead_error_heading, R.string.submit_lead_error_message, R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int which) {

							dialog.dismiss();
						}
					});
				}
				else {
					AppNavigator.getInstance().hideLoading();
					// Navigation happens only with a valid session; without one, only the loader
					// is hidden. The back stack is popped to UtilitiesFragment before the
					// confirmation is pushed, so this form is not left on the stack.
					if (UserManager.hasValidSession()) {
						AppNavigator.getInstance().popBackStackTo(UtilitiesFragment.class.getName());
						LeadConfirmFragment frag = new LeadConfirmFragment();
						Bundle bundle = new Bundle();
						// The raw text is passed along; LeadConfirmFragment strips any leading
						// zeros itself.
						bundle.putString("VEHICLE_COUNT", vehicleCountInput.getText()
								.toString());
						frag.setArguments(bundle);
						if (UserManager.hasValidSession()) {
							AppNavigator.getInstance().navigateTo(frag);
						}

					}
				}
			}
		}, 500);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each newly created fragment starts with no pending result to replay.
		awaitingResult = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Kept in a field because handleSubmitResult posts its delayed work on this view.
		rootView = inflater.inflate(R.layout.submit_lead_details_entry, container, false);

		rootView.findViewById(R.id.call_phone)
				.setOnClickListener(this);
		companyNameInput = rootView.findViewById(R.id.company_name);
		dateRow = rootView.findViewById(R.id.date_row);
		phoneNumberInput = rootView.findViewById(R.id.phone_number_text);
		gpsSwitch = rootView.findViewById(R.id.gps_available_switch);
		gpsSwitch.setOnCheckedChangeListener(this);
		vendorNameInput = rootView.findViewById(R.id.vendor_name);
		addDetailsButton = rootView.findViewById(R.id.add_details);
		addDetailsButton.setOnClickListener(this);
		vehicleCountInput = rootView.findViewById(R.id.vehicle_count);
		gpsRow = rootView.findViewById(R.id.gps_row);
		TextView datePickBtn = rootView.findViewById(R.id.expiray_date_btn);
		datePickBtn.setOnClickListener(this);
		notesInput = rootView.findViewById(R.id.other_notes);
		contractExpiryView = rootView.findViewById(R.id.contract_expire);
		contractExpiryView.setOnClickListener(this);
		submitButton = rootView.findViewById(R.id.submit_lead);
		submitButton.setOnClickListener(this);
		setupDatePicker();
		companyNameInput.addTextChangedListener(fieldWatcher);
		phoneNumberInput.addTextChangedListener(fieldWatcher);
		vehicleCountInput.addTextChangedListener(fieldWatcher);
		setupEditorActions();
		// Sets the initial state before any typing, so an empty form starts with the button
		// disabled.
		updateSubmitButtonState();
		if (detailsShown) {
			addDetailsButton.setVisibility(View.GONE);
			gpsRow.setVisibility(View.VISIBLE);
			notesInput.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	private void setupDatePicker() {

		if (selectedDate == null) {
			selectedDate = DateTime.now();
		}
		datePicker = new DatePickerDialog(AppNavigator.getInstance().getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

						// Joda months run from 1 to 12 while DatePickerDialog uses 0 to 11, hence
						// +1 here and -1 when the picker opens: picking March gives 2, which is
						// stored as 3. The time is set to midnight.
						selectedDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
						contractExpiryView.setText(AppUtils.formatDateAndTime(selectedDate, false, ""));
					}
				}, selectedDate.getYear(), selectedDate.monthOfYear()
				.get() - 1, selectedDate.dayOfMonth()
				.get());
	}

	@Override
	protected String getScreenTitle() {

		return BaseApplication.getAppContext().getString(R.string.utility_submit_a_lead);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A picker still showing is dismissed when the view goes, since it was built against the
		// activity for that view.
		if (datePicker != null && datePicker.isShowing()) {
			datePicker.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays a result that arrived while the fragment was not resumed, using the last
		// recorded outcome.
		handleSubmitResult(lastRequestFailed);
	}
}
