/*
 * Asks which tire is flat and whether a spare can be used, then sends the roadside request either
 * to the tow flow or on to the notes screen. The continue button counts the checked boxes: none
 * shows an error, more than one or the switch turned off offers a tow, and exactly one with the
 * switch on fills in the request. The request comes from the fragment arguments under
 * "SERVICE_REQUEST_DATA", set by the previous screen, and is passed along in a new Bundle.
 * activeDialog holds the tow offer only so that onDestroyView can dismiss it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.RoadsideServiceType;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;

/**
 * Fragment for selecting the tire for tire change.
 */
public class ARSTireChangeFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * The four boxes are not tied to each other; several can be checked, and onClick counts them.
     */
    private CheckBox frontLeftCheck;
    private CheckBox frontRightCheck;
    private CheckBox backLeftCheck;
    private CheckBox backRightCheck;

    // Must be on for a tire change; otherwise a tow is offered.
    private SwitchCompat tireChangeSwitch;
    // Dialog reference.
    private AppDialog activeDialog;

    @Override
    public void initViews() {
    }

    /**
     * Returns the screen name used for tracking.
     *
     * @return The screen name used for tracking.
     */
    @Override
    public String getTrackingName() {
        return "ARSTireChangeFragment";
    }

    /**
     * Returns the service name used for tracking.
     *
     * @return The service name used for tracking.
     */
    @Override
    public String getServiceName() {
        return "AllStateRescueService";
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ars_tire_change_continue_btn) {
            // Example: front left and back right checked gives 2, which opens the tow offer even
            // when the switch is on.
            int count = 0;
            if (frontRightCheck.isChecked()) {
                count++;
            }
            if (frontLeftCheck.isChecked()) {
                count++;
            }
            if (backRightCheck.isChecked()) {
                count++;
            }
            if (backLeftCheck.isChecked()) {
                count++;
            }

            if (count == 0) {
                AppNavigator.getInstance().showAlert(R.string.error, R.string.ars_tire_service_none_selected);
            } else if (count > 1 || !tireChangeSwitch.isChecked()) {
                // More than one flat tire, or the switch turned off, means a tire change cannot be
                // done, so a tow is offered.
                AppDialog.Builder b = new AppDialog.Builder(getActivity());
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.ars_error_dialog_view, null);
                ((ImageView) v.findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ars_ic_tow_link);
                ((TextView) v.findViewById(R.id.ars_err_dialog_title)).setText(R.string.ars_tow_needed_title);
                ((TextView) v.findViewById(R.id.ars_err_dialog_msg)).setText(R.string.ars_tow_needed_msg);
                b.setView(v);
                b.setCancelable(false);
                b.setNegativeButton(R.string.cancel, null);
                b.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();

                        // The tow screen gets this fragment's own arguments unchanged; no service
                        // type is set here.
                        ARSTowFragment fragment = new ARSTowFragment();
                        Bundle b = getArguments();
                        fragment.setArguments(b);
                        AppNavigator.getInstance().addFragment(fragment);
                    }
                });
                activeDialog = b.show();
            } else {
                // The request from the previous screen is filled in and then put into a fresh
                // Bundle for the notes screen.
                RoadsideAssistanceData req = (RoadsideAssistanceData) getArguments().getSerializable("SERVICE_REQUEST_DATA");
                req.setServiceType(RoadsideServiceType.TYRE_CHANGE);
                // Always true here, since this branch needs the switch to be on.
                req.setSpareTireAvailable(true);

                // Exactly one box is checked at this point, so only one branch matches and sets
                // its position.
                if (frontLeftCheck.isChecked()) {
                    req.setTirePosition("frontLeft");
                } else if (frontRightCheck.isChecked()) {
                    req.setTirePosition("frontRight");
                } else if (backLeftCheck.isChecked()) {
                    req.setTirePosition("backLeft");
                } else if (backRightCheck.isChecked()) {
                    req.setTirePosition("backRight");
                }

                Bundle b = new Bundle();
                b.putSerializable("SERVICE_REQUEST_DATA", req);

                ARSAdditionalNotesFragment fragment = new ARSAdditionalNotesFragment();
                fragment.setArguments(b);
                AppNavigator.getInstance().addFragment(fragment);
            }
        }
    }

    /**
     * Inflates the layout for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ars_tire_change, container, false);
        view.findViewById(R.id.ars_tire_change_continue_btn).setOnClickListener(this);
        frontLeftCheck = view.findViewById(R.id.ars_tire_change_front_left);
        frontRightCheck = view.findViewById(R.id.ars_tire_change_front_right);
        backLeftCheck = view.findViewById(R.id.ars_tire_change_back_left);
        backRightCheck = view.findViewById(R.id.ars_tire_change_back_right);
        tireChangeSwitch = view.findViewById(R.id.ars_tire_change_switch);
        return view;
    }

    /**
     * Cleans up memory.
     */
    @Override
    public void onDestroyView() {
        // The tow dialog is dismissed so it does not outlive the view it was shown from.
        super.onDestroyView();

        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.ars_service_type_tire_change_title);
    }
}
