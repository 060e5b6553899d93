/*
 * Shows the current user's rewards as a stack of cards. They come either from the local database
 * or, when a refresh is forced, the table is empty or the stored count preferences disagree with
 * the rows, from a remote reward-history request followed by a fresh database query. Control runs
 * from onResume or initViews into loadRewards, then through fetchRewardHistory or an async query
 * into onRewardsLoaded, which hands the merged list to updateRewardList on the UI thread. The
 * fields pendingRewards, selectedReward and progressDialog are shared by these callbacks. Claiming
 * a card opens a redeem screen whose callbacks refresh history and shift the count preferences,
 * and redeem links open in an embedded web view.
 */
package com.evvivan.smartfleet.ui.fragments.reward.driver;

import org.joda.time.DateTime;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.AppDialog;
import app.AppServices;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.rewards.RewardHistoryCommTask;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.ui.widget.CardStackLayout;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.RewardMerchant;

import java.util.ArrayList;

import database.DataQueryListener;
import database.DatabaseManager;

/**
 * Registers itself as the listener for database queries, card actions and the redeem screen, so
 * all three report back into this one instance and its shared fields.
 */
public class RewardsFragment extends FleetBaseFragment implements DataQueryListener<RewardRecord>, RewardCardAdapter.ActionListener, RewardRedeemFragment.RedeemListener {
    /**
     * Cards currently shown: the redeemed query result with the other records appended; it is set
     * to null after a query error.
     */
    private ArrayList<RewardRecord> pendingRewards;
    /**
     * Holds both the blocking progress dialog and the error dialog, so every dismiss path closes
     * whichever is showing.
     */
    private AppDialog progressDialog;
    private EmptyDataLayout emptyView;
    /**
     * Set when the view is created and cleared at the end of onResume, so the count-checked local
     * load runs only on the first resume after creation.
     */
    private boolean rewardsLoadPending = false;
    /**
     * Card whose claim was started; the next list update removes it from the deck and clears this
     * field, and tapping the card stack also clears it.
     */
    private RewardRecord selectedReward;
    private CardStackLayout cardStack;
    private RewardCardAdapter rewardAdapter;
    private View webContainer;
    private WebView webView;
    private ProgressBar webProgressBar;

