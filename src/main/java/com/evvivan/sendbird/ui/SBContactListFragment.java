/*
 * Shows the signed-in user's chat contacts in a searchable list, and opens a distinct one-to-one
 * group channel when a contact is tapped. When the view is created it counts the locally stored
 * users. If there are any, it loads them right away; otherwise it shows a loading view until the
 * contacts provider reports back through userListListener. updateComposerState builds the shared
 * contacts list on a background thread, drops the current user, then switches the visible views on
 * the main thread, and the loading flag keeps loads from overlapping. Search filtering and
 * SyncCommTask notifications received through onClass both work from that same contacts field.
 */
package com.evvivan.sendbird.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.BaseApplication;
import app.AppNavigator;
import app.chat.storage.SendbirdUser;
import chat.ui.ContactListAdapter;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.SendBirdContactsProvider;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelParams;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment displays the list of chat contacts. <br/>
 */
public class SBContactListFragment extends SBChatBaseFragment implements ClassCallback {

	/**
	 * Contact list to be displayed
	 */
	private List contacts;

	/**
	 * Search text view
	 */
	private EditText searchEditText;

	/**
	 * Contact list adapter
	 */
	private ContactListAdapter contactAdapter;

	/**
	 * Indicates if contacts are being loaded
	 */
	private boolean loading = false;

	/**
	 * Indicates if we are creating a distinct channel for 1:1 chat
	 */
	private boolean creatingChannel = false;

	/**
	 * Search box container; it is hidden while loading and whenever there are no contacts to show.
	 */
	private View searchLayout;

	/**
	 * Recycler view that displays list of contact
	 */
	private RecyclerView contactRecyclerView;

	/**
	 * Empty message layout
	 */
	private EmptyDataLayout emptyDataLayout;

	/**
	 * Search close icon view
	 */
	private ImageView searchCloseIcon;

	/**
	 * Count of users locally present before we sync user list from Sendbird
	 */
	private int preSyncUserCount;

