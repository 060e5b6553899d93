/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see com.sendbird.android.LocalChatService).
 */
package com.sendbird.android.handlers;

import com.sendbird.android.GroupChannel;

import java.util.List;

/** Changes to the channels a GroupChannelCollection holds; called on the main thread. */
public interface GroupChannelCollectionHandler {

    void onChannelsAdded(GroupChannelContext context, List<GroupChannel> channels);

    void onChannelsUpdated(GroupChannelContext context, List<GroupChannel> channels);

    void onChannelsDeleted(GroupChannelContext context, List<String> deletedChannelUrls);
}
