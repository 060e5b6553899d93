/*
 * Builds and sends one cloud video request for a single vehicle: a start date and time, a clip
 * length and a camera view. onCreate seeds the shared fields (requestDate, startTime,
 * durationSeconds, requestName) from the arguments or from defaults, and starts an asynchronous
 * default-name lookup. The Continue button then moves through fixed stages: flipper child 0 is the
 * editable form, confirmRequest validates it and shows the summary in child 1, submitRequest
 * queues the network task, and a reply reporting success shows the success container, which can be
 * swapped for the workflow container. When the arguments carry a name, the form is skipped and the
 * summary opens straight away.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.RequestedVideosCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.VehicleVideoCountCommTask;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SCRequestListFragment;
import com.evvivan.smartfleet.ui.widget.DurationPicker;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * One instance listens for clicks, the keyboard Done action and name text changes, so one set of
 * fields holds the whole request.
 */
public class CloudRequestDetailsFragment extends FleetBaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher
{
    private EditText nameView;
    private TextView continueView;
    private TextView dateView;
    private TextView fromHourView;
    private TextView fromMinuteView;
    private TextView durationMinutesView;
    private TextView durationSecondsView;
    private RadioGroup typeGroup;

    private TextView fromDateSelectedView;
    private TextView toDateSelectedView;
    private TextView fromTimeSelectedView;
    private TextView toTimeSelectedView;
    private TextView videoTypeSelectedView;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private BottomSheetDialog durationSheet;

    /**
     * Upper limit for the duration picker's minute column and for its apply check, read from
     * settings with a default of 3.
     */
    private int maxDurationMinutes;
    private String requestName;
    private CamVehicleAutoCompleteAdapter.VehicleSearchResult vehicle;
    /**
     * requestDate is always midnight of the chosen day; startTime is the exact moment the clip
     * starts.
     */
    private DateTime requestDate, startTime;
    private int durationSeconds;
    /**
     * 0 means both views, 1 road and 2 driver; confirmRequest sets it from the radio buttons and
     * showModifyForm maps it back.
     */
    private int requestType;

    private VehicleVideoCountCommTask nameTask;
    /**
     * Once true, fetchRequestName and its reply leave the name alone; every programmatic setText
     * detaches the watcher so only user typing sets this.
     */
    private boolean nameEdited;
    private View mainContainer;
    private View successContainer;
    private View workflowContainer;
    private ViewFlipper flipper;

    /**
     * True only when the arguments carried a non-empty name; confirmRequest then skips reading the
     * form labels, and it is cleared after the first confirm.
     */
    private boolean fromArguments = false;

    @Override
    public void initViews(){}

    @Override
    public String getScreenTag()
    {
        return "CloudRequestDetailsFragment";
    }

    @Override
    public String getModuleName()
    {
        return "SafetyCam";
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable)
    {
        // user is manually setting the name
        nameEdited = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With the default of 3 minutes, the default duration below becomes 180 seconds.
        maxDurationMinutes = AppSettings.getInstance().getInt("maximum.requested.video.duration", 3);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            vehicle = (CamVehicleAutoCompleteAdapter.VehicleSearchResult) arguments.getSerializable("CLOUD_REQUEST_VEHICLE");
            durationSeconds = arguments.getInt("CLOUD_REQUEST_DURATION", maxDurationMinutes *60);

            // The default start is now minus the duration just read, so the default clip ends at
            // the current moment.
            long timeInMillis = arguments.getLong("CLOUD_REQUEST_START_TIME", DateTime.now().minusSeconds(durationSeconds).getMillis());
            startTime = new DateTime(timeInMillis);

            // The day is taken from the start time so the date label and the name lookup match it.
            requestDate = new DateTime(startTime).withTimeAtStartOfDay();
            requestName = arguments.getString("CLOUD_REQUEST_NAME","");
            if(!AppUtils.isEmpty(requestName))
            {
                fromArguments = true;
            }
        }
        else
        {
            // Without arguments the duration is a fixed 300 seconds, not derived from
            // maxDurationMinutes.
            requestDate = DateTime.now().withTimeAtStartOfDay();
            durationSeconds = 300;
            startTime = DateTime.now().minusSeconds(durationSeconds);
        }

