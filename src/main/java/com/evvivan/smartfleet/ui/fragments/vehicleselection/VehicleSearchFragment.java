/*
 * A screen where the user picks a trackee from an autocomplete field, then either hands it to a
 * registered listener or opens the next maintenance screen for the flow type given in the
 * arguments. Vehicles come from the arguments or, if absent, from a TrackeeManager fetch that is
 * guarded by isFetching and retried on resume and when connectivity returns while nothing has
 * loaded. Once vehicles exist, setupAdapter attaches a VehicleSearchAdapter whose empty-state
 * callback toggles the empty view. A global layout listener detects the soft keyboard and opens
 * the dropdown. Access checks run on each resume and after each data sync while resumed.
 */
package com.evvivan.smartfleet.ui.fragments.vehicleselection;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import app.AppNavigator;
import app.BaseApplication;

import listeners.VehicleSelectionListener;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.DataSyncListener;
import com.evvivan.framework.communication.SyncManager;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceHomeFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceBean;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.appointments.ScheduleServiceVehicleDtcFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccess;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderBean;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.MaintenanceServiceEntryBean;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceEntryDetailsFragment;
import com.evvivan.smartfleet.ui.widget.BackAwareAutoCompleteView;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.StepBar;
import com.evvivan.smartfleet.utility.DeviceType2;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for searching and selecting a vehicle with autocomplete.
 */

