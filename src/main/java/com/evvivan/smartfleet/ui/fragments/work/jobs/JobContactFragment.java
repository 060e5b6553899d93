/*
 * Displays the job contacts stored in the local database as a list that a search box narrows, and
 * passes a tapped contact to a registered listener before navigating back. When a preference marks
 * contacts as needing a sync and the view setting is on, initViews enqueues a fetch task and shows
 * a loading state. The task's handler reruns initViews on success or shows an error on failure.
 * Otherwise filterContacts queries non-deleted rows, filters them in memory and posts the view
 * updates through the navigator. The create button follows a setting that is re-read on resume and
 * whenever onClass receives a sync task class.
 */
package com.evvivan.smartfleet.ui.fragments.work.jobs;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.jobs.GetJobContactsCommTask;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

import app.ui.adapters.JobContactAdapter;
import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;

/**
 * Shows the searchable list of job contacts and allows the user to create a new one. A contact
 * can be selected and is then passed back to the registered listener.
 */
public class JobContactFragment extends FleetBaseFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher, ClassCallback
{
	/**
	 * This is how the chosen contact leaves the screen. Set it before a row is tapped, since
	 * onItemClick skips a null listener but still navigates back.
	 */
	public interface OnContactSelectedListener
	{
		void onContactSelected(JobContactRecord contactRecord);
	}

	private OnContactSelectedListener selectionListener;

	private ListView listView;
	private EmptyDataLayout emptyLayout;
	private JobContactAdapter contactAdapter;

	private View searchContainer;
	private EditText searchBox;
	private View createButton;

	/**
	 * The fetch handler sets this when a result arrives while the fragment is not resumed.
	 * onResume clears it and reruns initViews so the dropped result is reflected.
	 */
	private boolean reloadOnResume;

