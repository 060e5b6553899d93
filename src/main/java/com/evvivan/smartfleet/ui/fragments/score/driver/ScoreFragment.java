/*
 * Shows the signed-in driver's score screen: an overall score on a progress wheel, a ranking area
 * and a list of sub-scores. onResume calls initViews, which calls loadScore; that either queues a
 * ScoreCommTask when a sync is due or goes straight to requestScores. requestScores starts an
 * async database query whose result arrives in onScoresLoaded, which picks the user's row into
 * currentScore and posts updateScoreViews with every score ordered by rank. The fragment listens
 * to the communication service and connectivity only between onResume and onPause; onClass reloads
 * after a sync task finishes if any of four score settings changed. minHeight is measured after
 * first layout in onCreateView and is used later to size the sub-score list.
 */
package com.evvivan.smartfleet.ui.fragments.score.driver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.dbobjects.ScoreTrend;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.reward.driver.RewardsFragment;
import com.evvivan.smartfleet.ui.fragments.score.ScoreExplanationFragment;
import com.evvivan.smartfleet.ui.utils.BlurTransformation;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.ProgressWheel;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AveragingPeriod;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.PopupHelper;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

/**
 * The unchecked suppression covers the raw ArrayList cast in onScoresLoaded.
 */
@SuppressWarnings("unchecked")
public class ScoreFragment extends FleetBaseFragment
        implements View.OnClickListener, DataQueryListener, ClassCallback, ConnectivityReceiver.ConnectivityListener {

    /**
     * Log tag for the share-capture failure logged in onClick.
     */
    public static final String TAG = "ScoreFragment";

    /**
     * Its visibility works as a state flag: while it is shown, loadScore puts a loading message in
     * it and queries the database at once, and a lost connection shows an error in it.
     */
    private EmptyDataLayout emptyDataLayout;

    private ImageView shareButton;

    private LinearLayout rankOverlayLayout;
    private TextView rankOverlayText;
    private ImageView rewardsButton;
    private LinearLayout rankLayout;

    /**
     * Four slots for the top of the rank-ordered list; a slot's index is also the index passed to
     * CompareFragment when it is clicked.
     */
    private final View[] rankerViews = new View[4];

    /**
     * Rounded overall score; onScoresLoaded resets it to 0 and updateScoreViews sets it.
     */
    private int score = 100;
    private View mainView;
    private ProgressWheel progressWheel;
    private RecyclerView subScoreRecycler;
    private View scoreContainer;
    private View scoreView;
    private ScoreMovementBehavior scoreMovementBehavior;
    /**
     * First row of the user-filtered Score query, or null when there is none; updateScoreViews and
     * the share action read it.
     */
    private Score currentScore = null;
    /**
     * Set by requestScores; when false, updateScoreViews sets the wheel without animation and then
     * puts this back to true, so only that one update skips the animation.
     */
    private boolean animateProgress = true;
    /**
     * Snapshot of four settings, taken in onCreateView and refreshed in onClass, so a finished
     * sync can tell whether the screen must be reloaded.
     */
    private boolean allowCompare;
    private boolean accelerationWeightageEnabled;
    private boolean idlingWeightageEnabled;
    private boolean anonymousIdentityEnabled;
    /**
     * Stays 0 until the runnable posted in onCreateView runs after layout; updateScoreViews uses
     * it as the lower bound for the sub-score list height.
     */
    private int minHeight = 0;
    /**
     * Difference between the full and minimum donut container heights, used as the most the
     * sub-score list may grow above minHeight.
     */
    private int maxExtraHeight = 0;
    /**
     * Pixel height of one sub-score row, multiplied by the number of shown rows in
     * updateScoreViews.
     */
    private int subScoreCellHeight = 0;

    /**
     * Read from SystemClock.elapsedRealtime, so changes to the wall clock do not affect the
     * one-second click window.
     */
    private long lastClickTime = 0;
    private SubscoreAdapter scoreAdapter;
    /**
     * Cleared when the share chooser opens and set back in onActivityResult for request code 3002,
     * so a second tap before returning opens no second chooser.
     */
    private boolean shareReady = true;

    @Override
    public String getAnalyticsName() {
        return "ScoreFragment";
    }

    /**
     * Failures reported through this callback are ignored here.
     */
    @Override
    public void onError(Exception e) {
    }

    public String getScoreLabel() {
        return "Score";
    }

    /**
     * Acts only on SyncCommTask or its subclasses. It reloads only when one of the four snapshot
     * settings differs from its current value, then refreshes the snapshot. For example, if
     * SCORE_ALLOW_COMPARE goes from false to true, loadScore runs and the next render shows the
     * top-ranker slots instead of the overlay.
     */
    @Override
    public void onClass(Class callId) {
        if (!SyncCommTask.class.isAssignableFrom(callId)) {
            return;
        }

        // The defaults here match those used in onCreateView and updateScoreViews, so an unset key
        // never counts as a change.
        if (allowCompare != AppSettings.getInstance().getBoolean("SCORE_ALLOW_COMPARE", false) ||
                idlingWeightageEnabled != AppSettings.getInstance().getBoolean("enable.idling.weightage", true) ||
                accelerationWeightageEnabled != AppSettings.getInstance().getBoolean("enable.acceleration.weightage", true) ||
                anonymousIdentityEnabled != AppSettings.getInstance().getBoolean("anonymous.driver.identity.enabled", false)) {
            // loadScore renders asynchronously and updateScoreViews reads AppSettings directly, so
            // refreshing the snapshot after this call does not change what gets drawn.
            loadScore();

            allowCompare = AppSettings.getInstance().getBoolean("SCORE_ALLOW_COMPARE", false);
            accelerationWeightageEnabled = AppSettings.getInstance().getBoolean("enable.acceleration.weightage", true);
            idlingWeightageEnabled = AppSettings.getInstance().getBoolean("enable.idling.weightage", true);
            anonymousIdentityEnabled = AppSettings.getInstance().getBoolean("anonymous.driver.identity.enabled", false);

        }

        // A sync may have changed the rewards and sharing flags, so both buttons' visibility is
        // applied again; rewardsButton is null until onCreateView has run.
        if (rewardsButton != null) {
            if (AppSettings.getInstance().getBoolean("REWARDS_REWARDS", false)) {
                rewardsButton.setVisibility(View.VISIBLE);
            } else {
                rewardsButton.setVisibility(View.GONE);
            }
        }

        if (AppSettings.getInstance().getBoolean("ALLOW_SOCIAL_SHARING", false)) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataRefreshed() {
    }

    /**
     * Acts only when the connection is lost while the empty-state layout is visible. The error is
     * wrapped in a Message carrying a CommunicationException, so the layout takes the same error
     * path as a failed server call.
     */
    @Override
    public void onConnectivityChanged(boolean connected) {
        if (!connected && emptyDataLayout != null && emptyDataLayout.getVisibility() == View.VISIBLE) {
            Message msg = new Message();
            msg.obj = new CommunicationException(-101, "");
            emptyDataLayout.showErrorFromMessage(msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3002 is the request code onClick uses for the share chooser.
        if (requestCode == 3002) {
            shareReady = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Hides the keyboard before any click is handled, including clicks rejected by the
        // debounce below.
        AppNavigator.getInstance().hideKeyboard();
        // Ignore clicks that follow the previous one within a second
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;
        // Only accepted clicks update the time, so rejected taps do not extend the window: taps at
        // 0, 600 and 1100 ms give 0 accepted, 600 rejected, 1100 accepted.
        lastClickTime = SystemClock.elapsedRealtime();

        if (v.getId() == R.id.score_share) {
            String msg;

            AnalyticsUtils.getInstance().trackScreen("Score");

            Bitmap bmp = null;
            Parcelable imgUri = null;
            try {

                // Captures the score container as wide as the main view and as tall as the donut
                // view plus the sub-score list plus dp5. Any exception or OutOfMemoryError is
                // logged and sharing goes on with text only, because imgUri stays null.
                bmp = PopupHelper.viewToBitmap(this.scoreContainer, mainView.getWidth(),
                        scoreView.getHeight() + subScoreRecycler.getHeight() + getResources().getDimensionPixelSize(R.dimen.dp5));
                imgUri = FileTransferUtils.getShareImageUri(bmp, null);
                bmp.recycle();
            } catch (Exception | OutOfMemoryError e) {
                FileLogger.debug(TAG, "Exception is :", e);

            } finally {
                if (bmp != null) {
                    bmp.recycle();
                }
            }

            Intent shareBrandIntent = new Intent(
                    android.content.Intent.ACTION_SEND);
            shareBrandIntent.setType("image/*");

            shareBrandIntent.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.score_share_sub));

            // Ranks 1 to 10 get the fixed top-ranker message; other ranks get a message holding
            // the rounded fleet score, for example 86.6 becomes 87.
            if (currentScore.rank <= 10) {
                msg = getString(R.string.score_share_msg_top_ranker);
            } else {
                msg = String.format(getString(R.string.score_share_msg),
                        (int) Math.round(currentScore.fleetScore.doubleValue()));
            }

            // The same text goes in sms_body and EXTRA_TEXT, so messaging apps and general share
            // targets both receive it.
            shareBrandIntent.putExtra("sms_body", msg);
            shareBrandIntent.putExtra(Intent.EXTRA_TEXT, msg);
            // The image is attached only when the capture and the URI creation both succeeded.
            if (imgUri != null) {
                shareBrandIntent.putExtra(Intent.EXTRA_STREAM, imgUri);
            }
            // The intent is still built when a chooser is already open; only launching it is
            // gated.
            if (shareReady) {
                shareReady = false;
                startActivityForResult(
                        Intent.createChooser(shareBrandIntent, getString(R.string.share_title)),
                        3002);
            }
        } else if (v.getId() == R.id.score_topranker_show_all) {
            AppNavigator.getInstance().navigateTo(new CompareFragment());
        } else if (v.getId() == R.id.score_reward) {
            // Opens the rewards screen only when the latest or the processed rewards count stored
            // in preferences is above zero; otherwise an explanatory dialog is shown.
            if (AppPreferences.getInstance().getInt("REWARDS_COUNT_LATEST", 0) <= 0 &&
                    AppPreferences.getInstance().getInt("REWARDS_COUNT_PROCESSED", 0) <= 0) {
                AppNavigator.getInstance().showDialog(R.string.score_rewards_title, R.string.score_rewards_msg);
                return;
            }
            AppNavigator.getInstance().navigateTo(new RewardsFragment());
        } else if (v.getId() == R.id.score_topranker_1) {
            // Each ranker slot passes its own index, 0 to 3, matching its position in rankerViews.
            AppNavigator.getInstance().navigateTo(new CompareFragment(0));
        } else if (v.getId() == R.id.score_topranker_2) {
            AppNavigator.getInstance().navigateTo(new CompareFragment(1));
        } else if (v.getId() == R.id.score_topranker_3) {
            AppNavigator.getInstance().navigateTo(new CompareFragment(2));
        } else if (v.getId() == R.id.score_topranker_4) {
            AppNavigator.getInstance().navigateTo(new CompareFragment(3));
        } else if (v.getId() == R.id.score_trends) {
            // Counts every ScoreTrend row (null filter) and opens the trends screen only when at
            // least one exists.
            int count = DatabaseManager.getInstance().count(ScoreTrend.class, null);
            if (count > 0) {
                AppNavigator.getInstance().navigateTo(new ScoreTrendsFragment());
            } else {
                AppNavigator.getInstance().showDialog(R.string.score_empty_trends_title, R.string.score_empty_trends_msg);
            }
        } else if (v.getId() == R.id.scores_explanation_entry_more) {
            // Both explanation entries open the same fragment and differ only in LAUNCH_MODE, 1
            // here and 2 for the tips entry.
            ScoreExplanationFragment scoreExpFrag = new ScoreExplanationFragment();
            Bundle args = new Bundle();
            args.putInt("LAUNCH_MODE", 1);
            scoreExpFrag.setArguments(args);
            AppNavigator.getInstance().navigateTo(scoreExpFrag);
        } else if (v.getId() == R.id.scores_explanation_show_tips) {
            ScoreExplanationFragment scoreExpFrag = new ScoreExplanationFragment();
            Bundle args = new Bundle();
            args.putInt("LAUNCH_MODE", 2);
            scoreExpFrag.setArguments(args);
            AppNavigator.getInstance().navigateTo(scoreExpFrag);
        }

    }

    public ScoreFragment() {
    }

    /**
     * Binds views and listeners, takes the settings snapshot, reads the fixed pixel sizes and
     * defers the minHeight measurement until after layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_score, container, false);
        view.findViewById(R.id.score_trends).setOnTouchListener(
                AppUtils.createTouchFeedbackListener());
        view.findViewById(R.id.score_trends).setOnClickListener(this);

        view.findViewById(R.id.score_topranker_show_all).setOnClickListener(this);

        shareButton = view.findViewById(R.id.score_share);
        shareButton.setOnTouchListener(AppUtils.createTouchFeedbackListener());
        shareButton.setOnClickListener(this);

        rewardsButton = view.findViewById(R.id.score_reward);
        rewardsButton.setOnTouchListener(AppUtils.createTouchFeedbackListener());
        rewardsButton.setOnClickListener(this);

        mainView = view.findViewById(R.id.score_main_view);

        emptyDataLayout = view.findViewById(R.id.score_no_data_view);
        // The averaging period picks the plural form and is also the format argument: a period of
        // 7 picks the form for 7 and inserts 7 into the message.
        int period = AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD",
                AveragingPeriod.WEEKELY.avgPeriod());

        String p = BaseApplication.getAppContext().getResources()
                .getQuantityString(R.plurals.score_empty_msg, period, period);

        emptyDataLayout.setup(R.drawable.score_ic_no_score, p);

        rankOverlayLayout = view.findViewById(R.id.score_rank_overlay_layout);
        rankOverlayText = view.findViewById(R.id.score_rank_overlay_textview);

        rankLayout = view.findViewById(R.id.rankview_layout);

        rankerViews[0] = view.findViewById(R.id.score_topranker_1);
        rankerViews[1] = view.findViewById(R.id.score_topranker_2);
        rankerViews[2] = view.findViewById(R.id.score_topranker_3);
        rankerViews[3] = view.findViewById(R.id.score_topranker_4);

        rankerViews[0].setOnClickListener(this);
        rankerViews[1].setOnClickListener(this);
        rankerViews[2].setOnClickListener(this);
        rankerViews[3].setOnClickListener(this);

        this.progressWheel = view.findViewById(R.id.score_progress_wheel);

        this.scoreContainer = view.findViewById(R.id.score_main_score_view_container);
        this.scoreView = view.findViewById(R.id.score_main_score_view);

        subScoreRecycler = view.findViewById(R.id.scores_subscore_recycler_view);
        subScoreRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no items; updateScoreViews fills it through setItems.
        scoreAdapter = new SubscoreAdapter(null);
        subScoreRecycler.setAdapter(scoreAdapter);

        StringUtils2.requestPermission(getActivity(), 1003);

        // Same keys and defaults as in onClass, so the first sync compares against the values in
        // force when the view was made.
        allowCompare = AppSettings.getInstance().getBoolean(
                "SCORE_ALLOW_COMPARE", false);
        accelerationWeightageEnabled = AppSettings.getInstance().getBoolean(
                "enable.acceleration.weightage", true);
        idlingWeightageEnabled = AppSettings.getInstance().getBoolean(
                "enable.idling.weightage", true);
        anonymousIdentityEnabled = AppSettings.getInstance().getBoolean("anonymous.driver.identity.enabled", false);

        // The score view's CoordinatorLayout behavior must be a ScoreMovementBehavior, or this
        // cast throws ClassCastException.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) scoreView.getLayoutParams();
        scoreMovementBehavior = (ScoreMovementBehavior) layoutParams.getBehavior();

        // For example, a full container of 300 px and a minimum of 200 px let the sub-score list
        // grow 100 px above minHeight.
        maxExtraHeight = getResources().getDimensionPixelSize(R.dimen.score_donut_container_height) -
                getResources().getDimensionPixelSize(R.dimen.score_donut_container_min_height);

        subScoreCellHeight = getResources().getDimensionPixelSize(R.dimen.score_sub_score_cell_height);

        // Posting defers the measurement until the view has been laid out, so the footer's
        // getMeasuredHeight is real; the activity check skips it if the fragment was detached
        // meanwhile.
        mainView.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                int dataContainerHeight = AppNavigator.getInstance().getContentHeight();

                int additionalTopMargin = getResources().getDimensionPixelSize(R.dimen.score_sub_score_top_margin);
                int topContainerHeight = getResources().getDimensionPixelSize(
                        R.dimen.score_top_ranker_container_height);
                int footerHeight = mainView.findViewById(R.id.scores_explanation_entry_more).getMeasuredHeight() +
                        getResources().getDimensionPixelSize(R.dimen.dp30);

                // Content height minus the sub-score top margin, the top-ranker area and the
                // footer (the explanation entry plus dp30); for example 1600 − 40 − 300 − 160 =
                // 1100 px.
                minHeight = dataContainerHeight - additionalTopMargin - topContainerHeight - footerHeight;
            }
        });

        view.findViewById(R.id.scores_explanation_entry_more).setOnClickListener(this);
        view.findViewById(R.id.scores_explanation_show_tips).setOnClickListener(this);
        return view;
    }

    /**
     * Removes the listeners added in onResume, so sync and connectivity callbacks do not reach a
     * paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        CommunicationService.getInstance().removeListener(this);
        ConnectivityReceiver.getInstance().removeListener(this);
    }

    /**
     * The share button is updated before initViews starts a load; the listeners are registered
     * after the load has started.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (AppSettings.getInstance().getBoolean("ALLOW_SOCIAL_SHARING", false)) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        initViews();
        CommunicationService.getInstance().addListener(this);
        ConnectivityReceiver.getInstance().addListener(this);
    }

    /**
     * Runs a synchronous query for the current user's rows and is true only when the first row
     * exists and has a non-null fleet score.
     */
    private boolean hasUserScore() {
        ArrayList<Score> scores = DatabaseManager.getInstance()
                .query(Score.class, "USER_ID='" + UserManager.getCurrentUser().userId + "'");

        if ((scores == null) || scores.isEmpty() || (scores.get(0) == null) ||
                (scores.get(0).fleetScore == null)) {
            return false;
        }

        return true;
    }

    /**
     * When a sync is due, a server fetch is queued and the database is read after it responds;
     * otherwise the database is read at once with the progress animation.
     */
    private void loadScore() {

        if (emptyDataLayout.getVisibility() == View.VISIBLE) {
            emptyDataLayout.showLoading(R.string.score_loading_msg);
        }

        boolean isSyncDue = AppUtils.isSyncDue(UserManager.getUserName(null),
                ApiEndpoint.SCORE, Score.class,
                "USER_ID='" + UserManager.getCurrentUser().userId + "'"
        );

        // With cached data and a sync due, cached data is drawn at once without animation if the
        // empty layout is showing, and the app-wide loading indicator is shown during the download
        // either way.
        if (hasUserScore() && isSyncDue) {
            if (emptyDataLayout.getVisibility() == View.VISIBLE) {
                requestScores(false);
            }
            AppNavigator.getInstance().showLoading(R.string.score_loading_msg);
        }

        if (isSyncDue) {
            // If sync is due get the data from the server. Once the data is received request for database data.
            ScoreCommTask commTask = new ScoreCommTask(new CommunicationHandler() {

                @Override
                public void handleMessage(Message msg) {

                    // The response can arrive after the user has left the screen, so it is dropped
                    // unless the fragment is resumed and attached.
                    if (!isResumed() || isDetached()) {
                        return;
                    }

                    // Requeries the database whatever the outcome, so cached data still appears
                    // after a failed fetch.
                    requestScores(true);

                    switch (msg.what) {

                        case 1:
                            // Code 1 is handled as success and clears stale profile pictures.
                            ProfilePicUtils.removeStaleProfilePics();

                            break;
                        case 0:
                            // Code 0 shows the error in the empty layout; when that layout is
                            // hidden the same text is also shown as a toast, since it would not be
                            // seen otherwise.
                            emptyDataLayout.showErrorFromMessage(msg);

                            if (emptyDataLayout.getVisibility() != View.VISIBLE) {
                                AppNavigator.getInstance().showToast(emptyDataLayout.getErrorMsg());
                            }

                            break;
                        default:
                            // Any other code goes to the base handler.
                            super.handleMessage(msg);
                    }
                }
            });
            CommunicationService.getInstance().enqueue(commTask);

        } else {
            // No sync needed, so the stored data is read straight away with the progress
            // animation.
            requestScores(true);
        }
    }

    /**
     * Receives every stored score ordered by rank and renders currentScore as it is when the
     * posted runnable runs. Nothing is drawn if the fragment is not resumed or has no current
     * score.
     */
    private void updateScoreViews(ArrayList<Score> scores) {

        Score currUserScore = currentScore;
        if (!isResumed() || isDetached()) {
            return;
        }

        if (currUserScore == null) {
            return;
        }

        mainView.setVisibility(View.VISIBLE);
        emptyDataLayout.resetEmptyState();
        emptyDataLayout.setVisibility(View.GONE);

        progressWheel.resetProgress();

        // A missing fleet score shows as 0; otherwise Math.round rounds halves up, so 72.5 becomes
        // 73.
        if (currUserScore.fleetScore == null) {
            score = 0;
        } else {
            score = (int) Math.round(currUserScore.fleetScore.doubleValue());
        }

        if (animateProgress) {
            progressWheel.animateProgress(score);
        } else {
            progressWheel.cancelAnimation();
            progressWheel.setProgress(score);
            animateProgress = true;
        }

        // A single row that is the user's own leaves no one to compare with, so the overlay shows
        // an empty group or company message depending on the compare preference.
        if (scores.size() == 1 && currUserScore.userId.equals(scores.get(0).userId)) {
            // Disable compare and show the empty score here.
            if (AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true)) {
                rankOverlayText.setText(R.string.score_empty_group);
            } else {
                rankOverlayText.setText(R.string.score_empty_company);
            }

            rankOverlayText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.score_ic_no_rank_trophy, 0, 0, 0);
            rankOverlayText.setCompoundDrawablePadding((int) getResources().getDimension(
                    R.dimen.score_rank_overlay_image_padding));

            rankLayout.setVisibility(View.GONE);
            rankOverlayLayout.setVisibility(View.VISIBLE);
        } else if (AppSettings.getInstance().getBoolean("SCORE_ALLOW_COMPARE", false)) {
            rankLayout.setVisibility(View.VISIBLE);
            rankOverlayLayout.setVisibility(View.GONE);

            BlurMaskFilter filter = new BlurMaskFilter(14, BlurMaskFilter.Blur.NORMAL);
            BlurTransformation bt = new BlurTransformation(75, 3);

            for (int i = 0; i < 4; i++) {
                rankerViews[i].setVisibility(View.INVISIBLE);
                if (i < scores.size()) {
                    Score currScore = scores.get(i);

                    // For the user's own entry, the locally known profile URL replaces the stored
                    // picture when it is non-blank and the stored one is blank or differs,
                    // ignoring case.
                    if (currUserScore.userId.equals(currScore.userId)) {
                        String profileUrl = UserManager.getProfilePicUrl("");
                        if (!AppUtils.isBlankString(profileUrl) &&
                                (AppUtils.isBlankString(currScore.profilePicture) ||
                                        !profileUrl.equalsIgnoreCase(currScore.profilePicture))) {
                            currScore.profilePicture = profileUrl;
                        }
                    }

                    TextView nameTxt = rankerViews[i].findViewById(R.id.score_top_ranker_name);
                    ImageView userImg = rankerViews[i].findViewById(R.id.score_top_ranker_pic);

                    nameTxt.setText(currScore.firstName);
                    // Names and pictures of other drivers are blurred only when the viewer is a
                    // driver and anonymous identity is on; the mask filter is cleared otherwise
                    // because the same views are reused on every update.
                    if (!currUserScore.userId.equals(currScore.userId) && UserManager.getUserRole() == UserType.DRIVER &&
                            AppSettings.getInstance().getBoolean("anonymous.driver.identity.enabled", false)) {
                        nameTxt.getPaint().setMaskFilter(filter);

                        ProfilePicUtils.displayImageWithTransforms(userImg, currScore.profilePicture,
                                R.drawable.score_ic_nopic, bt);
                    } else {
                        nameTxt.getPaint().setMaskFilter(null);
                        ProfilePicUtils.displayImage(userImg, currScore.profilePicture,
                                R.drawable.score_ic_nopic);
                    }

                    // Shows the rounded score, or "na" when the entry has no fleet score.
                    String scoreTxtStr = currScore.fleetScore != null ? "" +
                            Math.round(currScore.fleetScore.doubleValue()) : "na";

                    ((TextView) rankerViews[i].findViewById(R.id.score_top_ranker_score)).setText(
                            scoreTxtStr);

                    rankerViews[i].setVisibility(View.VISIBLE);

                }
            }
        } else {
            // Comparison is off, so a percentile is shown: rank × 100 / user count in integer
            // division, with 1 when there are no users or the result is 0. For rank 3 of 40 this
            // gives 7, shown as top 7%.
            int totalUsers = AppPreferences.getInstance().getInt("SCORE_USER_COUNT",
                    0);

            int position;
            if ((totalUsers <= 0) || (((position = currUserScore.rank * 100 / totalUsers) <= 0))) {
                position = 1;
            }

            String compMsg;
            // Above 50 the position is flipped to a bottom percentile: rank 35 of 40 gives 87,
            // shown as bottom 13; rank 40 of 40 gives 0, which is raised to 1.
            if (position > 50) {
                position = 100 - position;
                if (position <= 0) {
                    position = 1;
                }
                compMsg = BaseApplication.getAppContext().getString(R.string.score_compare_bottom);
            } else {
                compMsg = BaseApplication.getAppContext().getString(R.string.score_compare_top);
            }
            final String compMsgFinal = compMsg;
            final int positionFinal = position;

            // Both formats take the rank, the top or bottom word and the percentile in that order;
            // the preference only picks group or company wording.
            if (AppPreferences.getInstance().getBoolean("SETTINGS_COMPARE_WITH_GROUP", true)) {
                rankOverlayText.setText(String.format(
                        BaseApplication.getAppContext().getString(
                                R.string.score_compare_disable_group),
                        currUserScore.rank, compMsgFinal, positionFinal));
            } else {
                rankOverlayText.setText(String.format(
                        BaseApplication.getAppContext().getString(
                                R.string.score_compare_disable_company),
                        currUserScore.rank, compMsgFinal, positionFinal));
            }

            // Only rank 1 gets the trophy icon; every other rank gets the stage icon.
            if (currUserScore.rank == 1) {
                rankOverlayText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.score_ic_no_rank_trophy, 0, 0, 0);
            } else {
                rankOverlayText.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.score_ic_no_rank_stage, 0, 0, 0);
            }

            rankOverlayText.setCompoundDrawablePadding((int) getResources().getDimension(
                    R.dimen.score_rank_overlay_image_padding));

            rankLayout.setVisibility(View.GONE);
            rankOverlayLayout.setVisibility(View.VISIBLE);
        }

        // Rows are added in a fixed order with type codes 1 to 7. Braking and speeding appear
        // whenever present; acceleration and idling also need their settings, which default to on;
        // distracted driving, cornering and seat belt need settings that default to off.
        ArrayList<SubscoreAdapter.Subscore> subScores = new ArrayList<>();
        int displayCount = 0;
        if (currUserScore.brakingScore != null) {
            subScores.add(new SubscoreAdapter.Subscore(1, currUserScore.brakingScore));
            ++displayCount;
        }

        if (currUserScore.speedingScore != null) {
            subScores.add(new SubscoreAdapter.Subscore(2, currUserScore.speedingScore));
            ++displayCount;
        }

        if (currUserScore.accelerationScore != null &&
                AppSettings.getInstance().getBoolean("enable.acceleration.weightage", true)) {
            subScores.add(new SubscoreAdapter.Subscore(3, currUserScore.accelerationScore));
            ++displayCount;
        }

        if (currUserScore.idleScore != null &&
                AppSettings.getInstance().getBoolean("enable.idling.weightage", true)) {
            subScores.add(new SubscoreAdapter.Subscore(4, currUserScore.idleScore));
            ++displayCount;
        }

        if (currUserScore.distractedDrivingScore != null &&
                AppSettings.getInstance().getBoolean("enable.distracted.driving.weightage", false)) {
            subScores.add(new SubscoreAdapter.Subscore(5, currUserScore.distractedDrivingScore));
            ++displayCount;
        }

        if (currUserScore.corneringScore != null &&
                AppSettings.getInstance().getBoolean("enable.cornering.weightage", false)) {
            subScores.add(new SubscoreAdapter.Subscore(6, currUserScore.corneringScore));
            ++displayCount;
        }

        if (currUserScore.seatBeltScore != null &&
                AppSettings.getInstance().getBoolean("enable.seatBelt.weightage", false)) {
            subScores.add(new SubscoreAdapter.Subscore(7, currUserScore.seatBeltScore));
            ++displayCount;
        }

        // Rows × cell height + dp8, clamped between minHeight and minHeight + maxExtraHeight. With
        // 100 px cells, dp8 = 16 px, minHeight 500 and extra 100: 3 rows give 316 and are raised
        // to 500; 7 rows give 716 and are cut to 600.
        int caculatedHeight = (subScoreCellHeight * displayCount) + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
        int height;
        if (caculatedHeight <= minHeight) {
            height = minHeight;
        } else if (caculatedHeight > (minHeight + maxExtraHeight)) {
            height = minHeight + maxExtraHeight;
        } else {
            height = caculatedHeight;
        }

        ViewGroup.LayoutParams subscoreparams = subScoreRecycler.getLayoutParams();
        subscoreparams.height = height;

        subScoreRecycler.setLayoutParams(subscoreparams);
        // Places the list at the fixed top margin and gives the donut view its full height again,
        // then passes the list height and minHeight to the movement behavior.
        subScoreRecycler.setY((float) BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.score_sub_score_top_margin));

        ViewGroup.LayoutParams scoreViewParams = scoreView.getLayoutParams();
        scoreViewParams.height = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.score_donut_container_height);
        scoreView.setLayoutParams(scoreViewParams);
        scoreMovementBehavior.setScrollPosition(height, minHeight);
        scoreAdapter.setItems(subScores);
    }

    /**
     * The animate flag is stored even when the fragment is not resumed; results arrive in
     * onScoresLoaded because this fragment is the query listener.
     */
    private void requestScores(boolean animate) {
        animateProgress = animate;
        if (!isResumed() || isDetached()) {
            return;
        }
        DatabaseManager.getInstance().queryAsync(Score.class,
                "USER_ID='" + UserManager.getCurrentUser().userId + "'",
                null, this);
    }

    /**
     * Applies the rewards flag and then loads the score, each time the fragment resumes.
     */
    @Override
    public void initViews() {
        if (rewardsButton != null) {
            if (AppSettings.getInstance().getBoolean("REWARDS_REWARDS", false)) {
                rewardsButton.setVisibility(View.VISIBLE);
            } else {
                rewardsButton.setVisibility(View.GONE);
            }
        }
        loadScore();
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.score_title);
    }

    @Override
    public void onScoresLoaded(final ArrayList scores) {

        // Resets the displayed score before the resume check, so it is 0 even when the results are
        // dropped.
        score = 0;
        if (!isResumed() || isDetached()) {
            return;
        }

        currentScore = null;
        if ((scores != null) && !scores.isEmpty()) {
            // Only the first row of the user-filtered query is used as the current score.
            currentScore = (Score) scores.get(0);
        }

        // When the navigator reports HOME as the current screen, navigateHome is called before
        // anything is drawn.
        if (AppNavigator.getInstance().getCurrentScreen() == AppNavigator.HOME) {
            AppNavigator.getInstance().navigateHome();
        }

        // Without a fleet score, the main view is made invisible so it keeps its space and the
        // empty state is shown. The message is rebuilt from the current averaging period, which
        // may have changed since onCreateView.
        if ((currentScore == null) || (currentScore.fleetScore == null)) {

            AppNavigator.getInstance().post(new Runnable() {

                @Override
                public void run() {

                    mainView.setVisibility(View.INVISIBLE);
                    emptyDataLayout.resetEmptyState();

                    int period = AppPreferences.getInstance()
                            .getInt("SETTINGS_AVG_SCORE_PERIOD",
                                    AveragingPeriod.WEEKELY.avgPeriod()
                            );

                    String p = BaseApplication.getAppContext().getResources()
                            .getQuantityString(R.plurals.score_empty_msg,
                                    period, period);

                    emptyDataLayout.setMessage(p);
                    emptyDataLayout.setVisibility(View.VISIBLE);
                }
            });

            return;
        }

        // Queries every user's Score row by ascending rank on the calling thread, then posts the
        // drawing to the navigator; updateScoreViews reads currentScore when it runs.
        final ArrayList<Score> rankedScores = DatabaseManager.getInstance().queryOrdered(Score.class, null, "RANK ASC");

        AppNavigator.getInstance().post(new Runnable() {

            @Override
            public void run() {
                updateScoreViews(rankedScores);
            }
        });

    }
}
