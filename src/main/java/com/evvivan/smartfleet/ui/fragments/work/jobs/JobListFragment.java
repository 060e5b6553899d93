/*
 * Shows the locally stored jobs as a list that can be narrowed by an hour window, a status bitmask
 * and a live search text, sorted by number or scheduled time, and lets the user move a job through
 * its workflow statuses. onResume calls initViews, which reloads jobs from the database when the
 * job feature is on and then calls refreshJobList. That method filters and sorts on the calling
 * thread and hands the adapter update to AppNavigator.runOnUiThread. Filter, sort and sync flags
 * live in AppPreferences and feature switches in AppSettings. Status changes are queued to
 * CommunicationService and saved locally before the list is reloaded. The static LOCK serializes
 * list refreshes and start/stop handling across every instance, and the fragment listens to
 * CommunicationService only between onResume and onPause.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobsCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.JobActionExecuteCommTask;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobStatus;
import com.evvivan.smartfleet.ui.fragments.utilities.TrackMeFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * Acts as its own click, item-click, adapter action, communication and text listener, so one
 * object receives every event this screen handles; the text watcher role is attached only while
 * the search bar is shown.
 */
public class JobListFragment extends FleetBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        JobListAdapter.JobActionListener, ClassCallback, TextWatcher
{

	private static final String TAG = "JobListFragment";

	/**
	 * Static, so all instances share it; it is held while the job list is filtered and while a
	 * start/stop request is checked, but not while the dialog callbacks later apply the change.
	 */
	private static final Object LOCK = new Object();
	private EmptyDataLayout emptyDataLayout;
	private ListView listView;
	private JobListAdapter adapter;
	private PopupWindow sortPopup;
	/**
	 * The one dialog this fragment keeps a handle on; before a new one is stored, the previous one
	 * is dismissed or closed, and onDestroyView dismisses whatever is left.
	 */
	private AppDialog dialog;
	private View optionsContainer;
	private TextView searchTextBox;
	private View searchContainer;
	/**
	 * Created lazily on the first toggle and reused for every later animation.
	 */
	private TypeEvaluator floatEvaluator, intEvaluator;
	private View filterActiveIndicator;
	private View createJobButton;
	/**
	 * Raw list from the last database query in initViews; filtering builds a separate list and
	 * leaves this one unchanged, and refreshJobList reads it inside LOCK.
	 */
	private ArrayList jobs;
	private View sortButton;

	// Flips between the options bar and the search bar
	private void animateSearchToggle(final boolean isExit)
	{

		// Linear interpolation: start + fraction × (end − start), so fraction 0.25 from 0 to −90
		// gives −22.5.
		if (floatEvaluator == null) {
			floatEvaluator = new TypeEvaluator() {
				public Float interpolate(float fraction, Float startValue, Float endValue)
				{
					float f = startValue;
					return f + fraction * (endValue - f);
				}

				@Override
				public Object evaluate(float fraction, Object startValue, Object endValue)
				{
					return interpolate(fraction, (Float) startValue, (Float) endValue);
				}
			};
		}
		if (intEvaluator == null) {
			intEvaluator = new TypeEvaluator() {
				public Integer interpolate(float fraction, Integer startValue, Integer endValue)
				{
					// The integer variant casts the float result and so truncates toward zero:
					// fraction 0.5 from 0 to 75 gives 37.5 and then 37.
					int i = startValue;
					return (int) (i + fraction * (endValue - (float) i));
				}

				@Override
				public Object evaluate(float fraction, Object startValue, Object endValue)
				{
					return interpolate(fraction, (Integer) startValue, (Integer) endValue);
				}
			};
		}

		// Pivots and translation distances read the current view sizes, so the containers must
		// already be laid out; before layout both sizes are zero and the translations would be
		// zero.
		optionsContainer.setPivotX(optionsContainer.getWidth() * 0.5f);
		searchContainer.setPivotX(searchContainer.getWidth() * 0.5f);
		AnimatorSet set = new AnimatorSet();
		// Entering search: the options bar tilts away around its top edge while sliding down by
		// its own height, and the search bar swings in from 90 degrees around its bottom edge
		// while sliding down from one height above; all four animations run together for one
		// second.
		if (!isExit) {
			optionsContainer.setPivotY(0);
			searchContainer.setPivotY(searchContainer.getHeight());
			set.play(ObjectAnimator.ofObject(optionsContainer, "RotationX", floatEvaluator, 0f, -90f).setDuration(1000)).with(
			        ObjectAnimator.ofObject(optionsContainer, "TranslationY", intEvaluator, 0, optionsContainer.getHeight())
			                .setDuration(1000)).with(
			        ObjectAnimator.ofObject(searchContainer, "RotationX", floatEvaluator, 90f, 0f).setDuration(1000)).with(
			        ObjectAnimator.ofObject(searchContainer, "TranslationY", intEvaluator, -searchContainer.getHeight(), 0).setDuration(
			                1000));
		}
		else {
			// Exiting reverses each of the four animations, so running enter and then exit returns
			// both bars to rotation 0 and translation 0.
			searchContainer.setPivotY(searchContainer.getHeight());
			optionsContainer.setPivotY(0);
			set.play(
			        ObjectAnimator.ofObject(searchContainer, "TranslationY", intEvaluator, 0, -searchContainer.getHeight()).setDuration(
			                1000)).with(ObjectAnimator.ofObject(searchContainer, "RotationX", floatEvaluator, 0f, 90f).setDuration(
			        1000)).with(
			        ObjectAnimator.ofObject(optionsContainer, "TranslationY", intEvaluator, optionsContainer.getHeight(), 0).setDuration(
			                1000)).with(
			        ObjectAnimator.ofObject(optionsContainer, "RotationX", floatEvaluator, -90f, 0f).setDuration(1000));
		}
		set.start();
	}

