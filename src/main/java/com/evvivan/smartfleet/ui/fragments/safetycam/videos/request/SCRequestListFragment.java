/*
 * Shows the SafetyCam video requests whose times fall inside a chosen date range, combining rows
 * read from the local database with the video list held by the fetch task. A two-step calendar
 * picker takes a start day and then an end day at most six days later; picking the end day hides
 * the picker and starts a fetch, and onResume also starts one. The handler's callback fills the
 * adapter and switches between the list and the empty view. Tapping a row that has videos opens
 * SCRequestVideoListFragment with that row object.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.videos.request;

import app.AppNavigator;
import app.BaseApplication;
import app.calendar.CalendarPicker;
import app.calendar.DateClickListener;

import android.os.Bundle;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.FetchCamVideoCommTask;
import com.evvivan.smartfleet.dbobjects.SafetyCamVideoRequest;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CloudRequestVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EventType;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

import adapters.RequestListAdapter;
import database.DatabaseManager;

/**
 * List of requested videos. This fragment displays the list of video requests.
 */
public class SCRequestListFragment extends FleetBaseFragment implements View.OnClickListener,
																		AdapterView.OnItemClickListener, DateClickListener
{

	private EmptyDataLayout emptyView;
	private RequestListAdapter listAdapter;
	private ListView listView;

	private TextView startDateText;
	private TextView endDateText;
	private View startDateView;
	private View endDateView;
	private View dateSelectionWidget;

	private CalendarPicker datePicker;

	/**
	 * The pending pair holds the range that was in effect before an edit began; onDateSelected
	 * saves it when a new start day is picked, and hideDatePicker restores it if the picker closes
	 * before an end day is chosen.
	 */
	private DateTime pendingStartDate = null;
	private DateTime pendingEndDate = null;
	private DateTime startDate = null;
	private DateTime endDate = null;

	private FetchCamVideoCommTask fetchTask;

	/**
	 * True while the hide animation runs, so isFullScreen reports false during it.
	 */
	private boolean datePickerAnimating = false;

	private void hideDatePicker(boolean animated)
	{
		// A null date means only a start day was picked, so the saved range is put back;
		// fetchVideoRequests reads both dates with getMillis.
		if (startDate == null || endDate == null)
		{
			startDate = pendingStartDate;
			endDate = pendingEndDate;
			updateDateTexts();
		}

		startDateView.setSelected(false);
		endDateView.setSelected(false);

		// Cleared so that the next edit saves the range current at that time, since onDateSelected
		// only saves into null pending fields.
		pendingStartDate = null;
		pendingEndDate = null;
		if (animated)
		{
			datePicker.hideView(dateSelectionWidget, new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					datePickerAnimating = true;
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					datePickerAnimating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});
		}
		else
		{
			dateSelectionWidget.setVisibility(View.GONE);
		}
	}

	private void setupDateSelection(View rootView)
	{
		dateSelectionWidget = rootView.findViewById(R.id.sc_date_selection_widget);
		startDateView = rootView.findViewById(R.id.sc_datepicker_start);
		endDateView = rootView.findViewById(R.id.sc_datepicker_end);
		startDateText = (TextView) startDateView.findViewById(R.id.date_selector_val);
		endDateText = (TextView) endDateView.findViewById(R.id.date_selector_val);

		((TextView) startDateView.findViewById(R.id.date_selector_title)).setText(R.string.trips_start_date);
		((TextView) endDateView.findViewById(R.id.date_selector_title)).setText(R.string.trips_end_date);

		// The default range is the last seven days, from midnight six days ago up to now; an
		// existing range is kept when the view is rebuilt.
		if (startDate == null || endDate == null)
		{
			endDate = DateTime.now();
			startDate = DateTime.now().minusDays(6).withTimeAtStartOfDay();
		}

		datePicker = new CalendarPicker();
		// The calendar accepts any day within the past 365 days.
		datePicker.setup(rootView.findViewById(R.id.sc_date_selection_widget_picker),
				DateTime.now().minusDays(365), DateTime.now(), this);

		dateSelectionWidget.setOnClickListener(this);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);

		updateDateTexts();
	}

	/**
	 * A start pick may be any day in the past year; an end pick is limited to startDate through
	 * startDate plus six days, capped at now. For example, with a start three days ago the limit
	 * of three days ahead is cut back to now. The selected flags record which field is being
	 * edited, and onDateSelected reads them.
	 */
	private void showDatePicker(boolean showStart)
	{
		DateTime minDate;
		DateTime maxDate;
		if (showStart)
		{
			minDate = DateTime.now().minusDays(365);
			maxDate = DateTime.now();
			startDateView.setSelected(true);
			endDateView.setSelected(false);
		}
		else
		{
			minDate = startDate;
			maxDate = startDate.plusDays(6);
			if (maxDate.isAfterNow())
			{
				maxDate = DateTime.now();
			}
			endDateView.setSelected(true);
			startDateView.setSelected(false);
		}
		datePicker.show(dateSelectionWidget, startDate, endDate, minDate, maxDate);
	}

	private void updateDateTexts()
	{
		if (startDate == null)
		{
			startDateText.setText("");
		}
		else
		{
			startDateText.setText(DateFormat.format("MMM dd", startDate.toDate()));
		}

		if (endDate == null)
		{
			endDateText.setText("");
		}
		else
		{
			endDateText.setText(DateFormat.format("MMM dd", endDate.toDate()));
		}
	}

	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.home_item_title_safetycam);
	}

	@Override
	public String getFragmentTag()
	{
		return "SCRequestListFragment";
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

	/**
	 * Picking a start day saves the old range once, sets the start to midnight, clears the end and
	 * reopens the picker for the end day. Picking an end day closes the picker and fetches.
	 */
	@Override
	public void onDateSelected(Date date)
	{
		if (startDateView.isSelected())
		{
			if (startDate != null && pendingStartDate == null)
			{
				pendingStartDate = startDate;
			}
			if (endDate != null && pendingEndDate == null)
			{
				pendingEndDate = endDate;
			}

			startDate = new DateTime(date.getTime()).withTimeAtStartOfDay();
			endDate = null;
			updateDateTexts();
			showDatePicker(false);
		}
		else if (endDateView.isSelected())
		{
			// Ending at the last millisecond of the day lets requests that end later that day pass
			// the END_TIME filter; a day of today is cut back to now.
			endDate = new DateTime(date.getTime()).withTime(23, 59, 59, 999);
			if (endDate.isAfterNow())
			{
				endDate = DateTime.now();
			}
			hideDatePicker(true);
			updateDateTexts();
			fetchVideoRequests();
		}
	}

	/**
	 * Loading is shown only when the list is empty, so existing rows stay visible during a
	 * refresh. The task covers the current range and the requested-video event type, and it is
	 * limited to the current user's id when that user is a driver.
	 */
	public void fetchVideoRequests()
	{
		if (listAdapter.getCount() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
			emptyView.showLoading(R.string.sc_request_loading_msg);
		}

		// The one-slot array lets the anonymous handler reach the task built below it, because the
		// handler must exist before the task can be constructed.
		final FetchCamVideoCommTask[] ownTask = new FetchCamVideoCommTask[1];
		CommunicationHandler commHandler = new CommunicationHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// The fragment may have been detached before the reply arrived, so the UI is left
				// alone.
				if (getActivity() == null)
				{
					return;
				}

				// A what of 0 is treated as failure: a toast shows the error text or a default
				// message, but the local rows are still loaded below.
				if (msg.what == 0)
				{
					String errorMsg = AppUtils.getErrorFromMessage(msg);
					if (AppUtils.isBlankString(errorMsg))
					{
						errorMsg = "Error loading cloud request.";
					}
					Toast.makeText(BaseApplication.getAppContext(), errorMsg, Toast.LENGTH_SHORT).show();
				}

				if (startDate != null && endDate != null)
				{
					// pull from local db.
					DatabaseManager dbMan = DatabaseManager.getInstance();
					long start = startDate.getMillis();
					long end = endDate.getMillis();

					// Both bounds are epoch milliseconds, so only requests lying wholly inside the
					// range are returned.
					String query = "START_TIME>=" + start + " AND END_TIME<=" + end;
					ArrayList<SafetyCamVideoRequest> requestsList = dbMan.query(SafetyCamVideoRequest.class, query);
					// Reads the task that this handler was created for, not the most recently
					// enqueued task.
					listAdapter.setData(requestsList, ownTask[0].getVideoList());
				}

				listAdapter.notifyDataSetChanged();
				emptyView.hideLoading();
				// With no rows, the empty view replaces the list.
				if (listAdapter.getCount() == 0)
				{
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				else
				{
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
		};

		fetchTask = new FetchCamVideoCommTask(startDate.getMillis(), endDate.getMillis(), 1, commHandler);
		ownTask[0] = fetchTask;
		fetchTask.addEventType(EventType.SC_REQUESTED_VIDEO);
		if (UserManager.getUserType() == UserType.DRIVER)
		{
			fetchTask.addUserId(UserManager.getCurrentUser().userId);
		}
		CommunicationService.getInstance().enqueue(fetchTask);
	}

	@Override
	public void onClick(View v)
	{
		AppNavigator.getInstance().hideKeyboard();
		// Tapping a date field that is already selected closes the picker; otherwise the picker
		// opens for that field.
		if (v.getId() == R.id.sc_datepicker_start)
		{
			if (startDateView.isSelected())
			{
				hideDatePicker(true);
			}
			else
			{
				showDatePicker(true);
			}
		}
		else if (v.getId() == R.id.sc_datepicker_end)
		{
			if (endDateView.isSelected())
			{
				hideDatePicker(true);
			}
			else
			{
				showDatePicker(false);
			}
		}
		else if (v.getId() == R.id.sc_request_new_video)
		{
			// The picker is closed first so that a half-edited range is restored before the new
			// screen opens.
			hideDatePicker(true);
			AppNavigator.getInstance().showFragment(new CloudRequestVehicleFragment());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_sc_video_requested, container, false);

		View v = rootView.findViewById(R.id.sc_request_new_video);
		v.setOnClickListener(this);

		listView = (ListView) rootView.findViewById(R.id.sc_request_list);
		listView.setOnItemClickListener(this);
		listAdapter = new RequestListAdapter();
		listView.setAdapter(listAdapter);

		setupDateSelection(rootView);
		emptyView = (EmptyDataLayout) rootView.findViewById(R.id.sc_empty_view);
		emptyView.setup(R.drawable.nodata_ic_err, R.string.sc_request_empty);
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// An unanimated hide also restores any half-edited range before the views go away.
		hideDatePicker(false);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter holds two kinds of rows, and each opens the same screen under
		// "VIDEO_REQUEST_OBJ", which that screen's onCreate reads. A row with no videos does
		// nothing.
		Object obj = listAdapter.getItem(position);
		if (obj instanceof SafetyCamVideoRequest)
		{
			SafetyCamVideoRequest req = (SafetyCamVideoRequest) obj;
			if (req.getCount() > 0 && req.getVideos() != null && !req.getVideos().isEmpty())
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("VIDEO_REQUEST_OBJ", req);

				SCRequestVideoListFragment fr = new SCRequestVideoListFragment();
				fr.setArguments(bundle);
				AppNavigator.getInstance().showFragment(fr);
			}
		}
		else if (obj instanceof SafetyCamVideos)
		{
			SafetyCamVideos videos = (SafetyCamVideos) obj;
			if (videos.getVideoLinks() != null && videos.getVideoLinks().size() > 0)
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("VIDEO_REQUEST_OBJ", videos);

				SCRequestVideoListFragment fr = new SCRequestVideoListFragment();
				fr.setArguments(bundle);
				AppNavigator.getInstance().showFragment(fr);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideDatePicker(false);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Each resume reloads the list for the current range.
		fetchVideoRequests();
	}

	@Override
	public boolean isFullScreen()
	{
		// The screen is full screen while a date field is being edited and no hide animation is
		// running.
		return !datePickerAnimating && (startDateView.isSelected() || endDateView.isSelected());
	}

	@Override
	public void onReturnedToForeground()
	{
		// An open picker is closed and the list refetched; otherwise the app navigates back.
		if (startDateView.isSelected() || endDateView.isSelected())
		{
			hideDatePicker(true);
			fetchVideoRequests();
		}
		else
		{
			AppNavigator.getInstance().goBack();
		}
	}
}
