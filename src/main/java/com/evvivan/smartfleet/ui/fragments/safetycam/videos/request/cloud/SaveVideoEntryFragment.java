/*
 * A driver screen for saving recent camera video, offering preset lengths of up to three minutes,
 * a custom option and a link to offline request options. When the view is created, loadCamVehicle
 * checks that the current user is paired with a trackee stored locally. It then looks up that
 * trackee's cam vehicle by name and keeps the first result. Clicking a preset turns its minutes
 * into a request name, a start time and a duration in seconds, then passes them with the vehicle
 * to CloudRequestDetailsFragment. Every failure along the way shows a dialog whose OK button goes
 * back.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud;

import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.CamVehicleSearchCommTask;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SafetyCamRequestedVideoOptionsFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.Locale;

import database.DatabaseManager;

public class SaveVideoEntryFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	/**
	 * Shown or hidden by updateOfflineContainer on each resume and on each onClass call.
	 */
	private View offlineContainer;

	private CamVehicleSearchCommTask vehicleSearchTask;
	/**
	 * First result of the cam search; null until that search succeeds. Once it is set,
	 * loadCamVehicle returns before searching again.
	 */
	private CamVehicleAutoCompleteAdapter.VehicleSearchResult selectedVehicle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_save_video_driver, container, false);

		View option1 = view.findViewById(R.id.sc_save_video_option_one);
		TextView t1 = view.findViewById(R.id.sc_save_video_option_one_text);
		View option2 = view.findViewById(R.id.sc_save_video_option_two);
		TextView t2 = view.findViewById(R.id.sc_save_video_option_two_text);
		View option3 = view.findViewById(R.id.sc_save_video_option_three);
		TextView t3 = view.findViewById(R.id.sc_save_video_option_three_text);

		TextView customOptionText = view.findViewById(R.id.sc_save_custom_text);
		customOptionText.setText(
				Html.fromHtml(BaseApplication.getAppContext().getString(R.string.sc_save_custom_minutes)));
		offlineContainer = view.findViewById(R.id.sc_save_offline_container);

		view.findViewById(R.id.sc_cloud_offline_options).setOnClickListener(this);

		option1.setOnClickListener(this);
		option2.setOnClickListener(this);
		option3.setOnClickListener(this);
		view.findViewById(R.id.sc_save_custom).setOnClickListener(this);

		String strMinutes = BaseApplication.getAppContext().getString(R.string.sc_save_minutes_text);

		// Defaults to 3 when the setting is absent.
		int maxDuration = AppSettings.getInstance().getInt("maximum.requested.video.duration", 3);
		t1.setText(Html.fromHtml(String.format(strMinutes, 1)));
		t2.setText(Html.fromHtml(String.format(strMinutes, 2)));
		t3.setText(Html.fromHtml(String.format(strMinutes, 3)));
		// All presets start hidden and the branches below reveal them. A maximum of 0 or less
		// leaves no preset, 2 reveals the first two, and 5 reveals all three.
		option1.setVisibility(View.GONE);
		option2.setVisibility(View.GONE);
		option3.setVisibility(View.GONE);
		// each visible option carries its duration in minutes as its tag
		if (maxDuration == 1)
		{
			t1.setText(Html.fromHtml(String.format(strMinutes, 1)));
			option1.setTag(1);
			option1.setVisibility(View.VISIBLE);
		}
		else if (maxDuration == 2)
		{
			t1.setText(Html.fromHtml(String.format(strMinutes, 1)));
			option1.setTag(1);
			option1.setVisibility(View.VISIBLE);
			t2.setText(Html.fromHtml(String.format(strMinutes, 2)));
			option2.setTag(2);
			option2.setVisibility(View.VISIBLE);
		}
		else if (maxDuration >= 3)
		{
			t1.setText(Html.fromHtml(String.format(strMinutes, 1)));
			option1.setTag(1);
			option1.setVisibility(View.VISIBLE);
			t2.setText(Html.fromHtml(String.format(strMinutes, 2)));
			option2.setTag(2);
			option2.setVisibility(View.VISIBLE);
			t3.setText(Html.fromHtml(String.format(strMinutes, 3)));
			option3.setTag(3);
			option3.setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public String getScreenTag()
	{
		return "SaveVideoEntryFragment";
	}

	@Override
	public String getModuleName()
	{
		return "SafetyCam";
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.sc_save_video_title);
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public void onClass(Class classObj)
	{
		updateOfflineContainer();
	}

	private void updateOfflineContainer()
	{
		// Needs both the REQUEST_VIDEOS and SAFETYCAM settings to be true. With either one false
		// or missing, the container is hidden.
		if (AppSettings.getInstance().getBoolean("REQUEST_VIDEOS", false) &&
				AppSettings.getInstance().getBoolean("SAFETYCAM", false))
		{
			offlineContainer.setVisibility(View.VISIBLE);
		}
		else
		{
			offlineContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.sc_cloud_offline_options)
		{
			AppNavigator.getInstance().navigateTo(new SafetyCamRequestedVideoOptionsFragment());
		}
		else if (v.getId() == R.id.sc_save_video_option_one || v.getId() == R.id.sc_save_video_option_two ||
				v.getId() == R.id.sc_save_video_option_three)
		{
			// The tag holds minutes, set in onCreateView. For example, 2 at 2:30 PM gives a start
			// of 2:28 PM and a duration of 120 seconds. The name is the current day, uppercased
			// month abbreviation, year and 12-hour time, followed by " | 2 Min.".
			int duration = (int) v.getTag();
			BaseDateTime start = DateTime.now().minusMinutes(duration);
			String name = DateTime.now().toString("dd MMM, yyyy hh:mm a", Locale.US)
					.toUpperCase(Locale.US) + " | " + duration + " Min.";

			Bundle bundle = new Bundle();
			bundle.putSerializable("CLOUD_REQUEST_VEHICLE", selectedVehicle);
			bundle.putSerializable("CLOUD_REQUEST_NAME", name);
			bundle.putSerializable("CLOUD_REQUEST_START_TIME", start.getMillis());
			bundle.putSerializable("CLOUD_REQUEST_DURATION", duration * 60);
			CloudRequestDetailsFragment cloudRequestDetailsFragment = new CloudRequestDetailsFragment();
			cloudRequestDetailsFragment.setArguments(bundle);

			AppNavigator.getInstance().navigateTo(cloudRequestDetailsFragment);
		}
		else if (v.getId() == R.id.sc_save_custom)
		{
			// Opened with no arguments, so that fragment takes its non-live-stream path with a
			// null duration.
			CloudRequestVehicleFragment cloudRequestVehicleFragment = new CloudRequestVehicleFragment();
			AppNavigator.getInstance().navigateTo(cloudRequestVehicleFragment);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs on every view creation; the selectedVehicle check inside avoids a repeated search.
		loadCamVehicle();
	}

	private void loadCamVehicle()
	{
		// Three checks must pass: the user is flagged as paired, the trackee id is non-blank, and
		// at least one local VehicleRecord has that id. Any failure shows the not-paired dialog
		// and leaves.
		if (!UserManager.getCurrentUser().isPaired || AppUtils.isBlankString(UserManager.getCurrentUser().getTrackeeId()) ||
				DatabaseManager.getInstance().count(VehicleRecord.class,
						"TRACKEE_ID='" + UserManager.getCurrentUser().getTrackeeId() + "'") == 0)
		{
			AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.sc_save_not_paired_error, R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							AppNavigator.getInstance().goBack();
						}
					});
			return;
		}

		// Already resolved earlier, so no further checks or network call are needed.
		if (selectedVehicle != null)
		{
			return;
		}

		if (!NetworkUtils.isConnected())
		{
			AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.no_network_msg, R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							AppNavigator.getInstance().goBack();
						}
					});
			return;
		}

		// Hidden again in the search handler once a reply arrives for an attached fragment.
		AppNavigator.getInstance().showProgress("Checking cam details");

		// The count check above ensures at least one matching record, so taking index 0 finds the
		// paired trackee.
		VehicleRecord trackee = (VehicleRecord) DatabaseManager.getInstance()
				.query(VehicleRecord.class,
						"TRACKEE_ID='" + UserManager.getCurrentUser().getTrackeeId() + "'")
				.get(0);
		String params = trackee.getTrackeeName();
		// The search uses only the trackee's name, unlike the duration and params form used by
		// CloudRequestVehicleFragment.
		vehicleSearchTask = new CamVehicleSearchCommTask(params, new CommunicationHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (getActivity() == null)
				{
					return;
				}

				AppNavigator.getInstance().hideProgress();
				switch (msg.what)
				{
					// request failed
					case 0:
						// A blank error text from the message falls back to the generic
						// unexpected-error string.
						String error = AppUtils.getErrorFromMessage(msg);
						if (AppUtils.isBlankString(error))
						{
							error = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
						}
						AppNavigator.getInstance()
								.showAlertDialog(BaseApplication.getAppContext().getString(R.string.error), error,
										"OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
												AppNavigator.getInstance().goBack();
											}
										});
						break;
					// request succeeded
					case 1:
						// The first cam vehicle becomes the selection; an empty or null result
						// shows the not-found dialog and goes back.
						if (vehicleSearchTask.getCamVehicles() != null && !vehicleSearchTask.getCamVehicles().isEmpty())
						{
							selectedVehicle = (CamVehicleAutoCompleteAdapter.VehicleSearchResult) vehicleSearchTask.getCamVehicles().get(0);
						}
						else
						{
							AppNavigator.getInstance()
									.showAlertDialog(R.string.error, R.string.sc_save_vehicle_not_found_error,
											R.string.ok, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
													AppNavigator.getInstance().goBack();
												}
											});
						}

						break;
				}
			}
		});

		CommunicationService.getInstance().enqueue(vehicleSearchTask);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Paired with the addListener call in onResume, so onClass runs only while the fragment is
		// resumed.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateOfflineContainer();
		CommunicationService.getInstance().addListener(this);
	}
}
