/*
 * Shows a driver's coaching screen: a score card with the driver's rank and score wheel, and a
 * list of coaching videos that can be narrowed by status filters. initViews runs on every resume
 * and either reuses the cached score and video lists or starts a load. A load first fetches the
 * score when none is stored, then fetches videos and splits them into per-filter lists that every
 * later redraw reads. Tapping a video opens it in a player screen, or first shows a one-time
 * disclaimer. A per-row action emails a video link instead, and sync and connectivity callbacks
 * trigger reloads.
 */
package com.evvivan.smartfleet.ui.fragments.drivingdynamics;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.DriverTrainingVideoActivity;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.DriverTrainingCommTask;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.EmailVideoLinkTask;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.DriverCoachingVideo;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.score.driver.ScoreFragment;
import com.evvivan.smartfleet.ui.widget.EditTextWithCustomFont;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.ProgressWheel;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import database.DatabaseManager;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself as a connectivity listener and a communication-class callback in onCreateView,
 * and must unregister in onDestroyView so the singletons stop calling a dead view.
 */
public class DriverTrainingEntryFragment extends FleetBaseFragment implements ConnectivityReceiver.ConnectivityListener,
		ClassCallback, AdapterView.OnItemClickListener, CoachingVideoAdapter.OnEmailVideoListener,
		RadioGroup.OnCheckedChangeListener {

	private CoachingVideoAdapter adapter;
	private TextView rankText;
	private TextView scorecardLinkText;
	private ProgressWheel scoreProgressWheel;
	private Score driverScore;
	/**
	 * Lets only the first score shown after creation animate the wheel; later refreshes set the
	 * value directly.
	 */
	private boolean firstScoreAnimation = true;

	private View scoreCardView;
	/**
	 * Mirrors the do-not-show-again checkbox; onDestroyView stores its negation as the disclaimer
	 * preference.
	 */
	private boolean dontShowDisclaimerAgain = true;
	/**
	 * Holds the single AppDialog shown at a time, either the feature-disabled alert or the email
	 * disclaimer, so a second one is not stacked on top.
	 */
	private AppDialog activeDialog;

	private BottomSheetDialog emailDialog;

	/**
	 * Shared debounce clock for list taps and email taps, in elapsed-realtime milliseconds.
	 */
	private long lastClickTime = 0;
	/**
	 * Set while a score or video fetch is queued, so a second load request only shows the spinner
	 * instead of queuing duplicate tasks.
	 */
	private boolean dataLoading = false;
	private EmptyDataLayout startEmptyView;
	private EmptyDataLayout videosEmptyView;
	private View contentView;
	private View goodJobView;

	/**
	 * Keys are the filter radio button ids, including dt_filter_all; values are video lists. It is
	 * null or empty until a successful fetch, which always fills all five keys.
	 */
	private HashMap<Integer, ArrayList> videosByFilter;
	/**
	 * A radio button id used as the key into videosByFilter; onCreate sets it to the all filter.
	 */
	private int selectedFilter;

	private View filterContainer;
	private RadioButton newFilterButton;
	private RadioButton overdueFilterButton;
	private RadioButton startedFilterButton;
	private RadioButton completedFilterButton;

	private TextView explanationText;

	@Override
	public String getScreenName() {
		return "DriverTrainingEntryFragment";
	}

	@Override
	public String getCategory() {
		return "Coaching";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.driver_training_entry_page, container, false);

		startEmptyView = rootView.findViewById(R.id.dt_start_page_empty_view);
		// The start view covers the whole screen while loading or on a first-load error; the
		// videos view below only covers the list area.
		startEmptyView.setup(R.drawable.nodata_ic_err,
				BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));

		contentView = rootView.findViewById(R.id.dt_content_view);

		videosEmptyView = rootView.findViewById(R.id.dt_videos_empty_view);
		videosEmptyView.setup(R.drawable.dt_videos_unavailable,
				BaseApplication.getAppContext().getString(R.string.dt_filter_video_empty));

		goodJobView = rootView.findViewById(R.id.dt_good_job_view);

		scoreCardView = rootView.findViewById(R.id.driver_details);
		scoreProgressWheel = rootView.findViewById(R.id.score_progress_wheel);
		rankText = rootView.findViewById(R.id.dt_driver_rank);

		scorecardLinkText = rootView.findViewById(R.id.dt_driver_scorecard_link);

		// The score card stays hidden until updateScoreCard confirms the score feature is enabled.
		scoreCardView.setVisibility(View.GONE);

		TextView titleText = rootView.findViewById(R.id.dt_driver_name);
		titleText.setText(UserManager.getInstance().getDisplayName());

		ListView listView = rootView.findViewById(R.id.dt_coaching_list);
		listView.setOnItemClickListener(this);
		adapter = new CoachingVideoAdapter(this);
		listView.setAdapter(adapter);

		explanationText = rootView.findViewById(R.id.dt_explanation_text);

		filterContainer = rootView.findViewById(R.id.dt_filter_container);
		RadioGroup filterRadioGroup = rootView.findViewById(R.id.dt_filter_radio_group);
		newFilterButton = filterRadioGroup.findViewById(R.id.dt_filter_new);
		overdueFilterButton = filterRadioGroup.findViewById(R.id.dt_filter_overdue);
		startedFilterButton = filterRadioGroup.findViewById(R.id.dt_filter_started);
		completedFilterButton = filterRadioGroup.findViewById(R.id.dt_filter_completed);
		filterRadioGroup.setOnCheckedChangeListener(this);

		scoreCardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The scorecard opens only if the score feature is enabled and the link text is
				// visible; otherwise taps on the card do nothing.
				if (SettingsCache.getInstance().getBoolean("SCORE", false)
						&& scorecardLinkText.getVisibility() == View.VISIBLE) {
					AppNavigator.getInstance().openFragment(new ScoreFragment());
				}
			}
		});

		// Both registrations are undone in onDestroyView; a sync completion later arrives through
		// onClass.
		ConnectivityReceiver.getInstance().addListener(this);
		CommunicationService.getInstance().addListener(this);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The initial filter is "all", so the first list drawn holds every stored video.
		selectedFilter = R.id.dt_filter_all;
		// The preference means "show disclaimer", so the field starts as its negation; a fresh
		// install defaults to showing it.
		dontShowDisclaimerAgain = !AppPreferences.getInstance()
				.getBoolean("APP_DRIVER_COACHING_VIDEO_DISCLAIMER", true);
	}

	@Override
	public void onDestroyView() {

		// The preference holds the negation of the checkbox state. It is true, meaning the
		// disclaimer shows again, unless the driver ticked the box. Because the field starts
		// from the stored value, closing the screen without seeing the disclaimer keeps it.
		AppPreferences.getInstance().putBoolean("APP_DRIVER_COACHING_VIDEO_DISCLAIMER",
				!dontShowDisclaimerAgain);

		ConnectivityReceiver.getInstance().removeListener(this);
		CommunicationService.getInstance().removeListener(this);
		// Dialogs are dismissed before the view goes away so they do not outlive the window they
		// were attached to.
		if (activeDialog != null && activeDialog.isShowing()) {
			activeDialog.dismiss();
			activeDialog = null;
		}
		if (null != emailDialog && emailDialog.isShowing()) {
			emailDialog.dismiss();
			emailDialog = null;
		}
		AppNavigator.getInstance().dismissMessages();
		AppNavigator.getInstance().dismissDialogs();
		// The adapter is dropped with the view; the fetch callbacks only touch it after checking
		// that the fragment is still resumed.
		adapter = null;
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Ignores a tap less than one second after the previous list or email tap; for example,
		// taps at 5000 ms and 5400 ms open only one screen.
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000L) {
			return;
		}

		lastClickTime = SystemClock.elapsedRealtime();

		// While the email feature is enabled and the disclaimer preference is still true, the tap
		// only shows the disclaimer. showEmailDisclaimer then clears the preference, so the next
		// tap opens the video.
		if (SettingsCache.getInstance().getBoolean("DRIVER_COACHING_EMAIL_LINK", true)
				&& AppPreferences.getInstance().getBoolean("APP_DRIVER_COACHING_VIDEO_DISCLAIMER",
				true)) {
			showEmailDisclaimer();
		} else {
			// open video
			DriverCoachingVideo video = adapter.getItem(position);
			String videoKey = video.getVideoKey();
			String videoName = video.getLessonName();
			String videoUrl = "";

			// A video without a key opens nothing; the launch address is picked by environment and
			// carries the key as its query string.
			if (!StringUtils2.isEmpty(videoKey)) {
				if (Utils.isProdEnvironment()) {
					videoUrl = "https://drivactiv.com/api/affiliate/legacy/launch.ashx?" + videoKey;
				}
				else {
					videoUrl = "https://drivactiv.isinqa.com/api/affiliate/legacy/launch.ashx?" + videoKey;
				}
				openVideo(videoUrl, videoName);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initViews();
	}

	@Override
	protected String getScreenTitle() {
		return getResources().getString(R.string.dt_entry_title);
	}

	@Override
	public void initViews() {

		// Any missing piece, either no stored score or no videos in the all list, triggers a full
		// load. A driver with no score therefore reloads on every resume.
		if (driverScore == null || videosByFilter == null || videosByFilter
				.isEmpty() || videosByFilter.get(R.id.dt_filter_all) == null || Objects.requireNonNull(
				videosByFilter.get(R.id.dt_filter_all)).isEmpty()) {

			loadScoreAndVideos();
		}
		else {
			updateScoreCard();
			showFilteredList(null, videosByFilter.get(selectedFilter));
		}
	}

	private void openVideo(String videoUrl, String videoName) {
		// Without a network the player is not started and only a message is shown.
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance()
					.showMessage(R.string.no_network_msg, AppNavigator.MESSAGE_STYLE_DEFAULT);
			return;
		}
		Intent intent = new Intent(BaseApplication.getAppContext(),
				DriverTrainingVideoActivity.class);

		Bundle extras = new Bundle();
		extras.putString("DT_VIDEO_NAME", videoName);
		extras.putString("DT_VIDEO_URL", videoUrl);
		intent.putExtras(extras);

		// Request code 1100 is matched in onActivityResult to refresh video statuses after
		// playback.
		startActivityForResult(intent, 1100);
	}

	private void updateScoreCard() {

		// Skipped when the fragment is not in the foreground, because fetch callbacks can arrive
		// after the user left.
		if (!isResumed() || isDetached()) {
			return;
		}

		DatabaseManager dbManager = DatabaseManager
				.getInstance();
		String driverId = UserManager.getInstance().userId;

		// The first stored Score row for this user, if any, is what the card displays.
		ArrayList<Score> scoreList = dbManager.query(Score.class,
				"USER_ID='" + driverId + "'", null);

		if (!scoreList.isEmpty()) {
			driverScore = scoreList.get(0);
		}
		else {
			driverScore = null;
		}

		// With the score feature off, the card is hidden but the video content is still shown.
		if (!SettingsCache.getInstance().getBoolean("SCORE", false)) {
			showNoScoreView();
		}
		else {
			startEmptyView.setVisibility(View.GONE);
			scoreCardView.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.VISIBLE);
			if (driverScore != null) {
				// The fleet score is rounded to a whole number for the wheel, so 87.5 becomes 88
				// and 87.4 becomes 87.
				int scoreProgress = (int) Math.round(driverScore.fleetScore);
				rankText.setTextColor(Color.parseColor("#00AD46"));
				rankText.setText(String.format(Locale.US,
						BaseApplication.getAppContext()
								.getString(R.string.dt_rank),
						driverScore.rank));
				if (firstScoreAnimation) {
					scoreProgressWheel.animateProgress(scoreProgress);
					firstScoreAnimation = false;
				}
				else {
					// A running animation is cancelled first so it cannot overwrite the value
					// being set.
					scoreProgressWheel.cancelAnimation();
					scoreProgressWheel.setProgress(scoreProgress);
				}
			}
			else {
				// A null progress leaves the wheel empty, and the rank text falls back to the
				// not-available string in a grey shade.
				scoreProgressWheel.setProgress(null);
				rankText.setTextColor(Color.parseColor("#999999"));
				rankText.setText(R.string.dt_rank_na);
			}
		}
	}

	private void loadScoreAndVideos() {

		// A load is already queued; this only puts the spinner back, and the pending task's
		// handler clears the flag.
		if (dataLoading) {
			FileLogger.debug("DriverTrainingEntryFragment", "Data fetch is in progress.");

			contentView.setVisibility(View.GONE);
			startEmptyView.setVisibility(View.VISIBLE);
			videosEmptyView.setVisibility(View.GONE);
			startEmptyView.setLoading(R.string.dt_fetch_videos, true);
			return;
		}
		dataLoading = true;
		contentView.setVisibility(View.GONE);
		startEmptyView.setVisibility(View.VISIBLE);
		videosEmptyView.setVisibility(View.GONE);

		startEmptyView.setLoading(R.string.dt_fetch_videos, true);

		// fetch the score first when none is stored and the score feature is on,
		// then load videos
		DatabaseManager dbManager = DatabaseManager
				.getInstance();
		String driverId = UserManager.getInstance().userId;

		ArrayList<Score> scoreList = dbManager.query(Score.class,
				"USER_ID='" + driverId + "'", null);

		// The score is only fetched when the table has no row for this user and the feature is on.
		// Videos load after the score task replies, whatever its result.
		if (scoreList.isEmpty() && SettingsCache.getInstance().getBoolean("SCORE", false)) {

			ScoreCommTask commTask = new ScoreCommTask(new CommunicationHandler() {

				@Override
				public void handleMessage(Message msg) {
					loadVideos(false);
				}
			});

			CommunicationService.getInstance().enqueue(commTask);
		}
		else {
			loadVideos(false);
		}
	}

	private void loadVideos(boolean forceFetch) {

		// A non-forced call reuses a non-empty cached list and only redraws; an empty or partial
		// cache is discarded so a fresh fetch replaces it.
		if (!forceFetch) {
			if (null != videosByFilter && !videosByFilter.isEmpty() && videosByFilter.get(R.id.dt_filter_all) != null && !Objects
					.requireNonNull(videosByFilter.get(R.id.dt_filter_all)).isEmpty()) {
				dataLoading = false;
				if (!isDetached() && isResumed()) {
					startEmptyView.resetEmptyState();
					updateScoreCard();
					showFilteredList(null, videosByFilter.get(selectedFilter));
				}
				return;
			}
			else {
				videosByFilter = null;
			}
		}

		// The forced path is used after playback so statuses changed in the player show up, even
		// though cached lists exist.
		DriverTrainingCommTask videoCommTask = new DriverTrainingCommTask(new CommunicationHandler() {

			@Override
			public void handleMessage(Message msg) {
				// The flag is cleared for every reply, including failures, so a later load can
				// run.
				dataLoading = false;
				switch (msg.what) {
					// A reply code of 1 means the task stored the videos in the database; the
					// lists are then rebuilt from there.
					case 1: {

						videosByFilter = new HashMap<>();

						// fetch from db and show videos
						ArrayList<DriverCoachingVideo> allVideos = DatabaseManager
								.getInstance()
								.query(DriverCoachingVideo.class, null,
										"STARTS_TIME DESC");

						// Overdue covers videos whose expiry is now or earlier and that are not
						// completed. For example, an incomplete video that expired an hour ago is
						// overdue, not started.
						ArrayList<DriverCoachingVideo> overdueVideos = DatabaseManager
								.getInstance()
								.query(DriverCoachingVideo.class, "EXPIRY_TIME<="
										+ System
										.currentTimeMillis() + " AND STATUS != 'completed'",
										"STARTS_TIME DESC");

						// Started needs an expiry still in the future and status exactly
						// 'incomplete'.
						ArrayList<DriverCoachingVideo> startedVideos = DatabaseManager
								.getInstance()
								.query(DriverCoachingVideo.class, "EXPIRY_TIME>"
										+ System
										.currentTimeMillis() + " AND STATUS = 'incomplete'",
										"STARTS_TIME DESC");

						// New covers unexpired videos whose status is neither completed nor
						// incomplete, so new, started and overdue do not overlap.
						ArrayList<DriverCoachingVideo> newVideos = DatabaseManager
								.getInstance()
								.query(DriverCoachingVideo.class, "EXPIRY_TIME>"
										+ System
										.currentTimeMillis() + " AND STATUS not in ('completed', 'incomplete')",
										"STARTS_TIME DESC");

						// Completed ignores expiry, so an expired completed video is listed here
						// and not as overdue.
						ArrayList<DriverCoachingVideo> completedVideos = DatabaseManager
								.getInstance()
								.query(DriverCoachingVideo.class, "STATUS = 'completed'",
										"STARTS_TIME DESC");

						videosByFilter.put(R.id.dt_filter_all, allVideos);
						videosByFilter.put(R.id.dt_filter_new, newVideos);
						videosByFilter.put(R.id.dt_filter_started, startedVideos);
						videosByFilter.put(R.id.dt_filter_overdue, overdueVideos);
						videosByFilter.put(R.id.dt_filter_completed, completedVideos);
					}
					break;
					// Code 0 is a failure. A 403 shows the feature-disabled alert and stops; other
					// errors fall through with the message so the list area can show them.
					case 0: {

						if (!isDetached() && isResumed()) {

							startEmptyView.showErrorFromMessage(msg);
							if (CommunicationHandler.getErrorCode(msg) == 403) {
								showFeatureDisabledDialog();
								return;
							}
						}
						else {
							// A failure that arrives after the user left the screen is dropped
							// without touching any view.
							return;
						}
					}
				}

				if (!isDetached() && isResumed()) {
					startEmptyView.resetEmptyState();
					updateScoreCard();
					// On success, msg is replaced by null, so showFilteredList treats an empty
					// result as an empty state, not an error. A forced refresh that fails keeps
					// the old lists, and those are redrawn instead of the error.
					showFilteredList(msg.what != 0 ? null : msg,
							videosByFilter != null ? videosByFilter.get(selectedFilter) : null);
				}
			}
		});

		CommunicationService.getInstance().enqueue(videoCommTask);
	}

	private void showNoScoreView() {

		// Used when the score feature is off: the start view and score card are hidden, and the
		// video content is shown.
		startEmptyView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		scoreCardView.setVisibility(View.GONE);
	}

	private void updateEmptyState(Message msg) {
		// Every optional part is hidden first, and the branches below turn on just the one that
		// fits.
		explanationText.setVisibility(View.GONE);
		filterContainer.setVisibility(View.GONE);
		startEmptyView.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);
		videosEmptyView.setVisibility(View.GONE);
		goodJobView.setVisibility(View.GONE);

		// Without an error, the case is picked from the data. Videos exist but the chosen filter
		// is empty: filters stay visible with a per-filter note. No videos and no score: no
		// assignment. No videos but a score: the good-job view.
		if (msg == null) {
			if (videosByFilter != null && videosByFilter.get(R.id.dt_filter_all) != null && !Objects
					.requireNonNull(videosByFilter.get(R.id.dt_filter_all)).isEmpty()) {
				explanationText.setVisibility(View.VISIBLE);
				filterContainer.setVisibility(View.VISIBLE);

				videosEmptyView.showErrorText(getResources().getString(R.string.dt_filter_video_empty));
				videosEmptyView.setVisibility(View.VISIBLE);
			}
			else if (driverScore == null) {
				videosEmptyView.showErrorRes(R.string.dt_empty_assignment_msg, R.string.dt_empty_assignment_desc);
				videosEmptyView.setVisibility(View.VISIBLE);
			}
			else {
				goodJobView.setVisibility(View.VISIBLE);
			}
			videosEmptyView.setErrorImage(R.drawable.dt_videos_unavailable);
		}
		else {
			// An error message replaces the list area with the error image and the message's own
			// text.
			videosEmptyView.setErrorImage(R.drawable.nodata_ic_err);
			videosEmptyView.showErrorFromMessage(msg);
			videosEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void showFeatureDisabledDialog() {

		// A callback can arrive after the fragment was detached, when there is no activity to
		// build a dialog.
		if (null == getActivity()) {
			return;
		}

		// show alert
		if (null != activeDialog && activeDialog.isShowing()) {
			// dialog already showing
			return;
		}

		AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
		// The user must press OK, which closes this whole screen, since the feature is not
		// available.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setCanceledOnTouchOutside(false);
		dialogBuilder.setTitle(R.string.error);
		dialogBuilder.setMessage(R.string.feature_disabled_error);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppNavigator.getInstance().closeScreen();
			}
		});
		if (null != activeDialog && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}
		activeDialog = dialogBuilder.show();
	}

	private void showEmailDisclaimer() {

		if (null == getActivity()) {
			return;
		}

		if (null != activeDialog && activeDialog.isShowing()) {
			// dialog already showing
			return;
		}
		// Builds a dialog whose message has an icon in the middle of its text.
		AppDialog.Builder dialogBuilder = new AppDialog.Builder(getActivity());
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View disclaimerView = layoutInflater.inflate(R.layout.dt_email_disclaimer, null);

		TextViewWithCustomFont disclaimerText = disclaimerView.findViewById(R.id.dt_disclaimer_text);
		SpannableStringBuilder disclaimerMsg = new SpannableStringBuilder();
		disclaimerMsg.append(getString(R.string.dt_email_info_1)).append(" ");
		Drawable d = ContextCompat
				.getDrawable(BaseApplication.getAppContext(),
						R.drawable.dd_send_mail);
		if (d != null) {
			// The drawable is mutated before tinting so the tint does not leak into other users of
			// the same shared resource.
			d.mutate().setColorFilter(ContextCompat
							.getColor(BaseApplication.getAppContext(), R.color.color_accent),
					PorterDuff.Mode.SRC_IN);

			d.setBounds(0, 0, 30, 30);
			// The span covers the trailing space appended above, so the 30 by 30 icon replaces
			// that space between the two text parts.
			disclaimerMsg.setSpan(new ImageSpan(d), disclaimerMsg.length() - 1,
					disclaimerMsg.length(), 0);
		}
		disclaimerMsg.append(" ").append(getString(R.string.dt_email_info_2));
		disclaimerText.setText(disclaimerMsg);

		CheckBox doNotShowAgainCheckBox = disclaimerView.findViewById(R.id.dd_do_not_show_again);
		Typeface tf = FontLoader.getFont(FontFace.PROXIMANOVA.getName());
		doNotShowAgainCheckBox.setTypeface(tf);
		// The field is synced with the checkbox's initial state, so the value saved on destroy
		// reflects this dialog even if the box is never touched.
		dontShowDisclaimerAgain = doNotShowAgainCheckBox.isChecked();

		doNotShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				dontShowDisclaimerAgain = isChecked;
			}
		});

		int dialogHeight = (int) (disclaimerView.getHeight() * 1.2);
		DisplayMetrics display = new DisplayMetrics();
		AppNavigator.getInstance()
				.getCurrentActivity()
				.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(display);
		// The dialog width is 80 percent of the current screen width.
		int dialogWidth = (int) (display.widthPixels * 0.8);

		dialogBuilder.setView(disclaimerView, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
		dialogBuilder.setTitleText(getString(R.string.dt_info_title));
		dialogBuilder.setCancelable(false);
		dialogBuilder.setCanceledOnTouchOutside(false);
		dialogBuilder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (null != activeDialog && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}

		// Cleared before showing, so the very next video tap opens the video. onDestroyView later
		// rewrites the preference from the checkbox, so an unticked box brings the disclaimer back
		// on a later visit.
		AppPreferences.getInstance().putBoolean("APP_DRIVER_COACHING_VIDEO_DISCLAIMER", false);

		activeDialog = dialogBuilder.show();
	}

	@Override
	public void onClass(Class classType) {
		// Reacts only to the completion of a sync task, a point where server settings may have
		// changed.
		if (SyncCommTask.class.isAssignableFrom(classType)) {

			// If the coaching feature is still on, the screen reloads any missing data; if not,
			// the user is told and sent away.
			if (SettingsCache.getInstance().getBoolean("DRIVER_COACHING", false)) {
				initViews();
			}
			else {
				showFeatureDisabledDialog();
			}
		}
	}

	@Override
	public void onEmailVideo(final DriverCoachingVideo video) {
		// Uses the same one-second debounce and clock as onItemClick, so an email tap right after
		// a row tap is ignored.
		if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000L) {
			return;
		}

		lastClickTime = SystemClock.elapsedRealtime();

		if (null == getActivity()) {
			return;
		}

		// Any disclaimer or earlier email sheet is closed so only this bottom sheet is on screen.
		if (activeDialog != null && activeDialog.isShowing()) {
			activeDialog.dismiss();
		}

		if (null != emailDialog && emailDialog.isShowing()) {
			emailDialog.dismiss();
		}

		emailDialog = new BottomSheetDialog(getActivity());
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View dialogView = layoutInflater.inflate(R.layout.dt_email_dialog, null);

		TextView titleDesc = dialogView.findViewById(R.id.email_dialog_desc);
		titleDesc.setText(
				String.format(BaseApplication.getAppContext()
						.getString(R.string.dt_send_link_desc), video.getLessonName()));

		final EditTextWithCustomFont emailInput = dialogView
				.findViewById(R.id.dt_user_email);

		emailInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				emailInput.setCursorVisible(true);
				return false;
			}
		});
		// Prefills the user's stored email when one exists, otherwise leaves the field empty.
		emailInput.setText(Utils.isBlankString(UserManager.getInstance().email) ? "" :
				UserManager.getInstance().email);

		View sendBtn = dialogView.findViewById(R.id.dt_btn_send_mail);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Blank input and input that fails the platform email pattern both show an inline
				// error and keep the sheet open; only a valid address sends and closes it.
				if (null != emailInput.getText() && !Utils
						.isBlankString(emailInput.getText().toString())) {
					String email = emailInput.getText().toString();
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						emailInput.setError(BaseApplication.getAppContext().getString(
								R.string.admin_reward_add_card_invalid_email));
						emailInput.requestFocus();
						return;
					}
					sendVideoEmail(video, email);
					emailDialog.dismiss();
				}
				else {
					FileLogger.debug("DriverTrainingEntryFragment", "email cannot be empty");
					emailInput.setError(
							BaseApplication.getAppContext().getString(R.string.admin_reward_add_card_empty_email));
					emailInput.requestFocus();
					return;
				}
			}
		});

		emailDialog.setContentView(dialogView);
		emailDialog.setCancelable(true);
		emailDialog.setCanceledOnTouchOutside(true);

		// Resize mode lets the sheet move above the soft keyboard so the send button stays
		// reachable.
		Objects.requireNonNull(emailDialog.getWindow())
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		emailDialog.show();
	}

	private void sendVideoEmail(DriverCoachingVideo video, String toEmail) {
		if (NetworkUtils.isNetworkAvailable()) {
			// The progress dialog is hidden in both callback paths before the result dialog is
			// shown.
			AppNavigator.getInstance().showProgressDialog(R.string.dt_processing);

			VolleyCallback volleyCallback = new VolleyCallback() {

				@Override
				public void onResponse(Object response) {
					AppNavigator.getInstance().hideProgressDialog();
					// The callback passes a Boolean; false means the server did not send the mail
					// and is shown as the same error as a network failure.
					boolean success = (boolean) response;
					if (success) {
						AppNavigator.getInstance()
								.showCustomMessageDialog(ContextCompat
												.getDrawable(BaseApplication.getAppContext(),
														R.drawable.ars_ic_done),
										BaseApplication
												.getAppContext()
												.getString(R.string.dt_email_sent_title),
										String.format(BaseApplication.getAppContext()
														.getString(R.string.dt_email_sent),
												toEmail),
										BaseApplication.getAppContext()
												.getString(R.string.ok),
										null, true);
					}
					else {

						AppNavigator.getInstance()
								.showMessageDialog(R.drawable.ars_ic_err,
										R.string.error,
										R.string.dt_email_error,
										R.string.ok, null, true);
					}
				}

				@Override
				public void onError(VolleyError error) {
					AppNavigator.getInstance().hideProgressDialog();
					AppNavigator.getInstance().showMessageDialog(R.drawable.ars_ic_err,
							R.string.error,
							R.string.dt_email_error, R.string.ok,
							null, true);
				}
			};
			// The link sent is built the same way as the link the player opens, so an empty key
			// sends an empty link.
			new EmailVideoLinkTask().sendVideoLinkEmail(video.getLessonName(), video.getVideoType(), toEmail,
					UserManager.getInstance().userId, UserManager.getInstance().customerId,
					buildVideoUrl(video.getVideoKey()), volleyCallback);
		}
		else {
			// Offline sends nothing and shows only a short toast, not a dialog.
			Toast.makeText(getContext(), getString(R.string.no_network_msg), Toast.LENGTH_SHORT).show();
		}
	}

	private String buildVideoUrl(String videoKey) {
		String videoUrl = "";
		// Returns an empty string for a missing or empty key; otherwise the environment decides
		// the host and the key becomes the query string.
		if (!StringUtils2.isEmpty(videoKey)) {
			if (Utils.isProdEnvironment()) {
				videoUrl = "https://drivactiv.com/api/affiliate/legacy/launch.ashx?" + videoKey;
			}
			else {
				videoUrl = "https://drivactiv.isinqa.com/api/affiliate/legacy/launch.ashx?" + videoKey;
			}
		}
		FileLogger.debug("DriverTrainingEntryFragment", "videoUrl :" + videoUrl);
		return videoUrl;
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {

		// Only a reconnect while the screen is visible triggers a reload, and only when the score
		// or video lists are missing.
		if (isResumed() && !isDetached() && isConnected) {

			if (driverScore == null || videosByFilter == null
					|| videosByFilter.isEmpty() || videosByFilter.get(R.id.dt_filter_all) == null
					|| Objects.requireNonNull(
					videosByFilter.get(R.id.dt_filter_all)).isEmpty()) {

				FileLogger.debug("DriverTrainingEntryFragment", "Going to load score.");

				loadScoreAndVideos();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the player refreshes; the forced load then pulls new
		// statuses from the server.
		if (requestCode == 1100 && resultCode == Activity.RESULT_OK) {
			if (NetworkUtils.isNetworkAvailable()) {
				loadVideos(true);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {

		// Ids outside the five filters leave the previous selection in place.
		if (selectedId== R.id.dt_filter_all) {
			selectedFilter = R.id.dt_filter_all;
		}
		else if (selectedId == R.id.dt_filter_new) {
			selectedFilter = R.id.dt_filter_new;
		}
		else if (selectedId == R.id.dt_filter_overdue) {
			selectedFilter = R.id.dt_filter_overdue;
		}
		else if (selectedId == R.id.dt_filter_started) {
			selectedFilter = R.id.dt_filter_started;
		}
		else if (selectedId == R.id.dt_filter_completed) {
			selectedFilter = R.id.dt_filter_completed;
		}
		// Before the first successful load there are no lists, so the choice is only stored and
		// used by the next redraw.
		if (videosByFilter != null) {
			showFilteredList(null, videosByFilter.get(selectedFilter));
		}
	}

	private void showFilteredList(Message msg, ArrayList<DriverCoachingVideo> videos) {
		// The adapter is given the list first, even when it is null or empty, so stale rows are
		// cleared before the empty state shows.
		adapter.setVideos(videos);

		if (videosByFilter != null && !videosByFilter.isEmpty() && videos != null && !videos.isEmpty()) {
			// The filter labels show the size of each list. The keys are always present because
			// every non-null map was filled with all five, and the labels are only updated when
			// the chosen list has videos.
			newFilterButton.setText(String.format(BaseApplication.getAppContext().getString(R.string.dt_filter_new),
					Objects.requireNonNull(videosByFilter.get(R.id.dt_filter_new)).size()));
			overdueFilterButton.setText(String
					.format(BaseApplication.getAppContext()
									.getString(R.string.dt_filter_overdue),
							Objects.requireNonNull(videosByFilter.get(R.id.dt_filter_overdue)).size()));
			startedFilterButton.setText(String
					.format(BaseApplication.getAppContext()
									.getString(R.string.dt_filter_started),
							Objects.requireNonNull(videosByFilter.get(R.id.dt_filter_started)).size()));
			completedFilterButton.setText(String
					.format(BaseApplication.getAppContext()
									.getString(R.string.dt_filter_completed),
							Objects.requireNonNull(videosByFilter.get(R.id.dt_filter_completed)).size()));

			filterContainer.setVisibility(View.VISIBLE);
			startEmptyView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			videosEmptyView.setVisibility(View.GONE);
			goodJobView.setVisibility(View.GONE);

			// The filtered list is handed to the adapter again with a zero offset, after the
			// surrounding views have been switched to the content state.
			adapter.setVideosWithOffset(videos, 0);
		}
		else {
			// A null or empty list, or no lists at all, falls to the empty state, and any error
			// message is passed along.
			updateEmptyState(msg);
		}
	}
}
