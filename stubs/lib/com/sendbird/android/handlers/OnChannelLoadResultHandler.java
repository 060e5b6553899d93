/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see com.sendbird.android.LocalChatService).
 */
package com.sendbird.android.handlers;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import java.util.List;

/** Result of GroupChannelCollection.loadMore: the page of channels just loaded, or an error. */
public interface OnChannelLoadResultHandler {

    void onResult(List<GroupChannel> channels, SendBirdException e);
}
