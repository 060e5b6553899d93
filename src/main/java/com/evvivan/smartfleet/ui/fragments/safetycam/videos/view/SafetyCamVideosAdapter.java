/*
 * Supplies list rows for safety-cam video events. setVideos sorts a list newest first, stores it
 * and refreshes the view. getView then fills each recycled row with the title, icon, a relative
 * date, user, vehicle, address and up to four badges. The showBadges flag, fixed at construction,
 * decides whether badges can replace the address line.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.view;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.BaseApplication;

import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.flexbox.FlexboxLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Customized list adapter to populate the list.
 */
public class SafetyCamVideosAdapter extends BaseAdapter
{
    /**
     * Null until setVideos is called; until then getCount reports zero and getItem returns null.
     */
    private List videos;
    /**
     * Fixed for the adapter's lifetime. When false, rows always show the address line instead of
     * badges.
     */
    private final boolean showBadges;

    SafetyCamVideosAdapter(boolean showBadges)
    {
        this.showBadges = showBadges;
    }

    @Override
    public SafetyCamVideos getItem(int position)
    {
        if (videos != null)
        {
            return (SafetyCamVideos) videos.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    public void setVideos(List videos)
    {
        if (videos != null && !videos.isEmpty())
        {
            // Sorts the caller's list in place and then keeps a reference to that same list.
            Collections.sort(videos, new Comparator<SafetyCamVideos>()
            {
                @Override
                public int compare(SafetyCamVideos one, SafetyCamVideos two)
                {
                    // Arguments are reversed so that larger event times come first, which lists
                    // the newest videos at the top.
                    // Videos without an event time are placed after all others.
                    Long oneTime = one.getEventTime();
                    Long twoTime = two.getEventTime();
                    if (oneTime == null || twoTime == null)
                    {
                        // Example: with one lacking a time and two at 5000, the result is 1, which
                        // places one later; the reverse case gives -1.
                        return oneTime == null ? (twoTime == null ? 0 : 1) : -1;
                    }
                    return Long.compare(twoTime, oneTime);
                }
            });
        }
        this.videos = videos;
        // Runs for null or empty lists too, so the view is cleared in those cases.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        if (videos == null)
        {
            return 0;
        }
        return videos.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.safety_cam_videos_row, parent, false);
        }

        SafetyCamVideos video = getItem(position);

        ImageView thumbNail = convertView.findViewById(R.id.sc_videos_thumbnail_item);

        TextViewWithCustomFont eventName = convertView.findViewById(R.id.sc_event_name_item);
        // The title is parsed as HTML, so any markup in it is rendered rather than shown as text.
        eventName.setText(Html.fromHtml(video.getEventTitle()));
        Drawable drawable = ContextCompat.getDrawable(parent.getContext(), video.getIconResId());
        eventName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        TextView eventDate = convertView.findViewById(R.id.sc_event_date_item);
        if (video.getEventTime() == null)
        {
            eventDate.setText("--");
        }
        else
        {
            // Both instants are cut to the start of their day before counting, so calendar days
            // are compared. An event at 23:50 viewed at 00:10 the next day gives 1 and shows
            // "yesterday".
            Days days = Days.daysBetween(new DateTime(video.getEventTime()).withTimeAtStartOfDay(), new DateTime(System.currentTimeMillis()).withTimeAtStartOfDay());
            // Taking the absolute value makes a one-day gap in either direction count the same.
            int difference = Math.abs(days.getDays());

            if (difference == 0)
            {
                eventDate.setText(Utils.formatTime(video.getEventTime()) + "\n" + BaseApplication.getAppContext().getText(R.string.today));
            }
            else if (difference == 1)
            {
                eventDate.setText(Utils.formatTime(video.getEventTime()) + "\n" + BaseApplication.getAppContext().getText(R.string.yesterday));
            }
            else
            {
                // Events two or more days away show the formatted date under the time.
                eventDate.setText(Utils.formatTime(video.getEventTime()) + "\n" + Utils.formatDate(video.getEventTime(), false, ""));
            }
        }

        TextViewWithCustomFont userName = convertView.findViewById(R.id.sc_user_name_item);
        // Only web admins and admins have the name made visible. For other users this code leaves
        // the view's visibility as it was.
        if (UserManager.getCurrentUser().userType == UserType.WEB_ADMIN.getId() || (UserManager.getCurrentUser().userType == UserType.ADMIN.getId()))
        {
            userName.setVisibility(View.VISIBLE);
        }
        // Missing values show "--" as a placeholder, here and for the vehicle and the address.
        if (Utils.isNullOrEmpty(video.getFullName()))
        {
            userName.setText("--");
        }
        else
        {
            userName.setText(video.getFullName());
        }

        TextView vehicleName = convertView.findViewById(R.id.sc_vehicle_name_item);
        if (Utils.isNullOrEmpty(video.getVehicleName()))
        {
            vehicleName.setText("--");
        }
        else
        {
            vehicleName.setText(video.getVehicleName());
        }

        View addressLayout = convertView.findViewById(R.id.sc_event_location_layout);
        TextView address = convertView.findViewById(R.id.sc_event_location_item);
        if (Utils.isNullOrEmpty(video.getAddress()))
        {
            address.setText("--");
        }
        else
        {
            address.setText(video.getAddress());
        }

        FlexboxLayout badgeLayout = convertView.findViewById(R.id.sc_row_badge_layout);
        // Clears badges left over from a recycled row before adding new ones.
        badgeLayout.removeAllViews();
        int count = 0;
        List<SafetyCamVideos.EventBadge> badges = video.getBadges();
        // Badges take the place of the address line only when at least one exists and showBadges
        // is set.
        if (badges != null && !badges.isEmpty() && showBadges)
        {
            convertView.findViewById(R.id.sc_row_badge_container).setVisibility(View.VISIBLE);
            addressLayout.setVisibility(View.GONE);
            for (SafetyCamVideos.EventBadge eventBadge : badges)
            {
                // at most four badges per row
                if (count >= 4)
                {
                    break;
                }

                // Badges without an icon are skipped and do not count toward the limit. If every
                // badge lacks an icon, the container still shows, empty, and the address stays
                // hidden.
                if (Utils.isNullOrEmpty(eventBadge.eventIcon))
                {
                    continue;
                }
                // Inflated without a root, so layout attributes on the badge layout's root are not
                // applied. The FlexboxLayout supplies default ones on addView.
                View child = LayoutInflater.from(parent.getContext()).inflate(R.layout.safetycam_ai_badge_layout, null);
                ImageView icon = child.findViewById(R.id.sc_badge_ic);
                ImageUtils.loadImageSimple(badgeLayout.getContext(), eventBadge.eventIcon, icon, null);
                TextView textView = child.findViewById(R.id.sc_badge_name);
                textView.setText(eventBadge.eventName);
                badgeLayout.addView(child);
                count++;
            }
        }
        else
        {
            convertView.findViewById(R.id.sc_row_badge_container).setVisibility(View.GONE);
            addressLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
