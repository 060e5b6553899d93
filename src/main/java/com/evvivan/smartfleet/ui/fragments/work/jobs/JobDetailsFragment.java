/*
 * Shows one job's details from the local database and lets the user move the job through its
 * workflow statuses. onCreateView inflates the layout, labels each detail row and reads the job id
 * from the arguments; onResume registers with CommunicationService and calls initViews, which
 * reloads the job and fills, shows or hides every row. Row taps open map navigation, the dialer, a
 * calendar insert or the job history screen, and the actions button runs performJobAction, which
 * queues a JobActionExecuteCommTask, updates the stored job and redraws. One shared dialog field
 * holds the dialog this screen last built, and most paths dismiss it before replacing it.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobActionExecuteCommTask;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobStatus;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import org.joda.time.DateTime;

import java.util.ArrayList;

import database.DatabaseManager;

public class JobDetailsFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback {

    /**
     * Holds the history and actions buttons; hidden together with the data rows when the job id is
     * blank or the job is not found in the database.
     */
    private View buttonContainer;
    /**
     * Parent of all detail rows; hidden on the same error paths as the button container so no
     * stale or empty values show behind the error dialog.
     */
    private View dataContainer;
    /**
     * Read once from the "JOB_ID" argument; used to query the job in initViews and passed on
     * unchanged to the history screen.
     */
    private String jobId;
    /**
     * Hidden when the job is in a terminal status, so no further workflow step can be triggered
     * from this screen.
     */
    private View actionsButton;
    /**
     * The dialog this fragment built most recently; replaced on each new dialog and dismissed in
     * onPause and onDestroyView so it does not outlive the screen.
     */
    private AppDialog dialog;
    private View rootView;
    /**
     * Null until initViews finds the job row; replaced by a fresh database copy on each initViews
     * call, so status changes made in performJobAction are saved before the redraw reads them
     * back.
     */
    private Job job;

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.job_details_title);
    }

    @Override
    public String getLogTag() {
        return "JobDetailsFragment";
    }

    @Override
    public String getScreenName() {
        return "Job";
    }

    /**
     * Wires only the parts that do not depend on job data: click listeners for the two buttons and
     * the fixed label of each row. Row values are filled later by initViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_job_details, container, false);

        buttonContainer = rootView.findViewById(
                R.id.job_details_btn_container);

        dataContainer = rootView.findViewById(
                R.id.job_details_data_container);

        rootView.findViewById(R.id.job_details_btn_job_history).setOnClickListener(this);

        actionsButton = rootView.findViewById(R.id.job_details_btn_job_actions);
        actionsButton.setOnClickListener(this);

        // Every row includes the same inner layout, so the label is looked up inside the row's own
        // view; findViewById on rootView alone would return only the first matching label in the
        // tree.
        TextView labelText =
                (TextView) rootView.findViewById(R.id.job_detail_number)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_number);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_status)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_status);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_start_address)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_start_address);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_start_time)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_start_time);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_type)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_workflow);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_description)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_description);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_end_address)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_end_address);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_end_time)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_end_time);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_contact_name)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_contact);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_contact_email)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_contact_email);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_contact_ph)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_contact_ph);

        labelText =
                (TextView) rootView.findViewById(R.id.job_detail_dispatcher)
                        .findViewById(R.id.job_details_row_label);
        labelText.setText(R.string.job_details_contact_dispatcher);

        // The id must come in the "JOB_ID" argument; the history screen is opened with the same
        // key.
        jobId = getArguments().getString("JOB_ID");

        // A blank id means nothing can be shown: both containers are hidden and the error dialog's
        // OK button returns to the previous screen.
        if (AppUtils.isBlankString(jobId)) {
            FileLogger.error("JobDetailsFragment", "Job ID passed in argument is null.");
            buttonContainer.setVisibility(View.GONE);
            dataContainer.setVisibility(View.GONE);

            dialog = new AppDialog.Builder(getActivity()).setTitle(R.string.error)
                    .setMessage(R.string.unexpected_error_msg)
                    .setNeutralBtnTxt(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppNavigator.getInstance().goBack();
                                }
                            }).buildDialog();
        }
        return rootView;
    }

    /**
     * Rebuilds the whole screen from the database. It runs from onResume, after each sync callback
     * and after each status change. It returns early unless the fragment is resumed and attached,
     * because it builds dialogs with getActivity() and changes views.
     */
    @Override
    public void initViews() {

        if (!isResumed() || getActivity() == null) {
            return;
        }

        // When the "JOB" setting is false, a non-cancellable alert is shown whose OK goes back;
        // any held dialog is dismissed first so only this one stays on screen.
        if (!AppSettings.getInstance().getBoolean("JOB", false)) {
            AppDialog.Builder builder = new AppDialog.Builder(getActivity()).setTitle(
                    R.string.error).setCancellable(false)
                    .setMessage(R.string.job_disable_msg)
                    .setNeutralBtnTxt(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppNavigator.getInstance().goBack();
                                }
                            });

            if ((dialog != null)) {
                dialog.dismissSafely();
            }

            dialog = builder.buildDialog();
            return;
        }

        // The job is re-queried on every call so changes written by a sync or by a status update
        // appear; only the first row returned is used.
        ArrayList<Job> jobList = DatabaseManager.getInstance().query(Job.class, "ID='" + jobId + "'");

        // A job that is no longer in the database gets a different alert from the blank-id case,
        // and its OK pops back to the job list screen rather than one step back.
        if (jobList == null || jobList.isEmpty()) {
            FileLogger.error("JobDetailsFragment",
                    "Couldn't find the job in db with jobId : " + jobId);
            buttonContainer.setVisibility(View.GONE);
            dataContainer.setVisibility(View.GONE);

            AppDialog.Builder builder = new AppDialog.Builder(getActivity()).setTitle(
                    R.string.error).setCancellable(false)
                    .setMessage(R.string.job_deleted_alert_msg)
                    .setNeutralBtnTxt(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AppNavigator.getInstance().popBackStackTo(JobListFragment.class.getName());
                                }
                            });

            if (dialog != null) {
                dialog.dismissSafely();
            }

            dialog = builder.buildDialog();
            return;
        }

        job = jobList.get(0);

        if (!isResumed() || getActivity() == null) {
            return;
        }

        ((TextView) rootView.findViewById(R.id.job_detail_number).findViewById(
                R.id.job_details_row_text)).setText(job.number);

        // Terminal status is checked before started, so a finished job shows completed and loses
        // the actions button even though it also counts as started. Both other branches set the
        // button visible again, because views keep their state between calls.
        if (job.isStatusTerminal()) {
            ((TextView) rootView.findViewById(R.id.job_detail_status).findViewById(
                    R.id.job_details_row_text)).setText(R.string.job_list_status_completed);
            actionsButton.setVisibility(View.GONE);
        }
        else if (job.isStarted()) {
            ((TextView) rootView.findViewById(R.id.job_detail_status).findViewById(
                    R.id.job_details_row_text)).setText(R.string.job_list_status_progress);
            actionsButton.setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) rootView.findViewById(R.id.job_detail_status).findViewById(
                    R.id.job_details_row_text)).setText(R.string.job_list_status_not_started);
            actionsButton.setVisibility(View.VISIBLE);
        }

        // The start address row is tappable for navigation only when a start location exists;
        // otherwise the whole row is hidden.
        if (job.startLocation != null) {
            ((TextView) rootView.findViewById(
                    R.id.job_detail_start_address).findViewById(
                    R.id.job_details_row_text)).setText(job.startLocation.address);
            ImageView image =
                    (ImageView) rootView.findViewById(R.id.job_detail_start_address)
                            .findViewById(
                                    R.id.job_details_row_image);
            image.setImageResource(R.drawable.track_me_ic_loc);
            image.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.job_detail_start_address).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.job_detail_start_address).setOnClickListener(this);
        }
        else {
            rootView.findViewById(R.id.job_detail_start_address).setVisibility(View.GONE);
        }

        // A start time of zero or less counts as not set and hides the row. Adding to the calendar
        // is offered only before the job starts: the icon and listener are set, and once started
        // they are removed, since the same row view is reused on every redraw.
        if (job.scheduledStartTime > 0) {
            rootView.findViewById(R.id.job_detail_start_time).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.job_detail_start_time).findViewById(
                    R.id.job_details_row_text))
                    .setText(AppUtils.formatTimestamp(job.scheduledStartTime, true, " "));

            if (!job.isStarted()) {
                ImageView image =
                        (ImageView) rootView.findViewById(R.id.job_detail_start_time)
                                .findViewById(
                                        R.id.job_details_row_image);
                image.setImageResource(R.drawable.job_ic_time);
                image.setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.job_detail_start_time)
                        .setOnClickListener(this);
            }
            else {
                rootView.findViewById(R.id.job_detail_start_time)
                        .findViewById(R.id.job_details_row_image).setVisibility(View.GONE);
                rootView.findViewById(R.id.job_detail_start_time).setOnClickListener(null);
            }
        }
        else {
            rootView.findViewById(R.id.job_detail_start_time).setVisibility(View.GONE);
        }

        ((TextView) rootView.findViewById(R.id.job_detail_type).findViewById(
                R.id.job_details_row_text)).setText(job.workflow.name);
        ((TextView) rootView.findViewById(R.id.job_detail_description).findViewById(
                R.id.job_details_row_text)).setText(
                AppUtils.isBlankString(job.description) ? "--" : job.description);

        // Same handling as the start address: the row opens navigation to the end location, or is
        // hidden when there is none.
        if (job.endLocation != null) {
            ((TextView) rootView.findViewById(
                    R.id.job_detail_end_address).findViewById(
                    R.id.job_details_row_text)).setText(job.endLocation.address);
            ImageView image = (ImageView) rootView.findViewById(
                    R.id.job_detail_end_address).findViewById(
                    R.id.job_details_row_image);
            image.setImageResource(R.drawable.track_me_ic_loc);
            image.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.job_detail_end_address).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.job_detail_end_address).setOnClickListener(this);
        }
        else {
            rootView.findViewById(R.id.job_detail_end_address).setVisibility(View.GONE);
        }

        // The estimated end time is display only; it gets no icon or click action, and zero or
        // less hides the row.
        if (job.estimatedEndTime > 0) {
            rootView.findViewById(R.id.job_detail_end_time).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.job_detail_end_time).findViewById(
                    R.id.job_details_row_text))
                    .setText(AppUtils.formatTimestamp(job.estimatedEndTime, true, " "));
        }
        else {
            rootView.findViewById(R.id.job_detail_end_time).setVisibility(View.GONE);
        }

        // show one contact
        if (job.contacts != null && !job.contacts.isEmpty()) {
            // Only the first contact in the list is shown. For example, firstName "Lee" with a
            // null lastName builds "Lee ", which trim turns into "Lee"; both names null leave the
            // name text empty while the row stays visible.
            JobContactRecord contact = job.contacts.get(0);
            rootView.findViewById(R.id.job_detail_contact_name).setVisibility(View.VISIBLE);
            String name = (contact.firstName == null ? "" : (contact.firstName + " ")) +
                          (contact.lastName == null ? "" : contact.lastName);
            ((TextView) rootView.findViewById(
                    R.id.job_detail_contact_name).findViewById(
                    R.id.job_details_row_text))
                    .setText(name.trim());

            // The email row appears only for a non-blank address and has no click action.
            if (!AppUtils.isBlankString(contact.email)) {
                ((TextView) rootView.findViewById(R.id.job_detail_contact_email).findViewById(
                        R.id.job_details_row_text))
                        .setText(contact.email);
                rootView.findViewById(R.id.job_detail_contact_email).setVisibility(View.VISIBLE);

            }
            else {
                rootView.findViewById(R.id.job_detail_contact_email).setVisibility(View.GONE);
            }

            // The phone row, with its call icon and listener, appears only when the number is
            // non-blank and matches the platform phone pattern; a number that fails the pattern
            // hides the row, so it cannot be dialed from here.
            if (!AppUtils.isBlankString(contact.primaryContactNumber)
                    && Patterns.PHONE.matcher(contact.primaryContactNumber).matches()) {
                ((TextView) rootView.findViewById(R.id.job_detail_contact_ph).findViewById(
                        R.id.job_details_row_text))
                        .setText(contact.primaryContactNumber.trim());

                ImageView image =
                        (ImageView) rootView.findViewById(R.id.job_detail_contact_ph)
                                .findViewById(
                                        R.id.job_details_row_image);
                image.setImageResource(R.drawable.lm_ic_call);
                image.setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.job_detail_contact_ph).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.job_detail_contact_ph).setOnClickListener(this);
            }
            else {
                rootView.findViewById(R.id.job_detail_contact_ph).setVisibility(View.GONE);
            }

        }
        else {
            // Without contacts all three contact rows are hidden, including ones left visible by
            // an earlier redraw.
            rootView.findViewById(R.id.job_detail_contact_name).setVisibility(View.GONE);
            rootView.findViewById(R.id.job_detail_contact_email).setVisibility(View.GONE);
            rootView.findViewById(R.id.job_detail_contact_ph).setVisibility(View.GONE);
        }

        // dispatcher
        if (job.dispatcher != null) {
            // The dispatcher row is text only, with no icon or click action.
            rootView.findViewById(R.id.job_detail_dispatcher).setVisibility(View.VISIBLE);
            // The dispatcher row shows the first and last name joined by a space. Either part may
            // be missing.
            String name = (job.dispatcher.firstName == null ? "" : (job.dispatcher.firstName + " ")) +
                          (job.dispatcher.lastName == null ? "" : job.dispatcher.lastName);
            ((TextView) rootView.findViewById(
                    R.id.job_detail_dispatcher)
                    .findViewById(
                            R.id.job_details_row_text)).setText(name.trim());
        }
        else {
            rootView.findViewById(R.id.job_detail_dispatcher).setVisibility(View.GONE);
        }
    }

    /**
     * Called by CommunicationService while this screen is registered (between onResume and
     * onPause). Only SyncCommTask or its subclasses cause a redraw, since a sync can change or
     * remove the job; other task classes are ignored.
     */
    @Override
    public void onClass(Class className) {
        if (SyncCommTask.class.isAssignableFrom(className)) {
            initViews();
        }
    }

    /**
     * Routes each tap by view id. The address, phone and start time rows only get this listener in
     * initViews once the job is loaded, so those branches can read job.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.job_details_btn_job_history) {

            // The "JOB" setting is checked again here because it can change while the screen is
            // open; when it is false the alert's OK leaves the screen instead of opening history.
            if (!AppSettings.getInstance().getBoolean("JOB", false)) {
                AppNavigator.getInstance().showAlertWithAction(R.string.error, R.string.job_disable_msg, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppNavigator.getInstance().goBack();
                    }
                });
                return;
            }

            // History is opened on top of this screen with the same "JOB_ID" argument, so it looks
            // up the same job.
            Bundle bundle = new Bundle();
            bundle.putString("JOB_ID", jobId);
            JobHistoryFragment fragment = new JobHistoryFragment();
            fragment.setArguments(bundle);
            AppNavigator.getInstance().addFragment(fragment);
        }
        else if (v.getId() == R.id.job_details_btn_job_actions) {
            performJobAction();
        }
        else if (v.getId() == R.id.job_detail_start_address) {
            navigateToLocation(job.startLocation);
        }
        else if (v.getId() == R.id.job_detail_end_address) {
            navigateToLocation(job.endLocation);
        }
        else if (v.getId() == R.id.job_detail_contact_ph) {
            // The contact is checked again at tap time because the job may have been reloaded
            // since the row was drawn.
            if (job.contacts == null || job.contacts.isEmpty()
                    || AppUtils.isBlankString(job.contacts.get(0).primaryContactNumber)) {
                AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
                return;
            }
            // Any exception from dialing is logged and shown as a generic error instead of
            // escaping the click handler.
            try {
                AppUtils.dialNumber(job.contacts.get(0).primaryContactNumber);
            } catch (Exception e) {
                FileLogger.error("JobDetailsFragment", "Error in calling job contact");
                AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
            }
        }
        else if (v.getId() == R.id.job_detail_start_time) {
            // Guards against a start time that was cleared by a redraw after the row got its
            // listener.
            if (job.scheduledStartTime <= 0) {
                return;
            }

            // A dialog that is still showing is closed first, so two dialogs never stack.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Yes sends an insert intent to the calendar provider's events URI, which opens a
            // calendar app with the event prefilled; the event is saved only if the user confirms
            // it there.
            AppDialog.Builder builder = new AppDialog.Builder(getActivity()).setTitle(
                    R.string.job_add_to_cal_title).setMessage(R.string.job_add_to_cal_msg)
                    .setCancellable(false).setNegativeBtnTxt(R.string.no, null)
                    .setPositiveBtnTxt(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Begin time, title and description come straight from the job:
                            // scheduledStartTime in epoch milliseconds, the job number and the job
                            // description.
                            Intent intent =
                                    new Intent(Intent.ACTION_INSERT).setData(
                                            CalendarContract.Events.CONTENT_URI)
                                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                                                    job.scheduledStartTime)
                                            .putExtra(CalendarContract.Events.TITLE, job.number)
                                            .putExtra(CalendarContract.Events.DESCRIPTION,
                                                    job.description)
                                            .putExtra(CalendarContract.Events.AVAILABILITY,
                                                    CalendarContract.Events.AVAILABILITY_BUSY);

                            // The event location is added only when a start location exists, using
                            // its address text.
                            if (job.startLocation != null) {
                                intent.putExtra(CalendarContract.Events.EVENT_LOCATION,
                                        job.startLocation.address);
                            }

                            // Without an estimated end the event lasts one hour: a start of
                            // 1,000,000,000 ms gives an end of 1,003,600,000 ms, because
                            // plusHours(1) adds exactly 3,600,000 ms.
                            if (job.estimatedEndTime > 0) {
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                        job.estimatedEndTime);
                            }
                            else {
                                // no end time set: derive one from the start time
                                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
                                        new DateTime(job.scheduledStartTime).plusHours(1).getMillis());
                            }

                            startActivity(intent);
                        }
                    });

            dialog = builder.buildDialog();
        }
    }

    /**
     * Moves the job one step along its workflow. A job that has not started gets its workflow's
     * start status after confirmation; a started job that is not terminal gets the status named by
     * its current status's nextStatusId. Each step queues a JobActionExecuteCommTask with the
     * status id and a timestamp, applies the same status locally, saves it and redraws, without
     * waiting for a server reply.
     */
    private void performJobAction() {

        // Any held dialog is closed before the setting check so a stale dialog cannot stay behind
        // the alert or the confirmation.
        if (dialog != null) {
            dialog.dismissSafely();
        }

        if (!AppSettings.getInstance().getBoolean("JOB", false)) {
            AppNavigator.getInstance().showAlertWithAction(R.string.error, R.string.job_disable_msg, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppNavigator.getInstance().goBack();
                }
            });
            return;
        }

        // get the next status
        if (!job.isStarted()) {
            // job not started

            if (!AppSettings.getInstance()
                    .getBoolean("allow.multiple.job.start", false)) {
                // block multiple job start
                if (DatabaseManager.getInstance()
                        .count(Job.class, "END_TIME=0 AND START_TIME>0") > 0) {
                    // A job with START_TIME above zero and END_TIME at zero counts as open. Unless
                    // "allow.multiple.job.start" is true, any open job blocks starting another: a
                    // count of 1 shows the restriction alert and stops.
                    AppNavigator.getInstance().showAlert(R.string.error,
                            R.string.job_multiple_open_restriction_msg);
                    return;
                }
            }

            // fetch the start status for the workflow
            final ArrayList<JobStatus> statuses =
                    DatabaseManager.getInstance().query(JobStatus.class,
                            "WORKFLOW_ID='" + job.workflow.workflowId + "' AND IS_START=1");

            // If the workflow has no start status the tap does nothing and shows no message.
            if (statuses == null || statuses.isEmpty()) {
                // start status not found
                return;
            }

            AppDialog.Builder builder = new AppDialog.Builder(getActivity())
                    .setCancellable(false).setTitle(R.string.job_list_confirm_action_title)
                    .setMessage(R.string.job_list_job_start_msg)
                    .setNegativeBtnTxt(R.string.cancel, null)
                    .setPositiveBtnTxt(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // When several rows are marked as start for the workflow, the first
                            // one returned is used.
                            JobStatus startStatus = statuses.get(0);

                            // One timestamp is shared by the queued task, the local status and
                            // actualStartTime so the server and the local copy record the same
                            // moment.
                            long ts = System.currentTimeMillis();

                            // send status update
                            JobActionExecuteCommTask task =
                                    new JobActionExecuteCommTask(job.jobId, startStatus.statusId,
                                            ts);

                            CommunicationService.getInstance().enqueue(task);

                            job.updateStatus(startStatus, ts);
                            job.actualStartTime = ts;
                            DatabaseManager.getInstance().update(job);

                            // The redraw reads the job saved just above, so the status text
                            // changes to in progress while the actions button stays visible.
                            initViews();

                        }
                    });

            dialog = builder.buildDialog();
        }
        else {
            // job already started

            if (job.isStatusTerminal()) {
                // job already completed
                return;
            }

            // check for server time
            if (job.status != null
                    && System.currentTimeMillis() < job.status.time) {

                // A device clock earlier than the current status time would give the new status an
                // earlier timestamp than the one before it, so the action is refused. For example,
                // with a status time of 10:05 and a device clock of 10:00, the alert shows 10:05
                // and nothing is queued.
                String title = BaseApplication.getAppContext().getString(
                        R.string.job_time_sync_error_title);
                String message = String.format(
                        BaseApplication.getAppContext()
                                .getString(R.string.job_time_sync_error_msg),
                        AppUtils.formatTimestamp(job.status.time, true, " "));

                AppNavigator.getInstance().showAlertMessage(title, message);
                return;
            }

            // fetch the current status
            ArrayList<JobStatus> statuses =
                    DatabaseManager.getInstance().query(JobStatus.class,
                            "WORKFLOW_ID='" + job.workflow.workflowId + "' AND ID='" +
                            job.status.id + "'");

            // A current status missing for this workflow ends the action without a message, unlike
            // the missing next status below.
            if (statuses == null || statuses.isEmpty()) {
                return;
            }

            // The workflow is read as a chain: each status row names the one after it through
            // nextStatusId, and a blank value means there is no next step to take.
            final String nextStatusId = statuses.get(0).nextStatusId;

            if (AppUtils.isBlankString(nextStatusId)) {
                FileLogger.error("JobDetailsFragment", "Next status id is null.");
                AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
                return;
            }

            // The next status is looked up within the same workflow, so an id that exists only in
            // another workflow is treated as missing.
            statuses = DatabaseManager.getInstance().query(JobStatus.class,
                    "WORKFLOW_ID='" + job.workflow.workflowId + "' AND ID='" + nextStatusId +
                    "'");

            if (statuses == null || statuses.isEmpty()) {
                FileLogger.error("JobDetailsFragment", "Next status is null.");
                AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
                return;
            }

            final JobStatus nextStatus = statuses.get(0);

            // Moving into an end status asks for confirmation and also records actualEndTime; a
            // step between start and end runs at once with no dialog.
            if (nextStatus.isEnd) {
                AppDialog.Builder builder = new AppDialog.Builder(getActivity())
                        .setCancellable(false).setTitle(R.string.job_list_confirm_action_title)
                        .setMessage(R.string.job_list_job_end_msg)
                        .setNegativeBtnTxt(R.string.cancel, null)
                        .setPositiveBtnTxt(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // execute action
                                long ts = System.currentTimeMillis();

                                // The task is queued before the local update, with the same
                                // timestamp later stored as actualEndTime.
                                JobActionExecuteCommTask task =
                                        new JobActionExecuteCommTask(job.jobId,
                                                nextStatus.statusId, ts);
                                CommunicationService.getInstance().enqueue(task);

                                job.updateStatus(nextStatus, ts);
                                job.actualEndTime = ts;
                                DatabaseManager.getInstance().update(job);

                                initViews();
                            }
                        });

                dialog = builder.buildDialog();
            }
            else {
                // execute action
                long ts = System.currentTimeMillis();

                // Intermediate steps change only the status and its time; actualStartTime and
                // actualEndTime stay as they were.
                JobActionExecuteCommTask task =
                        new JobActionExecuteCommTask(job.jobId, nextStatus.statusId, ts);
                CommunicationService.getInstance().enqueue(task);

                job.updateStatus(nextStatus, ts);
                DatabaseManager.getInstance().update(job);

                // After a step into a terminal status, this redraw hides the actions button.
                initViews();
            }
        }
    }

    /**
     * Coordinates are preferred over the address text, and both latitude and longitude must be
     * present. For example, a latitude with a null longitude falls back to the address, and a
     * blank address with no coordinates shows a generic error.
     */
    private void navigateToLocation(Job.Location location) {
        if (location == null) {
            AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
            return;
        }

        Intent intent = null;

        if (location.latitude != null && location.longitude != null) {
            intent = AppUtils.buildNavigationIntent(location.latitude, location.longitude);
        }
        else if (!AppUtils.isBlankString(location.address)) {
            intent = AppUtils.buildNavigationIntentForAddress(location.address);
        }

        if (intent == null) {
            AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
            return;
        }

        // startActivity throws ActivityNotFoundException when no installed app handles the intent;
        // any exception here is logged and shown as a generic error.
        try {
            startActivity(intent);
        } catch (Exception e) {
            FileLogger.error("JobDetailsFragment", "Error in navigating to job location");
            AppNavigator.getInstance().showErrorMessage(R.string.unexpected_error_msg);
        }
    }

    /**
     * The listener is added before initViews, so a sync that finishes after this point still
     * triggers a redraw through onClass.
     */
    @Override
    public void onResume() {
        super.onResume();
        CommunicationService.getInstance().addListener(this);
        initViews();
    }

    /**
     * Mirrors onResume: the held dialog is dismissed and the listener removed, so no sync callback
     * redraws a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismissSafely();
        }
        CommunicationService.getInstance().removeListener(this);
    }

    /**
     * Dismisses the held dialog again when the view goes away, so it is never left attached to a
     * destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (dialog != null) {
            dialog.dismissSafely();
        }
    }
}
