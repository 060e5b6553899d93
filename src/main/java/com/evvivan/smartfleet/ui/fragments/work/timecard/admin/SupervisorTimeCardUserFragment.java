/*
 * Lists the time-card users whose last recorded event matches the status in the fragment
 * arguments, lets a supervisor search and multi-select them, and submits one shift or break event
 * for each selected user. onCreateView sets the status header and up to two action buttons whose
 * tags carry the event type. initViews then loads and sorts the users from the local database, and
 * applyFilter narrows them by the search text and keeps the row checks, the select-all box and the
 * action bar in step with the shared selectedUsers set. A batch submit enqueues one request per
 * user, and pendingCount counts down the replies so that one summary dialog and one reload follow
 * the last reply.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.work.timecard.SupervisorTimeCardCommTask;
import com.evvivan.smartfleet.dbobjects.TimeCardUser;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UiUtils;
import com.evvivan.smartfleet.utility.Utils;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One instance handles row taps, driver taps, the select-all box, button clicks, search text edits
 * and communication class notifications, so all of these callbacks read and write the same fields.
 */
public class SupervisorTimeCardUserFragment extends FleetBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TimecardUserAdapter.DriverClickListener,
		CompoundButton.OnCheckedChangeListener, ClassCallback, TextWatcher {

	private TimecardUserAdapter userAdapter;

	/**
	 * Every user loaded for the current status, sorted by full name; when it is null or empty,
	 * applyFilter shows the no-user message.
	 */
	private ArrayList<TimeCardUser> allUsers;

	/**
	 * The subset of allUsers that matches the search text, in the same order; list row positions
	 * are indexes into this list. It is null when no users were loaded.
	 */
	private ArrayList<TimeCardUser> filteredUsers;

	/**
	 * The selection survives searching, because users hidden by the search stay selected; only
	 * initViews drops users that are no longer in allUsers. Membership follows TimeCardUser equals
	 * and hashCode.
	 */
	private final HashSet<TimeCardUser> selectedUsers = new HashSet<>();

	private ListView userListView;

	private CheckBox selectAllCheckBox;

	private ImageView searchButton;

	private View searchContainer;

	private EmptyDataLayout emptyDataView;

	/**
	 * Read from the USER_STATUS argument: 1 or 3 means on shift, 2 means on break, and any other
	 * value means off shift. It picks both the database condition and the buttons that are shown.
	 */
	private int userStatus;

	private TextView searchTextBox;

	private View actionContainer;

	/**
	 * Held while applyFilter and onCheckedChanged read or rebuild filteredUsers and selectedUsers.
	 */
	private final Object lock = new Object();

	/**
	 * The number of replies still expected from the current batch; the summary dialog is built
	 * when it reaches zero.
	 */
	private int pendingCount = 0;

	/**
	 * The last summary dialog, kept so that a later summary or the disabled-feature alert can
	 * dismiss it first.
	 */
	private AppDialog actionDialog;

	private boolean isTimeCardFeatureEnabled() {
		// All three settings flags must be true, and each one defaults to false, so a missing flag
		// disables the actions.
		return SettingsCache.getInstance().getBoolean("WORK", false) &&
				SettingsCache.getInstance().getBoolean("TIME_CARD", false) &&
				SettingsCache.getInstance().getBoolean("TIME_CARD_CREATE", false);
	}

	/**
	 * Rebuilds filteredUsers from allUsers and the search text, then refreshes every dependent
	 * view. With no loaded users it shows the status message; with users loaded but no match it
	 * shows the filtered message instead.
	 */
	private void applyFilter() {
		// Returns without touching any view once the fragment has no activity, such as when a late
		// callback arrives.
		if (getActivity() == null) {
			return;
		}

		synchronized (lock) {

			if ((this.allUsers == null) || this.allUsers.isEmpty()) {
				this.filteredUsers = null;
				// The adapter still gets allUsers, null or empty, so that rows shown earlier are
				// dropped.
				this.userAdapter.setDrivers(this.allUsers);
				userListView.setVisibility(View.GONE);
				emptyDataView.setVisibility(View.VISIBLE);
				emptyDataView.setMessage(R.string.timecard_supervisor_no_user_status);
				selectAllCheckBox.setVisibility(View.GONE);
				searchButton.setVisibility(View.GONE);
				actionContainer.setVisibility(View.GONE);
			}
			else {
				// Matching ignores case because the keyword and the names are trimmed and
				// upper-cased the same way; "  ann " becomes "ANN" and matches the first name
				// "Joanne".
				String filterKeyword = searchTextBox.getText().toString().trim().toUpperCase();

				ArrayList<TimeCardUser> filteredUserList = new ArrayList<>();

				if(Utils.isEmpty(filterKeyword)) {
					filteredUserList.addAll(this.allUsers);
				} else {
					for(TimeCardUser user : this.allUsers) {
						// The first name is tried, then the last name, then "first last" joined,
						// so a query that spans both names still matches. For Ann Smith, "ANN SMI"
						// fails against each single name but matches "ANN SMITH".
						if(!Utils.isEmpty(user.firstName) && user.firstName.trim().toUpperCase().contains(filterKeyword)) {
							filteredUserList.add(user);
						} else if(!Utils.isEmpty(user.lastName) && user.lastName.trim().toUpperCase().contains(filterKeyword)) {
							filteredUserList.add(user);
						}
						else {
							String fullName = (Utils.isEmpty(user.firstName) ? "" : (user.firstName + " ")) +  (Utils.isEmpty(user.lastName) ? "" : user.lastName);
							if(fullName.trim().toUpperCase().contains(filterKeyword)) {
								filteredUserList.add(user);
							}
						}
					}
				}

				filteredUsers = filteredUserList;

				userAdapter.setDrivers(filteredUsers);

				if(filteredUsers.isEmpty()) {
					userListView.setVisibility(View.GONE);
					emptyDataView.setVisibility(View.VISIBLE);
					emptyDataView.setMessage(R.string.timecard_supervisor_no_user_filtered);
					selectAllCheckBox.setVisibility(View.GONE);
					searchButton.setVisibility(View.GONE);
					actionContainer.setVisibility(View.GONE);
				}
				else {
					userListView.setVisibility(View.VISIBLE);
					emptyDataView.setVisibility(View.GONE);
					selectAllCheckBox.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.VISIBLE);

					// Select-all is checked only if every visible user is selected; selected users
					// hidden by the search do not affect it.
					boolean allSelected = true;

					for(int i = 0; i < filteredUsers.size(); i++) {
						TimeCardUser user = filteredUsers.get(i);

						if(selectedUsers.contains(user)) {
							userListView.setItemChecked(i, true);
						} else {
							userListView.setItemChecked(i, false);
							allSelected = false;
						}
					}

					// Detaching the listener stops setChecked from calling onCheckedChanged, which
					// would add or remove every visible user.
					selectAllCheckBox.setOnCheckedChangeListener(null);
					selectAllCheckBox.setChecked(allSelected);
					selectAllCheckBox.setOnCheckedChangeListener(this);

					// The action bar follows the whole selection, including users hidden by the
					// current search.
					if(!selectedUsers.isEmpty()) {
						actionContainer.setVisibility(View.VISIBLE);
					} else {
						actionContainer.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.timecard_title);
	}

	@Override
	public void initViews() {
		String condition = "";

		// Going by the event codes on the button tags, statuses 1 and 3 both query a last event of
		// shift start or break end, and status 2 queries break start. Any other status queries
		// users whose last event is none of these three.
		switch(this.userStatus) {
			case 1:
				condition = "LAST_EVENT_TYPE IN (1, 3)";
				break;
			case 2:
				condition = "LAST_EVENT_TYPE=2";
				break;
			case 3:
				condition = "LAST_EVENT_TYPE IN (1, 3)";
				break;
			default:
				condition = "LAST_EVENT_TYPE NOT IN (1, 3, 2)";
				break;
		}

		allUsers = DatabaseManager.getInstance().query(TimeCardUser.class, condition);

		// The sort compares upper-cased full names, so case has no effect on the order: "bob"
		// sorts after "Adam".
		Collections.sort(allUsers, new Comparator<TimeCardUser>() {
			public int compareByName(TimeCardUser o1, TimeCardUser o2) {
				return o1.getFullName().toUpperCase().compareTo(o2.getFullName().toUpperCase());
			}

			@Override
			public int compare(TimeCardUser o1, TimeCardUser o2) {
				return compareByName(o1, o2);
			}
		});

		// Removing through the iterator allows pruning while iterating the set. A reloaded user
		// that equals one already selected keeps its selection.
		if(selectedUsers != null && !selectedUsers.isEmpty()) {
			Iterator<TimeCardUser> iter = selectedUsers.iterator();

			while(iter.hasNext()) {
				if(!allUsers.contains(iter.next())) {
					iter.remove();
				}
			}
		}

		applyFilter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userStatus = getArguments().getInt("USER_STATUS");

		selectedUsers.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every view that applyFilter touches must be bound before initViews runs, which is why
		// the loading comes last.
		View rootView = inflater.inflate(R.layout.fragment_supervisor_timecard_users, container, false);

		emptyDataView = rootView.findViewById(R.id.supervisor_no_data_view);
		emptyDataView.setup(R.drawable.ic_no_chat_contact, R.string.timecard_supervisor_no_user_status);

		selectAllCheckBox = rootView.findViewById(R.id.supervisor_select_all_checkbox);

		searchButton = rootView.findViewById(R.id.supervisor_user_search);

		searchContainer = rootView.findViewById(R.id.supervisor_user_search_container);

		searchTextBox = rootView.findViewById(R.id.supervisor_user_search_text_box);

		// The search key only hides the keyboard; filtering already happens on each edit through
		// afterTextChanged while the search box is open.
		searchTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					AppNavigator.getNavigator().hideKeyboard();
					return true;
				}

				return false;
			}
		});

		actionContainer = rootView.findViewById(R.id.supervisor_action_btn_container);

		View btn1 = rootView.findViewById(R.id.supervisor_action_btn_one);
		View btn2 = rootView.findViewById(R.id.supervisor_action_btn_two);

		userListView = rootView.findViewById(R.id.supervisor_user_list);
		
		userAdapter = new TimecardUserAdapter(this);
		userListView.setAdapter(userAdapter);
		userListView.setOnItemClickListener(this);

		TextView statusTitle = rootView.findViewById(R.id.supervisor_status_header_title);

		// Both buttons start hidden and the switch shows only those valid for the status; on shift
		// with breaks not allowed, only the shift-end button appears.
		btn1.setVisibility(View.GONE);
		btn2.setVisibility(View.GONE);
		
		TextView btnOneText = btn1.findViewById(R.id.supervisor_action_btn_one_text);
		
		ImageView btnOneImage = btn1.findViewById(R.id.supervisor_action_btn_one_image);
		
		TextView btnTwoText = btn2.findViewById(R.id.supervisor_action_btn_two_text);
		
		ImageView btnTwoImage = btn2.findViewById(R.id.supervisor_action_btn_two_image);

		// button tags hold the event type: 1 shift start, 2 break start, 3 break end, 4 shift end
		switch(userStatus) {
			case 1:
			case 3:
				statusTitle.setText(R.string.timecard_supervisor_status_on_shift);
				UiUtils.setDrawableColor(statusTitle.getBackground(), Color.parseColor("#6FBE51"));

				// The break-start button needs the breaks.allowed setting, which defaults to
				// false.
				if(SettingsCache.getInstance().getBoolean("breaks.allowed", false)) {
					btn1.setTag(2);
					btn1.setVisibility(View.VISIBLE);
					btnOneText.setText(R.string.timecard_action_break_start);
					btnOneText.setTextColor(Color.parseColor("#E1651E"));
					btnOneImage.setImageResource(R.drawable.timesheet_ic_break_start_small);
				}

				btn2.setTag(4);
				btn2.setVisibility(View.VISIBLE);
				btnTwoText.setText(R.string.timecard_action_shift_end);
				btnTwoText.setTextColor(Color.parseColor("#B10710"));
				btnTwoImage.setImageResource(R.drawable.timesheet_ic_shift_end_small);
				break;
			case 2:
				statusTitle.setText(R.string.timecard_supervisor_status_on_brake);
				UiUtils.setDrawableColor(statusTitle.getBackground(), Color.parseColor("#FD701F"));
				btn1.setTag(3);
				btn1.setVisibility(View.VISIBLE);
				btnOneText.setText(R.string.timecard_action_break_end);
				btnOneText.setTextColor(Color.parseColor("#6FBE50"));
				btnOneImage.setImageResource(R.drawable.timesheet_ic_shift_start_small);
				break;
			default:
				statusTitle.setText(R.string.timecard_supervisor_status_off_shift);
				UiUtils.setDrawableColor(statusTitle.getBackground(), Color.parseColor("#4A4A4A"));
				btn1.setTag(1);
				btn1.setVisibility(View.VISIBLE);
				btnOneText.setText(R.string.timecard_action_shift_start);
				btnOneText.setTextColor(Color.parseColor("#6FBE50"));
				btnOneImage.setImageResource(R.drawable.timesheet_ic_shift_start_small);
				break;
		}

		// Loading runs after the adapter is attached, because applyFilter sets row check states
		// through userListView.
		initViews();

		selectAllCheckBox.setOnCheckedChangeListener(this);

		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		rootView.findViewById(R.id.supervisor_user_search_close_btn).setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the adapter's rows, which come from filteredUsers.
		TimeCardUser user = userAdapter.getItem(position);

		if(!selectedUsers.remove(user)) {
			selectedUsers.add(user);
		}
		else {
			selectAllCheckBox.setOnCheckedChangeListener(null);
			selectAllCheckBox.setChecked(false);
			selectAllCheckBox.setOnCheckedChangeListener(this);
		}

		if(selectedUsers.isEmpty()) {
			actionContainer.setVisibility(View.GONE);
		} else {
			actionContainer.setVisibility(View.VISIBLE);

			if(selectedUsers.containsAll(filteredUsers)) {
				selectAllCheckBox.setOnCheckedChangeListener(null);
				selectAllCheckBox.setChecked(true);
				selectAllCheckBox.setOnCheckedChangeListener(this);
			}
		}
	}

	@Override
	public void onDriverClick(TimeCardUser user) {
		Bundle args = new Bundle();
		args.putSerializable("TARGET_USER", user);

		CrewTimeCardFragment fragment = new CrewTimeCardFragment();
		fragment.setArguments(args);

		AppNavigator.getNavigator().navigateTo(fragment);
	}

	/**
	 * Sends the same event type, time and comments for each user as a separate request. With no
	 * network it shows a toast and sends nothing. Every reply, success or failure, lowers
	 * pendingCount, and the last reply builds the summary and resets the selection.
	 */
	private void submitActionForUsers(final Set<TimeCardUser> users, final int eventType, final long eventTime, final String comments) {
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getNavigator().showToast(R.string.no_network_msg, AppNavigator.DURATION_LONG);
			return;
		}

		AppNavigator.getNavigator().showProgress(R.string.timecard_supervisor_updating_multiple);

		// The count is set to the full batch size before anything is queued, so it reaches zero
		// only after every user has replied. With three users it counts 3, 2, 1, 0, and only the
		// third reply shows the dialog.
		pendingCount = users.size();

		final ArrayList<TimeCardUser> failedUsers = new ArrayList<>();

		for(final TimeCardUser user : users) {
			SupervisorTimeCardCommTask.SupervisorTimeCardSubmitObject submitObject = new SupervisorTimeCardCommTask.SupervisorTimeCardSubmitObject();
			submitObject.setUserId(user.userId);
			submitObject.setEventType(eventType);
			submitObject.setEventTime(eventTime);
			submitObject.setMisc(comments);

			// no shift id once the latest event is a shift end
			if(user.latestEventType != 4) {
				submitObject.setShiftId(user.latestShiftId);
			}

			CommunicationService.getInstance().enqueue(new SupervisorTimeCardCommTask(submitObject, new CommunicationHandler() {
				@Override
				public void handleMessage(Message msg) {
					// A what value of 0 counts as a failure; any other value counts as a success.
					if(msg.what == 0) {
						failedUsers.add(user);
					}

					pendingCount--;

					if(pendingCount == 0 && getActivity() != null) {
						String dialogTitle;
						String dialogMsg = "";
						int gravity = Gravity.CENTER;
						boolean containsError = false;

						if(getActivity() == null) {
							return;
						}

						if(actionDialog != null && actionDialog.isShowing()) {
							actionDialog.dismiss();
						}

						// users is the selection set passed from the submit dialog, so removing
						// the failed users leaves only the successes, which are counted next.
						users.removeAll(failedUsers);

						// The message is HTML: a bold success count, then, when any user failed, a
						// bold failure count and one "- name" line per failed user. The red font
						// and blank-line separator are added only when successes and failures are
						// mixed. With 5 users and 2 failures the dialog shows 3 successes, then 2
						// failures and two names in red.
						if(!users.isEmpty()) {
							dialogTitle = BaseApplication.getAppContext().getString(R.string.success);
							dialogMsg += "<b>" + BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.timecard_supervisor_multiple_success, users.size(), users.size()) + "</b>";
						} else {
							dialogTitle = "";
						}

						if(!failedUsers.isEmpty()) {
							// Left alignment is used whenever a list of names follows.
							gravity = Gravity.LEFT;

							if(!Utils.isEmpty(dialogMsg)) {
								dialogMsg += "<br/><br/>";
								containsError = true;
							}

							dialogTitle = BaseApplication.getAppContext().getString(R.string.error);

							if(containsError) {
								dialogMsg += "<font color=\"red\">";
							}

							dialogMsg += "<b>" + BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.timecard_supervisor_multiple_fail, failedUsers.size(), failedUsers.size()) + "</b>";

							if(containsError) {
								dialogMsg += "</font><br/>";
							}

							for(TimeCardUser failedUser : failedUsers) {
								if(containsError) {
									dialogMsg += "<font color=\"red\">";
								}
								dialogMsg += ("<br/>- " + failedUser.getFullName());
								if(containsError) {
									dialogMsg += "</font>";
								}
							}
						}

						AppNavigator.getNavigator().hideProgress();
						AppDialog.Builder builder = new AppDialog.Builder(getActivity());
						builder.setCancelable(false);
						builder.setTitle(dialogTitle);
						builder.setMessage(dialogMsg);
						builder.setGravity(gravity);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								AppNavigator.getNavigator().dismissDialog();
							}
						});
						actionDialog = builder.show();

						// The select-all listener is still attached here, so unchecking first
						// removes the visible users; clear then empties the whole set, and
						// initViews reloads the list for the same status.
						selectAllCheckBox.setChecked(false);
						selectedUsers.clear();

						initViews();
					}
				}
			}));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		if(filteredUsers != null && !filteredUsers.isEmpty()) {
			int position;
			for(int i = 0; i < filteredUsers.size(); i++) {
				TimeCardUser user = filteredUsers.get(i);
				position = i;

				userListView.setItemChecked(position, selectedUsers.contains(user));
			}
		}

		if(selectedUsers.isEmpty() || filteredUsers == null || filteredUsers.isEmpty()) {
			actionContainer.setVisibility(View.GONE);
		} else {
			actionContainer.setVisibility(View.VISIBLE);
		}

		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public String getPageName() {
		return "SupervisorTimeCardUserFragment";
	}

	@Override
	public String getPageGroup() {
		return "AdminTimeCard";
	}

	@Override
	public void onClass(Class clazz) {
		if (!SyncCommTask.class.isAssignableFrom(clazz)) {
			return;
		}

		if(!isTimeCardFeatureEnabled()) {
			if(actionDialog != null && actionDialog.isShowing()) {
				actionDialog.dismiss();
			}

			AppNavigator.getNavigator().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							AppNavigator.getNavigator().navigateBack();
						}
					});
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		applyFilter();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		synchronized (lock) {
			if (filteredUsers != null && !filteredUsers.isEmpty()) {

				for (TimeCardUser user : filteredUsers) {
					if (isChecked) {
						selectedUsers.add(user);
					} else {
						selectedUsers.remove(user);
					}
				}

				int position;
				for (int i = 0; i < filteredUsers.size(); i++) {
					TimeCardUser user = filteredUsers.get(i);
					position = i;

					userListView.setItemChecked(position, selectedUsers.contains(user));
				}
			}

			if (selectedUsers.isEmpty()) {
				actionContainer.setVisibility(View.GONE);
			} else {
				actionContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The text is cleared while the watcher is still attached, so afterTextChanged refilters
		// with an empty keyword and restores the full list before the watcher is removed.
		if(v.getId() == R.id.supervisor_user_search_close_btn) {
			AppNavigator.getNavigator().hideKeyboard();
			searchContainer.setVisibility(View.GONE);
			searchTextBox.setText(null);
			searchTextBox.removeTextChangedListener(this);
		} else if(v.getId() == R.id.supervisor_user_search) {
			// On opening, the text is cleared before the watcher is added, so no filter runs; taps
			// while the box is already open do nothing.
			if(searchContainer.getVisibility() != View.VISIBLE) {
				searchContainer.setVisibility(View.VISIBLE);
				searchTextBox.setText(null);
				searchTextBox.addTextChangedListener(this);
			}
		} else if(v.getId() == R.id.supervisor_action_btn_one || v.getId() == R.id.supervisor_action_btn_two) {
			// The flags are read again when the dialog is submitted, so a change made while the
			// dialog is open is caught there.
			if(isTimeCardFeatureEnabled()) {
				if(selectedUsers.isEmpty()) {
					AppNavigator.getNavigator().showMessage(R.string.error, R.string.timecard_supervisor_action_empty_user);
					return;
				}

				AppDialog.Builder builder = new AppDialog.Builder(getActivity());
				builder.setCancelable(false)
						.setNegativeButton(R.string.cancel, null);

				// The tag set in onCreateView picks the event type and the title; a tag outside 1
				// to 4 leaves the title empty.
				final int actionType = (int) v.getTag();

				String dialogTitle = "";
				switch(actionType) {
					case 1:
						dialogTitle = getString(R.string.timecard_action_shift_start);
						break;
					case 4:
						dialogTitle = getString(R.string.timecard_action_shift_end);
						break;
					case 2:
						dialogTitle = getString(R.string.timecard_action_break_start);
						break;
					case 3:
						dialogTitle = getString(R.string.timecard_action_break_end);
						break;
				}

				builder.setTitle(dialogTitle.toUpperCase());

				View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.timesheet_commets_dialog, null);

				EditText commentsField = dialogLayout.findViewById(R.id.timesheet_comments);

				builder.setCustomView(dialogLayout);

				builder.setSubmitButton(R.string.timecard_submit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isTimeCardFeatureEnabled()) {
							dialog.cancel();

							// The event time is taken at the moment of submit, and the comment
							// text may be empty.
							submitActionForUsers(selectedUsers, actionType, System.currentTimeMillis(), commentsField.getText().toString());
						}
						else {
							dialog.cancel();
							AppNavigator.getNavigator().showAlert(R.string.error, R.string.timecard_feature_disable_msg, R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											AppNavigator.getNavigator().navigateBack();
										}
									});
						}
					}
				});

				builder.show();
			}
			else {
				AppNavigator.getNavigator().showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								AppNavigator.getNavigator().navigateBack();
							}
						}, false);
			}
		}
	}
}
