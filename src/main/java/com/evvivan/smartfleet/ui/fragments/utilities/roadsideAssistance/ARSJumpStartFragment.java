/*
 * Jump start step of the roadside flow, shown as two panels toggled by jumpState. The "other" and
 * "yes" buttons open a non-cancelable tow-needed dialog whose Accept opens the tow screen with
 * this fragment's arguments. The "no" button marks the request as a jump start that failed to
 * start and opens the notes screen. The "light dim" button moves to the second panel, which
 * isFullScreen reports as full screen, and returning to the foreground resets to the first panel.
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

public class ARSJumpStartFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Value of jumpState for the second panel; 0 means the first panel.
     */
    private static final int JUMP_WATINING_TO_DISPATCH_FREIGHT_LINER = 1;

    private View stateOneContainer;

    private View stateTwoContainer;

    private AppDialog dialog;

    /**
     * Starts at 0, so a fresh fragment shows the first panel; only the light dim button sets it to
     * 1 and only onReturnedToForeground sets it back.
     */
    private int jumpState = 0;

    @Override
    public String getScreenName() {
        return "ARSJumpStartFragment";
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

        if (v.getId() == R.id.ars_jumpstart_btn_other || v.getId() == R.id.ars_jumpstart_btn_yes) {

            // Closes any dialog still open so only one is shown at a time.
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
            // Not cancelable, so only the Cancel or Accept buttons close it.
            builder.setCancelable(false);

            builder.setNegativeButton(R.string.cancel, null);

            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // This dialog is the callback parameter, not the field; the tow screen
                    // receives this fragment's arguments Bundle, and no service type is set on the
                    // request here.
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
        else if (v.getId() == R.id.ars_jumpstart_btn_light_dim) {

            // Switching the state also changes what isFullScreen returns, which reads jumpState.
            jumpState = JUMP_WATINING_TO_DISPATCH_FREIGHT_LINER;

            // showing the next view of the jump start workflow
            updateStateViews();

        }
        else if (v.getId() == R.id.ars_jumpstart_btn_no) {

            RoadsideAssistanceData data = (RoadsideAssistanceData) getArguments()
                .getSerializable("SERVICE_REQUEST_DATA");

            // updating the data with service request
            data.setServiceType(RoadsideServiceType.JUMP_START);
            // A jump start that did not work is recorded by disabling the request and setting the
            // "failedToStart" status message before the notes step.
            data.setEnabled(false);
            data.setStatusMessage("failedToStart");

            // creating a new instance of request notes screen
            Bundle b = new Bundle();
            b.putSerializable("SERVICE_REQUEST_DATA", data);
            final ARSAdditionalNotesFragment f = new ARSAdditionalNotesFragment();
            f.setArguments(b);
            AppNavigator.getInstance()
                .showFragment(f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ars_jump_start, container, false);

        stateOneContainer = view.findViewById(R.id.ars_jump_start_state_one_container);
        stateTwoContainer = view.findViewById(R.id.ars_jump_start_state_two_container);

        view.findViewById(R.id.ars_jumpstart_btn_other)
            .setOnClickListener(this);
        view.findViewById(R.id.ars_jumpstart_btn_light_dim)
            .setOnClickListener(this);
        view.findViewById(R.id.ars_jumpstart_btn_no)
            .setOnClickListener(this);
        view.findViewById(R.id.ars_jumpstart_btn_yes)
            .setOnClickListener(this);

        // Applies the current jumpState to the new views, so a recreated view shows the panel
        // matching the stored state.
        updateStateViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void updateStateViews() {
        // Exactly one container is visible: the second for state 1, the first for any other value.
        if (jumpState == JUMP_WATINING_TO_DISPATCH_FREIGHT_LINER) {
            stateOneContainer.setVisibility(View.GONE);
            stateTwoContainer.setVisibility(View.VISIBLE);
        }
        else {
            stateTwoContainer.setVisibility(View.GONE);
            stateOneContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.ars_service_type_jump_start_title);
    }

    @Override
    public boolean isFullScreen() {
        // true only in the second state of the workflow while no dialog is showing
        if (jumpState == JUMP_WATINING_TO_DISPATCH_FREIGHT_LINER && (null == dialog || !dialog.isShowing())) {
            return true;
        }
        return false;
    }

    @Override
    public void onReturnedToForeground() {
        // going back to the first state of the jump start workflow
        if (jumpState == JUMP_WATINING_TO_DISPATCH_FREIGHT_LINER) {
            // Resetting to 0 and redrawing means a return to the foreground from the second panel
            // lands on the first.
            jumpState = 0;
            updateStateViews();
        }

    }
}
