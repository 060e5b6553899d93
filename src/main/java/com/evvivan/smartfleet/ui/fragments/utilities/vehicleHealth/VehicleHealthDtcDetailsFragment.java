/*
 * Shows the stored details of one diagnostic trouble code for one vehicle, found by the code and
 * VIN passed in the fragment arguments. onCreateView inflates the layout, queries matching
 * DtcStatus rows from the local database and fills the views from the first match. If the code
 * argument is empty or nothing matches, it shows an error dialog whose OK button navigates back,
 * and returns the view unfilled. Optional text sections and zero-valued levels hide their label
 * and value views. getLevelLabel turns impact and severity levels into localized names.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.vehicleHealth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.DtcStatus;
import com.evvivan.smartfleet.ui.widget.LevelBar;
import com.evvivan.smartfleet.utility.AppUtils;

import database.DatabaseManager;

import java.util.List;

public class VehicleHealthDtcDetailsFragment extends FleetBaseFragment {

    /**
     * Maps 1, 2 and 3 to the low, medium and high strings; any other value gives an empty string,
     * so a level of 4 still sets the bar but shows no text.
     */
    private String getLevelLabel(int level) {

        return level == 1 ? getResources().getString(R.string.dtc_level_low) :
                level == 2 ? getResources().getString(R.string.dtc_level_medium) :
                        level == 3 ? getResources().getString(R.string.dtc_level_high) : "";
    }

    /**
     * Does nothing; all view setup is done in onCreateView.
     */
    @Override
    public void initViews() {

    }

    @Override
    public String getScreenName() {

        // The simple class name serves as the screen identifier, so renaming the class changes the
        // reported name.
        return VehicleHealthDtcDetailsFragment.class.getSimpleName();
    }

    @Override
    public String getSectionName() {

        return "VehicleHealth";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dtc_details, container, false);

        // The fragment must be created with an arguments Bundle, since getArguments() is used
        // without a null check; a missing key yields null.
        String dtcCode = getArguments().getString("ARGS_KEY_DTC_CODE", null);
        String vin = getArguments().getString("ARGS_KEY_VIN", null);

        // An empty or null code stops setup here; the dialog is non-blocking, so the blank view is
        // returned and navigation back waits for the OK tap.
        if (TextUtils.isEmpty(dtcCode)) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.unexpected_error_msg, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AppNavigator.getInstance().goBack();
                }
            });
            return view;
        }

        // Single quotes are doubled so the values stay inside their SQL literals
        List<DtcStatus> list = DatabaseManager.getInstance().query(DtcStatus.class, "DTC_CODE = '" + dtcCode.replace("'", "''")
                + "' AND VIN = '" + String.valueOf(vin).replace("'", "''") + "'", null);

        // A null VIN is not rejected earlier: String.valueOf turns it into the text "null" for the
        // query. A null or empty result takes the same error path as a missing code.
        if (list == null || list.isEmpty()) {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.unexpected_error_msg, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    AppNavigator.getInstance().goBack();
                }
            });
            return view;
        }

        // Only the first row is used; if several rows share the code and VIN, the order the query
        // returns decides which is shown.
        final DtcStatus dtcStatus = list.get(0);

        ((TextView) view.findViewById(R.id.dtc_details_code)).setText(dtcStatus.dtcCode);

        ((TextView) view.findViewById(R.id.dtc_details_fetch_time)).setText(AppUtils.formatTimeLocal(dtcStatus.getDateTime()) + ", "
                + AppUtils.formatTimestamp(dtcStatus.getDateTime(), false, ""));

        ((TextView) view.findViewById(R.id.dtc_details_status)).setText(dtcStatus.getStatus().equals("true") ? getResources().getString(R.string.dtc_fixed) :
                getResources().getString(R.string.dtc_not_fixed));

        // TextUtils.isEmpty treats null and "" alike, and GONE removes both label and value from
        // the layout so no blank space remains.
        if (TextUtils.isEmpty(dtcStatus.causes)) {
            view.findViewById(R.id.dtc_details_causes_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_causes).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dtc_details_causes)).setText(dtcStatus.causes);
        }

        if (TextUtils.isEmpty(dtcStatus.description)) {
            view.findViewById(R.id.dtc_details_desc_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_desc).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dtc_details_desc)).setText(dtcStatus.description);
        }

        if (TextUtils.isEmpty(dtcStatus.occurrence)) {
            view.findViewById(R.id.dtc_details_occurence_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_occurence).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dtc_details_occurence)).setText(dtcStatus.occurrence);
        }

        // Zero means no rating, so label, level bar and text are all hidden. Otherwise, for
        // example, 2 sets the bar to level 2 and the text to the medium string.
        if (dtcStatus.repairImpact == 0) {
            view.findViewById(R.id.dtc_details_repair_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_repair).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_repair_text).setVisibility(View.GONE);
        } else {
            ((LevelBar) view.findViewById(R.id.dtc_details_repair)).setLevel(dtcStatus.repairImpact);
            ((TextView) view.findViewById(R.id.dtc_details_repair_text)).setText(getLevelLabel(dtcStatus.repairImpact));
        }

        // Only exactly zero hides the section; a negative severity is still shown, with an empty
        // label from getLevelLabel.
        if (dtcStatus.severityLevel == 0) {
            view.findViewById(R.id.dtc_details_severity_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_severity).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_severity_text).setVisibility(View.GONE);
        } else {
            ((LevelBar) view.findViewById(R.id.dtc_details_severity)).setLevel(dtcStatus.severityLevel);
            ((TextView) view.findViewById(R.id.dtc_details_severity_text)).setText(getLevelLabel(dtcStatus.severityLevel));
        }

        if (TextUtils.isEmpty(dtcStatus.symptoms)) {
            view.findViewById(R.id.dtc_details_symptoms_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_symptoms).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dtc_details_symptoms)).setText(dtcStatus.symptoms);
        }

        if (TextUtils.isEmpty(dtcStatus.title)) {
            view.findViewById(R.id.dtc_details_title_label).setVisibility(View.GONE);
            view.findViewById(R.id.dtc_details_title).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.dtc_details_title)).setText(dtcStatus.title);
        }

        // The view is rebuilt on each onCreateView call, so visibility changes made above never
        // carry over between records.
        return view;
    }

    @Override
    protected String getScreenTitle() {

        return getString(R.string.vh_title);
    }
}
