/*
 * Lists driver coaching videos, each row showing lesson name, assigned and due dates, a thumbnail
 * and a coloured status badge. An email icon, shown when a boolean app setting is on (default on),
 * passes the row's video to OnEmailVideoListener. Videos are replaced through setVideos or
 * setVideosWithOffset. The offset is subtracted from the count while positions still index from
 * the start of the list, so the last offset entries are not shown.
 */
package com.evvivan.smartfleet.ui.fragments.drivingdynamics;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.DriverCoachingVideo;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

public class CoachingVideoAdapter extends BaseAdapter {
    /**
     * Raw list; getItem casts each element to DriverCoachingVideo.
     */
    private ArrayList videos;
    private final OnEmailVideoListener listener;
    /**
     * With ten videos and an offset of 3, getCount is 7 and rows 0 to 6 are shown.
     */
    private int offset;

    CoachingVideoAdapter(OnEmailVideoListener listener) {
        this.listener = listener;
        this.offset = 0;
    }

    @Override
    public int getCount() {
        return (videos == null) ? 0 : videos.size() - offset;
    }

    @Override
    public DriverCoachingVideo getItem(int position) {
        return (DriverCoachingVideo) videos.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows carry state from another video, so every colour, icon and visibility below
        // is set again on each bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dt_training_video_item, parent, false);
        }

        final DriverCoachingVideo video = getItem(position);

        // A blank lesson name is shown as "-".
        String lessonName = "-";
        if (!AppUtils.isBlankString(video.getLessonName())) {
            lessonName = video.getLessonName();
        }
        ((TextViewWithCustomFont) convertView.findViewById(R.id.dt_video_title))
            .setText(lessonName);

        ImageView emailView = (ImageView) convertView.findViewById(R.id.dd_email_video);
        // Read on every bind, so a changed setting takes effect the next time rows are redrawn.
        if (AppSettings.getInstance()
            .getBoolean("DRIVER_COACHING_EMAIL_LINK", true)) {
            emailView.setVisibility(View.VISIBLE);
            emailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEmailVideo(video);
                    }
                }
            });
        } else {
            emailView.setVisibility(View.GONE);
        }

        String assignedDate;
        if (!AppUtils.isBlankString(String.valueOf(video.getStartsAt())) && !AppUtils
            .isBlankString(String.valueOf(video.getStartsAt()))) {
            assignedDate = AppUtils.formatTimestamp(video.getStartsAt(), false, "");
        } else {
            assignedDate = "-";
        }

        ((TextViewWithCustomFont) convertView.findViewById(R.id.dt_video_assigned_on_date))
            .setText(assignedDate);

        TextViewWithCustomFont dueDate =
            (TextViewWithCustomFont) convertView.findViewById(R.id.dt_video_due_date_value);
        dueDate.setText(AppUtils.formatTimestamp(video.getExpiredAt(), false, ""));
        // Reset each bind because the overdue branch recolours the due date and rows are recycled.
        dueDate.setTextColor(Color.parseColor("#42515E"));

        TextViewWithCustomFont status =
            (TextViewWithCustomFont) convertView.findViewById(R.id.dt_video_completion_status);

        ImageView thumbNail = convertView.findViewById(R.id.dt_video_thumbnail);

        // Play icon by default; only the completed branch replaces it.
        thumbNail.setImageResource(R.drawable.play_button);

        // Order of checks: blank status means not started; "completed" wins even when past due;
        // then overdue if expiry is positive and already passed; then "incomplete"; anything else
        // is not started. For example, "incomplete" with expiry an hour ago shows overdue, and the
        // due date takes the overdue colour.
        int color;
        if (AppUtils.isBlankString(video.getStatus())) {
            status.setText(BaseApplication.getAppContext().getText(R.string.dt_video_not_started));
            color = Color.parseColor("#0069B1");
        } else if (video.getStatus().equalsIgnoreCase("completed")) {
            status.setText(BaseApplication.getAppContext().getText(R.string.dt_video_completed));
            color = Color.parseColor("#00AD46");
            thumbNail.setImageResource(R.drawable.ic_permission_granted);
        } else if (!(video.getExpiredAt() == null || video.getExpiredAt() <= 0)
            && video.getExpiredAt() <= System.currentTimeMillis()) {
            color = Color.parseColor("#D0021B");
            dueDate.setTextColor(color);
            status.setText(R.string.dt_video_overdue);
        } else if (video.getStatus().equalsIgnoreCase("incomplete")) {
            status.setText(BaseApplication.getAppContext().getText(R.string.dt_video_incomplete));
            color = Color.parseColor("#F5A623");
        } else {
            status.setText(BaseApplication.getAppContext().getText(R.string.dt_video_not_started));
            color = Color.parseColor("#0069B1");
        }

        // One colour drives both the text and a 1dp badge border; the status background must be a
        // GradientDrawable.
        status.setTextColor(color);
        ((GradientDrawable) status.getBackground()).setStroke(
            BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp1),
            color);

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Position is the id, so ids change whenever the list or offset changes.
        return position;
    }

    /**
     * Keeps whatever offset was set earlier.
     */
    void setVideos(ArrayList videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public void setVideosWithOffset(ArrayList videos, int currentEventCount) {
        this.videos = videos;

        // Negative counts are treated as no offset.
        if (currentEventCount < 0) {
            offset = 0;
        } else {
            offset = currentEventCount;
        }

        notifyDataSetChanged();
    }

    public interface OnEmailVideoListener {
        void onEmailVideo(DriverCoachingVideo video);
    }
}