public class VehicleSearchFragment extends FleetBaseFragment implements View.OnClickListener,
        BackAwareAutoCompleteView.OnBackPressedListener, VolleyCallback, ConnectivityReceiver.ConnectivityListener, DataSyncListener {

    /**
     * Bottom of the visible window frame at the last handled layout pass; 0 means none recorded
     * yet.
     */
    private int lastVisibleBottom;
    private View rootView;
    private EmptyDataLayout loadingView;
    private EmptyDataLayout emptyView;
    private View dataView;
    private BackAwareAutoCompleteView vehicleNameView;
    private View clearButton;
    private ProgressBar progressBar;
    /**
     * Set at the end of setupAdapter; onResume reopens the dropdown only after this is true.
     */
    private boolean isAdapterInitialized;
    /**
     * True from the start of a fetch until onResponse or onError. It stops onCreateView, onResume
     * and onConnectivityChanged from issuing overlapping requests.
     */
    private boolean isFetching;
    private boolean includeAssets;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private StepBar.Info stepBarInfo;

    /**
     * Chosen only on the fetch path in onCreateView; onResume and onConnectivityChanged reuse it
     * for their loading state.
     */
    private int loadingMessageRes;
    private Trackee selectedVehicle;
    private VehicleSearchAdapter adapter;
    /**
     * Null means not loaded yet, which drives every fetch retry. An empty list counts as loaded
     * and stops retries.
     */
    private List vehicles;
    private VehicleSelectionListener vehicleSelectionListener;
    private String fragmentName;
    /**
     * Compared against ServiceFlowType ids; it is 0 when the argument is absent, since getInt
     * defaults to 0.
     */
    private int serviceFlowType;

    /**
     * default constructor.
     */
    public VehicleSearchFragment() {
        lastVisibleBottom = 0;
        isAdapterInitialized = false;
    }

    @Override
    public String getScreenName() {
        return "ListVehicleSearch";
    }

    @Override
    public boolean isBackHandled() {
        return true;
    }

    @Override
    public String getFragmentTag() {
        return "VehicleSearchFragment";
    }

    @Override
    public void onPause() {
        // Pairs with addListener in onResume, so sync callbacks reach this fragment only while it
        // is resumed.
        super.onPause();

        SyncManager.getInstance().removeListener(this);
    }

    @Override
    public void handleBackPressed() {
        // Same steps as onBackPressed, so hardware back and the field's own back key behave alike.
        if (vehicleNameView.isPopupShowing()) {
            vehicleNameView.dismissDropDown();
        }
        AppNavigator.getInstance().hideKeyboard();
        AppNavigator.getInstance().goBack();
    }

    @Override
    public void onRefresh() {
        // No need here
    }

    @Override
    protected String getTitle() {
        // Flow type takes priority; the FRAGMENT_NAME argument is used only when no known flow
        // matches, then a generic title.
        if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_APPOINTMENT.getId()) {
            return BaseApplication.getAppContext().getString(R.string.schedule_service_title);
        }
        else if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_REMINDER.getId()) {
            return BaseApplication.getAppContext().getString(R.string.se_reminders_add_title);
        }
        else if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_ENTRY.getId()) {
            return BaseApplication.getAppContext().getString(R.string.se_service_entry_title);
        }
        else if (!Utils.isEmpty(fragmentName)) {
            return  fragmentName;
        }

        return BaseApplication.getAppContext().getString(R.string.vehicle_search);
    }

    @Override
    public void onDataSynced(Class syncedClass) {
        // The argument is ignored and only the flow type matters; onResume calls this with null.
        // Reminder and unknown flows have no view check here.
        if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_APPOINTMENT.getId()) {
            if (!MaintenanceAccess.canViewAppointments()) {
                MaintenanceAccess.showAppointmentAccessError();
            }
        }
        else if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_ENTRY.getId()) {
            if (!MaintenanceAccess.canViewServiceEntries()) {
                MaintenanceAccess.showServiceEntryAccessError();
            }
        }
    }


    public void setVehicleSelectionListener(VehicleSelectionListener callback) {
        vehicleSelectionListener = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            serviceFlowType = getArguments().getInt("SERVICE_FLOW_TYPE");
            // A provided list skips fetching entirely in onCreateView.
            vehicles = (ArrayList) getArguments().getSerializable("VEHICLE_SELECTION");
            fragmentName = getArguments()
                    .getString("FRAGMENT_NAME");
            includeAssets = getArguments()
                    .getBoolean("INCLUDE_ASSETS");
            // The step bar appears only when this key is present.
            if (getArguments().containsKey("STEP_BAR_INFO")) {
                stepBarInfo = (StepBar.Info) getArguments()
                        .getSerializable("STEP_BAR_INFO");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so the first layout pass of a recreated view records a fresh bottom value.
        lastVisibleBottom = 0;
        rootView = inflater.inflate(R.layout.vehicle_selection, container, false);
        loadingView = rootView.findViewById(R.id.vs_vehicle_loading_view);
        loadingView.setup(R.drawable.vehicle_sel_ic_no_veh, BaseApplication.getAppContext().getString(R.string.fuel_entry_no_vehicle_admin));
        emptyView = rootView.findViewById(R.id.vehicle_selection_empty_view);
        emptyView.setup(R.drawable.vehicle_sel_ic_no_veh, BaseApplication.getAppContext().getString(R.string.no_vehicle));
        if (stepBarInfo != null) {
            StepBar stepBar = rootView.findViewById(R.id.ss_step_bar);
            stepBar.setVisibility(View.VISIBLE);
            // The bar gets a new Info built from the stored one's values.
            stepBar.setStepInfo(new StepBar.Info(stepBarInfo.getCurrent(), stepBarInfo.getTotal(), stepBarInfo.getColors()));
        }
        dataView = rootView.findViewById(R.id.vs_data_view);
        // Hidden until a vehicle list is available; loadingView or the empty view show meanwhile.
        dataView.setVisibility(View.GONE);

        clearButton = rootView.findViewById(R.id.vs_vehicle_clear_btn);
        progressBar = rootView.findViewById(R.id.vs_progress_bar);

        clearButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        vehicleNameView = rootView.findViewById(R.id.vs_vehicle_name);
        vehicleNameView.setBackPressedListener(this);
        vehicleNameView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        vehicleNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // parent.getItemAtPosition resolves through the adapter's overridden getItem, so
                // it reads the filtered rows.
                Object object = parent.getItemAtPosition(position);

                if (object instanceof Trackee) {
                    selectedVehicle = (Trackee) object;
                    vehicleNameView.setText(selectedVehicle.getName());
                    updateVehicleIcon(selectedVehicle);
                    if (selectedVehicle.getName() != null) {
                        vehicleNameView.setSelection(selectedVehicle.getName()
                                .length());
                    }

                    // Also clear the error from the TextView to show no icon and no error message.
                    vehicleNameView.setError(null);
                    vehicleNameView.clearFocus();
                    AppNavigator.getInstance().hideKeyboard();
                    // Runs only after the text, icon, cursor, error and keyboard are settled,
                    // because this may navigate away.
                    onVehicleChosen(selectedVehicle);
                }
            }
        });

        vehicleNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only when the field holds non-blank text, including after
                // the clear button empties it.
                clearButton.setVisibility(Utils.isEmpty(s.toString()
                        .trim()) ? View.GONE : View.VISIBLE);
            }
        });
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes can arrive while paused or detached; those are ignored.
                if (!isResumed() || getActivity() == null) {
                    return;
                }
                Rect r = new Rect();

                rootView.getWindowVisibleDisplayFrame(r);
                // Root height minus the visible frame height is the space hidden by the keyboard.
                // For example, root 2000 and frame 0 to 1200 gives 800, which passes the 300 check
                // below.
                int keypad = rootView.getRootView()
                        .getHeight() - (r.bottom - r.top);

                // Skips passes where the visible bottom is unchanged, so the dropdown opens once
                // per keyboard change rather than on every layout.
                if (!(lastVisibleBottom > 0 && lastVisibleBottom == r.bottom)) {
                    // If the view is loaded for the first time the lastVisibleBottom will be zero, in which case
                    // we need to store the bottom of r
                    lastVisibleBottom = r.bottom;
                    if (keypad > 300) {
                        if (vehicles != null && vehicles.size() > 0) {
                            // Same rule as a tap on the field: open on empty text or when the last
                            // filter had matches, so an empty popup never opens.
                            if (vehicleNameView.getText()
                                    .toString()
                                    .length() == 0 || adapter.getFilteredCount() > 0) {
                                vehicleNameView.showDropDown();
                            }
                        }
                    }
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        if (vehicles != null) {
            loadingView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);
            setupAdapter();
        }
        else {
            // Both admin roles get the admin wording; every other role gets the driver wording.
            if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
                loadingMessageRes = R.string.se_fetching_paired_vehicles_admin;
            }
            else {
                loadingMessageRes = R.string.se_fetching_paired_vehicles;
            }
            loadingView.showLoading(loadingMessageRes, true);
            isFetching = true;
            TrackeeManager.getInstance()
                    .fetchTrackees(5, includeAssets, this);
        }

        ConnectivityReceiver.getInstance()
                .addListener(this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes both listeners registered in onCreateView, so no callbacks touch a destroyed
        // view.
        ConnectivityReceiver.getInstance()
                .removeListener(this);

        if (rootView != null && globalLayoutListener != null) {
            rootView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vs_vehicle_name) {
            if (vehicleNameView.getText()
                    .toString()
                    .isEmpty() || adapter.getFilteredCount() > 0) {
                vehicleNameView.showDropDown();
            }
        }
        else if (v.getId() == R.id.vs_vehicle_clear_btn) {
            // Emptying the text hides the clear button through the text watcher.
            vehicleNameView.setText("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Vehicles still missing, for example after a failed fetch, so the loading state is shown
        // again and a new fetch starts only if none is running.
        if (vehicles == null) {
            dataView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showLoading(loadingMessageRes, true);
            if (!isFetching) {
                isFetching = true;
                TrackeeManager.getInstance()
                        .fetchTrackees(5, includeAssets, this);
            }
        }
        else if (isAdapterInitialized && !vehicleNameView.isPopupShowing()) {
            vehicleNameView.showDropDown();
        }
        // Re-runs the flow's access check each time the screen becomes visible.
        onDataSynced(null);
        SyncManager.getInstance().addListener(this);
    }

    private void setupAdapter() {
        progressBar.setVisibility(View.VISIBLE);
        // The field is disabled while the adapter is attached and re-enabled right after.
        vehicleNameView.setEnabled(false);
        vehicleNameView.setFocusableInTouchMode(false);

        adapter = new VehicleSearchAdapter(getActivity(), vehicles);
        vehicleNameView.setAdapter(adapter);
        adapter.setEmptyStateListener(new VehicleSearchAdapter.EmptyStateListener() {
            @Override
            public void onEmptyStateChanged(boolean emptyState) {
                if (emptyState) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });

        progressBar.setVisibility(View.GONE);
        vehicleNameView.setEnabled(true);
        // The field accepts touch focus only when there is something to pick.
        if (vehicles == null || vehicles.isEmpty()) {
            vehicleNameView.setFocusableInTouchMode(false);
        }
        else {
            vehicleNameView.setFocusableInTouchMode(true);
            vehicleNameView.clearFocus();
        }

        vehicleNameView.setError(null);

        // onCreateView calls this before the fragment is resumed, so the dropdown opens here only
        // on the later response path.
        if (isResumed()) {
            vehicleNameView.showDropDown();
        }

        isAdapterInitialized = true;
    }

    private void updateVehicleIcon(Trackee item) {
        Drawable drawable = null;
        Resources resources = BaseApplication.getAppContext()
                .getResources();

        if (item instanceof VehicleRecord) {
            VehicleRecord v = (VehicleRecord) item;

            // VehicleRecords on an asset-tracker device get the asset icon rather than a
            // vehicle-type icon.
            if (v.getDeviceType() == DeviceType2.ASSET_TRACKER.getTypeConstant()) {
                drawable = ResourcesCompat.getDrawable(resources, R.drawable.lm_ic_asset, null);
            }
            else {
                drawable = ResourcesCompat.getDrawable(resources, Utils.getVehicleIconRes(Utils.toVehicleType(v.getVehicleType())), null);
            }
        }
        else if (item instanceof Asset) {
            drawable = ResourcesCompat.getDrawable(resources, R.drawable.lm_ic_asset, null);
        }
        // Items that are neither VehicleRecord nor Asset leave the field's icon unchanged.
        if (drawable != null) {
            int widthPx = (int) (50 * resources.getDisplayMetrics().density);
            int imageHeight = drawable.getIntrinsicHeight();
            int imageWidth = drawable.getIntrinsicWidth();
            // Width is fixed at 50dp and height keeps the aspect ratio with integer division. At
            // density 2 the width is 100 px, so a 48 by 24 drawable gets height 24 * 100 / 48 =
            // 50.
            drawable.setBounds(0, 0, widthPx, imageHeight * widthPx / imageWidth);
            vehicleNameView.setCompoundDrawables(drawable, null, null, null);
        }
    }

    @Override
    public void onError(VolleyError volleyError) {
        // In case got called after onDestroy, we should not do any UI operations
        isFetching = false;
        // isFetching is cleared first, so a retry stays possible even when the error arrives after
        // the view is gone.
        if (getActivity() == null) {
            return;
        }

        loadingView.showErrorText(volleyError.getMessage());
        loadingView.setVisibility(View.VISIBLE);

        dataView.setVisibility(View.GONE);
    }

    @Override
    public void onResponse(Object response) {
        isFetching = false;
        // Stored before the activity check, so a response that arrives while detached is kept and
        // onCreateView uses it without fetching again.
        vehicles = (ArrayList) response;

        if (getActivity() == null) {
            return;
        }

        loadingView.hideLoading();

        if (vehicles != null && !vehicles.isEmpty()) {

            loadingView.setVisibility(View.GONE);
            dataView.setVisibility(View.VISIBLE);

            setupAdapter();
            // setupAdapter may already have opened the popup; the check avoids showing it twice.
            if (isResumed() && !vehicleNameView.isPopupShowing()) {
                vehicleNameView.showDropDown();
            }
        }
        else {
            // An empty result keeps the loading view with a role-specific message; vehicles is now
            // non-null, so no further retries occur.
            if (UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) {
                loadingView.setMessage(R.string.fuel_entry_no_vehicle_admin);
            }
            else {
                loadingView.setMessage(R.string.fuel_entry_no_vehicle_driver);
            }
        }
    }

    @Override
    public void onBackPressed(BackAwareAutoCompleteView autoCompTextView) {
        if (vehicleNameView.isPopupShowing()) {
            vehicleNameView.dismissDropDown();
        }
        AppNavigator.getInstance().hideKeyboard();
        AppNavigator.getInstance().goBack();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // A refetch happens only when online, with no request in flight and nothing loaded.
        if (connected && !isFetching && vehicles == null) {
            dataView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showLoading(loadingMessageRes, true);
            isFetching = true;
            TrackeeManager.getInstance()
                    .fetchTrackees(5, includeAssets, this);
        }
    }

    private void onVehicleChosen(Trackee vehicle) {
        // A registered listener takes precedence over every flow; it receives the selectedVehicle
        // field and the screen closes.
        if (vehicleSelectionListener != null && selectedVehicle != null) {
            vehicleSelectionListener.onVehicleSelected(selectedVehicle);
            AppNavigator.getInstance().goBack();
            return;
        }

        if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_APPOINTMENT.getId()) {
            if (!MaintenanceAccess.canCreateAppointment()) {
                MaintenanceAccess.showAppointmentAccessError();
                return;
            }

            Bundle args = new Bundle();
            ScheduleServiceBean bean = new ScheduleServiceBean();
            // Appointment and reminder flows require a VehicleRecord because of this cast.
            bean.applyVehicle((VehicleRecord) vehicle);

            args.putSerializable("SERVICE_ENTRY_USER_DATA", bean);
            ScheduleServiceVehicleDtcFragment fragment = new ScheduleServiceVehicleDtcFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().showFragment(fragment);
        }
        else if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_REMINDER.getId()) {
            if (!AppSettings.getInstance().getBoolean("SCHEDULE_MAINTENANCE_ADD", false)) {
                // Dismissing the alert also pops this fragment off the back stack.
                AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppNavigator.getInstance().popFragment();
                    }
                });
                return;
            }
            Bundle args = new Bundle();
            ReminderBean bean = new ReminderBean();
            bean.setVehicle((VehicleRecord) vehicle);

            args.putSerializable("SERVICE_ENTRY_USER_DATA", bean);
            ReminderDetailsFragment fragment = new ReminderDetailsFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().showFragment(fragment);
        }
        else if (serviceFlowType == MaintenanceHomeFragment.ServiceFlowType.SERVICE_ENTRY.getId()) {
            // Entry is refused when the feature preference is off or the access check fails. Both
            // must hold for the flow to continue.
            if (!AppSettings.getInstance().getBoolean("SERVICE_ENTRY_ADD", false) || !MaintenanceAccess.canCreateServiceEntry()) {
                MaintenanceAccess.showServiceEntryAccessError();
                return;
            }

            Bundle args = new Bundle();
            MaintenanceServiceEntryBean bean = new MaintenanceServiceEntryBean();

            // Only the ids are copied, so this flow needs no cast to VehicleRecord.
            bean.setTrackeeId(vehicle.getTrackeeId());
            bean.setVehicleId(vehicle.getVehicleId());

            args.putSerializable("SERVICE_ENTRY_USER_DATA", bean);
            ServiceEntryDetailsFragment fragment = new ServiceEntryDetailsFragment();
            fragment.setArguments(args);
            AppNavigator.getInstance().showFragment(fragment);
        }
        else {
            // Reached when no listener is set and the flow type matches none of the three ids,
            // such as the default 0.
            Logger.error("VehicleSearchFragment", "Unknown flow without listener. Error...");
        }
    }
}
