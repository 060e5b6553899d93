/*
 * Shows one group channel's thread and keeps it live while the screen is resumed. onCreate reads
 * the arguments, and onCreateView builds the reversed list with the composer disabled. onResume
 * attaches the download receiver, the global channel handler and a connection handler whose every
 * connect calls loadChannel. That call stores the channel, enables the composer, loads the newest
 * page and sends shared content. Messages reach the adapter by three paths: paging, channel events
 * and the file sender. All three go through shownIds, so a sent message id is listed once. onPause
 * detaches what onResume attached.
 */
package com.evvivan.sendbird.ui;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;
import app.attachment.CameraSender;
import app.attachment.GallerySender;
import app.attachment.Sender;
import app.attachment.VoiceSender;
import app.chat.storage.SentFile;
import chat.ui.MemberListAdapter;
import chat.ui.MessageListAdapter;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ChannelUtils;
import com.evvivan.sendbird.utils.ConnectionManager;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.FileMessageParams;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.Member;
import com.sendbird.android.PreviousMessageListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserMessage;
import com.sendbird.android.UserMessageParams;

import database.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The chat thread of one group channel (argument GROUP_CHANNEL_URL): the messages, newest at the
 * bottom, older ones loaded while scrolling up, and the composer with the camera, gallery and voice
 * senders. What another screen shares into the thread (ARGS_KEY_SHARED_MESSAGE with its custom type,
 * ARGS_KEY_SHARED_FILE_PATH / NAME / MIME / META_DATA) is sent once the channel is loaded.
 */
public class SBChatMessageFragment extends SBChatBaseFragment
{
	/**
	 * The same keys are passed when adding and when removing, so onPause detaches exactly the
	 * handlers that onResume attached.
	 */
	private static final String CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHAT";
	private static final String CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHAT";
	/**
	 * Number of messages requested per page of history.
	 */
	private static final int PAGE_SIZE = 30;

	private String channelUrl;
	private String sharedMessage;
	private String sharedMessageCustomType;
	private String sharedFilePath;
	private String sharedFileName;
	private String sharedFileMime;
	private String sharedFileMetaData;
	/**
	 * Stays null until loadChannel succeeds, and most actions return early while it is null.
	 */
	private GroupChannel channel;
	private MessageListAdapter adapter;
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SBMessageComposer composer;
	private TextView typingText;
	private View membersButton;
	private View addMemberButton;
	/**
	 * Replaced on each refresh; a page result from an older query is dropped by comparing against
	 * this field.
	 */
	private PreviousMessageListQuery previousQuery;
	/**
	 * Blocks a second scroll-triggered page load while one is in flight; a refresh ignores it.
	 */
	private boolean loadingPrevious = false;
	/**
	 * Ids of the sent messages the adapter holds, so an event never adds a message twice.
	 */
	private final Set<Long> shownIds = new HashSet<>();

