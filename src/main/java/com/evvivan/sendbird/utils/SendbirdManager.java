/*
 * Wraps Sendbird SDK tasks behind a lazily created singleton: SDK init with one cache-clearing
 * retry, a check that the last messaging access fell in the current month, local notifications for
 * incoming channel messages, disconnect and logout, push token registration, and opening a
 * one-to-one chat. Work that needs a live connection is placed in the onConnected callback of a
 * ConnectionManager.ConnectionHandler registered under a fixed string key. In every path shown,
 * each handler unregisters its own key once its SDK callback or onError finishes. Retry state for
 * init is a static flag shared across calls.
 */
package com.evvivan.sendbird.utils;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.NotificationUtils;
import com.evvivan.sendbird.ui.SBChatMessageFragment;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelParams;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.handlers.InitResultHandler;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives only in the static instance and the static init retry flag, so both survive for the
 * life of the process unless reassigned.
 */
public class SendbirdManager {

    /**
     * Created on the first getInstance call and never cleared.
     */
    private static SendbirdManager instance;

    /**
     * Set just before the single retry so that a second consecutive init failure stops instead of
     * looping. It is reset after that stop and on success, so a later init() call gets its own
     * retry again.
     */
    private static boolean initRetriedAfterClear;

    private SendbirdManager() {
        // Unused. It's a Singleton.
    }

    /**
     * Picks one of two fixed app ids by AppUtils.isProdEnvironment(). init passes the result to
     * SendBird.init, so the environment check decides which Sendbird application the client joins.
     */
    public static String getAppId() {
        if (AppUtils.isProdEnvironment()) {
            FileLogger.debug("SendbirdManager", "getAppID prod");
            return "YOUR_SENDBIRD_PROD_APP_ID";
        }

        FileLogger.debug("SendbirdManager", "getAppID staging");
        return "YOUR_SENDBIRD_STAGING_APP_ID";
    }

    /**
     * Declared synchronized, so threads making the first call at the same moment still share one
     * instance.
     */
    public static synchronized SendbirdManager getInstance() {
        if (instance == null) {
            instance = new SendbirdManager();
        }

        return instance;
    }

    public static void init() {
        // On init failure the cached data is cleared and init runs again once. The clear callback calls
        // init whether or not its exception is set.
        SendBird.init(getAppId(), BaseApplication.getAppContext(), true, new InitResultHandler() {
            @Override
            public void onInitFailed(SendBirdException e) {
                FileLogger.error("SendbirdManager", "Init failed with exception.", e);

                // Second failure in a row: clear the flag, so a future init() is retried once
                // more, and give up.
                if (initRetriedAfterClear) {
                    initRetriedAfterClear = false;
                    return;
                }
                // Must be set before clearCachedData, because the re-init started from its
                // callback reads this flag on failure.
                initRetriedAfterClear = true;

                SendBird.clearCachedData(BaseApplication.getAppContext(), new CompletionHandler() {
                    @Override
                    public void onCompleted(SendBirdException e) {
                        FileLogger.error("SendbirdManager", "Init clearCachedData failed with exception. Calling init again.", e);

                        // Runs even when the clear itself reported an exception. The flag bounds
                        // this to one extra init per failure chain.
                        SendbirdManager.init();
                    }
                });
            }

            @Override
            public void onInitSucceed() {
                // A success resets the retry budget, so a failure after a later init() is retried
                // once again.
                initRetriedAfterClear = false;
                FileLogger.debug("SendbirdManager", "Init onInitSucceed.");
            }

            @Override
            public void onMigrationStarted() {
                FileLogger.debug("SendbirdManager", "Init onMigrationStarted. Called when there's an update in Sendbird server.");
            }
        });
    }