	/**
	 * Returns a new list of the jobs that pass the time, status and text filters, sorted by the
	 * stored sort key; when the loaded list is null or empty it returns that same list instead.
	 * filterText must already be upper-cased, as refreshJobList does, because only the job fields
	 * are upper-cased before contains().
	 */
	private ArrayList filterJobs(String filterText)
	{
		if (jobs == null || jobs.isEmpty()) {
			return jobs;
		}
		// A blank search text skips the text filter, so every job that survives the time and
		// status checks is kept.
		boolean isBlank = AppUtils.isBlankString(filterText);
		ArrayList filteredJobs = new ArrayList();
		Iterator it = this.jobs.iterator();
		Job job;

		String number;
		String description;
		String dispatcherFirstName;
		String dispatcherLastName;
		String customerFirstName;
		String customerLastName;
		String customerEmail;

		// Job filters
		int startHr = AppPreferences.getInstance().getInt("APP_JOB_FILTER_START_TIME", -1);
		// With the -1 defaults, a missing preference switches that filter off; initViews reads the
		// same keys with the defaults 0, 24 and 7 instead.
		int endHr = AppPreferences.getInstance().getInt("APP_JOB_FILTER_END_TIME", -1);
		int status = AppPreferences.getInstance().getInt("APP_JOB_FILTER_STATUS", -1);

		while (it.hasNext()) {
			job = (Job) it.next();

			// First, filter based on time selected
			if (startHr > -1 && endHr > -1) {

				// Both hour bounds are inclusive: with a window of 9 to 17, a value of 17 from
				// dt.getHourOfDay() is kept.
				DateTime dt = new DateTime(job.scheduledStartTime);
				// getHourOfDay ranges from 0 to 23, so a stored window of 0 to 24 keeps every job.
				int jobHr = dt.getHourOfDay();

				if (!(jobHr >= startHr && jobHr <= endHr)) {
					continue;
				}
			}

			// Second, filter based on status selected
			if (status > -1 && status != 7)
			{
				// The status preference is a bitmask of 1 for neither started nor terminal, 2 for
				// started and 4 for terminal, as mapped below; 7 has all three bits set, which is
				// why that value skips the check. Terminal is tested first, so a finished job that
				// was also started counts as 4. Example: a filter of 5 keeps terminal and
				// unstarted jobs, while a started job gives 5 & 2 = 0 and is skipped.
				int jobStatus;

				if (job.isStatusTerminal()) {
					jobStatus = 4;
				}
				else if (job.isStarted()) {
					jobStatus = 2;
				}
				else {
					jobStatus = 1;
				}

				// JobStatus matches the filter selected
				if ((status & jobStatus) != jobStatus) {
					continue;
				}
			}

			// Third filter on search text string
			if (isBlank) {
				filteredJobs.add(job);
			}
			else {
				// Fields are tried in order: number, description, status name, workflow name,
				// start address, dispatcher names, then contact names and emails. The first match
				// adds the job once, and later fields are not examined.
				number = job.number;

				if (!AppUtils.isBlankString(number) && number.toUpperCase().contains(filterText)) {
					filteredJobs.add(job);
				}
				else {

					description = job.description;
					if (!AppUtils.isBlankString(description) && description.toUpperCase().contains(filterText)) {
						filteredJobs.add(job);
					}
					else {

						if (job.status != null && !AppUtils.isBlankString(job.status.name)
						        && job.status.name.toUpperCase().contains(filterText)) {
							filteredJobs.add(job);
						}
						else {

							if (job.workflow != null && !AppUtils.isBlankString(job.workflow.name)
							        && job.workflow.name.toUpperCase().contains(filterText)) {
								filteredJobs.add(job);
							}
							else {

								if (job.startLocation != null && !AppUtils.isBlankString(job.startLocation.address)
								        && job.startLocation.address.toUpperCase().contains(filterText)) {
									filteredJobs.add(job);
								}
								else {

									// A dispatcher match uses continue to leave for the next job,
									// so it cannot fall through to the contact search and add the
									// same job a second time.
									if (job.dispatcher != null) {
										dispatcherFirstName = job.dispatcher.firstName;
										if (!AppUtils.isBlankString(dispatcherFirstName)
										        && dispatcherFirstName.toUpperCase().contains(filterText)) {
											filteredJobs.add(job);
											continue;
										}
										dispatcherLastName = job.dispatcher.lastName;
										if (!AppUtils.isBlankString(dispatcherLastName)
										        && dispatcherLastName.toUpperCase().contains(filterText)) {
											filteredJobs.add(job);
											continue;
										}
									}

									if (job.contacts != null && !job.contacts.isEmpty()) {

										Iterator contacts = job.contacts.iterator();
										JobContactRecord contact;
										// Null contact entries are skipped; one contact matching
										// any of its three fields is enough, and break stops the
										// scan at the first hit.
										boolean isContactFound = false;

										while (contacts.hasNext()) {
											contact = (JobContactRecord) contacts.next();

											if (contact == null) {
												continue;
											}

											customerFirstName = contact.firstName;
											if (!AppUtils.isBlankString(customerFirstName)
											        && customerFirstName.toUpperCase().contains(filterText)) {
												isContactFound = true;
												break;
											}

											customerLastName = contact.lastName;
											if (!AppUtils.isBlankString(customerLastName)
											        && customerLastName.toUpperCase().contains(filterText)) {
												isContactFound = true;
												break;
											}

											customerEmail = contact.email;
											if (!AppUtils.isBlankString(customerEmail)
											        && customerEmail.toUpperCase().contains(filterText)) {
												isContactFound = true;
												break;
											}
										}

										if (isContactFound) {
											filteredJobs.add(job);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Sorting runs only for two or more jobs. Key 1 orders by the number string, and any other
		// key orders by scheduled start time. When the stored flag is true, the comparator puts
		// the larger value first. Example: start times 100 and 200 with the flag true compare as
		// Long.compare(200, 100) = 1, so 200 comes first.
		if (filteredJobs.size() > 1) {
			final int lastSorting = AppPreferences.getInstance().getInt("APP_JOB_LAST_SORTING", 0);
			final boolean ascending = AppPreferences.getInstance().getBoolean("APP_JOB_SORTING_ORDER", true);

			Collections.sort(filteredJobs, new Comparator() {
				@Override
				public int compare(Object lhs, Object rsh)
				{
					final Job job1 = (Job) lhs;
					final Job job2 = (Job) rsh;

					if (lastSorting == 1) {
						if (ascending) {
							// Numbers compare as strings, so "10".compareTo("9") is negative and
							// "10" sorts next to "1" rather than after "9".
							return job2.number.compareTo(job1.number);
						}
						else {
							return job1.number.compareTo(job2.number);
						}
					}
					else {
						if (ascending) {
							return Long.compare(job2.scheduledStartTime, job1.scheduledStartTime);
						}
						else {
							return Long.compare(job1.scheduledStartTime, job2.scheduledStartTime);
						}
					}
				}
			});
		}

		return filteredJobs;
	}

	/**
	 * Builds a two-line label: the caption in black, with the address below it in the app's dark
	 * text color, for the navigation choice buttons. Each span covers its whole piece and is
	 * exclusive at both ends, so the newline appended between them takes neither color.
	 */
	private SpannableStringBuilder buildAddressLabel(String addressLabel, String address)
	{
		ForegroundColorSpan blackColorSpan = new ForegroundColorSpan(Color.BLACK);
		ForegroundColorSpan darkGreyColorSpan = new ForegroundColorSpan(
		        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_dark));

		SpannableStringBuilder builder = new SpannableStringBuilder();
		SpannableString spanString = new SpannableString(addressLabel);
		spanString.setSpan(blackColorSpan, 0, addressLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(spanString);

		builder.append("\n");

		spanString = new SpannableString(address);
		spanString.setSpan(darkGreyColorSpan, 0, address.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.append(spanString);

		return builder;
	}

	/**
	 * Re-applies the filters and sort to the loaded jobs and shows either the list or an
	 * empty-data message. It returns at once unless the fragment is resumed and attached, and the
	 * view changes are passed to AppNavigator.runOnUiThread.
	 */
	private void refreshJobList()
	{
		if (!isResumed() || getActivity() == null) {
			return;
		}

		synchronized (LOCK) {
			// With no loaded jobs, the no-job-assigned message is shown; this is separate from the
			// no-match message used when the filters remove every job.
			if (jobs == null || jobs.isEmpty()) {
				AppNavigator.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						adapter.setJobs(jobs);
						listView.setVisibility(View.GONE);
						emptyDataLayout.setVisibility(View.VISIBLE);
						emptyDataLayout.setMessage(R.string.job_list_no_job_assigned);
					}
				});
				return;
			}
			// Trimmed and upper-cased here because filterJobs upper-cases only the job fields
			// before matching.
			final String filterText = searchTextBox.getText().toString().trim().toUpperCase();
			final ArrayList filteredJobs = filterJobs(filterText);

			// Checked again after filtering so that no UI update is posted if the fragment stopped
			// being resumed while the work ran.
			if (!isResumed() || getActivity() == null) {
				return;
			}

			AppNavigator.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					adapter.setJobs(filteredJobs);
					// When nothing passes the filters, the list is hidden behind the no-match
					// message, and the adapter is then given the full loaded list instead of the
					// empty one.
					if (filteredJobs == null || filteredJobs.isEmpty()) {
						emptyDataLayout.setVisibility(View.VISIBLE);
						emptyDataLayout.setMessage(R.string.job_list_no_job_filtered);
						listView.setVisibility(View.GONE);
						adapter.setJobs(jobs);
					}
					else {
						emptyDataLayout.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}

	/**
	 * The title is resolved through the application context rather than the fragment's own
	 * context.
	 */
	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.job_title);
	}

	/**
	 * Checks the job feature switch, sets the create button and filter indicator from settings,
	 * reloads jobs from the database and refreshes the list. It runs on every resume, after a sync
	 * and after each status change made on this screen.
	 */
	@Override
	public void initViews()
	{
		if (!isResumed() || getActivity() == null) {
			return;
		}

		// With the job feature off, a non-cancelable dialog is shown whose only button leaves the
		// screen, and no jobs are loaded.
		if (!AppSettings.getInstance().getBoolean("JOB", false)) {
			AppDialog.Builder builder = new AppDialog.Builder(getActivity());
			builder.setTitle(R.string.error);
			builder.setCancelable(false);
			builder.setMessage(R.string.job_disable_msg);
			builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					AppNavigator.getInstance().navigateBack();
				}
			});

			// The held dialog is dismissed first because the field is overwritten next, which
			// keeps only one dialog referenced.
			if (dialog != null) {
				dialog.dismiss();
			}
			dialog = builder.show();
			return;
		}

		if (AppSettings.getInstance().getBoolean("JOB_CREATE_MOBILE", false)) {
			createJobButton.setVisibility(View.VISIBLE);
		}
		else {
			createJobButton.setVisibility(View.GONE);
		}

		// The defaults 0, 24 and 7 are the no-filter values, so the indicator shows only when a
		// stored value differs from them; for example, a start hour of 8 with the others unchanged
		// turns it on.
		int startHr = AppPreferences.getInstance().getInt("APP_JOB_FILTER_START_TIME", 0);
		int endHr = AppPreferences.getInstance().getInt("APP_JOB_FILTER_END_TIME", 24);
		int status = AppPreferences.getInstance().getInt("APP_JOB_FILTER_STATUS", 7);

		if (startHr == 0 && endHr == 24 && status == 7) {
			filterActiveIndicator.setVisibility(View.GONE);
		}
		else {
			filterActiveIndicator.setVisibility(View.VISIBLE);
		}

		// Number of past days of ended jobs to load; a negative value falls back to 7, while 0
		// keeps only jobs that ended since midnight today.
		int fetchInterval = AppSettings.getInstance().getInt("job.fetch.interval", 7);
		if (fetchInterval < 0) {
			fetchInterval = 7;
		}

		// Example: with 7, jobs that ended at or after midnight seven days before today are
		// loaded, and END_TIME 0 keeps jobs that have not ended, whatever their age.
		long startTime = DateTime.now().withTimeAtStartOfDay().minusDays(fetchInterval).getMillis();

		jobs = DatabaseManager.getInstance().query(Job.class,
		        "END_TIME = 0 OR END_TIME >= " + startTime);
		refreshJobList();
	}

	@Override
	public void onClick(View v)
	{
		// The text is cleared before the watcher is attached, so clearing does not trigger a
		// refresh; after that, the watcher refreshes on each edit.
		if (v.getId() == R.id.job_list_option_search) {
			animateSearchToggle(false);
			searchTextBox.setText(null);
			searchTextBox.addTextChangedListener(this);
		}
		else if (v.getId() == R.id.job_list_search_close_btn) {
			// Here the text is cleared before the watcher is removed, so the clear itself runs one
			// refresh with empty search text and the list returns to only the time and status
			// filters.
			searchTextBox.setText(null);
			searchTextBox.removeTextChangedListener(this);
			AppNavigator.getInstance().hideKeyboard();
			animateSearchToggle(true);
		}
		else if (v.getId() == R.id.job_list_option_filter) {
			// The filter preferences are re-read by initViews when this fragment resumes.
			AppNavigator.getInstance().showFragment(new JobFilterFragment());
		}
		else if (v.getId() == R.id.job_list_option_sort) {
			showSortOptions();
		}
		else if (v.getId() == R.id.job_list_btn_create_job) {
			AppNavigator.getInstance().showFragment(new JobCreateFragment());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// Only binds views and listeners; jobs are loaded later, when onResume calls initViews.
		View statusView = inflater.inflate(R.layout.fragment_job_list, container, false);

		filterActiveIndicator = statusView.findViewById(R.id.job_list_filter_active_indicator);

		createJobButton = statusView.findViewById(R.id.job_list_btn_create_job);
		createJobButton.setOnClickListener(this);

		optionsContainer = statusView.findViewById(R.id.job_list_options_container);
		searchContainer = statusView.findViewById(R.id.job_list_search_container);

		searchTextBox = (TextView) statusView.findViewById(R.id.job_list_search_text_box);
		// The search action only hides the keyboard and consumes the event, because filtering
		// already follows each edit through the text watcher.
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					AppNavigator.getInstance().hideKeyboard();
					return true;
				}
				return false;
			}
		});

		sortButton = statusView.findViewById(R.id.job_list_option_sort);

		statusView.findViewById(R.id.job_list_option_search).setOnClickListener(this);
		statusView.findViewById(R.id.job_list_option_filter).setOnClickListener(this);
		statusView.findViewById(R.id.job_list_option_sort).setOnClickListener(this);
		statusView.findViewById(R.id.job_list_search_close_btn).setOnClickListener(this);

		emptyDataLayout = (EmptyDataLayout) statusView.findViewById(R.id.job_no_data_view);
		emptyDataLayout.setup(R.drawable.jobs_ic_no_data, BaseApplication.getAppContext().getString(
		        R.string.job_list_no_job_assigned));

		listView = (ListView) statusView.findViewById(R.id.job_list_view);
		listView.setOnItemClickListener(this);

		// The adapter gets this fragment as its JobActionListener, so its start/stop, track and
		// navigate actions arrive in the methods below.
		adapter = new JobListAdapter(this);
		listView.setAdapter(adapter);

		// When a job sync is flagged as needed, jobs are fetched through CommunicationService; the
		// handler reloads only on a message whose what is 1, and only if the fragment is still
		// resumed and attached.
		if (AppPreferences.getInstance().getBoolean("APP_JOB_SYNC_NEEDED", false)) {
			CommunicationService.getInstance().enqueue(new GetJobsCommTask(new CommunicationHandler() {
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == 1) {
						if (!isResumed() || getActivity() == null) {
							return;
						}
						initViews();
					}
				}
			}));
		}

