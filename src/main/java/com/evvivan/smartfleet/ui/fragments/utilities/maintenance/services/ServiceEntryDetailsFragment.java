/*
 * Drives the first step of recording a vehicle service entry: the user picks a maintenance
 * category, a service date and time, a cost and the services performed, and these are written into
 * the MaintenanceServiceEntryBean taken from the arguments and handed on to
 * ServiceEntryOptionDetailsFragment. The list of available services is shown first from a
 * Gson-cached copy in preferences and then fetched with Volley, the fragment acting as its own
 * callback, while the fetching and shouldFetch flags tie that request to connectivity changes. A
 * bottom sheet refills the shared selectedServices list, which the inline list shows and edits in
 * place. Dialogs and listeners are released in onPause and onDestroyView.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import org.joda.time.base.AbstractDateTime;
import org.joda.time.base.BaseDateTime;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatRadioButton;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.MaintenanceAndFuelVolleyRequests;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceService;
import com.evvivan.smartfleet.ui.utils.DecimalTextWatcher;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
/**
 * Serves as its own click, radio, Volley, connectivity and class callback, so every listener
 * registration passes this and must be paired with a removal in the matching lifecycle method.
 */
public class ServiceEntryDetailsFragment extends FleetBaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, VolleyCallback, ConnectivityReceiver.ConnectivityListener, ClassCallback {
    /**
     * The one list of chosen services; the selected-services adapter gets this same instance, so
     * removals there change it directly, and it is final so those references never go stale.
     */
    private final ArrayList selectedServices = new ArrayList();
    /**
     * -1 means the screen height has not been read yet; it is read once, on the first opening of
     * the service selector.
     */
    private int screenHeight = -1;
    /**
     * Time of the last handled click on the elapsedRealtime clock, used to drop taps that come too
     * soon after it.
     */
    private long lastClickTime = 0;
    private View mainContent;
    private EmptyDataLayout emptyDataLayout;
    private RadioGroup serviceTypeGroup;
    private TextView serviceDateView;
    private CheckBox resetDateCheckBox;
    private EditText costInput;
    private BottomSheetDialog bottomSheetDialog;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private ArrayList serviceList;
    private MaintenanceServiceEntryBean entry;
    /**
     * Kept in a field rather than the view, so the chosen date survives view recreation;
     * onViewCreated only defaults it to now when it is still null.
     */
    private DateTime serviceDate;
    /**
     * fetching is true while a service-list request is in flight; shouldFetch stays true until a
     * response arrives, so a failed request can be retried when connectivity returns.
     */
    private boolean fetching, shouldFetch;
    private View selectedItemView;
    private AppCompatRadioButton selectedItemRadio;
    private View selectedServicesContainer;
    private SelectedServiceAdapter selectedServiceAdapter;

    /**
     * Serializes the selection into the entry as a comma-separated id list and a matching
     * "id:null" cost map, e.g. ids 12.0 (Double) and "7" give "12,7" and "12:null,7:null". With
     * nothing selected the entry is left as it was.
     */
    private void saveSelectedServices() {
        if (!selectedServices.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            StringBuilder serviceIdCostMap = new StringBuilder();
            for (int i = 0; i < selectedServices.size(); i++) {
                MaintenanceService service = (MaintenanceService) selectedServices.get(i);
                if (i > 0) {
                    sb.append(",");
                    serviceIdCostMap.append(",");
                }
                // Numeric ids arrive as floating types, so they are truncated with intValue to
                // avoid a trailing ".0" in the string.
                if (service.getId() instanceof Double) {
                    sb.append(((Double) service.getId()).intValue());
                    serviceIdCostMap.append(((Double) service.getId()).intValue());
                    serviceIdCostMap.append(":null");
                } else if (service.getId() instanceof Float) {
                    sb.append(((Float) service.getId()).intValue());
                    serviceIdCostMap.append(((Float) service.getId()).intValue());
                    serviceIdCostMap.append(":null");
                } else {
                    sb.append(service.getId().toString());
                    serviceIdCostMap.append(service.getId().toString());
                    serviceIdCostMap.append(":null");
                }
            }
            entry.setServiceType(sb.toString());
            entry.setServiceIdCostMapStr(serviceIdCostMap.toString());
        }
    }

