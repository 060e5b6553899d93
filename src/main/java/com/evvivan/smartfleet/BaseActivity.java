package com.evvivan.smartfleet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.ui.UIProtocol;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.HeaderOptions;
import com.evvivan.sendbird.ui.SBChatMessageFragment;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.ui.fragments.auth.LoginFragment;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import app.AppNavigator;
import photo.ImageCapture;
import receivers.SsoLoginHandler;

import dagger.android.AndroidInjection;
import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

/**
 * The launcher and only main activity. It hosts every screen in its fragment container under a
 * header with a title, a back button on the left and the screen's view on the right, beside a
 * side menu. Without a stored session it opens the login screen; with one, the home screen and
 * the landing tile. Intents of notifications bring their title and message to the screen, or open
 * the chat channel they name.
 */
public class BaseActivity extends UIProtocol implements HasAndroidInjector {

    /**
     * Set by the Dagger subcomponent of this activity (ActivityInjector).
     */
    DispatchingAndroidInjector<Object> androidInjector;

    private HeaderOptions headerOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        LayoutInflater.from(this).inflate(getHeaderLayoutId(), (ViewGroup) findViewById(R.id.base_header), true);
        LayoutInflater.from(this).inflate(getMenuLayoutId(), (ViewGroup) findViewById(R.id.base_side_menu), true);
        findViewById(R.id.header_back).setOnClickListener(v -> onBackPressed());
        getSupportFragmentManager().addOnBackStackChangedListener(this::onTransactionsDone);

