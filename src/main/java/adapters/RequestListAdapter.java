/*
 * Merges two kinds of rows, SafetyCamVideoRequest and SafetyCamVideos, into one Object list sorted
 * newest first by a shared timestamp. Each row is drawn in the sc_requested_video_cell layout with
 * a date-time and a vehicle name. setData rebuilds the list from scratch on every call. timeOf is
 * the one place that reads a time from either type, and both the sort and the row's date use it.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.SafetyCamVideoRequest;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The requested videos of SCRequestListFragment: the requests downloaded from a camera over Wi-Fi (SafetyCamVideoRequest
 * rows) and the requested videos fetched from the server (SafetyCamVideos), newest first.
 */
public class RequestListAdapter extends BaseAdapter {

    /**
     * Holds only the two element types: timeOf and getView cast anything that is not a
     * SafetyCamVideoRequest to SafetyCamVideos.
     */
    private final List<Object> items = new ArrayList<>();

    /**
     * This method does not call notifyDataSetChanged, so the caller must call it afterwards for
     * the list to redraw. A null argument simply adds nothing from that source.
     */
    public void setData(List<SafetyCamVideoRequest> requests, List<SafetyCamVideos> videos) {
        items.clear();
        if (requests != null) {
            items.addAll(requests);
        }
        if (videos != null) {
            items.addAll(videos);
        }
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // b is compared before a, so larger times sort first: times 300, 100 and 200 come
                // out as 300, 200, 100.
                return Long.compare(timeOf(b), timeOf(a));
            }
        });
    }

    private static long timeOf(Object item) {
        if (item instanceof SafetyCamVideoRequest) {
            return ((SafetyCamVideoRequest) item).getStartTime();
        }
        Long time = ((SafetyCamVideos) item).getEventTime();
        // A video with no event time counts as 0, so it sorts after every dated item.
        return time == null ? 0 : time;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.sc_requested_video_cell, parent, false);
        // The shown date comes from timeOf too, so a row's date is the same value its sort used; a
        // missing event time shows the date of time 0.
        Object item = items.get(position);
        String vehicleName;
        if (item instanceof SafetyCamVideoRequest) {
            vehicleName = ((SafetyCamVideoRequest) item).getVehicleName();
        } else {
            SafetyCamVideos video = (SafetyCamVideos) item;
            // A video tied to a requested video shows that request's name; otherwise it shows the
            // video's own vehicle name.
            vehicleName = video.getRequestedVideo() != null ? video.getRequestedVideo().getRequestedVideoName()
                    : video.getVehicleName();
        }
        ((TextView) view.findViewById(R.id.sc_event_date_item)).setText(
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timeOf(item))));
        ((TextView) view.findViewById(R.id.sc_vehicle_name_item)).setText(vehicleName);
        return view;
    }
}
