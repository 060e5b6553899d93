/*
 * Runs the add-funds screen, where an admin enters an amount and pays with a saved card or with a
 * new card's details and billing address. onCreateView builds the views, creates the country list
 * once, picks the first view state, then reuses the cached saved cards or enqueues
 * fetchSavedCardTask, whose handler switches to the saved-card list or the new-card form. The
 * showingSavedCards flag is shared by every state method and decides what Cancel, Save,
 * isFullScreen and onReturnedToForeground do. Save validates and enqueues an AddFundsCommTask, and
 * on success clears two cached preference values and pops back. Touching the expiry or country
 * fields opens a bottom-sheet selector built by showOptionSelector.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.rewards.AddFundsCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.FetchSavedCardCommTask;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.placepicker.CityAutoCompleteAdapter;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.CountryItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import rewards.CardInfo;

/**
 * Click handling covers the add-new-card, cancel and save buttons; touch handling covers the
 * expiry month, expiry year and country fields, which open bottom-sheet pickers on ACTION_UP.
 */
public class AddFundFragment extends FleetBaseFragment implements View.OnClickListener, View.OnTouchListener
{
	private static final String TAG = "AddFundFragment";

	private View rootView;

	private EmptyDataLayout emptyDataLayout;
	private View dataLayout;

	// Top bar
	private EditText amountField;
	private TextView titleView;

	// New card layout
	private View newCardLayout;
	private EditText cardNumberField;
	private EditText cvvField;
	private TextView expiryMonthField;
	private TextView expiryYearField;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText emailField;
	private EditText phoneField;
	private EditText countryField;
	private AppCompatAutoCompleteTextView cityField;
	private EditText addressField;
	private EditText stateField;
	private EditText zipField;

	// Saved cards layout
	private View savedCardsLayout;
	private ListView savedCardsList;
	/**
	 * Raw list whose items are cast to CardInfo at payment time; it lives on the fragment, so a
	 * recreated view reuses it instead of fetching again.
	 */
	private List savedCards;
	/**
	 * True from the enqueue in onCreateView until the fetch handler runs; while true, a recreated
	 * view shows the loading state.
	 */
	private boolean savedCardsFetching;

	// Data structures
	private List expiryMonths; // Will load only once
	/**
	 * Filled on the first touch of the year field, so it stays anchored to the year it was first
	 * built.
	 */
	private List expiryYears; // Will load only once
	/**
	 * Built in the first onCreateView and reused after that, sorted by display name.
	 */
	private List countries; // Will load only once

	// flags
	private boolean showingSavedCards = false;
	/**
	 * Set in onCreateView and cleared by the first country pick; while set, a pick rebuilds the
	 * city adapter even for the same country and keeps the address fields.
	 */
	private boolean countryInitializing = false;
	/**
	 * True only from onCreate until the end of the first onCreateView, which forces the loading
	 * state on first display.
	 */
	private boolean firstCreate = false;

	private SavedCardAdapter savedCardsAdapter;

	/**
	 * At most one selector is kept here; it is dismissed before a new one opens and when the view
	 * is destroyed.
	 */
	private BottomSheetDialog bottomSheet;
	/**
	 * Captured in showNewCardForm; expiry pickers get half of it and the country picker three
	 * quarters, so 1920 gives 960 and 1440.
	 */
	private int screenHeight;

	private String currencySymbol;

	/**
	 * Passed to the adapter with each list; when the adapter signals it has become empty, the
	 * screen falls back to a blank new-card form.
	 */
	private final SavedCardAdapter.OnEmptyListener savedCardSelectListener = new SavedCardAdapter.OnEmptyListener()
	{
		@Override
		public void onEmpty()
		{
			showNewCardForm(false);
		}
	};