	/**
	 * When a download completes, the adapter drops the view holder registered under that download
	 * id and redraws. A -1 id means the extra was missing.
	 */
	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (adapter != null && downloadId != -1)
			{
				adapter.removeViewHolder(downloadId);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Receives the files produced by the camera, gallery and voice senders and sends them without
	 * meta-data; attachment errors are only logged.
	 */
	private final Sender.SenderCallback senderCallback = new Sender.SenderCallback()
	{
		@Override
		public void onReady(Uri mediaUri, File file, String type, String name)
		{
			sendFile(file, type, name, null);
		}

		@Override
		public void onError(int errorCode, Uri mediaUri, File file)
		{
			FileLogger.error(getLogTag(), "Attachment error " + errorCode + " for " + mediaUri);
		}
	};

	@Override
	public String getLogTag()
	{
		return "SBChatMessageFragment";
	}

	@Override
	public String getScreenName()
	{
		return "Messaging";
	}

	@Override
	protected String getTitle()
	{
		// Until the channel loads, the generic chat title from the base class is shown.
		return channel == null ? super.getTitle() : ChannelUtils.getChannelName(channel);
	}

	@Override
	public boolean isSameContent(Object currentInstance)
	{
		// Two thread screens count as the same only when both carry the same non-null channel URL.
		return currentInstance instanceof SBChatMessageFragment && channelUrl != null
				&& channelUrl.equals(((SBChatMessageFragment) currentInstance).channelUrl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			channelUrl = getArguments().getString("GROUP_CHANNEL_URL");
			sharedMessage = getArguments().getString("ARGS_KEY_SHARED_MESSAGE");
			sharedMessageCustomType = getArguments().getString("ARGS_KEY_SHARED_MESSAGE_CUSTOM_TYPE");
			sharedFilePath = getArguments().getString("ARGS_KEY_SHARED_FILE_PATH");
			sharedFileName = getArguments().getString("ARGS_KEY_SHARED_FILE_NAME");
			sharedFileMime = getArguments().getString("ARGS_KEY_SHARED_FILE_MIME");
			sharedFileMetaData = getArguments().getString("ARGS_KEY_SHARED_FILE_META_DATA");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_group_chat, container, false);
		recyclerView = view.findViewById(R.id.recycler_group_chat);
		composer = view.findViewById(R.id.group_chat_composer);
		typingText = view.findViewById(R.id.text_group_chat_typing);
		membersButton = view.findViewById(R.id.group_chat_members_btn);
		addMemberButton = view.findViewById(R.id.group_chat_add_member_btn);

		adapter = new MessageListAdapter(getActivity(), this);
		adapter.setClickListener(new MessageListAdapter.ClickListener()
		{
			@Override
			public void onUserMessageClick(UserMessage message)
			{
			}

			@Override
			public void onFileMessageClick(FileMessage message)
			{
				openOrRetry(message);
			}
		});
		adapter.setLongClickListener(new MessageListAdapter.LongClickListener()
		{
			@Override
			public void onUserMessageLongClick(UserMessage message, int position)
			{
				// Only the user's own sent text can be edited.
				if (message.getMessageId() != 0 && message.getSender() != null
						&& UserManager.getCurrentUser().userId.equals(message.getSender().getUserId())
						&& !"loc".equals(message.getCustomType()))
				{
					// The checks require a message id other than 0, a sender equal to the current
					// user, and a custom type other than "loc".
					composer.setState(1, message, position);
				}
			}

			@Override
			public void onFileMessageLongClick(FileMessage message)
			{
			}
		});

		layoutManager = new LinearLayoutManager(getActivity());
		// Newest message at position 0, drawn at the bottom.
		layoutManager.setReverseLayout(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				// With the reversed layout, the last adapter position is the oldest message, drawn
				// at the top. Seeing it asks for an older page, and loadPreviousMessages ignores
				// the request while a load is running or no pages are left.
				if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1)
				{
					loadPreviousMessages(false);
				}
			}
		});

		composer.initViews();
		// The camera sender gets the app's package name plus ".file_provider" as its provider
		// authority.
		composer.setAttachmentHandlers(
				new CameraSender(R.string.sb_attach_camera, R.drawable.sb_attach_camera, this,
						BaseApplication.getAppContext().getPackageName() + ".file_provider", senderCallback),
				new GallerySender(R.string.sb_attach_gallery, R.drawable.sb_attach_gallery, this, senderCallback),
				new VoiceSender(getString(R.string.sb_attach_voice), R.drawable.sb_audio_recorder, this, senderCallback));
		// Stays disabled until updateComposerState runs with a loaded channel.
		composer.setEnabled(false);

		membersButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMembers();
			}
		});
		addMemberButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addMembers();
			}
		});
		// The member buttons appear only after the channel is known to be non-distinct; the typing
		// line appears only while members type.
		membersButton.setVisibility(View.GONE);
		addMemberButton.setVisibility(View.GONE);
		typingText.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// From API 33 the receiver is registered with an explicit export flag, while older
		// versions use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
		}
		else
		{
			getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
		SendBird.addChannelHandler(CHANNEL_HANDLER_ID, channelHandler);
		// The channel is fetched only on connect, so each reconnect reloads it and refreshes the
		// list from the newest page.
		SendbirdManager.getInstance().addConnectionHandler(CONNECTION_HANDLER_ID, new ConnectionManager.ConnectionHandler()
		{
			@Override
			public void onConnected(boolean isReconnect)
			{
				loadChannel();
			}

			@Override
			public void onError(SendBirdException e)
			{
				if (getActivity() != null)
				{
					AppNavigator.getInstance().showErrorDialog(R.string.error, R.string.unexpected_error_msg);
				}
			}
		});
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume. Typing is turned off so other members stop
		// seeing this user as typing once the screen is paused.
		getActivity().unregisterReceiver(downloadReceiver);
		SendBird.removeChannelHandler(CHANNEL_HANDLER_ID);
		SendbirdManager.getInstance().removeConnectionHandler(CONNECTION_HANDLER_ID);
		if (composer != null)
		{
			composer.setTypingStatus(false);
			composer.dismissAttachmentMenu();
		}
	}

	@Override
	public void onDestroyView()
	{
		if (composer != null)
		{
			composer.release();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the composer's attachment flow gets the result of the activity it started.
		composer.onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		composer.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void updateComposerState()
	{
		if (composer != null)
		{
			// Input is possible only while a channel is loaded.
			composer.setEnabled(channel != null);
			composer.setGroupChannel(channel);
		}
	}

	private void loadChannel()
	{
		GroupChannel.getChannel(channelUrl, new GroupChannel.GroupChannelGetHandler()
		{
			@Override
			public void onResult(GroupChannel groupChannel, SendBirdException e)
			{
				// A result that arrives after the fragment left its activity is dropped.
				if (getActivity() == null)
				{
					return;
				}
				if (e != null)
				{
					AppNavigator.getInstance().showAlert(getString(R.string.error), e.getMessage());
					return;
				}
				channel = groupChannel;
				adapter.setChannel(channel);
				updateComposerState();
				AppNavigator.getInstance().setTitle(getScreenTitle());
				// Distinct channels hide the member buttons; other group channels show them.
				boolean group = !channel.isDistinct();
				membersButton.setVisibility(group ? View.VISIBLE : View.GONE);
				addMemberButton.setVisibility(group ? View.VISIBLE : View.GONE);
				// History is requested first; shared content is sent right after, because both
				// need the channel just stored.
				loadPreviousMessages(true);
				sendShared();
			}
		});
	}

	/**
	 * Sends what was shared into the thread, once: coming back to the thread sends nothing again.
	 */
	private void sendShared()
	{
		// The file goes first, then the text. Both send only once the channel is loaded.
		if (!TextUtils.isEmpty(sharedFilePath))
		{
			sendFile(new File(sharedFilePath), sharedFileMime, sharedFileName, sharedFileMetaData);
		}
		if (!TextUtils.isEmpty(sharedMessage))
		{
			UserMessageParams params = new UserMessageParams(sharedMessage);
			if (!TextUtils.isEmpty(sharedMessageCustomType))
			{
				params.setCustomType(sharedMessageCustomType);
			}
			// Only errors are handled here; the sent text is not added to the list in this
			// callback.
			channel.sendUserMessage(params, new BaseChannel.SendUserMessageHandler()
			{
				@Override
				public void onSent(UserMessage message, SendBirdException e)
				{
					if (e != null)
					{
						AppNavigator.getInstance().showError(e.getMessage());
					}
				}
			});
		}
		// Only the path and the text are cleared, and those two decide whether anything is sent,
		// so a recreated fragment sends nothing again.
		sharedMessage = null;
		sharedFilePath = null;
		if (getArguments() != null)
		{
			getArguments().remove("ARGS_KEY_SHARED_MESSAGE");
			getArguments().remove("ARGS_KEY_SHARED_FILE_PATH");
		}
	}

	/**
	 * Loads a page of older messages; refresh starts again from the newest.
	 */
	private void loadPreviousMessages(final boolean refresh)
	{
		// A refresh runs whenever a channel exists. A scroll load also needs an existing query
		// with more pages and no load in flight.
		if (channel == null || (!refresh && (loadingPrevious || previousQuery == null || !previousQuery.hasMore())))
		{
			return;
		}
		if (refresh)
		{
			previousQuery = channel.createPreviousMessageListQuery();
		}
		loadingPrevious = true;
		// Captured so that the result can be checked against the current query after a refresh may
		// have replaced it.
		final PreviousMessageListQuery query = previousQuery;
		// The second argument asks for reverse order, newest first, which matches the reversed
		// layout: appended pages land above the ones already shown.
		query.load(PAGE_SIZE, true, new PreviousMessageListQuery.MessageListQueryResult()
		{
			@Override
			public void onResult(List<BaseMessage> messages, SendBirdException e)
			{
				// Reset before the stale check, so a dropped result still frees the flag.
				loadingPrevious = false;
				if (getActivity() == null || query != previousQuery)
				{
					return;
				}
				if (e != null)
				{
					FileLogger.error(getLogTag(), "Loading messages failed", e);
					return;
				}
				// The old list stays visible until the refreshed first page arrives, and only then
				// is it cleared with its ids.
				if (refresh)
				{
					adapter.clearMessages();
					shownIds.clear();
				}
				List<BaseMessage> fresh = new ArrayList<>();
				for (BaseMessage message : messages)
				{
					// The add doubles as the duplicate test; for example, a message that arrived
					// live during the load is already in shownIds and is skipped.
					if (shownIds.add(message.getMessageId()))
					{
						fresh.add(message);
					}
				}
				adapter.appendMessages(fresh);
				adapter.notifyDataSetChanged();
				// The messages just shown are marked read.
				channel.markAsRead(null);
			}
		});
	}

	/**
	 * Adds a message that arrived or was sent, in order of time, unless it is shown already.
	 */
	private void showMessage(BaseMessage message)
	{
		// Messages with id 0 are skipped, as are ids already listed; a new id is recorded by the
		// same add.
		if (message == null || message.getMessageId() == 0 || !shownIds.add(message.getMessageId()))
		{
			return;
		}
		adapter.insertMessages(Collections.singletonList(message));
		adapter.notifyDataSetChanged();
		// Position 0 is the newest message, at the bottom.
		layoutManager.scrollToPosition(0);
	}

	private void sendFile(final File file, String type, String name, String data)
	{
		if (channel == null || file == null)
		{
			return;
		}
		// Without a given name, the file's own name is used; data is null for composer
		// attachments.
		FileMessageParams params = new FileMessageParams().setFile(file).setMimeType(type).setFileName(name != null ? name : file.getName())
				.setData(data);
		setSending(true);
		// The pending copy comes back at once; the handler runs later, on the main looper.
		final FileMessage[] pending = new FileMessage[1];
		// The one-slot array lets the callback read the pending copy that this call returns. This
		// works because the handler runs later, after pending[0] is assigned.
		pending[0] = channel.sendFileMessage(params, new BaseChannel.SendFileMessageHandler()
		{
			@Override
			public void onSent(FileMessage message, SendBirdException e)
			{
				// Cleared before the detach check, so the flag resets even when the screen is
				// gone.
				setSending(false);
				if (getActivity() == null)
				{
					return;
				}
				// The pending row is removed in both outcomes.
				adapter.removePending(Collections.singletonList(pending[0]));
				if (e != null)
				{
					// The failed copy takes the pending row; a tap sends it again.
					adapter.addPending(Collections.singletonList(message));
					adapter.notifyDataSetChanged();
					AppNavigator.getInstance().showError(e.getMessage());
					return;
				}
				// The sent file is kept where it is, so the row opens the local copy.
				DatabaseManager.getInstance().save(new SentFile(message.getMessageId(), file.getAbsolutePath(), null));
				// The same message may also come back through onChannelChanged, and shownIds keeps
				// it to one row.
				showMessage(message);
			}
		});
		adapter.addPending(Collections.singletonList(pending[0]));
		adapter.notifyDataSetChanged();
		layoutManager.scrollToPosition(0);
	}

	private void openOrRetry(FileMessage message)
	{
		// Only a failed pending row with its params is sent again; tapping a pending row that is
		// still sending does nothing.
		if (adapter.isMessageEnabled(message))
		{
			// A pending row: send its file again.
			if (message.getSendingStatus() == BaseMessage.SendingStatus.FAILED && message.getMessageParams() != null)
			{
				adapter.removePending(Collections.singletonList(message));
				FileMessageParams params = message.getMessageParams();
				// Sending again uses the original file, type, name and data, and it adds a new
				// pending row in place of the removed one.
				sendFile(params.getFile(), message.getType(), message.getName(), message.getData());
			}
			return;
		}
		// A sent file opens in whatever app handles its URL and type; if starting that fails, an
		// alert is shown instead.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(message.getUrl()), message.getType());
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try
		{
			startActivity(intent);
		}
		catch (Exception e)
		{
			AppNavigator.getInstance().showAlert(getString(R.string.sb_doc_open_error_title), getString(R.string.sb_doc_open_error_msg));
		}
	}

	private void showMembers()
	{
		if (channel == null)
		{
			return;
		}
		MemberListAdapter memberAdapter = new MemberListAdapter();
		// The adapter receives a new list built from the channel's members.
		memberAdapter.setMembers(new ArrayList<>(channel.getMembers()));
		ListView listView = new ListView(getActivity());
		listView.setAdapter(memberAdapter);
		new AlertDialog.Builder(getActivity()).setTitle(ChannelUtils.getChannelName(channel)).setView(listView)
				.setPositiveButton(R.string.ok, null).show();
	}

	private void addMembers()
	{
		if (channel == null)
		{
			return;
		}
		// Current member ids are passed so the picker leaves them out.
		ArrayList<String> memberIds = new ArrayList<>();
		for (Member member : channel.getMembers())
		{
			memberIds.add(member.getUserId());
		}
		SBChatGroupContactPickerFragment fragment = new SBChatGroupContactPickerFragment();
		Bundle bundle = new Bundle();
		bundle.putString("GROUP_CHANNEL_URL", channelUrl);
		bundle.putStringArrayList("ARGS_KEY_SKIP_IDS", memberIds);
		fragment.setArguments(bundle);
		AppNavigator.getInstance().showFragment(fragment);
	}

	private void showTyping()
	{
		// No one typing hides the line, one or two typists are named, and three or more get a
		// general message.
		List<Member> typing = channel.getTypingMembers();
		if (typing.isEmpty())
		{
			typingText.setVisibility(View.GONE);
		}
		else if (typing.size() == 1)
		{
			typingText.setText(getString(R.string.sb_user_is_typing, typing.get(0).getNickname()));
			typingText.setVisibility(View.VISIBLE);
		}
		else if (typing.size() == 2)
		{
			typingText.setText(getString(R.string.sb_two_users_typing, typing.get(0).getNickname(), typing.get(1).getNickname()));
			typingText.setVisibility(View.VISIBLE);
		}
		else
		{
			typingText.setText(R.string.sb_multiple_users_typing);
			typingText.setVisibility(View.VISIBLE);
		}
	}

	private boolean isThisChannel(BaseChannel baseChannel)
	{
		// The handler is registered globally, so each event is matched to this thread by channel
		// URL.
		return channel != null && baseChannel != null && channel.getUrl().equals(baseChannel.getUrl());
	}

	private final SendBird.ChannelHandler channelHandler = new SendBird.ChannelHandler()
	{
		@Override
		public void onMessageReceived(BaseChannel baseChannel, BaseMessage message)
		{
			if (isThisChannel(baseChannel))
			{
				showMessage(message);
				// A message shown while the thread is open is marked read at once.
				channel.markAsRead(null);
			}
		}

		@Override
		public void onMessageUpdated(BaseChannel baseChannel, BaseMessage message)
		{
			if (isThisChannel(baseChannel))
			{
				// An edited message is replaced in place.
				adapter.updateMessages(Collections.singletonList(message));
			}
		}

		@Override
		public void onReadReceiptUpdated(GroupChannel groupChannel)
		{
			if (isThisChannel(groupChannel))
			{
				// Read receipts are part of the rows, so the whole list is redrawn.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onTypingStatusUpdated(GroupChannel groupChannel)
		{
			if (isThisChannel(groupChannel))
			{
				showTyping();
			}
		}

		@Override
		public void onUserJoined(GroupChannel groupChannel, User user)
		{
			if (isThisChannel(groupChannel))
			{
				// The title is recomputed from the channel whenever someone joins or leaves.
				AppNavigator.getInstance().setTitle(getScreenTitle());
			}
		}

		@Override
		public void onUserLeft(GroupChannel groupChannel, User user)
		{
			if (isThisChannel(groupChannel))
			{
				AppNavigator.getInstance().setTitle(getScreenTitle());
			}
		}

		@Override
		public void onChannelChanged(BaseChannel baseChannel)
		{
			if (isThisChannel(baseChannel))
			{
				// The user's own messages come back as the channel's last message.
				showMessage(((GroupChannel) baseChannel).getLastMessage());
				// Also runs when the last message was already shown or is null, since showMessage
				// ignores those.
				adapter.refreshOnChannelChange();
			}
		}
	};
}