	/**
	 * Listener for event triggered on contact sync
	 */
	private final SendbirdManager.ResultListener userListListener = new SendbirdManager.ResultListener() {
		@Override
		public void onSuccess(boolean fromCache) {
			// Only a result served from cache reloads the list here; a success that is not from
			// cache leaves the list as it is.
			if(fromCache) {
				updateComposerState();
			}
		}

		@Override
		public void onError(Message msg, boolean hasNetwork) {
			// When the network is available, the error falls back to any users already stored
			// locally instead of showing an error screen.
			if(hasNetwork) {
				// Show the users that are stored locally, if any
				int count = DatabaseManager.getInstance().getCount(SendbirdUser.class, null);
				FileLogger.debug(getLogTag(), "mGetContactsListener userCount " + count);
				if(count > 0) {
					updateComposerState();
					return;
				}
			}

			// Contacts stored before the sync are already shown
			if(preSyncUserCount > 0) return;

			// No contacts to show
			String msgStr = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
			// The no-network text replaces the generic error only when the device is offline at
			// the moment of the error.
			if(!NetworkUtils.isNetworkAvailable()) {
				msgStr = BaseApplication.getAppContext().getString(R.string.no_network_msg);
			}
			emptyDataLayout.showErrorText(msgStr);
			contactRecyclerView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
			emptyDataLayout.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTitle() {
		return BaseApplication.getAppContext().getString(R.string.chat_title);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTitleVisible() {
		return true;
	}

	/**
	 * Open a channel
	 *
	 * @param channelUrl 1:1 chat channel URL
	 */
	private void openChannel(String channelUrl) {
		SBChatMessageFragment fragment = new SBChatMessageFragment();
		Bundle bundle = new Bundle();
		bundle.putString("GROUP_CHANNEL_URL", channelUrl);
		fragment.setArguments(bundle);
		AppNavigator.getInstance().showFragment(fragment);
		creatingChannel = false;
	}

	/**
	 * Filter contact list based on user search text
	 *
	 * @param searchText User entered search text
	 * @return List of contact filtered by search criteria
	 */
	private List filterContacts(String searchText) {
		List filteredList = new ArrayList();
		if(contacts != null && !contacts.isEmpty()) {
			// The raw list holds User objects, built from the provider's map in
			// updateComposerState.
			for(User user : (List<User>) contacts) {
				String userName = user.getNickname();
				// Matches a case-insensitive substring of the nickname, so the query "an" matches
				// "Dana"; a user whose nickname is null never matches.
				if(userName != null && userName.toLowerCase().contains(searchText.toLowerCase())) {
					filteredList.add(user);
				}
			}
			return filteredList;
		}
		// Returns null rather than an empty list when nothing is loaded; the text watcher treats
		// null as no match and shows the search-empty message.
		return null;
	}

	/**
	 * Hide keyboard
	 */
	private void hideKeyboard() {
		Activity activity = getActivity();
		if(activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// searchEditText is assigned in onCreateView, and this is only called from listeners
		// attached there.
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * View created for this fragment
	 *
	 * @param inflater LayoutInflater
	 * @param container ViewGroup
	 * @param savedInstanceState Bundle
	 * @return View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared so that updateComposerState, called further down for the new view, is not
		// skipped by a flag left set earlier.
		loading = false;
		View view = inflater.inflate(R.layout.sb_chat_contact_list_fragment, container, false);

		searchLayout = view.findViewById(R.id.chat_contact_search_layout);
		searchEditText = (EditText) view.findViewById(R.id.chat_contact_search);
		searchCloseIcon = (ImageView) view.findViewById(R.id.chat_contact_search_close_icon);
		contactRecyclerView = (RecyclerView) view.findViewById(R.id.chat_contact_recyclerview);
		emptyDataLayout = (EmptyDataLayout) view.findViewById(R.id.chat_contacts_no_data_view);
		emptyDataLayout.setup(R.drawable.ic_no_chat_contact, R.string.chat_contacts_empty_msg);
		setupRecyclerView();

		/**
		 * Listener for onTextChanged. This method is triggered when user enters
		 * text in search box.
		 */
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Search only reacts once the adapter exists and the MESSAGING_MOBILE setting is
				// on; otherwise typing changes nothing.
				if(contactAdapter != null && SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
					// A blank or whitespace-only query restores the full list; if no contacts are
					// loaded, the views are left as they are.
					if(charSequence == null || TextUtils.isEmpty(charSequence.toString().trim())) {
						if(contacts != null && !contacts.isEmpty()) {
							contactAdapter.setContacts(contacts);
							contactRecyclerView.setVisibility(View.VISIBLE);
							emptyDataLayout.setVisibility(View.GONE);
						}
						return;
					}
					// The query is trimmed, so "  bob " searches for "bob".
					List newList = filterContacts(charSequence.toString().trim());
					if(newList != null && !newList.isEmpty()) {
						contactRecyclerView.setVisibility(View.VISIBLE);
						emptyDataLayout.setVisibility(View.GONE);
						contactAdapter.setContacts(newList);
					}
					else {
						emptyDataLayout.setMessage(R.string.chat_search_empty_msg);
						contactRecyclerView.setVisibility(View.GONE);
						emptyDataLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		/**
		 * Hides the keyboard when the search box loses focus, and the cursor
		 * and close icon when it is also empty.
		 */
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					hideKeyboard();
					if(TextUtils.isEmpty(searchEditText.getText())) {
						// The cursor and close icon are hidden only when the box is empty, so a
						// query that is kept stays visible with its close icon.
						searchEditText.setCursorVisible(false);
						searchCloseIcon.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		searchCloseIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Clearing the text fires onTextChanged, which puts the full contact list back.
				searchEditText.setText("");
				searchEditText.setCursorVisible(false);
				searchCloseIcon.setVisibility(View.INVISIBLE);
			}
		});

		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchEditText.setCursorVisible(true);
				searchCloseIcon.setVisibility(View.VISIBLE);
				// Returning false lets the EditText still handle the touch itself, for focus and
				// cursor placement.
				return false;
			}
		});

		// Get local cache
		preSyncUserCount = DatabaseManager.getInstance().getCount(SendbirdUser.class, null);
		FileLogger.debug(getLogTag(), "onCreateView preSyncUserCount " + preSyncUserCount);
		if(preSyncUserCount > 0) {
			//contacts fetched previously. Show local cache
			updateComposerState();
		}
		else {
			// Show loading view
			emptyDataLayout.showLoading(R.string.chat_contacts_loading_msg);
			emptyDataLayout.setVisibility(View.VISIBLE);
			contactRecyclerView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.GONE);
		}

		// Sync results from the contacts provider arrive in userListListener.
		SendBirdContactsProvider.getInstance().registerListener(userListListener);

		return view;
	}

