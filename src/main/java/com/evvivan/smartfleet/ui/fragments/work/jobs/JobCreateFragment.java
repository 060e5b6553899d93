/*
 * Builds a job from a form with a workflow, number, description, optional start and end times and
 * places, and a contact. It saves the job to the local database, queues it for upload, then offers
 * to start it now or add it to the device calendar. Workflows come from the database, or from a
 * network task whose reply re-enters loadWorkflows when none are stored or a sync is flagged.
 * Dates and times are picked in two steps: the date listener stores a date and then opens the time
 * picker, which moves past times up to now. Form state is kept in fields that onSaveInstanceState
 * writes and onCreateView reads back.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobWorkflowCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobActionExecuteCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobCreateCommTask;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.evvivan.smartfleet.dbobjects.JobStatus;
import com.evvivan.smartfleet.dbobjects.Workflow;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;

import database.DatabaseManager;

public class JobCreateFragment extends FleetBaseFragment implements View.OnClickListener
{
    private static final String TAG = "JobCreateFragment";

    /**
     * Request codes let onActivityResult tell which location field a place-picker result belongs
     * to, so the two values must stay different.
     */
    private static final int REQ_CODE_START_LOCATION = 10001;

    private static final int REQ_CODE_END_LOCATION = 10002;

    /**
     * Keys for state written in onSaveInstanceState and read back in onCreateView; the contact key
     * holds only the contact's id, which is looked up again in the database on restore.
     */
    private static final String BUNDLE_KEY_JOB_NUMBER = "JOB_NUMBER";

    private static final String BUNDLE_KEY_JOB_DESCRIPTION = "JOB_DESCRIPTION";

    private static final String BUNDLE_KEY_START_TIME = "START_TIME";

    private static final String BUNDLE_KEY_END_TIME = "END_TIME";

    private static final String BUNDLE_KEY_START_LOCATION = "START_LOCATION";

    private static final String BUNDLE_KEY_END_LOCATION = "END_LOCATION";

    private static final String BUNDLE_KEY_CONTACT = "CONTACT_ID";

    private static final String BUNDLE_KEY_ADVANCED_DETAILS = "ADVANCED_DETAILS";

    /**
     * Stays null until workflows are shown in the spinner. onResume treats null as the signal to
     * load them, and onCreateView resets it so each new view loads them again.
     */
    private ArrayAdapter workflowAdapter = null;

    /**
     * Null means not chosen. onCreateView sets the start to now when nothing was restored, while
     * the end stays null unless the user picks one or it is restored.
     */
    private DateTime startTime;

    private DateTime endTime;

    /**
     * Set only from place-picker results or restored state; when null, the job is saved without
     * that location.
     */
    private Job.Location startLocation;

    private Job.Location endLocation;

    private JobContactRecord contact;

    /**
     * Whether the optional details section is expanded; it is saved across recreation so the
     * section reopens in the same state.
     */
    private boolean advancedDetailsVisible = false;

    private EmptyDataLayout emptyDataLayout;

    private View mainContainer;

    private Spinner workflowSpinner;

    private EditText jobNumberInput;

    private EditText descriptionInput;

    private TextView startLocationText;

    private TextView startTimeText;

    private TextView endLocationText;

    private TextView endTimeText;

    private TextView contactLabel;

    private TextView contactText;

    private TextView advancedDetailsToggle;

    private View detailsContainer;

    /**
     * Kept so onDestroyView can dismiss a picker that is still showing.
     */
    private DatePickerDialog datePickerDialog;

    private TimePickerDialog timePickerDialog;

    /**
     * Asks whether to add the job to the device calendar; on yes it opens the calendar's insert
     * screen filled from the job, and on no it only closes the dialog.
     */
    private void showAddToCalendarDialog(final Job job)
    {

        // A job with no scheduled start (zero or less) gets no calendar offer, so the create flow
        // ends here without any dialog.
        if (job.scheduledStartTime <= 0)
        {
            return;
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                AppNavigator.getInstance().hideDialog();

                // The event takes the job number as its title and the description as its body, and
                // is marked busy; location and end time are added below only when present.
                Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, job.scheduledStartTime)
                    .putExtra(CalendarContract.Events.TITLE, job.number)
                    .putExtra(CalendarContract.Events.DESCRIPTION, job.description)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

                // The activity is started from the application context rather than an Activity,
                // and Android needs this flag to launch from a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (job.startLocation != null)
                {
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, job.startLocation.address);
                }
                if (job.estimatedEndTime > 0)
                {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, job.estimatedEndTime);
                }
                else
                {
                    // With no estimated end, the event lasts one hour; for example, a start at
                    // 14:00 gives an end at 15:00.
                    long endTime = new org.joda.time.DateTime(job.scheduledStartTime).plusHours(1).getMillis();

                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                }
                BaseApplication.getAppContext().startActivity(intent);
            }
        };
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                AppNavigator.getInstance().hideDialog();
            }
        };
        AppNavigator.getInstance()
            .showConfirmDialog(R.string.job_add_to_cal_title, R.string.job_add_to_cal_msg, R.string.yes, listener,
                R.string.no, negativeListener, false);
    }

    /**
     * Fills the workflow spinner from non-deleted workflows in the database, or shows a loading
     * state and fetches them over the network first.
     */
    private void loadWorkflows()
    {
        ArrayList<Workflow> list = DatabaseManager.getInstance().query(Workflow.class, "DELETED=0");

        // A pending sync flag forces a fetch even when workflows are already stored, so a stale
        // local list is not shown.
        if (!list.isEmpty() && !AppPreferences.getInstance().getBoolean("APP_WORKFLOW_SYNC_NEEDED", false))
        {
            emptyDataLayout.restoreEmptyState(true);
            emptyDataLayout.setVisibility(View.GONE);

            mainContainer.setVisibility(View.VISIBLE);
            // Setting the adapter also marks loading as done, so onResume will not fetch again for
            // this view.
            workflowAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_text, list);
            workflowSpinner.setAdapter(workflowAdapter);
        }
        else
        {
            emptyDataLayout.showLoading(R.string.job_create_workflow_loading);
            emptyDataLayout.setVisibility(View.VISIBLE);
            mainContainer.setVisibility(View.GONE);

            GetJobWorkflowCommTask task = new GetJobWorkflowCommTask(new CommunicationHandler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    // The reply can arrive after the user has left the screen; touching the views
                    // then is skipped, so a late reply does nothing.
                    if (getActivity() == null || !isResumed())
                    {
                        return;
                    }

                    switch (msg.what)
                    {
                        // workflows fetched
                        case 1:
                            // The count is read again because the fetch may have stored nothing;
                            // with zero workflows the empty layout stays visible instead of an
                            // empty form.
                            int count = DatabaseManager.getInstance().count(Workflow.class, "DELETED=0");

                            if (count == 0)
                            {

                                emptyDataLayout.restoreEmptyState(true);
                            }
                            else
                            {
                                // Running again re-checks the database and, when workflows are now
                                // present and no sync is flagged, shows the form with the spinner
                                // filled.
                                loadWorkflows();
                            }
                            break;
                        // request failed
                        case 0:
                            // A failure keeps the form hidden and shows the error carried by the
                            // message in the empty layout.
                            emptyDataLayout.showErrorFromMessage(msg);
                            break;
                    }
                }
            });
            CommunicationService.getInstance().enqueue(task);
        }
    }

    /**
     * Opens a date picker for the start or end time. It starts on the already chosen date or
     * today, and days before today cannot be selected.
     */
    private void showDatePicker(Context ctx, final boolean isStart)
    {
        AppNavigator.getInstance().hideKeyboard();
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                // The picker's month starts at 0 and Joda's at 1, so a March pick arrives as 2 and
                // becomes 3 here.
                DateTime tempDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
                DateTime currentTime = org.joda.time.DateTime.now();
                if (isStart)
                {
                    // An existing time of day is kept when only the date changes; a first pick
                    // borrows the current clock time until the time picker sets it.
                    if (startTime != null)
                    {
                        startTime = tempDate.withTime(startTime.getHourOfDay(), startTime.getMinuteOfHour(),
                            startTime.getSecondOfMinute(), startTime.getMillisOfSecond());
                    }
                    else
                    {
                        startTime = tempDate.withTime(currentTime.getHourOfDay(), currentTime.getMinuteOfHour(),
                            currentTime.getSecondOfMinute(), currentTime.getMillisOfSecond());
                    }
                    startTimeText.setText(Utils.formatDateAndTime(startTime, true, " "));
                }
                else
                {
                    if (endTime != null)
                    {
                        endTime = tempDate.withTime(endTime.getHourOfDay(), endTime.getMinuteOfHour(),
                            endTime.getSecondOfMinute(), endTime.getMillisOfSecond());
                    }
                    else
                    {
                        endTime = tempDate.withTime(currentTime.getHourOfDay(), currentTime.getMinuteOfHour(),
                            currentTime.getSecondOfMinute(), currentTime.getMillisOfSecond());
                    }
                    endTimeText.setText(Utils.formatDateAndTime(endTime, true, " "));
                }
                // The time picker always follows a date pick, and its listener relies on the field
                // this listener has just set being non-null.
                showTimePicker(isStart);

            }
        };

        DateTime currentDate = org.joda.time.DateTime.now();
        int year = currentDate.getYear();
        int month = currentDate.getMonthOfYear();
        int day = currentDate.getDayOfMonth();

        // Reopening the picker shows the date already chosen for that field, falling back to
        // today's date.
        if (isStart && startTime != null)
        {
            year = startTime.getYear();
            month = startTime.getMonthOfYear();
            day = startTime.getDayOfMonth();
        }
        else if (!isStart && endTime != null)
        {
            year = endTime.getYear();
            month = endTime.getMonthOfYear();
            day = endTime.getDayOfMonth();
        }

        // Joda months start at 1 and the dialog's at 0, so 1 is subtracted here.
        datePickerDialog = new DatePickerDialog(ctx, dateSetListener, year, month - 1, day);
        // Calendar.getInstance starts at the current instant, and setting today's date leaves it
        // at now, so the picker blocks every earlier day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, currentDate.getDayOfMonth());
        calendar.set(Calendar.MONTH, currentDate.getMonthOfYear() - 1);
        calendar.set(Calendar.YEAR, currentDate.getYear());
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Opens a time picker that starts at the current time. The chosen hour and minute are applied
     * to the date already stored in the field, and a result before now is replaced by now.
     */
    private void showTimePicker(final boolean isStart)
    {
        int hours;
        int mins;
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // Seconds and millis are zeroed so a pick of the current minute does not count as
                // in the past.
                DateTime currentDate = org.joda.time.DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
                if (isStart)
                {
                    // The date part comes from the field; for example, with the date set to today,
                    // now at 10:30 and 08:00 picked, a toast appears and the time becomes 10:30
                    // today.
                    DateTime tempTime = startTime.withTime(hourOfDay, minute, 0, 0);
                    if (tempTime.isBefore(currentDate))
                    {
                        AppNavigator.getInstance().showToast(R.string.job_create_invalid_start_time);
                        startTime = startTime.withTime(currentDate.getHourOfDay(), currentDate.getMinuteOfHour(), 0, 0);
                    }
                    else
                    {
                        startTime = tempTime;
                    }

                    startTimeText.setText(Utils.formatDateAndTime(startTime, true, " "));
                }
                else
                {
                    DateTime tempTime = endTime.withTime(hourOfDay, minute, 0, 0);
                    if (tempTime.isBefore(currentDate))
                    {
                        AppNavigator.getInstance().showToast(R.string.job_create_invalid_end_time);
                        endTime = endTime.withTime(currentDate.getHourOfDay(), currentDate.getMinuteOfHour(), 0, 0);
                    }
                    else
                    {
                        endTime = tempTime;
                    }

                    endTimeText.setText(Utils.formatDateAndTime(endTime, true, " "));
                }

            }
        };

        // The dialog opens at the current clock time rather than the field's time; the 24-hour
        // setting only changes how it displays.
        DateTime dt = org.joda.time.DateTime.now();
        hours = dt.getHourOfDay();
        mins = dt.getMinuteOfHour();

        timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener, hours, mins,
            AppPreferences.getInstance().getBoolean("SETTINGS_USE_24H_TIME_FORMAT", false));
        timePickerDialog.show();
    }

    /**
     * Checks the form, saves the job and its mapping, queues the create upload, then leads the
     * user either to the calendar offer or to starting the job at once.
     */
    private void submitJob()
    {
        AppNavigator.getInstance().hideKeyboard();
        if (Utils.isBlankString(jobNumberInput.getText().toString()))
        {
            AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.job_create_empty_job_number);
            return;
        }
        // A start more than ten minutes in the past is rejected; the grace covers time spent
        // filling the form after picking "now".
        if (startTime != null && startTime.isBefore(org.joda.time.DateTime.now().minusMinutes(10)))
        {
            AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.job_create_invalid_start_time);
            return;
        }
        // An end before the start is rejected only when both times are set; a missing end passes.
        if (endTime != null && startTime != null && endTime.isBefore(startTime))
        {
            AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.job_create_end_time_before_start);
            return;
        }
        // Creation needs both the mobile job-create setting and the job feature. If the job
        // feature itself is off, closing the alert leaves for the home screen; otherwise the user
        // stays on the form.
        if (!AppSettings.getInstance().getBoolean("JOB_CREATE_MOBILE", false)
            || !AppSettings.getInstance().getBoolean("JOB", false))
        {
            AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.job_create_disable_msg, R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (!AppSettings.getInstance().getBoolean("JOB", false))
                        {
                            AppNavigator.getInstance().navigateHome();
                        }
                        else
                        {
                            AppNavigator.getInstance().hideDialog();
                        }
                    }
                });
            return;

        }

        // submit to database
        AppNavigator.getInstance().showProgress(R.string.job_create_progress);

        // The id is the current time in milliseconds as text, and the same id keys the mapping and
        // the upload task.
        final Job job = new Job();
        job.jobId = System.currentTimeMillis() + "";
        job.workflow = (Workflow) workflowSpinner.getSelectedItem();
        job.number = jobNumberInput.getText().toString().trim();
        job.description = descriptionInput.getText().toString().trim();
        job.assignedAt = System.currentTimeMillis();
        job.startLocation = startLocation;
        job.endLocation = endLocation;

        // A single summary of the current user is used as both assignee and dispatcher.
        Job.UserSummary userSummary = new Job.UserSummary();
        job.assignee = userSummary;
        userSummary.userId = UserManager.getCurrentUser().userId;
        userSummary.firstName = UserManager.getCurrentUser().firstName;
        userSummary.lastName = UserManager.getCurrentUser().lastName;
        userSummary.userName = UserManager.getCurrentUser().userName;
        job.dispatcher = userSummary;

        if (startTime != null)
        {
            job.scheduledStartTime = startTime.getMillis();
        }
        if (endTime != null)
        {
            job.estimatedEndTime = endTime.getMillis();
        }
        if (contact != null)
        {
            job.contacts = new ArrayList<>();
            job.contacts.add(contact);
        }

        // The job is stored before the upload is queued, so it exists locally even while the
        // upload waits or fails.
        DatabaseManager.getInstance().save(job);

        // The mapping records only the internal id here.
        JobMapping mapping = new JobMapping();
        mapping.setInternalJobId(job.jobId);
        DatabaseManager.getInstance().save(mapping);

        // The upload is queued before the open-job check below, so even when starting is blocked
        // the job is still created and sent.
        JobCreateCommTask task = new JobCreateCommTask(job.jobId, new JobCreateCommTask.JobSubmitData(job));
        CommunicationService.getInstance().enqueue(task);
        AppNavigator.getInstance().hideProgress();

        // Unless several running jobs are allowed, any job with a start time but no end time
        // blocks starting this one. The user is told and then only gets the calendar offer.
        if (!AppSettings.getInstance().getBoolean("allow.multiple.job.start", false)
            && DatabaseManager.getInstance().count(Job.class, "END_TIME=0 AND START_TIME>0") != 0)
        {
            FileLogger.error(TAG, "Open job is there can't start new job now.");
            AppNavigator.getInstance()
                .showAlertDialog(R.string.error, R.string.job_multiple_open_restriction_msg, R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            showAddToCalendarDialog(job);
                        }
                    });
            return;
        }

        // If start time is more than 30 mins from now, prompt user for adding to the calendar instead of starting a job now

        if (startTime != null && (startTime.getMillis() - System.currentTimeMillis() >= 30 * 60 * 1000))
        {
            // Show alert to add job to calendar if selected is more than 30 mins from now.
            showAddToCalendarDialog(job);
        }
        else
        {
            // show an alert if user wants to start the job now.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    DatabaseManager db = DatabaseManager.getInstance();

                    // The first status flagged as a start for the job's workflow is taken, and the
                    // same timestamp is used for the server action and the local record so both
                    // agree.
                    JobStatus jStat = (JobStatus) db
                        .query(JobStatus.class,
                            "WORKFLOW_ID='" + job.workflow.workflowId + "' AND IS_START=1")
                        .get(0);

                    long currentTime = System.currentTimeMillis();
                    JobActionExecuteCommTask jTask = new JobActionExecuteCommTask(job.jobId, jStat.statusId,
                        currentTime);
                    CommunicationService.getInstance().enqueue(jTask);

                    DatabaseManager dbConnection = DatabaseManager.getInstance();
                    // The job is read back by id from the database before its status and actual
                    // start time are set and saved.
                    Job recJob = (Job) dbConnection
                        .query(Job.class, "ID='" + job.jobId + "'")
                        .get(0);
                    recJob.updateStatus(jStat, currentTime);
                    recJob.actualStartTime = currentTime;
                    DatabaseManager.getInstance().save(recJob);
                    AppNavigator.getInstance().hideDialog();
                }
            };

            DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    showAddToCalendarDialog(job);
                }
            };
            AppNavigator.getInstance()
                .showConfirmDialog(R.string.confirm, R.string.job_create_start_now_msg, R.string.yes, listener,
                    R.string.no, negativeListener, false);
        }
    }

    @Override
    public String getTrackingName()
    {
        return "JobCreateFragment";
    }

    @Override
    public String getCategoryName()
    {
        return "Job";
    }

    @Override
    public void initViews()
    {

    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.job_create_title);
    }

    /**
     * Copies the place returned by the picker into a new start or end location and shows its
     * address; a cancelled pick leaves any earlier location as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_CODE_START_LOCATION:
                if (resultCode == Activity.RESULT_OK)
                {
                    LatLngPoint place = (LatLngPoint) data.getSerializableExtra("com.evvivan.placepicker.place");
                    startLocation = new Job.Location();
                    startLocation.address = place.getName();
                    startLocation.latitude = place.getLatitude();
                    startLocation.longitude = place.getLongitude();
                    startLocationText.setText(startLocation.address);
                }
                break;
            case REQ_CODE_END_LOCATION:
                if (resultCode == Activity.RESULT_OK)
                {
                    LatLngPoint place = (LatLngPoint) data.getSerializableExtra("com.evvivan.placepicker.place");
                    endLocation = new Job.Location();
                    endLocation.address = place.getName();
                    endLocation.latitude = place.getLatitude();
                    endLocation.longitude = place.getLongitude();
                    endLocationText.setText(endLocation.address);
                }
                break;
        }
    }

    /**
     * Sends each tappable view to its action. Location fields open the place picker, time fields
     * open the date then time pickers, and the contact field opens a contact list whose choice is
     * stored here.
     */
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.job_create_start_location)
        {
            try
            {
                Intent intent = new Intent(getContext(), PlacePickerActivity.class);
                startActivityForResult(intent, REQ_CODE_START_LOCATION);
            }
            catch (Exception e)
            {
                FileLogger.error(TAG, "Error while launching place picker", e);
            }
        }
        else if (id == R.id.job_create_end_location)
        {
            try
            {
                Intent intent = new Intent(getContext(), PlacePickerActivity.class);
                startActivityForResult(intent, REQ_CODE_END_LOCATION);
            }
            catch (Exception e)
            {
                FileLogger.error(TAG, "Error while launching place picker", e);
            }
        }
        else if (id == R.id.job_create_start_time)
        {
            showDatePicker(v.getContext(), true);
        }
        else if (id == R.id.job_create_end_time)
        {
            showDatePicker(v.getContext(), false);
        }
        else if (id == R.id.job_create_advanced_details)
        {
            AppNavigator.getInstance().clearFocus();
            // Expanding is always allowed, but collapsing happens only when the creation type
            // setting is 0; with 1 the details stay open.
            if (detailsContainer.getVisibility() == View.GONE)
            {
                advancedDetailsVisible = true;
                detailsContainer.setVisibility(View.VISIBLE);
                advancedDetailsToggle
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_arrow_up, 0);
            }
            else if (AppSettings.getInstance().getInt("type.job.creation.allowed", 0) == 0)
            {
                advancedDetailsVisible = false;
                detailsContainer.setVisibility(View.GONE);
                advancedDetailsToggle
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_arrow_down, 0);
            }
        }
        else if (id == R.id.job_create_btn)
        {
            submitJob();
        }
        else if (id == R.id.job_create_contact)
        {
            // The listener writes the chosen contact back into this fragment, which is shown again
            // when the user returns from the list.
            JobContactFragment f = new JobContactFragment();
            f.setSelectionListener(new JobContactFragment.OnContactSelectedListener()
            {
                @Override
                public void onContactSelected(JobContactRecord record)
                {
                    contact = record;
                    contactText.setText(record.getFullName());
                }
            });
            AppNavigator.getInstance().navigateTo(f);
        }
    }

    /**
     * Inflates the form and wires clicks. It restores saved state, defaults the start time to now,
     * shows stored values, and sets the details section by the creation type setting.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_job_create, container, false);
        // Reset so onResume loads workflows into the spinner of this new view.
        workflowAdapter = null;
        emptyDataLayout = root.findViewById(R.id.job_create_no_data_view);
        emptyDataLayout.setup(R.drawable.jobs_ic_no_data,
            BaseApplication.getAppContext().getString(R.string.job_create_workflow_missing));
        mainContainer = root.findViewById(R.id.job_create_main_container);
        workflowSpinner = root.findViewById(R.id.job_create_workflow_spinner);
        jobNumberInput = root.findViewById(R.id.job_create_number);
        descriptionInput = root.findViewById(R.id.job_create_description);
        startLocationText = root.findViewById(R.id.job_create_start_location);
        startTimeText = root.findViewById(R.id.job_create_start_time);
        endLocationText = root.findViewById(R.id.job_create_end_location);
        endTimeText = root.findViewById(R.id.job_create_end_time);
        contactLabel = root.findViewById(R.id.job_create_contact_label);
        contactText = root.findViewById(R.id.job_create_contact);
        advancedDetailsToggle = root.findViewById(R.id.job_create_advanced_details);
        detailsContainer = root.findViewById(R.id.job_create_details_container);
        View detailEndJobContainer = root.findViewById(R.id.job_create_end_field_container);

        advancedDetailsToggle.setOnClickListener(this);
        startLocationText.setOnClickListener(this);
        startTimeText.setOnClickListener(this);
        endLocationText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        contactText.setOnClickListener(this);

        root.findViewById(R.id.job_create_btn).setOnClickListener(this);

        // Creation type 1 forces the details open; saved state restored below can still change the
        // flag.
        if (AppSettings.getInstance().getInt("type.job.creation.allowed", 0) == 1)
        {
            advancedDetailsVisible = true;
        }


        // The end-of-job fields appear only when that setting is on.
        if (AppSettings.getInstance().getBoolean("job.end.details.option", false))
        {
            detailEndJobContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            detailEndJobContainer.setVisibility(View.GONE);
        }

        // Each field is restored only when it was saved; a missing time reads as 0 and is skipped,
        // so the field stays null.
        if (savedInstanceState != null)
        {
            jobNumberInput.setText(savedInstanceState.getString(BUNDLE_KEY_JOB_NUMBER));
            descriptionInput.setText(savedInstanceState.getString(BUNDLE_KEY_JOB_DESCRIPTION));
            if (savedInstanceState.getLong(BUNDLE_KEY_START_TIME, 0) > 0)
            {
                startTime = new DateTime(savedInstanceState.getLong(BUNDLE_KEY_START_TIME));
            }
            if (savedInstanceState.getLong(BUNDLE_KEY_END_TIME, 0) > 0)
            {
                endTime = new DateTime(savedInstanceState.getLong(BUNDLE_KEY_END_TIME));
            }
            startLocation = (Job.Location) savedInstanceState.getSerializable(BUNDLE_KEY_START_LOCATION);
            endLocation = (Job.Location) savedInstanceState.getSerializable(BUNDLE_KEY_END_LOCATION);


            // Only the contact id was saved, so the record is fetched again; if it is no longer in
            // the database, no contact is set.
            if (!Utils.isBlankString(savedInstanceState.getString(BUNDLE_KEY_CONTACT)))
            {
                DatabaseManager dbConnection = DatabaseManager.getInstance();
                ArrayList<JobContactRecord> records = dbConnection
                    .query(JobContactRecord.class,
                        "ID='" + savedInstanceState.getString(BUNDLE_KEY_CONTACT) + "'");
                if (records != null && !records.isEmpty())
                {
                    contact = records.get(0);
                }
            }

            advancedDetailsVisible = savedInstanceState.getBoolean(BUNDLE_KEY_ADVANCED_DETAILS);
        }

        // The start field is never left empty, so the date and time pickers and submitJob receive
        // a start value unless it is cleared elsewhere.
        if (startTime == null)
        {
            startTime = org.joda.time.DateTime.now();
        }
        startTimeText.setText(Utils.formatDateAndTime(startTime, true, " "));
        if (endTime != null)
        {
            endTimeText.setText(Utils.formatDateAndTime(endTime, true, " "));
        }

        if (startLocation != null)
        {
            startLocationText.setText(startLocation.address);
        }
        if (endLocation != null)
        {
            endLocationText.setText(endLocation.address);
        }
        if (contact != null)
        {
            contactText.setText(contact.getFullName());
        }

        // With type 0 the section follows the saved or default flag and the arrow shows whether it
        // can collapse; otherwise it is shown and the arrow removed, since it cannot be toggled.
        if (AppSettings.getInstance().getInt("type.job.creation.allowed", 0) == 0)
        {
            if (advancedDetailsVisible)
            {
                detailsContainer.setVisibility(View.VISIBLE);
                advancedDetailsToggle
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_arrow_up, 0);
            }
            else
            {
                advancedDetailsToggle
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.calendar_arrow_down, 0);
            }
        }
        else
        {
            detailsContainer.setVisibility(View.VISIBLE);
            advancedDetailsToggle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        return root;
    }

    /**
     * Dismisses any date or time picker still showing, so its listener does not write into views
     * that no longer exist.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (datePickerDialog != null && datePickerDialog.isShowing())
        {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }

        if (timePickerDialog != null && timePickerDialog.isShowing())
        {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    /**
     * Loads workflows only while no adapter is set, and shows the contact field when contacts may
     * be created or viewed or any non-deleted contact is stored.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (workflowAdapter == null)
        {
            loadWorkflows();
        }

        if (AppSettings.getInstance().getBoolean("JOB_CONTACT_CREATE", false)
            || AppSettings.getInstance().getBoolean("JOB_CONTACT_VIEW", false)
            || DatabaseManager.getInstance()
            .count(JobContactRecord.class, "DELETED=0") > 0)
        {
            contactLabel.setVisibility(View.VISIBLE);
            contactText.setVisibility(View.VISIBLE);
        }
        else
        {
            contactLabel.setVisibility(View.GONE);
            contactText.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the form for recreation. Times are stored as epoch milliseconds and skipped when
     * unset, so onCreateView reads their absence as 0 and leaves them null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(BUNDLE_KEY_JOB_NUMBER, jobNumberInput.getText().toString());
        outState.putString(BUNDLE_KEY_JOB_DESCRIPTION, descriptionInput.getText().toString());
        if (startTime != null)
        {
            outState.putLong(BUNDLE_KEY_START_TIME, startTime.getMillis());
        }
        if (endTime != null)
        {
            outState.putLong(BUNDLE_KEY_END_TIME, endTime.getMillis());
        }
        if (startLocation != null)
        {
            outState.putSerializable(BUNDLE_KEY_START_LOCATION, startLocation);
        }
        if (endLocation != null)
        {
            outState.putSerializable(BUNDLE_KEY_END_LOCATION, endLocation);
        }
        if (contact != null)
        {
            // Only the contact id is stored; onCreateView uses it to load the full record from the
            // database.
            outState.putSerializable(BUNDLE_KEY_CONTACT, contact.contactId);
        }
        outState.putBoolean(BUNDLE_KEY_ADVANCED_DETAILS, advancedDetailsVisible);
    }

}
