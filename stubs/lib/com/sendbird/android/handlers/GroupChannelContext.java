/*
 * Stand-in for the Sendbird SDK (not the vendor's code): written from this app's callers. The chat
 * service can't be reached here, so the stand-in keeps users, channels and messages in memory for
 * the run (see com.sendbird.android.LocalChatService).
 */
package com.sendbird.android.handlers;

/**
 * Handed to GroupChannelCollectionHandler with each change (the app reads nothing from it).
 */
public final class GroupChannelContext {
}