    private WebChromeClient createWebChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                FileLogger.error("", "");
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // WebView reports progress from 0 to 100, which matches a progress bar's default
                // maximum.
                webProgressBar.setProgress(newProgress);
            }
        };
    }

    private WebViewClient createWebViewClient() {
        // Each override except onPageFinished delegates straight to the default WebViewClient
        // behaviour.
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                FileLogger.error("", "");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }


        };
    }
    public static boolean isSpecialProvider(RewardMerchant brand) {
        // Exactly three merchants qualify; any other value, null included, gives false.
        return brand == RewardMerchant.HABT || brand == RewardMerchant.NTPF || brand == RewardMerchant.WRLD;
    }

    // Doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: a'b becomes a''b; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Chooses between a remote refresh, which shows a blocking dialog, and a silent local query.
     * Either path ends in onRewardsLoaded or onRewardsError.
     */
    private void loadRewards(boolean forceRemote) {
        emptyView.setVisibility(View.GONE);

        // A null filter counts every reward row, whatever its user.
        int processedRewards = DatabaseManager.getInstance().count(RewardRecord.class, null);

        if (forceRemote || processedRewards == 0) {
            showProgressDialog(BaseApplication.getInstance().getString(R.string.rewards_refresh_msg));

            // Refresh everything
            fetchRewardHistory(true);
        } else {
            // This local count of redeemed rows shadows the pendingRewards field of the same name.
            int pendingRewards = DatabaseManager.getInstance().count(RewardRecord.class, "STATUS='Redeemed'");
            int availableRewardsHint = AppPreferences.getInstance().getInt("REWARDS_COUNT_LATEST", 0);
            int processedRewardsHint = AppPreferences.getInstance().getInt("REWARDS_COUNT_PROCESSED", 0);

            // Example: 10 rows with 4 redeemed, latest hint 6 and processed hint 4 gives 10-4=6
            // and 4=4, so local data is used; a latest hint of 7 forces a remote refresh.
            if (processedRewards - pendingRewards != availableRewardsHint || pendingRewards != processedRewardsHint) {
                // Mismatch between loaded and reported counts, need to refresh rewards list
                // from server
                showProgressDialog(BaseApplication.getInstance().getString(R.string.rewards_refresh_msg));
                fetchRewardHistory(true);
            } else {
                // Counts match, load local data in background
                DatabaseManager.getInstance().queryAsync(
                        RewardRecord.class,
                        "USER_NAME='" + escapeSql(UserManager.getUserName(null)) + "' AND STATUS='Redeemed'"
                        , "REDEEM_DATE DESC", this);
            }
        }
    }

    /**
     * Requests the last 365 days of history for the current user. Result code 1 re-queries the
     * database and 0 reports failure. forceRemote picks how a failure shows: the full empty view,
     * or only a toast that keeps the existing cards.
     */
    private void fetchRewardHistory(final boolean forceRemote) {
        // Captured once so the follow-up query filters on the same user name the request used.
        final String user = UserManager.getUserName(null);

        RewardHistoryCommTask commTask = new RewardHistoryCommTask(user,
                DateTime.now().minusDays(365), null, new CommunicationHandler() {
            @Override
            public void handleMessage(Message message) {
                // Once the fragment is detached or being removed, only the dialog is closed and
                // the views are left alone.
                if (isDetached() || isRemoving()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    return;
                }

                switch (message.what) {
                    case 1:
                        // The progress dialog stays up here; onRewardsLoaded or onRewardsError
                        // dismisses it when the query ends.
                        DatabaseManager.getInstance().queryAsync(RewardRecord.class, "USER_NAME='" + escapeSql(user) + "' AND STATUS='Redeemed'"
                                , "REDEEM_DATE DESC", RewardsFragment.this);
                        break;

                    case 0:
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Fills the empty view's error text from the failure message; it is made
                        // visible only for a forced refresh.
                        emptyView.showErrorFromMessage(message);

                        if (forceRemote) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            // A toast appears only when the failure produced a non-empty message.
                            if (!AppUtils.isNullOrEmpty(emptyView.getErrorMsg())) {
                                AppServices.getInstance().showToast(emptyView.getErrorMsg());
                            }
                        }
                        break;

                    default:
                        // Codes other than 0 and 1 go to the base handler.
                        super.handleMessage(message);
                }
            }
        });
        CommunicationService.getInstance().enqueue(commTask);
    }

    private void showProgressDialog(String message) {
        // Any dialog still showing is dismissed first, because the field can reference only one;
        // the new one is non-cancelable so the user waits for the result.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        AppDialog.Builder builder = new AppDialog.Builder(AppServices.getInstance().getActivity(), true);
        builder.setCancelable(false);
        progressDialog = builder.showProgress(message);
    }

    @Override
    public void onRewardsLoaded(ArrayList list) {
        // The incoming list holds redeemed records, newest redeem date first; records of other
        // statuses are then fetched synchronously by newest sent date and appended after them.
        pendingRewards = list;
        String user = UserManager.getUserName(null);

        // Append the rewards of this user that are not redeemed yet
        ArrayList<RewardRecord> redeemedNProcessedRewards = DatabaseManager.getInstance().query(RewardRecord.class,
                "USER_NAME='" + escapeSql(user) + "' AND STATUS!='Redeemed' OR STATUS=null", "SENT_DATE DESC");

        pendingRewards.addAll(redeemedNProcessedRewards);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Posted through runOnUiThread because updateRewardList changes views.
        AppServices.getInstance().runOnUiThread(this::updateRewardList);
    }

    private void updateRewardList() {
        // A null or empty list shows the empty message and hides the card stack.
        if (pendingRewards == null || pendingRewards.isEmpty()) {
            emptyView.setMessage(R.string.rewards_empty_pending_msg);
            emptyView.setVisibility(View.VISIBLE);
            cardStack.setVisibility(View.GONE);
        } else {
            // Reload all cards
            rewardAdapter.setCards(pendingRewards);
            emptyView.setVisibility(View.GONE);
            cardStack.setVisibility(View.VISIBLE);

            // After a claim, the deck is disabled and the claimed card removed so it is not
            // offered again; clearing the field lets the next update re-enable the deck.
            if (selectedReward != null) {
                // User has some operation on a specific reward, remove it from list
                rewardAdapter.setDeckEnabled(false);
                rewardAdapter.removeCard(selectedReward);
                selectedReward = null;
            } else {
                // No operation on a reward, reenable the deck
                rewardAdapter.reenableDeck();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedReward = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rewards, container, false);

        cardStack = rootView.findViewById(R.id.rewards_cardStack);
        // Tapping the stack drops the pending selection, so a later update re-enables the deck
        // instead of removing a card.
        cardStack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedReward = null;
            }
        });
        emptyView = rootView.findViewById(R.id.rewards_no_data_view);
        emptyView.setup(R.drawable.rewards_ic_no_rewards, R.string.rewards_empty_pending_msg);
        webContainer = rootView.findViewById(R.id.rewards_web_container);
        webProgressBar = rootView.findViewById(R.id.rewards_web_view_progress);
        webView = rootView.findViewById(R.id.rewards_web_view);

        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());

        WebSettings webSettings = webView.getSettings();

        // History and cache are wiped on each view creation so earlier web content is not reused.
        webView.clearHistory();
        webView.clearCache(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        rewardAdapter = new RewardCardAdapter(getActivity(), cardStack);
        rewardAdapter.setActionListener(this);
        cardStack.setAdapter(rewardAdapter);

        StringUtils2.updateBadge(getActivity(), 0);

        // Tells onResume to run the first load once the view is shown.
        rewardsLoadPending = true;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes any dialog still open so it does not outlive the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int availableRewardsHint = AppPreferences.getInstance().getInt("REWARDS_COUNT_LATEST", 0);
        int pendingRewardsHint = AppPreferences.getInstance().getInt("REWARDS_COUNT_PROCESSED", 0);
        int availableRewards = DatabaseManager.getInstance().count(RewardRecord.class, null);
        // Compares the sum of both count hints with all stored rows. Example: hints 6 and 4 with
        // 10 rows match; 9 rows force a remote reload through initViews.
        if ((availableRewardsHint + pendingRewardsHint) != availableRewards) {
            initViews();
        } else if (rewardsLoadPending) {
            // First display after the view was created: check the counts
            // and load the rewards from the database if they match.
            loadRewards(false);
        }
        // Cleared in both branches, so later resumes with matching counts keep the cards already
        // shown.
        rewardsLoadPending = false;
    }

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getInstance().getString(R.string.rewards_title);
    }

    @Override
    public void initViews() {
        // Always forces a remote refresh, unlike the count-checked load in onResume.
        loadRewards(true);
    }

    @Override
    public String getFragmentName() {
        return "RewardsFragment";
    }

    @Override
    public void onRewardsError(Exception exception) {
        pendingRewards = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The error dialog appears only while resumed; it is stored in progressDialog so later
        // dismiss paths close it too.
        if (!isResumed()) {
            return;
        }

        AppDialog.Builder builder = new AppDialog.Builder(AppServices.getInstance().getActivity());
        builder.setCancelable(true);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.unexpected_error_msg);
        builder.setPositiveButton(R.string.ok, null);
        progressDialog = builder.show();
    }

    @Override
    public String getScreenName() {
        return "Rewards";
    }

    @Override
    public void onRefreshComplete() {

    }

    @Override
    public void onRedeemLinkClick(String link) {
        // Without a network the link is not loaded and the web container stays hidden.
        if (!NetworkUtils.isConnected()) {
            AppServices.getInstance().showMessage(R.string.no_network_msg, AppServices.MESSAGE_DEFAULT);
            return;
        }

        // A visible web container also makes isFullScreen return true.
        webContainer.setVisibility(View.VISIBLE);
        webView.loadUrl(link);
    }


    @Override
    public void onClaimClick(RewardRecord card) {
        // Remembered so the list update after redeeming removes this card.
        selectedReward = card;

        RewardRedeemFragment fragment = new RewardRedeemFragment();
        fragment.setDriver(card);
        fragment.setRedeemListener(this);
        AppServices.getInstance().showFragment(fragment);
    }

    @Override
    public void onRedeemed(String note) {
        // A non-forced refresh, so a failure shows a toast and keeps the current cards.
        fetchRewardHistory(false);
    }

    @Override
    public void onRedeemFinished() {
        // Moves one reward from the latest count to the processed count, keeping their sum in step
        // with the row check in onResume. Example: latest 6 and processed 4 become 5 and 5; latest
        // is never taken below zero.
        int pendingRewards = AppPreferences.getInstance().getInt("REWARDS_COUNT_PROCESSED", 0);
        AppPreferences.getInstance().putInt("REWARDS_COUNT_PROCESSED", pendingRewards + 1);
        int unprocessedRewards = AppPreferences.getInstance().getInt("REWARDS_COUNT_LATEST", 0);
        if (unprocessedRewards > 0) {
            AppPreferences.getInstance().putInt("REWARDS_COUNT_LATEST", unprocessedRewards - 1);
        }

        AppPreferences.getInstance().putBoolean("APP_RATE_CAN_SHOW_REWARD_PROMPT", true);
    }

    @Override
    public boolean isFullScreen() {
        // Full screen while a card is selected in a non-empty deck (position -1 means none) or
        // while the web container is visible.
        return (rewardAdapter != null && rewardAdapter.getCardCount() > 0 && rewardAdapter.getSelectedPosition() != -1) || webContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onReturnedToForeground() {
        // A visible web view is hidden and wiped, and the javascript URL blanks its current
        // document; otherwise only the card selection is cleared.
        if (webContainer.getVisibility() == View.VISIBLE) {
            webContainer.setVisibility(View.GONE);
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadUrl("javascript:document.open();document.close();");
        } else {
            rewardAdapter.clearSelection();
        }
    }
}
