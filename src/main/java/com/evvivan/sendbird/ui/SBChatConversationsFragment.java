/*
 * Shows the user's SendBird group channels in a swipe-to-refresh list with a loading and empty
 * view, paging at the bottom, a floating-button menu for new chats and a long-press options
 * dialog. Connectivity changes, SendBird connection results, swipes and leaving a channel all lead
 * into refreshChannelList. It lazily builds one GroupChannelCollection that loads 20 channels per
 * page. The isRefreshing flag is shared by refresh, paging results, onPause and updateEmptyState:
 * a fetch in flight blocks a second fetch and keeps the empty view from showing. Each collection
 * callback and load result copies the collection's whole channel list into the adapter.
 */
package com.evvivan.sendbird.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.AppNavigator;
import app.BaseApplication;

import chat.ui.GroupChannelListAdapter;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.sendbird.utils.ConnectionManager;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EditTextWithCustomFont;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelCollection;
import com.sendbird.android.GroupChannelListQuery;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;

import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;

import java.util.List;

public class SBChatConversationsFragment extends FleetBaseFragment implements EditTextWithCustomFont.KeyEventListener, ConnectivityReceiver.ConnectivityListener
{
	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private FloatingActionButton fab;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Set true only just before a fetch is started on an open connection. It is cleared by load
	 * results, the cached-only path and onPause.
	 */
	private boolean isRefreshing = false;

	/**
	 * Null until the first refresh on an open SendBird connection. After that it is reused for
	 * paging and is disposed, with its handler detached, in onDestroy.
	 */
	private GroupChannelCollection channelListQuery;
	private GroupChannelListAdapter adapter;

	private PopupWindow popupWindow;
	private EmptyDataLayout emptyDataLayout;

	/**
	 * Registered in onConnectivityChanged and removed in onDestroy. Success and failure both
	 * refresh, so the list and empty view are updated however the connection attempt ends.
	 */
	private final ConnectionManager.ConnectionHandler connectionHandler = new ConnectionManager.ConnectionHandler()
	{
		@Override
		public void onConnected(boolean reconnect)
		{
			Logger.debug("SBChatConversationsFragment", "onConnected going to refresh");
			refreshChannelList();
		}

		@Override
		public void onError(SendBirdException e)
		{
			Logger.debug("SBChatConversationsFragment", "onConnectFailed going to refresh");
			refreshChannelList();
		}
	};

	/**
	 * Each callback replaces the adapter's items with channelListQuery.getChannelList() and re-evaluates the
	 * empty view.
	 */
	private final GroupChannelCollectionHandler channelHandler = new GroupChannelCollectionHandler()
	{
		@Override
		public void onChannelsUpdated(GroupChannelContext channel, List messages)
		{
			adapter.setItems(channelListQuery.getChannelList());
			updateEmptyState(false);
		}

		@Override
		public void onChannelsAdded(GroupChannelContext channel, List messages)
		{
			adapter.setItems(channelListQuery.getChannelList());
			updateEmptyState(false);
		}

		@Override
		public void onChannelsDeleted(GroupChannelContext channel, List messages)
		{
			adapter.setItems(channelListQuery.getChannelList());
			updateEmptyState(false);
		}
	};

