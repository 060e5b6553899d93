/*
 * Binds SafetyCam video events to list rows, each showing a thumbnail, the event time and one
 * vehicle name shared by all rows. The constructor sorts the given list in place with the newest
 * event first, so the caller's list changes order too. Each bind cancels the thumbnail task tagged
 * on the row's image view, clears the image, then starts a new background task and tags it. A
 * recycled row therefore only ever shows the bitmap for its current item.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.CameraViewType;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SafetyCamVideosAdapter extends BaseAdapter
{
    /**
     * Raw list of SafetyCamVideos items, cast in getItem; the constructor sorts it in place.
     */
    private final List videos;
    private final String vehicleName;

    SafetyCamVideosAdapter(String vehicleName, List videos)
    {
        this.vehicleName = vehicleName;
        this.videos = videos;
        // Newest events first
        Collections.sort(videos, new Comparator<SafetyCamVideos>()
        {
            @Override
            public int compare(SafetyCamVideos event1, SafetyCamVideos event2)
            {
                // The arguments are swapped, so the later time sorts first: times 100 and 200 end
                // up as [200, 100]. Long.compare avoids the overflow that subtracting the times
                // could cause.
                return Long.compare(event2.getEventTime(), event1.getEventTime());
            }
        });
    }

    @Override
    public SafetyCamVideos getItem(int position)
    {
        return (SafetyCamVideos) videos.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position in the sorted list.
        return position;
    }

    @Override
    public int getCount()
    {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.sc_requested_video_cell, parent, false);
        }

        SafetyCamVideos video = getItem(position);
        ImageView videoThumbnail = (ImageView) view.findViewById(R.id.sc_videos_thumbnail_item);
        // A camera with no media slot passes a null path to the thumbnail task.
        String roadFacingPath = video.getMediaSlot(CameraViewType.ROAD_FACING) == null ? null : video.getMediaSlot(CameraViewType.ROAD_FACING).getVideoPath();
        String driverFacingPath = video.getMediaSlot(CameraViewType.DRIVER_FACING) == null ? null : video.getMediaSlot(CameraViewType.DRIVER_FACING).getVideoPath();
        // The tag holds the task last started for this image view; cancelling it keeps a slow load
        // for an earlier item from landing on the reused row.
        ThumbnailLoadTask previousTask = (ThumbnailLoadTask) videoThumbnail.getTag(R.id.sc_videos_thumbnail_item);
        if (previousTask != null)
        {
            previousTask.cancel(true);
        }
        // Cleared first so a recycled row does not show the previous item's thumbnail while the
        // new one loads.
        videoThumbnail.setImageDrawable(null);
        ThumbnailLoadTask thumbnailTask = new ThumbnailLoadTask(videoThumbnail);
        videoThumbnail.setTag(R.id.sc_videos_thumbnail_item, thumbnailTask);
        // The argument order sets the priority: the road facing path comes first and the driver
        // facing path is the fallback.
        thumbnailTask.execute(roadFacingPath, driverFacingPath);

        TextView videoDate = (TextView) view.findViewById(R.id.sc_event_date_item);
        videoDate.setText(AppUtils.formatTimestamp(video.getEventTime(), true, " | "));

        // A blank vehicle name shows "--" in every row.
        if (AppUtils.isBlankString(vehicleName))
        {
            videoDate = (TextView) view.findViewById(R.id.sc_vehicle_name_item);
            videoDate.setText("--");
        }
        else
        {
            videoDate = (TextView) view.findViewById(R.id.sc_vehicle_name_item);
            videoDate.setText(vehicleName);
        }

        return view;
    }

    /**
     * Builds a thumbnail from the road facing video, falling back to the driver facing one.
     */
    static class ThumbnailLoadTask extends AsyncTask<String, Void, Void>
    {
        private final ImageView thumbnailView;

        /**
         * Set on the background thread and read in onPostExecute on the UI thread; it stays null
         * when neither file qualifies.
         */
        private Bitmap thumbnail;

        ThumbnailLoadTask(ImageView videoThumbnail)
        {
            thumbnailView = videoThumbnail;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // A path is used only if it is non-empty and names an existing file; when neither
            // does, no thumbnail is made.
            if (!StringUtils2.isEmpty(params[0]) && new File(params[0]).exists())
            {
                thumbnail = ThumbnailUtils.createVideoThumbnail(params[0], MediaStore.Video.Thumbnails.MINI_KIND);
            }
            else if (!StringUtils2.isEmpty(params[1]) && new File(params[1]).exists())
            {
                thumbnail = ThumbnailUtils.createVideoThumbnail(params[1], MediaStore.Video.Thumbnails.MINI_KIND);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // With no thumbnail, the view stays as cleared at bind. A task the cell no longer
            // holds leaves it alone.
            if (thumbnail != null && thumbnailView.getTag(R.id.sc_videos_thumbnail_item) == this)
            {
                thumbnailView.setImageBitmap(thumbnail);
            }
        }
    }
}
