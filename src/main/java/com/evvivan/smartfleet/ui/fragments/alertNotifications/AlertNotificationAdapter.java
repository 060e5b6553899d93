/*
 * Feeds a RecyclerView with alert notifications, turning each record into a card with an icon, a
 * title, a time and up to six label/value rows, plus acknowledge controls. setItems stores the
 * list and redraws everything. RecyclerView then calls onCreateViewHolder to get inflated cards
 * and onBindViewHolder to fill them, and onBindViewHolder hands the work to bindItem. bindItem
 * resets the optional rows and buttons and then picks which rows to show from the numeric
 * alertType, so a recycled card never keeps another alert's layout. Acknowledge taps go out
 * through the OnAlertAckListener given to setListener.
 */
package com.evvivan.smartfleet.ui.fragments.alertNotifications;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.BaseApplication;

import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.List;

/**
 * Holds only the alert list and the acknowledge listener; every card's content is worked out again
 * on each bind, so the adapter keeps no per-row state.
 */
public class AlertNotificationAdapter extends RecyclerView.Adapter {

    /**
     * Raw list of AlertNotification objects, stored by reference from setItems; it may be null,
     * and then the adapter reports zero rows and getItem returns null.
     */
    private List items;
    /**
     * Read when the acknowledge button is tapped, not when it is bound, so a listener set or
     * replaced later still gets taps on cards already on screen; when it is null, taps do nothing.
     */
    private OnAlertAckListener listener;

    public AlertNotification getItem(int position) {
        // Returns null only when there is no list; a position outside a non-null list goes
        // straight to List.get and fails there.
        return items == null ? null : (AlertNotification) items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so an alert that moves within the list gets a new id.
        return position;
    }

    /**
     * Fills one card; onBindViewHolder calls it only for positions below getItemCount, so items is
     * non-null here. Every view that some alert type changes is set again on each call, because
     * the holder may still show a different alert from its last use.
     */
    public void bindItem(AlertViewHolder holder, int position) {
        AlertNotification item = (AlertNotification) items.get(position);

        // Runs on every bind with the item's hashCode as the id, so it repeats whenever the card
        // scrolls back into view or the list is redrawn.
        StringUtils2.cancelNotification(BaseApplication.getAppContext(), item.hashCode());

        holder.title.setText(item.alertName);

        // The separator between date and time comes from a string resource and is passed to
        // formatTimestamp along with the true flag.
        String timeStr =
                AppUtils.formatTimestamp(item.alertTime, true, BaseApplication.getAppContext().getString(R.string.alert_date_time_separator));
        holder.time.setText(timeStr);

        // Set the icon
        int res = AlertNotificationDisplay.getAlertIconRes(item);
        holder.icon.setImageResource(res);

        // Vehicle and driver rows show for every type; case 20 below retitles the second row,
        // which is why its title is set again here on each bind.
        holder.rowFirst.setVisibility(View.VISIBLE);
        holder.rowFirstTitle.setText(R.string.alert_vehicle_title);
        holder.rowFirstText.setText(item.getVehicleDisplayName());

        holder.rowSecond.setVisibility(View.VISIBLE);
        holder.rowSecondTitle.setText(R.string.alert_driver_title);
        holder.rowSecondText.setText(item.getDriverDisplayName());

        // Hides the optional rows first so each case turns on only what it needs; without this, a
        // recycled card would keep rows from the alert it showed before.
        holder.rowThird.setVisibility(View.GONE);
        holder.rowFourth.setVisibility(View.GONE);
        holder.rowFifth.setVisibility(View.GONE);
        holder.rowSixth.setVisibility(View.GONE);
        // Types are grouped by the rows they add: location only; duration plus location; speed
        // breakdown; speed limit; location in place of driver; unauthorized count; camera status;
        // TPMS sub-types. Any other value leaves just the vehicle and driver rows.
        switch (item.alertType) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 46:
            case 48:
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowThirdTitle.setText(R.string.alert_location_title);
                // A missing location object and a blank address both fall back to "--"; every
                // location row below follows the same rule.
                if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                    holder.rowThirdText.setText(item.location.address);
                } else {
                    holder.rowThirdText.setText("--");
                }
                break;
            // Shows the duration in row three and the location in row four.
            case 2:
            case 3:
            case 10:
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowThirdTitle.setText(R.string.alert_idling_title);
                holder.rowThirdText.setText(AlertNotificationDisplay.formatDuration(item.duration));

