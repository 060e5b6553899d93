package chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.BaseApplication;
import database.DatabaseManager;
import app.chat.storage.SendbirdUser;
import com.bumptech.glide.request.transition.Transition;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ChannelUtils;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.sendbird.utils.DateUtils;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.sendbird.utils.PulseAnimator;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.Member;
import com.sendbird.android.User;
import com.sendbird.android.AdminMessage;
import com.sendbird.android.UserMessage;
import com.stfalcon.multiimageview.MultiImageView;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists group channels. Avatar bitmaps arrive from separate asynchronous Glide loads and are
 * gathered in the maps below, keyed by channel.getUrl(), until a channel's set is complete.
 */
public class GroupChannelListAdapter extends RecyclerView.Adapter {
    private final List listItems;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Glide target to avatar index within its channel.
     */
    private final ConcurrentHashMap positions;
    /**
     * Glide target to the channel it loads for.
     */
    private final ConcurrentHashMap items;
    /**
     * channel.getUrl() to the number of avatars expected. Its presence also marks that loads were
     * started.
     */
    private final ConcurrentHashMap counts;
    /**
     * channel.getUrl() to the view that first requested the avatars.
     */
    private final ConcurrentHashMap imageViews;
    /**
     * channel.getUrl() to a SparseArray mapping avatar index to bitmap.
     */
    private final ConcurrentHashMap bitmaps;
    private final Context context;

    public interface OnItemClickListener {
        void onItemClick(GroupChannel groupChannel);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(GroupChannel groupChannel);
    }

    private class GroupChannelViewHolder extends RecyclerView.ViewHolder {
        MultiImageView coverMultiImageView;
        ImageView coverImageView;
        TextView dateView;
        TextView memberCountView;
        TextView messageView;
        TextView topicView;
        TextView unreadCountView;
        LinearLayout typingIndicatorContainer;

        GroupChannelViewHolder(View view) {
            super(view);
            topicView = (TextView) view.findViewById(R.id.text_group_channel_list_topic);
            messageView = (TextView) view.findViewById(R.id.text_group_channel_list_message);
            unreadCountView = (TextView) view.findViewById(R.id.text_group_channel_list_unread_count);
            dateView = (TextView) view.findViewById(R.id.text_group_channel_list_date);
            memberCountView = (TextView) view.findViewById(R.id.text_group_channel_list_member_count);
            MultiImageView multiImageView = (MultiImageView) view.findViewById(R.id.image_group_channel_list_cover_multi_imageview);
            coverMultiImageView = multiImageView;
            multiImageView.setShape(MultiImageView.Shape.CIRCLE);
            coverImageView = (ImageView) view.findViewById(R.id.image_group_channel_list_cover_imageview);
            this.typingIndicatorContainer = (LinearLayout) view.findViewById(R.id.container_group_channel_list_typing_indicator);
        }

