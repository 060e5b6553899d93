/*
 * Shows the license agreement, lets the user accept or reject it, and then routes the app onward.
 * onCreateView picks the source by role: drivers and workers load a bundled HTML page with
 * accept/reject buttons, while other users see a static text view during onboarding or the remote
 * agreement page otherwise. A WebViewClient switches between a loading/error layout and the page,
 * using a flag that its error callbacks set between page start and finish. onClick stores or
 * clears the acceptance time and then continues onboarding, goes home or to pairing, goes back, or
 * logs out, reporting through the optional listener.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.TileManager;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

public class EULAFragment extends FleetBaseFragment implements View.OnClickListener {

	/**
	 * True when shown as a step of the first-run flow; it decides whether accepting continues
	 * onward or just goes back, and whether onResume refreshes the header.
	 */
	private boolean showOnboarding;
	/**
	 * Optional. It receives onResponse(null) after acceptance once setup is done, is handed on to
	 * the onboarding screen, and receives onError after rejection.
	 */
	private VolleyCallback listener;
	private EmptyDataLayout mEmptyDataLayout;
	private View mButtonsLayout;
	private WebView mWebView;
	/**
	 * Set by the error callbacks only for requests to the remote agreement host, cleared in
	 * onPageStarted and read in onPageFinished.
	 */
	private boolean hasLoadError;

	public EULAFragment() {
		showOnboarding = false;
	}

	public EULAFragment(boolean showOnboarding) {
		this.showOnboarding = showOnboarding;
	}

	public void setListener(VolleyCallback listener) {
		this.listener = listener;
	}

	@Override
	public void initViews() {

	}

	@Override
	public void loadData() {

	}

	@Override
	public String getFragmentName() {
		return "EULAFragment";
	}

	@Override
	public String getScreenName() {
		return "EULA";
	}

	@Override
	public void onClick(View v) {
		// Both accept buttons share one path, and the time is saved before any navigation.
		if (v.getId() == R.id.eula_btn_accept || v.getId() == R.id.eula_btn_accept_continue) {
			UserManager.setEulaAcceptTime(System.currentTimeMillis());
			if (showOnboarding) {

				// With first setup done, a session starts and control leaves the agreement;
				// otherwise the onboarding fragment takes over and carries the listener forward.
				if (UserManager.isFirstSetupDone()) {
					UserManager.startSession(true);
					if (listener != null) {
						listener.onResponse(null);
					} else {
						// Drivers with vehicle pairing enabled go to the pairing screen instead of home.
						if (!AppUtils.isAppetize() && AppUtils.isVehiclePairingEnabled() && UserManager.getUserRole() == UserType.DRIVER &&
								UserManager.getCurrentUser() != null && (AppUtils.getPairingType() != 7 || !UserManager.getCurrentUser().pairingRequired ||
								AppUtils.isBlankString(UserManager.getCurrentUser().getVehicleId()))) {
							// Besides role and the pairing flag, this branch needs a current user.
							// When the pairing type equals 7 it also needs either pairingRequired
							// false or a blank vehicle id, while any other pairing type qualifies
							// directly.
							AppUtils.launchPairingScreen(true);
						} else {
							// Captured before goHome, so the landing tile is loaded only when no
							// fragment was current beforehand.
							boolean isAtHome = (AppNavigator.getInstance().getCurrentFragment() != null);

							AppNavigator.getInstance().goHome();
							if (!isAtHome) {
								TileManager.loadLandingTile();
							}
						}
					}
				} else {
					UserOnBoardingFragment fragment = new UserOnBoardingFragment();
					fragment.setCompletionListener(listener);
					AppNavigator.getInstance().navigateTo(fragment);
				}
			} else {
				AppNavigator.getInstance().goBack();
			}
		} else if (v.getId() == R.id.eula_btn_reject || v.getId() == R.id.eula_btn_reject_exit) {
			// Rejection stores 0, which onCreateView treats as not accepted. It then logs out and,
			// if a listener is set, reports a CommunicationException to it.
			UserManager.setEulaAcceptTime(0L);
			UserManager.logoutDefault(true, false);
			if (listener != null) {
				listener.onError(new VolleyError(new CommunicationException(-107, "EULA Rejected by the user.")));
			}
		} else if (v.getId() == R.id.eula_already_accepted_btn) {
			AppNavigator.getInstance().goBack();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_eula, container, false);

		mButtonsLayout = rootView.findViewById(R.id.eula_btns_layout);
		mEmptyDataLayout = rootView.findViewById(R.id.eula_no_data_view);
		mWebView = rootView.findViewById(R.id.eula_web_view);
		View mEulaStaticView = rootView.findViewById(R.id.eula_static_view);

		mWebView.getSettings().setJavaScriptEnabled(true);
		TextView staticTextView = mEulaStaticView.findViewById(R.id.eula_static_text2);
		staticTextView.setMovementMethod(LinkMovementMethod.getInstance());

		mEmptyDataLayout.setup(R.drawable.nodata_ic_err, R.string.eula_loading);

		// A positive stored time means the agreement was accepted earlier. The accept/reject row
		// is hidden, and a line with the formatted acceptance time is shown instead.
		long eulaAcceptTime = UserManager.getEulaAcceptTime(0);
		if (eulaAcceptTime > 0) {
			rootView.findViewById(R.id.eula_already_accepted_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.eula_btn_layout).setVisibility(View.GONE);
			TextView text = rootView.findViewById(R.id.eula_already_accept_text);
			text.setText(String.format(getString(R.string.eula_accepted_text), AppUtils.formatTimestamp(eulaAcceptTime, true, " ")));
		}

		// Listeners go on all five buttons whichever layout is visible, and onClick tells them
		// apart by id.
		rootView.findViewById(R.id.eula_btn_accept).setOnClickListener(this);
		rootView.findViewById(R.id.eula_btn_reject).setOnClickListener(this);
		rootView.findViewById(R.id.eula_already_accepted_btn).setOnClickListener(this);
		rootView.findViewById(R.id.eula_btn_accept_continue).setOnClickListener(this);
		rootView.findViewById(R.id.eula_btn_reject_exit).setOnClickListener(this);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A page that finished with no flagged error replaces the loading view. The
				// buttons appear only for drivers and workers, matching the roles that load the
				// bundled page.
				if (!hasLoadError) {
					mEmptyDataLayout.resetEmptyState();
					mEmptyDataLayout.setVisibility(View.GONE);
					mWebView.setVisibility(View.VISIBLE);
					if (UserManager.getUserRole() == UserType.DRIVER || UserManager.getUserRole() == UserType.WORKER) {
						mButtonsLayout.setVisibility(View.VISIBLE);
					}
				} else {
					// On error the loading view stays up and shows a no-network message when
					// offline, or a generic message otherwise.
					mEmptyDataLayout.resetEmptyState();
					if (!NetworkUtils.isNetworkAvailable()) {
						mEmptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
					} else {
						mEmptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.unexpected_error_msg));
					}
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each load starts hidden behind the loading view with the flag cleared, so an
				// error from an earlier load does not carry over.
				hasLoadError = false;
				mButtonsLayout.setVisibility(View.GONE);
				mWebView.setVisibility(View.GONE);
				mEmptyDataLayout.setVisibility(View.VISIBLE);
				mEmptyDataLayout.showLoading(R.string.eula_loading);
			}

			@SuppressLint("ObsoleteSdkInt")
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failures of requests to any other host are ignored and do not block the page.
				if (request.getUrl().getHost() != null && (request.getUrl().getHost().contains("vendor.example"))) {
					hasLoadError = true;
				}
			}

			@TargetApi(23)
			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				if (request.getUrl().getHost() != null && (request.getUrl().getHost().contains("vendor.example"))) {
					hasLoadError = true;
				}
			}

			@TargetApi(24)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Both overloads route through openExternalUrl; returning true stops the WebView
				// from loading the URL itself.
				String url = request.getUrl().toString();
				if (openExternalUrl(view, url)) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, request);
			}

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (openExternalUrl(view, url)) {
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		// The button row shown here is hidden again by onPageStarted and reappears only when the
		// page finishes cleanly.
		if (UserManager.getUserRole() == UserType.DRIVER || UserManager.getUserRole() == UserType.WORKER) {
			mWebView.loadUrl("file:///android_asset/eula_driver.html");
			mButtonsLayout.setVisibility(View.VISIBLE);
		} else {
			// During onboarding, other roles see the static text view, no page is loaded, and the
			// main button row is hidden.
			if (showOnboarding) {
				mEmptyDataLayout.setVisibility(View.GONE);
				mEulaStaticView.setVisibility(View.VISIBLE);
				mButtonsLayout.setVisibility(View.GONE);
			} else {
				// The remote page needs a network. When offline, the WebView is hidden and the
				// error text is shown without any load attempt.
				if (NetworkUtils.isNetworkAvailable()) {
					mWebView.loadUrl("https://www.vendor.example/license-agreement");
					mButtonsLayout.setVisibility(View.GONE);
				} else {
					mWebView.setVisibility(View.GONE);
					mEmptyDataLayout.showErrorText(BaseApplication.getAppContext().getString(R.string.no_network_msg));
				}
			}
		}

		return rootView;
	}

	// Only the EULA page itself stays in the WebView; any other link opens externally.
	private boolean openExternalUrl(WebView view, String url) {
		boolean driverEula = UserManager.getUserRole() == UserType.DRIVER ||
				UserManager.getUserRole() == UserType.WORKER;
		// The match ignores case and depends on role. For example, a worker following a link to
		// the remote agreement page gets an external viewer, because only the bundled page counts
		// for that role.
		if ((driverEula && ("file:///android_asset/eula_driver.html").equalsIgnoreCase(url))
				|| (!driverEula && ("https://www.vendor.example/license-agreement").equalsIgnoreCase(url))) {
			return false;
		} else {
			// If starting the activity fails, for example because no app handles the URL, the
			// error is logged and true is still returned, so the WebView never loads the link.
			try {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {
				FileLogger.error("EulaFragment", "Error in opening url : " + url, e);
			}
			return true;
		}
	}

    @Override
    protected String getScreenTitle() {
	    return getString(R.string.eula_title);
    }

    @Override
	public void onResume() {
		super.onResume();
		// Only the onboarding instance refreshes the shared header when it returns to the
		// foreground.
		if (showOnboarding) {
			AppNavigator.getInstance().refreshHeader();

		}
	}
}
