/*
 * Shows a timecard screen: a running-time and a break-time chronometer, up to three shift and
 * break action buttons, and a history list of recorded events. All state comes from
 * AppPreferences: the current event type (1 and 3 on shift, 2 on break, 4 off shift), shift start
 * and end times, and break totals. updateTimers and updateActionButtons redraw from that state,
 * and initViews runs both and reloads the history. An action click opens a confirmation dialog
 * with a comment field and an optional inspection switch; Submit records the event through
 * TimecardUtils and redraws. While resumed, the fragment listens to CommunicationService and,
 * after each sync callback, re-checks the feature settings and redraws.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.dbobjects.TimecardHistory;
import com.evvivan.smartfleet.ui.widget.SystemClockChronometer;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TimecardUtils;

import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

import adapters.TimecardHistoryAdapter;

public class TimeCardFragment extends FleetBaseFragment implements View.OnClickListener,
        ClassCallback {

    /**
     * Created in onCreateView and filled by the history query in initViews, so it must exist
     * before initViews first runs.
     */
    private TimecardHistoryAdapter historyAdapter;

    /**
     * The confirmation dialog opened by the last action click. Submit and onDestroyView set it
     * back to null, but Cancel does not.
     */
    private AppDialog activeDialog;

    /**
     * Keeps the disabled-feature alert in onClass to one showing per disabled period. It is set
     * when that alert is shown and cleared once a sync finds the feature enabled again.
     */
    private boolean featureDisabledShown = false;
    /**
     * Read from the IS_CHILD_FRAGMENT argument in onCreate and returned by isModal.
     */
    private boolean childFragment = false;
    private LinearLayout shiftEndActionLayout;
    private TextView primaryActionText;
    private ImageView primaryActionIcon;
    private TextView breakActionText;
    private ImageView breakActionIcon;
    private TextView shiftEndActionText;
    private ImageView shiftEndActionIcon;
    private SystemClockChronometer runningTimeChronometer;
    private SystemClockChronometer breakTimeChronometer;
    private LinearLayout primaryActionLayout;
    private LinearLayout breakActionLayout;
    private View breakTimeContainer;

    private boolean actionInProgress; // flag to make the action click button one shot event

    /**
     * All three settings must be true. Each defaults to false, so a missing setting disables the
     * feature.
     */
    private boolean isTimeCardEnabled() {
        return (AppSettings.getInstance().getBoolean("WORK", false) && AppSettings.getInstance().getBoolean("TIME_CARD", false)
                && AppSettings.getInstance().getBoolean("TIME_CARD_CREATE", false));
    }

    /**
     * Falls back to event type 4 (off shift) when the preference is missing or isValidEventType
     * rejects it. Each visible button's tag is set to the event type it records, and onClick reads
     * that tag.
     */
    private void updateActionButtons() {
        int currentEvent =
                AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 4);

        if (!TimecardUtils.isValidEventType(currentEvent)) {
            currentEvent = 4;
        }

        switch (currentEvent) {
            // Off shift shows only the primary button, tagged 1, so a click starts a shift.
            case 4: // Off shift
                breakActionLayout.setVisibility(View.GONE);
                shiftEndActionLayout.setVisibility(View.GONE);
                primaryActionLayout.setVisibility(View.VISIBLE);
                primaryActionLayout.setTag(1);
                primaryActionText.setText(R.string.timecard_action_shift_start);
                primaryActionIcon.setImageResource(R.drawable.timesheet_ic_shift_start);
                break;
            // Types 1 and 3 both mean on shift (3 follows a break end). The break button, tagged
            // 2, appears only when breaks.allowed is set. The primary button is hidden and the
            // shift-end button is tagged 4.
            case 1: // Active shift
            case 3:
                // On shift
                if (AppSettings.getInstance().getBoolean("breaks.allowed", false)) {
                    primaryActionLayout.setVisibility(View.GONE);
                    breakActionLayout.setVisibility(View.VISIBLE);
                    breakActionLayout.setTag(2);
                    breakActionText.setText(R.string.timecard_action_break_start);
                    breakActionIcon.setImageResource(R.drawable.timesheet_ic_break_start);
                } else {
                    breakActionLayout.setVisibility(View.GONE);
                }

                primaryActionLayout.setVisibility(View.GONE);
                shiftEndActionLayout.setVisibility(View.VISIBLE);
                shiftEndActionLayout.setTag(4);
                shiftEndActionText.setText(R.string.timecard_action_shift_end);
                shiftEndActionIcon.setImageResource(R.drawable.timesheet_ic_shift_end);
                break;
            // On a break, only the primary button is shown, tagged 3, so the only action offered
            // is ending the break.
            case 2: // On Break;
                breakActionLayout.setVisibility(View.GONE);
                shiftEndActionLayout.setVisibility(View.GONE);
                primaryActionLayout.setVisibility(View.VISIBLE);
                primaryActionLayout.setTag(3);
                primaryActionText.setText(R.string.timecard_action_break_end);
                primaryActionIcon.setImageResource(R.drawable.timesheet_ic_shift_start);
                break;

        }
    }

    /**
     * Each chronometer gets base = now - elapsed, so it displays the elapsed time. Break time is
     * the stored total plus any open break: with 10 minutes stored and a break started 5 minutes
     * ago, it shows 15 minutes.
     */
    private void updateTimers() {

        long startTime = AppPreferences.getInstance().getLong("APP_SHIFT_START_TIME", 0L);
        long endTime = AppPreferences.getInstance().getLong("APP_SHIFT_END_TIME", 0L);
        long breakTime =
                AppPreferences.getInstance().getLong("APP_TOTAL_BREAK_TIME", 0L);
        long breakStartTime =
                AppPreferences.getInstance().getLong("APP_BREAK_START_TIME", 0L);
        int currentEvent =
                AppPreferences.getInstance().getInt("CURRENT_TIMESHEET_EVENT_TYPE", 4);

        if (!TimecardUtils.isValidEventType(currentEvent)) {
            currentEvent = 4;
        }

        if (breakStartTime > 0) {
            breakTime += System.currentTimeMillis() - breakStartTime;
        }

        breakTimeChronometer.setBase(System.currentTimeMillis() - breakTime);

        // Off shift, both clocks are stopped. Running time shows end - start - breaks, for example
        // 08:00 to 17:00 with 30 minutes of breaks gives 8:30. This is set only when both stored
        // times are non-zero; otherwise its base is left as it was.
        if (currentEvent == 4) {
            breakTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color));
            runningTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color));
            if (endTime > 0 && startTime > 0) {
                runningTimeChronometer.setBase(System.currentTimeMillis() - (endTime - startTime - breakTime));
            }


            runningTimeChronometer.stop();
            breakTimeChronometer.stop();

        } else {
            // On shift, base = start + breaks, so the clock shows now - start - breaks. A shift
            // begun 2 hours ago with 20 minutes of breaks shows 1:40. During a break, breakTime
            // already includes the open break, so this value stays fixed at breakStart - start -
            // earlier breaks while the running clock is stopped.
            runningTimeChronometer.setBase(System.currentTimeMillis() - (System.currentTimeMillis() - startTime - breakTime));
            if (currentEvent == 2) {
                breakTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent_dark));
                runningTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color));
                runningTimeChronometer.stop();
                breakTimeChronometer.start();
            } else if (currentEvent == 1
                    || currentEvent == 3) {
                runningTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.color_accent_dark));

                breakTimeChronometer.setTextColor(ContextCompat.getColor(BaseApplication.getContext(), R.color.text_color));
                breakTimeChronometer.stop();
                runningTimeChronometer.start();

            }
        }

        // The break row stays visible when breaks.allowed is off but break time was already
        // recorded.
        if (AppSettings.getInstance().getBoolean("breaks.allowed", false)
                || TimecardUtils.hasBreakTime()) {
            breakTimeContainer.setVisibility(View.VISIBLE);
        } else {
            breakTimeContainer.setVisibility(View.GONE);
        }

    }

    /**
     * After recording, initViews re-reads the preferences and the history so the timers, buttons
     * and list are redrawn.
     */
    private void recordTimesheetEvent(final int eventType, final long eventTime, final String comment, final String data) {
        TimecardUtils.recordEvent(eventType, eventTime, comment, data, true);
        initViews();
    }

    @Override
    public String getFragmentTag() {
        return "TimeCardFragment";
    }

    @Override
    public String getScreenName() {

        return "TimeCard";
    }

    /**
     * Only callbacks for SyncCommTask or its subclasses are handled. If the feature is now
     * disabled and the alert is not yet up, any open action dialog is dismissed and an alert whose
     * OK button navigates back is shown. Every handled callback ends by redrawing through
     * initViews.
     */
    @Override
    public void onClass(Class className) {
        if (!SyncCommTask.class.isAssignableFrom(className)) {
            return;
        }

        if (!isTimeCardEnabled() && !featureDisabledShown) {
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }

            AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();

                            AppNavigator.getInstance().goBack();
                        }
                    });

            featureDisabledShown = true;

        } else if (isTimeCardEnabled()) {
            featureDisabledShown = false;
            if (AppSettings.getInstance().getBoolean("breaks.allowed", false)
                    || TimecardUtils.hasBreakTime()) {
                breakTimeContainer.setVisibility(View.VISIBLE);
            } else {
                breakTimeContainer.setVisibility(View.GONE);
            }
        }


        initViews();

    }

    @Override
    public void onClick(final View view) {
        // Clicks on any other view are ignored.
        if (view.getId() == R.id.timesheet_action_one || view.getId() == R.id.timesheet_action_two ||
                view.getId() == R.id.timesheet_action_three) {

            // Clicks are ignored while a dialog for an earlier click is still open. The flag is
            // cleared again by Cancel, by Submit, by the disabled-feature path below, and when the
            // view is destroyed.
            if (actionInProgress) {
                return;
            }

            actionInProgress = true;

            // No action dialog opens on this path, so the one-shot flag is cleared right after the
            // alert is shown.
            if (!isTimeCardEnabled()) {
                if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                }

                AppNavigator.getInstance().showAlert(R.string.error, R.string.timecard_feature_disable_msg, R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                                AppNavigator.getInstance().goBack();
                            }
                        });

                actionInProgress = false;
                return;
            }

            // The tag is the event type that updateActionButtons gave the clicked button.
            final int eventType = (Integer) view.getTag();
            AppDialog.Builder builder = new AppDialog.Builder(getActivity());


            // The dialog cannot be cancelled, so while the view lives one of its buttons is the
            // only way to clear actionInProgress.
            builder.setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    actionInProgress = false;
                }
            });

            // Stays empty for a tag outside 1 to 4, which leaves the dialog title blank.
            String eventName = "";
            switch (eventType) {
                case 4:
                    eventName = BaseApplication.getContext().getString(R.string.timecard_action_shift_end);
                    break;
                case 3:
                    eventName = BaseApplication.getContext().getString(R.string.timecard_action_break_end);
                    break;
                case 2:
                    eventName = BaseApplication.getContext().getString(R.string.timecard_action_break_start);
                    break;
                case 1:
                    eventName = BaseApplication.getContext().getString(R.string.timecard_action_shift_start);
                    break;
            }

            builder.setTitle(eventName.toUpperCase());

            View dialogContentView = LayoutInflater.from(getActivity()).inflate(R.layout.timesheet_commets_dialog, null);

            final EditText comments = (EditText) dialogContentView.findViewById(R.id.timesheet_comments);
            final SwitchCompat dataSwitch = (SwitchCompat) dialogContentView.findViewById(R.id.timesheet_data_switch);

            // Add Data switch, if required
            boolean dataSwitchVisible = false;

            // The inspection question appears only for shift end, and only when
            // TIME_CARD_SHIFTEND_INSPECTION is enabled.
            if (eventType == 4 // This is shift end
                    && AppSettings.getInstance().getBoolean("TIME_CARD_SHIFTEND_INSPECTION", false)) {
                dataSwitchVisible = true;
            }

            // A final copy, so the Submit listener can read it.
            final boolean inspectionEnabled = dataSwitchVisible;

            if (dataSwitchVisible) {
                dialogContentView.findViewById(R.id.timesheet_questionnaire).setVisibility(View.VISIBLE);
                TextView dataSwitchQuestion = (TextView) dialogContentView.findViewById(R.id.timesheet_data_question);

                // A non-empty configured question replaces the default string resource.
                String inspectionText = AppSettings.getInstance().getString("shift.end.inspection.text", null);
                if (!AppUtils.isEmpty(inspectionText)) {
                    dataSwitchQuestion.setText(inspectionText);
                } else {
                    dataSwitchQuestion.setText(R.string.timecard_additional_question);
                }
            }


            builder.setView(dialogContentView);
            builder.setPositiveButton(R.string.timecard_submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // The feature is checked again at submit time because a sync may have disabled
                    // it while the dialog was open. inspectionStatus is "true" or "false" from the
                    // switch, and null when the switch was not shown.
                    if (isTimeCardEnabled()) {
                        String inspectionStatus = null;
                        if (inspectionEnabled) {
                            inspectionStatus = dataSwitch.isChecked() ? "true" : "false";
                        }
                        // The event time is taken when Submit is pressed, not when the dialog was
                        // opened.
                        recordTimesheetEvent(eventType, System.currentTimeMillis(), comments.getText().toString(),
                                inspectionStatus);
                        dialog.cancel();
                        actionInProgress = false;

                    } else {
                        dialog.cancel();
                        actionInProgress = false;
                        AppNavigator.getInstance().showAlert(R.string.error, R.string.timecard_feature_disable_msg, R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();

                                                AppNavigator.getInstance().goBack();
                                            }
                                        });
                    }
                    // Cleared in both branches, so the field no longer refers to a closed dialog.
                    activeDialog = null;
                }
            });

            // Kept so that onClass and onDestroyView can dismiss the dialog if it is still
            // showing.
            activeDialog = builder.show();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the fragment is treated as not a child.
        if (getArguments() != null) {
            childFragment = getArguments().getBoolean("IS_CHILD_FRAGMENT", false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The running-time and break-time blocks are two copies of the same detail layout that
        // share child ids. Each chronometer, title and icon must therefore be looked up inside its
        // own block, not from rootView.
        View rootView = inflater.inflate(R.layout.fragment_timesheet, container, false);

        View runningTime = rootView.findViewById(R.id.timesheet_details_running_time);
        runningTimeChronometer = (SystemClockChronometer) runningTime.findViewById(R.id.timesheet_detail_layout_val);
        breakTimeContainer = rootView.findViewById(R.id.timesheet_details_break_time_container);
        View breakTime = rootView.findViewById(R.id.timesheet_details_break_time);
        breakTimeChronometer = (SystemClockChronometer) breakTime.findViewById(R.id.timesheet_detail_layout_val);


        primaryActionLayout = (LinearLayout) rootView.findViewById(R.id.timesheet_action_one);
        primaryActionText = (TextView) rootView.findViewById(R.id.timesheet_action_one_text);
        primaryActionIcon = (ImageView) rootView.findViewById(R.id.timesheet_action_one_img);

        breakActionLayout = (LinearLayout) rootView.findViewById(R.id.timesheet_action_two);
        breakActionText = (TextView) rootView.findViewById(R.id.timesheet_action_two_text);
        breakActionIcon = (ImageView) rootView.findViewById(R.id.timesheet_action_two_img);


        shiftEndActionLayout = (LinearLayout) rootView.findViewById(R.id.timesheet_action_three);
        shiftEndActionText = (TextView) rootView.findViewById(R.id.timesheet_action_three_text);
        shiftEndActionIcon = (ImageView) rootView.findViewById(R.id.timesheet_action_three_img);


        // All three buttons share this listener; onClick tells them apart by id and reads the
        // event type from the tag.
        primaryActionLayout.setOnClickListener(this);
        breakActionLayout.setOnClickListener(this);
        shiftEndActionLayout.setOnClickListener(this);

        runningTime.setBackgroundResource(R.drawable.timesheet_details_bg_left);
        ((TextView) runningTime.findViewById(R.id.timesheet_detail_layout_title))
                .setText(R.string.timecard_detail_running_time);
        ((ImageView) runningTime.findViewById(R.id.timesheet_detail_layout_img))
                .setImageResource(R.drawable.timesheet_ic_running_time);

        breakTime.setBackgroundResource(R.drawable.timesheet_details_bg_center);
        ((TextView) breakTime.findViewById(R.id.timesheet_detail_layout_title))
                .setText(R.string.timecard_detail_break_time);
        ((ImageView) breakTime.findViewById(R.id.timesheet_detail_layout_img))
                .setImageResource(R.drawable.timesheet_ic_break_time);

        ListView listView = (ListView) rootView.findViewById(R.id.timesheet_history_list);
        // The adapter starts empty; initViews, called from onResume, supplies the rows.
        listView.setAdapter(historyAdapter = new TimecardHistoryAdapter());

        // Draws the timers and buttons before the view is returned. onResume redraws again through
        // initViews.
        updateTimers();
        updateActionButtons();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed at once so it does not outlive the view. Clearing the flag lets
        // a recreated view accept clicks.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismissNow();
        }
        activeDialog = null;
        actionInProgress = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so sync callbacks arrive only while the
        // fragment is resumed.
        CommunicationService.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from current state before sync callbacks are registered.
        initViews();
        CommunicationService.getInstance().register(this);
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getContext().getString(R.string.timecard_title);
    }

    @Override
    public void initViews() {

        // Timers and buttons are redrawn synchronously; the history is refreshed separately by the
        // query below.
        updateTimers();
        updateActionButtons();

        // Fetches every TimecardHistory row with no filter, newest first. An error leaves the list
        // as it was.
        DatabaseManager.getInstance().query(TimecardHistory.class, null,
                "TIMESTAMP DESC", new DataQueryListener() {
                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public void onResult(final ArrayList items) {
                        // The adapter is updated only from the Runnable posted to the UI thread
                        // through AppNavigator.
                        AppNavigator.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                historyAdapter.setItems(items);
                            }
                        });
                    }

                    @Override
                    public void onProgress() {
                    }
                });

    }

    /**
     * True when the fragment was created with IS_CHILD_FRAGMENT set.
     */
    @Override
    public boolean isModal() {
        return childFragment;
    }
}
