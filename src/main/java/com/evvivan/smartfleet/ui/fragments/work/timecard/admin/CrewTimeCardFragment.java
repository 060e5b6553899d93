/*
 * Shows one crew member's time card to a supervisor and lets the supervisor record that member's
 * next shift or break event. onCreate reads the member from the TARGET_USER argument, and
 * onCreateView binds the views and starts one GET of the shift history, with this fragment as the
 * callback. onResponse sorts the history newest first, and initViews then draws it on the UI
 * thread: updateTimers walks the history to work out the timers and the latest status, and
 * updateActionButtons offers only the next allowed event. An action opens a comment dialog that
 * enqueues a SupervisorTimeCardCommTask. On success the member is reloaded from the local database
 * and the new event is put at the head of the history. onClass checks the feature settings again
 * whenever a sync task reports in.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import adapters.TimecardHistoryAdapter;
import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.timecard.SupervisorTimeCardCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AuthJsonRequest;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.dbobjects.TimecardHistory;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.SystemClockChronometer;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.TimecardUtils;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Used in the supervisor's timecard to show the details of another user, passed as TARGET_USER
 */
public class CrewTimeCardFragment extends FleetBaseFragment implements VolleyCallback, View.OnClickListener, ClassCallback {

    // Data required to display the fragment contents
    private TimeCardUser targetUser;

    private View timesheetView; // Holds the timesheet summary
    private View actionView; // Holds the action buttons for the user
    private View activityLogView; // Holds the activity log
    private TextView supervisorStatusText;

    // Timesheet summary object
    private SystemClockChronometer runningTimeChronometer;
    private View breakTimeContainer;
    private SystemClockChronometer breakTimeChronometer;

    // Action buttons
    private LinearLayout actionOneLayout;
    private LinearLayout actionTwoLayout;
    private LinearLayout actionThreeLayout;

    private TextView actionOneText;
    private ImageView actionOneImage;
    private TextView actionTwoText;
    private ImageView actionTwoImage;
    private TextView actionThreeText;
    private ImageView actionThreeImage;

    // activity log
    private TimecardHistoryAdapter historyAdapter;
    /**
     * Raw list of TimecardHistory, null until the first fetch succeeds and kept sorted newest
     * first, so index 0 is the latest event and the last index is the oldest.
     */
    private ArrayList shiftHistory;
    /**
     * Set when a fetch starts and cleared in onResponse and onError; it stops onCreateView from
     * starting a second fetch, and initViews draws nothing while it is true.
     */
    private boolean historyLoading; // Whether we are already loading history or not

    // submission dialog
    private AppDialog submitDialog;

    // Allow the disable feature dialog to be shown only once
    private boolean featureDisabledShown = false;

    /**
     * Always reports back through the callback, either onResponse with an ArrayList of
     * TimecardHistory or onError with a VolleyError holding a message the user can read. Without a
     * network it fails at once and never sets historyLoading.
     */
    private void fetchShiftHistory(
            final String userId, final VolleyCallback callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(new VolleyError(BaseApplication.getAppContext().getString(R.string.no_network_msg)));
            return;
        }

        // Set before the request is queued, so a view recreated while the request is pending does
        // not fetch again; this fragment's onResponse and onError clear it.
        historyLoading = true;

        // The user id is URL-encoded, so characters such as spaces or ampersands cannot break the
        // query string.
        String url = CommunicationService.getInstance().getFleetWsUrl() + "make_it_faster/afm/timecard/shift-history/?userId=" + Uri.encode(userId);

