/*
 * Plays a driver training video full screen and reports the outcome to the caller. An http or
 * https address is loaded in a JavaScript-enabled web view, which is zoomed to fit once the page
 * finishes; any other string is played as a local file in a VideoView with media controls. The
 * caller gets RESULT_OK only when the page closes its own window. It gets RESULT_CANCELED when the
 * intent, its extras or the URL is missing, or when the user leaves with Back. Immersive mode is
 * set again whenever the status bar comes back.
 */
package com.evvivan.smartfleet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.ui.widget.CustomWebView;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;

import java.io.File;

public class DriverTrainingVideoActivity extends AppCompatActivity {
    private static final String TAG = "DriverTrainingVideoActivity";

    private EmptyDataLayout emptyDataLayout;
    private CustomWebView webView;

    private int systemUiFlags;
    private View decorView;
    private long lastBackPressTime;
    /**
     * Starts true but is overwritten in onCreate by the extra, which reads as false when the key
     * is absent, so callers that don't pass it get a single-press Back.
     */
    private boolean fromDriverCoaching = true;

    @Override
    public void onBackPressed() {
        if (!fromDriverCoaching) {
            finish();
            return;
        }
        // Coaching callers need two presses within 1500 ms. A press outside the window shows the
        // toast and records its time; the next press inside it cancels and finishes. Example:
        // presses at 10,000 and 11,200 ms differ by 1,200 and exit, while presses at 10,000 and
        // 12,000 differ by 2,000 and only restart the window.
        if ((System.currentTimeMillis() - lastBackPressTime) < 1500) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "Press 'Save and Close' to save your progress. Press Back again to exit.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With -1 stored, the first press always differs from it by far more than 1500 ms, so it
        // can only show the toast.
        lastBackPressTime = -1;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(systemUiFlags);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // The listener fires when the system shows the bars again, for example
                        // after a swipe; a clear fullscreen bit means the status bar is visible,
                        // so the stored immersive flags are set again.
                        if (((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)) {
                            decorView.setSystemUiVisibility(systemUiFlags);
                        }
                    }
                });

        Intent i = getIntent();

        if (i != null) {
            Bundle b = i.getExtras();

            if (b != null) {
                String strUrl = b.getString("DT_VIDEO_URL");
                fromDriverCoaching = b.getBoolean("KEY_ISFROM_DRIVER_COACING");

                if (AppUtils.isBlankString(strUrl)) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }

                // Inflated with no parent and set as content only after both clients are attached;
                // the page-finished handler reads its measured size to fit the page.
                final View rootView = LayoutInflater.from(this).inflate(R.layout.activity_driver_training_video, null, false);
                emptyDataLayout = (EmptyDataLayout) rootView.findViewById(R.id.dc_empty_data_layout);
                emptyDataLayout.setup(R.drawable.bc_ic_no_data, R.string.unexpected_error_msg);
                // On the web path the loading state is cleared in onPageFinished.
                emptyDataLayout.showLoading(R.string.loading_text);

                final View videoViewContainer = rootView.findViewById(R.id.dt_video_view_container);
                final VideoView videoView = (VideoView) rootView.findViewById(R.id.dt_video_view);

                webView = (CustomWebView) rootView.findViewById(R.id.dt_webview);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setLoadWithOverviewMode(false);
                settings.setUseWideViewPort(false);
                // zoom by gestures, without on-screen controls
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        emptyDataLayout.resetEmptyState();
                        //Compute scale dynamically
                        int height = rootView.getMeasuredHeight();
                        int width = rootView.getMeasuredWidth();
                        int webViewFullHeight = webView.getFullHeight();
                        int webViewFullWidth = webView.getFullWidth();

                        // The smaller of the two ratios fits the whole page on both axes. Example:
                        // a 1080 x 1920 root and a 1440 x 2000 page give 0.75 and 0.96, so the
                        // body is zoomed to 0.75.
                        float hRatio = (float) width / webViewFullWidth;
                        float vRatio = (float) height / webViewFullHeight;

                        float ratio = Math.min(hRatio, vRatio);

                        // Scale the content to fit the screen.
                        webView.loadUrl("javascript:document.body.style.zoom = " + ratio + ";");
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // The web view is shown as soon as loading starts, before the zoom is
                        // applied.
                        webView.setVisibility(View.VISIBLE);
                    }
                });

                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // Called when the page asks to close its window; this is the only path
                        // here that reports RESULT_OK to the caller.
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

                setContentView(rootView);

                // isNetworkUrl accepts only http and https addresses; anything else is taken as a
                // file path and wrapped by Uri.fromFile.
                if (URLUtil.isNetworkUrl(strUrl)) {
                    // video is stored in server, load url in webview.
                    webView.loadUrl(strUrl);
                } else {
                    // Stored in local, play video in video view.
                    MediaController mc = new MediaController(this);
                    videoView.setMediaController(mc);
                    videoView.setVideoURI(Uri.fromFile(new File(strUrl)));
                    videoView.requestFocus();
                    videoView.start();
                    // Only this branch shows the video container.
                    videoViewContainer.setVisibility(View.VISIBLE);
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        FileLogger.debug(TAG, "onDestroy");
        super.onDestroy();
    }
}
