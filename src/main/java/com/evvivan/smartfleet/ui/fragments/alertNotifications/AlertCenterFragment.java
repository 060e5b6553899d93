/*
 * Lists alerts stored in the local database and lets the user acknowledge them. Creating the view
 * shows a loading state and asks the server for the last seven days of alerts. The reply handler
 * then calls initViews, which reloads the list from the database on the UI thread. While a fetch
 * is running, initViews does nothing. While the fragment is resumed, sync task completions also
 * trigger a reload. Acknowledging queues a server task and updates the stored record straight
 * away. When the view is destroyed, the time of the newest shown alert is saved as last seen.
 */
package com.evvivan.smartfleet.ui.fragments.alertNotifications;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertAcknowledgeCommTask;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertNotificationFetchCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import org.joda.time.DateTime;

import java.util.ArrayList;

import database.DatabaseManager;

public class AlertCenterFragment extends FleetBaseFragment implements AlertNotificationAdapter.OnAlertAckListener, ClassCallback {
    /**
     * True only from onCreate until the first onResume. It stops that first resume from reloading,
     * because onCreateView has already started a fetch.
     */
    private boolean created = false;
    private EmptyDataLayout emptyLayout;
    private AlertNotificationAdapter alertAdapter;
    /**
     * At most one acknowledge dialog is referenced at a time. onAckClick replaces it and
     * onDestroyView dismisses it.
     */
    private AppDialog ackDialog;
    /**
     * Set while a fetch is in flight, so initViews skips reloads that would show the list before
     * the fetch finishes.
     */
    private boolean fetching = false;

    // Marks the current user's recipient entry as acknowledged, adding one if missing.
    private void saveAcknowledgement(AlertNotification notification, View view) {
        // The server request is queued first, and the local record is updated without waiting for
        // its result.
        CommunicationService.getInstance().enqueue(new AlertAcknowledgeCommTask(notification.notificationId, notification.alertId, notification.locationStoreId));
        if (notification.recipients != null) {
            for (AlertNotification.Recipient r : notification.recipients) {
                // Only the first recipient that matches the current user is updated. That path
                // saves the record, closes the dialog, refreshes the list and returns early.
                if (UserManager.getInstance().userId.equals(r.userId)) {
                    r.acknowledgedBy = UserManager.getInstance().userId;
                    r.acknowledgedAt = System.currentTimeMillis();
                    r.acknowledgerUserName = UserManager.getInstance().userName;
                    DatabaseManager.getInstance().save(notification);
                    ackDialog.close();
                    alertAdapter.notifyDataSetChanged();
                    return;
                }
            }

            // When no recipient matches, a new entry is added for the current user, filled in as
            // both the recipient and the acknowledger.
            AlertNotification.Recipient r = new AlertNotification.Recipient();
            r.acknowledgedBy = UserManager.getInstance().userId;
            r.acknowledgedAt = System.currentTimeMillis();
            r.acknowledgerUserName = UserManager.getInstance().userName;
            r.userId = UserManager.getInstance().userId;
            r.userName = UserManager.getInstance().userName;

            notification.recipients.add(r);
            DatabaseManager.getInstance().save(notification);
        } else {
            AlertNotification.Recipient r = new AlertNotification.Recipient();
            r.acknowledgedBy = UserManager.getInstance().userId;
            r.acknowledgedAt = System.currentTimeMillis();
            r.acknowledgerUserName = UserManager.getInstance().userName;
            r.userId = UserManager.getInstance().userId;
            r.userName = UserManager.getInstance().userName;
            // When the list is null, a new list is created that holds only the current user's
            // acknowledgement.
            notification.recipients = new ArrayList<>();
            notification.recipients.add(r);
            DatabaseManager.getInstance().save(notification);
        }

        // Both add paths end here, matching the close-and-refresh done in the early-return path.
        ackDialog.close();
        alertAdapter.notifyDataSetChanged();
    }

    private void onCancelClick(View view) {
        ackDialog.dismiss();
    }

    private void onOkClick(View view) {
        ackDialog.dismiss();
    }

    private void reloadAlerts() {
        // Alerts of type 22 are left out, and the newest come first. onDestroyView relies on this
        // order when it reads item 0.
        ArrayList<AlertNotification> alerts = DatabaseManager.getInstance().query(AlertNotification.class, "ALERT_TYPE!=22", "ALERT_TIME DESC");
        alertAdapter.setItems(alerts);

        // The empty state is reset on both branches, and the layout is shown only when no alerts
        // are stored.
        if (alerts.isEmpty()) {
            emptyLayout.resetEmptyState();
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            emptyLayout.resetEmptyState();
        }
    }