	/**
	 * Fetches remotely only when both flags are true. For example, sync needed with
	 * JOB_CONTACT_VIEW false goes straight to the local list. This runs from onCreateView, from
	 * onResume after a dropped result, and from the handler's success branch.
	 */
	@Override
	public void initViews()
	{
		if(AppPreferences.getInstance().getBoolean("APP_JOB_CONTACT_SYNC_NEEDED", false)
				&& AppSettings.getInstance().getBoolean("JOB_CONTACT_VIEW", false))
		{
			emptyLayout.showLoading(R.string.job_contact_loading_msg);
			// Search and create stay hidden while loading. The else branch makes search visible
			// again, and onClass restores the create button according to its setting.
			createButton.setVisibility(View.GONE);
			searchContainer.setVisibility(View.GONE);

			CommunicationService.getInstance()
					.enqueue(new GetJobContactsCommTask(new CommunicationHandler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							// Results can arrive after the user has left the screen. Any result
							// that comes while the fragment is detached or paused is dropped, so
							// it never touches the views, and a paused screen reloads when it
							// resumes.
							if(getActivity() == null)
								return;
							if(!isResumed())
							{
								reloadOnResume = true;
								return;
							}

							// 1: contacts synced, reload; 0: failure, show the error
							switch(msg.what)
							{
								case 1:
									// Rerunning initViews re-reads the sync flag, so once it is
									// cleared the call falls through to the local query.
									initViews();
									break;

								case 0:
									emptyLayout.showErrorFromMessage(msg);
									break;
							}
						}
					}));
		}
		else
		{
			// A null query takes the unfiltered branch, which shows every non-deleted contact.
			filterContacts(null);
			searchContainer.setVisibility(View.VISIBLE);
			// Applies the create-button setting now instead of waiting for a sync notification.
			onClass(SyncCommTask.class);
		}
	}

	@Override
	public String getScreenName()
	{
		return "JobContactFragment";
	}

	@Override
	public String getModuleName()
	{
		return "Job";
	}

	public void setSelectionListener(OnContactSelectedListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	/**
	 * Re-queries the database on every call, so each keystroke reads fresh rows sorted
	 * case-insensitively by first name, then last name. The match is a case-insensitive substring
	 * test: "smi" becomes "SMI" and matches a full name of "John Smith".
	 */
	public void filterContacts(String query)
	{
		ArrayList contacts =
				DatabaseManager.getInstance().query(JobContactRecord.class,
						"DELETED=0",
						"FIRST_NAME COLLATE NOCASE ASC, LAST_NAME COLLATE NOCASE ASC");

		// A blank or null query, or no rows at all, goes to the else branch. That branch shows
		// either every row or the no-contacts message.
		if(contacts != null && !contacts.isEmpty() && !AppUtils.isBlankString(query))
		{
			query = query.toUpperCase();
			final ArrayList<JobContactRecord> filtered = new ArrayList<>();
			// The else-if chain stops at the first field that matches, checked in order: name,
			// company, address, phone, email, website. A record is therefore added at most once,
			// even when several fields contain the query.
			for(JobContactRecord contactRecord : (ArrayList<JobContactRecord>) contacts)
			{
				if(!AppUtils.isBlankString(contactRecord.getFullName()) &&
						contactRecord.getFullName().toUpperCase().contains(query))
				{
					filtered.add(contactRecord);
				}
				else if(!AppUtils.isBlankString(contactRecord.companyName) &&
						contactRecord.companyName.toUpperCase().contains(query))
				{
					filtered.add(contactRecord);
				}
				else if(!AppUtils.isBlankString(contactRecord.address) &&
						contactRecord.address.toUpperCase().contains(query))
				{
					filtered.add(contactRecord);
				}
				else if(!AppUtils.isBlankString(contactRecord.primaryContactNumber) &&
						contactRecord.primaryContactNumber.toUpperCase().contains(query))
				{
					filtered.add(contactRecord);
				}
				else if(!AppUtils.isBlankString(contactRecord.email) &&
						contactRecord.email.toUpperCase().contains(query))
				{
					filtered.add(contactRecord);
				}
				else if(!AppUtils.isBlankString(contactRecord.websiteUrl) &&
						contactRecord.websiteUrl.toUpperCase().contains(query))
				{
					filtered.add(contactRecord);
				}
			}
			AppNavigator.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					emptyLayout.resetEmptyState();

					// An empty search result gets its own message, distinct from the one shown
					// when no contacts exist at all.
					if(filtered.isEmpty())
					{
						listView.setVisibility(View.INVISIBLE);
						emptyLayout.setVisibility(View.VISIBLE);
						emptyLayout.setMessage(R.string.job_contact_empty_msg_search);
					}
					else
					{
						emptyLayout.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
					}
					// The adapter is updated even with an empty list, so rows from the previous
					// query are cleared.
					contactAdapter.setItems(filtered);
				}
			});
		}
		else
		{
			AppNavigator.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					emptyLayout.resetEmptyState();
					if(contacts == null || contacts.isEmpty())
					{
						listView.setVisibility(View.INVISIBLE);
						emptyLayout.setVisibility(View.VISIBLE);
						emptyLayout.setMessage(R.string.job_contact_empty_msg);
					}
					else
					{
						emptyLayout.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
					}
					contactAdapter.setItems(contacts);
				}
			});
		}
	}

	@Override
	public void onClass(Class commTaskClass)
	{
		// isAssignableFrom also accepts subclasses of SyncCommTask.
		if(SyncCommTask.class.isAssignableFrom(commTaskClass))
		{
			if(AppSettings.getInstance().getBoolean("JOB_CONTACT_CREATE", false))
			{
				createButton.setVisibility(View.VISIBLE);
			}
			else
			{
				createButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Every edit re-filters, and clearing the box produces an empty string that restores the
		// full list.
		filterContacts(s.toString());
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.job_contact_btn_create)
		{
			AppNavigator.getInstance().openFragment(new JobContactCreateFragment());
		}
		else if(v.getId() == R.id.job_contact_list_search_close_btn)
		{
			// Clearing the text fires afterTextChanged, which brings back the unfiltered list.
			searchBox.setText(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_job_contact, container, false);

		emptyLayout = v.findViewById(R.id.job_contact_no_data_view);
		emptyLayout.setup(R.drawable.ic_no_chat_contact, BaseApplication.getAppContext().getString(R.string.job_contact_empty_msg));

		listView = v.findViewById(R.id.job_contact_list_view);
		listView.setOnItemClickListener(this);
		contactAdapter = new JobContactAdapter();
		listView.setAdapter(contactAdapter);

		searchContainer = v.findViewById(R.id.job_contact_list_search_container);
		createButton = v.findViewById(R.id.job_contact_btn_create);
		createButton.setOnClickListener(this);
		v.findViewById(R.id.job_contact_list_search_close_btn).setOnClickListener(this);

		searchBox = v.findViewById(R.id.job_contact_list_search_text_box);
		searchBox.addTextChangedListener(this);
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Filtering already happened as the text changed, so the search action only hides
				// the keyboard. Returning true consumes the action.
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					AppNavigator.getInstance().hideKeyboard();
					return true;
				}

				return false;
			}
		});

		emptyLayout.showLoading(R.string.job_contact_loading_msg);
		// This runs last because initViews uses emptyLayout, createButton, searchContainer and the
		// adapter, all of which are assigned above.
		initViews();

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(selectionListener != null)
		{
			// The position indexes the adapter's current items, which are the filtered list when a
			// search is active.
			selectionListener.onContactSelected(contactAdapter.getItem(position));
		}
		// Navigates back whether or not a listener was set.
		AppNavigator.getInstance().goBack();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Matches the addListener in onResume, so no communication callbacks arrive while the
		// fragment is paused.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(reloadOnResume)
		{
			reloadOnResume = false;
			initViews();
		}
		// Re-applies the create setting in case it changed while the screen was away.
		onClass(SyncCommTask.class);
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.job_contact_title);
	}
}