        /**
         * Shows up to 4 avatars of members other than the current user. The first bind per channel
         * starts the loads. Later binds redraw from cache only once every bitmap has arrived, so a
         * partial set leaves the view untouched.
         */
        private void loadAvatars(final Context context, final GroupChannel channel, final MultiImageView multiImageView) {
            List memberList = new ArrayList<>(channel.getMembers());
            memberList.removeIf(member -> ((Member) member).getUserId().equals(UserManager.getCurrentUser().userId));
            int memberCount = memberList.size();
            // A channel whose only member is the current user gets no avatars.
            if (memberCount >= 1) {
                int avatarCount = Math.min(memberCount, 4);
                // Loads start once per channel until clearCaches runs.
                if (!counts.containsKey(channel.getUrl())) {
                    counts.put(channel.getUrl(), Integer.valueOf(avatarCount));
                    imageViews.put(channel.getUrl(), multiImageView);
                    multiImageView.clear();
                    for (int i = 0; i < avatarCount; i++) {
                        com.bumptech.glide.request.target.CustomTarget target = new com.bumptech.glide.request.target.CustomTarget() {
                            @Override
                            public void onLoadCleared(Drawable drawable) {
                            }

                            @Override
                            public void onResourceReady(Object resource, Transition transition) {
                                onBitmapReady((Bitmap) resource, transition);
                            }

                            public void onBitmapReady(Bitmap resource, Transition transition) {
                                // The target itself is the map key. After clearCaches both lookups
                                // return null and the bitmap is dropped.
                                BaseChannel groupChannel = (GroupChannel) items.get(this);
                                Integer position = (Integer) positions.get(this);
                                if (groupChannel != null && position != null) {
                                    SparseArray bitmapList = (SparseArray) bitmaps.get(groupChannel.getUrl());
                                    if (bitmapList == null) {
                                        bitmapList = new SparseArray();
                                        bitmaps.put(groupChannel.getUrl(), bitmapList);
                                    }

                                    // Storing by index keeps member order whatever order the loads
                                    // finish in.
                                    bitmapList.put(position, resource);
                                    Integer totalCount = (Integer) counts.get(groupChannel.getUrl());
                                    // Show the avatars only once every member's bitmap has arrived
                                    if (totalCount != null && totalCount == bitmapList.size()) {
                                        MultiImageView imageView = (MultiImageView) imageViews.get(groupChannel.getUrl());
                                        if (imageView != null) {
                                            // With size equal to the expected count, keys
                                            // 0..count-1 are all present, so get(i) never misses.
                                            for (int i = 0; i < bitmapList.size(); i++) {
                                                imageView.addImage((Bitmap) bitmapList.get(i));
                                            }

                                        }
                                    }
                                }
                            }
                        };
                        positions.put(target, i);
                        items.put(target, channel);
                        RequestOptions options = (RequestOptions) ((RequestOptions) new RequestOptions().dontAnimate()).diskCacheStrategy(DiskCacheStrategy.ALL);
                        String profileUrl = ((Member) memberList.get(i)).getProfileUrl();
                        // Empty URLs, URLs containing "sendbird.com" and ones ending in
                        // "profile-default.png" get the local placeholder instead.
                        if (TextUtils.isEmpty(profileUrl) || profileUrl.contains("sendbird.com") || profileUrl.endsWith("profile-default.png")) {
                            Glide.with(context).asBitmap().load(R.drawable.score_ic_nopic).apply(options).into(target);
                        } else {
                            Glide.with(context).asBitmap().load(((Member) memberList.get(i)).getProfileUrl()).apply(options).into(target);
                        }
                    }
                    return;
                }

                SparseArray bitmapList = (SparseArray) bitmaps.get(channel.getUrl());
                if (bitmapList != null) {
                    Integer totalCount = (Integer) counts.get(channel.getUrl());
                    if (totalCount != null && totalCount == bitmapList.size()) {
                        multiImageView.clear();
                        for (int i = 0; i < bitmapList.size(); i++) {
                            multiImageView.addImage((Bitmap) bitmapList.get(i));
                        }

                    }
                }

            }
        }

        void bind(Context context, final GroupChannel channel, final OnItemClickListener clickListener, final OnItemLongClickListener longClickListener) {
            int memberCount;
            boolean useAvatarStacking = false;
            boolean useMemberAvatar = false;
            String channelUrl = null;
            String channelName = ChannelUtils.getChannelName(channel);
            // Only channels with getMemberCount() == 1 have their JSON from getData() inspected. channelType 0 names
            // the channel after the other initial member, and channelType 1 switches to the single
            // image view.
            if (channel.getMemberCount() == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(channel.getData());
                    if (jsonObject.has("channelType")) {
                        if (jsonObject.getInt("channelType") == 0) {
                            String[] members = jsonObject.getString("initialMembers").split(",");
                            // Picks whichever of the first two entries is not the current user.
                            // For "a, b" with current user "a" this gives "b".
                            String memberId = UserManager.getCurrentUser().userId.equals(members[0].trim()) ? members[1].trim() : members[0].trim();
                            // Single quotes are doubled for the SQL literal, so o'neil becomes
                            // 'o''neil'.
                            ArrayList sendbirdUserList = DatabaseManager.getInstance().query(SendbirdUser.class, "USER_ID='" + memberId.replace("'", "''") + "'");
                            // Member details are used only when exactly one row matches.
                            if (sendbirdUserList != null && sendbirdUserList.size() == 1) {
                                User user = ((SendbirdUser) sendbirdUserList.get(0)).getUser();
                                channelName = user.getNickname();
                                channelUrl = user.getProfileUrl();
                                useMemberAvatar = true;
                            }
                        } else if (jsonObject.getInt("channelType") == 1) {
                            useAvatarStacking = true;
                        }
                    }
                } catch (JSONException ex) {
                    // On bad JSON the default name and stacked avatars are used.
                    FileLogger.debug("GroupChannelListAdapter", "json exception " + ex.getMessage());
                }
            }

