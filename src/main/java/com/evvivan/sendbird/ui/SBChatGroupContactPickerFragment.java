/*
 * Lets the user pick contacts, either to start a new group chat or to invite people into an
 * existing channel. onCreateView reads the optional skip ids and channel URL from the arguments.
 * It fills contactMap once from the contacts provider, minus the current user and the skipped ids,
 * and hands it with any earlier selection to the picker view. When the picker reports a choice,
 * onContactsSelected checks the count and either forwards the ids to the group-name screen or
 * invites them into the channel found by URL, then reopens that channel's chat screen. The count
 * rule depends on whether a channel URL was passed, while the route taken depends on whether skip
 * ids were passed.
 */
package com.evvivan.sendbird.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.AppNavigator;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.ui.widget.SBChatContactPickerView;
import com.evvivan.sendbird.utils.SendBirdContactsProvider;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SBChatGroupContactPickerFragment extends SBChatBaseFragment implements SBChatContactPickerView.ContactPickerListener
{

	/**
	 * Contacts offered by the picker, keyed by user id as the removals below show. It lives across
	 * view recreation, is filled only while empty, and is cleared after a successful invite or a
	 * cancel so the next view reloads it.
	 */
	private final Map contactMap = new HashMap();

	/**
	 * Last selection reported by the picker. It is handed back to the picker on view recreation,
	 * and its elements are cast to User when ids are collected.
	 */
	private Set selectedMembers = null;

	/**
	 * Ids kept out of the list; null sends a confirmed selection to the name screen, non-null
	 * invites it into the existing channel.
	 */
	private List skipIds = null;

	/**
	 * Null for a new group; set when adding to an existing channel, and it decides both the button
	 * label and the minimum count.
	 */
	private String groupChannelUrl = null;

	@Override
	public String getLogTag()
	{
		return "SBChatGroupContactPickerFragment";
	}

	@Override
	public String getScreenName()
	{
		return "Messaging";
	}

	@Override
	public void initViews()
	{

	}

	/**
	 * The selection is stored before validation, so even a rejected choice (say one contact for a
	 * new group) is passed back to the picker when the view is rebuilt.
	 */
	@Override
	public void onContactsSelected(final Set contacts)
	{

		selectedMembers = contacts;
		// A new group needs at least two members; an existing one needs at least one to add
		if(groupChannelUrl == null)
		{
			if(contacts == null || contacts.size() < 2)
			{
				AppNavigator.getInstance().showAlert(R.string.chat_group_mem_alert_title, R.string.chat_group_mem_alert);
				return;
			}
		}
		else
		{
			if(contacts == null || contacts.isEmpty())
			{
				AppNavigator.getInstance().showAlert(R.string.chat_group_mem_alert_title, R.string.chat_group_mem_alert_add);
				return;
			}
		}
		// Runs after validation, so the alerts still show while isSending() reports true.
		if(isSending())
		{
			return;
		}
		// Both the name screen and inviteWithUserIds take string ids, so each selected User is
		// reduced to its id.
		final List<String> memberIDs = new ArrayList<>();
		for (final User user : (Set<User>) selectedMembers)
		{
			memberIDs.add(user.getUserId());
		}

		if(skipIds == null)
		{
			final SBChatGroupSetNameFragment fragment = new SBChatGroupSetNameFragment();
			final Bundle bundle = new Bundle();
			// The cast holds because memberIDs was built as an ArrayList.
			bundle.putStringArrayList("ARGS_KEY_PARTICIPANT_IDS", (ArrayList<String>) memberIDs);
			fragment.setArguments(bundle);
			AppNavigator.getInstance().replaceFragment(fragment, true);
		}
		else
		{
			addMembersToChannel(memberIDs);
		}
	}

	/**
	 * Fetches the channel by URL, then invites the ids into it; each callback first returns if the
	 * fragment is detached and shows an alert on failure.
	 */
	private void addMembersToChannel(final List ids)
	{

		GroupChannel.getChannel(groupChannelUrl, new GroupChannel.GroupChannelGetHandler()
		{
			@Override
			public void onResult(final GroupChannel groupChannel, final SendBirdException e)
			{
				FileLogger.logError("SBChatGroupContactPickerFragment", "Getting group channel error : " + e, e);
				// The callback can arrive after the fragment is detached, where getString would
				// throw.
				if(getActivity() == null)
				{
					return;
				}

				if(e != null)
				{
					AppNavigator.getInstance().showAlert(
							getString(R.string.error),
							e.getMessage());
					return;
				}
				groupChannel.inviteWithUserIds(ids, new GroupChannel.GroupChannelInviteHandler()
				{
					@Override
					public void onResult(final SendBirdException e)
					{
						FileLogger.logError("SBChatGroupContactPickerFragment", "Adding contact error : " + e, e);
						if(getActivity() == null)
						{
							return;
						}
						if(e != null)
						{
							AppNavigator.getInstance().showAlert(
									getString(R.string.error),
									e.getMessage());
							return;
						}

						// Navigation is posted to the UI thread because the invite result may
						// arrive elsewhere.
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// An existing chat screen is popped so the new one for this
								// channel replaces it instead of stacking on top.
								if(AppNavigator.getInstance().hasFragment(SBChatMessageFragment.class.getName()))
								{
									AppNavigator.getInstance().popFragment();
								}
								final SBChatMessageFragment fragment = new SBChatMessageFragment();
								final Bundle bundle = new Bundle();
								bundle.putString("GROUP_CHANNEL_URL", groupChannelUrl);
								fragment.setArguments(bundle);
								AppNavigator.getInstance().addFragment(fragment);
								// Clearing makes the next picker reload the contacts, including
								// the members just added.
								contactMap.clear();
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void onCancel()
	{
		// Cleared before the activity check so the cache resets even when the fragment is
		// detached.
		contactMap.clear();
		if(getActivity() == null)
		{
			return;
		}
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// With a chat screen on the stack, it is popped and a fresh one opened for the
				// channel; otherwise this is a plain back step.
				if(AppNavigator.getInstance().hasFragment(SBChatMessageFragment.class.getName()))
				{
					AppNavigator.getInstance().popFragment();
					final SBChatMessageFragment fragment = new SBChatMessageFragment();
					final Bundle bundle = new Bundle();
					bundle.putString("GROUP_CHANNEL_URL", groupChannelUrl);
					fragment.setArguments(bundle);
					AppNavigator.getInstance().addFragment(fragment);
				}
				else
				{
					AppNavigator.getInstance().goBack();
				}
			}
		});
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.sb_fragment_contact_picker, container, false);
		final SBChatContactPickerView contactPickerView = view.findViewById(R.id.chat_contact_picker_view);

		if(getArguments() != null)
		{
			if(getArguments().containsKey("ARGS_KEY_SKIP_IDS"))
			{
				skipIds = getArguments().getStringArrayList("ARGS_KEY_SKIP_IDS");
			}

			if(getArguments().containsKey("GROUP_CHANNEL_URL"))
			{
				groupChannelUrl = getArguments().getString("GROUP_CHANNEL_URL");
			}
		}

		// Only an empty map is refilled, so rebuilding the view keeps the earlier list and any
		// selection made in it.
		if(contactMap.isEmpty())
		{
			// Offer everyone except the current user and the members already in the channel
			SendBirdContactsProvider.getInstance().filterUsers(null, contactMap);
			contactMap.remove(UserManager.getCurrentUser().userId);

			if(skipIds != null)
			{
				final Iterator iterator = skipIds.iterator();
				while (iterator.hasNext())
				{
					final String id = (String) iterator.next();
					contactMap.remove(id);
				}
			}
		}
		// This fragment is the listener, so the picker's confirm and cancel come back to
		// onContactsSelected and onCancel.
		contactPickerView.setup(getActivity(), this, selectedMembers, contactMap);

		if(groupChannelUrl != null)
		{
			contactPickerView.setPositiveButton(getString(R.string.add));
		}
		else
		{
			contactPickerView.setPositiveButton(getString(R.string.next));
		}
		return view;
	}

	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.chat_title);
	}
}
