/*
 * Entry screen of the hall of fame, which loads all users once and then shows them on two pages,
 * managers at index 0 and drivers at index 1. onResume, or onConnectivityChanged when the network
 * returns, starts the fetch through HofVolleyTasks while a shimmer and a Lottie animation play.
 * The network callbacks only record state in hofUsers, callInProgress and hasError, and onResponse
 * picks the starting tab. The screen changes at onAnimationEnd, which replays the animation while
 * the request is still running and otherwise calls showHofContent to build the pager or an error
 * or no-data view. Navigation is locked from onCreate until onDestroyView.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.AppNavigator;
import app.BaseApplication;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.VolleyError;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.volleyTasks.HofVolleyTasks;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.TextViewWithCustomFont;
import com.evvivan.smartfleet.ui.widget.ViewPagerHelper;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.auth.UserManager;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

public class HofEntryFragment extends FleetBaseFragment
        implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener, ConnectivityReceiver.ConnectivityListener, VolleyCallback, Animator.AnimatorListener {

    private LinearLayout contentView;
    /**
     * True from the start of a fetch until onResponse or onError; blocks a second fetch and keeps
     * the animation looping.
     */
    private boolean callInProgress = false;
    /**
     * Null means no response yet and triggers a fetch; an empty list after a response shows the
     * no-data view rather than fetching again.
     */
    private ArrayList hofUsers;
    /**
     * Covers the whole page and is used for the no-network message.
     */
    private EmptyDataLayout pageEmptyView;
    /**
     * Sits inside contentView and shows the error and no-data states.
     */
    private EmptyDataLayout contentEmptyView;
    private LinearLayout mainPage;
    private RelativeLayout containerLayout;
    private ViewPager2 pager;
    /**
     * Pager index, 0 for managers and 1 for drivers; set by onResponse, tab taps and swipes, and
     * read in onCreateView to highlight a tab when the view is rebuilt.
     */
    private int currentTab = 0;
    private ShimmerFrameLayout shimmerLayout;
    private LottieAnimationView animationView;
    private TextViewWithCustomFont managersTab;
    private TextViewWithCustomFont driversTab;

    /**
     * Lets onResume show content at once when the animation has already finished a run.
     */
    private boolean animationEnded = false;
    private LinearLayout userTabHolder;
    /**
     * Set only by onError and cleared when a fetch starts or succeeds; it ends the animation loop
     * and selects the error view.
     */
    private boolean hasError = false;
    /**
     * Read from AppSettings in onCreate; passed to HofPagerAdapter and also decides whether both
     * tab labels are visible.
     */
    private boolean showDrivers = false;

    public HofEntryFragment() {
    }

    /**
     * Runs only while the fragment is resumed; if a callback arrives while it is paused, onResume
     * calls this again through animationEnded. It checks for an error first, then for missing
     * data, then shows the pager.
     */
    private void showHofContent() {
        if (!isResumed() || isDetached()) {
            return;
        }
        if (hasError) {
            contentView.setVisibility(View.VISIBLE);
            mainPage.setVisibility(View.GONE);
            contentEmptyView.setVisibility(View.VISIBLE);
            contentEmptyView.setErrorImage(R.drawable.nodata_ic_err);
            contentEmptyView.setMessage(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
            return;
        }
        if (hofUsers == null || hofUsers.isEmpty()) {
            // show no data view
            contentView.setVisibility(View.VISIBLE);
            mainPage.setVisibility(View.GONE);
            contentEmptyView.setMessage(BaseApplication.getAppContext().getString(R.string.hof_no_data));
            contentEmptyView.setErrorImage(R.drawable.ic_no_chat_contact);
            contentEmptyView.setVisibility(View.VISIBLE);
            return;
        }

        hasError = false;
        callInProgress = false;
        userTabHolder.setVisibility(View.VISIBLE);
        FileLogger.debug("HofEntryFragment", "getAdapter is :" + pager.getAdapter());
        // The adapter is built once, from the hofUsers and showDrivers present at that time; later
        // calls reuse it.
        if (pager.getAdapter() == null) {
            HofPagerAdapter hofPagerAdapter = new HofPagerAdapter(this, hofUsers, showDrivers);
            pager.setAdapter(hofPagerAdapter);
        }

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Update the selected tab based on the new position
                if (position == 0) {
                    selectTab(managersTab, driversTab);
                } else {
                    selectTab(driversTab, managersTab);
                }
                currentTab = position;
            }
        });
        FileLogger.debug("HofEntryFragment", "setCurrentItem :" + currentTab);
        // Moves to the tab chosen in onResponse; for example, a list with no admin-type users
        // lands on page 1.
        ViewPagerHelper.setCurrentItem(pager, currentTab, ViewPagerHelper.DEFAULT_DURATION);
        pager.setVisibility(View.VISIBLE);
        showMainPage();
        stopLoadingAnimation();
    }

    private void showMainPage() {
        pageEmptyView.setVisibility(View.GONE);
        contentEmptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        mainPage.setVisibility(View.VISIBLE);
    }

    /**
     * The selected tab gets white text on the accent color, and the other tab gets accent text on
     * a transparent background.
     */
    private void selectTab(TextViewWithCustomFont selectedTab, TextViewWithCustomFont deselectedTab) {
        selectedTab.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), android.R.color.white));
        selectedTab.setBackgroundColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
        deselectedTab.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
        deselectedTab.setBackgroundColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.zxing_transparent));
    }

    /**
     * Requires hofUsers to be non-null; returns true at the first user whose type id equals
     * WEB_ADMIN or ADMIN, and false for an empty list.
     */
    private boolean isManagerPresent() {
        for (HofUser user : (ArrayList<HofUser>) hofUsers) {
            if (UserType.WEB_ADMIN.getId() == user.getUserTypeId()
                    || UserType.ADMIN.getId() == user.getUserTypeId()) {
                return true;
            }
        }
        return false;
    }

    private void startLoadingAnimation() {
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();
        // 0.8 plays the animation at 80% of normal speed, so each run lasts longer.
        animationView.setSpeed(0.8f);
        // A run in progress is cancelled so playAnimation starts a fresh run.
        if (animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        animationView.playAnimation();
    }

    private void stopLoadingAnimation() {
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
        if (animationView.isAnimating()) {
            // The animation is paused rather than cancelled.
            animationView.pauseAnimation();
        }
    }

    @Override
    public void initViews() {
    }

    @Override
    protected String getScreenTitle() {
        return "";
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public String getAnalyticsScreenName() {
        return "HofEntryFragment";
    }

    @Override
    public String getAnalyticsCategory() {
        return "HallOfFame";
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (!isResumed() || isDetached()) {
            return;
        }
        // A lost network only matters before any data has loaded; the loading animation restarts
        // even when a call is already running, but no second request is sent.
        if (isConnected && hofUsers == null) {
            showMainPage();
            startLoadingAnimation();
            if (!callInProgress) {
                callInProgress = true;
                hasError = false;
                HofVolleyTasks hofVolleyTasks = new HofVolleyTasks();
                hofVolleyTasks.fetchUsers(UserManager.getUserToken(null), this);
            }
        }
    }

    @Override
    public void onError(VolleyError error) {
        // Only flags the failure; the screen changes at the next onAnimationEnd.
        FileLogger.debug("HofEntryFragment", "onError :" + error.getMessage());
        callInProgress = false;
        hasError = true;
    }

    @Override
    public void onResponse(Object response) {
        FileLogger.debug("HofEntryFragment", "onResponse :");
        callInProgress = false;
        hasError = false;
        // The response is cast straight to a list of HofUser.
        hofUsers = (ArrayList<HofUser>) response;

        FileLogger.debug("HofEntryFragment", "isManagerPresent :" + isManagerPresent());
        // Starts on managers when at least one admin-type user exists; otherwise currentTab
        // becomes 1 so the drivers page opens first.
        if (isManagerPresent()) {
            currentTab = 0;
        } else {
            // no manager in current user set go to driver page.
            currentTab = 1;
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        animationEnded = true;
        FileLogger.debug("HofEntryFragment", "onAnimationEnd :isCallInProgress :" + callInProgress + " ,hofUsersList :" + hofUsers + " , isError :" + hasError);
        // While a request is running or no data exists, and there is no error, the animation
        // replays and ends again later. Once data arrives, or the request has failed, execution
        // falls through to showHofContent, which then shows the pager or the error view.
        if (callInProgress || hofUsers == null) {
            if (!hasError) {
                animationView.playAnimation();
                return;
            }
        }
        showHofContent();
    }

    @Override
    public void onAnimationStart(Animator animator) {
        animationEnded = false;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Fades the container in with the animation's progress; a fraction of 0.5 gives alpha 0.5.
        containerLayout.setAlpha(valueAnimator.getAnimatedFraction());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.hof_drivers) {
            // Tab taps are ignored while the pager is in a fake drag.
            if (pager.isFakeDragging()) {
                return;
            }
            selectTab(driversTab, managersTab);
            currentTab = 1;
            ViewPagerHelper.setCurrentItem(pager, currentTab, ViewPagerHelper.DEFAULT_DURATION);

        } else if (v.getId() == R.id.hof_managers) {
            if (pager.isFakeDragging()) {
                return;
            }
            selectTab(managersTab, driversTab);
            currentTab = 0;
            ViewPagerHelper.setCurrentItem(pager, currentTab, ViewPagerHelper.DEFAULT_DURATION);
        } else if (v.getId() == R.id.hof_back_button) {
            AppNavigator.getInstance().goBack();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unlockNavigation in onDestroyView.
        AppNavigator.getInstance().lockNavigation();
        // Defaults to false when the setting is absent.
        showDrivers = AppSettings.getInstance().getBoolean("HOF_SHOW_DRIVERS", false);
        FileLogger.debug("HofEntryFragment", "showDrivers :" + showDrivers);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hof_entry_page, container, false);
        pageEmptyView = view.findViewById(R.id.hof_entry_page_empty_view);
        pageEmptyView.setup(R.drawable.nodata_ic_err,
                            BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
        contentEmptyView = view.findViewById(R.id.hof_empty_view_content);
        contentEmptyView.setup(R.drawable.nodata_ic_err,
                               BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
        contentView = view.findViewById(R.id.hof_content_view);
        mainPage = view.findViewById(R.id.hof_main_page);
        containerLayout = view.findViewById(R.id.hof_container);

        view.findViewById(R.id.hof_back_button).setOnClickListener(this);
        shimmerLayout = view.findViewById(R.id.shimmer_layout);
        animationView = view.findViewById(R.id.animation_view);
        animationView.setAnimation(R.raw.hof_lottie_anim);
        animationView.addAnimatorListener(this);
        animationView.addAnimatorUpdateListener(this);

        userTabHolder = view.findViewById(R.id.user_tab_holder);
        userTabHolder.setVisibility(View.GONE);
        managersTab = view.findViewById(R.id.hof_managers);
        driversTab = view.findViewById(R.id.hof_drivers);
        driversTab.setOnClickListener(this);
        managersTab.setOnClickListener(this);
        // currentTab may already be set from an earlier view of this fragment, so the highlight
        // follows it.
        if (currentTab == 0) {
            selectTab(managersTab, driversTab);
        } else {
            selectTab(driversTab, managersTab);
        }
        pager = view.findViewById(R.id.hof_pager);
        if (!showDrivers) {
            managersTab.setVisibility(View.GONE);
            driversTab.setVisibility(View.GONE);
        }else{
            managersTab.setVisibility(View.VISIBLE);
            driversTab.setVisibility(View.VISIBLE);
        }
        // Paired with removeListener in onDestroyView, so each view registers once.
        ConnectivityReceiver.getInstance().addListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        AppNavigator.getInstance().unlockNavigation();
        AppNavigator.getInstance().clearPendingNavigation();
        ConnectivityReceiver.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppNavigator.getInstance().getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_primary_dark));
        FileLogger.debug("HofEntryFragment", "onResume");

        // Without data, there are four outcomes: a running request keeps the loading state; an
        // available network starts a fetch; no network after an error shows the error view; no
        // network otherwise shows the full-page no-network message. With data, content appears
        // only if the animation has already ended; otherwise onAnimationEnd will show it.
        if (hofUsers == null) {
            if (callInProgress) {
                showMainPage();
                startLoadingAnimation();
            } else {
                if (NetworkUtils.isNetworkAvailable()) {
                    showMainPage();
                    startLoadingAnimation();
                    hasError = false;
                    HofVolleyTasks hofVolleyTasks = new HofVolleyTasks();
                    hofVolleyTasks.fetchUsers(UserManager.getUserToken(null), this);
                    // The flag is raised right after the request is issued and cleared by either
                    // callback.
                    callInProgress = true;
                } else if (hasError) {
                    contentView.setVisibility(View.VISIBLE);
                    mainPage.setVisibility(View.GONE);
                    contentEmptyView.setVisibility(View.VISIBLE);
                    contentEmptyView.setErrorImage(R.drawable.nodata_ic_err);
                    contentEmptyView.setMessage(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
                } else {
                    pageEmptyView.setVisibility(View.VISIBLE);
                    pageEmptyView.setMessage(R.string.no_network_msg);
                    contentView.setVisibility(View.GONE);
                }
            }
        } else {
            FileLogger.debug("HofEntryFragment", "on resume isAnimationEnded:" + animationEnded);
            if (animationEnded) {
                showHofContent();
            }
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

}