        if (savedInstanceState == null) {
            if (UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isFirstSetupDone()) {
                AppNavigator.getInstance().goHome();
                TileManager.loadLandingTile();
            } else {
                AppNavigator.getInstance().navigateToLogin();
            }
            handleIntent(getIntent());
        }
    }

    /**
     * Hands the picture of the camera (1001) or the picture chooser (1002) that ImageCapture
     * started on this activity back to it: a gallery pick brings its content URI, the camera none
     * (its file is ImageCapture's own path).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 || requestCode == 1002) {
            boolean ok = resultCode == Activity.RESULT_OK;
            ImageCapture.getInstance().handleCaptured(!ok,
                    ok && data != null && data.getData() != null ? data.getData().toString() : null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A notification's intent carries its action and texts; the texts are shown over the current
     * screen once it is up. A chat notification's (1006) names its channel, which opens instead.
     */
    private void handleIntent(Intent intent) {
        // The SSO login and logout of another app (SsoLoginHandler): after a login the app goes on as
        // the EULA screen does with no listener; a logout shows the login screen itself.
        String sso = intent == null ? null : intent.getAction();
        if ("com.evvivan.smartfleet.ACTION_SSO_LOGIN".equals(sso) || "com.evvivan.smartfleet.ACTION_SSO_LOGOUT".equals(sso)) {
            VolleyCallback callback = new VolleyCallback() {
                @Override
                public void onResponse(Object response) {
                    if (!"com.evvivan.smartfleet.ACTION_SSO_LOGIN".equals(sso)) {
                        return;
                    }
                    if (!AppUtils.isAppetize() && AppUtils.isVehiclePairingEnabled() && UserManager.getUserRole() == UserType.DRIVER &&
                            UserManager.getCurrentUser() != null && (AppUtils.getPairingType() != 7 || !UserManager.getCurrentUser().pairingRequired ||
                            AppUtils.isBlankString(UserManager.getCurrentUser().getVehicleId()))) {
                        AppUtils.launchPairingScreen(true);
                    } else {
                        AppNavigator.getInstance().goHome();
                        TileManager.loadLandingTile();
                    }
                }

                @Override
                public void onError(VolleyError e) {
                    AppNavigator.getInstance().hideProgress();
                    // -107: the user rejected the EULA and is already back at the login screen.
                    if (e != null && e.getCause() instanceof CommunicationException && ((CommunicationException) e.getCause()).errorCode == -107) {
                        return;
                    }
                    AppNavigator.getInstance().showErrorDialog(R.string.error, e != null && e.getCause() != null ? e.getCause().getMessage() : null);
                }
            };
            if ("com.evvivan.smartfleet.ACTION_SSO_LOGIN".equals(sso)) {
                new SsoLoginHandler().handleLogin(intent, getTaskId(), callback);
            } else {
                new SsoLoginHandler().handleLogout(intent, callback);
            }
            return;
        }
        if (intent == null || !intent.hasExtra("ACTION")) {
            return;
        }
        String channelUrl = intent.getStringExtra("groupChannelUrl");
        if (!TextUtils.isEmpty(channelUrl)) {
            SBChatMessageFragment chat = new SBChatMessageFragment();
            Bundle args = new Bundle();
            args.putString("GROUP_CHANNEL_URL", channelUrl);
            chat.setArguments(args);
            AppNavigator.getInstance().runWhenReady(() -> AppNavigator.getInstance().showFragment(chat));
            return;
        }
        String title = intent.hasExtra("NOTIFICATION_TITLE") ? intent.getStringExtra("NOTIFICATION_TITLE") : intent.getStringExtra("sse-title");
        String message = intent.hasExtra("NOTIFICATION_MESSAGE") ? intent.getStringExtra("NOTIFICATION_MESSAGE") : intent.getStringExtra("sse-message");
        FileLogger.debug("BaseActivity", "Notification action " + intent.getIntExtra("ACTION", 0));
        if (!TextUtils.isEmpty(message)) {
            AppNavigator.getInstance().runWhenReady(() -> AppNavigator.getInstance().showDialog(title, message));
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.base_drawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getBackStackCount() > 1) {
            BaseFragment current = getCurrentFragment();
            if (current != null && current.isFullScreen()) {
                current.onReturnedToForeground();
            } else if (current instanceof FleetBaseFragment) {
                ((FleetBaseFragment) current).onBackPressed();
            } else {
                AppNavigator.getInstance().goBack();
            }
        } else {
            finish();
        }
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public BaseFragment getHomeFragment() {
        return new HomeFragment();
    }

    @Override
    public BaseFragment getLoginFragment() {
        return new LoginFragment();
    }

    //
    // Layout.
    //

    @Override
    public int getMenuLayoutId() {
        return R.layout.base_side_menu;
    }

    @Override
    public int getHeaderLayoutId() {
        return R.layout.base_header;
    }

    @Override
    public int getContainerId() {
        return R.id.base_container;
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.base_fragment_container;
    }

    //
    // Header.
    //

    @Override
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.header_title)).setText(title);
    }

    /**
     * Empties the header: no title, no left text and no view on the right.
     */
    @Override
    public void clearHeader() {
        setTitle("");
        findViewById(R.id.header_left_text).setVisibility(View.GONE);
        setHeaderButton(null, null);
    }

    @Override
    public HeaderOptions getHeaderOptions() {
        return headerOptions;
    }

    @Override
    public int getHeaderHeight() {
        View header = findViewById(R.id.base_header);
        return header.getVisibility() == View.VISIBLE ? header.getHeight() : 0;
    }

    @Override
    public void hideHeader() {
        setHeaderVisible(false);
    }

    @Override
    public void showHeader() {
        setHeaderVisible(true);
    }

    @Override
    public void setHeaderVisible(boolean isVisible) {
        findViewById(R.id.base_header).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the given header layout in place with its title, a left and a right text that run the
     * listener.
     */
    @Override
    public void setupHeader(int headerLayoutResourceId, String titleName, String textLeft, String textRight,
                            View.OnClickListener clickListener, HeaderOptions headerOptions, long type) {
        this.headerOptions = headerOptions;
        if (headerLayoutResourceId != getHeaderLayoutId()) {
            ViewGroup header = findViewById(R.id.base_header);
            header.removeAllViews();
            LayoutInflater.from(this).inflate(headerLayoutResourceId, header, true);
        }
        setTitle(titleName);
        TextView left = findViewById(R.id.header_left_text);
        if (left != null) {
            left.setText(textLeft);
            left.setVisibility(TextUtils.isEmpty(textLeft) ? View.GONE : View.VISIBLE);
            left.setOnClickListener(clickListener);
        }
        if (!TextUtils.isEmpty(textRight)) {
            TextView right = new TextView(this);
            right.setText(textRight);
            setHeaderButton(right, clickListener);
        }
        showHeader();
    }

    /**
     * Puts the view in the right corner of the header; null empties it.
     */
    @Override
    public void setHeaderButton(View view, View.OnClickListener clickListener) {
        ViewGroup right = findViewById(R.id.header_right);
        right.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            if (clickListener != null) {
                view.setOnClickListener(clickListener);
            }
            right.addView(view);
        }
    }

    /**
     * The back button shows while a screen stands above the first one and the screen allows it.
     */
    @Override
    public void onTransactionsDone() {
        boolean back = getBackStackCount() > 1 && AppNavigator.getInstance().isBackEnabled();
        findViewById(R.id.header_back).setVisibility(back ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFragmentCommitted() {
        ((DrawerLayout) findViewById(R.id.base_drawer)).closeDrawers();
        onTransactionsDone();
    }
}