    /**
     * Opens a date picker starting at the current service date, limited to the last year up to
     * now, and chains straight into the time picker once a date is set.
     */
    private void showDatePicker() {
        if (getActivity() == null) {
            return;
        }

        AppNavigator.getInstance().clearFocus();

        DatePickerDialog.OnDateSetListener listener =
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker gives a zero-based month, so 1 is added for Joda; the time is
                        // set to midnight here and replaced below.
                        DateTime dt = new DateTime(year, month + 1, day, 0, 0);
                        // Picking a new day keeps the time of day already chosen, or takes the
                        // current time when no date exists yet.
                        if (serviceDate != null) {
                            serviceDate = dt.withTime(serviceDate.getHourOfDay(), serviceDate.getMinuteOfHour(), serviceDate.getSecondOfMinute(),
                                    serviceDate.getMillisOfSecond());
                        } else {
                            AbstractDateTime dtNow = DateTime.now();
                            serviceDate = dt.withTime(dtNow.getHourOfDay(), dtNow.getMinuteOfHour(), dtNow.getSecondOfMinute(), dtNow.getMillisOfSecond());
                        }

                        serviceDateView.setText(AppUtils.formatDateTime(serviceDate, true, " "));

                        showTimePicker();
                    }
                };
        DateTime currentDt = DateTime.now();
        int year = currentDt.getYear();
        int month = currentDt.getMonthOfYear();
        int day = currentDt.getDayOfMonth();

        if (serviceDate != null) {
            year = serviceDate.getYear();
            month = serviceDate.getMonthOfYear();
            day = serviceDate.getDayOfMonth();
        }

        // DatePickerDialog expects a zero-based month
        datePickerDialog = new DatePickerDialog(
                AppNavigator.getInstance().getCurrentActivity(),
                listener,
                year,
                month - 1,
                day);

        // Earliest selectable date is one year before the moment the picker was built; the latest
        // is now.
        BaseDateTime minDate = currentDt.minusYears(1);
        datePickerDialog.getDatePicker().setMinDate(minDate.getMillis());
        datePickerDialog.getDatePicker().setMaxDate(DateTime.now().getMillis());
        datePickerDialog.show();
    }

    /**
     * Opens a time picker whose start is the current clock time, using 12- or 24-hour mode from
     * preferences.
     */
    private void showTimePicker() {
        if (getActivity() == null) {
            return;
        }
        TimePickerDialog.OnTimeSetListener listener =
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // A chosen time later than now is dropped and the previous time kept, e.g.
                        // with today as the date at 10:00, picking 11:30 leaves the time
                        // unchanged; the label is refreshed in both cases.
                        DateTime selected = new DateTime(serviceDate).withTime(hour, minute, 0, 0);
                        if (!selected.isAfterNow()) {
                            serviceDate = serviceDate.withTime(hour, minute, 0, 0);
                        }
                        serviceDateView.setText(AppUtils.formatDateTime(serviceDate, true, " "));
                    }
                };
        AbstractDateTime dt = DateTime.now();
        timePickerDialog = new TimePickerDialog(getActivity(), listener,
                dt.getHourOfDay(), dt.getMinuteOfHour(),
                AppPreferences.getInstance().getBoolean("SETTINGS_USE_24H_TIME_FORMAT", false));
        timePickerDialog.show();
    }

    /**
     * Builds a multi-choice bottom sheet over serviceList; only its Done button closes it, since
     * it is not cancelable.
     */
    private void showServiceSelector() {
        if (getActivity() == null) {
            return;
        }

        // Only one sheet may exist; a showing one is closed before a new one replaces it.
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
        }
        View view = getLayoutInflater().inflate(R.layout.generic_bottomsheet_option_selector, null);

        final ListView listView = (ListView) view.findViewById(R.id.option_selector_list);
        final ServiceListAdapter adapter = new ServiceListAdapter();
        // Sorts the shared list in place, so the adapter items and the positions used below and in
        // the Done handler all refer to the same sorted order.
        Collections.sort(serviceList);
        TextView titleView = (TextView) view.findViewById(R.id.option_selector_title);
        titleView.setText(R.string.se_performed_services);
        adapter.setItems(serviceList);
        listView.setAdapter(adapter);

        TextViewWithCustomFont doneView = (TextViewWithCustomFont) view.findViewById(R.id.option_selector_done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds the selection from scratch out of the list's checked positions, so
                // unchecked services drop out and nothing is added twice.
                bottomSheetDialog.dismiss();
                selectedServices.clear();
                SparseBooleanArray array = listView.getCheckedItemPositions();
                if (array != null) {
                    int size = array.size();
                    for (int i = 0; i < size; i++) {
                        if (array.valueAt(i)) {
                            selectedServices.add(adapter.getItem(array.keyAt(i)));
                        }
                    }
                }

                showSelectedServices(selectedServices);
            }
        });

        // Pre-checks rows for services already selected; matching relies on MaintenanceService
        // equality via contains.
        for (int i = 0; i < serviceList.size(); i++) {
            MaintenanceService service = (MaintenanceService) serviceList.get(i);
            listView.setItemChecked(i, selectedServices.contains(service));
        }

        if (screenHeight == -1) {
            screenHeight = AppNavigator.getInstance().getScreenHeight();
        }
        // The sheet takes three quarters of the screen height
        int height = screenHeight * 3 / 4;

        bottomSheetDialog = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
        bottomSheetDialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());
        mBehavior.setPeekHeight(height);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        bottomSheetDialog.show();
    }

    /**
     * Gatekeeper for the selector: when the SERVICE_ENTRY_ADD setting is off, an alert is shown
     * and dismissing it leaves the screen.
     */
    private void openServiceSelector() {
        if (!AppSettings.getInstance().getBoolean("SERVICE_ENTRY_ADD", false)) {
            AppNavigator.getInstance().showAlert(R.string.error,
                    R.string.feature_disabled_error,
                    R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            AppNavigator.getInstance().goBack();
                        }
                    });
            return;
        }

        AppNavigator.getInstance().hideKeyboard();

        // Without a loaded or cached list there is nothing to choose from, so the request is
        // logged and ignored.
        if (serviceList == null) {
            FileLogger.debug("ServiceEntryDetailsFragment", "No services available");
            return;
        }

        showServiceSelector();
    }

    /**
     * Shows the chosen services inline, or hides the container when none are chosen; a fresh
     * adapter is built on each call over the same list passed in.
     */
    private void showSelectedServices(final ArrayList services) {
        if (services.isEmpty()) {
            selectedServicesContainer.setVisibility(View.GONE);
            return;
        }

        selectedServicesContainer.setVisibility(View.VISIBLE);
        ListView listView = (ListView) selectedServicesContainer.findViewById(R.id.se_selected_services_list);
        selectedServiceAdapter = new SelectedServiceAdapter(new SelectedServiceAdapter.OnServiceRemoveListener() {
            @Override
            public void onServiceRemove(int position) {
                // Guards against a stale position from a row removed in the meantime.
                if (position < services.size()) {
                    services.remove(position);
                    selectedServiceAdapter.notifyDataSetChanged();
                    // Removing the last service clears the entry's service type, so the Next
                    // button will ask for services again.
                    if (services.isEmpty()) {
                        entry.setServiceType(null);
                        selectedServicesContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
        selectedServiceAdapter.setServices(services);
        listView.setAdapter(selectedServiceAdapter);
    }

    @Override
    public void initViews() {
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.se_service_entry_title);
    }

    @Override
    public String getLogTag() {
        return "ServiceEntryDetailsFragment";
    }

    @Override
    public String getModuleName() {
        return "Maintenance";
    }

    /**
     * Loads the maintenance access data once; onResume calls it with null, as the argument is not
     * used.
     */
    @Override
    public void onClass(Class clas) {
        if (!MaintenanceAccessHelper.isLoaded())
            MaintenanceAccessHelper.load();
    }

    /**
     * On reconnection, retries a service-list fetch that has not yet succeeded; the loading state
     * is shown only when no list, cached or fetched, is on screen.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (getActivity() == null) {
            return;
        }

        if (isConnected && shouldFetch && !fetching) {
            if (serviceList == null || serviceList.isEmpty()) {
                mainContent.setVisibility(View.GONE);
                emptyDataLayout.showLoading(R.string.se_fetching_service_list);
                emptyDataLayout.setVisibility(View.VISIBLE);
            }
            fetching = true;
            MaintenanceAndFuelVolleyRequests.getServicesList(UserManager.getUserId(""), ServiceEntryDetailsFragment.this);
        }
    }

    /**
     * fetching is cleared before the detached check so a later connectivity change can retry;
     * shouldFetch stays set for that reason.
     */
    @Override
    public void onError(VolleyError error) {
        fetching = false;
        if (getActivity() == null) {
            return;
        }

        // A failure only replaces the screen with an error when there is no list to fall back on.
        if (serviceList == null || serviceList.isEmpty()) {
            emptyDataLayout.resetEmptyState();
            emptyDataLayout.showErrorText(error.getMessage());
            emptyDataLayout.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the label of the checked category button to the entry's numeric category, then
     * collapses the group into the single selected-item row showing that label.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getCheckedRadioButtonId() != -1) {
            int prevId = group.getCheckedRadioButtonId();
            group.check(checkedId);
            String selectedType = ((RadioButton) group.findViewById(prevId)).getText().toString();
            // Categories: scheduled 0, unscheduled 1, repairs 2, fuel transaction 3; any other
            // label leaves the category unchanged.
            switch (selectedType.toUpperCase()) {
                case "UNSCHEDULED MAINTENANCE":
                    entry.setCategory(1);
                    break;
                case "SCHEDULED MAINTENANCE":
                    entry.setCategory(0);
                    break;
                case "FUEL TRANSACTION":
                    entry.setCategory(3);
                    break;
                case "REPAIRS":
                    entry.setCategory(2);
                    break;
                default:
                    break;
            }
            selectedItemView.setVisibility(View.VISIBLE);
            serviceTypeGroup.setVisibility(View.GONE);
            selectedItemRadio.setText(selectedType);
            selectedItemRadio.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        AppNavigator.getInstance().dismissSnackbar();
        // Ignore repeated taps within one second
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (v.getId() == R.id.se_add_details) {
            openServiceSelector();
        } else if (v.getId() == R.id.selected_category_expand) {
            AppNavigator.getInstance().hideKeyboard();
            serviceTypeGroup.setVisibility(View.VISIBLE);
            selectedItemView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.se_service_date) {
            AppNavigator.getInstance().hideKeyboard();
            showDatePicker();
        } else if (v.getId() == R.id.se_next_btn) {
            AppNavigator.getInstance().hideKeyboard();
            if (!AppSettings.getInstance().getBoolean("SERVICE_ENTRY_ADD", false)) {
                AppNavigator.getInstance().showAlert(R.string.error,
                        R.string.feature_disabled_error,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                AppNavigator.getInstance().goBack();
                            }
                        });
                return;
            }

            // The same service date is stored as both the service date and the reset date.
            entry.setServiceDateMs(serviceDate.getMillis());
            // Keeps only digits and dots, e.g. "$1,234.50" becomes "1234.50"; an empty result or a
            // lone dot is stored as "0".
            String cost = costInput.getText().toString().replaceAll("[^\\d.]", "");
            if (!AppUtils.isNullOrEmpty(cost) && !cost.trim().equals(".")) {
                entry.setServiceCost(cost);
            } else {
                entry.setServiceCost("0");
            }

            entry.setResetServiceTimer(resetDateCheckBox.isChecked());
            entry.setResetServiceDateMs(serviceDate.getMillis());
            // Must run before the check below, since that check reads the service type this call
            // writes.
            saveSelectedServices();

            if (AppUtils.isNullOrEmpty(entry.getServiceType())) {
                AppNavigator.getInstance().showAlert(R.string.error,
                        R.string.se_select_services_performed,
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openServiceSelector();
                            }
                        });
                return;
            }

            Bundle bundle = new Bundle();
            // The entry goes on under the same key it arrived with, so the next step reads it the
            // same way.
            bundle.putSerializable("SERVICE_ENTRY_USER_DATA", entry);
            ServiceEntryOptionDetailsFragment fragment = new ServiceEntryOptionDetailsFragment();
            fragment.setArguments(bundle);
            AppNavigator.getInstance().showFragment(fragment, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entry = (MaintenanceServiceEntryBean) getArguments().getSerializable("SERVICE_ENTRY_USER_DATA");
        entry.setSummarizedCost(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.se_add_details, container, false);
        emptyDataLayout = (EmptyDataLayout) view.findViewById(R.id.se_start_page_empty_view);
        emptyDataLayout.setup(R.drawable.nodata_ic_err, BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
        mainContent = view.findViewById(R.id.main_content);
        selectedItemView = view.findViewById(R.id.selected_item_view);
        serviceTypeGroup = (RadioGroup) view.findViewById(R.id.se_service_type);
        selectedItemRadio = (AppCompatRadioButton) view.findViewById(R.id.selected_item);
        serviceDateView = (TextView) view.findViewById(R.id.se_service_date);
        resetDateCheckBox = (CheckBox) view.findViewById(R.id.se_reset_service_date);
        costInput = (EditText) view.findViewById(R.id.se_add_cost);
        selectedServicesContainer = view.findViewById(R.id.selected_service_list_container);

        serviceTypeGroup.setOnCheckedChangeListener(this);
        view.findViewById(R.id.se_add_details).setOnClickListener(this);
        view.findViewById(R.id.se_next_btn).setOnClickListener(this);
        view.findViewById(R.id.selected_category_expand).setOnClickListener(this);

        // Registered here and removed in onDestroyView, so connectivity callbacks only reach a
        // live view.
        ConnectivityReceiver.getInstance().addListener(this);
        costInput.addTextChangedListener(new DecimalTextWatcher(costInput, "", 2, 8));
        return view;
    }

    /**
     * Closes any open sheet or picker so no dialog outlives the view, and stops connectivity
     * callbacks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppNavigator.getInstance().dismissSnackbar();
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
        }

        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }

        ConnectivityReceiver.getInstance().removeListener(ServiceEntryDetailsFragment.this);
    }

    /**
     * Repeats the dialog cleanup of onDestroyView, since dialogs must not stay open while paused,
     * and removes the communication listener added in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppNavigator.getInstance().dismissSnackbar();
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
        }

        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }

        AppNavigator.getInstance().hideKeyboard();
        CommunicationService.getInstance().removeListener(ServiceEntryDetailsFragment.this);
    }

    /**
     * Both flags are cleared and the list stored even when detached, so a recreated view reuses it
     * instead of fetching again.
     */
    @Override
    public void onResponse(Object response) {
        fetching = false;
        shouldFetch = false;
        serviceList = (ArrayList) response;
        if (getActivity() == null) {
            return;
        }
        emptyDataLayout.resetEmptyState();
        // An empty list shows the empty layout without its loading state, as resetEmptyState ran
        // just before.
        if (serviceList != null && !serviceList.isEmpty()) {
            emptyDataLayout.setVisibility(View.GONE);
            mainContent.setVisibility(View.VISIBLE);
            showSelectedServices(selectedServices);
        } else {
            emptyDataLayout.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onClass(null);
        CommunicationService.getInstance().addListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only defaults the date on the first view, so a date chosen earlier survives view
        // recreation.
        if (serviceDate == null) {
            serviceDate = DateTime.now();
        }
        serviceDateView.setText(AppUtils.formatDateTime(serviceDate, true, " "));
        serviceDateView.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.se_cost_currency_type)).setText(AppSettings.getInstance().getString("currency", "$"));
        // On first load the cached service types are parsed so the screen is usable before the
        // network answers.
        if (serviceList == null && !fetching) {
            shouldFetch = true;
            // Show the cached service types until the fresh list arrives
            String str = AppPreferences.getInstance().getString("CACHED_SERVICE_TYPES", null);
            if (!AppUtils.isNullOrEmpty(str)) {
                // Gson needs the full generic type to build MaintenanceService items rather than
                // untyped maps.
                Type type = new TypeToken<ArrayList<MaintenanceService>>() {
                }.getType();
                serviceList = new Gson().fromJson(str, type);
            }
        }

        // Three states: no list yet shows loading, an empty list shows the empty layout, and a
        // non-empty list shows the form with any selected services.
        if (serviceList == null) {
            mainContent.setVisibility(View.GONE);
            emptyDataLayout.showLoading(R.string.se_fetching_service_list);
            emptyDataLayout.setVisibility(View.VISIBLE);
        } else if (serviceList.isEmpty()) {
            mainContent.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
        } else {
            emptyDataLayout.setVisibility(View.GONE);
            mainContent.setVisibility(View.VISIBLE);
            showSelectedServices(selectedServices);
        }

        // Starts the fetch whether or not a cached list was found, so the cache is only shown
        // until fresh data arrives.
        if (shouldFetch && !fetching) {
            MaintenanceAndFuelVolleyRequests.getServicesList(UserManager.getUserId(""), ServiceEntryDetailsFragment.this);
        }
    }
}