        // Volley's method code 0 is GET.
        AuthJsonRequest request = new AuthJsonRequest(
                0, // GET
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(
                            String response) {
                        FileLogger.debug(CrewTimeCardFragment.class.getSimpleName(), "Response Received : " + response);
                        try {
                            // A blank body counts as an empty history, not an error, and the
                            // screen shows an off-shift member with no events.
                            if (Utils.isBlankString(response)) {
                                callback.onResponse(new ArrayList<TimecardHistory>());
                                return;
                            }

                            // Malformed JSON, or JSON that is not an object, throws here and is
                            // reported by the catch below as the generic history error.
                            JsonObject json = JsonParser.parseString(response).getAsJsonObject();

                            // The shiftHistory key must be present, not null and an array; for
                            // example {"shiftHistory":{}} is rejected here instead of failing
                            // inside Gson.
                            if (json == null || !json.has("shiftHistory") || json.get("shiftHistory").isJsonNull() || !json.get(
                                    "shiftHistory").isJsonArray()) {
                                FileLogger.error(
                                        CrewTimeCardFragment.class.getSimpleName(),
                                        "Json seems to be incomplete.");
                                callback.onError(new VolleyError(BaseApplication.getAppContext().getString(
                                        R.string.timecard_supervisor_history_error)));
                                return;
                            }
                            // The TypeToken keeps the generic element type, so Gson builds
                            // TimecardHistory objects and not plain maps.
                            Type listType = new TypeToken<ArrayList<TimecardHistory>>() {
                            }.getType();
                            Gson gson = new Gson();
                            ArrayList shifts = gson.fromJson(json.get("shiftHistory").getAsJsonArray(), listType);

                            callback.onResponse(shifts);
                        } catch (Exception ex) {
                            FileLogger.error(
                                    CrewTimeCardFragment.class.getSimpleName(),
                                    "Error parsing response",
                                    ex);
                            callback.onError(
                                    new VolleyError(
                                            BaseApplication.getAppContext()
                                                    .getString(R.string.timecard_supervisor_history_error),
                                            ex));
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(
                            VolleyError error) {
                        FileLogger.error(
                                CrewTimeCardFragment.class.getSimpleName(),
                                "Error in response.",
                                error);
                        // The callback always gets the same generic history message, and the
                        // original Volley error goes only to the log and analytics.
                        callback.onError(
                                new VolleyError(
                                        BaseApplication.getAppContext().getString(R.string.timecard_supervisor_history_error)));
                        AnalyticsUtils.getInstance().logNetworkError(url, error);
                    }
                });
        Utils.getRequestQueue().add(request);
    }

    private boolean isTimeCardEnabled() {
        // All three settings must be true for the feature to be on, and a missing setting counts
        // as false.
        return SettingsCache.getInstance().getBoolean("WORK", false) && SettingsCache.getInstance()
                .getBoolean("TIME_CARD", false) && SettingsCache.getInstance()
                .getBoolean("TIME_CARD_CREATE", false);
    }

    /**
     * Sets the tag of each visible action layout to the event type that onClick will submit. For
     * example, latestEventType 2 (on break) shows only action one, tagged 3 for break end.
     * updateTimers must run first, because it can change latestEventType.
     */
    private void updateActionButtons() {
        // Event types: 1 shift start, 2 break start, 3 break end, 4 shift end
        int status = targetUser.latestEventType;
        // Any unknown event type is treated as off shift, so the member is offered only shift
        // start.
        if (!TimecardUtils.isValidEventType(status)) {
            status = 4;
        }

        switch (status) {
        case 4:
            // Off shift: only the shift start action
            actionTwoLayout.setVisibility(View.GONE);
            actionThreeLayout.setVisibility(View.GONE);
            actionOneLayout.setVisibility(View.VISIBLE);

            actionOneLayout.setTag(1);

            actionOneText.setText(R.string.timecard_action_shift_start);
            actionOneImage.setImageResource(R.drawable.timesheet_ic_shift_start);
            break;
        case 2:
            // On break: only the break end action
            actionTwoLayout.setVisibility(View.GONE);
            actionThreeLayout.setVisibility(View.GONE);
            actionOneLayout.setVisibility(View.VISIBLE);

            actionOneLayout.setTag(3);

            actionOneText.setText(R.string.timecard_action_break_end);
            actionOneImage.setImageResource(R.drawable.timesheet_ic_shift_start);
            break;
        case 1:
        case 3: {
            // On shift: break start (if allowed) and shift end actions
            if (SettingsCache.getInstance().getBoolean("breaks.allowed", false)) {
                actionOneLayout.setVisibility(View.GONE);
                actionTwoLayout.setVisibility(View.VISIBLE);

                actionTwoLayout.setTag(2);

                actionTwoText.setText(R.string.timecard_action_break_start);
                actionTwoImage.setImageResource(R.drawable.timesheet_ic_break_start);
            } else {
                actionTwoLayout.setVisibility(View.GONE);
            }

            actionOneLayout.setVisibility(View.GONE);
            actionThreeLayout.setVisibility(View.VISIBLE);

            actionThreeLayout.setTag(4);

            actionThreeText.setText(R.string.timecard_action_shift_end);
            actionThreeImage.setImageResource(R.drawable.timesheet_ic_shift_end);
            break;
        }
        }
    }

