package com.evvivan.sendbird.utils;

import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;
import app.chat.storage.EvvivanChatUser;
import app.chat.storage.SendbirdUser;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.sendbird.android.ApplicationUserListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserListQuery;

import java.util.stream.Collectors;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Provides the SendBird user contacts used whenever a user needs to be chosen. The users are
 * cached in the local db and in memory in the format understandable by SendBird APIs.
 */
public class SendBirdContactsProvider {

    /**
     * Guarded by lock together with userCache. reset sets it back to null, so the next getInstance
     * starts with an empty cache and no listener.
     */
    private static SendBirdContactsProvider instance = null;
    private static final Object lock = new Object();

    /**
     * True from the start of a server fetch or a page load until finishFetch. Only fetchContacts
     * checks it, so connection events while a pass runs do not start a second pass.
     */
    private boolean fetchInProgress = false;
    /**
     * Keyed by getUserId() of each User. Cleared after a full load so the next read rebuilds it from the
     * db.
     */
    private final Map<String, User> userCache = new HashMap<>();
    private SendbirdManager.ResultListener callback;

    private SendBirdContactsProvider() {

    }

    // Clears the user cache and drops the instance.
    public void reset() {
        // finishFetch also removes the connection handler, so a later connection cannot start a
        // fetch on the dropped instance.
        synchronized (lock) {
            finishFetch();
            userCache.clear();

            instance = null;
        }
    }

    private void finishFetch() {
        fetchInProgress = false;
        // Removing the event handler for current SendBird connection.
        SendbirdManager.getInstance().removeConnectionHandler("CONNECTION_HANDLER_CONTACT_PROVIDER");
    }