    /**
     * Reads the stored epoch millis for the last messaging access and compares them with now in
     * the device default calendar. A missing preference reads as 0 and returns false. Both fields
     * must match: a stored time in the same month of a previous year returns false.
     */
    public static boolean isLastAccessThisMonth() {
        long lastAccessTime;

        lastAccessTime = AppPreferences.getInstance().getLong("APP_SENDBIRD_MESSAGING_LAST_ACCESS_TIME", 0L);
        if (lastAccessTime == 0) {
            return false;
        }

        Calendar date = Calendar.getInstance();
        Calendar lastAccessTimeCalendar = Calendar.getInstance();
        lastAccessTimeCalendar.setTime(new Date(lastAccessTime));

        FileLogger.debug("SendbirdManager", "isLastAccessThisMonth month = " + lastAccessTimeCalendar.get(Calendar.MONTH) + " , year = " + lastAccessTimeCalendar.get(Calendar.YEAR));

        // Calendar.MONTH is zero-based on both sides, so the comparison is consistent. Only the
        // year check tells apart the same month in different years.
        return lastAccessTimeCalendar.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && lastAccessTimeCalendar.get(Calendar.YEAR) == date.get(Calendar.YEAR);
    }


    /**
     * Returns without effect unless the MESSAGING_MOBILE setting is on and the user has a valid
     * session, is confirmed, has accepted the EULA and finished first setup. Tapping the
     * notification opens BaseActivity with the channel url and ACTION 1006 as extras.
     */
    private void showNotification(Context context, String message, String channelUrl) {
        if (!AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
            return;
        }

        // Show notification only for a logged-in user who completed the setup.
        if (UserManager.hasValidSession() && UserManager.isUserConfirmed() && UserManager.hasEulaAccepted()
                && UserManager.isFirstSetupDone()) {
            Intent mainActivityIntent = new Intent(context, BaseActivity.class);
            mainActivityIntent.putExtra("groupChannelUrl", channelUrl);
            mainActivityIntent.putExtra("ACTION", 1006);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 and this
            // intent, so the latest channel url is the one delivered. From API 31 Android requires
            // an explicit mutability flag, hence FLAG_MUTABLE there.
            int intentFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_CANCEL_CURRENT;

            ActivityOptions activityOptions = ActivityOptions.makeBasic();

            // From API 34 the options must allow a background activity start, or the pending
            // intent may be blocked from launching BaseActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    mainActivityIntent, intentFlag, activityOptions.toBundle());

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Uses notification channel AFM_DEFAULT_CHANNEL with a fixed title; the message text
            // is set separately below. setLights blinks for 100 ms on and 1900 ms off.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "AFM_DEFAULT_CHANNEL")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.primary_dark_color))
                    .setContentTitle("Fleet Messaging")
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setLights(ContextCompat.getColor(context, R.color.primary_dark_color)
                            , 100, 1900)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pendingIntent);

            notificationBuilder.setContentText(message);

            // Posted with notification id 1006 and the application context rather than the passed
            // context.
            NotificationUtils.showNotification(BaseApplication.getAppContext(), 1006, notificationBuilder.build());
        }
    }

    /**
     * Passthrough to ConnectionManager.registerHandler. Callers pair each key with
     * removeConnectionHandler on every completion path shown, so the handlers do not linger.
     */
    public void addConnectionHandler(String key, ConnectionManager.ConnectionHandler connectHandler) {
        ConnectionManager.registerHandler(key, connectHandler);
    }

    /**
     * When mobile messaging is turned off, performs a logout with the stored FCM token instead of
     * a disconnect. Otherwise it skips an already CLOSED connection and asks ConnectionManager to
     * disconnect.
     */
    public void disconnect() {
        FileLogger.debug("SendbirdManager", "disconnect, connectionState " + SendBird.getConnectionState());

        if (!AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
            logout(AppPreferences.getInstance().getString("FCM_PUSH_TOKEN", null));

            return;
        }

        if (SendBird.getConnectionState() == SendBird.ConnectionState.CLOSED) {
            return;
        }

        ConnectionManager.disconnect(true);
    }

    /**
     * Expects a payload like {"channel":{"channel_url":...}}. On a JSONException the error is
     * logged, channelUrl stays null, and the notification is still shown without a channel.
     */
    public void handleNotificationMessage(String message, JSONObject sendbirdData) {
        String channelUrl = null;
        try {
            JSONObject channel = (JSONObject) sendbirdData.get("channel");
            channelUrl = (String) channel.get("channel_url");
        } catch (JSONException e) {
            FileLogger.error("SendbirdManager", "handleNotificationMessageReceived", e);
        }

        showNotification(BaseApplication.getAppContext(), message, channelUrl);
    }

    /**
     * Local cleanup runs first: the sync-manager flag is cleared and the contacts provider is
     * reset, dropping its cache and singleton. This happens even when there is no push token to
     * unregister. Token unregistration waits for a connection through the logout handler.
     */
    public void logout(final String pushId) {
        // Clear the sync manager setup flag.
        AppPreferences.getInstance().putBoolean("APP_SENDBIRD_IS_SYNC_MANAGER_SETUP_AFTER_LOGIN", false);

        SendBirdContactsProvider.getInstance().reset();

        FileLogger.debug("SendbirdManager", "logoutFromSendbirdInternal pushId " + pushId);

        // No push token to unregister.
        if (AppUtils.isBlankString(pushId)) {
            return;
        }

        addConnectionHandler("CONNECTION_HANDLER_LOGOUT", new ConnectionManager.ConnectionHandler() {
            @Override
            public void onConnected(boolean reconnect) {
                FileLogger.debug("SendbirdManager", "logoutFromSendbirdInternal Connection successful.");

                SendBird.unregisterPushTokenForCurrentUser(pushId, new SendBird.UnregisterPushTokenHandler() {
                    @Override
                    public void onUnregistered(SendBirdException e) {
                        if (e != null) {
                            FileLogger.error("SendbirdManager", "Push unregsiter fail.", e);
                        } else {
                            FileLogger.debug("SendbirdManager", "Push unregsiter success.");
                            // SB_SET_PUSH_REGISTERED is cleared only on success. A failed
                            // unregister leaves the stored value unchanged.
                            AppPreferences.getInstance().putBoolean("SB_SET_PUSH_REGISTERED", false);
                        }

                        removeConnectionHandler("CONNECTION_HANDLER_LOGOUT");
                    }
                });
            }

            @Override
            public void onError(SendBirdException ex) {
                FileLogger.debug("SendbirdManager", "logoutFromSendbirdInternal Connection failed.");

                removeConnectionHandler("CONNECTION_HANDLER_LOGOUT");
            }
        });
    }

    /**
     * On connection, requests a distinct group channel containing otherUserId, so an existing
     * channel with the same members is returned rather than duplicated. It then navigates to the
     * chat fragment for that channel. Any failure shows a generic error dialog.
     */
    public void openChatWindow(final String otherUserId, final String sharedMessage) {
        addConnectionHandler("CONNECTION_HANDLER_CHAT_WINDOW", new ConnectionManager.ConnectionHandler() {
            @Override
            public void onConnected(boolean reconnect) {
                GroupChannelParams params = new GroupChannelParams();
                params.addUserId(otherUserId);
                params.setDistinct(true);

                // The data string records the two initial members as comma-joined ids. For current
                // user a and other user b it is {"channelType":0,"initialMembers":"a,b"}. If
                // building it throws, the channel is requested without data.
                try {
                    params.setData(new JSONObject().put("channelType", 0).put("initialMembers", UserManager.getCurrentUser().userId
                            + "," + otherUserId).toString());
                } catch (JSONException e) {
                    FileLogger.error("SendbirdManager", e.getMessage(), e);
                }

                GroupChannel.createDistinctChannelIfNotExist(params, new GroupChannel.GroupChannelCreateDistinctChannelIfNotExistHandler() {
                    @Override
                    public void onResult(GroupChannel groupChannel, boolean bCreateNew, SendBirdException e) {
                        if (e != null) {
                            AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.unexpected_error_msg);
                            FileLogger.debug("SendbirdManager", "GroupChannel create Exception is :" + e.getMessage());

                            removeConnectionHandler("CONNECTION_HANDLER_CHAT_WINDOW");
                            return;
                        }

                        // The fragment receives the channel url and, only when it is non-blank,
                        // the shared message to prefill.
                        SBChatMessageFragment chatMessageFragment = new SBChatMessageFragment();
                        Bundle args = new Bundle();
                        args.putString("GROUP_CHANNEL_URL", groupChannel.getUrl());
                        if (!AppUtils.isBlankString(sharedMessage)) {
                            args.putString("ARGS_KEY_SHARED_MESSAGE", sharedMessage);
                        }
                        chatMessageFragment.setArguments(args);

                        AppNavigator.getInstance().navigateTo(chatMessageFragment);

                        removeConnectionHandler("CONNECTION_HANDLER_CHAT_WINDOW");
                    }
                });

            }

            @Override
            public void onError(SendBirdException ex) {
                // Show error msg that it's a network issue.
                AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.unexpected_error_msg);

                removeConnectionHandler("CONNECTION_HANDLER_CHAT_WINDOW");
            }
        });
    }

    public void removeConnectionHandler(String key) {
        ConnectionManager.unregisterHandler(key);
    }

    /**
     * Registers the stored FCM token for the current Sendbird user once connected, and records the
     * outcome in SB_SET_PUSH_REGISTERED. An error or a PENDING status stores false; any other
     * status stores true. A null token returns before any handler is registered.
     */
    public void updatePushToken() {
        final String pushToken = AppPreferences.getInstance().getString("FCM_PUSH_TOKEN", null);

        // No push token yet. Bail out
        if (pushToken == null) {
            return;
        }

        // Initiate connection.
        addConnectionHandler("CONNECTION_HANDLER_UPDATE_PUSH_TOKEN", new ConnectionManager.ConnectionHandler() {
            @Override
            public void onConnected(boolean reconnect) {
                FileLogger.debug("SendbirdManager", "updateCurrentUserPushToken : connection done.");

                // Update token
                SendBird.registerPushTokenForCurrentUser(pushToken, new SendBird.RegisterPushTokenWithStatusHandler() {
                    @Override
                    public void onRegistered(SendBird.PushTokenRegistrationStatus status, SendBirdException e) {
                        if (e != null) {
                            // Error!!
                            FileLogger.warn("SendbirdManager", "updateCurrentUserPushToken : Error while registering token.", e);
                            AppPreferences.getInstance().putBoolean("SB_SET_PUSH_REGISTERED", false);

                            removeConnectionHandler("CONNECTION_HANDLER_UPDATE_PUSH_TOKEN");

                            return;
                        }

                        // Always check the status.
                        if (status == SendBird.PushTokenRegistrationStatus.PENDING) {
                            // Registration is pending until a connection is available.
                            FileLogger.debug("SendbirdManager", "updateCurrentUserPushToken : Connection required to register push token.");
                            // A PENDING status counts as not registered, so a later
                            // updatePushToken call can try again.
                            AppPreferences.getInstance().putBoolean("SB_SET_PUSH_REGISTERED", false);

                            removeConnectionHandler("CONNECTION_HANDLER_UPDATE_PUSH_TOKEN");

                            return;
                        }

                        // Push notification registered successfully.
                        AppPreferences.getInstance().putBoolean("SB_SET_PUSH_REGISTERED", true);
                        // Reached only when there is no exception and the status is not PENDING.
                        FileLogger.debug("SendbirdManager", "updateCurrentUserPushToken : Push registration success.");

                        removeConnectionHandler("CONNECTION_HANDLER_UPDATE_PUSH_TOKEN");
                    }
                });
            }

            @Override
            public void onError(SendBirdException ex) {
                FileLogger.debug("SendbirdManager", "updateCurrentUserPushToken : connection failed.");

                removeConnectionHandler("CONNECTION_HANDLER_UPDATE_PUSH_TOKEN");
            }
        });
    }

    /**
     * Callback used by SendBirdContactsProvider.registerListener. In that class onSuccess is
     * always passed true. For failures it builds onError messages whose obj is a
     * CommunicationException, except on web service failure, where the task's own Message is
     * forwarded. showError is false for the network and web service failures and true for the
     * rest.
     */
    public interface ResultListener {

        void onError(Message msg, boolean showError);

        void onSuccess(boolean nextStep);
    }
}