    private void fetchAlerts() {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyLayout.showLoading(R.string.alert_center_fetching_msg);
        fetching = true;
        // Asks for alerts from exactly seven days before now up to now, in epoch milliseconds.
        CommunicationService.getInstance().enqueue(new AlertNotificationFetchCommTask(DateTime.now().minusDays(7).getMillis(), System.currentTimeMillis(), new CommunicationHandler() {
            @Override
            public void handleMessage(Message message) {
                // The flag is cleared before the activity check, so later initViews calls are not
                // blocked even if the fragment has been detached.
                fetching = false;
                if (getActivity() != null) {
                    switch (message.what) {
                        // On a failed fetch with nothing stored locally, the error is shown in the
                        // empty layout. If cached alerts exist, a toast is shown and the cached
                        // list is displayed instead.
                        case 0:
                            if (DatabaseManager.getInstance().count(AlertNotification.class, null) == 0) {
                                emptyLayout.resetEmptyState();
                                emptyLayout.showErrorFromMessage(message);
                            } else {
                                AppNavigator.getInstance().showToast(R.string.alert_center_fetching_err_msg);
                                initViews();
                            }
                            break;

                        case 1:
                            initViews();
                            break;
                    }
                }
            }
        }));
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.alert_center_title);
    }

    @Override
    public void initViews() {
        if (fetching) {
            return;
        }

        // The reload is posted to the UI thread because initViews is also called from the fetch
        // handler and the sync listener.
        AppNavigator.getInstance().runOnUiThread(() -> reloadAlerts());
    }

    @Override
    public String getFragmentTag() {
        return "AlertCenterFragment";
    }

    @Override
    public String getTitle() {
        return "Notifications";
    }

    @Override
    public void onAckClick(AlertNotificationAdapter.AlertViewHolder holder) {
        // With the acknowledgement setting off, a click only refreshes the list and no dialog
        // opens.
        if (!AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS_ACK", false)) {
            initViews();
            return;
        }

        AlertNotification notification = alertAdapter.getItem(holder.getBindingAdapterPosition());

        AppDialog.Builder builder = new AppDialog.Builder(getActivity());
        builder.setCancelable(false);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_ack_prompt, null, false);

        ((ImageView) view.findViewById(R.id.alert_ack_prompt_img)).setImageResource(AlertNotificationDisplay.getAlertIconRes(notification));
        ((TextView) view.findViewById(R.id.alert_ack_prompt_title)).setText(String.format(BaseApplication.getAppContext().getString(R.string.alert_acknowledge_prompt_title), notification.alertName));
        view.findViewById(R.id.alert_ack_prompt_btn_ack).setOnClickListener((btnView) -> saveAcknowledgement(notification, btnView));
        if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS_ACK", false)) {
            view.findViewById(R.id.alert_ack_prompt_btn_ack).setVisibility(View.VISIBLE);

            // For this priority the cancel button is hidden. The dialog cannot be cancelled, so it
            // can then be closed only by acknowledging.
            if ("POPUP_EVERYUSER".equals(notification.priority)) {
                view.findViewById(R.id.alert_ack_prompt_btn_cancel).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.alert_ack_prompt_btn_cancel).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.alert_ack_prompt_btn_cancel)).setText(R.string.cancel);
                view.findViewById(R.id.alert_ack_prompt_btn_cancel).setOnClickListener(this::onCancelClick);
            }
        } else {
            view.findViewById(R.id.alert_ack_prompt_btn_ack).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.alert_ack_prompt_btn_cancel)).setText(R.string.ok);
            view.findViewById(R.id.alert_ack_prompt_btn_cancel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.alert_ack_prompt_btn_cancel).setOnClickListener(this::onOkClick);
        }

        builder.setView(view);
        // Any earlier dialog is dismissed first so that the field never loses track of a dialog
        // that is still showing.
        if (ackDialog != null) {
            ackDialog.dismiss();
            ackDialog = null;
        }

        ackDialog = builder.show();
    }

    @Override
    public void onClass(Class aClass) {
        // isAssignableFrom matches SyncCommTask and any of its subclasses.
        if (SyncCommTask.class.isAssignableFrom(aClass)) {
            initViews();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert_center, container, false);
        emptyLayout = view.findViewById(R.id.alert_center_empty_view);
        emptyLayout.setup(R.drawable.nodata_ic_err, R.string.alert_center_empty_msg);

        RecyclerView alertList = view.findViewById(R.id.alert_center_alert_list);
        alertList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        alertList.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        alertAdapter = new AlertNotificationAdapter();
        alertAdapter.setListener(this);
        alertList.setAdapter(alertAdapter);

        // A fresh fetch starts each time the view is created.
        fetchAlerts();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (ackDialog != null) {
            ackDialog.dismiss();
            ackDialog = null;
        }

        // Item 0 is the newest alert because of the time-descending query. Nothing is saved when
        // the list is empty.
        if (alertAdapter != null && alertAdapter.getItemCount() > 0) {
            AppPreferences.getInstance().put("APP_ALERT_LAST_SEEN_TIME", alertAdapter.getItem(0).alertTime);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is held only between onResume and onPause, so sync notifications arriving
        // while paused are ignored.
        CommunicationService.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes reload from the database, because created is cleared after the first one.
        if (!created) {
            initViews();
        }
        created = false;
        CommunicationService.getInstance().addListener(this);
    }
}
