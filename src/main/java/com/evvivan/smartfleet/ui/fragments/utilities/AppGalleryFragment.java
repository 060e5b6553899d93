/*
 * Hosts a web-based app gallery inside a ViewFlipper: an intro view is shown first, and tapping it
 * flips to a WebView that loads a gallery page from the fleet web URL, with the current user's id
 * and name as query parameters. loadPage is the single entry for loading. It is called from
 * onResume, from regained connectivity and from the refresh button, and it decides from a settings
 * flag, network availability and loadState whether to load. The WebViewClient callbacks move
 * loadState through LOADING, LOADED and ERROR and switch between the empty/loading view and the
 * WebView. Play Store detail links open as market intents, and JavaScript alerts become a share
 * chooser, gated by shareEnabled until the chooser result returns.
 */
package com.evvivan.smartfleet.ui.fragments.utilities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AppGalleryFragment extends FleetBaseFragment implements ConnectivityReceiver.ConnectivityListener {
    private enum LoadState {
        UNKNOWN, LOADING, LOADED, ERROR
    }

    /**
     * Starts as UNKNOWN and returns to UNKNOWN in onDestroyView. loadPage skips a non-forced load
     * only while this is LOADING or LOADED.
     */
    private LoadState loadState = LoadState.UNKNOWN;
    private WebView webView;
    /**
     * Lives on the fragment instance, not the view, so once the intro is dismissed a recreated
     * view goes straight to the gallery.
     */
    private boolean showIntro = false;
    private EmptyDataLayout emptyView;
    /**
     * Cleared at the start of each loadPage and set by the error callbacks; onPageFinished checks
     * it so a failed load does not reveal the WebView.
     */
    private boolean loadFailed = false;
    private FloatingActionButton refreshButton;
    /**
     * Allows one chooser at a time; cleared when the chooser is started and restored in
     * onActivityResult.
     */
    private boolean shareEnabled = true;

    @Override
    protected String getScreenTitle() {
        return BaseApplication.getAppContext().getString(R.string.app_gallery_title);
    }

    @Override

    public String getLogTag() {
        return "AppGalleryFragment";
    }

    @Override
    public void onConnectivityChanged(boolean connectedToNetwork) {
        if (connectedToNetwork) {
            loadPage(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the share chooser started from onJsAlert
        if (requestCode == 3006) {
            // Any result code re-arms sharing, so dismissing the chooser without sharing also
            // re-enables it.
            shareEnabled = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show intro by default
        showIntro = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the intro, description, empty view, refresh
        // button and WebView are all looked up by id inside this flipper.
        final ViewFlipper flipper = (ViewFlipper) inflater.inflate(R.layout.fragment_app_gallery, container, false);

        flipper.setInAnimation(getActivity(), R.anim.slide_in_right);
        flipper.setOutAnimation(getActivity(), R.anim.slide_out_left);
        View viewIntro = flipper.findViewById(R.id.app_gallery_explore_apps);
        viewIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared here so onResume and later onCreateView calls keep the refresh button
                // visible and skip the intro.
                showIntro = false;
                flipper.showNext();
                refreshButton.show();

            }
        });
        TextView tvDesc = (TextView) flipper.findViewById(R.id.app_gallery_desc);
        // Lets the description scroll within the TextView's own bounds.
        tvDesc.setMovementMethod(new ScrollingMovementMethod());

        emptyView = (EmptyDataLayout) flipper.findViewById(R.id.app_gallery_no_data_view);
        emptyView.setup(R.drawable.nodata_ic_err, R.string.app_gallery_error_msg);

        refreshButton = (FloatingActionButton) flipper.findViewById(R.id.app_gallery_refresh);

        webView = (WebView) flipper.findViewById(R.id.app_gallery_web_view);
        // Needed for the gallery page's scripts and for its alert() calls to reach onJsAlert
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                FileLogger.debug("AppGalleryFragment", "onPageStarted view");
                // Loading keeps the empty view in front; loadFailed is not touched here, only in
                // loadPage.
                emptyView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadState = LoadState.LOADING;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                FileLogger.debug("AppGalleryFragment", "onPageFinished");
                // Skips the view updates once the fragment is detached from its activity.
                if (!AppGalleryFragment.this.isDetached()) {

                    if (!loadFailed) {
                        emptyView.resetEmptyState();
                        emptyView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        loadState = LoadState.LOADED;
                    }
                }
            }

            // Legacy form with no request object, so it cannot tell main-frame errors from
            // sub-resource ones and treats every error as a failed load.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                FileLogger.debug("AppGalleryFragment", "onReceivedError first");
                loadFailed = true;
                emptyView.resetEmptyState();
                emptyView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadState = LoadState.ERROR;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                FileLogger.debug("AppGalleryFragment", "onReceivedHttpError");
                // Errors from sub-resources such as images or scripts are ignored, so one missing
                // asset does not hide an otherwise working page.
                if (!request.isForMainFrame()) {
                    return;
                }
                loadFailed = true;
                emptyView.resetEmptyState();
                emptyView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadState = LoadState.ERROR;

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                FileLogger.debug("AppGalleryFragment", "shouldOverrideUrlLoading first");
                String someString = request.getUrl().toString();
                if (someString.contains("play.google.com") && someString.contains("details?id=")) {
                    String appId = someString.substring(someString.indexOf("details?id="));
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse("market://" + appId));
                        startActivity(myIntent);
                    } catch (Exception e) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(someString));
                        startActivity(myIntent);
                    }
                    return true;
                } else {
                    // Every other URL gets the default handling, which lets the WebView load it in
                    // place.
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                FileLogger.debug("AppGalleryFragment", "onReceivedError second");
                if (!request.isForMainFrame()) {
                    return;
                }
                loadFailed = true;
                emptyView.resetEmptyState();
                emptyView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadState = LoadState.ERROR;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String someString) {
                FileLogger.debug("AppGalleryFragment", "shouldOverrideUrlLoading second");
                if (someString.contains("play.google.com") && someString.contains("details?id=")) {
                    String appId = someString.substring(someString.indexOf("details?id="));
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse("market://" + appId));
                        startActivity(myIntent);
                    } catch (Exception e) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                        myIntent.setData(Uri.parse(someString));
                        startActivity(myIntent);
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, someString);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Fleetwise App Gallery");
                    sendIntent.putExtra("sms_body", message);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                    if (shareEnabled) {
                        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.share_title)), 3006);
                        // Always flips to false here, since this runs only when shareEnabled was
                        // true; request code 3006 routes the result back to onActivityResult.
                        shareEnabled = !shareEnabled;
                    }
                } catch (Exception e) {
                    FileLogger.error("AppGalleryFragment", "Error in showing share for app gallery.", e);
                }
                // Cancelling completes the JavaScript alert so page script can continue, and
                // returning true suppresses the WebView's own alert dialog.
                result.cancel();
                return true;
            }
        });

        // On a recreated view after the intro was dismissed, flip straight to the gallery and show
        // refresh.
        if (!showIntro) {
            flipper.showNext();
            refreshButton.show();
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage(true);
            }
        });
        return flipper;
    }

    @Override
    public String getScreenName() {
        return "AppGallery";
    }

    @Override
    public void initViews() {
        // do nothing

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newly created view has an empty WebView, so resetting to UNKNOWN makes the next
        // loadPage load it rather than skip it as already loaded.
        loadState = LoadState.UNKNOWN;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Non-forced, so returning to the screen reuses a page that is loading or loaded.
        loadPage(false);

        // onResume may run while the intro is still showing, so the button is hidden until the
        // user taps through.
        if (showIntro) {
            refreshButton.hide();
        } else {
            refreshButton.show();
        }

    }

    private void loadPage(boolean force) {
        // With the flag off or absent, the missing-package message is shown and no network or
        // state checks are made.
        if (!AppSettings.getInstance().getBoolean("APP_GALLERY", false)) {
            webView.setVisibility(View.GONE);
            emptyView.setMessage(R.string.app_gallery_missing_package);
            emptyView.setVisibility(View.VISIBLE);
            FileLogger.debug(getLogTag(), "Package is removed. No need to load page, show error.");
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {

            // Offline, a LOADED page stays visible; otherwise the no-network message is shown.
            // loadState is unchanged either way, so a later reconnect can still load.
            if (loadState != LoadState.LOADED) {
                webView.setVisibility(View.GONE);
                emptyView.setMessage(R.string.no_network_msg);
                emptyView.setVisibility(View.VISIBLE);
                FileLogger.debug(getLogTag(), "No data connectivity. Ignore page load.");
            }
            return;
        }

        // Proceeds when the state is UNKNOWN or ERROR, or when forced by the refresh button; a
        // LOADING or LOADED page is otherwise left alone.
        if (loadState != LoadState.UNKNOWN && loadState != LoadState.ERROR && !force) {
            FileLogger.debug(getLogTag(), "Page is already loaded. Ignore.");
            return;
        }
        loadFailed = false;
        webView.setVisibility(View.GONE);
        emptyView.showLoading(R.string.app_gallery_loading);
        emptyView.setVisibility(View.VISIBLE);
        StringBuilder urlParameter = new StringBuilder();
        urlParameter.append("/mobile/app_gallery/index.html?");
        String userParam = "userId=" + UserManager.getCurrentUser().userId;
        // Only the user name is URI-encoded. For example, userId 42 and name "driver one" give
        // "/mobile/app_gallery/index.html?userId=42&j_username=driver%20one", which is appended to
        // the fleet web base URL.
        String userName = "&j_username=" + Uri.encode(UserManager.getCurrentUser().userName);
        urlParameter.append(userParam).append(userName);

        String appGalleryUrl = CommunicationService.getInstance().getFleetWebUrl() + urlParameter;
        webView.loadUrl(appGalleryUrl);
        FileLogger.debug(getLogTag(), "Page loading started.");
    }
}
