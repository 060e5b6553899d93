/*
 * Lets the user choose where to send shared content: a contact or one of a few recent group
 * channels. The content is a text message or a file described by path, name, MIME type and
 * metadata, and arrives as fragment arguments. Picking a target opens SBChatMessageFragment with
 * those arguments passed on unchanged. Contacts come from the local user cache and
 * SendBirdContactsProvider, and userUpdateListener redraws them after a sync. Recent channels load
 * through a GroupChannelCollection that refreshChannelList builds once a connection handler fires,
 * and that handler is registered on resume when the network is available. Two flags guard the
 * flow: isOpeningChat stops double-opening on repeated taps, and isChannelListRefreshing stops
 * refreshes from overlapping. onPause detaches the handlers and disposes the collection.
 */
package com.evvivan.sendbird.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ChannelUtils;
import com.evvivan.sendbird.utils.ConnectionManager;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.sendbird.utils.SendBirdContactsProvider;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.sendbird.utils.UserNameComparator;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.utilities.TrackMeFragment;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.ui.widget.ListViewFullyExpanded;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelCollection;
import com.sendbird.android.GroupChannelParams;
import com.sendbird.android.Member;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;
import com.sendbird.android.GroupChannelListQuery;
import com.stfalcon.multiimageview.MultiImageView;

import database.DatabaseManager;

import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat.storage.SendbirdUser;

public class SBChatSharingFragment extends SBChatBaseFragment implements ConnectivityReceiver.ConnectivityListener {

    /**
     * The six shared fields are read in onCreateView and forwarded by openChannel. With no
     * arguments bundle at all they become empty strings, but a single key missing from a present
     * bundle leaves that field null.
     */
    private String sharedMessage;
    private String sharedMessageCustomType;
    private String sharedFilePath;
    private String sharedFileName;
    private String sharedFileMime;
    private String sharedFileMetaData;

    private ContactsAdapter contactsAdapter;
    private ChannelListAdapter channelListAdapter;
    private View recentChatsLabel;
    private RecyclerView recentChatsList;
    private ListViewFullyExpanded contactsList;
    private EmptyDataLayout contactsEmptyView;

    /**
     * Set true when a contact is tapped, before the channel request starts. Cleared on every early
     * error path of that click and at the end of openChannel, so further taps are ignored only
     * while one open is in progress.
     */
    private boolean isOpeningChat = false;
    /**
     * True from the start of refreshChannelList until its loadMore result arrives. Cleared in
     * onPause so a refresh cut off by pausing does not block the refresh on the next resume.
     */
    private boolean isChannelListRefreshing = false;
    /**
     * Holds the collection currently feeding the recent chats list. It is disposed before a new
     * one replaces it and again in onPause.
     */
    private GroupChannelCollection channelListQuery;
    /**
     * Number of locally cached SendbirdUser rows when the view was created. It picks the initial
     * state (the list or a loading view), and it later stops sync errors from hiding a list that
     * is already shown.
     */
    private int preSyncUserCount;