		return statusView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Both windows are dismissed along with the view, so neither outlives the hierarchy it was
		// shown over, and the fields are cleared for the next view.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (sortPopup != null) {
			sortPopup.dismiss();
			sortPopup = null;
		}
	}

	@Override
	public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
	{
		// Only the job id is passed to the details screen, under the JOB_ID key.
		Job job = adapter.getItem(position);
		Bundle bundle = new Bundle();
		bundle.putString("JOB_ID", job.jobId);

		JobDetailsFragment jobDetailFragment = new JobDetailsFragment();
		jobDetailFragment.setArguments(bundle);
		AppNavigator.getInstance().showFragment(jobDetailFragment);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Mirrors the registration in onResume, so onClass is delivered only between onResume and
		// onPause.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Calling initViews here makes each resume re-read the database and the filter and sort
		// preferences, unless the job feature is off.
		initViews();
		CommunicationService.getInstance().addListener(this);
	}

	/**
	 * Handles the start/stop button. An unstarted job moves to its workflow's start status after
	 * confirmation. A started job moves to the next status of its current one, with confirmation
	 * only when that next status ends the job. Each change queues a JobActionExecuteCommTask,
	 * saves the job locally with the same timestamp and reloads the list.
	 */
	@Override
	public void onStartStop(final Job job)
	{
		// Same job feature check as initViews, but this dialog comes from AppNavigator and is not
		// stored in the dialog field.
		if (!AppSettings.getInstance().getBoolean("JOB", false)) {
			AppNavigator.getInstance().showActionDialog(R.string.error, R.string.job_disable_msg, R.string.ok,
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which)
				        {
					        dialog.dismiss();
					        AppNavigator.getInstance().navigateBack();
				        }
			        });
			return;
		}

		synchronized (LOCK) {
			if (!job.isStarted()) {
				final boolean isMultiOpenJobAllowed = AppSettings.getInstance().getBoolean(
				        "allow.multiple.job.start", false);
				// Unless multiple open jobs are allowed, starting is refused while any saved job
				// has a start time and no end time.
				if (!isMultiOpenJobAllowed
				        && DatabaseManager.getInstance().count(Job.class, "END_TIME=0 AND START_TIME>0") > 0) {
					AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.job_multiple_open_restriction_msg);
					return;
				}

				DatabaseManager dbManager = DatabaseManager.getInstance();
				final String workflowId = job.workflow.workflowId;
				// Start statuses of this job's workflow; with none, the press does nothing, and
				// with several, only the first one returned is used on confirmation.
				final ArrayList statuses = dbManager.query(JobStatus.class,
				        "WORKFLOW_ID='" + workflowId + "' AND IS_START=1");

				if (statuses == null || statuses.isEmpty()) {
					return;
				}

				AppDialog.Builder builder = new AppDialog.Builder(getActivity());
				builder.setTitle(R.string.job_list_confirm_action_title);
				builder.setCancelable(false);
				builder.setMessage(R.string.job_list_job_start_msg);
				builder.setNeutralButton(R.string.cancel, null);
				// The confirmation callback runs later, after LOCK has been released, and reloads
				// the list once the job is saved.
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface _dialog, int which)
					{
						_dialog.dismiss();

						JobStatus status = (JobStatus) statuses.get(0);

						long execTime = System.currentTimeMillis();

						// The same execTime goes to the queued request, the job's status and
						// actualStartTime, so the local and queued records agree.
						JobActionExecuteCommTask commTask = new JobActionExecuteCommTask(
						        job.jobId, status.statusId, execTime);
						CommunicationService.getInstance().enqueue(commTask);

						job.updateStatus(status, execTime);
						job.actualStartTime = execTime;
						DatabaseManager.getInstance().save(job);

						initViews();
					}
				});

				if (dialog != null) {
					dialog.close();
				}
				dialog = builder.show();
			}
			else {

				// Terminal jobs accept no further transitions.
				if (job.isStatusTerminal()) {
					return;
				}

				// A device clock earlier than the current status time would give the next status
				// an earlier timestamp, so the change is refused with a dialog showing that time.
				// Example: with a status recorded at 10:05 and the clock at 10:00, the error is
				// shown.
				if (job.status != null && System.currentTimeMillis() < job.status.time) {
					String title = BaseApplication.getAppContext().getString(
					        R.string.job_time_sync_error_title);
					String message = String.format(
					        BaseApplication.getAppContext().getString(R.string.job_time_sync_error_msg),
					        AppUtils.formatTimestamp(job.status.time, true, " "));
					AppNavigator.getInstance().showTextDialog(title, message);
					return;
				}

				DatabaseManager dbManager = DatabaseManager.getInstance();
				String workflowId = job.workflow.workflowId;
				String currentStatusId = job.status.id;

				// The current status row is looked up by workflow and id to read its nextStatusId;
				// if that row is missing, the press ends silently, unlike the two logged failures
				// below.
				ArrayList statuses = dbManager.query(JobStatus.class, "WORKFLOW_ID='"
				        + workflowId + "' AND ID='" + currentStatusId + "'");
				if (statuses == null || statuses.isEmpty()) {
					return;
				}

				JobStatus status = (JobStatus) statuses.get(0);
				String nextStatusId = status.nextStatusId;

				if (AppUtils.isBlankString(nextStatusId)) {
					FileLogger.error(TAG, "Next status id is null.");
					AppNavigator.getInstance().showToast(R.string.unexpected_error_msg);
					return;
				}

				// Now fetch the next status
				dbManager = DatabaseManager.getInstance();
				// The next status must exist in the same workflow; if it does not, the error is
				// logged and a toast is shown.
				workflowId = job.workflow.workflowId;
				statuses = dbManager.query(JobStatus.class, "WORKFLOW_ID='" + workflowId
				        + "' AND ID='" + nextStatusId + "'");

				if (statuses == null || statuses.isEmpty()) {
					FileLogger.error(TAG, "Next status is null.");
					AppNavigator.getInstance().showToast(R.string.unexpected_error_msg);
					return;
				}

				final JobStatus nextStatus = (JobStatus) statuses.get(0);

				// If the next status is end, then ask for confirmation
				if (nextStatus.isEnd) {
					// Ending a job asks for confirmation and also records actualEndTime; the
					// return below keeps the immediate path from running as well.
					AppDialog.Builder builder = new AppDialog.Builder(getActivity());
					builder.setTitle(R.string.job_list_confirm_action_title);
					builder.setMessage(R.string.job_list_job_end_msg);
					builder.setCancelable(false);
					builder.setNeutralButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface _dialog, int which)
						{
							_dialog.dismiss();

							long execTime = System.currentTimeMillis();

							JobActionExecuteCommTask commTask = new JobActionExecuteCommTask(
							        job.jobId, nextStatus.statusId, execTime);
							CommunicationService.getInstance().enqueue(commTask);

							job.updateStatus(nextStatus, execTime);
							job.actualEndTime = execTime;
							DatabaseManager.getInstance().save(job);

							initViews();
						}
					});

					if (dialog != null) {
						dialog.close();
					}
					dialog = builder.show();

					return;
				}

				// Now update and execute action
				long execTime = System.currentTimeMillis();

				// Intermediate statuses apply at once, without a dialog, and leave actualStartTime
				// and actualEndTime unchanged.
				JobActionExecuteCommTask commTask = new JobActionExecuteCommTask(job.jobId, nextStatus.statusId, execTime);
				CommunicationService.getInstance().enqueue(commTask);

				job.updateStatus(nextStatus, execTime);
				DatabaseManager.getInstance().save(job);
				initViews();
			}
		}
	}

	@Override
	public void onTrackMe(Job job)
	{
		// Whether the tracking screen opens depends only on the TRACKME setting; the job passed in
		// does not affect the choice.
		if (AppSettings.getInstance().getBoolean("TRACKME", false)) {
			AppNavigator.getInstance().showFragment(new TrackMeFragment());
		}
		else {
			AppNavigator.getInstance().showMessageDialog(R.string.error, R.string.job_trackme_disable_msg);
		}
	}

	@Override
	public void onNavigate(Job job)
	{
		FileLogger.debug(TAG, "On Navigation clicked");
		// With no locations, a toast is shown; with one, navigation starts to it directly; with
		// both, the user picks start or end in a dialog.
		if (job.startLocation == null && job.endLocation == null) {
			AppNavigator.getInstance().showToast(R.string.job_list_nav_address_unavailable);
		}
		else {

			// Any held dialog is dropped first so the field can hold the address picker shown
			// below.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			Intent intent;
			if (job.startLocation == null || job.endLocation == null) {
				if (job.startLocation != null) {
					intent = AppUtils.buildNavigationIntent(job.startLocation.latitude,
					        job.startLocation.longitude);
				}
				else {
					intent = AppUtils.buildNavigationIntent(job.endLocation.latitude,
					        job.endLocation.longitude);
				}
				startActivity(intent);
			}
			else {
				AppDialog.Builder builder = new AppDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle(R.string.job_list_nav_prompt_title);

				final RadioGroup addressGroup = (RadioGroup) LayoutInflater.from(getActivity()).inflate(R.layout.job_list_address_selector, null);
				RadioButton addressSelector = (RadioButton) addressGroup
				        .findViewById(R.id.job_list_address_selector_start);
				addressSelector.setText(buildAddressLabel(getString(R.string.job_list_nav_prompt_start_address),
				        job.startLocation.address));

				addressSelector = (RadioButton) addressGroup.findViewById(R.id.job_list_address_selector_end);
				addressSelector
				        .setText(buildAddressLabel(getString(R.string.job_list_nav_prompt_end_address), job.endLocation.address));

				// Final copy that the button listener uses to reach the job's locations.
				final Job jobRef = job;

				builder.setPositiveButton(R.string.job_list_nav_btn, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface _dialog, int which)
					{
						Intent intent;
						// The intent follows the checked radio button; with neither checked, no
						// activity is started.
						if (R.id.job_list_address_selector_start == addressGroup.getCheckedRadioButtonId()) {
							intent = AppUtils.buildNavigationIntent(jobRef.startLocation.latitude,
							        jobRef.startLocation.longitude);
						}
						else if (R.id.job_list_address_selector_end == addressGroup.getCheckedRadioButtonId()) {
							intent = AppUtils.buildNavigationIntent(jobRef.endLocation.latitude,
							        jobRef.endLocation.longitude);
						}
						else {
							intent = null;
						}

						if (intent != null) {
							_dialog.dismiss();
							startActivity(intent);
						}
					}
				});

				builder.setNegativeButton(R.string.cancel, null);
				// The picker's minimum width comes from the dp500 dimension, and inside the dialog
				// it gets full width and wrapped height.
				addressGroup.setMinimumWidth(BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp500));
				builder.setView(addressGroup, new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				dialog = builder.show();
			}
		}
	}

	private void showSortOptions()
	{
		// Builds a new popup on each call and stores it in sortPopup, replacing the reference to
		// any earlier one. The indicators show the stored key and flag: pd_ic_download when the
		// flag is true, ic_arrow_up_blue when it is false.
		sortPopup = new PopupWindow(getActivity());
		View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.job_list_sort_options, null, false);

		final ImageView numberIndicator = (ImageView) popupView
		        .findViewById(R.id.job_list_sort_by_number_indicator);
		final ImageView timeIndicator = (ImageView) popupView
		        .findViewById(R.id.job_list_sort_by_time_indicator);

		// Show the last sorting option
		int lastSorting = AppPreferences.getInstance().getInt("APP_JOB_LAST_SORTING", 0);
		boolean ascending = AppPreferences.getInstance().getBoolean("APP_JOB_SORTING_ORDER", true);

		numberIndicator.setVisibility(View.INVISIBLE);
		timeIndicator.setVisibility(View.INVISIBLE);

		if (lastSorting == 1) {
			numberIndicator.setVisibility(View.VISIBLE);
			if (ascending) {
				numberIndicator.setImageResource(R.drawable.pd_ic_download);
			}
			else {
				numberIndicator.setImageResource(R.drawable.ic_arrow_up_blue);
			}
		}
		else {
			timeIndicator.setVisibility(View.VISIBLE);
			if (ascending) {
				timeIndicator.setImageResource(R.drawable.pd_ic_download);
			}
			else {
				timeIndicator.setImageResource(R.drawable.ic_arrow_up_blue);
			}
		}

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Tapping the current key flips the flag; tapping the other key switches to it,
				// with the flag set to true for time and false for number. Example: with number
				// sort and the flag true, a time tap stores key 0 and flag true. The choice is
				// saved before refreshJobList so that filterJobs reads the new values, and the
				// popup stays open.
				numberIndicator.setVisibility(View.INVISIBLE);
				timeIndicator.setVisibility(View.INVISIBLE);
				int sortBy;
				if (v.getId() == R.id.job_list_sort_by_time) {

					sortBy = AppPreferences.getInstance().getInt("APP_JOB_LAST_SORTING", 0);
					boolean ascending = AppPreferences.getInstance().getBoolean(
					        "APP_JOB_SORTING_ORDER", true);

					if (sortBy == 0) {
						ascending = !ascending;
					}
					else {
						ascending = true;
						AppPreferences.getInstance().putInt("APP_JOB_LAST_SORTING", 0);
					}

					timeIndicator.setVisibility(View.VISIBLE);
					if (ascending) {
						timeIndicator.setImageResource(R.drawable.pd_ic_download);
					}
					else {
						timeIndicator.setImageResource(R.drawable.ic_arrow_up_blue);
					}

					AppPreferences.getInstance().putBoolean("APP_JOB_SORTING_ORDER", ascending);
					refreshJobList();
				}
				else if (v.getId() == R.id.job_list_sort_by_number) {

					sortBy = AppPreferences.getInstance().getInt("APP_JOB_LAST_SORTING", 0);
					boolean ascending = AppPreferences.getInstance().getBoolean(
					        "APP_JOB_SORTING_ORDER", true);

					if (sortBy == 1) {
						ascending = !ascending;
					}
					else {
						ascending = false;
						AppPreferences.getInstance().putInt("APP_JOB_LAST_SORTING", 1);
					}

					numberIndicator.setVisibility(View.VISIBLE);
					if (ascending) {
						numberIndicator.setImageResource(R.drawable.pd_ic_download);
					}
					else {
						numberIndicator.setImageResource(R.drawable.ic_arrow_up_blue);
					}

					AppPreferences.getInstance().putBoolean("APP_JOB_SORTING_ORDER", ascending);
					refreshJobList();
				}
			}
		};

		popupView.findViewById(R.id.job_list_sort_by_time).setOnClickListener(listener);
		popupView.findViewById(R.id.job_list_sort_by_number).setOnClickListener(listener);

		sortPopup.setContentView(popupView);
		sortPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		sortPopup.setOutsideTouchable(true);
		sortPopup.setFocusable(true);
		sortPopup.setClippingEnabled(false);
		sortPopup.setTouchable(true);
		sortPopup.setElevation(10);

		// Offsets are in pixels from the anchor's bottom-left corner. A popup wider than the sort
		// button is shifted left so its right edge sits 20 pixels left of the button's right edge;
		// for example, width 300 and a button of 100 give x = -220. y = -20 lifts the popup 20
		// pixels over the button.
		popupView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int y = -20;
		int width = popupView.getMeasuredWidth();
		int x;
		if (width > sortButton.getWidth()) {
			x = -width + sortButton.getWidth() - 20;
		}
		else {
			x = -20;
		}
		sortPopup.showAsDropDown(sortButton, x, y);
	}

	@Override
	public void onClass(Class className)
	{
		// Called through CommunicationService while this fragment is registered; when the reported
		// class is SyncCommTask or a subclass, the jobs are reloaded from the database.
		if (SyncCommTask.class.isAssignableFrom(className)) {
			initViews();
		}
	}

	/**
	 * Only the after-change callback does any work; the other two watcher methods are required by
	 * TextWatcher and are empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Refreshes on every edit and filters the whole loaded list each time; the watcher is
		// attached only while the search bar is open.
		refreshJobList();
	}

	@Override
	public String getSectionName()
	{
		return "Job";
	}

	@Override
	public String getAnalyticsName()
	{
		// The analytics name is the same as the log tag.
		return TAG;
	}
}
