/*
 * Lists the single videos of one request and opens the player for the tapped one. The
 * "VIDEO_REQUEST_OBJ" argument is either a SafetyCamVideoRequest, whose link strings are grouped
 * into one entry per capture time pairing road-facing and driver-facing clips, or a
 * SafetyCamVideos group, which is split into one copy per link list. Before the player opens, a
 * tap checks storage permission below Android Q and whether local files can be read; a granted
 * permission result retries the open.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.SafetyCamVideoRequest;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideoFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.utility.CameraViewType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment to display list of available videos to be played or selected from.
 */
public class SCRequestVideoListFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener
{
	/**
	 * onCreate sets at most one of request and videoGroup, depending on the argument's type.
	 */
	private SafetyCamVideoRequest request;
	private SafetyCamVideos videoGroup;
	private SafetyCamVideosAdapter adapter;
	private SafetyCamVideos selectedVideos;

	@Override
	protected String getScreenTitle()
	{
		// The title uses the request id first, then the group's video name, then a generic string.
		if (request != null)
		{
			return String.format(BaseApplication.getAppContext().getString(R.string.sc_request_video_list_title), request.getId());
		}
		else if (videoGroup != null)
		{
			return videoGroup.getRequestedVideo().getRequestedVideoName();
		}
		return BaseApplication.getAppContext().getString(R.string.safetycam_request_videos);
	}

	@Override
	public String getFragmentTag()
	{
		return "SCRequestVideoListFragment";
	}

	@Override
	public String getScreenName()
	{
		return "SafetyCam";
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Serializable s = getArguments().getSerializable("VIDEO_REQUEST_OBJ");
		if (s instanceof SafetyCamVideoRequest)
		{
			request = (SafetyCamVideoRequest) s;
		}
		else if (s instanceof SafetyCamVideos)
		{
			videoGroup = (SafetyCamVideos) s;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView list = new ListView(getActivity());
		list.setDivider(null);
		list.setDividerHeight(BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp10));

		if (request != null)
		{
			HashMap<String, SafetyCamVideos> videoMap = new HashMap<>();
			// A link containing "_A_" is road-facing and any other link is driver-facing. The text
			// before the marker is the key, so the A and B clips of one moment share an entry.
			for (String link : (List<String>) request.getVideos())
			{
				boolean isFrontVideo = false;
				String timeStr;
				if (link.contains("_A_"))
				{
					isFrontVideo = true;
					int index = link.indexOf("_A_");
					timeStr = link.substring(0, index);
				}
				else
				{
					int index = link.indexOf("_B_");
					timeStr = link.substring(0, index);
				}

				SafetyCamVideos video = videoMap.get(timeStr);
				if (video == null)
				{
					video = new SafetyCamVideos();
					// The id comes from the current clock time.
					video.setEventVideoId(Long.toString(System.currentTimeMillis()));
					video.setVehicleName(request.getVehicleName());
					// The second underscore-separated field of the key is read as seconds. For a
					// key such as "p_1700000000", the event time is 1700000000 × 1000 ms.
					video.setEventTime(Long.parseLong(timeStr.split("_")[1]) * 1000);
					video.setDisplayName("Requested Videos");
				}

				if (isFrontVideo)
				{
					video.setMediaSlot(CameraViewType.ROAD_FACING, link, null, null);
				}
				else
				{
					video.setMediaSlot(CameraViewType.DRIVER_FACING, link, null, null);
				}

				videoMap.put(timeStr, video);
			}

			// The entries follow HashMap iteration order, not time order.
			adapter = new SafetyCamVideosAdapter(request.getVehicleName(),
					new ArrayList<>(videoMap.values()));
		}
		else if (videoGroup != null)
		{
			ArrayList<SafetyCamVideos> videosList = new ArrayList<>();
			// Each inner link list becomes its own entry: a deep copy of the group that carries
			// only that list. Copies that come back null are dropped.
			for (List<SafetyCamVideos.VideoLink> links : videoGroup.getVideoLinks())
			{
				ArrayList<SafetyCamVideos.VideoLink> newList = new ArrayList<>(links);
				SafetyCamVideos vid = videoGroup.deepCopy();
				if (vid != null)
				{
					vid.setVideoLinksAndSnapshots(newList, null);
					videosList.add(vid);
				}
			}
			adapter = new SafetyCamVideosAdapter(videoGroup.getVehicleName(), videosList);
		}

		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The selection is kept in a field so that the permission callback can reopen the same
		// item.
		selectedVideos = adapter.getItem(position);
		openVideoPlayer();
	}

	private void openVideoPlayer()
	{
		// Below Q, checkPermission may prompt and return false; the answer then arrives in
		// onRequestPermissionsResult with code 1102.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
				PermissionUtils.checkPermission(this, 1102, R.string.permission_storage_explain,
						R.string.permission_storage_blocked, "android.permission.READ_EXTERNAL_STORAGE"))
		{
			// The file checks apply only to entries built from a request. If both slots lack a
			// video or a snapshot, an alert is shown; if any local path cannot be read, the error
			// is shown only when the permission is already held.
			if (request != null)
			{
				SafetyCamVideos.MediaSlot front = selectedVideos.getMediaSlot(CameraViewType.ROAD_FACING);
				SafetyCamVideos.MediaSlot back = selectedVideos.getMediaSlot(CameraViewType.DRIVER_FACING);

				if ((front.isVideoMissing() || front.isSnapshotMissing()) &&
						(back.isVideoMissing() || back.isSnapshotMissing()))
				{
					AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_video_deleted_both);
					return;
				}

				if ((front.hasVideoPath() && front.isVideoLocal() &&
						!new File(front.getVideoPath()).canRead()) ||
						(front.hasSnapshotPath() && front.isSnapshotLocal() &&
						!new File(front.getSnapshotPath()).canRead()) ||
						(back.hasVideoPath() && back.isVideoLocal() &&
						!new File(back.getVideoPath()).canRead()) ||
						(back.hasSnapshotPath() && back.isSnapshotLocal() &&
						!new File(back.getSnapshotPath()).canRead()))
				{
					if (PermissionUtils.checkPermission(this,
							1102, R.string.permission_storage_explain,
							R.string.permission_storage_blocked, "android.permission.READ_EXTERNAL_STORAGE"))
					{
						AppNavigator.getInstance().showAlert(R.string.error, R.string.sc_video_error_msg);
					}
					return;
				}
			}

			Bundle bundle = new Bundle();
			// The player fragment receives the selection under "SAFETY_CAM_VIDEO".
			bundle.putSerializable("SAFETY_CAM_VIDEO", selectedVideos);

			SafetyCamVideoFragment frg = new SafetyCamVideoFragment();
			frg.setArguments(bundle);
			AppNavigator.getInstance().addFragment(frg, true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1102:
				// If request is cancelled, the result arrays are empty.
				if (permissions.length == 0 || grantResults.length == 0)
				{
					return;
				}
				// The open is retried only when every requested permission was granted.
				for (int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						return;
					}
				}
				openVideoPlayer();
				break;
		}
	}
}
