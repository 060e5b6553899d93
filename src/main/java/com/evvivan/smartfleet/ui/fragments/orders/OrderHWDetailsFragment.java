/*
 * Collects and checks a shipping address for a hardware order, and leaves sending the request and
 * handling the reply to subclasses. onCreate reads the device type from the arguments and picks a
 * starting country from the device locale. onViewCreated binds the inputs from rootView, pre-fills
 * name and phone from the signed-in user, and wires the country and city pickers. A subclass calls
 * buildShippingRequest to get validated details and sends them with the listener from
 * createResponseListener. The reply reaches onShippingResponse at once, or is held in
 * pendingResponse while the fragment is not resumed and replayed from onResume.
 */
package com.evvivan.smartfleet.ui.fragments.orders;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.OrdersRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.widget.HorizontalNumberPicker;
import com.evvivan.smartfleet.ui.widget.placepicker.CityAutoCompleteAdapter;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.DeviceType;
import com.evvivan.smartfleet.utility.pojo.CountryItem;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class OrderHWDetailsFragment extends FleetBaseFragment {

    /**
     * A subclass must assign this before onViewCreated runs, because every input is looked up from
     * it rather than from the view passed in.
     */
    protected View rootView;
    /**
     * Holds a server reply that arrived while the fragment was not resumed, for onResume to hand
     * to onShippingResponse. onCreate resets it to null.
     */
    protected String pendingResponse;

    protected EditText nameInput;
    protected EditText phoneInput;
    protected AppCompatAutoCompleteTextView countryInput;
    protected AppCompatAutoCompleteTextView cityInput;
    protected EditText addressInput;
    protected EditText stateInput;
    protected EditText zipInput;

    // Default country Canada
    private CountryItem selectedCountry;
    /**
     * True from view binding until the first country item click, and that first click keeps the
     * city, address, state and zip text. Once it is false, picking the current country again is
     * ignored and picking another country clears those fields.
     */
    protected boolean countryInitialized = false;

    /**
     * The order matters: onCreate indexes this array directly (0 Canada, 1 Mexico, 2 USA), and the
     * same array backs the country dropdown.
     */
    private final CountryItem[] countries = {
        new CountryItem("CANADA", "CA"),
        new CountryItem("MEXICO", "MX"),
        new CountryItem("USA", "US")
    };

    protected HorizontalNumberPicker numberPicker;

    protected DeviceType deviceType;

    @Override
    public void initViews() {

    }

    @Override
    public String getCategoryName() {
        return "BuyMore";
    }

    /**
     * Builds the callback a subclass passes with its request. On success the work moves to the UI
     * thread, closes the progress dialog and drops the reply if the fragment has no activity. On
     * error it closes the dialog and shows the VolleyError message.
     */
    protected VolleyCallback createResponseListener() {
        return new VolleyCallback() {
            @Override
            public void onResponse(final Object response) {
                AppNavigator.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppNavigator.getInstance().hideProgressDialog();

                        if(getActivity() == null) {
                            return;
                        }

                        // Only a resumed fragment handles the reply right away. Otherwise the
                        // reply is kept for onResume and overwrites any earlier kept reply.
                        if(isResumed()) {
                            onShippingResponse((String) response);
                        } else {
                            pendingResponse = (String) response;
                        }

                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                AppNavigator.getInstance().hideProgressDialog();
                AppNavigator.getInstance()
                    .showErrorMessage(BaseApplication.getAppContext().getString(R.string.error),
                        error.getMessage());
            }
        };
    }

    /**
     * Receives the raw reply string, either straight from the callback or later from onResume.
     */
    protected abstract void onShippingResponse(String response);

    /**
     * Checks the fields in a fixed order: name, phone present, phone format, city, address, state,
     * zip. At the first failure it shows an alert whose OK button refocuses that field, and
     * returns null, so callers must treat null as "do not send". Example: with the name filled and
     * phone "abc", the Patterns.PHONE check fails and city is never checked.
     */
    protected OrdersRequest.ShippingDetails buildShippingRequest() {

        OrdersRequest.ShippingDetails details;

        if(AppUtils.isBlankString(nameInput.getText().toString())) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_empty_name,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        nameInput.requestFocus();
                    }
                });

            return null;
        }

        if(AppUtils.isBlankString(phoneInput.getText().toString())) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_empty_phone,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        phoneInput.requestFocus();
                    }
                });

            return null;
        }

        // This runs only after the blank check, so an empty phone gets the empty-phone message
        // rather than the invalid-format one.
        if(!Patterns.PHONE.matcher(phoneInput.getText().toString()).matches()) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_invalid_phone,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        phoneInput.requestFocus();
                    }
                });

            return null;
        }

        if(AppUtils.isBlankString(cityInput.getText().toString())) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_empty_city,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cityInput.requestFocus();
                    }
                });

            return null;
        }

        if(AppUtils.isBlankString(addressInput.getText().toString())) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_empty_address,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        addressInput.requestFocus();
                    }
                });

            return null;
        }

        if(AppUtils.isBlankString(stateInput.getText().toString())) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_empty_state,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        stateInput.requestFocus();
                    }
                });

            return null;
        }

        if(AppUtils.isBlankString(zipInput.getText().toString())) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.order_shipping_err_empty_zip,
                R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        zipInput.requestFocus();
                    }
                });

            return null;
        }

        details = new OrdersRequest.ShippingDetails();
        details.setName(nameInput.getText().toString());
        details.setPhone(phoneInput.getText().toString());
        // The country comes from selectedCountry, not from the text in countryInput, so text typed
        // without picking from the list is not sent.
        details.setCountry(selectedCountry.getName());
        details.setState(stateInput.getText().toString());
        details.setCity(cityInput.getText().toString());
        details.setAddress(addressInput.getText().toString());
        details.setZip(zipInput.getText().toString());

        return details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments deviceType stays null, and onViewCreated then shows an error and
        // leaves the screen.
        if(getArguments() != null) {
            deviceType = (DeviceType) getArguments().getSerializable("DVC_TYPE_KEY");
        }

        pendingResponse = null;

        countryInitialized = false;
        // Locale country codes map onto the countries array: "US" gives USA, "MX" gives Mexico,
        // and any other code falls to Canada.
        String country = Locale.getDefault().getCountry();
        switch (country) {
            case "US":
                selectedCountry = countries[2];
                break;

            case "MX":
                selectedCountry = countries[1];
                break;

            default:
                selectedCountry = countries[0];
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a reply kept by the response listener. The Handler posts it on this thread's
        // looper with a 100 ms delay, so it runs after onResume has returned.
        if(pendingResponse != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onShippingResponse(pendingResponse);
                }
            }, 100);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Returns before any view is bound, so the input fields stay null. The dialog's OK button
        // pops this fragment off the back stack.
        if(deviceType == null) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.unexpected_error_msg, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppNavigator.getInstance().popBackStack();
                    }
                });
            return;
        }

        nameInput = (EditText) rootView.findViewById(R.id.orders_shipping_details_name);
        phoneInput = (EditText) rootView.findViewById(R.id.orders_shipping_details_phone);
        countryInput = (AppCompatAutoCompleteTextView) rootView
            .findViewById(R.id.orders_shipping_details_country);
        cityInput = (AppCompatAutoCompleteTextView) rootView
            .findViewById(R.id.orders_shipping_details_city);
        addressInput = (EditText) rootView.findViewById(R.id.orders_shipping_details_address);
        stateInput = (EditText) rootView.findViewById(R.id.orders_shipping_details_state);
        zipInput = (EditText) rootView.findViewById(R.id.orders_shipping_details_zip);

        // Set before the listener is attached, so the first country click after binding keeps
        // whatever the fields already hold.
        countryInitialized = true;
        // The length filter runs first and caps the zip at 10 characters. The second filter
        // accepts an edit only when every inserted character is a letter or digit. For example,
        // typing "-" at the end gets back the empty replaced range, so nothing is inserted, and
        // pasting "A1 B2" is rejected whole because of the space.
        zipInput.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(10),
            new InputFilter() {
                private final Pattern pattern = Pattern.compile("[a-zA-Z0-9]*");
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    CharSequence input = source.subSequence(start, end);
                    CharSequence origin = dest.subSequence(dstart, dend);

                    // Non-alphanumeric input is replaced by the text it would have overwritten
                    return pattern.matcher(input).matches() ? null : origin;
                }
            }
        });

        // Pre-filled from the signed-in user's profile, and the user can edit both fields.
        nameInput.setText(UserManager.getInstance().getFullName());
        phoneInput.setText(UserManager.getInstance().getPhoneNumber());

        // Uses the shared countries array, so dropdown positions match the indices used in
        // onCreate.
        ArrayAdapter<CountryItem> countryAdapter =
            new ArrayAdapter<>(countryInput.getContext(),
            R.layout.spinner_text, countries);
        countryInput.setAdapter(countryAdapter);

        countryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if(item instanceof CountryItem) {
                    // Picking the already selected country again after the first click does
                    // nothing, so the city suggestions and fields stay as they are.
                    if(item.equals(selectedCountry) && !countryInitialized) {
                        return;
                    }

                    countryInput.setText(((CountryItem) item).getName());
                    // City suggestions follow the picked country's code. In this class the city
                    // adapter is set only here, so no city suggestions appear until a country is
                    // clicked.
                    cityInput.setAdapter(new CityAutoCompleteAdapter(
                        BaseApplication.getAppContext(), ((CountryItem) item).getCode(), false));

                    // After the first click, changing country clears the location fields.
                    if(!countryInitialized) {
                        cityInput.setText("");
                        addressInput.setText("");
                        stateInput.setText("");
                        zipInput.setText("");
                    }

                    selectedCountry = (CountryItem) item;
                    countryInitialized = false;
                }
            }
        });

        // setText does not fire the item click listener, so this only shows the name of the locale
        // default that selectedCountry already holds.
        countryInput.setText(selectedCountry.getName());
        // Picking a suggested city also fills state with that city's region. City text typed by
        // hand leaves state untouched.
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if(item instanceof CityAutoCompleteAdapter.CityItem) {
                    cityInput.setText(((CityAutoCompleteAdapter.CityItem) item).getName());
                    stateInput.setText(((CityAutoCompleteAdapter.CityItem) item).getRegion());
                }
            }
        });
    }
}
