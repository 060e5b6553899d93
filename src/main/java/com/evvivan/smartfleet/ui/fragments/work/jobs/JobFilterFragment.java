/*
 * Lets the user edit the job-list filter, made of three status checkboxes and an hour range, and
 * keeps it in AppPreferences under the APP_JOB_FILTER_* keys. onCreateView binds the widgets,
 * gives the range bar an hour formatter and then calls loadFilter, which copies the stored values
 * into the widgets. The defaults are all statuses and hours 0 to 24. On save, onClick packs the
 * checkboxes into a bit mask and stores it with the range before closing the screen. On clear, it
 * writes the defaults and reloads them. The widget fields must be assigned before loadFilter or
 * onClick run.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.widget.RangeSeekBar;
import com.evvivan.smartfleet.utility.FontFamily;

import java.util.Locale;

public class JobFilterFragment extends FleetBaseFragment implements View.OnClickListener {

    private RangeSeekBar<Integer> timeRangeSeekBar;
    private CheckBox newCheckBox;
    private CheckBox inProgressCheckBox;
    private CheckBox completedCheckBox;

    @Override
    public void initViews() {

    }

    @Override
    public String getScreenName()
    {
        return "JobFilterFragment";
    }

    @Override
    public String getModuleName() {
        return "Job";
    }

    /**
     * All three boxes are cleared first, so only the bits set in the stored mask end up checked.
     * With the default 7 (1|2|4) all three are checked; with 5 only new and completed are.
     */
    private void loadFilter() {

        newCheckBox.setChecked(false);
        inProgressCheckBox.setChecked(false);
        completedCheckBox.setChecked(false);

        // Status filter is a bit mask: 1 = new, 2 = in progress, 4 = completed
        int statusFilter = AppPreferences.getInstance().getInt("APP_JOB_FILTER_STATUS", 7);

        if ((statusFilter & 1) == 1) {
            newCheckBox.setChecked(true);
        }

        if ((statusFilter & 2) == 2) {
            inProgressCheckBox.setChecked(true);
        }

        if ((statusFilter & 4) == 4) {
            completedCheckBox.setChecked(true);
        }

        // The hours default to 0 and 24, the whole day. The formatter in onCreateView shows 24 as
        // 23:59.
        int startTimeFilter = AppPreferences.getInstance().getInt("APP_JOB_FILTER_START_TIME", 0);
        int endTimeFilter = AppPreferences.getInstance().getInt("APP_JOB_FILTER_END_TIME", 24);
        timeRangeSeekBar.setSelectedMinValue(startTimeFilter);
        timeRangeSeekBar.setSelectedMaxValue(endTimeFilter);

    }

    @Override
    public void onClick(View v) {

        // Writes the same defaults that loadFilter falls back to, then reloads so the widgets
        // match them. The screen stays open.
        if (v.getId() == R.id.job_filter_btn_clear) {
            AppPreferences.getInstance().putInt("APP_JOB_FILTER_START_TIME", 0);
            AppPreferences.getInstance().putInt("APP_JOB_FILTER_END_TIME", 24);
            AppPreferences.getInstance().putInt("APP_JOB_FILTER_STATUS", 7);
            loadFilter();
        }
        else if (v.getId() == R.id.job_filter_btn_save) {
            // Each checked box ORs in its bit. For example, new plus completed gives 0|1|4 = 5.
            int status = 0;
            status = status | (newCheckBox.isChecked() ? 1 : 0);
            status = status | (inProgressCheckBox.isChecked() ? 2 : 0);
            status = status | (completedCheckBox.isChecked() ? 4 : 0);

            // An empty mask shows an error and returns before anything is written, so this path
            // never stores a status of 0.
            if (status == 0) {
                AppNavigator.getInstance().showMessage(R.string.error, R.string.job_filter_status_none_selected);
                return;
            }

            AppPreferences.getInstance().putInt("APP_JOB_FILTER_STATUS", status);
            AppPreferences.getInstance().putInt("APP_JOB_FILTER_START_TIME", timeRangeSeekBar.getSelectedMinValue());
            AppPreferences.getInstance().putInt("APP_JOB_FILTER_END_TIME", timeRangeSeekBar.getSelectedMaxValue());

            // The screen closes only after all three preferences have been written.
            AppNavigator.getInstance().closeScreen();
        }
        else if (v.getId() == R.id.job_filter_status_help) {
            AppNavigator.getInstance().showMessage(R.string.job_filter_status_title, R.string.job_filter_status_help);
        }
        else if (v.getId() == R.id.job_filter_start_time_help) {
            AppNavigator.getInstance().showMessage(R.string.job_filter_start_time_title, R.string.job_filter_start_time_help);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_filter, container, false);

        newCheckBox = view.findViewById(R.id.job_filter_status_new);
        inProgressCheckBox = view.findViewById(R.id.job_filter_status_in_progress);
        completedCheckBox = view.findViewById(R.id.job_filter_status_completed);

        newCheckBox.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
        inProgressCheckBox.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));
        completedCheckBox.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_SEMI_BOLD.getName()));

        timeRangeSeekBar = view.findViewById(R.id.job_filter_start_time_seekbar);

        // Renders range values as hours, so 7 becomes "07:00" and 24 becomes "23:59". Locale.US
        // keeps the digits in ASCII.
        timeRangeSeekBar.setValueFormatter(new RangeSeekBar.ValueFormatter() {
            @Override
            public String format(Number value) {
                // The cast relies on the bar being declared RangeSeekBar<Integer>.
                return formatHour((Integer)value);
            }

            public String formatHour(Integer hour) {
                if (hour == 24)
                    return "23:59";
                else
                    return String.format(Locale.US, "%02d:00", hour);
            }
        });

        view.findViewById(R.id.job_filter_btn_clear).setOnClickListener(this);
        view.findViewById(R.id.job_filter_btn_save).setOnClickListener(this);
        view.findViewById(R.id.job_filter_status_help).setOnClickListener(this);
        view.findViewById(R.id.job_filter_start_time_help).setOnClickListener(this);

        // Runs last, after every widget field is assigned, because loadFilter dereferences them
        // all.
        loadFilter();

        return view;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.job_filter_title);
    }

}
