/*
 * Lets the user confirm, start and watch a live camera stream for the vehicle passed in the
 * fragment arguments. Continuing calls createStreamRequest, and a successful reply goes to
 * loadStream, which either shows the stream URL inside an iframe in the WebView or, if the URL is
 * empty, shows the wake-up panel. Each wake-up tap increments wakeupAttempts and calls
 * requestWakeup. An "online" reply starts a new stream request, and after three attempts only a
 * failure message is left. Every WebView callback reveals the web container one second later. When
 * the fragment stops, it schedules navigation away from this screen.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.livestream;

import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import android.widget.TextView;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.safetycam.SafetyCamLandingFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CloudRequestVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CityAutoCompleteAdapter;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;

import k7.VehicleIcons;

import n4.NetworkUtils;
import n4.RequestManager;
import n4.ResponseHandler;

import n5.StreamRequest;
import n5.WakeupRequest;

import r4.AppContext;
import r4.Navigator;

public class LiveStreamFragment extends FleetBaseFragment implements View.OnClickListener {
    private View wakeupContainer;
    private View confirmationView;
    private TextView vehicleNameText;
    private TextView driverNameText;
    private TextView wakeupTitleText;
    private TextView wakeupHintText;
    private TextView wakeupNowButton;
    private TextView wakeupCancelButton;
    private TextView retryFailText;
    private View wakeupDisclaimer;
    private StreamRequest streamRequest;
    private WakeupRequest wakeupRequest;
    private StreamRequest.StreamResult streamResult;
    private EmptyDataLayout emptyDataLayout;
    private View webViewContainer;
    private View streamInfoView;
    private WebView webView;
    /**
     * Set once in onCreate from the arguments; it is the vehicle sent with both requests and the
     * source of the names on the wake-up panel.
     */
    private CityAutoCompleteAdapter.City vehicle;
    /**
     * Incremented before each wake-up request and compared with 3 in the reply handler, so the
     * third failed or offline reply ends retrying.
     */
    private int wakeupAttempts = 0;

    @Override
    public boolean canGoBack() {
        return true;
    }

    @Override
    protected String getTitle() {
        return AppContext.getContext().getString(R.string.sc_ls_title);
    }

    @Override
    public void onBackPressed() {
        // Returns to the cloud vehicle request screen; goBack is the fallback when popToFragment
        // reports it did not pop.
        if (!Navigator.getInstance().popToFragment(CloudRequestVehicleFragment.class.getName())) {
            Navigator.getInstance().goBack();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public String getFragmentName() {
        return LiveStreamFragment.class.getSimpleName();
    }

    @Override
    public String getAnalyticsName() {
        return "SafetyCam";
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.live_request_continue) {
            // The confirmation is hidden and the progress layout is shown before the request, so
            // createStreamRequest can write its loading or no-network text into a visible layout.
            confirmationView.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            createStreamRequest();
        } else if (v.getId() == R.id.live_request_cancel) {
            // Cancelling at confirmation returns further, to the SafetyCam landing screen, rather
            // than to the vehicle request screen.
            if (!Navigator.getInstance().popToFragment(SafetyCamLandingFragment.class.getName())) {
                Navigator.getInstance().goBack();
            }
        } else if (v.getId() == R.id.live_stream_info_close) {
            streamInfoView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.live_stream_wakeup_now) {
            // Counted on tap, before the reply. For example, an offline reply on taps 1 and 2
            // shows the retry text, but on tap 3 the count is 3, so the Retry button is removed.
            wakeupAttempts++;
            wakeupContainer.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            requestWakeup();
        } else if (v.getId() == R.id.live_stream_wakeup_cancel) {
            if (!Navigator.getInstance().popToFragment(CloudRequestVehicleFragment.class.getName())) {
                Navigator.getInstance().goBack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments holding a serialized City under this key; the cast assumes that type.
        vehicle = (CityAutoCompleteAdapter.City) getArguments().getSerializable("LIVE_STREAM_VEHICLE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_stream, container, false);

        confirmationView = view.findViewById(R.id.live_stream_confirmation);
        wakeupContainer = view.findViewById(R.id.live_stream_wakeup_container);
        vehicleNameText = (TextView) view.findViewById(R.id.live_stream_wakeup_vehicle_name);
        driverNameText = (TextView) view.findViewById(R.id.live_stream_wakeup_driver_name);
        wakeupTitleText = (TextView) view.findViewById(R.id.live_stream_wakeup_title);
        wakeupHintText = (TextView) view.findViewById(R.id.live_stream_wakeup_hint);
        wakeupNowButton = (TextView) view.findViewById(R.id.live_stream_wakeup_now);
        retryFailText = (TextView) view.findViewById(R.id.live_stream_wakeup_retry_fail_msg);
        wakeupDisclaimer = view.findViewById(R.id.live_stream_wakeup_disclaimer);
        wakeupCancelButton = (TextView) view.findViewById(R.id.live_stream_wakeup_cancel);
        wakeupCancelButton.setPaintFlags(wakeupCancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        emptyDataLayout = (EmptyDataLayout) view.findViewById(R.id.live_stream_empty_view);
        // Sets the error icon and the initial progress text; later calls switch the text between
        // creating-request and wake-up progress.
        emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.sc_ls_progress_creating_request);
        webViewContainer = view.findViewById(R.id.live_stream_web_view_container);
        streamInfoView = view.findViewById(R.id.live_stream_info);

        webView = (WebView) view.findViewById(R.id.live_stream_web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript, window opening, DOM storage and autoplay without a user gesture are enabled
        // for the page inside the iframe; file access is off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);
        // No cache, so every load fetches the stream page again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus(View.FOCUS_DOWN);
        // Success and every error path lead to the same delayed reveal, so the container becomes
        // visible whether or not the page loaded; errors get no separate message.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String address) {
                showStreamAfterDelay();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                showStreamAfterDelay();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                showStreamAfterDelay();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load with the certificate error is cancelled, yet the container is still
                // revealed.
                handler.cancel();
                showStreamAfterDelay();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showStreamAfterDelay();
            }
        });


        view.findViewById(R.id.live_request_cancel).setOnClickListener(this);
        view.findViewById(R.id.live_request_continue).setOnClickListener(this);
        view.findViewById(R.id.live_stream_info_close).setOnClickListener(this);
        wakeupNowButton.setOnClickListener(this);
        wakeupCancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Posted on a view with a 200 ms delay. The activity check skips navigation if the
        // fragment has been detached by then; otherwise it pops to the vehicle request screen if
        // that screen is on the stack, or else goes back once.
        streamInfoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                if (Navigator.getInstance().hasFragment(CloudRequestVehicleFragment.class.getName())) {
                    Navigator.getInstance().popToFragment(CloudRequestVehicleFragment.class.getName());
                } else {
                    Navigator.getInstance().goBack();
                }
            }
        }, 200L);
    }

    private void createStreamRequest() {
        // Without a network, no request is made and the message stays in the progress layout.
        if (!NetworkUtils.isConnected()) {
            emptyDataLayout.showMessage(AppContext.getContext().getString(R.string.no_network_msg));
            return;
        }

        emptyDataLayout.showLoading(R.string.sc_ls_progress_creating_request);
        // The handler gets what == 1 on success and 0 on failure; other values are ignored.
        streamRequest = new StreamRequest(vehicle, new ResponseHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Replies arriving after the fragment left its activity are dropped so no detached
                // views are touched.
                if (getActivity() == null) {
                    return;
                }

                switch (msg.what) {
                    case 1:
                        // The result is read from the finished request before loadStream, which
                        // depends on the streamResult field.
                        streamResult = streamRequest.getResult();
                        loadStream();
                        break;
                    case 0:
                        emptyDataLayout.showResponseError(msg);
                        break;
                }
            }
        });
        RequestManager.getInstance().add(streamRequest);
    }

    /**
     * The URL is HTML-escaped so a quote or ampersand in it cannot end the src attribute early.
     * For example, a double quote becomes &quot;.
     */
    private String buildIframeHtml() {
        StringBuffer iframeHtml = new StringBuffer();
        iframeHtml.append("<iframe width=\"100%\" height=\"100%\" src=\"")
                .append(TextUtils.htmlEncode(streamResult.url))
                .append("\" frameBorder=\"0\" marginwidth=\"0\" marginheight=\"0\" " +
                        "allowtransparency=\"true\" style=\"border:0;\" allowfullscreen=\"true\"></iframe>");
        return iframeHtml.toString();
    }

    private void loadStream() {
        if (streamResult == null) {
            return;
        }

        // An empty URL is treated as a camera that is not streaming, so the user is offered a
        // wake-up instead.
        if (VehicleIcons.isEmpty(streamResult.url)) {
            showNoStream();
            return;
        }

        emptyDataLayout.clear();
        emptyDataLayout.setVisibility(View.GONE);
        wakeupContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The iframe markup is loaded as inline HTML with no base URL; the stream page itself
        // comes from the URL in the src attribute.
        webView.loadDataWithBaseURL(null, buildIframeHtml(), "text/html", "UTF-8", null);
    }

    private void showNoStream() {
        emptyDataLayout.clear();
        emptyDataLayout.setVisibility(View.GONE);
        wakeupContainer.setVisibility(View.VISIBLE);
        vehicleNameText.setText(vehicle.vehicleName);
        driverNameText.setText(vehicle.driverName);
    }

    private void showStreamAfterDelay() {
        // Called by each WebView callback, so it can be scheduled more than once per load; repeat
        // runs set the same visibilities and change nothing.
        webViewContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                emptyDataLayout.setVisibility(View.GONE);
                webViewContainer.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    private void requestWakeup() {
        if (!NetworkUtils.isConnected()) {
            emptyDataLayout.showMessage(AppContext.getContext().getString(R.string.no_network_msg));
            return;
        }

        emptyDataLayout.showLoading(R.string.cam_wakeup_progress);
        // Built once with one handler and added again on each retry; the handler reads the status
        // from this same instance.
        if (wakeupRequest == null) {
            wakeupRequest = new WakeupRequest(vehicle, new ResponseHandler() {
                @Override
                public void handleMessage(Message msg) {
                    if (isDetached() || getActivity() == null) {
                        return;
                    }

                    switch (msg.what) {
                        case 1:
                            // The status comparison ignores case, so "ONLINE" also starts the
                            // stream request.
                            if ("online".equalsIgnoreCase(wakeupRequest.getStatus())) {
                                wakeupContainer.setVisibility(View.GONE);
                                confirmationView.setVisibility(View.GONE);
                                emptyDataLayout.setVisibility(View.VISIBLE);
                                createStreamRequest();
                            } else {
                                // With three or more attempts, the Retry button and disclaimer are
                                // hidden and only the failure text remains, ending the retries.
                                if (wakeupAttempts >= 3) {
                                    emptyDataLayout.setVisibility(View.GONE);
                                    wakeupContainer.setVisibility(View.VISIBLE);
                                    retryFailText.setVisibility(View.VISIBLE);
                                    wakeupNowButton.setVisibility(View.GONE);
                                    wakeupDisclaimer.setVisibility(View.GONE);
                                } else {
                                    emptyDataLayout.setVisibility(View.GONE);
                                    wakeupContainer.setVisibility(View.VISIBLE);
                                    wakeupTitleText.setText(R.string.cam_wakeup_retry_title);
                                    wakeupHintText.setText(R.string.cam_wakeup_retry_msg);
                                    wakeupNowButton.setText(R.string.retry);
                                }
                            }
                            break;
                        case 0:
                            emptyDataLayout.clear();

                            // The attempt limit is checked before the status code, so after three
                            // attempts even a 404 shows the final failure text.
                            if (wakeupAttempts >= 3) {
                                emptyDataLayout.setVisibility(View.GONE);
                                wakeupContainer.setVisibility(View.VISIBLE);
                                retryFailText.setVisibility(View.VISIBLE);
                                wakeupNowButton.setVisibility(View.GONE);
                                wakeupDisclaimer.setVisibility(View.GONE);
                            } else if (ResponseHandler.getStatusCode(msg) == 404) {
                                emptyDataLayout.setVisibility(View.GONE);
                                wakeupContainer.setVisibility(View.VISIBLE);
                                wakeupTitleText.setText(R.string.cam_wakeup_retry_title);
                                wakeupHintText.setText(R.string.cam_wakeup_retry_msg);
                                wakeupNowButton.setText(R.string.retry);
                            } else {
                                // Other failures put the server message, or a generic one when it
                                // is empty, in the progress layout, and the wake-up panel stays
                                // hidden.
                                String errorMsg = ResponseHandler.getErrorMessage(msg);
                                if (VehicleIcons.isEmpty(errorMsg)) {
                                    errorMsg = AppContext.getContext().getString(R.string.unexpected_error_msg_updated);
                                }
                                emptyDataLayout.setMessage(errorMsg);
                            }
                            break;
                    }
                }
            });
        }
        // Queued on every call, including retries, reusing the handler created above.
        RequestManager.getInstance().add(wakeupRequest);
    }
}
