/*
 * Turns a list of group events and a map from each group event to its follow-up events into an
 * expandable list. Each group row summarizes one SafetyEvent: its time, driver, address, speed and
 * type-specific extras, plus a duration measured to its last child. Each child row shows one
 * follow-up event in a shorter form. Both row types read timeZone and dateMode to format times,
 * and updateData and setTimeZoneAndMode replace that state and call notifyDataSetChanged so the
 * rows are rebuilt. Rows share buildAddressText and hand sensor readings to the nested
 * SensorAdapter, and video icon taps go to the listener given at construction.
 */
package com.evvivan.smartfleet.ui.fragments.breadcrumb;

import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.SafetyEvent;
import com.evvivan.smartfleet.ui.widget.CustomFontSpan;
import com.evvivan.smartfleet.ui.widget.ExpandableGridView;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.Utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Children are looked up in childrenByGroup with the group object itself as the key, so the map's
 * keys must equal the objects held in groups.
 */
public class BreadcrumbAdapter extends BaseExpandableListAdapter {
    /**
     * Group events in display order; a group position indexes straight into this list, and each
     * element is cast to SafetyEvent when its row is bound.
     */
    private ArrayList groups;

    /**
     * Maps a group event to an ArrayList of its child SafetyEvents. A group with no entry has zero
     * children, and the last child in its list is treated as the end point for durations, averages
     * and peak speeds.
     */
    private HashMap childrenByGroup;

    /**
     * Zone used to render the timestamp and the day-of-year check of every row.
     */
    private TimeZone timeZone;

    /**
     * Compared with each event's day of year in timeZone to decide whether a row also shows a date
     * line.
     */
    private int dateMode;

    /**
     * Decides which header type gets the summary title for idling and speeding groups with
     * children; it starts as true and only updateData changes it.
     */
    private boolean includeStarted;

    /**
     * May be null, in which case taps on the video icon do nothing.
     */
    private final VideoLinkListener listener;

    /**
     * Called with the group event whose video icon was tapped.
     */
    public interface VideoLinkListener {
        void onVideoLinkClick(final SafetyEvent event);
    }

