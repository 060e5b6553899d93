/*
 * Feeds a chat message list made of two parts: pending messages, kept newest first, fill positions
 * 0 up to pendingMessages.size() - 1, and loaded messages from sentMessages follow.
 * getItemViewType picks a numbered row type from the message kind, the MIME type and whether the
 * current user sent it. MessageHolderFactory builds a holder for that type. onBindViewHolder then
 * tells the holder whether the row shares a sender with the next row or starts a new day. Pending
 * messages are tracked by request id in messageKeys for duplicate checks. Most methods that change
 * the lists do not notify, so callers must refresh the rows, using the positions these methods
 * return.
 */
package chat.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.sendbird.utils.DateUtils;
import com.evvivan.sendbird.utils.SBAudioPlayerHelper;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.AdminMessage;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.UserMessage;
import com.sendbird.android.GroupChannel;

import chat.holder.BaseMessageHolder;
import chat.holder.MessageHolderFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter implements MessageHolderFactory.Listener
{
    /**
     * Held weakly so the adapter does not keep the fragment alive; getFragment() can therefore
     * return null.
     */
    private final WeakReference fragmentRef;
    private Context context;
    private GroupChannel channel;
    private final List sentMessages;
    private final List pendingMessages;
    private ClickListener clickListener;
    private LongClickListener longClickListener;
    /**
     * Maps a view hash to the holder that last reported it through onItemChanged, so
     * removeViewHolder can release it.
     */
    private final HashMap viewHolders;
    /**
     * Request ids of pending messages, added by addPending and dropped by removePending;
     * isDuplicate looks keys up here.
     */
    private final Set messageKeys;

    /**
     * Maps an adapter position to a message. With 2 pending and 5 sent, positions 0 and 1 are
     * pending, positions 2 to 6 are sent indexes 0 to 4, and position 7 or more gives null.
     */
    private BaseMessage getMessage(int i)
    {
        if (i < pendingMessages.size())
        {
            return (BaseMessage) pendingMessages.get(i);
        }
        else if (i < pendingMessages.size() + sentMessages.size())
        {
            return (BaseMessage) sentMessages.get(i - pendingMessages.size());
        }
        else
        {
            return null;
        }
    }

    private String getCurrentUserId()
    {
        // Falls back to the locally stored user when SendBird.getCurrentUser() is null.
        return SendBird.getCurrentUser() == null ? UserManager.getCurrentUser().userId : SendBird.getCurrentUser().getUserId();
    }

    /**
     * User and file messages are keyed by request id. Any other kind, such as an admin message,
     * gets an empty key, which addPending skips.
     */
    private String getMessageKey(BaseMessage message)
    {
        if (message instanceof UserMessage)
        {
            return message.getRequestId();
        }
        else if (message instanceof FileMessage)
        {
            return message.getRequestId();
        }
        return "";
    }

    /**
     * Decides whether two rows follow on from each other. Null on either side gives false. User or
     * file messages match only when both senders and both user ids exist and the ids are equal. An
     * admin message paired with a user message has no sender on one side, so it never matches.
     */
    private boolean isSameSender(BaseMessage messageA, BaseMessage messageB)
    {
        if (messageA == null || messageB == null)
        {
            return false;
        }

        if (messageA instanceof AdminMessage && messageB instanceof AdminMessage)
        {
            // Two admin messages count as the same sender.
            return true;
        }

        User sender1 = null;
        User sender2 = null;
        if (messageA instanceof UserMessage)
        {
            sender1 = ((UserMessage) messageA).getSender();
        }
        else if (messageA instanceof FileMessage)
        {
            sender1 = ((FileMessage) messageA).getSender();
        }

        if (messageB instanceof UserMessage)
        {
            sender2 = ((UserMessage) messageB).getSender();
        }
        else if (messageB instanceof FileMessage)
        {
            sender2 = ((FileMessage) messageB).getSender();
        }

        return sender1 != null && sender2 != null &&
                sender1.getUserId() != null && sender2.getUserId() != null &&
                sender1.getUserId().equals(sender2.getUserId());
    }

    public interface ClickListener
    {
        void onUserMessageClick(UserMessage message);

        void onFileMessageClick(FileMessage message);
    }

    public interface LongClickListener
    {
        void onUserMessageLongClick(UserMessage message, int position);

        void onFileMessageLongClick(FileMessage message);
    }

    /**
     * The context is handed to holders on every bind and can be swapped later with setContext.
     */
    public MessageListAdapter(Context context, Fragment fragment)
    {
        this.context = context;
        this.fragmentRef = new WeakReference<>(fragment);
        this.viewHolders = new HashMap<>();
        this.sentMessages = new ArrayList<>();
        this.pendingMessages = new ArrayList<>();
        this.messageKeys = new HashSet<>();
    }

    // MessageHolderFactory.Listener
    @Override
    public Fragment getFragment()
    {
        return (Fragment) fragmentRef.get();
    }

    /**
     * A message is enabled only while it is in pendingMessages, compared with equals.
     */
    @Override
    public boolean isMessageEnabled(BaseMessage message)
    {
        if (message == null)
        {
            return false;
        }

        return pendingMessages.contains(message);
    }

    /**
     * Keyed by view hash, so a later call with the same hash replaces the stored holder.
     */
    @Override
    public void onItemChanged(Long viewHash, BaseMessageHolder holder)
    {
        viewHolders.put(viewHash, holder);
    }

    /**
     * Does not notify; the caller must refresh the rows.
     */
    public void clearMessages()
    {
        this.sentMessages.clear();
        this.pendingMessages.clear();
    }

    @Override
    public int getItemCount()
    {
        return sentMessages.size() + pendingMessages.size();
    }

    /**
     * Returns -1 when the position has no message or the message is of another kind. A missing
     * sender or user id is treated as the current user's own message.
     */
    @Override
    public int getItemViewType(int position)
    {
        BaseMessage message = getMessage(position);

        // View types: even = sent by the current user, odd = received.
        int type = -1;

        if (message instanceof UserMessage)
        {
            UserMessage userMessage = (UserMessage) message;
            // Messages whose getCustomType() is "loc" take 12/13 ahead of the plain 10/11 text types.
            if (userMessage.getCustomType() != null && userMessage.getCustomType().equals("loc"))
            {
                if (userMessage.getSender() == null || userMessage.getSender().getUserId() == null ||
                        userMessage.getSender().getUserId().equals(getCurrentUserId()))
                {
                    type = 12;
                }
                else
                {
                    type = 13;
                }
            }
            else if (userMessage.getSender() == null || userMessage.getSender().getUserId() == null ||
                    userMessage.getSender().getUserId().equals(getCurrentUserId()))
            {
                type = 10;
            }
            else
            {
                type = 11;
            }
        }
        else if (message instanceof FileMessage)
        {
            FileMessage fileMessage = (FileMessage) message;
            // getType() is lowercased before matching, so IMAGE/PNG still counts as an image.
            String mime = fileMessage.getType().toLowerCase();
            // A generic binary type with a dotted file name is replaced by the type MimeTypeMap
            // gives for the resolved extension. MimeTypeMap returns null for an unknown extension,
            // and a null mime falls through to the other-files types 20/21.
            if (mime.equals("application/octet-stream") && !AppUtils.isNullOrEmpty(fileMessage.getName()))
            {

                // derive the mime type from the file name's extension
                if (fileMessage.getName().lastIndexOf('.') >= 0)
                {
                    String ext = ChatUtils.resolveExtension(fileMessage.getType(), fileMessage.getName());
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                }
            }

            if (mime != null && mime.startsWith("image"))
            { // image
                if (fileMessage.getSender() == null || fileMessage.getSender().getUserId() == null ||
                        fileMessage.getSender().getUserId().equals(getCurrentUserId()))
                {
                    type = 22;
                }
                else
                {
                    type = 23;
                }
            }
            else if (mime != null && mime.startsWith("video"))
            { // video
                if (fileMessage.getSender() == null || fileMessage.getSender().getUserId() == null ||
                        fileMessage.getSender().getUserId().equals(getCurrentUserId()))
                {
                    type = 24;
                }
                else
                {
                    type = 25;
                }
            }
            else if (mime != null && mime.startsWith("audio"))
            { // audio
                if (fileMessage.getSender() == null || fileMessage.getSender().getUserId() == null ||
                        fileMessage.getSender().getUserId().equals(getCurrentUserId()))
                {
                    type = 26;
                }
                else
                {
                    type = 27;
                }
            }
            else
            { // other files
                if (fileMessage.getSender() == null || fileMessage.getSender().getUserId() == null ||
                        fileMessage.getSender().getUserId().equals(getCurrentUserId()))
                {
                    type = 20;
                }
                else
                {
                    type = 21;
                }
            }
        }
        else if (message instanceof AdminMessage)
        {
            type = 30;
        }

        return type;
    }

    /**
     * Given a time represented in milliseconds, finds the earliest loaded message sent at or after
     * that time and returns its position in the list. Returns -1 if there is no such message
     */
    public int findPositionByTime(long timeInMillis)
    {
        if (sentMessages.isEmpty())
        {
            return -1;
        }

        List<BaseMessage> sortedList = new ArrayList<>(sentMessages);

        Collections.sort(sortedList, new Comparator()
        {
            public int compareByTime(BaseMessage o1, BaseMessage o2)
            {
                return Long.compare(o1.getCreatedAt(), o2.getCreatedAt());
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compareByTime((BaseMessage) o1, (BaseMessage) o2);
            }
        });

        BaseMessage result = null;
        for (BaseMessage message : sortedList)
        {
            // Example: getCreatedAt() values [50, 10, 30] with time 20 sort to [10, 30, 50]. The message with
            // 30 is picked, and indexOf returns its index 2 in sentMessages.
            if (message.getCreatedAt() >= timeInMillis)
            {
                result = message;
                break;
            }
        }

        if (result != null)
        {
            return sentMessages.indexOf(result);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Messages without a request id are dropped. Each added key goes into messageKeys, and the
     * list is sorted again after every batch so that position 0 holds the newest pending message.
     * The method does not notify the adapter.
     */
    public void addPending(List messages)
    {
        // Locks on pendingMessages so that this method and removePending change pendingMessages
        // and messageKeys together.
        synchronized (pendingMessages)
        {
            for (BaseMessage message : (List<BaseMessage>) messages)
            {
                String key = getMessageKey(message);
                if (key.isEmpty())
                {
                    continue;
                }

                messageKeys.add(key);
                pendingMessages.add(message);
            }

            // Sorted by getCreatedAt() in descending order, so the largest getCreatedAt() sits at position 0.
            Collections.sort(pendingMessages, new Comparator()
            {
                public int compareByTime(BaseMessage o1, BaseMessage o2)
                {
                    return Long.compare(o2.getCreatedAt(), o1.getCreatedAt());
                }

                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareByTime((BaseMessage) o1, (BaseMessage) o2);
                }
            });
        }
    }

    /**
     * Inserts before every loaded message and returns pendingMessages.size(), the adapter position
     * of the first inserted row. For example, with 2 pending and 3 new messages, rows 2 to 4 are
     * new.
     */
    public int prependMessages(List messages)
    {
        int currentSize = pendingMessages.size();
        sentMessages.addAll(0, messages);
        return currentSize;
    }

    /**
     * Returns the item count before adding, which is the adapter position of the first appended
     * row. With 2 pending and 5 sent, the new rows start at 7.
     */
    public int appendMessages(List messages)
    {
        int currentSize = pendingMessages.size() + sentMessages.size();
        sentMessages.addAll(messages);
        return currentSize;
    }

    /**
     * Places each message at the index ChatUtils.findMessageInsertPosition picks within
     * sentMessages. No notification is sent, and the positions are not reported.
     */
    public void insertMessages(List messages)
    {
        for (BaseMessage message : (List<BaseMessage>) messages)
        {
            int i = ChatUtils.findMessageInsertPosition(sentMessages, message);
            sentMessages.add(i, message);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        BaseMessage message = getMessage(position);
        if (message == null)
        {
            return;
        }

        // Both flags compare this row with the row after it. A next row on the same day decides
        // continuity by sender, a next row on another day marks a new day instead, and the final
        // row always marks a new day.
        boolean isContinuous = false;
        boolean isNewDay = false;
        int total = sentMessages.size() + pendingMessages.size();
        // Example: with a total of 4, positions 0 to 2 look at their next row, and position 3
        // takes the else branch.
        if (position < total - 1)
        {
            BaseMessage nextMessage = getMessage(position + 1);
            if (nextMessage == null || DateUtils.isSameDay(message.getCreatedAt(), nextMessage.getCreatedAt()))
            {
                isContinuous = isSameSender(message, nextMessage);
            }
            else
            {
                isNewDay = true;
            }
        }
        else
        {
            // getMessage returned non-null, so the position is below the total and this branch is
            // reached only for the last row.
            if (position == pendingMessages.size() + sentMessages.size() - 1)
            { // last message
                isNewDay = true;
            }
        }

        BaseMessageHolder baseHolder = (BaseMessageHolder) holder;
        baseHolder.bind(
                context,
                message,
                channel,
                isContinuous,
                isNewDay,
                clickListener,
                longClickListener,
                position
        );
    }

    /**
     * viewType comes from getItemViewType, and this adapter is passed in as the factory's
     * Listener.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Based on the viewType (ROW TYPE), return the right ViewHolder.
        return MessageHolderFactory.getInstance().createViewHolder(
                parent,
                viewType,
                this
        );
    }

    /**
     * Checks by request id among pending messages, so a null message, or an admin message whose
     * empty key is never stored, reports false.
     */
    public boolean isDuplicate(BaseMessage message)
    {
        if (message == null)
        {
            return false;
        }

        return messageKeys.contains(getMessageKey(message));
    }

    /**
     * Refreshes all rows once the channel call completes.
     */
    public void refreshOnChannelChange()
    {
        if (channel != null)
        {
            channel.markAsRead(new SendBird.MarkAsReadHandler()
            {
                @Override
                public void onResult(SendBirdException e)
                {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Releases the holder stored by onItemChanged for this hash; an unknown hash does nothing.
     */
    public void removeViewHolder(long viewHash)
    {
        BaseMessageHolder holder = (BaseMessageHolder) viewHolders.remove(viewHash);
        if (holder != null)
        {
            holder.release();
        }
    }

    /**
     * Drops each message's key and the message itself under the same lock as addPending, then
     * redraws all rows.
     */
    public void removePending(List messages)
    {
        synchronized (pendingMessages)
        {
            for (BaseMessage message : (List<BaseMessage>) messages)
            {
                String key = getMessageKey(message);
                messageKeys.remove(key);
                pendingMessages.remove(message);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removes matching messages from sentMessages only, found with ChatUtils.indexOfMessage.
     * Messages not present are ignored, and no notification is sent.
     */
    public void removeMessages(List list)
    {
        for (BaseMessage message : (List<BaseMessage>) list)
        {
            // updating data source
            if (message instanceof FileMessage
                    && ((FileMessage) message).getType().startsWith("audio")
                    && SBAudioPlayerHelper.getInstance().isPlaying()
                    && SBAudioPlayerHelper.getPlayingId().equals(message.getMessageId())
            )
            {
                // Stops playback only when the removed audio file is the message currently
                // playing, matched by getMessageId().
                SBAudioPlayerHelper.getInstance().stop(null);
            }

            int index = ChatUtils.indexOfMessage(sentMessages, message);
            if (index != -1)
            {
                sentMessages.remove(index);
            }
        }
    }

    /**
     * The channel is passed to every holder in onBindViewHolder and is used by
     * refreshOnChannelChange.
     */
    public void setChannel(GroupChannel channel)
    {
        this.channel = channel;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setClickListener(ClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(LongClickListener longClickListener)
    {
        this.longClickListener = longClickListener;
    }

    /**
     * Replaces messages already in sentMessages with their new versions and redraws each row at
     * its adapter position, which is the sent index plus pendingMessages.size(). For example, with
     * 2 pending, sent index 3 refreshes row 5. Messages not found are skipped.
     */
    public void updateMessages(List list)
    {
        for (BaseMessage newMessage : (List<BaseMessage>) list)
        {
            int index = ChatUtils.indexOfMessage(sentMessages, newMessage);
            if (index != -1)
            {
                sentMessages.set(index, newMessage);
                notifyItemChanged(pendingMessages.size() + index);
            }
        }
    }
}
