/*
 * Shows one job's number, description, elapsed duration and status history, for the ID given in
 * the JOB_ID fragment argument. onResume resets historyFetched and calls initViews. initViews
 * checks the JOB setting, loads the job and its history rows from the local database, puts a
 * synthetic "Job Assigned" record first, and posts the adapter and duration updates to the UI
 * thread. If the local history looks short, it enqueues one JobHistoryCommTask, and a successful
 * reply reruns initViews. onClass also reruns initViews for SyncCommTask classes, but only while
 * the fragment is registered as a listener, between onResume and onPause. The single alertDialog
 * field holds whichever error dialog is current; it is dismissed on pause and when the view is
 * destroyed.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobHistoryCommTask;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

import app.ui.adapters.JobHistoryAdapter;
import database.DatabaseManager;

public class JobHistoryFragment extends FleetBaseFragment implements ClassCallback{

    private TextView numberView;
    private TextView descriptionView;
    private TextView durationView;
    private JobHistoryAdapter historyAdapter;

    private String jobId;
    private AppDialog alertDialog;
    /**
     * Set after a successful server fetch so that the initViews call made from the task callback
     * does not enqueue the task again. onResume clears it, so each resume allows one fetch.
     */
    private boolean historyFetched;

    @Override
    public void initViews() {

        // initViews is also reached from asynchronous callbacks, so it does nothing while the
        // fragment is paused or detached.
        if (!isResumed() || getActivity() == null) {
            return;
        }

        // With the JOB setting off, no data is loaded. Instead a non-cancelable error dialog is
        // built whose OK button goes back.
        if (!AppSettings.getInstance().getBoolean("JOB", false))
        {
            AppDialog.Builder alertDialogBuilder = new AppDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.error);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(R.string.job_disable_msg);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppNavigator.getInstance().goBack();
                }
            });
            // Any previous dialog is dismissed before the field is overwritten, so the field never
            // loses track of a dialog that is still open.
            if(alertDialog != null){
                alertDialog.dismiss();
            }
            alertDialog = alertDialogBuilder.create();
            return;
        }

        // An empty or null result means the job is no longer in the local database. In that case
        // an error dialog is built whose OK button opens the job list rather than going back.
        ArrayList<Job> jobs = DatabaseManager.getInstance().query(Job.class, "ID='" + jobId +"'");
        if (jobs == null || jobs.isEmpty()) {
            FileLogger.error("JobHistoryFragment", "Couldn't find the job in db with jobId : " + jobId);
            AppDialog.Builder adBuilder = new AppDialog.Builder(getActivity());
            adBuilder.setTitle(R.string.error);
            adBuilder.setCancelable(false);
            adBuilder.setMessage(R.string.job_deleted_alert_msg);
            adBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();
                    AppNavigator.getInstance().navigateToScreen(JobListFragment.class.getName());
                }
            });
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            alertDialog = adBuilder.create();
            return;
        }

        final Job job = jobs.get(0);

        numberView.setText(job.number);
        descriptionView.setText(AppUtils.isBlankString(job.description) ? "--" : job.description);

        // History rows come back in ascending time.
        ArrayList<JobHistoryRecord> historyList = DatabaseManager.getInstance().queryOrdered(JobHistoryRecord.class,
                "JOB_ID='" + jobId + "'", "TIME ASC");

        JobHistoryRecord record = new JobHistoryRecord();

        record.time = job.assignedAt;
        record.statusName = "Job Assigned";

        // The synthetic assigned record goes in at index 0 whatever its time, so the list always
        // has at least one entry. The fetch thresholds below count this entry.
        historyList.add(0, record);

        final ArrayList<JobHistoryRecord> historyRecords = historyList;

        // The widget updates run through runOnUi because initViews may be called from
        // communication callbacks.
        AppNavigator.getInstance().runOnUi(new Runnable() {
            @Override
            public void run() {
                historyAdapter.setItems(historyRecords);

                if (!job.isStarted()) {
                    durationView.setText("--");
                }
                else {
                    // A running job is measured up to now, and a terminal job up to actualEndTime.
                    // Despite its name, startTime holds the end point.
                    long startTime = System.currentTimeMillis();

                    if (job.isStatusTerminal()) {
                        startTime = job.actualEndTime;
                    }

                    // Converts the millisecond difference to seconds and splits it. For example,
                    // 3,725,000 ms gives 3725 s, which is h=1, m=2, s=5 and displays as "1hr 2m
                    // 5s".
                    long duration = (startTime - job.actualStartTime)/1000;

                    long h = duration / 3600;
                    long m = (duration % 3600) / 60;
                    long s = duration % 60;
                    String timer = "";

                    // Parts equal to zero are left out, so 3600 s shows as "1hr". Only an all-zero
                    // duration shows "0s".
                    if (h == 0 && m == 0 && s == 0) {
                        timer += "0s";
                    }
                    else {
                        if (h != 0) {
                            timer += h + "hr" + " ";
                        }

                        if (m != 0) {
                            timer += m + "m" + " ";
                        }

                        if (s != 0) {
                            timer += s + "s" + " ";
                        }
                    }

                    // trim drops the trailing space left by the last part.
                    durationView.setText(timer.trim());
                }
            }
        });

        // Fetch the history from the server when the local records look incomplete
        if (!historyFetched && ((job.isStatusTerminal() && historyRecords.size() < 3) || (job.isStarted() && historyRecords.size() < 2)))
        {
            // Reached only when no fetch has succeeded yet and the list, counting the synthetic
            // record, has fewer than 3 entries for a terminal job or fewer than 2 for a started
            // one. The JOB setting is checked again before going to the network.
            if (!AppSettings.getInstance().getBoolean("JOB", false)) {
                AppNavigator.getInstance().showMessageWithAction(R.string.error, R.string.job_disable_msg, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppNavigator.getInstance().goBack();
                            }
                        });
                return;
            }
            // Only msg.what == 1 is acted on, and only while the fragment is still resumed and
            // attached. It marks the history as fetched and rebuilds the views from the database.
            CommunicationService.getInstance().enqueue(new JobHistoryCommTask(job.jobId, new CommunicationHandler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1 && isResumed() && getActivity() != null) {
                        historyFetched = true;
                        initViews();
                    }
                }
            }));
        }

    }

    @Override
    public String getScreenName()
    {
        return "JobHistoryFragment";
    }

    @Override
    public String getModuleName() {
        return "Job";
    }

    /**
     * isAssignableFrom also matches subclasses of SyncCommTask, so any sync task class reported
     * here refreshes the screen.
     */
    @Override
    public void onClass(Class classObj) {
        if(SyncCommTask.class.isAssignableFrom(classObj) ){
            initViews();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_history, container, false);

        // getArguments() must be non-null here. A blank ID only logs and builds an error dialog;
        // the rest of the view setup still runs.
        jobId = getArguments().getString("JOB_ID");

        if (AppUtils.isBlankString(jobId)) {
            FileLogger.error("JobHistoryFragment", "Job ID passed in argument is null.");

            AppDialog.Builder alertDialogBuilder = new AppDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.error);
            alertDialogBuilder.setMessage(R.string.unexpected_error_msg);
            alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppNavigator.getInstance().goBack();
                }
            });
            alertDialog = alertDialogBuilder.create();
        }

        numberView = view.findViewById(R.id.job_history_number);
        descriptionView = view.findViewById(R.id.job_history_description);
        durationView = view.findViewById(R.id.job_history_duration);

        ListView historyListView = view.findViewById(R.id.job_history_list);

        historyAdapter = new JobHistoryAdapter();
        historyListView.setAdapter(historyAdapter);

        return view;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.job_history_title);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    /**
     * Unregisters from CommunicationService, pairing with the addListener call in onResume, so
     * that onClass is not called while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before initViews so that every resume may trigger one server fetch.
        historyFetched = false;
        initViews();
        CommunicationService.getInstance().addListener(this);
    }

}