    /**
     * The list and map are stored without copying, so later changes the caller makes to them show
     * up on the next redraw.
     */
    BreadcrumbAdapter(ArrayList groups, HashMap childrenByGroup, TimeZone timeZone, int dateMode, VideoLinkListener videoLinkListener) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.timeZone = timeZone;
        this.dateMode = dateMode;
        this.includeStarted = true;
        this.listener = videoLinkListener;
    }

    /**
     * Replaces all row data at once and redraws; the new groups must match the new map's keys.
     */
    public void updateData(boolean includeStarted, ArrayList groups, HashMap childrenByGroup) {
        this.groups = groups;
        this.childrenByGroup = childrenByGroup;
        this.includeStarted = includeStarted;

        notifyDataSetChanged();
    }

    /**
     * Zone and date mode only affect how rows are formatted, so a redraw is enough to apply them.
     */
    void setTimeZoneAndMode(TimeZone timeZone, int dateMode) {
        this.timeZone = timeZone;
        this.dateMode = dateMode;

        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Looks the children up by the group object at groupPosition, and returns null when that
        // group has no map entry.
        ArrayList children = (ArrayList) childrenByGroup.get(groups.get(groupPosition));

        if (children != null) {
            return children.get(childPosition);
        }

        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are child positions, so they repeat across groups; hasStableIds returns false to
        // match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView,
            final ViewGroup parent) {

        // Reuses the recycled row when one is passed in, and otherwise inflates bc_list_child
        // without a parent.
        View rootView = convertView;
        if (rootView == null) {
            rootView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.bc_list_child, null);
        }

        View sensorLayout = rootView.findViewById(R.id.bc_child_event_sensor_layout);
        final View viewLessButton = rootView.findViewById(R.id.view_less_btn);
        // Only the last child of a group shows the view-less button, so the collapse control
        // appears once, at the end of the expanded block.
        viewLessButton.setVisibility(isLastChild ? View.VISIBLE : View.GONE);

        ExpandableGridView sensorGridView = (ExpandableGridView) rootView.findViewById(R.id.bc_child_event_sensor_grid);
        sensorGridView.setExpanded(true);

        TextView tagLabel = (TextView) rootView.findViewById(R.id.bc_child_event_tag);
        // Hidden on every bind so that a recycled row does not keep an earlier event's tag; the
        // switch below turns it back on for idling and speeding events.
        tagLabel.setVisibility(View.GONE);

        // groupPosition and parent are captured by the listener, which is set fresh on each bind
        // so a recycled button collapses the right group.
        final ViewGroup finalParent = parent;

        viewLessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileLogger.debug("BreadcrumbAdapter", "view less click " + finalParent);
                // Collapses the group only when the hosting view is an ExpandableListView; any
                // other parent just gets the log line.
                if (finalParent instanceof ExpandableListView) {
                    ((ExpandableListView) finalParent).collapseGroup(groupPosition);
                }
            }
        });

        // The child must exist, since its fields are read straight away; getChild returns null
        // only for a group that has no map entry.
        SafetyEvent evt = (SafetyEvent) getChild(groupPosition, childPosition);

        // dt is needed only for the day-of-year test and the date line. The time text itself comes
        // from Utils.formatTimeInZone using the same zone.
        DateTime dt = new DateTime(evt.dateAndTime).withZone(DateTimeZone.forTimeZone(this.timeZone));
        String timeStr = Utils.formatTimeInZone(evt.dateAndTime, DateTimeZone.forTimeZone(this.timeZone));

        // A "dd MMM" date line goes above the time only when dateMode is positive and differs from
        // dt.getDayOfYear(). With dateMode 0 or less the label holds the time alone.
        if (dateMode > 0 && dateMode != dt.getDayOfYear()) {
            // For example, with dateMode 40 and an event on day 41 in timeZone, the label reads
            // "10 Feb", then a newline, then the time. Locale.US fixes the month abbreviation.
            timeStr = dt.withTimeAtStartOfDay().toString("dd MMM", Locale.US) + "\n" + timeStr;
        }

        ((TextView) rootView.findViewById(R.id.bc_child_time)).setText(timeStr);

        // Gives the landmark in brackets followed by the address, or "--" when the address is
        // blank.
        SpannableStringBuilder addressText = buildAddressText(evt.nearestLandmarkName, evt.address);

        ((TextView) rootView.findViewById(R.id.bc_child_event_address)).setText(addressText);

        // A non-null speed is converted with Utils.convertSpeed and rounded, so a converted 52.6
        // shows as "53" plus the unit; a null speed keeps "--".
        String speedStr = "--";

        if (evt.speed != null) {
            double speed = Utils.convertSpeed(evt.speed);
            speedStr = Math.round(speed) + " " + Utils.getSpeedUnit();
        }

        ((TextView) rootView.findViewById(R.id.bc_child_event_speed)).setText(!Utils.isBlankString(
                speedStr) ? speedStr : "--");

        // Idling children show their name as a tag with no speed, and speeding children show the
        // tag with the speed. Trip ends hide the speed, while GPS and all other types show it.
        // Every branch sets the speed layout's visibility, so a recycled row never keeps a stale
        // state.
        switch (evt.eventType) {
        case "IDLING_MESSAGE":
        case "IDLING_ENDED":
        case "IDLING_STARTED":
            tagLabel.setText(Html.fromHtml(evt.eventName));
            tagLabel.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bc_child_event_speed_layout).setVisibility(View.GONE);
            break;
        case "OVER_SPEEDING_MESSAGE":
        case "OVER_SPEEDING_ENDED":
        case "OVER_SPEEDING_STARTED":
        case "OVER_SPEEDING":
            tagLabel.setText(Html.fromHtml(evt.eventName));
            tagLabel.setVisibility(View.VISIBLE);
            // Falls through to show the speed layout.
        case "GPS_MESSAGE":
            rootView.findViewById(R.id.bc_child_event_speed_layout).setVisibility(View.VISIBLE);
            break;
        case "TRIP_END_MESSAGE":
            rootView.findViewById(R.id.bc_child_event_speed_layout).setVisibility(View.GONE);
            break;
        default:
            rootView.findViewById(R.id.bc_child_event_speed_layout).setVisibility(View.VISIBLE);
        }

        // The sensor grid appears only when the event has readings. A new SensorAdapter is created
        // on every bind, and it sorts the event's own list in place.
        List<SafetyEvent.SensorReading> sensorData = evt.sensorData;
        if (sensorData != null && !sensorData.isEmpty()) {
            sensorLayout.setVisibility(View.VISIBLE);
            sensorGridView.setAdapter(new SensorAdapter(evt.sensorData));
        } else {
            sensorLayout.setVisibility(View.GONE);
        }

        return rootView;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns zero when the group has no map entry, which also hides the more-events text in
        // the group row.
        ArrayList children = (ArrayList) childrenByGroup.get(groups.get(groupPosition));

        if (children != null) {
            return children.size();
        }

        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled header when one is passed in, and otherwise inflates bc_list_header
        // without a parent.
        View rootView = convertView;
        if (rootView == null) {
            rootView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.bc_list_header, null);
        }

        TextView nameText = (TextView) rootView.findViewById(R.id.bc_event_name);

        ImageView videoLink = (ImageView) rootView.findViewById(R.id.bc_event_video_link);

        TextView moreEvents = (TextView) rootView.findViewById(R.id.bc_more_events);

        ImageView moreIc = (ImageView) rootView.findViewById(R.id.bc_more_ic);

        View speedLayout = rootView.findViewById(R.id.bc_event_speed_layout);

        TextView speedText = (TextView) rootView.findViewById(R.id.bc_event_speed);

        TextView durationText = (TextView) rootView.findViewById(R.id.bc_event_duration);

        TextView tagLabel = (TextView) rootView.findViewById(R.id.bc_event_tag);

        View viewMoreButton = rootView.findViewById(R.id.view_more_btn);

        View sensorLayout = rootView.findViewById(R.id.bc_event_sensor_layout);

        ExpandableGridView sensorGridView = (ExpandableGridView) rootView.findViewById(R.id.bc_event_sensor_grid);
        sensorGridView.setExpanded(true);

        // Resets every optional part to hidden before binding, because a recycled header may come
        // from another event type; only the type switch below shows the pieces that apply.
        rootView.findViewById(R.id.bc_extra_info_layout_1).setVisibility(View.GONE);
        rootView.findViewById(R.id.bc_extra_info_layout_2).setVisibility(View.GONE);
        speedLayout.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        viewMoreButton.setVisibility(View.GONE);
        tagLabel.setVisibility(View.GONE);

        SafetyEvent evt = (SafetyEvent) getGroup(groupPosition);

        // Later decides whether the more-events text and its icon appear, and what that text says.
        int childrenCount = getChildrenCount(groupPosition);

        DateTime dt = new DateTime(evt.dateAndTime).withZone(DateTimeZone.forTimeZone(this.timeZone));
        String timeStr = Utils.formatTimeInZone(evt.dateAndTime, DateTimeZone.forTimeZone(this.timeZone));

        if (dateMode > 0 && dateMode != dt.getDayOfYear()) {
            timeStr = dt.withTimeAtStartOfDay().toString("dd MMM", Locale.US) + "\n" + timeStr;
        }

        ((TextView) rootView.findViewById(R.id.bc_time)).setText(timeStr);

        // With no children, the more-events text becomes INVISIBLE, so it still takes up space,
        // and the icon becomes GONE. With children, an expanded header repeats timeStr, while a
        // collapsed one with 3 children shows "+3 " followed by the lowercased more string.
        if (childrenCount == 0) {
            moreEvents.setVisibility(View.INVISIBLE);
            moreIc.setVisibility(View.GONE);
        } else {
            moreEvents.setVisibility(View.VISIBLE);
            moreIc.setVisibility(View.VISIBLE);

            if (isExpanded) {
                moreEvents.setText(timeStr);
            } else {
                moreEvents.setText("+" + childrenCount + " " +
                        AppNavigator.getInstance().getContext().getString(R.string.more).toLowerCase());
            }
        }

        // Expanded headers get a flat white bottom background, and collapsed ones get the
        // rounded-bottom drawable.
        if (isExpanded) {
            rootView.findViewById(R.id.bottom_relative_layout).setBackgroundColor(
                    ContextCompat.getColor(BaseApplication.getAppContext(),
                            android.R.color.white));
        } else {
            rootView.findViewById(R.id.bottom_relative_layout)
                    .setBackground(ContextCompat.getDrawable(AppNavigator.getInstance().getContext(),
                            R.drawable.rounded_bottom_borders_white));
        }

        // Sets the default title from eventName parsed as HTML; the idling, speeding and GPS cases
        // below may replace it.
        nameText.setText(Html.fromHtml(evt.eventName));

        // Joins whichever of the first and last names are non-blank. trim removes the extra space
        // when one is missing, and an empty result shows "--".
        String name = (!Utils.isBlankString(evt.firstName) ? evt.firstName : "") + " " +
                (!Utils.isBlankString(evt.lastName) ? evt.lastName : "");

        name = name.trim();

        ((TextView) rootView.findViewById(R.id.bc_driver_name)).setText(!Utils.isBlankString(name) ? name :
                "--");

        SpannableStringBuilder addressText = buildAddressText(evt.nearestLandmarkName, evt.address);

        ((TextView) rootView.findViewById(R.id.bc_event_address)).setText(addressText);

        String speedStr = "--";

        if (evt.speed != null) {
            double speed = Utils.convertSpeed(evt.speed);
            speedStr = Math.round(speed) + " " + Utils.getSpeedUnit();
        }

        speedText.setText(speedStr);

        // The icon shows when the event has any media: a video link, a secondary video link or at
        // least one snapshot.
        if (Utils.isBlankString(evt.videoLink)
                && Utils.isBlankString(evt.secondaryVideoLink)
                && (evt.snapshotLinks == null || evt.snapshotLinks.isEmpty())) {
            videoLink.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from reporting an earlier event.
            videoLink.setOnClickListener(null);
        } else {
            videoLink.setVisibility(View.VISIBLE);
            videoLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onVideoLinkClick(evt);
                    }
                }
            });
        }

        // This is the same lookup getChildrenCount makes, keyed by the bound event itself.
        ArrayList children = (ArrayList) childrenByGroup.get(evt);

        // Several cases have no break and run on into the next. STARTED flows into ENDED, and
        // ENDED into MESSAGE, for both idling and speeding. All idling cases then continue into
        // TRIP_END_MESSAGE to reuse its duration handling.
        switch (evt.eventType) {
        case "IDLING_STARTED":
            // With includeStarted true, a STARTED header that has children takes the idling
            // summary title.
            if (children != null && !children.isEmpty() && includeStarted) {
                nameText.setText(R.string.score_subscore_idling);
            }

        // Reached both by ENDED and by STARTED running on. A STARTED header with children
        // therefore gets the summary title whatever includeStarted is, while an ENDED header gets
        // it only when includeStarted is false.
        case "IDLING_ENDED":
            if (!includeStarted) {
                if (children != null && !children.isEmpty()) {
                    nameText.setText(R.string.score_subscore_idling);
                }
            }

        case "IDLING_MESSAGE":
            // Any idling header with children keeps its original eventName as a tag, shown beside
            // whatever title it now has.
            if (children != null && !children.isEmpty()) {
                tagLabel.setText(Html.fromHtml(evt.eventName));
                tagLabel.setVisibility(View.VISIBLE);
            }

            nameText.setTextColor(ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.text_color_orange));
            speedLayout.setVisibility(View.GONE);
            // Falls through to the duration handling of the trip end.
        case "TRIP_END_MESSAGE":
            // Reached directly by trip ends and by every idling case.
            speedLayout.setVisibility(View.GONE);
            if (children != null && !children.isEmpty()) {
                durationText.setVisibility(View.VISIBLE);
                // The view-more button shows only while the group is collapsed.
                viewMoreButton.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
                // Shows the seconds from this event to the last child; for example, 1,000,000 ms
                // and 1,600,000 ms give 600 before Utils.formatDuration. abs keeps the value
                // positive even when the last child is earlier.
                durationText.setText(Utils.formatDuration(Math.abs(
                        (((SafetyEvent) children.get(children.size() -
                                1)).dateAndTime - evt.dateAndTime) / 1000)));
            }

            // Only a real trip end switches to the accent color; idling cases arriving here keep
            // the orange set above.
            if (evt.eventType.equals("TRIP_END_MESSAGE")) {
                nameText.setTextColor(ContextCompat
                        .getColor(BaseApplication.getAppContext(), R.color.color_accent));
            }

            break;
        case "GPS_MESSAGE":
            speedLayout.setVisibility(View.VISIBLE);
            // GPS headers always use the proxy label, whatever eventName holds.
            nameText.setText(R.string.bc_gps_tracking_proxy_label);

            // Stays null, and so shows "--", unless it can be derived from the children or taken
            // from the event itself.
            Double speedAvg = null;
            if (children != null && !children.isEmpty()) {
                durationText.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

                durationText.setText(Utils.formatDuration(Math.abs(
                        (((SafetyEvent) children.get(children.size() -
                                1)).dateAndTime - evt.dateAndTime) / 1000)));

                // The average needs a distance on both the first and last event. For example,
                // distances 12 and 42 over 1,800,000 ms give 30 / 0.5 h = 60 per hour in the
                // distance's own unit, before convertSpeed.
                if (((SafetyEvent) children.get(children.size() - 1)).distance != null && evt.distance != null) {
                    // Distance covered divided by the elapsed time in hours.
                    speedAvg = (((SafetyEvent) children.get(children.size() -
                            1)).distance - evt.distance) / ((((SafetyEvent) children.get(children.size() -
                            1)).dateAndTime - evt.dateAndTime) / (60D * 60 * 1000));
                }
            } else {
                // A GPS header without children falls back to its own instantaneous speed.
                speedAvg = evt.speed;
            }

            String speedAvgStr = "--";

            if (speedAvg != null) {
                double convertedSpeed = Utils.convertSpeed(speedAvg);
                speedAvgStr = Math.round(convertedSpeed) + " " + Utils.getSpeedUnit();
            }

            // GPS headers use only the first extra info row.
            rootView.findViewById(R.id.bc_extra_info_layout_1).setVisibility(View.VISIBLE);

            ((TextView) rootView.findViewById(R.id.bc_info1_label)).setText(
                    R.string.trips_list_view_speed_avg);
            ((TextView) rootView.findViewById(R.id.bc_info1_value)).setText(speedAvgStr);

            nameText.setTextColor(ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.color_accent));
            break;
        case "OVER_SPEEDING_STARTED":
            if (children != null && !children.isEmpty() && includeStarted) {
                nameText.setText(R.string.score_subscore_speeding);
            }

        // Speeding follows the same rule as idling: a STARTED header with children always gets the
        // speeding title, while an ENDED header gets it only when includeStarted is false.
        case "OVER_SPEEDING_ENDED":
            if (!includeStarted) {
                if (children != null && !children.isEmpty()) {
                    nameText.setText(R.string.score_subscore_speeding);
                }
            }

        case "OVER_SPEEDING_MESSAGE":
        case "OVER_SPEEDING":
            // Every speeding case ends up here.
            speedLayout.setVisibility(View.VISIBLE);

            String peakSped = "--";
            String avgSped = "--";

            if (children != null && !children.isEmpty()) {
                durationText.setVisibility(View.VISIBLE);
                viewMoreButton.setVisibility(isExpanded ? View.GONE : View.VISIBLE);

                SafetyEvent lastEvent = (SafetyEvent) children.get(children.size() - 1);

                durationText.setText(Utils.formatDuration(Math.abs((lastEvent.dateAndTime - evt.dateAndTime) / 1000)));

                // Peak and average speeds are read only when the last child is
                // OVER_SPEEDING_ENDED; otherwise both stay "--", though the duration still shows.
                if ("OVER_SPEEDING_ENDED".equals(lastEvent.eventType)) {
                    if (lastEvent.overSpeedPeakSpeed != null) {
                        double speed = Utils.convertSpeed(lastEvent.overSpeedPeakSpeed);
                        peakSped = Math.round(speed) + " " + Utils.getSpeedUnit();
                    }

                    if (lastEvent.overSpeedAverageSpeed != null) {
                        double speed = Utils.convertSpeed(lastEvent.overSpeedAverageSpeed);
                        avgSped = Math.round(speed) + " " + Utils.getSpeedUnit();
                    }
                }

                // Headers with children keep their original eventName as a tag beside the summary
                // title.
                tagLabel.setText(Html.fromHtml(evt.eventName));
                tagLabel.setVisibility(View.VISIBLE);
            }

            rootView.findViewById(R.id.bc_extra_info_layout_1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bc_extra_info_layout_2).setVisibility(View.VISIBLE);

            ((TextView) rootView.findViewById(R.id.bc_info1_label)).setText(
                    R.string.trips_list_view_speed_max);
            ((TextView) rootView.findViewById(R.id.bc_info1_value)).setText(peakSped);

            ((TextView) rootView.findViewById(R.id.bc_info2_label)).setText(
                    R.string.trips_list_view_speed_avg);
            ((TextView) rootView.findViewById(R.id.bc_info2_value)).setText(avgSped);

            nameText.setTextColor(ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.text_color_red));
            break;
        // Initial and final speeds come from the event's own hardbrake fields, and the plain speed
        // row is hidden.
        case "HARD_CORE_BRAKING_MESSAGE":
        case "HARD_ACCELERATION_MESSAGE":
        case "HARD_BREAKING_MESSAGE":
            String initialSpeed = "--";
            String finalSpeed = "--";

            speedLayout.setVisibility(View.GONE);

            if (evt.hardbrakeInitialSpeed != null) {
                double speed = Utils.convertSpeed(evt.hardbrakeInitialSpeed);
                initialSpeed = Math.round(speed) + " " + Utils.getSpeedUnit();
            }

            if (evt.hardbrakeFinalSpeed != null) {
                double speed = Utils.convertSpeed(evt.hardbrakeFinalSpeed);
                finalSpeed = Math.round(speed) + " " + Utils.getSpeedUnit();
            }

            rootView.findViewById(R.id.bc_extra_info_layout_1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bc_extra_info_layout_2).setVisibility(View.VISIBLE);

            ((TextView) rootView.findViewById(R.id.bc_info1_label)).setText(
                    R.string.trips_events_info_speed_initial);
            ((TextView) rootView.findViewById(R.id.bc_info1_value)).setText(initialSpeed);

            ((TextView) rootView.findViewById(R.id.bc_info2_label)).setText(
                    R.string.trips_events_info_speed_final);
            ((TextView) rootView.findViewById(R.id.bc_info2_value)).setText(finalSpeed);

            nameText.setTextColor(ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.text_color_red));
            break;
        // Uses a fixed color literal instead of a resource. speedLayout stays hidden from the
        // reset above, because this case never shows it.
        case "ACCIDENT_DETECTION":
            nameText.setTextColor(Color.parseColor("#d72531"));

            String initialSpeedAcc = "--";
            String finalSpeedAcc = "--";

            if (evt.accInitialSpeed != null) {
                double speed = Utils.convertSpeed(evt.accInitialSpeed);
                initialSpeedAcc = Math.round(speed) + " " + Utils.getSpeedUnit();
            }

            if (evt.accFinalSpeed != null) {
                double speed = Utils.convertSpeed(evt.accFinalSpeed);
                finalSpeedAcc = Math.round(speed) + " " + Utils.getSpeedUnit();
            }

            rootView.findViewById(R.id.bc_extra_info_layout_1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bc_extra_info_layout_2).setVisibility(View.VISIBLE);

            ((TextView) rootView.findViewById(R.id.bc_info1_label)).setText(
                    R.string.trips_events_info_speed_initial);
            ((TextView) rootView.findViewById(R.id.bc_info1_value)).setText(initialSpeedAcc);

            ((TextView) rootView.findViewById(R.id.bc_info2_label)).setText(
                    R.string.trips_events_info_speed_final);
            ((TextView) rootView.findViewById(R.id.bc_info2_value)).setText(finalSpeedAcc);
            break;
        // Disconnect and backup events are colored orange and show the plain speed.
        case "REAL_TIME_DISCONNECT_EVENT":
        case "DISCONNECT":
        case "VEHICLE_BACKUP_EVENT":
            nameText.setTextColor(ContextCompat
                    .getColor(BaseApplication.getAppContext(), R.color.text_color_orange));
            speedLayout.setVisibility(View.VISIBLE);
            break;
        // All other types show the plain speed with the accent-colored title.
        default:
            nameText.setTextColor(
                    ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
            speedLayout.setVisibility(View.VISIBLE);
        }

        // Works as in getChildView: the grid appears only for events with readings, and their list
        // is sorted in place.
        List<SafetyEvent.SensorReading> sensorData = evt.sensorData;
        if (sensorData != null && !sensorData.isEmpty()) {
            sensorLayout.setVisibility(View.VISIBLE);
            sensorGridView.setAdapter(new SensorAdapter(evt.sensorData));
        } else {
            sensorLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows cannot be selected; their buttons handle clicks instead.
        return false;
    }

    /**
     * A blank address returns "--" at once, even when a landmark is given; past that return,
     * address is non-blank.
     */
    public static SpannableStringBuilder buildAddressText(String nearestLandmark, String address) {
        if (Utils.isBlankString(address)) {
            return new SpannableStringBuilder("--");
        }

        // Each call builds its own span objects, so the results of separate calls never share
        // spans.
        CustomFontSpan fontSpan = new CustomFontSpan(
                FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));

        SpannableStringBuilder spannable = new SpannableStringBuilder();

        ForegroundColorSpan textColorSpan = new ForegroundColorSpan(ContextCompat.getColor(
                BaseApplication.getAppContext(), R.color.text_color));
        ForegroundColorSpan light_text_colorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_light));

        if (!Utils.isBlankString(nearestLandmark)) {
            // For example, landmark "Depot" and address "Main St" give "[Depot] - Main St", with
            // the bracketed part bold in text_color and the address in text_color_light.
            Spannable styledSpannable = new SpannableString("[" + nearestLandmark + "]");
            styledSpannable.setSpan(textColorSpan, 0, styledSpannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledSpannable.setSpan(fontSpan, 0, styledSpannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.append(styledSpannable);
        }

        if (!Utils.isBlankString(nearestLandmark) && !Utils.isBlankString(address)) {
            spannable.append(" - ");
        }

        if (!Utils.isBlankString(address)) {
            Spannable styledSpannable = new SpannableString(address);
            styledSpannable.setSpan(light_text_colorSpan,
                    0,
                    styledSpannable.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.append(styledSpannable);
        }

        return spannable;
    }

    /**
     * Feeds one event's sensor readings into a grid, showing each reading's name and temperature.
     */
    private static class SensorAdapter extends BaseAdapter {
        List<SafetyEvent.SensorReading> sensors;

        SensorAdapter(List<SafetyEvent.SensorReading> sensors) {
            this.sensors = sensors;

            // Sorts the caller's list in place by ascending displayOrder, so the event keeps the
            // sorted order after this call.
            Collections.sort(sensors,
                    new Comparator<SafetyEvent.SensorReading>() {
                        @Override
                        public int compare(SafetyEvent.SensorReading sensorReading, SafetyEvent.SensorReading t1) {
                            return sensorReading.displayOrder - t1.displayOrder;
                        }
                    });
        }

        @Override
        public int getCount() {
            return sensors == null ? 0 : sensors.size();
        }

        @Override
        public SafetyEvent.SensorReading getItem(int position) {
            return sensors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView = convertView;

            if (rootView == null) {
                rootView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.bc_list_sensor_item,
                        parent,
                        false);
            }

            SafetyEvent.SensorReading sensorReading = getItem(position);

            TextView nameLabel = (TextView) rootView.findViewById(R.id.bc_list_sensor_name);
            TextView valueLabel = (TextView) rootView.findViewById(R.id.bc_list_sensor_value);

            // Falls back to the serial number when the reading has no name.
            if (!Utils.isBlankString(sensorReading.name)) {
                nameLabel.setText(sensorReading.name);
            } else {
                nameLabel.setText(sensorReading.serialNum);
            }

            int format = R.string.bc_temp_celsius;
            // value must parse as a float and is read as Celsius. For a Fahrenheit unit it is
            // converted, so 20 becomes 20 * 9 / 5 + 32 = 68, and the Fahrenheit format string is
            // used.
            float value = Float.parseFloat(sensorReading.value);

            if ("Fahrenheit".equalsIgnoreCase(sensorReading.unit)) {
                format = R.string.bc_temp_fahrenheit;

                value = (value * 9 / 5) + 32;
            }

            // "#.#" keeps at most one decimal and drops a trailing zero, so 68.0 prints as "68"
            // and 21.46 as "21.5".
            DecimalFormat df = new DecimalFormat("#.#");
            String valueStr = df.format(value);

            // The chosen resource string receives the formatted number as its single format
            // argument.
            valueLabel.setText(String.format(BaseApplication.getAppContext().getString(format), valueStr));

            return rootView;
        }
    }
}