            topicView.setText(channelName);
            memberCount = channel.getMemberCount();
            memberCountView.setText(String.valueOf(memberCount));
            // The count is hidden when isDistinct() holds and there are exactly two members.
            if (channel.isDistinct() && channel.getMemberCount() == 2) {
                memberCountView.setVisibility(View.GONE);
            } else {
                memberCountView.setVisibility(View.VISIBLE);
            }

            // channelUrl is set only in the channelType 0 branch, so the channelType 1 case loads
            // no image here.
            if (!useMemberAvatar && !useAvatarStacking) {
                coverImageView.setVisibility(View.GONE);
                coverMultiImageView.setVisibility(View.VISIBLE);
                loadAvatars(context, channel, coverMultiImageView);
            } else {
                coverImageView.setVisibility(View.VISIBLE);
                coverMultiImageView.setVisibility(View.GONE);
                if (channelUrl != null) {
                    ImageUtils.loadCircularImage(context, channelUrl, coverImageView);
                }

            }

            int unreadCount = channel.getUnreadMessageCount();
            // INVISIBLE keeps the badge's layout space when there is nothing unread.
            if (unreadCount == 0) {
                unreadCountView.setVisibility(View.INVISIBLE);
            } else {
                unreadCountView.setVisibility(View.VISIBLE);
                unreadCountView.setText(String.valueOf(unreadCount));
            }

            String lastMessage = null;

            BaseMessage msg = channel.getLastMessage();
            if (msg != null) {
                dateView.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.VISIBLE);
                if (DateUtils.isToday(msg.getCreatedAt())) {
                    dateView.setText(Utils.formatTimeLocal(msg.getCreatedAt()));
                } else {
                    dateView.setText(String.valueOf(DateUtils.formatMonthDay(msg.getCreatedAt())));
                }

                // User and admin messages show their text. Every other message is cast to
                // FileMessage.
                if (msg instanceof UserMessage) {
                    lastMessage = msg.getMessage();
                } else if (msg instanceof AdminMessage) {
                    lastMessage = msg.getMessage();
                } else {
                    FileMessage mMessage = (FileMessage) msg;
                    String extension = ChatUtils.resolveExtension(mMessage.getType(), mMessage.getName());
                    String messageType = mMessage.getType().toLowerCase();
                    // A generic binary type is re-derived from the file name's extension when getName()
                    // contains a dot.
                    if (messageType.equals("application/octet-stream")) {

                        if (!TextUtils.isEmpty(mMessage.getName()) && (mMessage.getName().lastIndexOf('.') >= 0)) {
                            messageType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        }
                    }

                    String nameToDisplay = null;
                    if (Utils.isBlankString(messageType)) {
                        nameToDisplay = BaseApplication.getAppContext().getString(R.string.gallery_sender_document_option);
                    } else {
                        // Prefix checks mean "video/mp4" gives the video label. Anything unmatched
                        // falls back to the document label.
                        if (messageType.startsWith("video")) {
                            nameToDisplay = BaseApplication.getAppContext().getString(R.string.gallery_sender_video_option);
                        } else if (messageType.startsWith("image")) {
                            nameToDisplay = BaseApplication.getAppContext().getString(R.string.gallery_sender_pic_option);
                        } else if (messageType.startsWith("audio")) {
                            nameToDisplay = BaseApplication.getAppContext().getString(R.string.gallery_sender_audio_option);
                        } else if (messageType != null && messageType.startsWith("audio")) {
                            nameToDisplay = BaseApplication.getAppContext().getString(R.string.gallery_sender_audio_option);
                        } else {
                            nameToDisplay = BaseApplication.getAppContext().getString(R.string.gallery_sender_document_option);
                        }
                    }

                    // When isDistinct() is false the sender name is prepended, for example "Name:
                    // <label>".
                    if (!channel.isDistinct()) {
                        nameToDisplay = msg.getSender().getNickname() + ": " + nameToDisplay;
                    }

                    lastMessage = nameToDisplay;
                }

