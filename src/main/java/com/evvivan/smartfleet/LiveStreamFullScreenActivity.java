/*
 * Shows a camera live stream full screen: after the user confirms, it asks the server for a
 * stream, wakes the camera when it is not online, and renders an embedded player page in a
 * WebView. requestStream and requestWakeUp enqueue network tasks whose handlers switch between the
 * confirmation view, a loading/error layout, the wake-up panel and the web view. Once the page
 * loads, session data from the stream response is posted into the player iframe, and console
 * messages from that page report elapsed seconds that drive the one-minute and ten-minute limits.
 * endStream tears down the WebView and closes the activity, and runs at most once, whether from a
 * limit or from onStop.
 */
package com.evvivan.smartfleet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.LiveStreamCommTask;
import com.evvivan.smartfleet.communication.commTasks.safetyCam.WakeUpCameraCommTask;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class LiveStreamFullScreenActivity
    extends Activity implements View.OnClickListener
{
    private TextView vehicleNameView;
    private TextView driverNameView;
    private View confirmationView;
    private TextView wakeUpTitleView;
    private TextView wakeUpHintView;
    private TextView wakeUpNowButton;
    private TextView wakeUpRetryFailView;
    private View wakeUpDisclaimerView;

    private RelativeLayout webViewContainer;
    private View infoView;
    private WebView webView;
    private EmptyDataLayout emptyDataLayout;
    private View wakeUpContainer;

    private String imei;
    private String vehicleName;
    private String driverName;
    private WakeUpCameraCommTask wakeUpTask;
    private LiveStreamCommTask streamRequestTask;
    /**
     * Counts taps on the wake-up button, incremented before each wake-up request; once it reaches
     * 3, a further failure or offline result replaces the button with the retry-failed message.
     */
    private int wakeUpAttempts = 0;
    /**
     * Set when the ten-minute total is hit so the console handler does not act on it twice;
     * endStream resets it.
     */
    private boolean maxDurationShown = false;
    /**
     * Guards endStream so the WebView is destroyed and finish() runs only once, even if a limit
     * and onStop both fire.
     */
    private boolean finished;
    /**
     * Server response for the current stream request; null until requestStream succeeds, and
     * loadStream does nothing while it is null.
     */
    private LiveStreamCommTask.LiveStreamData streamStatus;

    /**
     * Called only after a successful stream request with the device online; hides the loading and
     * wake-up views and loads the player page.
     */
    private void loadStream() {
        if (streamStatus == null) {
            return;
        }

        emptyDataLayout.resetEmptyState();
        emptyDataLayout.setVisibility(View.GONE);
        wakeUpContainer.setVisibility(View.GONE);

        // streamedDuration is in seconds, so 600 is ten minutes already used; the user must then
        // choose between stopping and continuing before anything loads.
        if (streamStatus.streamedDuration >= 600) {
            // if total duration streamed by user from the UI is >= 10min
            // then ask user they'd like to continue
            AppNavigator.getInstance().showConfirmationDialog(R.string.sc_ls_duration_maxed_out_title, R.string.sc_ls_duration_maxed_out_msg, R.string.sc_ls_btn_stop_streaming, new DialogInterface.OnClickListener()
                                                                   {
                                                                       @Override
                                                                       public void onClick(DialogInterface dialog, int which) {
                                                                           dialog.dismiss();
                                                                           AppNavigator.getInstance().goBack();
                                                                       }
                                                                   }, R.string.sc_ls_btn_continue_streaming, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    webView.setVisibility(View.VISIBLE);
                    // The page is just the iframe built by buildEmbedHtml; onPageFinished later
                    // posts the session data into it.
                    webView.loadDataWithBaseURL("http://null", buildEmbedHtml(), "text/html", "UTF-8", null);
                }
            }, false);
        } else {
            // show the web view and render iframe
            webView.setVisibility(View.VISIBLE);
            webView.loadDataWithBaseURL("http://null", buildEmbedHtml(), "text/html", "UTF-8", null);
        }
    }

    /**
     * Idempotent teardown: the finished flag makes later calls return at once, so a limit reached
     * in the console handler and the onStop call that follows finish() do not tear down twice.
     */
    private void endStream(boolean showFinalMessage, int appMsgResId) {
        if (finished) {
            return;
        }

        finished = true;
        maxDurationShown = false;
        // Pausing first stops playback before the view is detached and destroyed.
        webView.onPause(); // pause any javascript & media download in the browser
        // The WebView is removed from its container so it is no longer part of the layout when
        // destroy() runs.
        webViewContainer.removeView(webView);
        webView.resumeTimers(); // timers are process-wide; restore them for other WebViews
        webView.destroy();
        // With showFinalMessage the activity stays open until the user taps OK; otherwise it
        // closes straight away.
        if (showFinalMessage) {
            AppNavigator.getInstance().showAlertDialog(R.string.sc_ls_title, appMsgResId, R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Binds every view, configures the WebView and its two clients, and wires the click listeners;
     * onCreate must call it after setContentView.
     */
    private void initViews() {

        ((TextView) findViewById(R.id.live_stream_title)).setText(R.string.sc_ls_title);
        confirmationView = findViewById(R.id.live_stream_confirmation);

        wakeUpContainer = findViewById(R.id.live_stream_wakeup_container);
        vehicleNameView = findViewById(R.id.live_stream_wakeup_vehicle_name);
        driverNameView = findViewById(R.id.live_stream_wakeup_driver_name);
        wakeUpTitleView = findViewById(R.id.live_stream_wakeup_title);
        wakeUpHintView = findViewById(R.id.live_stream_wakeup_hint);
        wakeUpNowButton = findViewById(R.id.live_stream_wakeup_now);
        wakeUpRetryFailView = findViewById(R.id.live_stream_wakeup_retry_fail_msg);
        wakeUpDisclaimerView = findViewById(R.id.live_stream_wakeup_disclaimer);
        TextView wakeUpCancel = findViewById(R.id.live_stream_wakeup_cancel);
        // Only adds underlining to the cancel link; its existing paint flags are kept by OR-ing.
        wakeUpCancel.setPaintFlags(wakeUpCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        emptyDataLayout = findViewById(R.id.live_stream_empty_view);
        // The empty-data layout doubles as the loading and error panel for both network requests.
        emptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.sc_ls_progress_creating_request);


        webViewContainer = findViewById(R.id.live_stream_web_view_container);
        infoView = findViewById(R.id.live_stream_info);

        webView = findViewById(R.id.live_stream_web_view);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // JavaScript, DOM storage and window opening are enabled for the player page, while file
        // access stays off and caching is disabled so each load fetches a fresh stream.
        webView.getSettings().setAllowFileAccess(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the embedded video start playing without the user tapping it first.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus(View.FOCUS_DOWN);

        // The chrome client does two jobs: it reads elapsed-time reports from the page console,
        // and it moves the player's own full-screen view onto the window decor view.
        webView.setWebChromeClient(new WebChromeClient()
                                   {
                                       private View customView;
                                       private CustomViewCallback customViewCallback;

                                       @Override
                                       public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                           FileLogger.error("Jordan", "onConsoleMessage : " + consoleMessage.message());

                                           // Only messages shaped like "svp <seconds>" are used;
                                           // anything else is logged and ignored.
                                           String msg = consoleMessage.message();
                                           if (!AppUtils.isBlankString(msg) && msg.toLowerCase().startsWith("svp")) {
                                               String[] arr = msg.split(" ");
                                               if (arr.length == 2 && TextUtils.isDigitsOnly(arr[1])) {
                                                   // The seconds are converted to milliseconds; for
                                                   // "svp 65" this gives 65000, which reaches the 60000
                                                   // one-minute limit and ends the stream with the
                                                   // one-minute message.
                                                   long streaming_duration = Integer.parseInt(arr[1]) * 1000L;

                                                   // Max: 1 min streaming
                                                   if (streaming_duration >= 60000L) {
                                                       endStream(true, R.string.sc_ls_one_min_msg);
                                                   }

                                                   // max: 10min streaming
                                                   else if (streamStatus.streamedDuration < 600 &&
                                                           (streamStatus.streamedDuration * 1000 + streaming_duration) >= 600000L && !maxDurationShown)
                                                   {
                                                       maxDurationShown = true;
                                                       webView.onPause();
                                                       // Timers are paused here, and endStream resumes them
                                                       // again before destroying the view.
                                                       webView.pauseTimers();
                                                       endStream(true, R.string.sc_ls_duration_maxed_out_msg);
                                                   }
                                               }
                                           }
                                           // Returning false leaves the message to the WebView's
                                           // default console handling.
                                           return false;
                                       }

                                       @Override
                                       public void onHideCustomView() {

                                           ((FrameLayout) getWindow().getDecorView()).removeView(customView);
                                           customView = null;
                                           // restore previous state

                                           customViewCallback.onCustomViewHidden();
                                           customViewCallback = null;
                                           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                       }

                                       @Override
                                       public void onShowCustomView(View view, CustomViewCallback callback) {
                                           if (customView != null) {
                                               onHideCustomView();
                                               return;
                                           }
                                           customView = view;
                                           customViewCallback = callback;

                                           // Adding custom view to content view
                                           // Hides status bar, buttons etc
                                           ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                           // Immersive flags hide the status and navigation bars
                                           // so the video covers the whole screen.
                                           getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                                           // make it landscape mode
                                           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                       }
                                   });

        // The web client removes the loading panel once the page finishes or fails, and on success
        // hands the session data to the player iframe.
        webView.setWebViewClient(new WebViewClient()
                                 {
                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         showWebScreen();

                                         // Built from the stream response plus the user's customer
                                         // id and org token and the service URL, this object is
                                         // what the player page uses to join the stream.
                                         JsonObject data = new JsonObject();

                                         // Each camera type from the response is copied as a
                                         // number into the JSON array.
                                         JsonArray cameraArray = new JsonArray(streamStatus.cameraType.length);
                                         for (int camera : streamStatus.cameraType) {
                                             cameraArray.add(camera);
                                         }

                                         data.add("cameraType", cameraArray);
                                         data.addProperty("customerId", UserManager.getCustomerId(""));
                                         data.addProperty("deviceStatus", streamStatus.deviceStatus);
                                         data.addProperty("imei", imei);
                                         data.addProperty("message", "livestreamview");
                                         data.addProperty("orgToken", UserManager.getOrgToken(""));
                                         data.addProperty("requestId", streamStatus.requestId);
                                         data.addProperty("serviceUrl", CommunicationService.getInstance().getFleetWsUrl());
                                         data.addProperty("streamedDuration", streamStatus.streamedDuration);
                                         data.addProperty("token", streamStatus.token);


                                         // postMessage targets the iframe with id videoFrame from
                                         // buildEmbedHtml, and the stream URL is given as the
                                         // target origin so only that page receives the data.
                                         view.evaluateJavascript("document.getElementById(\"videoFrame\").contentWindow.postMessage(" + data + ",\"" + getStreamUrl() + "\");", new ValueCallback<String>()
                                             {
                                                 @Override
                                                 public void onReceiveValue(String s) {
                                                     FileLogger.error("", "");
                                                 }
                                             }
                                         );
                                     }

                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                         showWebScreen();
                                     }

                                     @Override
                                     public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                         // The SSL error is answered by cancelling the load, then
                                         // the web screen is shown as for other errors.
                                         handler.cancel();
                                         showWebScreen();
                                     }

                                     @SuppressWarnings("deprecation")
                                     @Override
                                     public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                         showWebScreen();
                                     }
                                 });

        findViewById(R.id.live_request_cancel).setOnClickListener(this);
        findViewById(R.id.live_request_continue).setOnClickListener(this);
        findViewById(R.id.live_stream_info_close).setOnClickListener(this);
        wakeUpNowButton.setOnClickListener(this);
        wakeUpCancel.setOnClickListener(this);
    }

    /**
     * Shown when a stream request fails or the device is not online; the vehicle and driver names
     * come from the intent extras.
     */
    private void showWakeUpScreen() {
        emptyDataLayout.resetEmptyState();
        emptyDataLayout.setVisibility(View.GONE);
        wakeUpContainer.setVisibility(View.VISIBLE);
        vehicleNameView.setText(vehicleName);
        driverNameView.setText(driverName);
    }

    private void showWebScreen() {
        emptyDataLayout.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Wakes the camera, then asks for the stream again once the device reports online; without a
     * network only an error text is shown.
     */
    private void requestWakeUp() {
        if (!NetworkUtils.isNetworkAvailable()) { // check network status first
            emptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
            return;
        }

        emptyDataLayout.showLoading(R.string.cam_wakeup_progress);

        // The wake-up task and its handler are created once and reused for every retry, so each
        // enqueue sends the same task again.
        if (wakeUpTask == null) {
            wakeUpTask = new WakeUpCameraCommTask(imei, new CommunicationHandler()
            {
                @Override
                public void handleMessage(Message msg) {
                    // Responses can arrive after the activity is closing; the handler then returns
                    // before touching any views.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    switch (msg.what) {
                        case 0: // request failed

                            emptyDataLayout.resetEmptyState();

                            // After three taps the wake-up panel shows the retry-failed message,
                            // and the button and disclaimer are hidden so no more attempts can be
                            // made.
                            if (wakeUpAttempts >= 3) {
                                emptyDataLayout.setVisibility(View.GONE);
                                wakeUpContainer.setVisibility(View.VISIBLE);
                                wakeUpRetryFailView.setVisibility(View.VISIBLE);
                                wakeUpNowButton.setVisibility(View.GONE);
                                wakeUpDisclaimerView.setVisibility(View.GONE);
                                return;
                            }

                            // A 404 is treated like an offline camera: the wake-up panel comes
                            // back with retry wording instead of an error text.
                            if (CommunicationHandler.getErrorCode(msg) == 404) {
                                emptyDataLayout.setVisibility(View.GONE);
                                wakeUpContainer.setVisibility(View.VISIBLE);
                                wakeUpTitleView.setText(R.string.cam_wakeup_retry_title);
                                wakeUpHintView.setText(R.string.cam_wakeup_retry_msg);
                                wakeUpNowButton.setText(R.string.retry);
                                return;
                            }

                            String uiErrorMsg = CommunicationHandler.getErrorMessage(msg);
                            // Falls back to a generic message when the server gives no usable
                            // error text.
                            if (AppUtils.isBlankString(uiErrorMsg)) {
                                uiErrorMsg = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg_updated);
                            }
                            emptyDataLayout.setMessage(uiErrorMsg);
                            break;
                        case 1: // request succeeded

                            // The wake-up status is compared to "online" ignoring case; any other
                            // value counts as still asleep and goes through the same three-attempt
                            // rule as a failure.
                            if (!"online".equalsIgnoreCase(wakeUpTask.getDeviceStatus())) {

                                if (wakeUpAttempts >= 3) {
                                    emptyDataLayout.setVisibility(View.GONE);
                                    wakeUpContainer.setVisibility(View.VISIBLE);
                                    wakeUpRetryFailView.setVisibility(View.VISIBLE);
                                    wakeUpNowButton.setVisibility(View.GONE);
                                    wakeUpDisclaimerView.setVisibility(View.GONE);
                                } else {
                                    emptyDataLayout.setVisibility(View.GONE);
                                    wakeUpContainer.setVisibility(View.VISIBLE);
                                    wakeUpTitleView.setText(R.string.cam_wakeup_retry_title);
                                    wakeUpHintView.setText(R.string.cam_wakeup_retry_msg);
                                    wakeUpNowButton.setText(R.string.retry);
                                }
                                return;
                            }

                            // Hide the wakeUpContainer & confirmationView . Now request stream again.
                            wakeUpContainer.setVisibility(View.GONE);
                            confirmationView.setVisibility(View.GONE);
                            emptyDataLayout.setVisibility(View.VISIBLE);
                            requestStream();
                            break;
                    }
                }
            });
        }

        CommunicationService.getInstance().enqueue(wakeUpTask);
    }

    /**
     * Creates a new stream task on each call; failure or an offline device leads to the wake-up
     * screen, and an online device leads to loadStream.
     */
    private void requestStream() {
        if (!NetworkUtils.isNetworkAvailable()) { // check network status first
            emptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
            return;
        }
        emptyDataLayout.showLoading(R.string.sc_ls_progress_creating_request);

        streamRequestTask = new LiveStreamCommTask(imei, new CommunicationHandler()
        {
            @Override
            public void handleMessage(Message msg) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                switch (msg.what) {
                    case 0: // request failed

                        showWakeUpScreen();
                        break;
                    case 1: // request succeeded

                        // The response is kept in streamStatus because loadStream, the page
                        // payload and the duration checks all read it later.
                        streamStatus = streamRequestTask.getLiveStreamData();
                        if (!"ONLINE".equalsIgnoreCase(streamStatus.deviceStatus)) {
                            showWakeUpScreen();
                            return;
                        }

                        loadStream();
                        break;
                }
            }
        });

        CommunicationService.getInstance().enqueue(streamRequestTask);
    }

    /**
     * The iframe id must stay videoFrame, since onPageFinished finds the iframe by that id.
     */
    private String buildEmbedHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<iframe id=\"videoFrame\" width=\"100%\" height=\"100%\" src=\"")
          .append(getStreamUrl())
          .append("\" frameBorder=\"0\" marginwidth=\"0\" marginheight=\"0\" allowtransparency=\"true\" style=\"border:0;\" allowfullscreen=\"true\"></iframe>");

        return sb.toString();
    }

    /**
     * Picks the production or test player URL by build type; the same value serves as the iframe
     * source and as the postMessage target origin.
     */
    private String getStreamUrl() {
        if (StringUtils2.isProductionBuild()) {
            return "https://svp.fleet.example/";
        } else {
            return "https://int-svp.test.fleet.example/";
        }
    }

    @Override
    public void onClick(View v) {
        // landing confirmation page
        if (v.getId() == R.id.live_request_continue) {
            confirmationView.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            requestStream();
        } else if (v.getId() == R.id.live_request_cancel) {
            finish();
        } else if (v.getId() == R.id.live_stream_info_close) {
            infoView.setVisibility(View.GONE);
        } else if (v.getId() == R.id.live_stream_wakeup_now) {
            // The count goes up before the request, so the third tap already counts as attempt 3
            // when its response is handled.
            wakeUpAttempts++;
            wakeUpContainer.setVisibility(View.GONE);
            emptyDataLayout.setVisibility(View.VISIBLE);
            requestWakeUp();
        } else if (v.getId() == R.id.live_stream_wakeup_cancel) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras may be missing, in which case imei and the names stay null and are passed on
        // unchanged.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            imei = bundle.getString("EXTRA_CAM_IMEI");
            vehicleName = bundle.getString("EXTRA_VEHICLE_NAME");
            driverName = bundle.getString("EXTRA_DRIVER_NAME");
        }

        setContentView(R.layout.activity_live_stream);
        initViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        endStream(false, -1);
    }
}
