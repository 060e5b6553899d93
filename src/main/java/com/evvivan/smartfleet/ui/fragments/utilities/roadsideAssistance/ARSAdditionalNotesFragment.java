/*
 * Notes step of the roadside assistance flow. It reads the request data passed in its arguments,
 * stores the trimmed note text on it when the next button is pressed, and opens the request
 * summary screen with that data. The note field is capped at 150 characters.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.roadsideAssistance;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.pojo.RoadsideAssistanceData;

public class ARSAdditionalNotesFragment extends FleetBaseFragment implements View.OnClickListener {

    /**
     * Set in onCreateView; onClick reads it, so clicks rely on the view having been created.
     */
    EditText notesInput;

    @Override
    public String getScreenName() {
        return "ARSAdditionalNotesFragment";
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
        if (v.getId() == R.id.ars_notes_next) {
            // Request data arrives under "SERVICE_REQUEST_DATA" from the previous step; the note
            // text is stored through setClaimNumber and travels in that field.
            RoadsideAssistanceData data = (RoadsideAssistanceData) getArguments()
                .getSerializable("SERVICE_REQUEST_DATA");
            data.setClaimNumber(notesInput.getText()
                .toString()
                .trim());

            // creating a new instance of request summary screen
            Bundle b = new Bundle();
            // The same key is reused so the summary screen reads the data the same way.
            b.putSerializable("SERVICE_REQUEST_DATA", data);
            final ARSRequestSummaryFragment f = new ARSRequestSummaryFragment();
            f.setArguments(b);
            AppNavigator.getInstance()
                .showFragment(f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ars_notes, container, false);

        notesInput = (EditText) view.findViewById(R.id.ars_notes_comments);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(150); //Filter to 150 characters

        notesInput.setFilters(FilterArray);
        view.findViewById(R.id.ars_notes_next)
            .setOnClickListener(this);

        return view;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.ars_additional_notes_title);
    }
}