                holder.rowFourth.setVisibility(View.VISIBLE);
                holder.rowFourthTitle.setText(R.string.alert_location_title);
                if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                    holder.rowFourthText.setText(item.location.address);
                } else {
                    holder.rowFourthText.setText("--");
                }

                break;

            // Uses all six rows: average speed in row three, peak speed in row four with an empty
            // title so it reads as a second line of the speed row, duration in row five and
            // location in row six.
            case 1:
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowThirdTitle.setText(R.string.alert_speed_title);

                // Builds "<avg label> : <value> <unit>"; for example, a converted 47.6 rounds to
                // 48 and gives "<avg label> : 48 <unit>", while a null average gives "<avg label>
                // : --".
                StringBuilder sbAvg = new StringBuilder();
                sbAvg.append(BaseApplication.getAppContext().getString(R.string.alert_avg_title));
                sbAvg.append(" : ");
                if (item.averageSpeed != null) {
                    sbAvg.append(Math.round(AppUtils.convertSpeed(item.averageSpeed)));
                    sbAvg.append(" ");
                    sbAvg.append(AppUtils.getSpeedUnit());
                } else {
                    sbAvg.append("--");
                }

                holder.rowThirdText.setText(sbAvg);

                holder.rowFourth.setVisibility(View.VISIBLE);
                // The title has to be cleared here because a recycled card may still carry an
                // earlier title in this row.
                holder.rowFourthTitle.setText("");
                StringBuilder sbPeak = new StringBuilder();
                sbPeak.append(BaseApplication.getAppContext().getString(R.string.alert_peak_title));
                sbPeak.append(" : ");
                if (item.peakSpeed != null) {
                    sbPeak.append(Math.round(AppUtils.convertSpeed(item.peakSpeed)));
                    sbPeak.append(" ");
                    sbPeak.append(AppUtils.getSpeedUnit());
                } else {
                    sbPeak.append("--");
                }
                holder.rowFourthText.setText(sbPeak);

                holder.rowFifth.setVisibility(View.VISIBLE);
                holder.rowFifthTitle.setText(R.string.alert_idling_title);
                holder.rowFifthText.setText(AlertNotificationDisplay.formatDuration(item.duration));

                holder.rowSixth.setVisibility(View.VISIBLE);
                holder.rowSixthTitle.setText(R.string.alert_location_title);
                if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                    holder.rowSixthText.setText(item.location.address);
                } else {
                    holder.rowSixthText.setText("--");
                }
                break;
            // The duration picks one of two layouts. Zero or negative shows one speed against the
            // posted limit, plus the location, in two rows. A positive duration shows the speed
            // range, the limit range, the duration and the location in four rows.
            case 15: {
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowFourth.setVisibility(View.VISIBLE);

                if (item.duration <= 0) {
                    holder.rowThirdTitle.setText(R.string.alert_speed_title);
                    // Produces "<speed> <unit> (<limit label>:<limit> <unit>)"; for example, a
                    // speed that converts to 61.4 and a limit that converts to 55 give "61 <unit>
                    // (<limit label>:55 <unit>)".
                    StringBuilder sb = new StringBuilder();
                    sb.append(Math.round(AppUtils.convertSpeed(item.speed)));
                    sb.append(" ");
                    sb.append(AppUtils.getSpeedUnit());
                    sb.append(" (");
                    sb.append(BaseApplication.getAppContext().getString(R.string.alert_psl_title));
                    sb.append(":");
                    // postedSpeed may be absent even when duration is not positive; a null
                    // limit shows "--".
                    if (item.postedSpeed != null) {
                        sb.append(Math.round(AppUtils.convertSpeed(item.postedSpeed.intValue())));
                        sb.append(" ");
                        sb.append(AppUtils.getSpeedUnit());
                    } else {
                        sb.append("--");
                    }
                    sb.append(")");

                    holder.rowThirdText.setText(sb);

                    holder.rowFourthTitle.setText(R.string.alert_location_title);
                    if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                        holder.rowFourthText.setText(item.location.address);
                    } else {
                        holder.rowFourthText.setText("--");
                    }
                } else {
                    // Only this branch needs rows five and six; rows three and four were made
                    // visible above for both branches.
                    holder.rowFifth.setVisibility(View.VISIBLE);
                    holder.rowSixth.setVisibility(View.VISIBLE);

                    holder.rowThirdTitle.setText(R.string.alert_speed_title);

                    String averageSpeed = "--";
                    if (item.averageSpeed != null) {
                        averageSpeed = Math.round(AppUtils.convertSpeed(item.averageSpeed)) + " " + AppUtils.getSpeedUnit();
                    }

                    String peakSpeed = "--";
                    if (item.peakSpeed != null) {
                        peakSpeed = Math.round(AppUtils.convertSpeed(item.peakSpeed)) + " " + AppUtils.getSpeedUnit();
                    }

                    // The resource string is a format pattern that receives the average and peak
                    // texts in that order; each text is "--" when its value is null.
                    String speedText =
                            String.format(BaseApplication.getAppContext().getString(R.string.alert_psl_speed_text), averageSpeed, peakSpeed);
                    holder.rowThirdText.setText(speedText);

                    // In this branch row four shows the limit range under its own label, where the
                    // other branch shows the location.
                    holder.rowFourthTitle.setText(R.string.alert_psl_speed_psl_label);

                    String firstPslSpeed = "--";
                    if (item.firstPslSpeed != null) {
                        firstPslSpeed = Math.round(AppUtils.convertSpeed(item.firstPslSpeed)) + " " + AppUtils.getSpeedUnit();
                    }

                    String avgPslSpeed = "--";
                    if (item.averagePslSpeed != null) {
                        avgPslSpeed = Math.round(AppUtils.convertSpeed(item.averagePslSpeed)) + " " + AppUtils.getSpeedUnit();
                    }

                    // Same pattern as above, filled with the first and average limit texts in that
                    // order.
                    String pslSpeedText =
                            String.format(BaseApplication.getAppContext().getString(R.string.alert_psl_speed_psl_text), firstPslSpeed, avgPslSpeed);
                    holder.rowFourthText.setText(pslSpeedText);

                    holder.rowFifthTitle.setText(R.string.alert_idling_title);
                    holder.rowFifthText.setText(AlertNotificationDisplay.formatDuration(item.duration));

                    holder.rowSixthTitle.setText(R.string.alert_location_title);
                    if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                        holder.rowSixthText.setText(item.location.address);
                    } else {
                        holder.rowSixthText.setText("--");
                    }
                }

                break;
            }
            // Reuses only row two, switching its title from driver to location; rows three to six
            // stay hidden.
            case 20:
                holder.rowSecondTitle.setText(R.string.alert_location_title);
                if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                    holder.rowSecondText.setText(item.location.address);
                } else {
                    holder.rowSecondText.setText("--");
                }
                break;
            case 21:
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowThirdTitle.setText(R.string.alert_unauth_count_title);
                // The count is the number of comma-separated entries, so "a,b,c" gives 3;
                // String.split drops trailing empty parts, so "a,b," gives 2.
                if (item.unauthorizedUser != null && !AppUtils.isBlankString(item.unauthorizedUser)) {
                    holder.rowThirdText.setText(item.unauthorizedUser.split(",").length + "");
                } else {
                    holder.rowThirdText.setText("--");
                }

                holder.rowFourth.setVisibility(View.VISIBLE);
                holder.rowFourthTitle.setText(R.string.alert_location_title);
                if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                    holder.rowFourthText.setText(item.location.address);
                } else {
                    holder.rowFourthText.setText("--");
                }
                break;
            case 41:
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowThirdTitle.setText(R.string.alert_cam_status);

                String camStatus = BaseApplication.getAppContext().getString(R.string.alert_cam_status_connected);
                // Null is tested first, so the comparison with 0 runs only on a present value;
                // null or 0 means disconnected and any other value means connected.
                if (item.eventOnOff == null || item.eventOnOff == 0) {
                    camStatus = BaseApplication.getAppContext().getString(R.string.alert_cam_status_disconnected);
                }

                holder.rowThirdText.setText(camStatus);

                holder.rowFourth.setVisibility(View.VISIBLE);
                holder.rowFourthTitle.setText(R.string.alert_location_title);
                if (item.location != null && !AppUtils.isBlankString(item.location.address)) {
                    holder.rowFourthText.setText(item.location.address);
                } else {
                    holder.rowFourthText.setText("--");
                }
                break;
            case 47:
                holder.rowThird.setVisibility(View.VISIBLE);
                holder.rowThirdTitle.setText(R.string.alert_tpms_event_title);
                // The sub-types text is shown as stored, with "--" when it is blank.
                if (!AppUtils.isBlankString(item.subTypes)) {
                    holder.rowThirdText.setText(item.subTypes);
                } else {
                    holder.rowThirdText.setText("--");
                }
                break;
            default:
                break;
        }

        // Both acknowledge controls start hidden, for the same recycling reason as the rows.
        holder.ackButton.setVisibility(View.GONE);
        holder.ackConfirmedButton.setVisibility(View.GONE);

        // With the acknowledgement setting on, popup alerts show either the confirmed marker or a
        // tappable button, and other priorities show neither. POPUP checks the alert's own
        // acknowledged state, while POPUP_EVERYUSER checks the current user's.
        if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS_ACK", false)) {
            if ("POPUP".equals(item.priority) || "POPUP_EVERYUSER".equals(item.priority)) {
                if (("POPUP".equals(item.priority) && item.isAcknowledged()) || (
                        "POPUP_EVERYUSER".equals(item.priority) && item.isAcknowledgedByCurrentUser())) {
                    holder.ackConfirmedButton.setVisibility(View.VISIBLE);
                } else {
                    holder.ackButton.setVisibility(View.VISIBLE);
                    // A new click listener is attached on each bind; it passes the holder itself
                    // to the listener, not the item or the position.
                    holder.ackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (listener != null) {
                                listener.onAckClick(holder);
                            }
                        }
                    });
                }
            }
        } else {
            // With the setting off or absent (the default is false), the tappable button never
            // appears, but a popup alert that is already acknowledged still shows the confirmed
            // marker.
            if ("POPUP".equals(item.priority) || "POPUP_EVERYUSER".equals(item.priority)) {
                if (("POPUP".equals(item.priority) && item.isAcknowledged()) || (
                        "POPUP_EVERYUSER".equals(item.priority) && item.isAcknowledgedByCurrentUser())) {
                    holder.ackConfirmedButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent to get its layout params but does not attach the view,
        // because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_list_item, parent, false);
        return new AlertViewHolder(view);
    }

    /**
     * Replaces the list reference and redraws every row; null is accepted and empties the list.
     */
    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Package-private; it can be called before or after setItems because the listener is read only
     * on a tap.
     */
    void setListener(OnAlertAckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates an AlertViewHolder.
        AlertViewHolder holder = (AlertViewHolder) viewHolder;
        bindItem(holder, position);
    }

    /**
     * Implemented by the list's owner to react to an acknowledge tap; it receives the holder of
     * the tapped card.
     */
    public interface OnAlertAckListener {
        void onAckClick(AlertViewHolder holder);
    }

    /**
     * Caches every view that bindItem touches, so the lookups happen once per inflated card rather
     * than on each bind.
     */
    class AlertViewHolder extends RecyclerView.ViewHolder {
        View foreground;
        ImageView icon;
        TextView title;
        TextView time;

        View rowFirst;
        TextView rowFirstTitle;
        TextView rowFirstText;

        View rowSecond;
        TextView rowSecondTitle;
        TextView rowSecondText;

        View rowThird;
        TextView rowThirdTitle;
        TextView rowThirdText;

        View rowFourth;
        TextView rowFourthTitle;
        TextView rowFourthText;

        View rowFifth;
        TextView rowFifthTitle;
        TextView rowFifthText;

        View rowSixth;
        TextView rowSixthTitle;
        TextView rowSixthText;

        TextView ackButton;
        TextView ackConfirmedButton;

        AlertViewHolder(View itemView) {
            super(itemView);

            // The other views are all looked up inside the foreground view, so the layout must
            // nest them under alert_list_foreground or these lookups return null.
            foreground = itemView.findViewById(R.id.alert_list_foreground);
            icon = foreground.findViewById(R.id.alert_list_icon);
            title = foreground.findViewById(R.id.alert_list_title);
            time = foreground.findViewById(R.id.alert_list_time);
            ackButton = foreground.findViewById(R.id.alert_list_btn_ack);
            ackConfirmedButton = foreground.findViewById(R.id.alert_list_btn_ack_confirmed);

            rowFirst = foreground.findViewById(R.id.alert_list_row_first);
            rowFirstTitle = foreground.findViewById(R.id.alert_list_row_first_title);
            rowFirstText = foreground.findViewById(R.id.alert_list_row_first_text);

            rowSecond = foreground.findViewById(R.id.alert_list_row_second);
            rowSecondTitle = foreground.findViewById(R.id.alert_list_row_second_title);
            rowSecondText = foreground.findViewById(R.id.alert_list_row_second_text);

            rowThird = foreground.findViewById(R.id.alert_list_row_third);
            rowThirdTitle = foreground.findViewById(R.id.alert_list_row_third_title);
            rowThirdText = foreground.findViewById(R.id.alert_list_row_third_text);

            rowFourth = foreground.findViewById(R.id.alert_list_row_fourth);
            rowFourthTitle = foreground.findViewById(R.id.alert_list_row_fourth_title);
            rowFourthText = foreground.findViewById(R.id.alert_list_row_fourth_text);

            rowFifth = foreground.findViewById(R.id.alert_list_row_fifth);
            rowFifthTitle = foreground.findViewById(R.id.alert_list_row_fifth_title);
            rowFifthText = foreground.findViewById(R.id.alert_list_row_fifth_text);

            rowSixth = foreground.findViewById(R.id.alert_list_row_sixth);
            rowSixthTitle = foreground.findViewById(R.id.alert_list_row_sixth_title);
            rowSixthText = foreground.findViewById(R.id.alert_list_row_sixth_text);
        }
    }
}