	/**
	 * Set-up the recycler view
	 */
	private void setupRecyclerView() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		contactRecyclerView.setLayoutManager(linearLayoutManager);
		contactAdapter = new ContactListAdapter(new ContactListAdapter.OnContactClickListener() {
			@Override
			public void onContactClick(User user) {
				// Ignores further taps while a channel request is pending; the flag is cleared in
				// openChannel or on the error path.
				if(creatingChannel) return;
				creatingChannel = true;

				GroupChannelParams params = new GroupChannelParams();
				params.addUserId(user.getUserId());
				// Distinct, so an existing channel with the same members is returned instead of a
				// second one being created.
				params.setDistinct(true);
				try {
					// Channel data is JSON with channelType 0 and initialMembers as
					// "currentUserId,contactUserId"; if building it throws, the error is logged
					// and the channel is requested without data.
					params.setData(new JSONObject().put("channelType", 0)
							.put("initialMembers", UserManager.getCurrentUser().userId + "," + user.getUserId()).toString());
				}
				catch(JSONException e) {
					FileLogger.error(getLogTag(), e.getMessage(), e);
				}

				GroupChannel.createDistinctChannelIfNotExist(params, new GroupChannel.GroupChannelCreateDistinctChannelIfNotExistHandler() {
					@Override
					public void onResult(GroupChannel groupChannel, boolean isCreated, SendBirdException e) {
						// The result can arrive after the fragment has left its activity, in which
						// case nothing is shown.
						if(getActivity() == null) return;

						if(e != null) {
							String msgStr;
							// Offline shows the no-network text; otherwise the SDK's error message
							// is shown and the connection state is logged.
							if(!NetworkUtils.isNetworkAvailable()) {
								msgStr = BaseApplication.getAppContext().getString(R.string.no_network_msg);
							}
							else {
								msgStr = e.getMessage();
								FileLogger.debug(getLogTag(), "create distinct channel connection state " + SendBird.getConnectionState());
							}
							AppNavigator.getInstance().showMessage(msgStr);
							creatingChannel = false;
							return;
						}
						openChannel(groupChannel.getUrl());
					}
				});
			}
		});
		contactRecyclerView.setAdapter(contactAdapter);
		// The divider needs a context, so it is only added when the fragment is attached.
		if(getActivity() != null) {
			contactRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
		}
	}

	@Override
	public String getLogTag() {
		return "SBContactListFragment";
	}

	/**
	 * Loads the contacts in the background and shows them.
	 */
	@Override
	public void updateComposerState() {
		// Without an activity no load starts.
		if(getActivity() == null) return;

		// Check if contacts are already being loaded or not.
		if(!loading) {
			loading = true;

			// A new single-thread executor is made for each load; calling shutdown right after
			// submitting lets its thread finish the one task and end.
			final ExecutorService executor = Executors.newSingleThreadExecutor();
			final Handler handler = new Handler(Looper.getMainLooper());
			executor.execute(new Runnable() { // Execute the code in background thread.
				@Override
				public void run() {
					// The map is keyed by user id, which is why removing the current user's id
					// drops the signed-in user from the list.
					Map<String, User> sbMap = SendBirdContactsProvider.getInstance().filterUsers(null, null);
					sbMap.remove(UserManager.getCurrentUser().userId);
					// contacts is replaced on the background thread and then read on the main
					// thread by the posted runnable and by search.
					contacts = new ArrayList(sbMap.values());

					handler.post(new Runnable() {
						@Override
						public void run() {
							emptyDataLayout.resetEmptyState();
							if(contacts.isEmpty()) {
								contactRecyclerView.setVisibility(View.GONE);
								searchLayout.setVisibility(View.GONE);
								emptyDataLayout.setVisibility(View.VISIBLE);
							}
							else {
								contactRecyclerView.setVisibility(View.VISIBLE);
								searchLayout.setVisibility(View.VISIBLE);
								emptyDataLayout.setVisibility(View.GONE);
								contactAdapter.setContacts(contacts);
							}
							// Cleared only after the views are updated, so a call made during a
							// load is dropped, not queued.
							loading = false;
						}
					});
				}
			});
			executor.shutdown();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so onClass is only delivered while the fragment is in the
		// foreground.
		CommunicationService.getInstance().removeCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		CommunicationService.getInstance().addCallback(this);
	}

	/**
	 * Clears the search text
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Setting empty text runs the text watcher, which shows the full list again the next time
		// the fragment is visible.
		searchEditText.setText("");
	}

	@Override
	public void onClass(Class c) {
		// isAssignableFrom accepts SyncCommTask and any of its subclasses.
		if(SyncCommTask.class.isAssignableFrom(c)) {
			// Reloads only when resumed, with a valid session, an accepted EULA and messaging
			// turned on.
			if(isResumed() && UserManager.hasValidSession() && UserManager.hasEulaAccepted() &&
					SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false)) {
				updateComposerState();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getScreenName() {
		return "Messaging";
	}
}
