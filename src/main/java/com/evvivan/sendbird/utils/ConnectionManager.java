package com.evvivan.sendbird.utils;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages sendbird connection
 */
public class ConnectionManager {
    /**
     * Keyed by caller, so registering again under the same key replaces the earlier handler.
     */
    private static final ConcurrentHashMap<String, ConnectionHandler> handlers;
    private static final Object LOCK = new Object();

    static {
        handlers = new ConcurrentHashMap<>(3);
    }

    /**
     * Attached only after a successful connect.
     */
    private static final SendBird.ConnectionHandler RECONNECT_HANDLER = new SendBird.ConnectionHandler() {

        @Override
        public void onReconnectStarted() {
            FileLogger.debug("ConnectionManager", "onReconnectStarted");
        }

        @Override
        public void onReconnectFailed() {
            FileLogger.debug("ConnectionManager", "onReconnectSucceeded");
            // Every registered handler receives onError with a null exception.
            for (ConnectionHandler handler : handlers.values()) {
                handler.onError(null);
            }
        }

        @Override
        public void onReconnectSucceeded() {
            FileLogger.debug("ConnectionManager", "onReconnectSucceeded");
            // Records the access time, registers the push token while the flag is unset, and
            // notifies handlers with isReconnect set to true.
            AppPreferences.getInstance().putLong("APP_SENDBIRD_MESSAGING_LAST_ACCESS_TIME", System.currentTimeMillis());

            if (!AppPreferences.getInstance().getBoolean("SB_SET_PUSH_REGISTERED", false)) {
                SendbirdManager.getInstance().updatePushToken();
            }

            for (ConnectionHandler handler : handlers.values()) {
                handler.onConnected(true);
            }
        }
    };

    @SuppressWarnings("WeakerAccess")
    public interface ConnectionHandler {

        /**
         * Called on connection established
         */
        void onConnected(boolean isReconnect);

        /**
         * Called on connection failed with error
         */
        void onError(SendBirdException e);
    }

    /**
     * Registers a {@link ConnectionHandler} for managing callbacks when client connects to sendbird server under {@code key}
     * <br/>
     * If client is already connected callback will be directly called.
     *
     * @param key               the key to register the handler
     * @param connectionHandler the handler
     */
    static void registerHandler(String key, ConnectionHandler connectionHandler) {
        // The handler is stored before the state check, so it also receives the callback of a
        // connect started here.
        handlers.put(key, connectionHandler);

        FileLogger.debug("ConnectionManager", "addConnectionManagementHandler connection state "
                + SendBird.getConnectionState());

        // OPEN answers at once, and CLOSED starts a connect. In any other state the handler waits
        // for the pending connect's callback.
        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
            connectionHandler.onConnected(false);
        } else if (SendBird.getConnectionState() == SendBird.ConnectionState.CLOSED) {
            connect(UserManager.getCurrentUser().userId);
        }
    }

    /**
     * Connect with sendbird chat server
     *
     * @param userId user identifier
     */
    private static void connect(String userId) {
        // The lock covers only starting the connect; the callback runs later, outside it.
        synchronized (LOCK) {
            SendBird.connect(userId, new SendBird.ConnectHandler() {
                @Override
                public void onConnected(User user, SendBirdException e) {
                    // Failure is either no user or an error. All handlers get onError, and e may
                    // be null when only the user is missing.
                    if (user == null || e != null) {
                        for (ConnectionHandler handler : handlers.values()) {
                            handler.onError(e);
                        }
                        return;
                    }

                    SendBird.addConnectionHandler("ConnectionManager", RECONNECT_HANDLER);

                    AppPreferences.getInstance().putLong("APP_SENDBIRD_MESSAGING_LAST_ACCESS_TIME", System.currentTimeMillis());

                    // The token is registered on every connect until SB_SET_PUSH_REGISTERED
                    // becomes true.
                    if (!AppPreferences.getInstance().getBoolean("SB_SET_PUSH_REGISTERED", false)) {
                        SendbirdManager.getInstance().updatePushToken();
                    }

                    for (ConnectionHandler handler : handlers.values()) {
                        handler.onConnected(false);
                    }
                }
            });
        }
    }

    /**
     * Disconnects from sendbird chat server.
     *
     * @param isForcedDisconnect Should be true if we want to force disconnect. Otherwise false.
     */
    static void disconnect(boolean isForcedDisconnect) {
        synchronized (LOCK) {
            FileLogger.debug("ConnectionManager", "connectionHandler size : " + handlers.size() +
                    " isForcedDisconnect : " + isForcedDisconnect);

            // Without force, the connection is dropped only when no handler remains, so other
            // registered screens stay connected.
            if (handlers.isEmpty() || isForcedDisconnect) {
                SendBird.disconnect(new SendBird.DisconnectHandler() {
                    @Override
                    public void onDisconnected() {
                        FileLogger.debug("ConnectionManager", "Disconnect successful.");
                    }
                });

                return;
            }

            FileLogger.debug("ConnectionManager", "Ignoring disconnect call.");
        }
    }

    /**
     * Unregisters the handler as callback on connect/disconnect from sendbird chat server registered under {@code key}
     *
     * @param key the key to unregister the handler
     */
    static void unregisterHandler(String key) {
        handlers.remove(key);

        // Removing the last handler triggers a non-forced disconnect.
        if (handlers.isEmpty()) {
            disconnect(false);
        }
    }

}
