/*
 * Lets the user pick a vehicle, then opens either the service-entry or the reminder details
 * screen, depending on the SERVICE_REMINDER_FLOW argument read in onCreate. onCreateView draws a
 * vehicle list that is already cached, or shows a loading state and starts VehicleFetchTask with
 * this fragment as callback. onResponse and onError then switch between the empty view and the
 * data container. fetchInProgress stops onCreateView and onUserVisible from running two fetches at
 * once. The change-vehicle button opens VehicleSearchFragment, which hands its choice back through
 * setSelectedVehicle.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.VehicleFetchTask;
import com.evvivan.smartfleet.communication.volleyTasks.ELogCallback;
import com.evvivan.smartfleet.dbobjects.Vehicle;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.reminders.create.ReminderData;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services.ServiceEntryDetailsFragment;
import com.evvivan.smartfleet.ui.fragments.vehicleselection.VehicleSearchFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

import k7.FeatureFlags;
import k7.VehicleIcons;
import k7.VehicleType;
import k7.UserRole;

import r4.AppContext;
import r4.Navigator;

import listeners.VehicleSelectionListener;

import e5.UserSession;

import u6.ServiceEntryData;

public class MaintenanceVehicleSelectFragment extends FleetBaseFragment implements View.OnClickListener, ConnectivityReceiver.ConnectivityListener, ELogCallback, VehicleSelectionListener
{

    private TextView nextButton, changeVehicleButton;
    private View dataContainer;
    private EmptyDataLayout emptyView;
    private TextView selectedVehicleName;
    private ImageView carImage;

    private boolean reminderFlow; // indicates whether this is for service entry or reminders.

    private Vehicle selectedVehicle;
    /**
     * Null until the first fetch returns. The list is kept across view re-creation, so
     * onCreateView can draw it without fetching again.
     */
    private ArrayList<Vehicle> vehicles;

    /**
     * Set when VehicleFetchTask is dispatched and cleared in onResponse or onError.
     */
    private boolean fetchInProgress;

    /**
     * Chosen by role in onCreateView; onUserVisible reuses it, so it needs onCreateView to have
     * run first.
     */
    private int messageResId;

    private BottomSheetDialog bottomSheetDialog;

    @Override
    protected String getTitle()
    {
        // Depends on reminderFlow, so it is valid only after onCreate. It is also passed to the
        // search screen as FRAGMENT_NAME.
        return reminderFlow ? AppContext.getContext().getString(R.string.se_reminders_add_title) :
                AppContext.getContext().getString(R.string.se_service_entry_title);
    }

    @Override
    public void onUserVisible(boolean firstTimeVisible)
    {

        // A fetch starts here only when no list is cached and none is running, for example after
        // an earlier fetch ended in onError.
        if (firstTimeVisible && vehicles == null && !fetchInProgress) {
            // Make API call
            dataContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showLoading(messageResId, true);

            fetchInProgress = true;

            // The result arrives in onResponse or onError on this fragment.
            VehicleFetchTask.execute(5, this);
        }
    }

    @Override
    public void onError(VolleyError volleyError)
    {
        // Cleared before the activity check, so a later view creation or visibility change can
        // retry even if this error was dropped.
        fetchInProgress = false;
        // With no activity the screen is gone, so the views are not touched.
        if (getActivity() == null) {
            return;
        }

        emptyView.showError(volleyError.getMessage());
        emptyView.setVisibility(View.VISIBLE);

        dataContainer.setVisibility(View.GONE);
    }

    /**
     * A no-op override, because this screen shows no menu items.
     */
    @Override
    public void loadMenuItems()
    {

    }

    @Override
    public String getTagName()
    {
        return "MaintenanceVehicleSelectFragment";
    }

    @Override
    public String getScreenName()
    {
        return "Maintenance";
    }

    private void updateVehicleIcon(Vehicle vehicle) {
        // Asset trackers get a fixed asset icon; every other type maps its iconType through
        // VehicleIcons.
        if (vehicle.getType() == VehicleType.ASSET_TRACKER.getTypeConstant())
            carImage.setImageResource(R.drawable.lm_ic_asset);
        else
            carImage.setImageResource(VehicleIcons.getIconResource(vehicle.iconType));
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.se_create_entry_next) {
            // The flag is checked again at click time, in both flows. Pressing OK on the alert
            // cancels the dialog and also leaves this screen.
            if (!FeatureFlags.getInstance().isEnabled("SERVICE_ENTRY_ADD", false)) {
                Navigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error,
                        R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.cancel();
                                Navigator.getInstance().goBack();
                            }
                        });
                return;
            }

            // Navigate to the service entry or reminder details screen
            Bundle args = new Bundle();
            FleetBaseFragment fragment;

            // Next is enabled only while selectedVehicle is set, which guards the dereferences
            // below. Both branches use the key SERVICE_ENTRY_USER_DATA, but with different types:
            // a ReminderData holding the whole Vehicle, or a ServiceEntryData holding only the id
            // and name.
            if (reminderFlow) {
                ReminderData rd = new ReminderData();
                rd.setVehicle(selectedVehicle);
                args.putSerializable("SERVICE_ENTRY_USER_DATA", rd);
                fragment = new ReminderDetailsFragment();
            } else {
                ServiceEntryData sd = new ServiceEntryData();
                sd.setVehicleId(selectedVehicle.getVehicleId());
                sd.setVehicleName(selectedVehicle.vehicleName);

                args.putSerializable("SERVICE_ENTRY_USER_DATA", sd);
                fragment = new ServiceEntryDetailsFragment();
            }

            fragment.setArguments(args);
            Navigator.getInstance().replaceFragment(fragment, true);
        } else if (v.getId() == R.id.se_change_vehicle) {
            // The search screen gets the full cached list and this screen's title, and reports the
            // pick back through setSelectedVehicle.
            VehicleSearchFragment fragment = new VehicleSearchFragment();
            fragment.setVehicleSelectionListener(this);

            Bundle bundle = new Bundle();
            bundle.putSerializable("VEHICLE_SELECTION", vehicles);
            bundle.putString("FRAGMENT_NAME", getTitle());

            fragment.setArguments(bundle);

            Navigator.getInstance().addFragment(fragment);
        }
    }

    // read whether this screen is opened for the reminder flow
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments, reminderFlow stays false, which means the service-entry flow.
        if (getArguments() != null) {
            reminderFlow = getArguments().getBoolean("SERVICE_REMINDER_FLOW");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        View view = inflater.inflate(R.layout.se_create_entry, container, false);

        dataContainer = view.findViewById(R.id.data_container);

        emptyView = view.findViewById(R.id.se_start_page_empty_view);
        // This message and icon are what the empty view shows when there are no vehicles.
        // onResponse may replace the message for admins.
        emptyView.setup(R.drawable.vehicle_sel_ic_no_veh, AppContext.getContext().getString(R.string.se_workflow_missing));

        selectedVehicleName = view.findViewById(R.id.se_selected_vehicle_name);

        carImage = view.findViewById(R.id.se_car);

        nextButton = view.findViewById(R.id.se_create_entry_next);
        nextButton.setOnClickListener(this);

        changeVehicleButton = view.findViewById(R.id.se_change_vehicle);
        changeVehicleButton.setOnClickListener(this);

        TextView tips = view.findViewById(R.id.se_msg);

        // The hint text follows the flow chosen in onCreate.
        if (reminderFlow) {
            tips.setText(R.string.se_service_reminder);
        } else {
            tips.setText(R.string.se_service_entry);
        }

        // A cached, completed list is drawn directly, without another request.
        if (vehicles != null && !fetchInProgress) {
            if (vehicles.isEmpty()) {
                emptyView.hideLoading();
                dataContainer.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.hideLoading();

                emptyView.setVisibility(View.GONE);
                dataContainer.setVisibility(View.VISIBLE);

                // With exactly one vehicle the change button is INVISIBLE rather than GONE, so it
                // keeps its layout space.
                if (vehicles.size() == 1) {
                    changeVehicleButton.setVisibility(View.INVISIBLE);
                } else {
                    changeVehicleButton.setVisibility(View.VISIBLE);
                }

                // Drivers get the first vehicle. Admins and web admins get one only when exactly
                // one exists, and a choice already made is never overwritten. Example: an admin
                // with 3 vehicles gets no selection, so Next stays disabled until a vehicle is
                // picked.
                if (selectedVehicle == null && UserSession.getRole() == UserRole.DRIVER) {
                    selectedVehicle = vehicles.get(0);
                }

                if (selectedVehicle == null && (UserSession.getRole() == UserRole.ADMIN || UserSession.getRole() == UserRole.WEB_ADMIN) && vehicles.size() == 1) {
                    selectedVehicle = vehicles.get(0);
                }

                // With nothing selected, the screen shows the generic car icon and a role-specific
                // "choose" label, and disables Next so onClick never sees a null vehicle.
                if (selectedVehicle == null) {
                    selectedVehicleName.setVisibility(View.GONE);
                    carImage.setImageResource(R.drawable.vehicle_sel_car_icon);
                    if (UserSession.getRole() == UserRole.DRIVER)
                        changeVehicleButton.setText(R.string.se_choose_vehicle);
                    else
                        changeVehicleButton.setText(R.string.se_choose_vehicle_asset);

                    nextButton.setEnabled(false);
                } else {

                    updateVehicleIcon(selectedVehicle);

                    selectedVehicleName.setText(selectedVehicle.displayName);
                    // The label wording splits drivers from every other role, so admins see the
                    // vehicle-or-asset variant.
                    if (UserSession.getRole() == UserRole.DRIVER)
                        changeVehicleButton.setText(R.string.se_select_another_vehicle);
                    else
                        changeVehicleButton.setText(R.string.se_select_another_vehicle_asset);

                    nextButton.setEnabled(true);
                }
            }
        } else {
            // Either no list exists yet or a fetch is already running. The loading message depends
            // on role, and a new fetch starts only if none is running.
            dataContainer.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            if (UserSession.getRole() == UserRole.ADMIN || UserSession.getRole() == UserRole.WEB_ADMIN) {
                messageResId = R.string.se_fetching_paired_vehicles_admin;
            } else {
                messageResId = R.string.se_fetching_paired_vehicles;
            }

            emptyView.showLoading(messageResId, true);

            if (!fetchInProgress) {
                fetchInProgress = true;

                VehicleFetchTask.execute(5, this);
            }
        }

        // Registered once per view and unregistered in onDestroyView, so each registration is
        // paired with one view lifetime.
        ConnectivityReceiver.getInstance().register(this);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        ConnectivityReceiver.getInstance().unregister(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
            bottomSheetDialog = null;
        }
    }

    @Override
    public void onResponse(Object object)
    {
        // The flag is cleared and the list stored before the activity check, so a response that
        // arrives while detached is still cached for the next onCreateView.
        fetchInProgress = false;

        // The callback's Object is cast to a Vehicle list. A null result is stored as is and
        // handled as empty below.
        vehicles = (ArrayList<Vehicle>) object;

        if (getActivity() == null) {
            return;
        }

        emptyView.hideLoading();

        // For a null or empty result, admins and web admins get an admin-specific message; other
        // roles keep the text set in onCreateView.
        if (vehicles == null || vehicles.isEmpty()) {
            if (UserSession.getRole() == UserRole.ADMIN || UserSession.getRole() == UserRole.WEB_ADMIN) {
                emptyView.setMessage(R.string.fuel_entry_no_vehicle_admin);
            }
            emptyView.setVisibility(View.VISIBLE);
            dataContainer.setVisibility(View.GONE);
        } else {
            // The visibility, auto-selection and labelling rules below match the cached-list
            // branch of onCreateView.
            if (vehicles.size() == 1) {
                changeVehicleButton.setVisibility(View.INVISIBLE);
            } else {
                changeVehicleButton.setVisibility(View.VISIBLE);
            }
            if (selectedVehicle == null && UserSession.getRole() == UserRole.DRIVER) {
                selectedVehicle = vehicles.get(0);
            }

            if (selectedVehicle == null && (UserSession.getRole() == UserRole.ADMIN || UserSession.getRole() == UserRole.WEB_ADMIN) && vehicles.size() == 1) {
                selectedVehicle = vehicles.get(0);
            }

            emptyView.setVisibility(View.GONE);
            dataContainer.setVisibility(View.VISIBLE);

            if (selectedVehicle == null) {
                selectedVehicleName.setVisibility(View.GONE);
                carImage.setImageResource(R.drawable.vehicle_sel_car_icon);

                if (UserSession.getRole() == UserRole.DRIVER)
                    changeVehicleButton.setText(R.string.se_choose_vehicle);
                else
                    changeVehicleButton.setText(R.string.se_choose_vehicle_asset);

                nextButton.setEnabled(false);
            } else {
                updateVehicleIcon(selectedVehicle);

                selectedVehicleName.setText(selectedVehicle.displayName);

                if (UserSession.getRole() == UserRole.DRIVER) {
                    changeVehicleButton.setText(R.string.se_select_another_vehicle);
                } else {
                    changeVehicleButton.setText(R.string.se_select_another_vehicle_asset);
                }

                nextButton.setEnabled(true);
            }
        }
    }

    @Override
    public void setSelectedVehicle(Vehicle vehicle)
    {
        // Only stores the choice. The icon, name and Next button change the next time onCreateView
        // or onResponse draws the selection.
        selectedVehicle = vehicle;
    }
}
