/*
 * Shows admin fleet scores by group, first pulling all score records from the server in pages and
 * then reading them from the local database. refreshScores picks between the two by comparing the
 * SCORE_USER_COUNT and SCORE_USER_FETCHED preference counters; fetchNextPage enqueues one
 * ScoreCommTask per page and its handler calls it again until nothing is left, with
 * fetchInProgress blocking a second chain. The database query answers in onDataLoaded, which folds
 * the sorted rows into groups with averages for GroupScoreAdapter. Tapping a user swaps the list
 * for a pager over that user list; going back swaps it again.
 */
package com.evvivan.smartfleet.ui.fragments.score.admin;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.BaseApplication;
import app.AppNavigator;
import app.score.compare.ComparePagerAdapter;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

public class AdminScoreFragment extends FleetBaseFragment
        implements DataQueryListener, GroupScoreAdapter.GroupClickListener, GroupScoreAdapter.ChildTarget
{

    private static final String TAG = "AdminScoreFragment";

    private RecyclerView listView;
    private ViewPager childPager;
    private GroupScoreAdapter adapter;
    private EmptyDataLayout emptyLayout;
    /**
     * True from enqueueing a page until the chain ends with empty data, the database load, an
     * error, or a page finishing with no activity; reset in onCreate so a new instance starts
     * unblocked.
     */
    private boolean fetchInProgress = false;
    private View dataContainer;

    private void refreshScores()
    {
        // When a sync is due both counters are cleared, so paging restarts at offset zero.
        boolean forceRefresh = AppUtils.isSyncDue(UserManager.getCurrentUser(null), ApiEndpoint.SCORE, Score.class, null);
        if (forceRefresh) {
            AppPreferences.getInstance().remove("SCORE_USER_FETCHED");
            AppPreferences.getInstance().remove("SCORE_USER_COUNT");
        }

        int total = AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0);
        int fetched = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0);

        // Fetch when a refresh is forced, nothing has been fetched, or a run stopped part way;
        // total 60 with fetched 50 triggers a fetch, 60 with 60 reads the database.
        if (forceRefresh || fetched == 0 || total != fetched) {
            // Show loader
            emptyLayout.setVisibility(View.VISIBLE);
            dataContainer.setVisibility(View.GONE);
            emptyLayout.showLoading(R.string.score_loading_msg);

            // The loader is shown before this check so a re-created view still shows loading while
            // an earlier page chain carries on, without starting a second chain.
            if (fetchInProgress) {
                return;
            }

            fetchNextPage();
        }
        else {
            loadGroupsFromDb();
        }
    }

    /**
     * Returns true when a page was enqueued and false when no records remain, which tells the
     * handler to move on to the database.
     */
    private boolean fetchNextPage()
    {
        int fetched = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0);
        int total = AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0);
        // Pages hold up to 25 records and the first page always asks for 25, even if total reads
        // 0. With total 60: fetched 0 gives 25, 25 gives 25, 50 gives 10, and 60 gives 0, so no
        // page is sent.
        int toFetch = Math.min(25, total - fetched);
        toFetch = fetched == 0 ? 25 : toFetch;

        if (toFetch <= 0) {
            return false;
        }

        // Skipped when total is 0, which avoids dividing by zero; 25 of 60 shows round(41.67) = 42
        // percent.
        if (total > 0) {
            int current = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0);
            String msg = BaseApplication.getAppContext().getString(R.string.score_loading_msg_percentage);
            msg = String.format(msg, Math.round(current * 100.0f / total));
            emptyLayout.setMessage(msg);
        }

        ScoreCommTask scoreCommTask = new ScoreCommTask(fetched, toFetch, new CommunicationHandler()
        {
            @Override
            public void handleMessage(final Message msg)
            {
                switch (msg.what) {
                    case 1:
                        if (getActivity() == null) {
                            fetchInProgress = false;
                            return;
                        }
                        // The counters are reread after every page, so a total still at zero means
                        // there are no score records and the empty state is shown.
                        if (AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0) == 0) {
                            fetchInProgress = false;
                            emptyLayout.restoreEmptyState(true);
                        }
                        else if (!fetchNextPage()) {
                            fetchInProgress = false;
                            loadGroupsFromDb();
                        }
                        break;
                    case 0:
                        fetchInProgress = false;
                        // Errors show only while the fragment is resumed and attached, but
                        // fetchInProgress is cleared either way so a later refresh can retry.
                        if (isResumed() && !isDetached()) {
                            emptyLayout.showErrorFromMessage(msg);
                        }
                        break;
                }
            }
        });

        fetchInProgress = true;
        CommunicationService.getInstance().enqueue(scoreCommTask);
        return true;
    }

    /**
     * Results come back through this fragment's DataQueryListener methods, onDataLoaded or
     * onQueryFailed, and both post their view changes with runOnUiThread.
     */
    private void loadGroupsFromDb()
    {
        // Rows without a group id or group name are skipped. Ordering by group name, then group id,
        // keeps each group's rows together, which the grouping in onDataLoaded relies on, and rank
        // orders users inside a group.
        DatabaseManager.getInstance().queryAsync(Score.class, "GROUP_ID IS NOT NULL AND GROUP_NAME IS NOT NULL", "GROUP_NAME ASC, GROUP_ID ASC, RANK ASC", this);
    }

    @Override
    protected String getScreenTitle()
    {
        return BaseApplication.getAppContext().getString(R.string.score_title);
    }

    @Override
    public void initViews()
    {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_admin_score, container, false);

        emptyLayout = view.findViewById(R.id.admin_score_no_data_view);
        emptyLayout.setup(R.drawable.score_ic_no_score, R.string.admin_score_empty_msg);
        dataContainer = view.findViewById(R.id.admin_score_data_container);

        listView = (RecyclerView) view.findViewById(R.id.admin_score_list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        childPager = (ViewPager) view.findViewById(R.id.admin_score_child_view_pager);
        childPager.setClipToPadding(false);
        childPager.setPageTransformer(true, new TiltPageTransformer());

        // Runs after the views are found, since refreshScores touches emptyLayout and
        // dataContainer at once.
        refreshScores();
        return view;
    }

    @Override
    public void onDataLoaded(final ArrayList list)
    {
        if (list == null || list.isEmpty()) {
            AppNavigator.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    emptyLayout.restoreEmptyState(true);
                }
            });
            return;
        }

        // Save list of groups
        final ArrayList<GroupScoreAdapter.GroupData> groups = new ArrayList<>();
        // Rows arrive sorted by group, so a group closes whenever the group id changes; each
        // closed group has at least one user, so its average never divides by zero. A null
        // fleetScore adds 0 but still counts: scores 80, null and 70 average to 50.
        GroupScoreAdapter.GroupData group = null;
        Double scoreParsed;
        int userCount = 0;
        double sum = 0D;
        for (Object object : list) {
            Score score = (Score) object;

            if (group == null) {
                group = new GroupScoreAdapter.GroupData();
                group.key = score.groupId;
                group.name = score.groupName;
                group.users = new ArrayList<>();
                userCount = 0;
                sum = 0D;
            }
            else if (!group.key.equals(score.groupId)) {
                group.averageScore = sum / userCount;
                groups.add(group);

                group = new GroupScoreAdapter.GroupData();
                group.key = score.groupId;
                group.name = score.groupName;
                group.users = new ArrayList<>();
                userCount = 0;
                sum = 0D;
            }

            group.users.add(score);
            scoreParsed = score.fleetScore;
            sum = sum + (scoreParsed == null ? 0D : scoreParsed);
            userCount++;

            // The last row closes the final group, which the id change above never does.
            if (list.indexOf(object) == list.size() - 1) {
                group.averageScore = sum / userCount;
                groups.add(group);
            }
        }

        AppNavigator.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null || !isResumed()) return;

                adapter = new GroupScoreAdapter(groups);
                adapter.setListener(AdminScoreFragment.this);
                adapter.setChildTarget(AdminScoreFragment.this);
                listView.setAdapter(adapter);

                if (!groups.isEmpty()) {
                    emptyLayout.restoreEmptyState(true);
                    emptyLayout.setVisibility(View.GONE);
                    dataContainer.setVisibility(View.VISIBLE);
                }
                else {
                    dataContainer.setVisibility(View.GONE);
                    emptyLayout.restoreEmptyState(true);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onQueryFailed(final Exception e)
    {
        // Checked again inside the runnable because the fragment can lose its activity before the
        // runnable runs.
        if (getActivity() == null) return;

        AppNavigator.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null) return;

                dataContainer.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyLayout.showErrorText(null);
                emptyLayout.setMessage(R.string.unexpected_error_msg);
            }
        });
    }

    @Override
    public void onQueryStarted()
    {
    }

    @Override
    public String getFragmentName()
    {
        return TAG;
    }

    @Override
    public String getPageName()
    {
        return "AdminScore";
    }

    @Override
    public void onUserClick(final ArrayList list, final int position)
    {
        // The pager gets the clicked group's user list and its size; the tapped position is
        // applied only after the delayed nudge below.
        childPager.setAdapter(new ComparePagerAdapter(list, list.size()));
        // Simulate a fake touch event on the swipe view
        childPager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // The one-pixel fake drag scrolls the pager so the page transformer is applied
                    // before jumping to the tapped user; an exception is logged and swallowed, and
                    // the pager may then stay on its first page.
                    childPager.beginFakeDrag();
                    childPager.fakeDragBy(1.0f);
                    childPager.endFakeDrag();
                    childPager.setCurrentItem(position);
                }
                catch (Exception e) {
                    FileLogger.error(TAG, "Error while simulating fake touch.", e);
                }
            }
        }, 50);

        // Only one of the list and the pager is visible at a time; isFullScreen and
        // onReturnedToForeground read the pager's visibility to tell which is active.
        listView.setVisibility(View.GONE);
        childPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fetchInProgress = false;
    }

    @Override
    public boolean isFullScreen()
    {
        // Show back in full screen mode (details)
        return childPager.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onReturnedToForeground()
    {
        // Return from the detail pager to the list, or leave the screen
        if (childPager.getVisibility() == View.VISIBLE) {
            childPager.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else {
            AppNavigator.getInstance().goBack();
        }
    }

    /**
     * Tilts the pager cards around their bottom edge as they are swiped left or right.
     **/
    private class TiltPageTransformer implements ViewPager.PageTransformer
    {
        @Override
        public void transformPage(View view, float position)
        {

            // Pages more than two widths from the centre are left untouched.
            if (position > 2 || position < -2) return;
            // Small positive offsets snap to zero so a page that has almost settled shows no tilt.
            if (position > 0 && position < .1) position = 0;

            // Rotation pivots on the bottom edge; the horizontal pivot moves from the centre at
            // position 0 to the left edge at 1 and the right edge at -1.
            view.setPivotY(view.getHeight());
            float pivot = view.getWidth() / 2.0f;
            view.setPivotX(pivot - position * pivot);
            // Six degrees per page of offset: position 1 turns the page 6 degrees, -0.5 turns it
            // -3 degrees.
            view.setRotation(position * 6);
        }
    }
}