    public static SendBirdContactsProvider getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SendBirdContactsProvider();
            }

            return instance;
        }
    }

    private void fetchContacts() {
        // If a call is already in progress bail out.
        if (fetchInProgress) {
            return;
        }

        // Do we require a server call to fetch user list from Sendbird APIs.
        // If timestamp is not present or expired it will do server call.
        boolean isServerCallRequired = AppUtils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.SENDBIRD_CHAT_CONTACTS,
                SendbirdUser.class, null);

        FileLogger.debug("SendBirdContactsProvider", "fetchContactList isServerCallRequired " + isServerCallRequired);

        // The sync timestamp is written only after every page is processed, so an interrupted pass
        // makes the next connection call the server again.
        if (isServerCallRequired) {
            // Refresh user list from server
            fetchUsersFromServer();
        } else {
            // User list is not expired, load users from cache
            loadUsers();
        }
    }

    private void fetchUsersFromServer() {
        fetchInProgress = true;

        // The listener gets code -101 with showError false, since the toast has already told the
        // user.
        if (!NetworkUtils.isNetworkAvailable()) {
            AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.TOAST_LENGTH);
            // Notify listener for error.
            if (callback != null) {
                Message msg = new Message();
                msg.obj = new CommunicationException(-101,
                        BaseApplication.getAppContext().getString(R.string.no_network_msg));
                callback.onError(msg, false);
            }

            finishFetch();

            return;
        }


        FileLogger.debug("SendBirdContactsProvider", "Fetching people to send messages");


        // The task saves chat users to the local db and the handler reads them back from there.
        // msg.what 1 is success, 0 is failure.
        EvvivanChatUserListCommTask task = new EvvivanChatUserListCommTask(UserManager.getUserName(null), new CommunicationHandler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {

                        // Count the chat users saved in local db by the task.
                        int userCount = DatabaseManager.getInstance().count(EvvivanChatUser.class, null);
                        FileLogger.debug("SendBirdContactsProvider", "EvvivanChatUserListCommTask count " + userCount);

                        // With no chat users, success is reported but the sync timestamp stays
                        // unset, so the next connection asks the server again.
                        if (userCount == 0) {
                            if (callback != null) {
                                callback.onSuccess(true);
                            }

                            finishFetch();
                        } else {
                            // Loading saved users from cache to complete the users loading.
                            loadUsers();
                        }

                        break;
                    }

                    case 0: {
                        FileLogger.debug("SendBirdContactsProvider", "EvvivanChatUserListCommTask fail ");
                        // Notify listener on web service errors.
                        if (callback != null) {
                            // The task's own message is passed on unchanged.
                            callback.onError(msg, false);
                        }

                        finishFetch();

                        break;
                    }
                }
            }
        });
        // Fetch the chat users from the server in background.
        CommunicationService.getInstance().enqueue(task);

    }

    // Filters the cached users by nickname.
    public Map<String, User> filterUsers(String filter, Map<String, User> userCandidates) {
        synchronized (lock) {
            // A passed map is changed in place. Matching cached users are added, non-matching
            // cached users are removed, and keys absent from the cache are kept.
            if (userCandidates == null) {
                userCandidates = new HashMap<String, User>();
            }

            // Refresh the in-memory cache if it is empty or its size differs from the
            // number of users saved in db.
            int userListCount = DatabaseManager.getInstance().count(SendbirdUser.class, null);

            // Example: 40 rows in db and 38 cached reloads all 40. Equal counts keep the cache
            // even if the rows themselves changed.
            if (userCache.isEmpty() || userCache.size() != userListCount) {
                // Update member list in memory.
                cacheUsers(this.toSendbirdUsers(DatabaseManager.getInstance().findAll(SendbirdUser.class,
                        null)));
            }

            // Matching is a case-insensitive substring test on getNickname(). An empty filter keeps every
            // cached user.
            if (filter == null) {
                userCandidates.putAll(userCache);
            } else{
                for (User user : userCache.values()) {
                    if (user.getNickname().toLowerCase().contains(filter.toLowerCase())) {
                        userCandidates.put(user.getUserId(), user);
                    } else {
                        userCandidates.remove(user.getUserId());
                    }
                }
            }

            // Peer chat or an admin role skips the id filter below.
            if (AppSettings.getInstance().getBoolean("driver.peer.chat", false)
                    || UserManager.getUserRole() == UserType.ADMIN
                    || UserManager.getUserRole() == UserType.WEB_ADMIN) {
                return userCandidates;
            }

            // If current logged in user is an admin, then return all users fetched.
            // Else filter out the userIds not in the list.
            Set<String> nonPeerChatIds = AppPreferences.getInstance().getStringSet("APP_CHAT_NON_PEER_DRIVERS_ID_SET", null);
            // Without a stored set nothing is removed. The set holds the ids that cacheUsers saw
            // with a userTypeId other than 4.
            if (null != nonPeerChatIds) {
                Iterator<Map.Entry<String, User>> it = userCandidates.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, User> e = it.next();
                    if (!nonPeerChatIds.contains(e.getKey())) {
                        it.remove();
                    }
                }
            }

            return userCandidates;
        }
    }


    /**
     * Rebuilds each User from the JSON stored by loadUsers through serialize().
     */
    private List<User> toSendbirdUsers(List<SendbirdUser> userList) {
        List<User> sendbirdUsers = new ArrayList<>();
        for (SendbirdUser sbUser : userList) {

            User user = User.buildFromSerializedData(sbUser.getUserJson());
            sendbirdUsers.add(user);
        }

        return sendbirdUsers;
    }


    private void loadUsers() {
        fetchInProgress = true;

        FileLogger.debug("SendBirdContactsProvider", "Check Sendbird connection state " + SendBird.getConnectionState());

        // Only query users when connected to SendBird with a valid session.
        if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN && UserManager.hasValidSession()) {

            // Picking the first 100 users from db which is unprocessed.
            String condition = "IS_SENDBIRD_CAL_PROCESSED=0";
            String orderBy = "FIRST_NAME ASC";
            String limit = "100";

            // Pages are 100 rows ordered by first name. Rows leave the unprocessed set once
            // marked, so each round reads the next page.
            final ArrayList<EvvivanChatUser> chatUsers = DatabaseManager.getInstance().query(EvvivanChatUser.class,
                    condition, orderBy, limit);

            // If no more users available exit
            if (chatUsers.isEmpty()) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                finishFetch();

                return;
            }

            // The page's ids form the query's id list, and the query limit of 100 matches the page
            // size.
            List<String> userIds = chatUsers.stream()
                    .map(new ChatUserIdMapper())
                    .collect(Collectors.toList());

            final ApplicationUserListQuery listQuery = SendBird.createApplicationUserListQuery();
            listQuery.setLimit(100);
            listQuery.setUserIdsFilter(userIds);
            listQuery.next(new UserListQuery.UserListQueryResultHandler() {
                @Override
                public void onResult(List<User> users, SendBirdException ex) {
                    FileLogger.debug("SendBirdContactsProvider", "exception e " + ex);

                    // Error while fetching users. Bail out.
                    if (ex != null) {
                        // The pass stops here and the page stays unprocessed, so it is read again
                        // on the next pass.
                        if (callback != null) {
                            Message msg = new Message();
                            msg.obj = new CommunicationException(ex.getCode(), ex.getMessage());
                            callback.onError(msg, true);
                        }

                        finishFetch();

                        return;
                    }

                    // The db writes run off the callback thread. Each page gets its own
                    // single-thread executor, and the next page is started from it.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<SendbirdUser> usersToSave = new ArrayList<SendbirdUser>();
                            // Appended user list with the newly added users from sendbird server queried
                            for (User user : users) {
                                // Users with isActive() false are not saved, but their chat rows are
                                // still marked processed below.
                                if (!user.isActive()) {
                                    continue;
                                }

                                SendbirdUser sendbirdUser = new SendbirdUser();
                                sendbirdUser.setUserId(user.getUserId());

                                // When the user type id is not set properly we will fetch from local db and
                                // populate the object.

                                if (!AppUtils.isBlankString(user.getMetaData("userTypeId"))) {
                                    // A non-blank userTypeId must parse as an integer, or parseInt
                                    // throws here.
                                    sendbirdUser.setUserTypeId(Integer.parseInt(user.getMetaData("userTypeId")));
                                } else {
                                    // There might be instances where user type ids didn't get populated.
                                    // In that case, we'll set it here.

                                    FileLogger.error("SendBirdContactsProvider", "Found sendbird user without userType." + user);

                                    DatabaseManager databaseManager = DatabaseManager
                                            .getInstance();
                                    // query chat users for a particular user id.
                                    String condition = "USER_ID='"
                                            + (user.getUserId() == null ? null : user.getUserId().replace("'", "''")) + "'";

                                    // Single quotes in the id are doubled so it stays inside the
                                    // SQL literal.
                                    ArrayList<EvvivanChatUser> queryResult = databaseManager.findAll(
                                            EvvivanChatUser.class, condition);

                                    if (!queryResult.isEmpty()) {
                                        // Written into getMetaData() before serialize() is taken, so the stored JSON
                                        // carries userTypeId for cacheUsers.
                                        user.getMetaData().put("userTypeId", queryResult.get(0).userTypeId + "");
                                        user.getMetaData().put("customerId", UserManager.getLoginCustomerId(""));

                                        sendbirdUser.setUserTypeId(queryResult.get(0).userTypeId);
                                    } else {
                                        // skip this user.
                                        FileLogger.error("SendBirdContactsProvider", "User not found in DB.");
                                        continue;
                                    }
                                }

                                sendbirdUser.setUserJson(user.serialize());
                                usersToSave.add(sendbirdUser);
                            }

                            // Store Sendbird users to db.
                            DatabaseManager.getInstance().saveAll(usersToSave);

                            // Mark the chat users as processed.
                            for (EvvivanChatUser chatUser : chatUsers) {
                                // Every row of the page is marked, including ids SendBird did not
                                // return, so the loop always advances.
                                chatUser.setSendbirdCallProcessed(1);
                            }
                            DatabaseManager.getInstance().saveAll(chatUsers);

                            // If there are more unprocessed users left in db continue fetching them.
                            boolean queryMore = listQuery.hasNext();

                            // Continues while hasNext() is true or unprocessed rows remain. loadUsers
                            // then runs again on this executor thread.
                            if (queryMore || DatabaseManager.getInstance().count(EvvivanChatUser.class,
                                    "IS_SENDBIRD_CAL_PROCESSED=0") > 0) {
                                // Recursively loading the users from cache to complete the users loading.
                                loadUsers();
                            } else {
                                // Forces the next filterUsers or getUser to rebuild the cache from
                                // the rows saved above.
                                synchronized (lock) {
                                    userCache.clear();
                                }
                                // The display name is passed as userId and compared with getNickname()
                                // inside.
                                updateCurrentUserInfo(UserManager.getCurrentUser().getDisplayName()
                                        , UserManager.getCurrentUser().profilePicUrl);

                                // The timestamp is set after the success callback. finishFetch
                                // also runs inside updateCurrentUserInfo.
                                if (callback != null) {
                                    callback.onSuccess(true);
                                }

                                // All users loaded. Update timestamp.
                                AppUtils.setTimestampPref(ApiEndpoint.SENDBIRD_CHAT_CONTACTS,
                                        UserManager.getUserName(null));

                                FileLogger.debug("SendBirdContactsProvider", "loadFullUserList success");

                                finishFetch();
                            }

                        }
                    });
                    executor.shutdown();
                }
            });
        } else {
            // A closed connection or a missing session reports the no-network text with code -101
            // and showError true.
            if (callback != null) {
                Message msg = new Message();
                msg.obj = new CommunicationException(-101, BaseApplication.getAppContext()
                        .getString(R.string.no_network_msg));
                callback.onError(msg, true);
            }

            finishFetch();
        }
    }

    private void cacheUsers(List<User> userList) {
        synchronized (lock) {
            // A null list leaves both the cache and the stored set unchanged. Otherwise the set is
            // replaced with the ids from this call only.
            if (userList != null) {
                HashSet<String> driverIds = new HashSet<>();
                for (User user : userList) {
                    userCache.put(user.getUserId(), user);
                    // Every user is cached even when its userTypeId is missing or not a number.
                    // Those ids are logged and left out of the set.
                    try {
                        // Save the drivers ID who are not part of peer list of admin users.
                        if (Integer.parseInt(user.getMetaData("userTypeId")) != 4) {
                            driverIds.add(user.getUserId());
                        }
                    } catch (Exception e) {
                        FileLogger.error("SendBirdContactsProvider", "Error parsing userTypeId for the sendbird user." + user);
                    }
                }

                // Save the drivers ID who are not part of peer list of admin users.
                AppPreferences.getInstance().putStringSet("APP_CHAT_NON_PEER_DRIVERS_ID_SET", driverIds);
            }
        }
    }

    /**
     * One listener is kept; registering again replaces it. The handler runs fetchContacts on every
     * connection until finishFetch removes it, and a pass ends in finishFetch whether it succeeds
     * or fails.
     */
    public void registerListener(SendbirdManager.ResultListener callback) {
        FileLogger.debug("SendBirdContactsProvider", "Check Sendbird connection state " + SendBird.getConnectionState());
        this.callback = callback;

        // We will remove this connection handler on completion of cache build process.
        SendbirdManager.getInstance().addConnectionHandler("CONNECTION_HANDLER_CONTACT_PROVIDER", connectionHandler);
    }

    public User getUser(String sbUserId) {
        // Reloads from the db only when the cache is empty. A partly filled cache is used as it
        // is.
        synchronized (lock) {
            if (userCache.isEmpty()) {
                cacheUsers(toSendbirdUsers(DatabaseManager.getInstance().findAll(SendbirdUser.class,
                        null)));
            }

            return userCache.get(sbUserId);
        }
    }

    private void updateCurrentUserInfo(String userId, String profileImageUrl) {

        User user = SendBirdContactsProvider.getInstance().getUser(UserManager.getCurrentUser().userId);

        // No update is sent when getNickname() equals the passed name and either no image is passed while
        // getProfileUrl() is blank, the default image or hosted on sendbird.com, or getProfileUrl() equals the passed url.
        if (user != null && user.getNickname().equals(userId) && (AppUtils.isBlankString(profileImageUrl) && (AppUtils.isBlankString(user.getProfileUrl())
                || user.getProfileUrl().endsWith("profile-default.png") || user.getProfileUrl().contains("sendbird.com"))
                || (!AppUtils.isBlankString(user.getProfileUrl()) && user.getProfileUrl().equals(profileImageUrl)))) {

            FileLogger.debug("SendBirdContactsProvider", "updateCurrentUserInfo not required");

            finishFetch();
        } else {
            // finishFetch runs whatever the result of updateCurrentUserInfo.
            SendBird.updateCurrentUserInfo(userId, profileImageUrl, new SendBird.UserInfoUpdateHandler() {
                @Override
                public void onUpdated(SendBirdException e) {
                    FileLogger.warn("SendBirdContactsProvider", "updateCurrentUserInfo.", e);

                    finishFetch();
                }
            });
        }
    }

    private final ConnectionManager.ConnectionHandler connectionHandler = new ConnectionManager.ConnectionHandler() {
        @Override
        public void onConnected(boolean reconnect) {
            // fetchInProgress keeps a reconnect from starting a second pass.
            fetchContacts();
        }

        @Override
        public void onError(SendBirdException ex) {
            // The flag is cleared and the handler removed before the listener is told.
            finishFetch();

            if (callback != null) {
                Message msg = new Message();
                msg.obj = new CommunicationException(ex.getCode(), ex.getMessage());
                callback.onError(msg, true);
            }
        }
    };
}