	@Override
	public String getScreenName()
	{
		return "Messaging";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReturnedToForeground()
	{
		// The first call only closes an open new-chat menu; navigation back happens only when the
		// menu is not showing.
		if (popupWindow.isShowing())
		{
			popupWindow.dismiss();
		}
		else
		{
			AppNavigator.getInstance().navigateBack();
		}
	}

	@Override
	public void initViews()
	{
	}

	@Override
	public String getLogTag()
	{
		return "SBChatConversationsFragment";
	}

	@Override
	public void onConnectivityChanged(boolean isConnected)
	{
		// Online: the refresh waits for SendBird's connection callback. Offline: it refreshes at
		// once so the no-network message can appear.
		if (isConnected)
		{
			// refresh once SendBird reports the connection result
			SendbirdManager.getInstance().addConnectionHandler("CONNECTION_HANDLER_GROUP_CHANNEL_LIST", connectionHandler);
		}
		else
		{
			refreshChannelList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sb_conversation_list, container, false);

		recyclerView = view.findViewById(R.id.recycler_group_channel_list);
		fab = view.findViewById(R.id.fab_group_channel_list);
		swipeRefreshLayout = view.findViewById(R.id.swipe_layout_group_channel_list);

		emptyDataLayout = view.findViewById(R.id.group_channels_no_data_view);
		emptyDataLayout.setup(R.drawable.ic_no_chat_contact, R.string.chat_conversations_empty);
		// This loading state lasts until refreshChannelList or updateEmptyState replaces it.
		emptyDataLayout.showLoading(R.string.chat_conversations_loading);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				swipeRefreshLayout.setRefreshing(true);
				refreshChannelList();
			}
		});

		// Must run before anything reads popupWindow; the fab click handler and
		// onReturnedToForeground both use it.
		setupAttachmentMenu();

		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// With MESSAGING_MOBILE off the menu never opens. The feature-unavailable screen
				// is shown only for a valid session with the EULA accepted while this fragment is
				// resumed.
				if (!SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false))
				{
					if (UserManager.hasValidSession() && UserManager.hasEulaAccepted() && isResumed())
					{
						AppNavigator.getInstance().showFeatureUnavailable();
					}
					return;
				}

				LinearLayout popupView = (LinearLayout) popupWindow.getContentView();
				// measure the menu so it can be placed right above the button
				popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

				// The drop-down would sit just below the button, so this negative offset lifts it
				// by the menu's height plus the button's. For example, a 200 px menu over a 56 px
				// button gives -256, putting the menu's bottom at the button's top.
				int yOffset = -(popupView.getMeasuredHeight() + v.getHeight());

				popupWindow.showAsDropDown(v, /*xOff=*/0, yOffset);
			}
		});

		// Created before setupRecyclerView, which attaches it to the list.
		adapter = new GroupChannelListAdapter(getActivity());

		setupRecyclerView();

		adapter.setOnItemClickListener(new GroupChannelListAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(GroupChannel channel)
			{
				if (channel == null)
				{
					return;
				}

				SBChatMessageFragment chatFragment = new SBChatMessageFragment();
				Bundle args = new Bundle();
				// The chat screen receives only channel.getUrl(), under the key "GROUP_CHANNEL_URL".
				args.putString("GROUP_CHANNEL_URL", channel.getUrl());
				chatFragment.setArguments(args);

				AppNavigator.getInstance().showFragment(chatFragment);
			}
		});

		adapter.setOnItemLongClickListener(new GroupChannelListAdapter.OnItemLongClickListener()
		{
			@Override
			public void onItemLongClick(GroupChannel channel)
			{
				showChannelOptions(channel);
			}
		});

		// Starts the first load from the current network state. Later changes arrive through the
		// same method once onResume registers the listener.
		onConnectivityChanged(NetworkUtils.isConnected());

		return view;
	}

	@Override
	public void onDestroy()
	{
		if (channelListQuery != null)
		{
			// The handler is detached before disposing, so collection callbacks stop reaching this
			// fragment's adapter.
			channelListQuery.setGroupChannelCollectionHandler(null);
			channelListQuery.dispose();
		}
		SendbirdManager.getInstance().removeConnectionHandler("CONNECTION_HANDLER_GROUP_CHANNEL_LIST");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		if (popupWindow != null)
		{
			popupWindow.dismiss();
		}

		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		ConnectivityReceiver.getInstance().removeListener(this);
		SendBird.removeChannelHandler("CHANNEL_HANDLER_GROUP_CHANNEL_LIST");
		// Cleared so that a fetch cut short by pausing cannot block refreshes after the fragment
		// resumes.
		isRefreshing = false;
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Re-registered on every resume. Only onTypingStatusUpdated() reacts, redrawing current items without
		// refetching.
		SendBird.addChannelHandler("CHANNEL_HANDLER_GROUP_CHANNEL_LIST", new SendBird.ChannelHandler()
		{
			@Override
			public void onChannelChanged(BaseChannel baseChannel)
			{
			}

			@Override
			public void onMessageReceived(BaseChannel baseChannel, BaseMessage baseMessage)
			{
			}

			@Override
			public void onTypingStatusUpdated(GroupChannel groupChannel)
			{
				adapter.notifyDataSetChanged();
			}
		});

		ConnectivityReceiver.getInstance().addListener(this);
		super.onResume();
	}

	private void setupRecyclerView()
	{
		if (getActivity() == null)
		{
			return;
		}

		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					// Paging fires only when scrolling settles with the last item visible and the
					// collection reports more. For example, with 20 items loaded, a last visible
					// position of 19 loads the next page.
					if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1)
					{
						// Load more if scrolled to the bottom.

						if (channelListQuery != null && channelListQuery.hasMore())
						{
							channelListQuery.loadMore(new OnChannelLoadResultHandler()
							{
								@Override
								public void onResult(List list, SendBirdException e)
								{
									// An error shows an alert, but the list is still rebuilt from
									// whatever the collection now holds.
									if (e != null)
									{
										AppNavigator.getInstance().showAlertDialog(getString(R.string.error), e.getMessage());
									}

									isRefreshing = false;

									if (swipeRefreshLayout.isRefreshing())
									{
										swipeRefreshLayout.setRefreshing(false);
									}

									adapter.setItems(channelListQuery.getChannelList());
									updateEmptyState(false);
								}
							});
						}
					}
				}
			}
		});
	}

	private void setupAttachmentMenu()
	{
		// Setup menu items

		popupWindow = new PopupWindow(getActivity());

		View popupView = LayoutInflater.from(getActivity())
				.inflate(R.layout.sb_message_composer_attachment_menu, null);

		popupWindow.setContentView(popupView);
		popupWindow.setWindowLayoutMode(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		addMenuItem(getString(R.string.chat_new_chat), R.drawable.chat_new_conv, "CHAT_START_NEW_CHAT_CONV_TAG");
		addMenuItem(getString(R.string.chat_new_grp_chat), R.drawable.chat_new_group, "CHAT_START_NEW_GROUP_CONV_TAG");
	}

	private void addMenuItem(String text, Integer iconId, String tag)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Each item is appended to the popup's root LinearLayout, so menu order follows the call
		// order in setupAttachmentMenu.
		LinearLayout layout = (LinearLayout) popupWindow.getContentView();

		View menuItemView = inflater.inflate(R.layout.chat_new_conv_action_menu_item, layout, false);

		TextView title = menuItemView.findViewById(R.id.title);
		title.setText(text);
		menuItemView.setTag(tag);
		menuItemView.setOnClickListener(new View.OnClickListener()
 		{
			@Override
			public void onClick(View view)
			{
				popupWindow.dismiss();
				String chatOptionTag = (String) view.getTag();

				// The tag set below chooses the action. The new-chat branch casts the parent, so
				// this fragment must be hosted inside SBChatHomeFragment.
				if(chatOptionTag.equals("CHAT_START_NEW_CHAT_CONV_TAG"))
				{
					((SBChatHomeFragment)getParentFragment()).refreshFeatureFlags();
				}
				else if(chatOptionTag.equals("CHAT_START_NEW_GROUP_CONV_TAG"))
				{
					AppNavigator.getInstance().showFragment(new SBChatGroupContactPickerFragment());
				}
			}
		});

		// A null iconId leaves the icon view as the layout defines it.
		if (iconId != null)
		{
			ImageView icon = menuItemView.findViewById(R.id.icon);
			icon.setImageResource(iconId);
			icon.setVisibility(View.VISIBLE);
		}

		layout.addView(menuItemView);
	}

	// Update the list of GroupChannels
	private void refreshChannelList()
	{
		// Offline, the toast shows on every call. The empty view switches to the no-network
		// message only when the adapter has no items to show.
		if (!NetworkUtils.isConnected())
		{
			AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.TOAST_DURATION);

			if (adapter.getItemCount() == 0)
			{
				emptyDataLayout.hideLoading();
				emptyDataLayout.setMessage(R.string.no_network_msg);
			}
		}
		else
		{
			emptyDataLayout.showLoading(R.string.chat_conversations_loading);
		}

		Logger.debug("SBChatConversationsFragment", String.format("refresh. isRefreshing : " + isRefreshing));

		// This returns after the empty view was updated above. A call during a fetch therefore
		// still changes the message but starts no new load.
		if (isRefreshing)
		{
			return;
		}

		// Cached channels are shown at once. Passing fromCache true lets updateEmptyState decide
		// visibility even while a fetch is running.
		if (channelListQuery != null && channelListQuery.getChannelList() != null && !channelListQuery.getChannelList().isEmpty())
		{
			// if there are cached channels then it should appear directly from cache.
			AppNavigator.getInstance().runOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					adapter.setItems(channelListQuery.getChannelList());
					updateEmptyState(true);
				}
			});
		}

		if (SendBird.getConnectionState() != SendBird.ConnectionState.OPEN)
		{
			// not connected to the SendBird server: only update the empty state.
			updateEmptyState(false);
			return;
		}

		// Set before the collection is built or loaded, so overlapping calls stop at the
		// isRefreshing check above.
		isRefreshing = true;

		if (channelListQuery == null)
		{
			// Built only once per fragment. Every later update reaches the adapter through
			// channelHandler or the loadMore callbacks.
			GroupChannelListQuery query = GroupChannel.createMyGroupChannelListQuery();
			query.setLimit(20);
			GroupChannelCollection.Builder builder = new GroupChannelCollection.Builder(query);
			builder.setGroupChannelCollectionHandler(channelHandler);

			channelListQuery = builder.build();
		}

		// Loads the next page when the collection has more and either the device is online or
		// nothing is loaded yet. Otherwise the list is rebuilt from what the collection already
		// holds.
		if (channelListQuery.hasMore() && (NetworkUtils.isConnected() || channelListQuery.getChannelList().isEmpty()))
		{
			Logger.debug("SBChatConversationsFragment","refresh, going to load channels");

			channelListQuery.loadMore(new OnChannelLoadResultHandler()
			{
				@Override
				public void onResult(final List list, final SendBirdException e)
				{
					Logger.debug("SBChatConversationsFragment", String.format("refresh, onResult : channels size : %d", list == null ? 0 : list.size()));

					// If the fragment has been detached, the result is dropped and isRefreshing
					// stays true until onPause clears it.
					if (getActivity() == null)
					{
						return;
					}

					if (e != null)
					{
						// errors are only logged
						Logger.debug("SBChatConversationsFragment", "refreshChannelList loadMore error : ", e);
					}

					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							emptyDataLayout.hideLoading();

							// Cleared before updateEmptyState runs, so its check can show the
							// empty view when the load produced no channels.
							isRefreshing = false;

							if (swipeRefreshLayout.isRefreshing())
							{
								swipeRefreshLayout.setRefreshing(false);
							}

							adapter.setItems(channelListQuery.getChannelList());
							Logger.debug("SBChatConversationsFragment", "refreshChannelList fetch onCompleted");

							updateEmptyState(false);
						}
					});
				}
			});
		}
		else
		{
			// Nothing to fetch now. Show the cached channels.
			Logger.debug("SBChatConversationsFragment", "refresh, loading only cached channels.");

			emptyDataLayout.hideLoading();

			if (swipeRefreshLayout.isRefreshing())
			{
				swipeRefreshLayout.setRefreshing(false);
			}

			isRefreshing = false;

			adapter.setItems(channelListQuery.getChannelList());

			updateEmptyState(false);
		}
	}

	/**
	 * The check runs 100 ms later on the main looper and reads isRefreshing and the adapter count
	 * as they are then, not at call time.
	 */
	private void updateEmptyState(final boolean fromCache)
	{
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// while channels are being fetched from the server, do not show the empty
				// view unless the update comes from the cache.
				if (isRefreshing && !fromCache)
				{
					return;
				}

				// Empty list: the message depends on connectivity at check time, the empty view is
				// shown and the list is hidden. Otherwise the reverse.
				if (adapter.getItemCount() == 0)
				{
					emptyDataLayout.hideLoading();
					if (!NetworkUtils.isConnected())
					{
						emptyDataLayout.setMessage(R.string.no_network_msg);
					}
					else
					{
						emptyDataLayout.setMessage(R.string.chat_conversations_empty);
					}

					emptyDataLayout.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
				else
				{
					emptyDataLayout.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Returning false leaves every pre-IME key event to normal handling.
		return false;
	}

	private void showChannelOptions(final GroupChannel channel)
	{
		// This order fixes the which values ChannelOptionsListener tests: 0 means leave and 1
		// means notification settings.
		String[] options = new String[2];
		options[0] = BaseApplication.getAppContext().getString(R.string.chat_leave_channel);
		options[1] = BaseApplication.getAppContext().getString(R.string.chat_notification_settings);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.chat_channel_options).setItems(options, new ChannelOptionsListener(this, channel));

		builder.show();
	}

	final void leaveChannel(final GroupChannel channel)
	{
		// On success the list is refreshed. On failure an alert shows the exception message and
		// the list is left as it is.
		channel.leave(new GroupChannel.GroupChannelLeaveHandler()
		{
			@Override
			public void onResult(SendBirdException e)
			{
				if (e != null)
				{
					// Error.
					AppNavigator.getInstance().showAlertDialog(getString(R.string.error), e.getMessage());
					return;
				}

				refreshChannelList();
			}
		});
	}

	final void changeNotificationSetting(final GroupChannel channel, GroupChannel.PushTriggerOption option)
	{
		channel.setMyPushTriggerOption(option, new GroupChannel.GroupChannelSetMyPushTriggerOptionHandler()
		{
			@Override
			public void onResult(SendBirdException e)
			{
				// A failure is logged and shown in an alert. On success only a toast confirms the
				// change.
				if (e != null)
				{
					Logger.error("SBChatConversationsFragment", "Error", e);
					AppNavigator.getInstance().showAlertDialog(getString(R.string.error), e.getMessage());
					return;
				}
				// The result arrives asynchronously, so the toast is shown only while the fragment
				// is still attached to an activity.
				if (getActivity() != null)
				{
					Toast.makeText(getActivity(), R.string.chat_notification_updated, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.chat_title);
	}

	@Override
	public boolean isModal()
	{
		return true;
	}

	@Override
	public boolean isFullScreen()
	{
		return true;
	}
}
