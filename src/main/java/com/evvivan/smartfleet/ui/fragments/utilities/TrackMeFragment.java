/*
 * Lets the user create, extend, share and stop a time-limited location-sharing link, using a
 * two-card ViewFlipper that shows either a setup card or a live countdown card. initViews is the
 * central step: it reads the first unexpired TrackMeLink from the local database and binds
 * whichever card fits. It runs again on resume, after a sync task, after each successful create,
 * extend or expire request, and when the countdown ends. Requests are queued on
 * CommunicationService with handlers that hide the progress indicator and then either rebind or
 * show an error. Both cards share selectedTimeIndex, selectedPlace, timeGridView and timeAdapter,
 * so each bind replaces the grid and adapter. A maximum duration from settings limits which time
 * options are shown and whether the link can be extended.
 */
package com.evvivan.smartfleet.ui.fragments.utilities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.sendbird.ui.SBChatSharingFragment;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeCreateCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeExpireCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeKeepAliveCommTask;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.evvivan.smartfleet.ui.fragments.liveMaps.LiveMapFilterFragment;
import com.evvivan.smartfleet.ui.widget.ExpandableGridView;
import com.evvivan.smartfleet.ui.widget.ProgressCircle;
import com.evvivan.smartfleet.ui.widget.placepicker.PlacePickerActivity;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.pojo.LatLngPoint;