                messageView.setText(lastMessage);
            } else {
                dateView.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.INVISIBLE);
            }

            boolean ongoingTyping = channel.isTyping();
            ArrayList indicatorDots = new ArrayList();
            indicatorDots.add(typingIndicatorContainer.findViewById(R.id.typing_indicator_dot_1));
            indicatorDots.add(typingIndicatorContainer.findViewById(R.id.typing_indicator_dot_2));
            indicatorDots.add(typingIndicatorContainer.findViewById(R.id.typing_indicator_dot_3));
            new PulseAnimator(indicatorDots, 600).startPulse();
            if (ongoingTyping) {
                memberCount = channel.getMemberCount();
                // Typing text replaces the last-message text set above.
                if (channel.isDistinct() && memberCount == 2) {
                    typingIndicatorContainer.setVisibility(View.VISIBLE);
                    lastMessage = context.getString(R.string.sb_typing_txt);
                    messageView.setText(lastMessage);
                } else {
                    List typingUsers = channel.getTypingMembers();
                    // An empty typing list leaves the last-message text in place.
                    if (typingUsers.size() > 0) {
                        typingIndicatorContainer.setVisibility(View.VISIBLE);
                        // One or two typers are named, and three or more get a generic text.
                        if (typingUsers.size() == 1) {
                            lastMessage = String.format(context.getString(R.string.sb_user_is_typing), new Object[]{((User) typingUsers.get(0)).getNickname()});
                        } else if (typingUsers.size() == 2) {
                            lastMessage = String.format(context.getString(R.string.sb_two_users_typing), new Object[]{((User) typingUsers.get(0)).getNickname(), ((User) typingUsers.get(1)).getNickname()});
                        } else {
                            lastMessage = context.getString(R.string.sb_multiple_users_typing);
                        }

                        messageView.setText(lastMessage);
                    }
                }

            } else {
                typingIndicatorContainer.setVisibility(View.GONE);
            }

            // Listeners are attached only when non-null.
            if (clickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        clickListener.onItemClick(channel);

                    }
                });
            }
            if (longClickListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        longClickListener.onItemLongClick(channel);
                        return true;
                    }
                });
            }

        }

    }


    public GroupChannelListAdapter(Context context) {
        this.context = context;
        positions = new ConcurrentHashMap();
        items = new ConcurrentHashMap();
        counts = new ConcurrentHashMap();
        imageViews = new ConcurrentHashMap();
        bitmaps = new ConcurrentHashMap();
        listItems = new ArrayList();
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupChannelViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sb_list_item_group_channel, parent, false));
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((GroupChannelViewHolder) holder).bind(context, (GroupChannel) listItems.get(position), itemClickListener, itemLongClickListener);
    }

    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Dropping counts makes the next bind restart avatar loads. Loads still in flight find no
     * entries and discard their bitmaps.
     */
    public void clearCaches() {
        positions.clear();
        items.clear();
        counts.clear();
        imageViews.clear();
        bitmaps.clear();
    }

    public void setItems(List items) {
        // Caches are cleared before the list changes so avatars reload for the new items. A null
        // or empty list leaves the adapter empty.
        clearCaches();
        listItems.clear();
        if (items != null && !items.isEmpty()) {
            listItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        itemClickListener = clickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        itemLongClickListener = longClickListener;
    }
}