    /**
     * Registered with SendBirdContactsProvider in onCreateView. Both callbacks do nothing once the
     * fragment has no activity, because the views they touch belong to it.
     */
    private final SendbirdManager.ResultListener userUpdateListener = new SendbirdManager.ResultListener() {
        @Override
        public void onError(@NonNull Message message, boolean isServerError) {
            if (getActivity() == null) {
                return;
            }

            // On a server-side failure the database is counted again. If users are cached by now,
            // initViews is called and no error is shown.
            if(isServerError) {
                final int userCount = DatabaseManager.getInstance().count(SendbirdUser.class, null);
                FileLogger.debug("SBChatSharingFragment", "mGetContactsListener userCount " + userCount);
                if (userCount > 0) {
                    initViews();
                    return;
                }
            }

            // if there is no PreSyncUserCount, show error
            if (preSyncUserCount > 0) {
                return;
            }
            // Reached only when preSyncUserCount is 0, so no list was ever shown. Example:
            // preSyncUserCount 0, a network (non-server) error → the error message replaces the
            // loading indicator and the list stays hidden.
            contactsEmptyView.showErrorFromMessage(message);
            contactsEmptyView.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(boolean isAppToServer) {
            if (getActivity() == null) {
                return;
            }
            // Only a successful app-to-server sync redraws the contacts; other successes leave the
            // list as it is.
            if (isAppToServer) {
                showContacts();
            }
        }
    };

    /**
     * Attached to each collection built in refreshChannelList and detached in onPause. Added,
     * updated and deleted events all redraw the adapter from the collection's current list.
     */
    private final GroupChannelCollectionHandler channelChangeHandler = new GroupChannelCollectionHandler() {
        @Override
        public void onChannelsUpdated(GroupChannelContext context, @Nullable List<GroupChannel> groupChannel) {
            FileLogger.debug("SBChatSharingFragment", "onChannelsUpdated : size : " + groupChannel.size());
            if (getActivity() == null) {
                return;
            }
            // Each change callback replaces the whole adapter list with channelListQuery.getChannelList()
            // rather than applying the list passed in.
            channelListAdapter.setChannels(channelListQuery.getChannelList());
        }

        @Override
        public void onChannelsAdded(GroupChannelContext context, List<GroupChannel> groupChannels) {
            if (getActivity() == null) {
                return;
            }
            channelListAdapter.setChannels(channelListQuery.getChannelList());
        }

        @Override
        public void onChannelsDeleted(GroupChannelContext context, List<String> groupChannel) {
            FileLogger.debug("SBChatSharingFragment", "onChannelsDeleted : size : " + groupChannel.size());
            if (getActivity() == null) {
                return;
            }
            channelListAdapter.setChannels(channelListQuery.getChannelList());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read every time the view is created, so a recreated view gets the same
        // shared content again.
        if (getArguments() != null) {
            sharedMessage = getArguments().getString("ARGS_KEY_SHARED_MESSAGE");
            sharedMessageCustomType = getArguments().getString("ARGS_KEY_SHARED_MESSAGE_CUSTOM_TYPE");
            sharedFilePath = getArguments().getString("ARGS_KEY_SHARED_FILE_PATH");
            sharedFileName = getArguments().getString("ARGS_KEY_SHARED_FILE_NAME");
            sharedFileMime = getArguments().getString("ARGS_KEY_SHARED_FILE_MIME");
            sharedFileMetaData = getArguments().getString("ARGS_KEY_SHARED_FILE_META_DATA");
        } else {
            sharedMessage = "";
            sharedMessageCustomType = "";
            sharedFilePath = "";
            sharedFileName = "";
            sharedFileMime = "";
            sharedFileMetaData = "";
        }

        View view = inflater.inflate(R.layout.sb_fragment_chat_sharing, container, false);

        recentChatsLabel = view.findViewById(R.id.chat_sharing_recent_chats_label);
        recentChatsList = view.findViewById(R.id.chat_sharing_recent_chats_list);
        View contactsLabel = view.findViewById(R.id.chat_sharing_contacts_label);
        contactsList = view.findViewById(R.id.chat_sharing_contacts_list);
        contactsEmptyView = view.findViewById(R.id.chat_sharing_contacts_no_data_view);

        contactsEmptyView.setup(R.drawable.ic_no_chat_contact, R.string.chat_contacts_empty_msg);

        // The recent chats section starts hidden. Only refreshEmptyState shows it, and only after
        // a load has produced at least one channel.
        recentChatsLabel.setVisibility(View.GONE);
        recentChatsList.setVisibility(View.GONE);
        contactsLabel.setVisibility(View.VISIBLE);

        contactsAdapter = new ContactsAdapter();
        contactsList.setAdapter(contactsAdapter);
        // When cached users exist they are shown at once. Otherwise a loading message stays up
        // until userUpdateListener reports a result.
        preSyncUserCount = DatabaseManager.getInstance().count(SendbirdUser.class, null);
        FileLogger.debug("SBChatSharingFragment", "onCreateView preSyncUserCount " + preSyncUserCount);

        if (preSyncUserCount > 0) {
            showContacts();
        } else {
            contactsEmptyView.showLoading(R.string.chat_contacts_loading_msg);
            contactsEmptyView.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.GONE);
        }

        SendBirdContactsProvider.getInstance().registerListener(userUpdateListener);

        // Navigates to a chat, when a user is selected
        contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Messaging must be enabled ("MESSAGING_MOBILE", default false). This check comes
                // before the isOpeningChat guard, so a disabled tap never sets the flag.
                if (!SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
                    AppNavigator.getInstance().showMessagingDisabled();
                    return;
                }
                if (isOpeningChat) {
                    return;
                }
                isOpeningChat = true;
                // Without an OPEN connection the tap is refused and the flag is cleared again, so
                // the user can retry once the connection is back.
                if (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN) {
                    AppNavigator.getInstance().showDialog("Error", "Could not connect to chat. Please try again");
                    isOpeningChat = false;
                    return;
                }
                final User user = contactsAdapter.getItem(position);
                // A distinct channel with the tapped user: createDistinctChannelIfNotExist returns
                // the existing channel with exactly these members when there is one, so repeated
                // shares to the same contact land in the same conversation.
                GroupChannelParams params = new GroupChannelParams();
                params.addUserId(user.getUserId());
                params.setDistinct(true);

                // Channel data is JSON such as {"channelType":0,"initialMembers":"<me>,<them>"},
                // with the current user's id first. If building it throws, the error is logged and
                // the channel is requested without data.
                try {
                    params.setData(new JSONObject()
                            .put("channelType", 0)
                            .put("initialMembers", UserManager.getCurrentUser().userId + "," + user.getUserId())
                            .toString());
                } catch (JSONException e) {
                    FileLogger.error("SBChatSharingFragment", e.getMessage(), e);
                }

                GroupChannel.createDistinctChannelIfNotExist(params, new GroupChannel.GroupChannelCreateDistinctChannelIfNotExistHandler() {
                    @Override
                    public void onResult(GroupChannel groupChannel, boolean isCreated, SendBirdException e) {
                        // When the network is down, the toast shows the no-network string instead
                        // of the exception text. The flag is reset so another contact can be
                        // tried.
                        if (e != null) {
                            String errorMessage = !NetworkUtils.isNetworkAvailable() ? getString(R.string.no_network_msg) : e.getMessage();
                            AppNavigator.getInstance().showToast(errorMessage);
                            isOpeningChat = false;
                            return;
                        }

                        // isCreated is not consulted; a new channel and an existing channel are
                        // opened the same way.
                        openChannel(groupChannel.getUrl());
                    }
                });
            }
        });

        // Recent chats list; selecting a channel opens it
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recentChatsList.setLayoutManager(linearLayoutManager);
        // The adapter is created once per view and starts empty; refreshChannelList fills it after
        // a connection.
        channelListAdapter = new ChannelListAdapter();
        recentChatsList.setAdapter(channelListAdapter);
        recentChatsList.addItemDecoration(new DividerItemDecoration(BaseApplication.getAppContext(), LinearLayoutManager.VERTICAL));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        isChannelListRefreshing = false;
        // Uses the same key that onConnectivityChanged registers under, so the handler added on
        // resume is the one removed here.
        SendbirdManager.getInstance().removeConnectionHandler("CONNECTION_HANDLER_CHAT_SHARING");
        ConnectivityReceiver.getInstance().removeListener(this);

        // The handler is detached before disposal so no further change callbacks reach the adapter
        // while the fragment is paused.
        if (channelListQuery != null) {
            channelListQuery.setGroupChannelCollectionHandler(null);
            channelListQuery.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current network state is applied immediately, then every later change is reported.
        // Each reconnect registers the handler again under the same key.
        onConnectivityChanged(NetworkUtils.isNetworkAvailable());
        ConnectivityReceiver.getInstance().addListener(this);
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            // True when peer chat is off and the user is neither ADMIN nor WEB_ADMIN. Example: a
            // driver with "driver.peer.chat" false gives true; an ADMIN gives false whatever the
            // setting. It is computed once per connectivity change and captured by the handler
            // below.
            final boolean isLoadAdminTypeContactsOnly = !SettingsCache.getInstance().getBoolean("driver.peer.chat", false) &&
                    UserManager.getUserRole() != UserType.ADMIN && UserManager.getUserRole() != UserType.WEB_ADMIN;
            // Both callbacks refresh the list, so a load is attempted even when the connection
            // attempt reports an error.
            SendbirdManager.getInstance().addConnectionHandler("CONNECTION_HANDLER_CHAT_SHARING", new ConnectionManager.ConnectionHandler() {
                @Override
                public void onConnected(boolean isReconnected) {
                    FileLogger.debug("SBChatSharingFragment", "onResume onConnected reconnect " + isReconnected);
                    refreshChannelList(isLoadAdminTypeContactsOnly);
                }

                @Override
                public void onError(SendBirdException e) {
                    FileLogger.debug("SBChatSharingFragment", "onResume onConnectFailed e " + e);
                    refreshChannelList(isLoadAdminTypeContactsOnly);
                }
            });
        }
    }

    /**
     * Empty here; userUpdateListener calls it on a server error when cached users exist, so that
     * path shows no error.
     */
    @Override
    public void initViews() {

    }

    /**
     * users stays null until setUsers is first called, and getCount reports 0 for null so the list
     * is empty before the first load.
     */
    private static class ContactsAdapter extends BaseAdapter {

        List<User> users;

        @Override
        public int getCount() {
            return users == null ? 0 : users.size();
        }

        @Override
        public User getItem(int position) {
            // Valid only after setUsers and for positions below getCount.
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setUsers(List<User> userList) {
            // Sorts the list it is given in place; showContacts passes its own fresh copy, so no
            // shared list is reordered.
            Collections.sort(userList, new UserNameComparator());
            this.users = userList;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated with the navigator's activity, not the parent's context;
            // recycled rows are rebound as they are.
            if (convertView == null) {
                convertView = LayoutInflater.from(AppNavigator.getInstance().getActivity()
                ).inflate(R.layout.sb_list_item_chat_contact, parent, false);
            }

            TextView nickname = convertView.findViewById(R.id.text_user_list_nickname);
            ImageView profileImgView = convertView.findViewById(R.id.image_user_list_profile);

            User user = users.get(position);
            nickname.setText(user.getNickname());
            // The remote avatar loads only when an activity exists, the URL is non-empty and it
            // does not contain "sendbird.com". Every other case gets the no-picture drawable, so a
            // recycled row never keeps a previous user's image.
            if (AppNavigator.getInstance().getActivity() != null && !TextUtils.isEmpty(user.getProfileUrl()) &&
                    !user.getProfileUrl().contains("sendbird.com")) {
                ImageUtils.loadCircularImage(AppNavigator.getInstance().getActivity(), user.getProfileUrl(), profileImgView);
            } else {
                profileImgView.setImageResource(R.drawable.score_ic_nopic);
            }

            return convertView;
        }
    }

    /**
     * Adapter for the list of recent group channels.
     */
    public class ChannelListAdapter extends RecyclerView.Adapter {

        private List<GroupChannel> channels;
        /**
         * These five maps run the cover collage. targetPositions and targetChannels map each Glide
         * target to its slot and channel, and expectedImageCounts holds how many avatars a channel
         * URL needs (1–4). coverViews holds the view to draw into, and loadedBitmaps holds the
         * bitmaps received so far, keyed by slot. clearCaches empties all five together.
         */
        private final ConcurrentHashMap<com.bumptech.glide.request.target.SimpleTarget, Integer> targetPositions = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<com.bumptech.glide.request.target.SimpleTarget, GroupChannel> targetChannels = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<String, Integer> expectedImageCounts = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<String, MultiImageView> coverViews = new ConcurrentHashMap<>();
        private final ConcurrentHashMap<String, SparseArray<Bitmap>> loadedBitmaps = new ConcurrentHashMap<>();

        ChannelListAdapter() {
            channels = new ArrayList<GroupChannel>();
        }

        /**
         * Holds the views of one channel row; bind() is called from onBindViewHolder().
         */
        private class ChannelViewHolder extends RecyclerView.ViewHolder {

            TextView topicText;
            TextView lastMessageText;
            MultiImageView coverImage;

            ChannelViewHolder(View itemView) {
                super(itemView);
                topicText = itemView.findViewById(R.id.text_group_channel_list_topic);
                lastMessageText = itemView.findViewById(R.id.text_group_channel_list_message);
                coverImage = itemView.findViewById(R.id.image_group_channel_list_cover_multi_imageview);
                coverImage.setShape(MultiImageView.Shape.CIRCLE);
            }

            private void loadCoverImages(final Context context, final GroupChannel channel, final MultiImageView coverView) {
                // The member list is copied so removing the current user does not change the
                // channel's own list.
                List<Member> members = new ArrayList<>(channel.getMembers());

                for (Iterator<Member> iterator = members.iterator(); iterator.hasNext(); ) {
                    Member element = iterator.next();
                    if (element.getUserId().equals(UserManager.getCurrentUser().userId)) {
                        iterator.remove();
                    }
                }

                int size = members.size();
                // A channel whose only member is the current user gets no cover; the view is left
                // unchanged.
                if (size < 1) {
                    return;
                }

                // At most four avatars are loaded. Example: 6 other members → 4 requests for slots
                // 0–3, and the channel's expected count is 4.
                size = (size >= 4 ? 4 : size);
                // The URL is recorded before any request starts, so binding the same channel again
                // while its images load starts no duplicate requests; later binds go to the cached
                // branch below.
                if (!expectedImageCounts.containsKey(channel.getUrl())) {
                    expectedImageCounts.put(channel.getUrl(), size);
                    coverViews.put(channel.getUrl(), coverView);
                    coverView.clear();
                    for (int i = 0; i < size; i++) {
                        com.bumptech.glide.request.target.SimpleTarget target = new com.bumptech.glide.request.target.SimpleTarget() {
                            public void onBitmapReady(@NonNull Bitmap bitmap, @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                                GroupChannel targetChannel = targetChannels.get(this);
                                Integer targetPosition = targetPositions.get(this);

                                // After clearCaches (setChannels or a refresh) the target is no
                                // longer known, and its late result is dropped.
                                if (targetChannel == null || targetPosition == null) {
                                    return;
                                }

                                SparseArray<Bitmap> bitmaps = loadedBitmaps.get(targetChannel.getUrl());
                                if (bitmaps == null) {
                                    bitmaps = new SparseArray<>();
                                    loadedBitmaps.put(targetChannel.getUrl(), bitmaps);
                                }

                                // Bitmaps are stored by slot, not by arrival order, so the collage
                                // follows member order even when downloads finish out of order.
                                bitmaps.put(targetPosition, bitmap);

                                Integer targetSize = expectedImageCounts.get(targetChannel.getUrl());
                                // The view is drawn only when every expected bitmap has arrived.
                                // Example: expected 3, slots 2 then 0 arrive → 2 stored, nothing
                                // drawn; slot 1 arrives → 3 stored, and images 0, 1, 2 are added.
                                if (targetSize != null && targetSize == bitmaps.size()) {
                                    MultiImageView targetView = coverViews.get(targetChannel.getUrl());
                                    if (targetView != null) {
                                        // get(i) reads by key; this matches the index because the
                                        // keys are exactly 0 to size-1.
                                        for (int i = 0; i < bitmaps.size(); i++) {
                                            targetView.addImage(bitmaps.get(i));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                onBitmapReady((Bitmap) resource, transition);
                            }
                        };

                        targetPositions.put(target, i);
                        targetChannels.put(target, channel);

                        com.bumptech.glide.request.RequestOptions myOptions = new com.bumptech.glide.request.RequestOptions()
                                .dontAnimate()
                                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);

                        String url = members.get(i).getProfileUrl();

                        // The placeholder is loaded through Glide into the same target, so it
                        // fills its slot and counts toward the expected total. Without it, a
                        // member with no usable URL would keep the collage from ever drawing. The
                        // application context is used because context may be null here.
                        if (context == null || TextUtils.isEmpty(url) ||
                                url.contains("sendbird.com") ||
                                url.endsWith("profile-default.png")) {
                            com.bumptech.glide.Glide.with(BaseApplication.getAppContext()).asBitmap().load(R.drawable.score_ic_nopic).apply(myOptions).into(target);
                        } else {
                            com.bumptech.glide.Glide.with(context).asBitmap().load(members.get(i).getProfileUrl()).apply(myOptions).into(target);
                        }
                    }
                } else {
                    // On a later bind with no bitmaps yet, loading is still in progress, and the
                    // pending targets will draw into the view saved in coverViews.
                    final SparseArray<Bitmap> bitmaps = loadedBitmaps.get(channel.getUrl());
                    if (bitmaps == null) {
                        return;
                    }
                    final Integer targetSize = expectedImageCounts.get(channel.getUrl());
                    // The view is cleared before re-adding so a complete cached set is not
                    // appended on top of images already shown.
                    if (targetSize != null && targetSize == bitmaps.size()) {
                        coverView.clear();
                        for (int i = 0; i < bitmaps.size(); i++) {
                            coverView.addImage(bitmaps.get(i));
                        }
                    }
                }
            }

            void bind(final Context context, int position, final GroupChannel channel) {
                topicText.setText(ChannelUtils.getChannelName(channel));

                loadCoverImages(context, channel, coverImage);

                BaseMessage lastMessage = channel.getLastMessage();
                if (lastMessage != null) {
                    lastMessageText.setVisibility(View.VISIBLE);

                    // User and admin messages show their text. Any other message type is shown as
                    // a file message, using the formatted string with the sender's nickname.
                    if (lastMessage instanceof UserMessage) {
                        lastMessageText.setText(lastMessage.getMessage());

                    } else if (lastMessage instanceof AdminMessage) {
                        lastMessageText.setText(lastMessage.getMessage());

                    } else { // file message
                        String message = String.format(context.getString(R.string.group_channel_list_file_message_text), lastMessage.getSender().getNickname());
                        lastMessageText.setText(message);

                    }
                } else {
                    lastMessageText.setVisibility(View.INVISIBLE);

                }

                // Open the channel when the row is clicked
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openChannel(channel.getUrl());
                    }
                });
            }
        }

        void clearChannels() {
            channels.clear();
        }

        void clearCaches() {
            targetPositions.clear();
            targetChannels.clear();
            expectedImageCounts.clear();
            coverViews.clear();
            loadedBitmaps.clear();
        }

        /**
         * Every replacement drops all image caches, so rows bound afterwards request their avatars
         * again and results from earlier requests are ignored.
         */
        void setChannels(@NonNull List<GroupChannel> channels) {
            clearCaches();
            clearChannels();
            this.channels = channels;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return channels.size();
        }

        /**
         * getContext() is the fragment's and is null when detached; the cover loader then falls
         * back to the placeholder through the application context.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ((ChannelViewHolder) holder).bind(getContext(), position, channels.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.sb_list_item_group_channel, parent, false);
            // The row layout has member count, typing indicator, date and unread count, which are
            // hidden in this picker.
            itemView.findViewById(R.id.text_group_channel_list_member_count).setVisibility(View.GONE);
            itemView.findViewById(R.id.container_group_channel_list_typing_indicator).setVisibility(View.GONE);
            itemView.findViewById(R.id.text_group_channel_list_date).setVisibility(View.GONE);
            itemView.findViewById(R.id.text_group_channel_list_unread_count).setVisibility(View.GONE);
            return new ChannelViewHolder(itemView);
        }
    }

    private void openChannel(String channelUrl) {
        // Pop back to the chat home or Track Me screen, if open, before opening the chat window
        if (AppNavigator.getInstance().isScreenOpen(SBChatHomeFragment.class.getName())) {
            AppNavigator.getInstance().popTo(SBChatHomeFragment.class.getName());
        } else if (AppNavigator.getInstance().isScreenOpen(TrackMeFragment.class.getName())) {
            AppNavigator.getInstance().popTo(TrackMeFragment.class.getName());
        }

        // The message screen gets the channel URL plus all six shared fields, so the chosen chat
        // opens with the content ready to send.
        SBChatMessageFragment fragment = new SBChatMessageFragment();
        Bundle args = new Bundle();
        args.putString("GROUP_CHANNEL_URL", channelUrl);
        args.putString("ARGS_KEY_SHARED_MESSAGE", sharedMessage);
        args.putString("ARGS_KEY_SHARED_MESSAGE_CUSTOM_TYPE", sharedMessageCustomType);
        args.putString("ARGS_KEY_SHARED_FILE_PATH", sharedFilePath);
        args.putString("ARGS_KEY_SHARED_FILE_NAME", sharedFileName);
        args.putString("ARGS_KEY_SHARED_FILE_MIME", sharedFileMime);
        args.putString("ARGS_KEY_SHARED_FILE_META_DATA", sharedFileMetaData);

        fragment.setArguments(args);
        AppNavigator.getInstance().addFragment(fragment);
        // The flag is cleared only once navigation has been requested, which ends the guard
        // started by a contact tap.
        isOpeningChat = false;
    }

    private void refreshChannelList(boolean isLoadAdminTypeContactsOnly) {
        // A refresh already in flight makes later calls no-ops until its loadMore result clears
        // the flag.
        if (isChannelListRefreshing) {
            return;
        }
        if (channelListQuery != null) {
            channelListQuery.dispose();
        }

        isChannelListRefreshing = true;
        // The adapter is emptied first, so old channels and their cached covers disappear while
        // the new query loads.
        channelListAdapter.clearCaches();
        channelListAdapter.clearChannels();
        channelListAdapter.notifyDataSetChanged();

        // Load at most 5 channels, including empty ones
        final GroupChannelListQuery params = GroupChannel.createMyGroupChannelListQuery();
        params.setIncludeEmpty(true);
        params.setLimit(5);

        // Restrict the channels to the cached non-peer driver ids when peer chat is not allowed
        FileLogger.debug("SBChatSharingFragment", "refreshChannelList isLoadAdminTypeContactsOnly " + isLoadAdminTypeContactsOnly);
        if (isLoadAdminTypeContactsOnly) {
            // The allowed ids come from a cached preference set; when none is stored, null is
            // passed as the include filter.
            final Set<String> nonPeerDrivers = AppPreferences.getInstance().getStringSet("APP_CHAT_NON_PEER_DRIVERS_ID_SET", null);
            final List<String> list = nonPeerDrivers != null ? new ArrayList<>(nonPeerDrivers) : null;

            params.setUserIdsIncludeFilter(list, null);
        }

        final GroupChannelCollection.Builder builder = new GroupChannelCollection.Builder(params);
        // The change handler is set on the builder, so updates to the loaded channels keep
        // redrawing the adapter after the first page.
        builder.setGroupChannelCollectionHandler(channelChangeHandler);

        channelListQuery = builder.build();
        channelListQuery.loadMore(new OnChannelLoadResultHandler() {
            @Override
            public void onResult(List<GroupChannel> groupChannelList, SendBirdException e) {
                // The result arguments are not used: the adapter is refilled from the collection
                // even when e is set. Then the flag is cleared and the section visibility check is
                // scheduled.
                channelListAdapter.setChannels(channelListQuery.getChannelList());
                isChannelListRefreshing = false;
                refreshEmptyState();
            }
        });
    }

    private void showContacts() {
        // All provider users are taken and the current user's entry, when the provider has one, is
        // removed. A user therefore cannot share to themselves.
        Map<String, User> allUsers = SendBirdContactsProvider.getInstance().filterUsers(null, null);
        User self = SendBirdContactsProvider.getInstance().getUser(UserManager.getCurrentUser().userId);
        final List<User> users = new ArrayList<>(allUsers.values());
        if (self != null) {
            users.remove(self);
        }
        // The view changes are posted through the navigator's activity so this can run from
        // provider callbacks as well as from onCreateView.
        AppNavigator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactsAdapter.setUsers(users);
                // The empty view is reset before visibility is chosen. With zero users it stays
                // visible and the list is hidden; otherwise the list replaces it.
                contactsEmptyView.resetEmptyState();
                if (users.isEmpty()) {
                    contactsList.setVisibility(View.GONE);
                    contactsEmptyView.setVisibility(View.VISIBLE);
                } else {
                    contactsList.setVisibility(View.VISIBLE);
                    contactsEmptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshEmptyState() {
        // Runs 500 ms later on the main thread. It does nothing if another refresh began in the
        // meantime, and otherwise shows the label and list only when at least one channel is
        // loaded. Change callbacks from the collection do not schedule it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FileLogger.debug("SBChatSharingFragment", "refreshIsEmptyScreen isChannelListRefreshing " + isChannelListRefreshing);
                if (isChannelListRefreshing) {
                    return;
                }
                if (channelListAdapter.getItemCount() > 0) {
                    recentChatsLabel.setVisibility(View.VISIBLE);
                    recentChatsList.setVisibility(View.VISIBLE);
                } else {
                    recentChatsLabel.setVisibility(View.GONE);
                    recentChatsList.setVisibility(View.GONE);
                }
            }
        }, 500);
    }

    @Override
    protected String getScreenTitle() {
        // The title comes through the application context, so it can be resolved even when the
        // fragment is not attached.
        return BaseApplication.getAppContext().getString(R.string.chat_send_to);
    }

    @Override
    public String getLogTag() {
        return "SBChatSharingFragment";
    }

    @Override
    public String getScreenName() {
        return "Messaging";
    }
}