import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class TrackMeFragment extends FleetBaseFragment implements ClassCallback, View.OnClickListener
{

	/**
	 * Drives the final card's label and progress circle. Only one may run at a time, so
	 * bindFinalCard cancels the previous one before it creates a new one.
	 */
	private CountDownTimer countDownTimer;
	/**
	 * The link found by the last initViews, or null when no stored link has a time-to-live after
	 * the current time; this choice decides which card is shown.
	 */
	private TrackMeLink trackMeLink = null;
	private TextView addressText;
	private ExpandableGridView timeGridView;
	private android.view.View changeTimeContainer;
	private TextView countdownLabel;
	private TextView extendTimeButton;
	private ProgressCircle progressCircle;
	private ArrayList<TimeOption> timeOptions;
	/**
	 * Index into timeOptions of the checked grid cell; reset to 0 (the 15-minute option) whenever
	 * a card is reset.
	 */
	private int selectedTimeIndex;
	private LatLngPoint selectedPlace;
	private TimeOptionAdapter timeAdapter;
	/**
	 * Countdown label position saved before the extend animation moves it to 0,0; -1 means nothing
	 * is saved, and bindFinalCard restores and clears it.
	 */
	private float savedLabelX = -1;
	private float savedLabelY = -1;
	private ViewFlipper viewFlipper;
	/**
	 * Prevents a second share chooser from opening until onActivityResult sees the chooser's
	 * request code come back.
	 */
	private boolean canShareExternal = true;
	private static final long DEFAULT_MAX_TRACK_ME_MINUTES = TimeUnit.DAYS.toMinutes(1);

	/**
	 * Converts the configured maximum duration, in minutes, minus the given used minutes into
	 * milliseconds. With the default of 1440 minutes and 15 used minutes: (1440 - 15) * 60000 =
	 * 85,500,000 ms.
	 */
	private long getRemainingAllowedMillis(int previouslyUsedMinutes)
	{
		long maxTrackMeMinutes =
				AppSettings.getInstance().getLong("trackme.max.duration", DEFAULT_MAX_TRACK_ME_MINUTES);

		return TimeUnit.MINUTES.toMillis(maxTrackMeMinutes - previouslyUsedMinutes);
	}

	/**
	 * One selectable duration: a label resolved once from a string resource at construction,
	 * paired with its length in minutes.
	 */
	private class TimeOption
	{
		private final String address;
		private final int minutes;

		TimeOption(int addressResource, int minutes)
		{
			address = BaseApplication.getAppContext().getString(addressResource);
			this.minutes = minutes;
		}

		String getAddress()
		{
			return address;
		}

		int getMinutes()
		{
			return minutes;
		}
	}

	/**
	 * Feeds timeOptions to whichever grid is bound and hides options that would go beyond the
	 * configured maximum.
	 */
	private class TimeOptionAdapter extends android.widget.BaseAdapter
	{
		@Override
		public TimeOption getItem(int position)
		{
			return timeOptions.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			// timeOptions is filled in onCreate, so a grid bound before then would show no cells.
			return timeOptions == null ? 0 : timeOptions.size();
		}

		@Override
		public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent)
		{
			android.widget.TextView textView;
			if (convertView == null)
			{
				textView = (android.widget.TextView) android.view.LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity()).inflate(
						R.layout.track_me_time_view, parent, false);
			}
			else
			{
				textView = (android.widget.TextView) convertView;
			}

			textView.setText(getItem(position).getAddress());
			// A recycled view may have been hidden for an earlier position, so visibility is reset
			// before the limit check below decides again.
			textView.setVisibility(android.view.View.VISIBLE);

			// Without a link, an option is hidden when its own length is over the maximum; for
			// example, with a 600-minute maximum the 960 and 1440 options become invisible.
			if (trackMeLink == null)
			{
				if (TimeUnit.MINUTES.toMillis(getItem(position).getMinutes()) > getRemainingAllowedMillis(0))
				{
					textView.setVisibility(android.view.View.INVISIBLE);
				}
			} else {
				// With a link, the link's whole lifetime (time-to-live minus creation time) is
				// added to each option before the comparison. A 240-minute link under the 1440
				// default hides the 1440 option, because 240 + 1440 > 1440.
				long passedMinutes = TimeUnit.MILLISECONDS.toMinutes(trackMeLink.getTimeToLive() - trackMeLink.getCreatedTime());
				if (TimeUnit.MINUTES.toMillis(passedMinutes + getItem(position).getMinutes()) > getRemainingAllowedMillis(0))
				{
					textView.setVisibility(android.view.View.INVISIBLE);
				}
			}

			// Set selection state
			textView.setSelected(timeGridView.isItemChecked(position));

			return textView;
		}
	}


	/**
	 * Wraps the text in a span scaled to half size, so unit suffixes look smaller than the digits
	 * beside them.
	 */
	private static android.text.SpannableString createSmallText(String in)
	{
		android.text.style.RelativeSizeSpan reSize = new android.text.style.RelativeSizeSpan(0.5f);
		android.text.SpannableString text = new android.text.SpannableString(in);
		//noinspection ResourceType
		text.setSpan(reSize, 0, text.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * Shows hours and minutes while either is non-zero, and seconds only in the final minute. For
	 * example, 1, 5, 30 gives "01hr 05min", and 0, 0, 42 gives "42sec", with the units rendered
	 * half size.
	 */
	private static android.text.SpannableStringBuilder formatCountdown(long hr, long min, long sec)
	{
		android.text.SpannableStringBuilder str = new android.text.SpannableStringBuilder();
		if (hr > 0 || min > 0)
		{
			str.append(String.format(java.util.Locale.US, "%02d", hr));
			str.append(createSmallText("hr"));
			str.append(" ").append(String.format(java.util.Locale.US, "%02d", min));
			str.append(createSmallText("min"));
		}
		else
		{
			str.append(String.format(java.util.Locale.US, "%d", sec));
			str.append(createSmallText("sec"));
		}
		return str;
	}

	/**
	 * Rebuilds the setup card's duration grid and address field from the current selectedTimeIndex
	 * and selectedPlace, and routes the address and next button clicks to onClick.
	 */
	private void bindSetupCard(android.view.View setupCard)
	{
		timeGridView = setupCard.findViewById(R.id.track_me_create_time_view);
		timeGridView.setExpanded(true);
		timeAdapter = new TimeOptionAdapter();
		timeGridView.setAdapter(timeAdapter);
		timeGridView.setItemChecked(selectedTimeIndex, true);
		timeGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
			{
				// A tap on a disabled cell leaves the selection unchanged by re-checking the
				// previous index. The adapter refresh then redraws the selected state of every
				// cell.
				if (view.isEnabled())
				{
					timeGridView.setItemChecked(position, true);
					selectedTimeIndex = position;
				}
				else
				{
					timeGridView.setItemChecked(selectedTimeIndex, true);
				}
				timeAdapter.notifyDataSetChanged();
			}
		});

		addressText = setupCard.findViewById(R.id.track_me_address_text);
		addressText.setOnClickListener(this);
		if (selectedPlace != null)
		{
			// The address shown comes from the place picker result; when no place is picked, the
			// text is cleared.
			addressText.setText(LiveMapFilterFragment.addressOf(selectedPlace));
		}
		else
		{
			addressText.setText(null);
		}


		setupCard.findViewById(R.id.track_me_next_btn).setOnClickListener(this);
	}

	/**
	 * Binds the live-link card for trackMeLink, which must be non-null here. It starts a
	 * one-second countdown, shows the share buttons only where settings allow, and returns the
	 * label, progress circle and extend button to their shape before any animation.
	 */
	private void bindFinalCard(android.view.View card)
	{
		changeTimeContainer = card.findViewById(R.id.track_me_change_time_container);
		extendTimeButton = card.findViewById(R.id.track_me_extend_time_btn);
		countdownLabel = card.findViewById(R.id.track_me_countdown_timer_label);

		// Set up the progress bar
		progressCircle = card.findViewById(R.id.track_me_progress_bar);
		// The progress circle works in seconds: its max is the link's full lifetime and each tick
		// sets the seconds left, so it empties as time runs out.
		progressCircle.setMax((trackMeLink.getTimeToLive() - trackMeLink.getCreatedTime()) / 1000f);

		if (countDownTimer != null)
		{
			countDownTimer.cancel();
		}
		// The countdown runs from now to the time-to-live, so reopening the screen resumes at the
		// true remaining time and does not restart the full lifetime.
		countDownTimer = new android.os.CountDownTimer(trackMeLink.getTimeToLive() - System.currentTimeMillis(), 1000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
				long val = millisUntilFinished / 1000;
				long hr = val / 3600;
				long min = (val % 3600) / 60;
				// Total seconds are passed unchanged. formatCountdown uses them only when hours
				// and minutes are both zero, and then fewer than 60 remain.
				long sec = val;
				countdownLabel.setText(formatCountdown(hr, min, sec));
				progressCircle.setProgress(val);

				if(trackMeLink == null){
					extendTimeButton.setEnabled(false);
				} else if (trackMeLink.getTimeToLive() - trackMeLink.getCreatedTime() >
						getRemainingAllowedMillis(15))
				{
					extendTimeButton.setEnabled(false);
				}
				else if (millisUntilFinished < TimeUnit.MINUTES.toMillis(5) + 1000)
				{
					extendTimeButton.setEnabled(false);
				}
				else
				{
					extendTimeButton.setEnabled(true);
				}
			}

			@Override
			public void onFinish()
			{
				countdownLabel.setText(formatCountdown(0, 0, 0));
				progressCircle.setProgress(0);
				selectedTimeIndex = 0;
				selectedPlace = null;

				initViews();
			}
		}.start();

		// The in-app messaging share option appears only when the MESSAGING_MOBILE setting is on;
		// its click handler checks the same flag again.
		if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false))
		{
			card.findViewById(R.id.track_me_share_via_evvivan).setVisibility(android.view.View.VISIBLE);
		}
		else
		{
			card.findViewById(R.id.track_me_share_via_evvivan).setVisibility(android.view.View.GONE);
		}

		// Show the share external button only if the bool is true
		if (AppSettings.getInstance().getBoolean("ALLOW_SOCIAL_SHARING", false))
		{
			card.findViewById(R.id.track_me_share_external).setVisibility(android.view.View.VISIBLE);
		}
		else
		{
			card.findViewById(R.id.track_me_share_external).setVisibility(android.view.View.GONE);
		}

		card.findViewById(R.id.track_me_btn_stop_sharing).setOnClickListener(this);

		card.findViewById(R.id.track_me_copy_link).setOnClickListener(this);

		card.findViewById(R.id.track_me_share_via_evvivan).setOnClickListener(this);
		card.findViewById(R.id.track_me_share_external).setOnClickListener(this);
		card.findViewById(R.id.track_me_change_time_cancel).setOnClickListener(this);
		card.findViewById(R.id.track_me_change_time_ok).setOnClickListener(this);
		extendTimeButton.setOnClickListener(this);

		// The final card has its own duration grid for extending, so the shared grid and adapter
		// fields are pointed at it. Any grid bound earlier stops receiving updates.
		timeGridView = card.findViewById(R.id.track_me_change_time_view);
		timeGridView.setExpanded(true);
		timeAdapter = new TimeOptionAdapter();
		timeGridView.setAdapter(timeAdapter);
		timeGridView.setItemChecked(selectedTimeIndex, true);
		timeGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id)
			{
				if (view.isEnabled())
				{
					timeGridView.setItemChecked(position, true);
					selectedTimeIndex = position;
				}
				else
				{
					timeGridView.setItemChecked(selectedTimeIndex, true);
				}
				timeAdapter.notifyDataSetChanged();
			}
		});

		// These reset values undo what the extend animation changed, so that cancelling, or a
		// rebind after an extension, shows the plain countdown again.
		changeTimeContainer.setVisibility(android.view.View.GONE);
		progressCircle.setVisibility(android.view.View.VISIBLE);
		progressCircle.setAlpha(1);
		extendTimeButton.setVisibility(android.view.View.VISIBLE);
		extendTimeButton.setAlpha(1);
		if (savedLabelX != -1)
		{
			countdownLabel.setX(savedLabelX);
			savedLabelX = -1;
		}
		if (savedLabelY != -1)
		{
			countdownLabel.setY(savedLabelY);
			savedLabelY = -1;
		}

		// The extend click turns clickability off to block repeat taps during the animation;
		// rebinding is the only place it is turned back on.
		extendTimeButton.setClickable(true);
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.trackme_title_caps);
	}

	@Override
	public String getScreenName()
	{
		return "TrackMe";
	}

	@Override
	public String getFragmentTag()
	{
		return  "TrackMeFragment";
	}

	/**
	 * Only the end of a sync task (SyncCommTask or a subclass) triggers a rebind, because a sync
	 * may have changed the stored link.
	 */
	@Override
	public void onClass(Class commTaskClass)
	{
		if (!SyncCommTask.class.isAssignableFrom(commTaskClass))
		{
			return;
		}

		initViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// The request code matches the one used to launch the place picker. A cancelled picker
		// leaves the previous place and address text as they were.
		if (requestCode == 29846 && resultCode == android.app.Activity.RESULT_OK)
		{
			selectedPlace =
					(LatLngPoint) data.getSerializableExtra("com.evvivan.placepicker.place");
			if (selectedPlace != null)
			{
				addressText.setText(LiveMapFilterFragment.addressOf(selectedPlace));
			}
		}

		// Any return from the share chooser, whatever the result code, allows sharing again.
		if (requestCode == 3003)
		{
			canShareExternal = true;
		}
	}

	@Override
	public void onClick(android.view.View view)
	{
		if (view.getId() == R.id.track_me_address_text)
		{
			try
			{
				android.content.Intent data = new android.content.Intent(getContext(), PlacePickerActivity.class);
				data.putExtra("com.evvivan.placepicker.place", selectedPlace);
				startActivityForResult(data, 29846);
			}
			catch (Exception e)
			{
				Logger.error("TrackMeFragment", "Error while launching place picker", e);
			}
		}
		else if (view.getId() == R.id.track_me_next_btn)
		{
			// The network and TRACKME feature checks come before the progress indicator, so a
			// refused request leaves no spinner on screen.
			if (!NetworkUtils.isNetworkAvailable())
			{
				AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_MESSAGE_STYLE);
				return;
			}

			if (!AppSettings.getInstance().getBoolean("TRACKME", false))
			{
				AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						AppNavigator.getInstance().goBack();
					}
				});

				return;
			}

			AppNavigator.getInstance().showProgress(R.string.trackme_create_link_progress);
			CommunicationHandler handler = new CommunicationHandler()
			{
				@Override
				public void handleMessage(android.os.Message msg)
				{
					AppNavigator.getInstance().hideProgress();
					// For each handler in this method, what 1 means success and leads to a rebind
					// from the database. Other non-zero codes go to the base handler, and 0 is a
					// failure.
					if (msg.what != 0)
					{
						if (msg.what == 1)
						{
							initViews();
						}
						else
						{
							super.handleMessage(msg);
						}
					}
					else
					{
						// Server errors with any status but 401 are shown with their own message;
						// a 401 or any other failure gets a generic error.
						if(msg.obj instanceof CommunicationException && ((CommunicationException) msg.obj).statusCode != 401) {
							AppNavigator.getInstance().showErrorDialog(BaseApplication.getAppContext().getString(R.string.error), AppUtils.getErrorFromMessage(msg));
						} else {
							AppNavigator.getInstance().showError(R.string.unexpected_error_msg);
						}
					}
				}
			};

			// The link is created for the picked place, starting now, for the selected option's
			// minutes; the stored link is then read back by initViews.
			CommunicationService.getInstance().enqueue(
					new TrackMeCreateCommTask(selectedPlace, System.currentTimeMillis(),
										   timeOptions.get(selectedTimeIndex).getMinutes(), handler));
		}
		else if (view.getId() == R.id.track_me_extend_time_btn)
		{
			// The selection is reset to the first option and the label position is saved, so that
			// bindFinalCard can put the label back after cancel or success.
			extendTimeButton.setClickable(false);
			selectedTimeIndex = 0;
			timeGridView.setItemChecked(selectedTimeIndex, true);
			savedLabelX = countdownLabel.getX();
			savedLabelY = countdownLabel.getY();

			android.animation.ObjectAnimator labelAnimX =
					android.animation.ObjectAnimator.ofFloat(countdownLabel, "x", 0);
			android.animation.ObjectAnimator labelAnimY =
					android.animation.ObjectAnimator.ofFloat(countdownLabel, "y", 0);
			android.animation.ObjectAnimator hideProgressBar =
					android.animation.ObjectAnimator.ofFloat(progressCircle, "alpha", 0);
			android.animation.ObjectAnimator hideExtendBtn =
					android.animation.ObjectAnimator.ofFloat(extendTimeButton, "alpha", 0);

			android.animation.AnimatorSet set = new android.animation.AnimatorSet();
			set.setDuration(600);
			set.setInterpolator(new android.view.animation.LinearInterpolator());
			set.playTogether(labelAnimX, labelAnimY, hideProgressBar, hideExtendBtn);
			// Once the label has moved to the corner and the circle and button have faded, they
			// are removed from layout. The change-time grid is then placed just below the label
			// and faded in.
			set.addListener(new android.animation.Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(android.animation.Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(android.animation.Animator animation)
				{
					progressCircle.setVisibility(android.view.View.GONE);
					extendTimeButton.setVisibility(android.view.View.GONE);

					changeTimeContainer.setAlpha(0);
					changeTimeContainer.setVisibility(android.view.View.VISIBLE);

					android.widget.RelativeLayout.LayoutParams layoutParams =
							(android.widget.RelativeLayout.LayoutParams) changeTimeContainer.getLayoutParams();
					// The top margin equals the label's height plus its vertical padding, so the
					// grid starts below the label at its new position.
					layoutParams.topMargin = countdownLabel.getHeight() + countdownLabel.getPaddingTop() +
											 countdownLabel.getPaddingBottom();
					changeTimeContainer.setLayoutParams(layoutParams);


					android.animation.ObjectAnimator
							showChangeTimeContainer = android.animation.ObjectAnimator.ofFloat(changeTimeContainer, "alpha", 1);
					showChangeTimeContainer.setDuration(500);
					showChangeTimeContainer.start();
					timeAdapter.notifyDataSetChanged();
				}

				@Override
				public void onAnimationCancel(android.animation.Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(android.animation.Animator animation)
				{

				}
			});
			set.start();
		}
		else if (view.getId() == R.id.track_me_change_time_ok)
		{
			if (!AppSettings.getInstance().getBoolean("TRACKME", false))
			{
				AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						AppNavigator.getInstance().goBack();
					}
				});
				return;
			}

			// Extending requires a stored link with an id; otherwise the tap only writes a debug
			// log.
			if (trackMeLink == null || trackMeLink.getLinkId() == null)
			{
				Logger.debug("TrackMeFragment", "Track me link is null");
				return;
			}

			AppNavigator.getInstance().showProgress(R.string.trackme_extend_time_progress);

			CommunicationHandler handler = new CommunicationHandler()
			{
				@Override
				public void handleMessage(android.os.Message msg)
				{
					AppNavigator.getInstance().hideProgress();
					if (msg.what != 0)
					{
						if (msg.what == 1)
						{
							initViews();
						}
						else
						{
							super.handleMessage(msg);
						}
					}
					else
					{
						AppNavigator.getInstance().showErrorDialog(BaseApplication.getAppContext().getString(R.string.error), AppUtils.getErrorFromMessage(msg));
					}
				}
			};

			// The keep-alive duration is sent in seconds: the 30-minute option becomes 30 * 60 =
			// 1800.
			CommunicationService.getInstance().enqueue(new TrackMeKeepAliveCommTask(trackMeLink.getLinkId(),
					timeOptions.get(selectedTimeIndex).getMinutes() * 60L, handler));
		}
		else if (view.getId() == R.id.track_me_change_time_cancel)
		{
			// Cancelling simply rebinds: bindFinalCard hides the grid and restores the label,
			// circle and button.
			initViews();
		}
		else if (view.getId() == R.id.track_me_share_via_evvivan)
		{
			if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false))
			{
				SBChatSharingFragment fragment = new SBChatSharingFragment();

				Bundle bundle = new Bundle();
				// The localized share template is filled with the link URL and handed to the
				// chat-sharing screen as its argument.
				bundle.putString("ARGS_KEY_SHARED_MESSAGE",
						String.format(java.util.Locale.US,
								BaseApplication.getAppContext().getString(R.string.trackme_share_msg),
								trackMeLink.getLinkUrl()));

				fragment.setArguments(bundle);

				AppNavigator.getInstance().pushFragment(fragment);
			}
			else
			{
				Toast.makeText(BaseApplication.getAppContext(),
						"Messaging is not initialised yet. Please try again.",
						Toast.LENGTH_SHORT).show();
			}
		}
		else if (view.getId() == R.id.track_me_share_external)
		{
			String link = trackMeLink.getLinkUrl();
			// Nothing is shared when the link URL is blank.
			if (AppUtils.isBlankString(link))
			{
				return;
			}

			android.content.Intent shareIntent = new android.content.Intent(
					android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.trackme_title));
			String msg = String.format(java.util.Locale.US,
					BaseApplication.getAppContext().getString(R.string.trackme_share_msg), link);

			// The message goes in both sms_body and EXTRA_TEXT, so SMS apps and other text targets
			// both receive it.
			shareIntent.putExtra("sms_body", msg);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

			// Only one chooser may be open at a time. The flag is set again in onActivityResult
			// when request code 3003 returns.
			if (canShareExternal)
			{
				canShareExternal = false;
				startActivityForResult(android.content.Intent.createChooser(shareIntent, getString(R.string.share_title)), 3003);
			}
		}
		else if (view.getId() == R.id.track_me_btn_stop_sharing)
		{
			if (!AppSettings.getInstance().getBoolean("TRACKME", false))
			{
				AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						dialogInterface.dismiss();
						AppNavigator.getInstance().goBack();
					}
				});
				return;
			}

			// A missing link only writes a debug log. After a successful expire request, initViews
			// is expected to return to the setup card.
			if (trackMeLink == null)
			{
				Logger.debug("TrackMeFragment", "Track me link is null");
				return;
			}

			AppNavigator.getInstance().showProgress(R.string.trackme_expire_link_progress);

			CommunicationHandler handler = new CommunicationHandler()
			{
				@Override
				public void handleMessage(android.os.Message msg)
				{
					AppNavigator.getInstance().hideProgress();
					if (msg.what != 0)
					{
						if (msg.what == 1)
						{
							initViews();
						}
						else
						{
							super.handleMessage(msg);
						}
					}
					else
					{
						AppNavigator.getInstance().showErrorDialog(BaseApplication.getAppContext().getString(R.string.error), AppUtils.getErrorFromMessage(msg));
					}
				}
			};

			CommunicationService.getInstance().enqueue(new TrackMeExpireCommTask(trackMeLink.getLinkId(), handler));
		}
		else if (view.getId() == R.id.track_me_copy_link)
		{
			// Copies the link URL to the system clipboard with the label TrackMe and confirms with
			// a short toast.
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) BaseApplication.getAppContext()
					.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip =
					android.content.ClipData.newPlainText("TrackMe", trackMeLink.getLinkUrl());
			clipboard.setPrimaryClip(clip);
			Toast.makeText(BaseApplication.getAppContext(), R.string.trackme_share_link_copied,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The durations are in ascending order. Index 0, the 15-minute option, is the default that
		// every reset selects and the smallest extension.
		timeOptions = new ArrayList<>(8);
		timeOptions.add(new TimeOption(R.string.trackme_time_15m, 15));
		timeOptions.add(new TimeOption(R.string.trackme_time_30m, 30));
		timeOptions.add(new TimeOption(R.string.trackme_time_1h, 60));
		timeOptions.add(new TimeOption(R.string.trackme_time_2h, 120));
		timeOptions.add(new TimeOption(R.string.trackme_time_4h, 240));
		timeOptions.add(new TimeOption(R.string.trackme_time_8h, 480));
		timeOptions.add(new TimeOption(R.string.trackme_time_16h, 960));
		timeOptions.add(new TimeOption(R.string.trackme_time_24h, 1440));
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState)
	{
		// The inflated root is the ViewFlipper: child 0 is the setup card and child 1 the final
		// card, with slide animations between them.
		viewFlipper = (ViewFlipper) inflater.inflate(R.layout.fragment_track_me, container, false);
		viewFlipper.setInAnimation(getActivity(), R.anim.slide_in_right);
		viewFlipper.setOutAnimation(getActivity(), R.anim.slide_out_left);

		// A new view hierarchy has no moved label, so any saved position from an earlier one is
		// dropped.
		savedLabelX = -1;
		savedLabelY = -1;

		return viewFlipper;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Stopping the timer here keeps ticks and onFinish from updating views that have been torn
		// down.
		if (countDownTimer != null)
		{
			countDownTimer.cancel();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The listener is removed here because it is added again in onResume; this keeps
		// registration paired with the visible state.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The views are rebound before the listener is added, so the screen reflects the database
		// before any sync callback arrives.
		initViews();
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public void initViews()
	{
		DatabaseManager dbm = DatabaseManager.getInstance();
		long nowMillis = System.currentTimeMillis();
		// Any link whose time-to-live is after now counts as active, and the first one returned is
		// used.
		ArrayList<TrackMeLink> currentLink =
				dbm.query(TrackMeLink.class, "TIME_TO_LIVE > " + nowMillis);

		if (currentLink.isEmpty())
		{
			trackMeLink = null;
		}
		else
		{
			trackMeLink = currentLink.get(0);
		}

		if (trackMeLink != null)
		{
			android.view.View card = viewFlipper.findViewById(R.id.track_me_final_card);
			bindFinalCard(card);
			// The view moves forward only from the setup card, so repeat rebinds while on the
			// final card do not flip again.
			if (viewFlipper.getDisplayedChild() == 0)
			{
				viewFlipper.showNext();
			}
		}
		else
		{
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
			}
			// The live card is still showing after the link ended, so the selection is cleared and
			// the setup card is rebound before the view flips back.
			if (viewFlipper.getDisplayedChild() == 1)
			{
				selectedTimeIndex = 0;
				selectedPlace = null;
				android.view.View card = viewFlipper.findViewById(R.id.track_me_setup_card);
				bindSetupCard(card);
				viewFlipper.showPrevious();
			}
			else
			{
				// When staying on the setup card, a kept selection that now exceeds the configured
				// maximum falls back to the first option.
				if (selectedTimeIndex > 0 && timeAdapter != null && timeAdapter.getItem(selectedTimeIndex) != null)
				{
					if (TimeUnit.MINUTES.toMillis(timeAdapter.getItem(selectedTimeIndex).getMinutes()) > getRemainingAllowedMillis(0))
					{
						selectedTimeIndex = 0;
					}
				}
				android.view.View card = viewFlipper.findViewById(R.id.track_me_setup_card);
				bindSetupCard(card);
			}
		}
	}
}
