/*
 * Builds the version-history screen from resources, entirely in onCreateView; initViews does
 * nothing. Notes, dates and names are read into three lists that line up by index and are handed
 * to VersionHistoryAdapter for the list view.
 */
package com.evvivan.smartfleet.ui.fragments.settings;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VersionHistoryFragment extends FleetBaseFragment {

    @Override
    public void initViews() {

    }

    @Override
    public String getFragmentName() {
        return "VersionHistoryFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version_history, container, false);
        ListView list = (ListView) view.findViewById(R.id.version_history_list);

        // Each entry of version_detail is read as a resource id and resolved to a string array, so
        // entry i holds the notes of version i.
        final List versionDetails = new ArrayList(); // list of list
        final List versionNames;
        final List versionDates;

        // try-with-resources closes the TypedArray when the loop ends, which returns it to the
        // system.
        try (TypedArray ar = getResources().obtainTypedArray(R.array.version_detail)) {
            final int len = ar.length();
            for (int i = 0; i < len; ++i) {
                int id = ar.getResourceId(i, 0);
                if (id >= 0) {
                    versionDetails.add(Arrays.asList(getResources().getStringArray(id)));
                }
            }
        }

        // These arrays must line up by index with version_detail, because the adapter reads all
        // three lists at the same position.
        versionDates = Arrays.asList(getResources().getStringArray(R.array.version_date));
        versionNames = Arrays.asList(getResources().getStringArray(R.array.version_name));

        VersionHistoryAdapter versionHistoryAdapter = new VersionHistoryAdapter(versionDetails, versionNames, versionDates);
        list.setAdapter(versionHistoryAdapter);
        return view;
    }

    @Override
    public String getScreenName() {
        return "Settings";
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.version_history);
    }
}