        // A name that was supplied counts as user-edited, so later date changes won't replace it.
        if(AppUtils.isEmpty(requestName))
        {
            fetchRequestName();
        }
        else
        {
            nameEdited = true;
        }
    }

    /**
     * Builds a default name from the date, the vehicle name and a count returned by the server;
     * called from onCreate and again after each date pick.
     */
    public void fetchRequestName()
    {
        if(nameEdited)
        {
            // user is manually setting the name
            return;
        }

        // Offline, nothing is fetched and the name field keeps whatever it holds.
        if(!NetworkUtils.isNetworkAvailable())
        {
            return;
        }

        // The task gets the vehicle id and the start-of-day millis of requestDate.
        nameTask = new VehicleVideoCountCommTask(vehicle.vehicleId, requestDate.getMillis(), new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(getActivity() == null || isDetached())
                {
                    // activity is destroyed
                    return;
                }

                // Only result code 1 is handled; any other reply leaves the name unchanged.
                switch(msg.what)
                {
                    case 1:
                        int videoCount = nameTask.getVideoCount();
                        // Checked again because the user may have typed while the request was in
                        // flight.
                        if(!nameEdited) // may become true by now
                        {
                            // The date part is day, three-letter month and four-digit year in US
                            // locale: 9 characters, plus the underscore.
                            String finalName = requestDate.toString("ddMMMyyyy", Locale.US) + "_" + vehicle.vehicleName;
                            String addendum = "_Request:" + videoCount;

                            // Keeps the name at 60 characters: with a 60-character vehicle name
                            // and addendum "_Request:12" (11 chars), 70+11 > 60, so 46 chars are
                            // kept plus "...", giving 49+11 = 60. The sum being over 60 guarantees
                            // the substring end is in range.
                            if(finalName.length() + addendum.length() > 60)
                            {
                                finalName = finalName.substring(0,57 - addendum.length()) + "...";
                            }
                            finalName += addendum;

                            // Detached so this programmatic setText does not fire afterTextChanged
                            // and mark the name as user-edited.
                            nameView.removeTextChangedListener(CloudRequestDetailsFragment.this);
                            requestName = finalName;
                            nameView.setText(requestName);
                            nameView.addTextChangedListener(CloudRequestDetailsFragment.this);
                        }
                        break;
                }
            }
        });

        CommunicationService.getInstance().addTask(nameTask);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_sc_cloud_details, container, false);

        mainContainer = view.findViewById(R.id.sc_request_main_container);
        successContainer = view.findViewById(R.id.sc_request_success_container);
        workflowContainer = view.findViewById(R.id.sc_request_view_workflow_container);
        nameView = (EditText) view.findViewById(R.id.sc_request_name_view);
        flipper = (ViewFlipper) view.findViewById(R.id.sc_cloud_request_flipper);
        dateView = (TextView) view.findViewById(R.id.sc_cloud_request_date);
        View fromTimeView = view.findViewById(R.id.sc_cloud_request_from_time);
        fromHourView = (TextView) view.findViewById(R.id.sc_cloud_request_from_hh);
        fromMinuteView = (TextView) view.findViewById(R.id.sc_cloud_request_from_mm);
        View durationView = view.findViewById(R.id.sc_cloud_request_duration_view);
        durationMinutesView = (TextView) view.findViewById(R.id.sc_cloud_request_duration_minutes);
        durationSecondsView = (TextView) view.findViewById(R.id.sc_cloud_request_duration_seconds);
        typeGroup = (RadioGroup) view.findViewById(R.id.sc_cloud_request_type_group);
        continueView = (TextView) view.findViewById(R.id.sc_request_continue);

        fromDateSelectedView = (TextView) view.findViewById(R.id.sc_cloud_from_date_selected);
        toDateSelectedView = (TextView) view.findViewById(R.id.sc_cloud_to_date_selected);
        fromTimeSelectedView = (TextView) view.findViewById(R.id.sc_cloud_from_time_selected);
        toTimeSelectedView = (TextView) view.findViewById(R.id.sc_cloud_to_time_selected);
        videoTypeSelectedView = (TextView) view.findViewById(R.id.sc_cloud_video_type_selected);

        TextView nextStepsLabel = (TextView) view.findViewById(R.id.sc_request_next_steps_view_label);

        ((TextView) view.findViewById(R.id.sc_request_vehicle_name)).setText(vehicle.vehicleName);
        ((TextView)view.findViewById(R.id.sc_request_cam_serial)).setText("#" + vehicle.serialNum);

        // Set before the text watcher is added below, so this does not mark the name as edited.
        nameView.setText(requestName);
        // A request passed in with a name jumps straight to the summary; fromArguments is cleared
        // so a later modify and continue read the form labels.
        if(fromArguments)
        {
            confirmRequest();
            fromArguments = false;
        }
        else
        {
            showModifyForm();
        }

        // The whole next-steps label is underlined so it reads as a link.
        SpannableString content = new SpannableString(BaseApplication.getAppContext().getString(R.string.
                sc_cloud_request_success_next_step_view));
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nextStepsLabel.setText(content);
        View modifyLabel = view.findViewById(R.id.sc_cloud_modify_request);
        modifyLabel.setOnClickListener(this);
        nameView.setOnEditorActionListener(this);
        nameView.addTextChangedListener(this);
        fromTimeView.setOnClickListener(this);
        durationView.setOnClickListener(this);
        dateView.setOnClickListener(this);
        continueView.setOnClickListener(this);
        nextStepsLabel.setOnClickListener(this);

        return view;
    }

    /**
     * Shows the editable form (flipper child 0) filled from the current fields, restoring defaults
     * for any that are missing, for example a zero duration becomes 300 seconds.
     */
    private void showModifyForm()
    {
        mainContainer.setVisibility(View.VISIBLE);
        successContainer.setVisibility(View.GONE);
        workflowContainer.setVisibility(View.GONE);

        if(requestDate == null)
        {
            requestDate = DateTime.now().withTimeAtStartOfDay();
        }
        if(durationSeconds == 0)
        {
            durationSeconds = 300;
        }

        if(startTime == null)
        {
            startTime = DateTime.now().minusSeconds(durationSeconds);
        }

        dateView.setText(AppUtils.formatDate(requestDate, false, null));
        fromHourView.setText(startTime.toString("HH", Locale.US));
        fromMinuteView.setText(startTime.toString("mm", Locale.US));
        // Splits the duration for the labels, e.g. 185 seconds shows "03" and "05".
        durationMinutesView.setText(String.format(Locale.US, "%02d", durationSeconds / 60));
        durationSecondsView.setText(String.format(Locale.US, "%02d",
                durationSeconds % 60));

        switch(requestType)
        {
            case 2:
                typeGroup.check(R.id.sc_cloud_request_type_driver);
                break;
            case 1:
                typeGroup.check(R.id.sc_cloud_request_type_road);
                break;
            default:
                typeGroup.check(R.id.sc_cloud_request_type_both);
        }

        // Refilled with the watcher detached so restoring the name does not count as a user edit.
        if(!AppUtils.isEmpty(requestName))
        {
            nameView.removeTextChangedListener(this);
            nameView.setText(requestName);
            nameView.addTextChangedListener(this);
        }

        continueView.setVisibility(View.VISIBLE);
        continueView.setText(R.string.Continue);

        flipper.setDisplayedChild(0);
    }

    /**
     * The Continue button follows the stage: child 0 confirms, child 1 with neither result panel
     * visible submits, and any later state leaves the screen.
     */
    @Override
    public void onClick(View v)
    {
        AppNavigator.getInstance().hideKeyboard();
        if(v.getId() == R.id.sc_request_continue)
        {
            if(flipper.getDisplayedChild() == 0)
            {
                confirmRequest();
            }
            else if(flipper.getDisplayedChild() == 1 && successContainer.getVisibility() == View.GONE &&
                    workflowContainer.getVisibility() == View.GONE)
            {
                submitRequest();
            }
            else
            {
                // If popping back to the request list reports false, a plain goBack is used
                // instead.
                if(!AppNavigator.getInstance().popBackStackTo(SCRequestListFragment.class.getName()))
                {
                    AppNavigator.getInstance().goBack();
                }
            }
        }
        else if(v.getId() == R.id.sc_cloud_request_date)
        {
            // Any earlier dialog is dismissed first so at most one date picker is held and shown.
            if (datePickerDialog != null)
            {
                datePickerDialog.dismiss();
                datePickerDialog = null;
            }
            DateTime today = DateTime.now();
            DatePickerDialog.OnDateSetListener selectDateListener = new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                {
                    // DatePicker months are 0-based and Joda months 1-based, hence the +1; a new
                    // date also refreshes the default name unless the user edited it.
                    requestDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0, 0);
                    fetchRequestName();
                    dateView.setText(AppUtils.formatDate(requestDate, false, null));
                }
            };

            // The picker always opens on today, not on the current requestDate; the -1 converts to
            // the picker's 0-based month.
            datePickerDialog = new DatePickerDialog(AppNavigator.getInstance().getCurrentActivity(), selectDateListener, today.getYear(), today.monthOfYear().get() - 1,
                    today.getDayOfMonth());

            // Selectable dates run from midnight three months ago up to now.
            DateTime minDateInMillis = today.minusMonths(3).withTimeAtStartOfDay();
            datePickerDialog.getDatePicker().setMinDate(minDateInMillis.getMillis());
            datePickerDialog.getDatePicker().setMaxDate(DateTime.now().getMillis());

            datePickerDialog.show();
        }
        else if(v.getId() == R.id.sc_cloud_modify_request)
        {
            showModifyForm();
        }
        else if(v.getId() == R.id.sc_cloud_request_from_time)
        {
            showTimePicker();
        }
        else if(v.getId() == R.id.sc_cloud_request_duration_view)
        {
            showDurationPicker(v.getContext());
        }
        else if(v.getId() == R.id.sc_request_next_steps_view_label)
        {
            // The next-steps link swaps the success panel for the workflow panel;
            // onReturnedToForeground swaps them back.
            successContainer.setVisibility(View.GONE);
            workflowContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a fresh bottom sheet each time, with a minutes column from 0 to maxDurationMinutes
     * and a seconds column from 0 to 59, both preset from the current duration.
     */
    private void showDurationPicker(Context context)
    {
        durationSheet = new BottomSheetDialog(context);
        DurationPicker durationPicker = new DurationPicker.DurationPickerBuilder(context)
                .setFirstColumn(new DurationPicker.PickerColumn(R.string.min,
                        0, maxDurationMinutes, durationSeconds/60)).setSecondColumn(new DurationPicker.PickerColumn(R.string.sec,
                        0, 59, durationSeconds%60)).build();

        durationPicker.setApplyDurationListener((minutes, seconds, thirdValue) ->
        {
            durationSheet.dismiss();
            // Rejects totals above the limit, e.g. with a 3-minute limit, 3 min 30 s = 210 > 180
            // is refused and the labels and field stay as they were, while 3:00 is accepted.
            if(minutes * 60 + seconds > (long) maxDurationMinutes * 60)
            {
                AppNavigator.getInstance().showAlertMessage(BaseApplication.getAppContext().getString(R.string.error),
                        String.format(BaseApplication.getAppContext().getString(R.string.sc_cloud_time_duration_maximum_error),
                                maxDurationMinutes));
                return;
            }

            durationMinutesView.setText(String.format(Locale.US, "%02d", minutes));
            durationSecondsView.setText(String.format(Locale.US, "%02d", seconds));

            // The labels and the field are updated together because confirmRequest re-derives
            // durationSeconds from the labels.
            durationSeconds = minutes*60 + seconds;
        });

        durationSheet.setContentView(durationPicker,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The sheet cannot be dragged away; it is closed by applying a value or by touching
        // outside it.
        BottomSheetBehavior.from((View) durationPicker.getParent()).setDraggable(false);
        durationSheet.setCancelable(false);
        durationSheet.setCanceledOnTouchOutside(true);
        durationSheet.show();
    }

    /**
     * Only updates the hour and minute labels; startTime is rebuilt from them in confirmRequest.
     * The dialog opens at the current time in 24-hour mode.
     */
    private void showTimePicker()
    {
        TimePickerDialog.OnTimeSetListener selectTimeListener = new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                fromHourView.setText(String.format(Locale.US, "%02d", hourOfDay));
                fromMinuteView.setText(String.format(Locale.US, "%02d", minute));
            }
        };

        DateTime currentTime = DateTime.now();

        timePickerDialog = new TimePickerDialog(getContext(), selectTimeListener, currentTime.getHourOfDay(), currentTime.getMinuteOfHour(), true);
        timePickerDialog.show();
    }

    /**
     * Validates the form and fills the summary view. When fromArguments is set, the label checks
     * and parsing are skipped and the supplied startTime and durationSeconds are used as they are.
     */
    private void confirmRequest()
    {
        if(!fromArguments && (fromHourView.getText() == null || AppUtils.isEmpty(fromHourView.getText().toString())))
        {
            fromHourView.requestFocus();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_time_hour_empty);
            return;
        }
        else if(!fromArguments && (fromMinuteView.getText() == null || AppUtils.isEmpty(fromMinuteView.getText().toString())))
        {
            fromMinuteView.requestFocus();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_time_minute_error);
            return;
        }
        else if(!fromArguments && (durationMinutesView.getText() == null || AppUtils.isEmpty(durationMinutesView.getText().toString())))
        {
            durationMinutesView.requestFocus();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_time_duration_minute_error);
            return;
        }
        else if(!fromArguments && (durationSecondsView.getText() == null || AppUtils.isEmpty(durationSecondsView.getText().toString())))
        {
            durationSecondsView.requestFocus();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_time_duration_seconds_error);
            return;
        }

        if(!fromArguments)
        {
            // Combines the chosen day with the typed hour and minute, zeroing seconds and millis.
            startTime = new DateTime(requestDate)
                .withHourOfDay(Integer.parseInt(fromHourView.getText().toString()))
                .withMinuteOfHour(Integer.parseInt(fromMinuteView.getText().toString()))
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);

            // e.g. labels "02" and "30" give 150 seconds.
            durationSeconds = 60*Integer.parseInt(durationMinutesView.getText().toString()) +
                    Integer.parseInt(durationSecondsView.getText().toString());
        }

        // The allowed range here is 10 to 3600 seconds, set apart from the picker's
        // maxDurationMinutes limit.
        if(durationSeconds < 10)
        {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_time_duration_minimum_error);
            return;
        }

        if(durationSeconds > 3600)
        {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_request_time_error);
            return;
        }

        // The whole clip must end by now, e.g. a start 10 seconds ago with a 60-second duration
        // ends 50 seconds in the future and is refused.
        if(startTime.isAfter(DateTime.now()) || startTime.plusSeconds(durationSeconds).isAfter(DateTime.now()))
        {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_request_future_time_error);
            return;
        }

        if(nameView.getText() == null || AppUtils.isEmpty(nameView.getText().toString()))
        {
            nameView.requestFocus();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_request_empty_name);
            return;
        }

        // From and to dates can differ when the clip crosses midnight, e.g. a 23:59 start with 120
        // seconds ends the next day.
        fromDateSelectedView.setText(AppUtils.formatDate(startTime, false, null));
        toDateSelectedView.setText(AppUtils.formatDate(startTime.plusSeconds(durationSeconds), false, null));

        fromTimeSelectedView.setText(AppUtils.formatTime(startTime));
        toTimeSelectedView.setText(AppUtils.formatTime(startTime.plusSeconds(durationSeconds)));

        // Kept so showModifyForm can restore the name after a modify.
        requestName = nameView.getText().toString();

        // Any other checked id, including none, maps to 0, both views.
        if(typeGroup.getCheckedRadioButtonId() == R.id.sc_cloud_request_type_road)
        {
            requestType = 1;
        }
        else if(typeGroup.getCheckedRadioButtonId() == R.id.sc_cloud_request_type_driver)
        {
            requestType = 2;
        }
        else
        {
            requestType = 0;
        }

        switch(requestType)
        {
            case 2:
                videoTypeSelectedView.setText(R.string.safetycam_driver_view);
                break;
            case 1:
                videoTypeSelectedView.setText(R.string.safetycam_road_view);
                break;
            default:
                videoTypeSelectedView.setText(R.string.sc_request_video_type_both);
                break;
        }

        // Moves to the summary; the Continue button now reads as the request button, and onClick
        // submits from this child.
        flipper.setDisplayedChild(1);

        continueView.setVisibility(View.VISIBLE);
        continueView.setText(R.string.sc_btn_request_video);
    }

    /**
     * Checks the name and the network, shows a progress dialog and queues the request with the
     * vehicle, start, end, name and type.
     */
    private void submitRequest()
    {
        if(nameView.getText() == null || AppUtils.isEmpty(nameView.getText().toString()))
        {
            nameView.requestFocus();
            AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_cloud_request_empty_name);
            return;
        }

        if(!NetworkUtils.isNetworkAvailable())
        {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.no_network_msg);
            return;
        }

        AppNavigator.getInstance().showProgressDialog(R.string.sc_cloud_request_submit_progress);
        // The end time is the start plus the duration; the name is read from the field, not from
        // requestName.
        CommunicationService.getInstance().addTask(new RequestedVideosCommTask(vehicle, startTime, startTime.plusSeconds(durationSeconds),
                nameView.getText().toString(), requestType, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(getActivity() == null)
                {
                    // activity is destroyed
                    return;
                }

                AppNavigator.getInstance().dismissProgressDialog();

                // Code 1 shows the success panel and relabels Continue as Done, so the next click
                // takes the leave branch in onClick; code 0 shows the server's message or a
                // generic one.
                switch(msg.what)
                {
                    case 1:
                        mainContainer.setVisibility(View.GONE);
                        successContainer.setVisibility(View.VISIBLE);
                        continueView.setText(R.string.done);
                        break;
                    case 0:
                        String msgToShow = AppUtils.getErrorMessage(msg);
                        if(AppUtils.isEmpty(msgToShow))
                        {
                            msgToShow = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
                        }

                        AppNavigator.getInstance().showAlertMessage(BaseApplication.getAppContext().getString(R.string.error), msgToShow);
                        break;
                }
            }
        }));
    }

    /**
     * Dismisses any open dialogs with the view and nulls them so no stale dialog is dismissed or
     * reused later.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(datePickerDialog != null)
        {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        if(timePickerDialog != null)
        {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
        if(durationSheet != null)
        {
            durationSheet.dismiss();
            durationSheet = null;
        }
    }

    /**
     * The Done key only hides the keyboard and consumes the event; other actions fall through to
     * default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_DONE)
        {
            AppNavigator.getInstance().hideKeyboard();
            return true;
        }
        return false;
    }

    /**
     * Full screen while the summary is shown before success, or while the workflow panel is
     * visible.
     */
    @Override
    public boolean isFullScreen()
    {
        return (flipper.getDisplayedChild() == 1 && successContainer.getVisibility() == View.GONE)
                || workflowContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.sc_request_video_card_title);
    }

    /**
     * Returning steps back one stage: workflow goes back to success, the summary goes back to the
     * form, and otherwise the base behaviour applies.
     */
    @Override
    public void onReturnedToForeground()
    {
        if(workflowContainer.getVisibility() == View.VISIBLE)
        {
            successContainer.setVisibility(View.VISIBLE);
            workflowContainer.setVisibility(View.GONE);
        }
        else if (flipper.getDisplayedChild() == 1 && successContainer.getVisibility() == View.GONE)
        {
            // back to the editable form
            showModifyForm();
        }
        else
        {
            super.onReturnedToForeground();
        }
    }
}