	/**
	 * One task per fragment instance, enqueued from onCreateView and again by the tap-to-retry on
	 * the error view.
	 */
	private final FetchSavedCardCommTask fetchSavedCardTask = new FetchSavedCardCommTask(new CommunicationHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Cleared before the lifecycle check, so a result that is dropped below does not leave
			// the loading flag set.
			savedCardsFetching = false;

			// Results that arrive after the view is gone or while paused are discarded; savedCards
			// keeps its old value and the next onCreateView fetches again.
			if((getActivity() == null) || !isResumed())
			{
				return;
			}

			// A what of 1 is success and 0 is failure; any other value changes nothing.
			switch(msg.what)
			{
				case 1:
					emptyDataLayout.resetEmptyState();
					savedCards = AddFundFragment.this.fetchSavedCardTask.getCardList();
					if((savedCards != null) && !savedCards.isEmpty())
					{
						showSavedCards();
					}
					else
					{
						showNewCardForm(false);
					}

					// The adapter is given the list even when it is null or empty, so the list
					// view reflects the latest fetch.
					savedCardsAdapter.setItems(savedCards, savedCardSelectListener);
					if((savedCards != null) && !savedCards.isEmpty())
					{
						// The first card is preselected, so Save works without the user tapping a
						// row.
						savedCardsList.setItemChecked(0, true);
						savedCardsAdapter.setSelectedPosition(0);
						savedCardsAdapter.notifyDataSetChanged();
					}
					break;

				case 0:
					showFetchError();
					break;
			}
		}
	});

	@Override
	public void initViews()
	{
	}

	@Override
	public String getFragmentName()
	{
		return "AddFundFragment";
	}

	@Override
	public String getScreenName()
	{
		return "AdminRewards";
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.add_funds_add_new_card_btn)
		{
			AppNavigator.getInstance().hideKeyboard();
			showNewCardForm(false);
		}
		else if(v.getId() == R.id.add_funds_cancel_btn)
		{
			// Loading and error states also count as saved-card mode here, so Cancel leaves the
			// screen from them too, as it does when there are no saved cards to return to.
			if(showingSavedCards || savedCardsAdapter == null || savedCardsAdapter.getCount() <= 0) //want to cancel from saved card screen.
			{
				AppNavigator.getInstance().hideKeyboard();
				AppNavigator.getInstance().goBack();
			}
			else
			{
				showSavedCards();
				AppNavigator.getInstance().hideKeyboard();

				// Clears an amount error left by new-card validation, so it does not show on the
				// saved-card view.
				if(!TextUtils.isEmpty(amountField.getError()))
				{
					amountField.setError(null);
				}
			}
		}
		else if(v.getId() == R.id.add_funds_save_btn)
		{
			AppNavigator.getInstance().hideKeyboard();

			// The same button pays with the selected saved card or submits the new card, depending
			// on the mode shown.
			if(showingSavedCards)
			{
				submitSavedCardPayment();
			}
			else
			{
				submitNewCard();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		countryInitializing = false;
		firstCreate = true;
		// The fragment needs an arguments bundle; if the key is missing, the unit label next to
		// the amount shows empty text.
		currencySymbol = getArguments().getString("KEY_CURRENCY_SYMBOL");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Raised before the views exist so that the first country pick after this view is created
		// keeps the prefilled fields.
		countryInitializing = true;
		rootView = inflater.inflate(R.layout.fragment_admin_reward_add_fund, container, false);

		emptyDataLayout = rootView.findViewById(R.id.add_funds_no_data_view);
		dataLayout = rootView.findViewById(R.id.add_funds_data_layout);
		amountField = rootView.findViewById(R.id.add_funds_amount);
		TextView cancelBtn = rootView.findViewById(R.id.add_funds_cancel_btn);

		titleView = rootView.findViewById(R.id.add_funds_save_btn);
		newCardLayout = rootView.findViewById(R.id.add_funds_new_card_layout);
		cardNumberField = rootView.findViewById(R.id.add_funds_card_number);
		cvvField = rootView.findViewById(R.id.add_funds_cvv);
		expiryMonthField = rootView.findViewById(R.id.add_funds_expiry_month);
		expiryYearField = rootView.findViewById(R.id.add_funds_expiry_year);
		firstNameField = rootView.findViewById(R.id.add_funds_first_name);
		lastNameField = rootView.findViewById(R.id.add_funds_last_name);
		emailField = rootView.findViewById(R.id.add_funds_email);
		phoneField = rootView.findViewById(R.id.add_funds_phone);
		countryField = rootView.findViewById(R.id.add_funds_country);
		cityField = rootView.findViewById(R.id.add_funds_city);
		addressField = rootView.findViewById(R.id.add_funds_address);
		stateField = rootView.findViewById(R.id.add_funds_state);
		zipField = rootView.findViewById(R.id.add_funds_zip);

		savedCardsLayout = rootView.findViewById(R.id.add_funds_saved_cards_layout);
		TextView addNewCardBtn = rootView.findViewById(R.id.add_funds_add_new_card_btn);
		savedCardsList = rootView.findViewById(R.id.add_funds_saved_cards_listview);

		// Zip accepts letters and digits only, at most 10 characters
		zipField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10), new InputFilter() {
			private final Pattern pattern = Pattern.compile("[a-zA-Z0-9]*");
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned destination, int startIndex, int endIndex) {
				CharSequence replacementText = source.subSequence(start, end);
				CharSequence replacedText = destination.subSequence(startIndex, endIndex);
				Logger.error("AddFundFragment", "Source :" + source + ",destination :" + destination
						+ ",replacementText :" + replacementText + ",startIndex :" + start + ",endIndex :" + end
						+ ",replacedText :" + replacedText
						+ ",startIndex : " + startIndex + ",endIndex : " + endIndex);
				// Filters run in array order, so the pattern sees text the length filter has
				// already cut to fit 10 characters. Returning null accepts the input; returning
				// the replaced destination text undoes the edit, so typing "-" inserts nothing and
				// pasting "AB-1" is rejected as a whole.
				if(pattern.matcher(replacementText).matches()) {
					return null;
				}
				else {
					return replacedText;
				}
			}
		}
		});

		// Sets the icon and message used when the saved-card fetch fails.
		emptyDataLayout.setup(R.drawable.rewards_ic_no_rewards, R.string.admin_reward_add_fund_saved_Card_fetch_failed);
		((TextView) rootView.findViewById(R.id.add_funds_amount_unit)).setText(currencySymbol);

		cityField.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Object item = parent.getItemAtPosition(position);
				// Picking a city suggestion fills both city and state from the item; items of any
				// other type are ignored.
				if (item instanceof CityAutoCompleteAdapter.CityItem)
				{
					cityField.setText(((CityAutoCompleteAdapter.CityItem) item).getName());
					stateField.setText(((CityAutoCompleteAdapter.CityItem) item).getRegion());

				}
			}
		});
		
		// Country names come from every ISO code, shown in US English whatever the device
		// language, then sorted alphabetically by name.
		if(countries == null)
		{
			countries = new ArrayList();
			
			String[] countryCodes = Locale.getISOCountries();
			for(String code : countryCodes)
			{
				countries.add(new CountryItem(new Locale("", code).getDisplayCountry(Locale.US), code));
			}

			Collections.sort(countries, new Comparator() {
				// Typed overload that the raw compare below delegates to after casting.
				public int compare(CountryItem obj1, CountryItem obj2) {
					return obj1.getName().compareTo(obj2.getName());
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compare((CountryItem)o1,(CountryItem)o2);
				}
			});

		}

		expiryMonthField.setOnTouchListener(this);
		expiryYearField.setOnTouchListener(this);
		countryField.setOnTouchListener(this);
		addNewCardBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		titleView.setOnClickListener(this);

		// Cached cards in saved mode are shown directly. A pending fetch, first creation, or a
		// prior loading, error or saved state shows loading. Otherwise the new-card form returns
		// with the typed values kept.
		if((savedCards != null) && !savedCards.isEmpty() && showingSavedCards)
		{
			showSavedCards();
		}
		else if(savedCardsFetching || firstCreate || showingSavedCards)
		{
			showLoading();
		}
		else
		{
			showNewCardForm(true);
		}

		// The adapter is recreated with each view; it must exist before the fetch is enqueued,
		// because the fetch handler calls setItems and setSelectedPosition on it.
		savedCardsAdapter = new SavedCardAdapter();
		savedCardsList.setAdapter(savedCardsAdapter);
		savedCardsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		savedCardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
									int position, long arg3) {

				// Selection is tracked both in the list's check state and in the adapter's
				// selected position, which submitSavedCardPayment reads.
				savedCardsList.setItemChecked(position, true);
				savedCardsAdapter.setSelectedPosition(position);
				savedCardsAdapter.notifyDataSetChanged();
			}
		});

		if((savedCards != null) && !savedCards.isEmpty())
		{
			savedCardsAdapter.setItems(savedCards, savedCardSelectListener);

			if(!savedCards.isEmpty())
			{
				savedCardsList.setItemChecked(0, true);
				savedCardsAdapter.setSelectedPosition(0);
				savedCardsAdapter.notifyDataSetChanged();
			}

		}
		else
		{
			savedCardsFetching = true;

			// Reached on first creation, or whenever no non-empty list is cached.
			CommunicationService.getInstance().enqueue(fetchSavedCardTask);
		}

		// Drops any stale amount error restored with the view.
		amountField.setError(null);

		// From here on, only the fetching and mode flags decide whether a recreated view shows
		// loading.
		firstCreate = false;
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The sheet is closed and the reference dropped, so a later showOptionSelector does not
		// dismiss a dialog from the old view.
		if(bottomSheet != null)
		{
			bottomSheet.dismiss();
			bottomSheet = null;
		}
	}

	private void showLoading()
	{
		emptyDataLayout.setVisibility(View.VISIBLE);
		dataLayout.setVisibility(View.GONE);
		emptyDataLayout.showLoading(R.string.admin_reward_add_card_loading_msg);
		rootView.setOnClickListener(null);
		// Loading counts as saved-card mode, so Cancel leaves the screen instead of switching
		// views.
		showingSavedCards = true;
	}

	/**
	 * Turns the whole screen into a retry target that re-enqueues the same fetch task; the other
	 * state methods remove this listener.
	 */
	private void showFetchError()
	{
		emptyDataLayout.setVisibility(View.VISIBLE);
		dataLayout.setVisibility(View.GONE);
		emptyDataLayout.resetEmptyState();
		emptyDataLayout.setMessage(R.string.admin_reward_add_fund_saved_Card_fetch_failed);
		rootView.setOnClickListener(v -> {
			showLoading();
			CommunicationService.getInstance().enqueue(fetchSavedCardTask);
		});
		showingSavedCards = true;
	}

	/**
	 * With keepFields false every field and the country tag are cleared first. The user's name,
	 * email and phone are then written in either case; the email falls back to the user name when
	 * blank.
	 */
	private void showNewCardForm(boolean keepFields)
	{
		screenHeight = AppNavigator.getInstance().getScreenHeight();

		emptyDataLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
		newCardLayout.setVisibility(View.VISIBLE);
		savedCardsLayout.setVisibility(View.GONE);

		// Reset All form fields
		resetForm(keepFields);

		titleView.setText(R.string.admin_reward_add_funds_label);
		showingSavedCards = false;

		// Prefill user info in the form:
		firstNameField.setText(UserManager.getCurrentUser().firstName);
		lastNameField.setText(UserManager.getCurrentUser().lastName);
		emailField.setText(AppUtils.isBlankString(UserManager.getCurrentUser().email) ?
				UserManager.getCurrentUser().userName : UserManager.getCurrentUser().email);
		phoneField.setText(UserManager.getCurrentUser().getPhoneNumber());

		if(countryField.getTag() != null)
		{
			countryField.setText(((CountryItem)countryField.getTag()).getName());
		}
		else
		{
			// Looks up the device locale's country; an empty or unknown code gives -1, and
			// Math.max turns that into 0, the first country in sorted order.
			int idx = countries.indexOf(new CountryItem("", Locale.getDefault().getCountry()));
			int defaultIdx = Math.max(idx, 0);
			CountryItem defaultCountry = (CountryItem) countries.get(defaultIdx);
			countryField.setTag(defaultCountry);
			countryField.setText(defaultCountry.getName());
		}
		// City suggestions are limited to the chosen country's code.
		cityField.setAdapter(new CityAutoCompleteAdapter(BaseApplication.getAppContext(), ((CountryItem)countryField.getTag()).getCode(), false));
		rootView.setOnClickListener(null);
	}

	/**
	 * Errors are always cleared; text and the country tag only when keepFields is false, which
	 * makes showNewCardForm pick the default country again.
	 */
	private void resetForm(boolean keepFields)
	{
		amountField.setError(null);
		cardNumberField.setError(null);
		cvvField.setError(null);
		expiryMonthField.setError(null);
		expiryYearField.setError(null);
		firstNameField.setError(null);
		lastNameField.setError(null);
		emailField.setError(null);
		phoneField.setError(null);
		cityField.setError(null);
		countryField.setError(null);
		addressField.setError(null);
		stateField.setError(null);
		zipField.setError(null);

		if(!keepFields)
		{
			cardNumberField.setText(null);
			cvvField.setText(null);
			expiryMonthField.setText(null);
			expiryYearField.setText(null);
			firstNameField.setText(null);
			lastNameField.setText(null);
			emailField.setText(null);
			phoneField.setText(null);
			cityField.setText(null);
			countryField.setTag(null);
			countryField.setText(null);
			addressField.setText(null);
			stateField.setText(null);
			zipField.setText(null);
		}
	}

	/**
	 * Only switches layouts and flags; the adapter's current selection is kept.
	 */
	private void showSavedCards()
	{
		emptyDataLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
		newCardLayout.setVisibility(View.GONE);
		savedCardsLayout.setVisibility(View.VISIBLE);

		titleView.setText(R.string.admin_reward_add_funds_label);
		showingSavedCards = true;
		rootView.setOnClickListener(null);
	}

	/**
	 * Checks run in on-screen order and stop at the first failure, which sets an error on that
	 * field and focuses it. The expiry fields are picker-driven, so a missing expiry gets an alert
	 * dialog instead.
	 */
	private void submitNewCard()
	{
		// The amount must be from 1 to 5000: "0" fails here, "5001" fails on the next check, and
		// "5000" passes.
		if(TextUtils.isEmpty(amountField.getText().toString()) || (Integer.parseInt(amountField.getText().toString()) <= 0))
		{
			amountField.setError(getString(R.string.admin_reward_add_card_empty_amount));
			amountField.requestFocus();
			return;
		}
		else if(Integer.parseInt(amountField.getText().toString()) > 5000)
		{
			amountField.setError(getString(R.string.admin_reward_add_card_invalid_amount));
			amountField.requestFocus();
			return;
		}

		String cardNumber = cardNumberField.getText().toString();
		if(TextUtils.isEmpty(cardNumber))
		{
			cardNumberField.setError(getString(R.string.admin_reward_add_card_empty_card_number));
			cardNumberField.requestFocus();
			return;
		}
		// A blank type means the number's type was not recognised.
		String cardType = AppUtils.detectCardType(cardNumber.trim());
		if(AppUtils.isBlankString(cardType))
		{
			cardNumberField.setError(getString(R.string.admin_reward_add_card_invalid_card_number));
			cardNumberField.requestFocus();
			return;
		}

		String cvv = cvvField.getText().toString();
		if(TextUtils.isEmpty(cvv))
		{
			cvvField.setError(getString(R.string.admin_reward_add_card_empty_cvv));
			cvvField.requestFocus();
			return;
		}
		else if((cvv.trim().length() < 3) || (cvv.trim().length() > 4))
		{
			cvvField.setError(getString(R.string.admin_reward_add_card_invalid_cvv));
			cvvField.requestFocus();
			return;
		}

		if(AppUtils.isBlankString(expiryMonthField.getText().toString()))
		{
			AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.admin_reward_add_card_empty_expiry, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							expiryMonthField.requestFocus();
						}
					});
			return;
		}
		if(AppUtils.isBlankString(expiryYearField.getText().toString()))
		{
			AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.admin_reward_add_card_empty_expiry,
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							expiryYearField.requestFocus();
						}
					});
			return;
		}
		// The year comes first, then a hyphen and the two-digit month, giving the shape "YYYY-MM".
		String expiry = expiryYearField.getText().toString() + "-" + expiryMonthField.getText().toString();

		String firstName = firstNameField.getText().toString();
		if(TextUtils.isEmpty(firstName))
		{
			firstNameField.setError(getString(R.string.admin_reward_add_card_empty_first_name));
			firstNameField.requestFocus();
			return;
		}
		String lastName = lastNameField.getText().toString();
		if(TextUtils.isEmpty(lastName))
		{
			lastNameField.setError(getString(R.string.admin_reward_add_card_empty_last_name));
			lastNameField.requestFocus();
			return;
		}
		String email = emailField.getText().toString();
		if(TextUtils.isEmpty(email))
		{
			emailField.setError(getString(R.string.admin_reward_add_card_empty_email));
			emailField.requestFocus();
			return;
		}
		else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
		{
			emailField.setError(getString(R.string.admin_reward_add_card_invalid_email));
			emailField.requestFocus();
			return;
		}
		String phone = phoneField.getText().toString();
		if(TextUtils.isEmpty(phone))
		{
			phoneField.setError(getString(R.string.admin_reward_add_card_empty_phone));
			phoneField.requestFocus();
			return;
		}
		else if((phone.length() < 3) || !Patterns.PHONE.matcher(phone).matches())
		{
			phoneField.setError(getString(R.string.admin_reward_add_card_invalid_phone));
			phoneField.requestFocus();
			return;
		}

		if(AppUtils.isBlankString(countryField.getText().toString()))
		{
			countryField.setError(getString(R.string.admin_reward_add_card_empty_country));
			countryField.requestFocus();
			return;
		}
		// The country is sent as its display name taken from the field text, not the ISO code
		// stored in the tag.
		String country = countryField.getText().toString();
		String city = cityField.getText().toString();
		if(AppUtils.isBlankString(city))
		{
			cityField.setError(getString(R.string.admin_reward_add_card_empty_city));
			cityField.requestFocus();
			return;
		}
		String address = addressField.getText().toString();
		if(AppUtils.isBlankString(address))
		{
			addressField.setError(getString(R.string.admin_reward_add_card_empty_address));
			addressField.requestFocus();
			return;
		}
		String state = stateField.getText().toString();
		if(AppUtils.isBlankString(state))
		{
			stateField.setError(getString(R.string.admin_reward_add_card_empty_state));
			stateField.requestFocus();
			return;
		}
		String zip = zipField.getText().toString();
		if(AppUtils.isBlankString(zip))
		{
			zipField.setError(getString(R.string.admin_reward_add_card_empty_zip));
			zipField.requestFocus();
			return;
		}

		// All fields valid, submit the new card with the amount
		AppNavigator.getInstance().showProgressDialog(R.string.admin_reward_add_card_progress_msg);
		AddFundsCommTask addCardTask = new AddFundsCommTask(cardNumber, cvv, expiry, Integer.parseInt(amountField.getText().toString()),
				email, firstName, lastName, address, city, state, zip, country, cardType, phone,
				new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg)
					{
						AppNavigator.getInstance().dismissProgressDialog();
						switch(msg.what)
						{
							case 1:
								Logger.debug(TAG, "AddFundCommTask add card success");
								AppNavigator.getInstance().showAlertDialog(R.string.success, R.string.admin_reward_add_fund_success, R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											// The cached balance and pending-funds values are
											// removed, so later reads from preferences no longer
											// find the old values.
											AppPreferences.getInstance().remove("APP_REWARD_BALANCE");
											AppPreferences.getInstance().remove("APP_PENDING_FUNDS");

											// Returns to AdminRewardsFragment if it is on the back
											// stack; otherwise pops just this screen.
											if(!AppNavigator.getInstance().popBackStackTo(AdminRewardsFragment.class.getName()))
											{
												AppNavigator.getInstance().popBackStack();
											}
										}
									});
								break;

							case 0:
								Logger.debug(TAG, "AddFundCommTask add card fail");
								AppNavigator.getInstance().showErrorDialog(getString(R.string.error),
										AppUtils.getErrorFromMessage(msg));
								break;
						}
					}
				});

		CommunicationService.getInstance().enqueue(addCardTask);
	}

	private void submitSavedCardPayment()
	{
		// Same 1 to 5000 amount rule as the new-card path.
		if(TextUtils.isEmpty(amountField.getText().toString()) || (Integer.parseInt(amountField.getText().toString()) <= 0))
		{
			amountField.setError(getString(R.string.admin_reward_add_card_empty_amount));
			amountField.requestFocus();
			return;
		}
		else if(Integer.parseInt(amountField.getText().toString()) > 5000)
		{
			amountField.setError(getString(R.string.admin_reward_add_card_invalid_amount));
			amountField.requestFocus();
			return;
		}

		int selectedPos = savedCardsAdapter.getSelectedPosition();
		// Without a selected card the tap does nothing, and no error is shown.
		if(selectedPos == -1)
		{
			return;
		}

		// Only the saved card's token and the amount are sent; no card details or address.
		final String cardToken = ((CardInfo)savedCardsAdapter.getItem(selectedPos)).getToken();
		AppNavigator.getInstance().showProgressDialog(R.string.admin_reward_add_card_progress_msg);

		AddFundsCommTask task = new AddFundsCommTask(Integer.parseInt(amountField.getText().toString()), cardToken,
				new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						AppNavigator.getInstance().dismissProgressDialog();
						switch(msg.what)
						{
							case 1:
								Logger.debug(TAG, "AddFundCommTask add funds success");
								AppNavigator.getInstance().showAlertDialog(R.string.success, R.string.admin_reward_add_fund_success,
										R.string.ok, new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
												AppPreferences.getInstance().remove("APP_REWARD_BALANCE");
												AppPreferences.getInstance().remove("APP_PENDING_FUNDS");

												if(!AppNavigator.getInstance().popBackStackTo(AdminRewardsFragment.class.getName()))
												{
													AppNavigator.getInstance().popBackStack();
												}
											}
										});

								break;

							case 0:
								Logger.debug(TAG, "AddFundCommTask add funds fail");
								AppNavigator.getInstance().showErrorDialog(getString(R.string.error), AppUtils.getErrorFromMessage(msg));
								break;
						}
					}
				});

		CommunicationService.getInstance().enqueue(task);
	}

	/**
	 * Shows options through their toString, preselects defOption or else the first row, and on
	 * Done writes the checked item's text into the anchor and passes the item object to the
	 * listener. The sheet cannot be cancelled by back or an outside touch, so Done is the only way
	 * out.
	 */
	private void showOptionSelector(int titleResId, List options, TextView anchor, OptionSelectListener listener, Object defOption, int height)
	{
		if(bottomSheet != null)
		{
			bottomSheet.dismiss();
		}

		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.generic_bottomsheet_option_selector, null);
		((TextView)dialogView.findViewById(R.id.option_selector_title)).setText(titleResId);

		ListView listView = dialogView.findViewById(R.id.option_selector_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		dialogView.findViewById(R.id.option_selector_done).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(anchor != null)
				{
					anchor.setText(listView.getAdapter().getItem(listView.getCheckedItemPosition()).toString());
				}

				if(listener != null)
				{
					listener.onOptionSelected(listView.getAdapter().getItem(listView.getCheckedItemPosition()));
				}
				bottomSheet.dismiss();
			}
		});

		listView.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return options.size();
			}

			@Override
			public Object getItem(int pos)
			{
				return options.get(pos);
			}

			@Override
			public long getItemId(int pos)
			{
				return pos;
			}

			@Override
			public View getView(int pos, View v, ViewGroup parent)
			{
				if(v == null)
				{
					v = LayoutInflater.from(getActivity()).inflate(R.layout.reward_amount_selection_cell, parent, false);
					((TextView)v).setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
				}

				((TextView)v).setText(getItem(pos).toString());
				return v;
			}
		});

		// defOption is matched with equals through indexOf, so a blank or unknown value falls back
		// to the first row.
		int idx = options.indexOf(defOption);
		if(idx != -1)
		{
			listView.setItemChecked(idx, true);
		}
		else
		{
			listView.setItemChecked(0, true);
		}

		bottomSheet = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
		bottomSheet.setContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		// The sheet is opened at the same fixed height it is laid out with, so it does not first
		// peek at a shorter height.
		BottomSheetBehavior.from((View) dialogView.getParent()).setPeekHeight(height);
		bottomSheet.setCancelable(false);
		bottomSheet.setCanceledOnTouchOutside(false);
		final int selectIdx = idx;
		bottomSheet.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				// Scrolling is done on show so a default far down the list, such as a country, is
				// visible; the first-row fallback needs no scroll.
				if(selectIdx != -1)
				{
					listView.setSelection(selectIdx);
				}
			}
		});
		bottomSheet.show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only ACTION_UP opens a picker, so a single tap opens exactly one sheet.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_UP:
			{
				if(v.getId() == R.id.add_funds_expiry_month)
				{
					expiryMonthField.requestFocus();
					if(expiryMonths == null)
					{
						expiryMonths = new ArrayList();
						expiryMonths.add("01");
						expiryMonths.add("02");
						expiryMonths.add("03");
						expiryMonths.add("04");
						expiryMonths.add("05");
						expiryMonths.add("06");
						expiryMonths.add("07");
						expiryMonths.add("08");
						expiryMonths.add("09");
						expiryMonths.add("10");
						expiryMonths.add("11");
						expiryMonths.add("12");
					}

					String selectedMonth = expiryMonthField.getText().toString();
					// With no month chosen, the picker opens on the current month as two digits in
					// "MM" form.
					if(AppUtils.isBlankString(selectedMonth))
					{
						DateTime currentDt = DateTime.now();
						selectedMonth = currentDt.toString("MM", Locale.US);
					}

					showOptionSelector(R.string.admin_reward_add_card_expiry_month_title, expiryMonths,expiryMonthField, null,selectedMonth, (screenHeight / 2));
					return true;
				}
				else if(v.getId() == R.id.add_funds_expiry_year)
				{
					expiryYearField.requestFocus();

					if(expiryYears == null)
					{
						expiryYears = new ArrayList();
						DateTime currentDt = DateTime.now();
						int currentYear = currentDt.getYear();
						// Fifteen entries, starting at the current year; a blank field matches
						// none, so the first row is preselected.
						for(int i = 0; i < 15; i++)
						{
							expiryYears.add("" + (currentYear + i));
						}
					}
					showOptionSelector(R.string.admin_reward_add_card_expiry_year_title,expiryYears, expiryYearField, null,expiryYearField.getText().toString(), (screenHeight / 2));
					return true;
				}
				else if(v.getId() == R.id.add_funds_country)
				{
					countryField.requestFocus();
					countryField.setError(null);
					// Country picks use the taller three-quarter-height sheet, and no value is
					// returned, so the touch is not consumed.
					showOptionSelector(R.string.admin_reward_add_card_select_country_title, countries,
							countryField, new OptionSelectListener()
							{
								@Override
								public void onOptionSelected(Object option)
								{
									// A different country rebuilds the city adapter and clears
									// city, address, state and zip, which depend on it. On the
									// first pick after view creation the adapter is rebuilt but
									// the fields are kept.
									if(!option.equals(countryField.getTag()) || countryInitializing)
									{
										cityField.setAdapter(new CityAutoCompleteAdapter(BaseApplication.getAppContext(),((CountryItem) option).getCode(), false));
										if(!countryInitializing)
										{
											cityField.setText("");
											addressField.setText("");
											stateField.setText("");
											zipField.setText("");
										}
										countryInitializing = false ;
									}
									// The tag always holds the selected CountryItem;
									// showNewCardForm and the next picker default read it.
									countryField.setTag(option);
								}
							}, countryField.getTag(), ((screenHeight * 3) / 4));
				}
			}
		}

		return false;
	}

	/**
	 * Receives the picked option object from showOptionSelector's Done button.
	 */
	private interface OptionSelectListener
	{
		void onOptionSelected(Object option);
	}

	@Override
	public boolean isFullScreen()
	{
		// Full screen only for the new-card form opened from an existing saved-card list, not when
		// it is the first view shown.
		if(!showingSavedCards && (savedCards != null) && !savedCards.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.admin_reward_add_fund_title);
	}

	@Override
	public void onReturnedToForeground()
	{
		// This mirrors Cancel. Saved card, loading and error views leave the screen, and the
		// new-card form returns to the saved cards when there are any.
		if(showingSavedCards || savedCardsAdapter == null || savedCardsAdapter.getCount() <= 0)
		{
			// Unlike Cancel, this leaves without hiding the keyboard first.
			AppNavigator.getInstance().goBack();
		}
		else
		{
			showSavedCards();
			AppNavigator.getInstance().hideKeyboard();

			if(!TextUtils.isEmpty(amountField.getError()))
			{
				amountField.setError(null);
			}
		}
	}
}
