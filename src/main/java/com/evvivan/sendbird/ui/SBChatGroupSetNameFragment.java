/*
 * Second step of creating a group: asks for a name and creates a SendBird group channel for the
 * participant ids sent by the contact picker. The start button stays disabled until the trimmed
 * name is non-empty, and is disabled again while a create request runs, coming back only if it
 * fails. On success it leaves this screen and the picker and opens the chat screen for the new
 * channel's URL.
 */
package com.evvivan.sendbird.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SBChatGroupSetNameFragment extends SBChatBaseFragment
{

	EditText groupNameText;
	TextView startButton;
	/**
	 * Member ids read from ARGS_KEY_PARTICIPANT_IDS; null if the fragment got no arguments.
	 */
	List participantIds;

	@Override
	public String getLogTag()
	{
		return "SBChatGroupSetNameFragment";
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

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_group_name, container, false);
		groupNameText = view.findViewById(R.id.chat_grp_name_text);
		startButton = view.findViewById(R.id.chat_grp_start_btn);
		// Starts disabled because the name field starts empty.
		startButton.setEnabled(false);
		if(getArguments() != null)
		{
			participantIds = getArguments().getStringArrayList("ARGS_KEY_PARTICIPANT_IDS");
		}

		groupNameText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				// Whitespace alone keeps the button off: "  " trims to "" and disables it, while "
				// Ops " enables it.
				startButton.setEnabled(s != null && !"".equals(s.toString().trim()));
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{

			}

			@Override
			public void afterTextChanged(final Editable s)
			{

			}
		});

		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Guards clicks that arrive while the button is disabled.
				if(!startButton.isEnabled())
				{
					return;
				}

				if(!NetworkUtils.isNetworkAvailable())
				{
					AppNavigator.getInstance().showToast(R.string.no_network_msg);
					return;
				}

				if(isSending())
				{
					AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error);
					return;
				}

				final String groupName = groupNameText.getText().toString().trim();
				// Disabled before the request so a second tap cannot create a second channel; only
				// the error path turns it back on.
				startButton.setEnabled(false);

				String channelData = null;
				try
				{
					// JSONObject.put with a null value drops that key, so the resulting string
					// holds only channelType.
					final JSONObject channelDataJson = new JSONObject().put("channelType",
							1).put("initialMembers", null);
					channelData = channelDataJson.toString();
				}
				catch (final JSONException e)
				{
					FileLogger.logException("SBGroupChatSetNameFragment", e.getMessage(), e);
				}
				GroupChannel.createChannelWithUserIds(participantIds, false, groupName, null, channelData, null,
						new GroupChannel.GroupChannelCreateHandler()
						{
							@Override
							public void onResult(final GroupChannel groupChannel, final SendBirdException e)
							{
								if(e != null)
								{
									// Re-enabled so the user can retry with the same name.
									startButton.setEnabled(true);
									AppNavigator.getInstance().showAlert(v.getContext().getString(R.string.error),
											e.getMessage());
									return;
								}
								final SBChatMessageFragment fragment = new SBChatMessageFragment();
								final Bundle bundle = new Bundle();
								bundle.putString("GROUP_CHANNEL_URL", groupChannel.getUrl());
								fragment.setArguments(bundle);
								// Leave both the name screen and the contact picker before opening the chat
								AppNavigator.getInstance().goBack();
								AppNavigator.getInstance().goBack();
								AppNavigator.getInstance().replaceFragment(fragment, true);
							}
						}
				);
			}
		});
		return view;
	}

	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.chat_title);
	}
}
