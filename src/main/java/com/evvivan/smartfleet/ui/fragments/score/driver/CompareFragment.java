/*
 * Reads scores from the local database in rank order, after a server sync when one is due, and
 * shows them as rotated cards in a ViewPager or as a list with the driver's own score in a
 * separate banner. The query answers through onQueryResult, which fills users and otherUsers and
 * calls updateViews to rebind the visible layout on the UI thread. Reaching the page just past the
 * last card or the end of the list calls loadMoreUsers, which fetches the next batch and reruns
 * initViews. One loading view moves between the list footer and the pager card tagged LOAD_DATA,
 * and toggleListMode swaps the layouts and inflates a fresh loading view.
 */
package com.evvivan.smartfleet.ui.fragments.score.driver;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import app.AppNavigator;
import app.BaseApplication;
import app.score.compare.CompareListAdapter;
import app.score.compare.ComparePagerAdapter;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

/**
 * Shows the users' scores for comparison, either as cards in a pager or as a list.
 */
public class CompareFragment extends FleetBaseFragment implements DataQueryListener, View.OnClickListener,
	ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	/**
	 * Every loaded score, ordered by rank ascending; the pager pages follow this order.
	 */
	private ArrayList      users;
	/**
	 * Rows of list mode: for a driver a copy of users without the own score, otherwise the same
	 * list object as users.
	 */
	private ArrayList      otherUsers;
	private CompareListAdapter listAdapter;

	/**
	 * Set false only by the page constructor; the toggle button sets it back to true.
	 */
	private boolean pageMode = true;

	private View                  loadingView;
	private ComparePagerAdapter   pagerAdapter;
	private ViewPager             pager;
	private View                  dataContainer;
	private View                  listLayout;
	private ListView              listView;
	private EmptyDataLayout       emptyLayout;
	private FloatingActionButton  toggleButton;
	/**
	 * The signed-in driver's own score, shown in the separate banner row.
	 */
	private Score myScore         = null;
	/**
	 * Index of myScore within users, or -1 when it is not there.
	 */
	private int   myPosition      = -1;
	/**
	 * Page to open once the pager has data; -1 means none.
	 */
	private int   pendingPage     = -1;
	/**
	 * Stops a second batch request while one is pending; cleared when the handler receives any
	 * message.
	 */
	private boolean fetchInProgress;

	/**
	 * Requests the next batch starting at the stored fetched count, capped at 25: with 60 scores
	 * and 50 fetched it asks for 10, and with nothing left it returns without a request.
	 */
	private void loadMoreUsers()
	{
		if (fetchInProgress)
		{
			return;
		}

		fetchInProgress = true;

		int offset = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0);
		int userCount = AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0);
		int remaining = Math.min(25, userCount - offset);

		if (remaining <= 0)
		{
			fetchInProgress = false;
			return;
		}

		ScoreCommTask task = new ScoreCommTask(offset, remaining, new CommunicationHandler()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				fetchInProgress = false;

				switch(msg.what)
				{
					// On failure the loading view shows an error and becomes clickable, so a tap
					// goes through onClick and retries.
					case 0:
						((TextView) loadingView.findViewById(R.id.compare_loading_msg)).setText(
								R.string.compare_loading_error);
						loadingView.findViewById(R.id.compare_loading_progress_bar).setVisibility(
								View.GONE);
						loadingView.setOnClickListener(CompareFragment.this);
						break;

					case 1:
						// Reload the data now that the next batch is stored
						initViews();
						break;

					default:
						// Other message codes go to the handler's own processing.
						super.handleMessage(msg);
				}
			}
		});

		CommunicationService.getInstance().enqueue(task);
	}

	private void loadUsersFromDb()
	{
		// Results come back through onQueryResult or onQueryError on this listener.
		DatabaseManager.getInstance().queryAsync(Score.class, null, "RANK ASC", this);
	}

	private void updateViews()
	{
		// The state is checked before posting and again inside the runnable, since the fragment
		// may be paused or detached before it runs.
		if (!isVisible() || isDetached() || getActivity() == null)
		{
			return;
		}

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isVisible() || !isResumed() || getActivity() == null)
				{
					return;
				}

				emptyLayout.resetEmptyState();

				if (users == null || users.isEmpty())
				{
					emptyLayout.setVisibility(View.VISIBLE);
					dataContainer.setVisibility(View.GONE);
					return;
				}

				emptyLayout.setVisibility(View.GONE);
				dataContainer.setVisibility(View.VISIBLE);

				// Only the visible layout is rebound.
				if (listLayout.getVisibility() == View.VISIBLE)
				{
					// The loading footer is dropped once fresh rows are shown.
					if (loadingView.getParent() != null)
					{
						listView.removeFooterView(loadingView);
					}

					View myScore = listLayout.findViewById(R.id.compare_listview_myscore);
					myScore.findViewById(R.id.compare_list_my_banner).setVisibility(View.VISIBLE);

					if (CompareFragment.this.myScore != null)
					{
						myScore.setVisibility(View.VISIBLE);
						// Tapping the own-score banner switches to cards and, after 50 ms, opens
						// the page at myPosition.
						myScore.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(final View v)
							{
								toggleListMode();
								pager.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										pager.setCurrentItem(myPosition);
									}
								}, 50);
							}
						});
						listAdapter.bindView(myScore, CompareFragment.this.myScore);
					}
					else
					{
						myScore.setVisibility(View.GONE);
					}

					// The list shows otherUsers, so for a driver the own score appears only in the
					// banner.
					listAdapter.setItems(otherUsers);
				}
				else
				{
					if (loadingView.getParent() != null)
					{
						// The loading view sits inside the pager card tagged LOAD_DATA and is
						// taken out before the cards are rebound.
						ViewGroup container = (CardView) pager.findViewWithTag("LOAD_DATA");
						if (container != null)
						{
							container.removeView(loadingView);
						}
					}

					pagerAdapter.setItems(users);

					// Move to the pending page
					if (pendingPage > -1 && pendingPage < pagerAdapter.getCount())
					{
						// Run after the adapter update; pendingPage is cleared so the requested
						// page is opened once.
						pager.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								pager.setCurrentItem(pendingPage);
								pendingPage = -1;
							}
						}, 50);
					}

					// Nudge the pager with a short fake drag once its pages are loaded
					pager.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// A failed fake drag is ignored and the pager stays where it is.
							try
							{
								if (pager != null && pagerAdapter.getCount() > 0)
								{
									pager.beginFakeDrag();
									pager.fakeDragBy(1.0f);
									pager.endFakeDrag();
								}
							}
							catch (Exception e)
							{
								// ignore exception
							}
						}
					}, 10);
				}
			}
		});
	}

	/**
	 * Swaps between list and cards. The current loading view is first detached from the list
	 * footer or the LOAD_DATA card, which needs the old reference, then a new one is inflated and
	 * the data rebound.
	 */
	private void toggleListMode()
	{
		if (listLayout.getVisibility() == View.VISIBLE)
		{
			if (loadingView.getParent() != null)
			{
				listView.removeFooterView(loadingView);
			}

			listLayout.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
			toggleButton.setImageResource(R.drawable.fab_ic_list);
		}
		else
		{
			if (loadingView.getParent() != null)
			{
				ViewGroup container = (CardView) pager.findViewWithTag("LOAD_DATA");
				if (container != null)
				{
					container.removeView(loadingView);
				}
			}

			pager.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);

			// Reset the pager to the first page
			if (users != null && !users.isEmpty())
			{
				pager.setCurrentItem(0);
			}

			toggleButton.setImageResource(R.drawable.compare_ic_card);
		}

		LayoutInflater inflater = AppNavigator.getInstance().getCurrentActivity().getLayoutInflater();
		// Inflated with no parent so it can be added later as a list footer or inside a card.
		loadingView = inflater.inflate(R.layout.compare_data_loading_view, null);

		updateViews();
	}

	@Override
	public void initViews()
	{
		if (emptyLayout.getVisibility() == View.VISIBLE)
		{
			emptyLayout.showLoading(R.string.score_loading_msg);
		}

		// When a sync is due, fresh scores are fetched first and the database is read whatever the
		// outcome; otherwise the database is read straight away.
		if (AppUtils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.SCORE, Score.class, null))
		{
			ScoreCommTask task = new ScoreCommTask(new CommunicationHandler()
			{
				@Override
				public void handleMessage(final Message msg)
				{
					// A reply arriving after the fragment is paused or detached is dropped, errors
					// included.
					if (!isResumed() || isDetached())
					{
						return;
					}

					// Load data from db
					loadUsersFromDb();

					switch (msg.what)
					{
						case 0:
							emptyLayout.showErrorFromMessage(msg);

							// With the empty layout hidden, data is already on screen, so the
							// error is shown as a message instead.
							if (emptyLayout.getVisibility() != View.VISIBLE)
							{
								AppNavigator.getInstance().showErrorMessage(emptyLayout.getErrorMsg());
							}
							break;
					}
				}
			});

			CommunicationService.getInstance().enqueue(task);
		}
		else
		{
			// Load data from db
			loadUsersFromDb();
		}
	}

	@Override
	public String getFragmentName()
	{
		return "CompareFragment";
	}

	@Override
	public void onRefresh()
	{

	}

	@Override
	public void onQueryError(final Exception e)
	{
		AppNavigator.getInstance().showMessage(R.string.unexpected_error_msg);

		// Clearing every field makes updateViews show the empty layout.
		users = null;
		otherUsers = null;
		myScore = null;
		myPosition = -1;
		updateViews();
	}

	@Override
	public void onQueryResult(final ArrayList dataList)
	{
		AppNavigator.getInstance().hideProgress();

		users = dataList;

		// Only drivers get their own score split out; for other roles otherUsers is the same list
		// as users.
		if (UserManager.getUserRole() == UserType.DRIVER)
		{
			// Get my score
			final DatabaseManager dbMgr = DatabaseManager.getInstance();
			String userId = UserManager.getCurrentUser().userId;

			// Single quotes in the id are doubled so the whole id stays inside one SQL string
			// literal.
			final ArrayList result = dbMgr.query(Score.class,
				"USER_ID='" + String.valueOf(userId).replace("'", "''") + "'");

			if (!result.isEmpty())
			{
				myScore = (Score) result.get(0);
			}

			// A shallow copy, so removing the own entry leaves users, and with it the pager,
			// unchanged.
			otherUsers = (ArrayList) users.clone();

			// indexOf matches by equals; the copy still holds every entry here, so the index is
			// also valid in users. With myScore null it looks for a null element, normally giving
			// -1.
			myPosition = otherUsers.indexOf(myScore);
			if (myPosition < otherUsers.size() && myPosition >= 0)
			{
				otherUsers.remove(myPosition);
			}

			if (myScore != null)
			{
				String myProfilePic = UserManager.getProfilePicUrl("");

				// A non-blank picture stored with the user replaces the score's picture when it
				// differs, ignoring case, both in myScore and in the matching entry of users.
				if (!AppUtils.isBlankString(myProfilePic) &&
						(AppUtils.isBlankString(myScore.profilePicture) || !myProfilePic.equalsIgnoreCase(
								myScore.profilePicture)))
				{
					myScore.profilePicture = myProfilePic;

					// Update in list as well
					if (myPosition >= 0)
					{
						((Score) users.get(myPosition)).profilePicture = myProfilePic;
					}
				}
			}

		}
		else
		{
			otherUsers = users;
		}

		updateViews();
	}

	@Override
	public String getScreenName()
	{
		return "Score";
	}

	@Override
	public void onClick(final View v)
	{
		// The toggle button sets pageMode back to true before swapping layouts.
		if (v.getId() == R.id.comare_view_toggel)
		{
			pageMode = true;
			toggleListMode();
		}
		else if (v.getId() == R.id.compare_loading_view)
		{
			((TextView) loadingView.findViewById(R.id.compare_loading_msg)).setText(
					R.string.compare_loading_data);
			loadingView.findViewById(R.id.compare_loading_progress_bar).setVisibility(View.VISIBLE);
			// The retry listener is removed so repeated taps do not queue more fetches while
			// loading.
			loadingView.setOnClickListener(null);

			loadMoreUsers();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_compare, container, false);

		// Setup empty view
		emptyLayout = view.findViewById(R.id.compare_no_data_view);
		emptyLayout.setup(R.drawable.score_ic_no_score, R.string.compare_no_data_msg);

		dataContainer = view.findViewById(R.id.compare_data_container);

		// Configure list
		listLayout = view.findViewById(R.id.compare_list_layout);

		listView = (ListView) view.findViewById(R.id.compare_listview);
		listAdapter = new CompareListAdapter();
		listView.setAdapter(listAdapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);

		// Inflated with no parent so it can be added later as a list footer or inside the pager's
		// loading card.
		loadingView = inflater.inflate(R.layout.compare_data_loading_view, null);

		toggleButton = (FloatingActionButton) view.findViewById(R.id.comare_view_toggel);
		toggleButton.setOnClickListener(this);

		pager = (ViewPager) view.findViewById(R.id.compare_page_layout);

		pager.setClipToPadding(false);
		pager.setPageTransformer(true, new DepthPageTransformer());
		pager.addOnPageChangeListener(this);

		pagerAdapter = new ComparePagerAdapter(AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0));
		pager.setAdapter(pagerAdapter);

		/*
		 * The list title depends on the user role and on whether scores are compared
		 * within the group or across the company.
		 */
		TextView listTitle = view.findViewById(R.id.compare_other_users_title);

		if (UserManager.getUserRole() == UserType.DRIVER)
		{
			if (AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true))
			{
				listTitle.setText(R.string.compare_users_group);
			}
			else
			{
				listTitle.setText(R.string.compare_users_company);
			}
		}
		else
		{
			if (AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true))
			{
				listTitle.setText(R.string.compare_users_group_admin);
			}
			else
			{
				listTitle.setText(R.string.compare_users_company_admin);
			}
		}

		// The page constructor leaves pageMode false and pendingPage set, so the layout flips once
		// here; updateViews opens pendingPage after scores load.
		if (pendingPage != -1 && !pageMode)
		{
			// A page was requested through the constructor, so switch the view
			toggleListMode();
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// The page listener is removed so onPageSelected stops running against the released views.
		pager.removeOnPageChangeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id)
	{
		toggleListMode();

		pager.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The tapped row indexes otherUsers, so it is mapped to its index in users,
				// falling back to the first page when not found; the 50 ms delay lets the layout
				// switch happen first.
				int item = users.indexOf(otherUsers.get(position));

				if (item == -1)
				{
					item = 0;
				}
				pager.setCurrentItem(item);
			}
		}, 50);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(final int state)
	{
	}

	@Override
	public void onPageSelected(final int position)
	{
		if (users == null)
		{
			return;
		}

		// Position users.size() is the page just past the last loaded score; reaching it puts the
		// loading view into the LOAD_DATA card and fetches more.
		if (position == users.size())
		{
			if (loadingView.getParent() == null)
			{
				ViewGroup container = (CardView) pager.findViewWithTag("LOAD_DATA");
				if (container != null)
				{
					container.addView(loadingView);
				}
			}

			loadMoreUsers();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume reruns initViews, so a due sync is checked each time the screen returns.
		initViews();
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount)
	{
		// An empty list has no end to reach.
		if (totalItemCount == 0)
		{
			return;
		}

		// More is fetched only when the last row is visible and fewer rows are listed than the
		// stored total minus one: a total of 40 with 30 listed gives 39 > 30 and fetches, while 39
		// listed stops.
		if ((firstVisibleItem + visibleItemCount) == totalItemCount)
		{
			int userCount = AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0) - 1;
			if (userCount > (otherUsers == null ? 0 : otherUsers.size()))
			{
				if (loadingView.getParent() == null)
				{
					// Added as not selectable, so the footer takes no item clicks.
					listView.addFooterView(loadingView, null, false);
				}

				loadMoreUsers();
			}
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState)
	{
	}

	@Override
	public boolean isFullScreen()
	{
		// Full screen only in card mode while the pager is showing.
		return pageMode && pager.getVisibility() == View.VISIBLE;
	}

	@Override
	protected String getScreenTitle()
	{
		if (UserManager.getUserRole() == UserType.DRIVER)
		{
			return (BaseApplication.getAppContext().getString(R.string.compare_title));
		}
		else
		{
			return (BaseApplication.getAppContext().getString(R.string.score_title));
		}
	}

	@Override
	public void onReturnedToForeground()
	{
		// Returning to the foreground flips the current layout.
		toggleListMode();
	}

	public CompareFragment()
	{
		this.pageMode = true;
		this.pendingPage = -1;
	}

	public CompareFragment(int page)
	{
		this.pageMode = false;
		this.pendingPage = page;
	}

	private static class DepthPageTransformer implements ViewPager.PageTransformer
	{
		@Override
		public void transformPage(final View view, final float position)
		{
			// Pages more than two widths from the centre are left untransformed.
			if (position > 2f || position < -2f)
			{
				return;
			}

			// Only process elements that are next or before selected view
			float p = position;

			// Small positive offsets below 0.1 snap to 0, so a page just right of centre is drawn
			// upright.
			if (p > 0 && p < 0.1)
			{
				p = 0;
			}

			// apply rotation around the bottom edge
			view.setPivotY(view.getHeight());
			// The x pivot slides with p: for a 400-wide page, p = 1 gives pivot 0 and 6 degrees, p
			// = -1 gives pivot 400 and -6 degrees, and p = 0 keeps the centre with no tilt.
			float w = view.getWidth() / 2f;
			view.setPivotX(w - (p * w));
			view.setRotation(p * 6);
		}
	}
}
