/*
 * Lockout step of the roadside flow with two choices. The broken button opens a non-cancelable
 * tow-needed dialog whose Accept opens the tow screen with this fragment's arguments. The
 * in-vehicle button marks the request as a lockout, stores "keysInVehicle" in its city field and
 * opens the notes screen with it. The dialog is kept in a field so that a repeated tap, or
 * destroying the view, dismisses it.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.RoadsideServiceType;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;

public class ARSLockoutFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Last tow dialog shown; cleared in onDestroyView.
     */
    private AppDialog dialog;

    @Override
    public String getScreenName() {
        return "ARSLockoutFragment";
    }

    @Override
    public String getServiceName() {
        return "AllStateRescueService";
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ars_lockout_btn_broken) {

            // Dismisses an earlier dialog so repeated taps do not stack prompts.
            if (null != dialog && dialog.isShowing()) {
                dialog.dismiss();
            }

            AppDialog.Builder builder = new AppDialog.Builder(getActivity());
            View errParent = LayoutInflater.from(getActivity())
                .inflate(R.layout.ars_error_dialog_view, null);

            ImageView imgView = (ImageView) errParent.findViewById(R.id.ars_err_dialog_img);
            imgView.setImageResource(R.drawable.ars_ic_tow_link);
            TextView errTitle = (TextView) errParent.findViewById(R.id.ars_err_dialog_title);
            errTitle.setText(R.string.ars_tow_needed_title);
            TextView errMsg = (TextView) errParent.findViewById(R.id.ars_err_dialog_msg);
            errMsg.setText(R.string.ars_tow_needed_msg);
            builder.setView(errParent);
            // Not cancelable: only Cancel or Accept closes it.
            builder.setCancelable(false);

            builder.setNegativeButton(R.string.cancel, null);

            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // This dialog is the callback parameter, which shadows the field; the tow
                    // screen gets this fragment's arguments Bundle, and no service type is set
                    // here.
                    dialog.cancel();
                    // creating a new instance of tow screen
                    final ARSTowFragment f = new ARSTowFragment();
                    f.setArguments(getArguments());
                    AppNavigator.getInstance()
                        .showFragment(f);

                }
            });
            dialog = builder.show();

        }
        else if (v.getId() == R.id.ars_lockout_btn_in_vehicle) {

            // Request data from the previous step, read from the arguments under
            // "SERVICE_REQUEST_DATA".
            RoadsideAssistanceData data = (RoadsideAssistanceData) getArguments()
                .getSerializable("SERVICE_REQUEST_DATA");
            // updating the data with service request
            data.setServiceType(RoadsideServiceType.LOCKOUT);
            // The lockout reason "keysInVehicle" is carried in the city field of the request data.
            data.setCity("keysInVehicle");

            // creating a new instance of request notes screen
            Bundle b = new Bundle();
            // Packed under the same key that ARSAdditionalNotesFragment reads in its onClick.
            b.putSerializable("SERVICE_REQUEST_DATA", data);
            final ARSAdditionalNotesFragment f = new ARSAdditionalNotesFragment();
            f.setArguments(b);
            AppNavigator.getInstance()
                .showFragment(f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ars_lockout, container, false);

        view.findViewById(R.id.ars_lockout_btn_broken)
            .setOnClickListener(this);
        view.findViewById(R.id.ars_lockout_btn_in_vehicle)
            .setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any dialog left open when the view goes away and clears the field.
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.ars_service_type_lockout_title);
    }
}
