/*
 * Binds Job objects to list cells, each showing the job's number, description, formatted scheduled
 * start, start address, status and a status-dependent Start/Stop button. Taps on the navigation,
 * start/stop and track-me views are forwarded to the JobActionListener given to the constructor,
 * with the cell's job. setJobs replaces the backing raw list and asks the list to redraw. getItem
 * casts each element to Job.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

public class JobListAdapter extends BaseAdapter {

    /**
     * Callbacks for the three cell actions. The adapter checks for a null listener on every tap,
     * so with no listener taps are ignored.
     */
    public interface JobActionListener {
        void onNavigate(Job job);
        void onStartStop(Job job);
        void onTrackMe(Job job);
    }

    /**
     * Untyped list that stays null until setJobs is called; getCount reports 0 while it is null.
     */
    private ArrayList jobs;
    private final JobActionListener actionListener;

    public JobListAdapter(JobActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public Job getItem(int i) {
        return (Job) jobs.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the row ID.
        return i;
    }

    public void setJobs(ArrayList jobs) {
        this.jobs = jobs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return jobs == null ? 0 : jobs.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Cells are recycled, so every branch below sets visibility, text and drawables explicitly
        // rather than relying on the inflated defaults.
        View v = convertView;

        if ( v == null ) {
            // Inflates with the activity that AppNavigator reports as current, not with the
            // parent's context.
            LayoutInflater inflater = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity());
            v = inflater.inflate(R.layout.job_list_cell, parent, false);
        }

        final Job job = getItem(position);

        ((TextView)v.findViewById(R.id.job_list_cell_number)).setText(job.number);
        ((TextView)v.findViewById(R.id.job_list_cell_description)).setText(job.description);
        ((TextView)v.findViewById(R.id.job_list_cell_start_time)).setText(AppUtils.formatTimestamp(job.scheduledStartTime, true, " "));
        // A missing location or a blank address shows "--".
        if (job.startLocation != null && !AppUtils.isBlankString(job.startLocation.address))
            ((TextView)v.findViewById(R.id.job_list_cell_start_address)).setText(job.startLocation.address);
        else
            ((TextView)v.findViewById(R.id.job_list_cell_start_address)).setText("--");

        View actionContainer = v.findViewById(R.id.job_list_cell_action_container);
        TextView statusTextView = v.findViewById(R.id.job_list_cell_status);
        TextView actionButton = v.findViewById(R.id.job_list_cell_action_btn);

        // The accent color is reapplied on every bind because the in-progress branch turns the
        // button red, and a recycled cell would otherwise keep that color.
        actionButton.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));

        // The terminal check comes first, so a job that reports both terminal and started shows as
        // completed, with no action button or divider.
        if (job.isStatusTerminal()) {
            statusTextView.setText(R.string.job_list_status_completed);
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.job_ic_status_ended, 0);
            actionContainer.setVisibility(View.GONE);
            v.findViewById(R.id.job_list_cell_divider).setVisibility(View.GONE);
        }
        else if (job.isStarted()) {
            actionContainer.setVisibility(View.VISIBLE);
            statusTextView.setText(R.string.job_list_status_progress);
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.job_ic_status_open, 0);
            actionButton.setTextColor(Color.parseColor("#D2190B"));
            actionButton.setText(R.string.job_list_actn_lable_stop);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.job_ic_end, 0, 0);
            v.findViewById(R.id.job_list_cell_divider).setVisibility(View.VISIBLE);
        }
        else {
            actionContainer.setVisibility(View.VISIBLE);
            statusTextView.setText(R.string.job_list_status_not_started);
            statusTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.job_ic_status_new, 0);
            actionButton.setText(R.string.job_list_actn_lable_start);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.job_ic_start, 0, 0);
            v.findViewById(R.id.job_list_cell_divider).setVisibility(View.VISIBLE);
        }

        // The TRACKME setting is read for every cell, so changing it takes effect on the next
        // redraw.
        if (AppSettings.getInstance().getBoolean("TRACKME", false)) {
            v.findViewById(R.id.job_list_cell_trackme).setVisibility(View.VISIBLE);
            v.findViewById(R.id.job_list_cell_trackme).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onTrackMe(job);
                    }
                }
            });
        }
        else {
            v.findViewById(R.id.job_list_cell_trackme).setVisibility(View.GONE);
        }

        View navigation = v.findViewById(R.id.job_list_cell_navigation);

        // Listeners are attached again on each bind so that they capture this position's job
        // rather than the job of a recycled cell.
        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onNavigate(job);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onStartStop(job);
            }
        });

        return v;
    }

}