    /**
     * Walks the history from the oldest entry to the newest. status ends as the newest event type,
     * or 4 when the history is empty. shiftStart and shiftEnd keep the latest start and end seen,
     * and each break start followed by a break end adds its length to breakTime. Example: shift
     * start 08:00, break start 10:00, break end 10:15, now 11:00 gives a breakTime of 15 min and a
     * running time of 2 h 45 min.
     */
    private void updateTimers() {
        // Based on the status update the counter
        int status = 4;
        long shiftStart = 0;
        long shiftEnd = 0;

        long prevBreakStart = 0; // start of a break that has not ended yet
        long breakTime = 0;

        // Walk the history from the oldest to the newest event
        if (!shiftHistory.isEmpty()) {
            for (int i = shiftHistory.size() - 1; i >= 0; i--) {
                TimecardHistory shift = (TimecardHistory) shiftHistory.get(i);

                status = shift.eventType;

                if (status == 1) {
                    shiftStart = shift.eventTime;
                } else if (status == 4) {
                    shiftEnd = shift.eventTime;
                } else if (status == 2) {
                    prevBreakStart = shift.eventTime;
                } else if (status == 3 && prevBreakStart > 0) {
                    breakTime = breakTime + (shift.eventTime - prevBreakStart);
                    prevBreakStart = 0;
                }

                // Brings latestEventType into line with the newest history entry, which
                // updateActionButtons and the status header in initViews then read.
                if (i == 0 && targetUser.latestEventType != status) {
                    targetUser.latestEventType = status;
                }
            }
        }

        // A break start with no matching end is still in progress, so it counts up to the current
        // time.
        if (prevBreakStart > 0) {
            // This means the user is on break, so add the time to the breaktime
            breakTime += (System.currentTimeMillis() - prevBreakStart);
        }

        // The base is set so that the elapsed time shown equals breakTime.
        breakTimeChronometer.setBase(
                System.currentTimeMillis() - breakTime);

        if (status == 4) {
            breakTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color));
            runningTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color));

            // When off shift, the running time is the finished shift minus its breaks, for example
            // 08:00 to 16:00 with 30 min of breaks shows 7 h 30 min. If the history has no start
            // or no end, the base is left as it was.
            if (shiftEnd > 0 && shiftStart > 0) {
                // Get the running time
                long runningTime = shiftEnd - shiftStart;
                runningTime = runningTime - breakTime;

                runningTimeChronometer.setBase(System.currentTimeMillis() - runningTime);
            }

            runningTimeChronometer.stop();
            breakTimeChronometer.stop();
        } else {
            // Works out to a base of shiftStart + breakTime, so the elapsed time shown is now
            // minus shiftStart minus breakTime.
            runningTimeChronometer.setBase(System.currentTimeMillis() - (System.currentTimeMillis() - shiftStart - breakTime));

            // On break the running timer is frozen and the break timer counts, and the active
            // timer is shown in the accent color.
            if (status == 2) {
                breakTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
                runningTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color));

                runningTimeChronometer.stop();
                breakTimeChronometer.start();
            } else if (status == 1 || status == 3) {
                runningTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_dark));
                breakTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color));

                breakTimeChronometer.stop();
                runningTimeChronometer.start();
            }
        }

        // Hide the break time chronometer if breaks is not allowed, but if the user is on a break, show the break timer
        if (SettingsCache.getInstance().getBoolean("breaks.allowed", false) || TimecardUtils.isOnBreak()) {
            breakTimeContainer.setVisibility(View.VISIBLE);
        } else {
            breakTimeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public String getFragmentName() {
        return CrewTimeCardFragment.class.getSimpleName();
    }

    @Override
    public String getAnalyticsScreenName() {
        return "AdminTimeCard";
    }

    /**
     * Runs only for notifications about SyncCommTask classes or their subclasses. If the feature
     * is now off, any open submit dialog is dismissed and one alert leading to the home screen is
     * shown. featureDisabledShown stops that alert from appearing again until the feature is back
     * on. The view is then redrawn in either case.
     */
    @Override
    public void onClass(
            Class clazz) {
        if (SyncCommTask.class.isAssignableFrom(clazz)) {
            if (!isTimeCardEnabled() && !featureDisabledShown) {
                if (submitDialog != null && submitDialog.isShowing()) {
                    submitDialog.dismiss();
                }
                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.timecard_feature_disable_msg,
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();
                                AppNavigator.getInstance().showHomeScreen();
                            }
                        });
                featureDisabledShown = true;
            } else if (isTimeCardEnabled()) {
                featureDisabledShown = false;

                // Update the views to match toggle option for break time chronometer
                if (SettingsCache.getInstance().getBoolean("breaks.allowed", false) || TimecardUtils.isOnBreak()) {
                    breakTimeContainer.setVisibility(View.VISIBLE);
                } else {
                    breakTimeContainer.setVisibility(View.GONE);
                }
            }

            initViews();
        }
    }

    /**
     * Receives only history fetch failures. The screen has nothing to show without history, so
     * after the user confirms the error it navigates back.
     */
    @Override
    public void onError(VolleyError error) {
        // Cleared before the detach check, so a fragment that comes back later can fetch again.
        historyLoading = false;

        if (getActivity() == null) {
            return;
        }

        AppNavigator.getInstance().hideProgress();

        AppNavigator.getInstance().showDialog(BaseApplication.getAppContext().getString(R.string.error), error.getMessage(),
                BaseApplication.getAppContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        dialog.cancel();
                        AppNavigator.getInstance().navigateBack();
                    }
                });
    }

    /**
     * The three action layouts share this handler, and the event type to submit comes from the tag
     * that updateActionButtons set.
     */
    @Override
    public void onClick(
            View v) {
        if (v.getId() == R.id.timesheet_action_one || v.getId() == R.id.timesheet_action_two ||
                v.getId() == R.id.timesheet_action_three) {
            // The settings are checked again on each tap, because they can change while the screen
            // is open.
            if (!isTimeCardEnabled()) {
                if (submitDialog != null && submitDialog.isShowing()) {
                    submitDialog.dismiss();
                }
                AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.timecard_feature_disable_msg,
                        R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();
                                AppNavigator.getInstance().showHomeScreen();
                            }
                        });
                return;
            }

            final int actionType = (Integer) v.getTag();

            AppDialog.Builder alertDialogBuilder = new AppDialog.Builder(getActivity());
            alertDialogBuilder
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null);

            // A tag outside 1 to 4 leaves the dialog title empty.
            String title = "";
            switch (actionType) {
            case 1:
                title = BaseApplication.getAppContext().getString(R.string.timecard_action_shift_start);
                break;
            case 4:
                title = BaseApplication.getAppContext().getString(R.string.timecard_action_shift_end);
                break;
            case 2:
                title = BaseApplication.getAppContext().getString(R.string.timecard_action_break_start);
                break;
            case 3:
                title = BaseApplication.getAppContext().getString(R.string.timecard_action_break_end);
                break;
            }
            alertDialogBuilder.setTitle(title.toUpperCase());

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View container = layoutInflater.inflate(R.layout.timesheet_commets_dialog, null);
            final EditText commentsInput = container.findViewById(R.id.timesheet_comments);

            alertDialogBuilder.setView(container);

            alertDialogBuilder.setPositiveButton(R.string.timecard_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog, int which) {
                    // Checked once more at submit time, because a sync can turn the feature off
                    // while the dialog is open.
                    if (!isTimeCardEnabled()) {
                        dialog.cancel();
                        AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.timecard_feature_disable_msg,
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        AppNavigator.getInstance().showHomeScreen();
                                    }
                                });
                    } else {
                        // Create a new object and send the time card details to the server
                        SupervisorTimeCardCommTask.SupervisorTimeCardSubmitObject submitObject =
                                new SupervisorTimeCardCommTask.SupervisorTimeCardSubmitObject();
                        submitObject.setUserId(targetUser.userId);
                        submitObject.setEventType(actionType);
                        submitObject.setEventTime(System.currentTimeMillis());
                        // The comment the supervisor types is sent as the misc field, and it may
                        // be empty.
                        submitObject.setMisc(commentsInput.getText().toString());

                        // While the member is off shift the event starts a new shift, so no shift
                        // id is attached; any other event belongs to the shift the server last
                        // reported.
                        if (targetUser.latestEventType != 4) {
                            // Include the shift id from the servers last update
                            submitObject.setShiftId(targetUser.latestShiftId);
                        }

                        dialog.cancel();

                        if (NetworkUtils.isNetworkAvailable()) {
                            AppNavigator.getInstance().showProgress(R.string.timecard_supervisor_updating_individual);
                            CommunicationService.getInstance().enqueue(
                                    new SupervisorTimeCardCommTask(
                                            submitObject, new CommunicationHandler() {
                                        @Override
                                        public void handleMessage(
                                                Message msg) {
                                            // The task replies later, so once the fragment is
                                            // detached the reply is ignored.
                                            if (getActivity() == null) {
                                                return;
                                            }

                                            AppNavigator.getInstance().hideProgress();
                                            // what 0 is a failure and shows the server message, or
                                            // a generic message when that is blank; what 1 is
                                            // success.
                                            switch (msg.what) {
                                            case 0:
                                                String title = BaseApplication.getAppContext().getString(R.string.error);

                                                String errMessage = CommunicationHandler.getErrorMessage(msg);

                                                if (Utils.isBlankString(errMessage)) {
                                                    errMessage = BaseApplication.getAppContext()
                                                            .getString(R.string.unexpected_error_msg);
                                                }

                                                AppNavigator.getInstance().showMessageDialog(title, errMessage);
                                                break;
                                            case 1:
                                                // Update the status on my end to indicate that this action was taken
                                                String userId = String.valueOf(targetUser.userId).replace("'", "''");
                                                targetUser = (TimeCardUser) DatabaseManager.getInstance()
                                                        .query(TimeCardUser.class, "USER_ID='" + userId + "'").get(0);

                                                if (shiftHistory == null) {
                                                    shiftHistory = new ArrayList();
                                                }

                                                // A new shift start clears the old events, so
                                                // updateTimers counts only the current shift.
                                                if (targetUser.latestEventType == 1) {
                                                    shiftHistory.clear();
                                                }

                                                TimecardHistory history = new TimecardHistory();
                                                history.eventType = targetUser.latestEventType;
                                                history.eventTime = targetUser.latestEventTime;

                                                // Putting the event at index 0 keeps the list newest
                                                // first, which updateTimers depends on.
                                                shiftHistory.add(0, history);

                                                initViews();
                                                break;
                                            }
                                        }
                                    }));

                        } else {
                            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.DEFAULT_TOAST_DURATION);
                            return;
                        }
                    }

                    // Reached after the disabled alert or after a submission was queued, but not
                    // on the no-network path, which returns above.
                    submitDialog = null;
                }
            });

            // Kept so that onClass and onClick can dismiss the dialog if the feature is turned off
            // while it is open.
            submitDialog = alertDialogBuilder.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a TimeCardUser under TARGET_USER; the fragment fails right away
        // here instead of later, when a view first reads the member.
        Bundle extras = getArguments();
        targetUser = (TimeCardUser) extras.getSerializable("TARGET_USER");
        if (targetUser == null) {
            throw new RuntimeException("User can't be null.");
        }
    }

    /**
     * Starts the fetch only when there is no history and none is loading. When the history is
     * already cached, for example after a view recreation, it draws at once. When a fetch is still
     * pending, its onResponse draws instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewParent = inflater.inflate(R.layout.fragment_crew_timecard, container, false);

        timesheetView = viewParent.findViewById(R.id.timesheet);
        actionView = viewParent.findViewById(R.id.timesheet_action);
        activityLogView = viewParent.findViewById(R.id.activity_log);

        // Set up the items in the timesheet part
        ImageView driverPic = viewParent.findViewById(R.id.timecard_driver_pic);
        ProfilePicUtils.displayImage(driverPic, targetUser.profilePicUrl, R.drawable.score_ic_nopic);

        TextView driverName = viewParent.findViewById(R.id.timecard_driver_name);
        driverName.setText(targetUser.getFullName());

        supervisorStatusText = viewParent.findViewById(R.id.supervisor_status_header_title);

        View runningTimer = viewParent.findViewById(R.id.timesheet_details_running_time);
        runningTimeChronometer = runningTimer.findViewById(R.id.timesheet_detail_layout_val);
        breakTimeContainer = viewParent.findViewById(R.id.timesheet_details_break_time_container);
        View breakTimer = viewParent.findViewById(R.id.timesheet_details_break_time);
        breakTimeChronometer = breakTimer.findViewById(R.id.timesheet_detail_layout_val);

        // Set the action object
        actionOneLayout = viewParent.findViewById(R.id.timesheet_action_one);
        actionOneText = viewParent.findViewById(R.id.timesheet_action_one_text);
        actionOneImage = viewParent.findViewById(R.id.timesheet_action_one_img);

        actionTwoLayout = viewParent.findViewById(R.id.timesheet_action_two);
        actionTwoText = viewParent.findViewById(R.id.timesheet_action_two_text);
        actionTwoImage = viewParent.findViewById(R.id.timesheet_action_two_img);

        actionThreeLayout = viewParent.findViewById(R.id.timesheet_action_three);
        actionThreeText = viewParent.findViewById(R.id.timesheet_action_three_text);
        actionThreeImage = viewParent.findViewById(R.id.timesheet_action_three_img);

        // All three layouts go to the same onClick, which tells them apart by id and reads the
        // event type from the tag.
        actionOneLayout.setOnClickListener(this);
        actionTwoLayout.setOnClickListener(this);
        actionThreeLayout.setOnClickListener(this);

        // Set bg and images
        runningTimer.setBackgroundResource(R.drawable.timesheet_details_bg_left);
        TextView txt = runningTimer.findViewById(R.id.timesheet_detail_layout_title);
        txt.setText(R.string.timecard_detail_running_time);
        ImageView img = runningTimer.findViewById(R.id.timesheet_detail_layout_img);
        img.setImageResource(R.drawable.timesheet_ic_running_time);

        breakTimer.setBackgroundResource(R.drawable.timesheet_details_bg_center);
        txt = breakTimer.findViewById(R.id.timesheet_detail_layout_title);
        txt.setText(R.string.timecard_detail_break_time);
        img = breakTimer.findViewById(R.id.timesheet_detail_layout_img);
        img.setImageResource(R.drawable.timesheet_ic_break_time);

        // Set up the history list
        ListView historyList = viewParent.findViewById(R.id.timesheet_history_list);

        // A new adapter is made with each view, and initViews fills it from shiftHistory.
        historyAdapter = new TimecardHistoryAdapter();
        historyList.setAdapter(historyAdapter);

        if (shiftHistory == null && !historyLoading) {
            // Show loading and load the list
            AppNavigator.getInstance().showProgress(R.string.timecard_supervisor_history_loading);

            fetchShiftHistory(targetUser.userId, this);
        } else if (shiftHistory != null) {
            // we have the shift history so call initviews
            initViews();
        }

        return viewParent;
    }

    @Override
    public void initViews() {
        // Update the display to load all the data
        if (getActivity() == null) {
            return;
        }

        AppNavigator.getInstance().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // While the history is loading or missing, the sections keep their layout
                        // visibility and nothing is filled in.
                        if (!historyLoading && shiftHistory != null) {
                            // Show timesheet stuff
                            timesheetView.setVisibility(View.VISIBLE);
                            actionView.setVisibility(View.VISIBLE);
                            activityLogView.setVisibility(View.VISIBLE);

                            // updateTimers must come before updateActionButtons and the status
                            // switch below, because it can update latestEventType from the newest
                            // history entry.
                            updateTimers();
                            updateActionButtons();

                            historyAdapter.setItems(shiftHistory);

                            // 1 and 3 show on shift, 2 shows on break, and 4 or any other value
                            // shows off shift, each with its own color on the header background.
                            int loginStatus = targetUser.latestEventType;
                            switch (loginStatus) {
                            case 1:
                                supervisorStatusText.setText(R.string.timecard_supervisor_status_on_shift);
                                UiUtils.setDrawableColor(supervisorStatusText.getBackground(),
                                        Color.parseColor("#6FBE51")); // For on shift only

                                break;
                            case 2:
                                supervisorStatusText.setText(R.string.timecard_supervisor_status_on_brake);
                                UiUtils.setDrawableColor(supervisorStatusText.getBackground(),
                                        Color.parseColor("#FD701F")); // For on break only
                                break;
                            case 3:
                                supervisorStatusText.setText(R.string.timecard_supervisor_status_on_shift);
                                UiUtils.setDrawableColor(supervisorStatusText.getBackground(),
                                        Color.parseColor("#6FBE51")); // For on shift only
                                break;
                            case 4:
                            default:
                                supervisorStatusText.setText(R.string.timecard_supervisor_status_off_shift);
                                UiUtils.setDrawableColor(supervisorStatusText.getBackground(),
                                        Color.parseColor("#4A4A4A")); // For off shift only
                                break;
                            }

                            supervisorStatusText.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onResponse(Object data) {
        historyLoading = false;

        // Got the shift history of the user
        if (getActivity() == null) {
            return;
        }
        AppNavigator.getInstance().hideProgress();

        // The cast holds because fetchShiftHistory only ever passes an ArrayList.
        shiftHistory = (ArrayList) data;

        // Newest event first
        Collections.sort(shiftHistory, new Comparator<TimecardHistory>() {
            @Override
            public int compare(
                    TimecardHistory lhs, TimecardHistory rhs) {
                return Long.compare(rhs.eventTime, lhs.eventTime);
            }
        });

        // Runs on the UI thread through initViews, now that historyLoading is false and
        // shiftHistory is set.
        initViews();
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.timecard_title);
    }
}
