/*
 * Shows an admin's list of drivers fetched from the server in pages of 50, with a delayed search,
 * loading on scroll, and per-row detail, edit and delete actions that depend on AppSettings
 * permission flags. loadDrivers and loadNextPage both go through fetchDrivers, whose reply handler
 * merges the page into drivers and calls onDriversLoaded, which may first refresh tags before
 * calling showDriverList. showDriverList switches between the empty, search-empty and list views
 * and hands a copy of the list to the inner adapter. pendingCalls counts requests in flight and
 * holds back redraws and further page loads until every reply is in, while driverListTask marks
 * the newest request so replies to older ones merge nothing. Connectivity and
 * communication-service listeners are registered only between onResume and onPause.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BottomSheetPicker;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserDetailCommTask;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserListCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.dbobjects.LicenseIssuedState;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.create.CreateDriverEntryFragment;
import com.evvivan.smartfleet.ui.fragments.admin.drivers.edit.EditDriverFragment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

import app.dataprovider.PackageListProvider;

/**
 * Fragment to show driver list.
 */
public class DriverListFragment extends FleetBaseFragment implements OnClickListener, TextWatcher,
		ConnectivityReceiver.ConnectivityListener, ClassCallback {

	private EditText searchField;
	private View searchContainer, dataContainer, footerContainer;
	private ListView listView;
	private DriverListAdapter adapter;
	private TextView createButton;
	/**
	 * Every page loaded so far for the current query, in server order; the adapter only ever sees
	 * a copy of it, so rows change on screen only after setDrivers runs.
	 */
	private List drivers;
	private EmptyDataLayout searchNoDataView, noDataView;
	private View loadingFooter;
	private FleetUserListCommTask driverListTask;
	/**
	 * Posts the delayed search; built with no looper argument, so it runs searches on the thread
	 * that created the fragment.
	 */
	private final Handler searchHandler = new Handler();
	/**
	 * Zero means the search field has not been used since the view was created, which lets
	 * afterTextChanged ignore a blank field; any non-zero value means a search has been started or
	 * the clear icon was tapped.
	 */
	private long lastSearchTime;
	/**
	 * The search queued last; it is removed before a new one is queued, so only the final edit
	 * within the delay reaches the server.
	 */
	private Runnable pendingSearch;
	private BottomSheetPicker packagesDialog;
	private AppDialog deleteDialog;
	private PopupWindow menuPopup;
	private PackageListProvider packageSelector;
	/**
	 * Permission values from the last time the views were built; initViews compares them against
	 * the current settings to tell whether rows must be redrawn.
	 */
	private boolean canEdit, canDeactivate;
	private TextView driverCountText;
	/**
	 * Total driver count reported by the server for the current query, not the number loaded;
	 * paging stops once the loaded rows reach it.
	 */
	private int totalDriverCount;
	/**
	 * Offset of the page most recently requested; loadDrivers resets it to 0 and onScroll sets it
	 * to the number of rows already in the list.
	 */
	private int listOffset = 0;

	// call counter to check for any api call in progress while user is asking for new list
	private int pendingCalls = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Caches the permissions here so a change made while the screen is away can be detected
		// later in initViews.
		canDeactivate = AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false);
		canEdit = AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false);
		// A screen opened from here can post a refresh request under this key; clearing the search
		// text and the list makes onResume find an empty list and load everything again.
		getParentFragmentManager().setFragmentResultListener("refreshListRequestKey", this, (requestKey, result) -> {
			boolean isRefreshList = result.getBoolean("isRefreshList");
			FileLogger.debug("DriverListFragment", "onFragmentResult isRefreshList " + isRefreshList);
			// The list is null until the first successful reply, so nothing needs clearing before
			// then.
			if (isRefreshList && drivers != null) {
				searchField.setText(null);
				drivers.clear();
			}
		});

		LicenseIssuedState.populateStates();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {


		// Resetting to 0 each time the view is rebuilt makes a blank search field count as
		// untouched again.
		lastSearchTime = 0;
		View view = inflater.inflate(R.layout.fragment_driver_list, container, false);

		searchContainer = view.findViewById(R.id.driver_list_search_container);
		dataContainer = view.findViewById(R.id.driver_list_data_container);
		footerContainer = view.findViewById(R.id.driver_list_footer);

		noDataView = view.findViewById(R.id.driver_list_no_data_view);
		noDataView.setup(R.drawable.nodata_ic_err, R.string.driver_list_empty_msg);
		loadingFooter = inflater.inflate(R.layout.compare_data_loading_view, null);

		searchNoDataView = view.findViewById(R.id.driver_list_search_no_data_view);
		searchNoDataView.setup(R.drawable.nodata_ic_err, R.string.driver_list_empty_search);
		listView = view.findViewById(R.id.driver_list_view);
		driverCountText = view.findViewById(R.id.driver_list_vehicle_count);
		createButton = view.findViewById(R.id.driver_list_btn_create);
		adapter = new DriverListAdapter();
		listView.setAdapter(adapter);
		// searchField still points at the previous view's field when the view is rebuilt, so its
		// text is read before the new field replaces it, letting the query survive the rebuild.
		EditText _backupTextField = searchField;
		String query = null;
		if (_backupTextField != null) {
			query = _backupTextField.getText().toString();
		}
		TextInputLayout searchLayout = view.findViewById(R.id.driver_list_search_input_layout);
		searchField = view.findViewById(R.id.driver_list_search_edit_text);

		// The clear icon sets the flag to a non-zero value so that clearing an untouched field
		// still passes the guard in afterTextChanged and reloads the full list.
		searchLayout.setEndIconOnClickListener(v -> {
			if (lastSearchTime == 0) {
				lastSearchTime = 1;
			}
			searchField.setText("");
		});

		// The keyboard's search key only hides the keyboard; the search itself is driven by the
		// text watcher.
		searchField.setOnEditorActionListener((view1, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				AppNavigator.getInstance().hideKeyboard();
				return true;
			}
			return false;
		});

		// Restores the saved query before the text watcher is attached further down, so restoring
		// it does not start a search.
		searchField.setText(query);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Loads the next page when the last row comes into view, the server reports more
			// drivers than the list holds and no request is in flight. Example: with 120 drivers
			// the first reply loads rows 0 to 49, reaching row 49 requests offset 50, then offset
			// 100, and after 120 rows are loaded the count check stops further requests.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Here If Expression is used to check whether user is in end of list or not
				if (totalItemCount != 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
					FileLogger.debug("DriverListFragment", "onScroll callCounter " + pendingCalls);
					if (totalDriverCount > totalItemCount) {
						// check for any pending call while user has scrolled up or down at end
						if (pendingCalls == 0) {
							FileLogger.debug("DriverListFragment", "onScroll totalItemCount " + totalItemCount);
							listOffset = totalItemCount;
							loadNextPage(listOffset);
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		createButton.setOnClickListener(this);
		searchField.addTextChangedListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		initViews();
		// An empty list with no query means nothing has been loaded yet, so a fresh load is
		// started; with a query or existing data the current state is redrawn instead.
		if (drivers == null || drivers.isEmpty()) {
			if (AppUtils.isBlankString(searchField.getText().toString())) {
				loadDrivers(false);
			} else {
				showDriverList();
			}
		} else {
			showDriverList();
		}

		// Registered here and removed in onPause, so reconnect reloads and onClass permission
		// checks reach this screen only while it is visible.
		ConnectivityReceiver.getInstance().addListener(this);
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		ConnectivityReceiver.getInstance().removeListener(this);
		CommunicationService.getInstance().removeListener(this);
	}

	/**
	 * Dismisses the popup and both dialogs so none of them outlives the view it was shown from,
	 * and clears the references so onClass and initViews will not touch them.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (menuPopup != null) {
			menuPopup.dismiss();
			menuPopup = null;
		}

		if (packagesDialog != null) {
			packagesDialog.dismiss();
			packagesDialog = null;
		}

		if (deleteDialog != null) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.drivers);
	}

	@Override
	public String getScreenName() {
		return "DriverListFragment";
	}

	@Override
	public String getSectionName() {
		return "Admin";
	}

	/**
	 * A blank field that was never used is ignored, which keeps a blank field from sending an
	 * early request. A blank field that has been used runs the search at once to bring back the
	 * full list; any other text waits 800 ms, and each further edit cancels the waiting search and
	 * starts the wait again.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (lastSearchTime == 0 && AppUtils.isBlankString(s.toString())) {
			return;
		}
		lastSearchTime = System.currentTimeMillis();

		if (pendingSearch != null) {
			searchHandler.removeCallbacks(pendingSearch);
		}

		pendingSearch = new Runnable() {

			@Override
			public void run() {
				loadDrivers(true);

			}
		};

		if (AppUtils.isBlankString(s.toString())) {
			searchHandler.post(pendingSearch);
		} else {
			searchHandler.postDelayed(pendingSearch, 800);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Starts a fresh load from offset 0 and shows a loading state first. A plain reload is skipped
	 * while any request is in flight, but a search always goes out; replies to the older requests
	 * are then told apart by the task check in fetchDrivers.
	 */
	private void loadDrivers(boolean isSearch) {
		FileLogger.debug("DriverListFragment", "loadDrivers callCounter " + pendingCalls);
		// if a call is already in progress and this is not a search, no other call is made
		if (pendingCalls > 0 && !isSearch) {
			return;
		}
		listView.removeFooterView(loadingFooter);
		// With no query the whole screen shows the loading view and the search bar is hidden; with
		// a query the search bar stays and only the result area shows loading.
		if (!isSearch && AppUtils.isBlankString(searchField.getText().toString())) {
			searchContainer.setVisibility(GONE);
			dataContainer.setVisibility(GONE);
			footerContainer.setVisibility(GONE);
			searchNoDataView.setVisibility(GONE);
			noDataView.setVisibility(VISIBLE);
			noDataView.setLoading(R.string.driver_loading_msg, true);
		} else {
			listView.setVisibility(GONE);
			noDataView.setVisibility(GONE);
			searchNoDataView.setVisibility(VISIBLE);
			searchNoDataView.setLoading(R.string.driver_loading_msg, true);
		}

		listOffset = 0;
		FileLogger.debug("DriverListFragment", "loadDrivers isSearch " + isSearch);
		fetchDrivers(listOffset, searchField.getText().toString());
	}

	/**
	 * Sends one page request for 50 drivers starting at offset, filtered by query. pendingCalls
	 * goes up here and down in the reply handler, once for every reply, whether it is a success or
	 * an error. The request only sends the page; the handler merges it into drivers and hands off
	 * to onDriversLoaded.
	 */
	private void fetchDrivers(int offset, String query) {
		FileLogger.debug("DriverListFragment", "makeDriverCall callCounter " + pendingCalls);
		// A call for the first page clears the list
		if (offset == 0) {
			if (drivers != null) {
				drivers.clear();
			}
		}
		pendingCalls++;

		// A one-element array lets the anonymous handler refer to the task it is passed to, since
		// the task cannot be named before it is built.
		final FleetUserListCommTask[] task = new FleetUserListCommTask[1];
		task[0] = new FleetUserListCommTask(offset, 50, UserInfo.UserScope.DRIVER, query,
				new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg) {
						// Decremented before anything else so that showDriverList, reached through
						// onDriversLoaded, sees the count without this reply.
						pendingCalls--;
						FileLogger.debug("DriverListFragment", "makeDriverCall result  mCallCount " + pendingCalls);
						switch (msg.what) {
							case 1:
								// A reply to a request that a later one replaced only redraws.
								if (task[0] != driverListTask) {
									onDriversLoaded();
									break;
								}
								// The first successful reply takes the task's list as drivers;
								// later pages are appended to it, so the list keeps server order
								// across pages.
								if (drivers == null) {
									drivers = driverListTask.getUserList();
								} else if (driverListTask.getUserList() != null) {
									drivers.addAll(driverListTask.getUserList());
								}
								totalDriverCount = driverListTask.getTotalCount();
								onDriversLoaded();
								break;

							case 0:
								// A failure on the first page replaces the screen, or only the
								// search results when a query is set, with the error; a failed
								// later page keeps the rows already loaded.
								if (offset == 0) {
									if (!AppUtils.isBlankString(searchField.getText().toString())) {
										listView.setVisibility(GONE);
										searchNoDataView.showErrorFromMessage(msg);
										searchNoDataView.setVisibility(VISIBLE);
									} else {
										searchContainer.setVisibility(GONE);
										dataContainer.setVisibility(GONE);
										footerContainer.setVisibility(GONE);
										noDataView.showErrorFromMessage(msg);
										noDataView.setVisibility(VISIBLE);
									}

								} else {
									// The footer is only changed while it is still attached; it
									// becomes a retry button that requests the page after the rows
									// the adapter holds.
									if (loadingFooter.getParent() != null) {
										((TextView) loadingFooter.findViewById(R.id.compare_loading_msg))
												.setText(R.string.compare_loading_error);
										loadingFooter.findViewById(R.id.compare_loading_progress_bar)
												.setVisibility(GONE);

										loadingFooter.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												loadNextPage(adapter.getCount());
											}
										});
									}
								}

								break;
						}
					}
				});
		driverListTask = task[0];
		CommunicationService.getInstance().enqueue(driverListTask);
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// Reloads on reconnect; loadDrivers itself skips this while a request is already in
		// flight.
		if (isConnected) {
			// Reload
			loadDrivers(false);
		}
	}

	/**
	 * Called by the communication service; re-reads the permission flags each time. Losing view
	 * permission closes both dialogs and shows a feature-disabled message. If the admin home
	 * screen is not in the back stack, or admin features are missing, dismissing it goes home.
	 */
	@Override
	public void onClass(Class clazz) {
		if (!AppSettings.getInstance().getBoolean("DRIVERS_VIEW", false)) {
			if (packagesDialog != null) {
				packagesDialog.dismiss();
				packagesDialog = null;
			}
			if (deleteDialog != null) {
				deleteDialog.dismiss();
				deleteDialog = null;
			}

			AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (!AdminViewUtils.hasAdminFeatures() || !AppNavigator.getInstance().hasFragmentInBackStack(AdminHomeFragment.class.getName())) {
								AppNavigator.getInstance().navigateHome();
							}
						}
					});
		} else {
			// The delete prompt and its package picker belong to the deactivate action, so they
			// are closed when that permission is gone.
			if (!AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false)) {
				if (packagesDialog != null) {
					packagesDialog.dismiss();
					packagesDialog = null;
				}
				if (deleteDialog != null) {
					deleteDialog.dismiss();
					deleteDialog = null;
				}
			}
			// Do not reload the list here
			initViews();
		}
	}

	@Override
	public void onClick(View v) {
		AppNavigator.getInstance().hideKeyboard();
		if (v.getId() == R.id.driver_list_btn_create) {
			AppNavigator.getInstance().navigateTo(new CreateDriverEntryFragment());
		}
	}

	/**
	 * Binds driver rows and owns the per-row actions: the overflow menu, swipe gestures, delete
	 * confirmation and the request behind it, and opening the edit or detail screen.
	 */
	class DriverListAdapter extends BaseAdapter {

		/**
		 * The adapter's own copy, null when there are no drivers, so getCount and getItem never
		 * see the fragment's list while it is being changed.
		 */
		private List drivers;

		private DriverListAdapter() {
		}

		/**
		 * Builds the delete prompt and keeps it in deleteDialog so onDestroyView and onClass can
		 * dismiss it. Cancel puts the swiped row back; OK starts the delete. swipeListener is null
		 * when the prompt comes from the overflow menu.
		 */
		private void showDeleteConfirmation(UserInfo driverRef,
		                                    final SwipeListViewActionListener swipeListener) {

			AppDialog.Builder builder = new AppDialog.Builder(getActivity());

			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view = inflater.inflate(R.layout.driver_delete_prompt, null);
			TextView viewPackageText = view.findViewById(R.id.driver_delete_show_packages_view);
			// The link text is HTML from resources; tapping it lists the packages assigned to this
			// driver.
			viewPackageText.setText(Html.fromHtml(BaseApplication.getAppContext().getString(R.string.delete_driver_show_packages)));

			viewPackageText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showPackageAssignment(v.getContext(), driverRef);

				}
			});

			builder.setTitle(R.string.delete_driver_header);
			builder.setView(view);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if (swipeListener != null) {
						swipeListener.showRightCancelAnimation();
					}
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					deleteDriver(driverRef, swipeListener);
				}
			});
			deleteDialog = builder.create();
		}

		/**
		 * Without a network the row is put back and an error is shown before any request is made.
		 * On a reply, nothing further runs if the fragment has lost its activity or been detached.
		 * Otherwise success removes the driver, after the swipe's done animation when the delete
		 * started from a swipe.
		 */
		private void deleteDriver(final UserInfo driver, final SwipeListViewActionListener swipeListener) {
			if (!NetworkUtils.isNetworkAvailable()) {
				if (swipeListener != null) {
					swipeListener.showRightCancelAnimation();
				}
				AppNavigator.getInstance().showErrorDialog(R.string.delete_driver_header,
						R.string.no_network_operation_fail_msg);
				return;
			}
			AppNavigator.getInstance().showProgress(R.string.delete_driver_progress);
			FleetUserDetailCommTask task = new FleetUserDetailCommTask(driver.getId(), UserInfo.UserScope.DRIVER,
					new CommunicationHandler() {
						@Override
						public void handleMessage(final Message msg) {
							if (msg.what == 1) {
								if (getActivity() == null || isDetached()) {
									return;
								}

								if (swipeListener != null) {
									swipeListener.showRightDoneAnimation(new AnimatorListenerAdapter() {
										@Override
										public void onAnimationEnd(Animator animation) {
											onDriverDeleted(driver);
										}
									});
								} else {
									onDriverDeleted(driver);
								}
							} else {
								if (getActivity() == null || isDetached()) {
									return;
								}

								if (swipeListener != null) {
									swipeListener.showRightCancelAnimation();
								}

								onDeleteDriverError(msg);
							}
						}
					});
			CommunicationService.getInstance().enqueue(task);
		}

		/**
		 * Updates the local list and count without a server reload. Example: with a total of 1,
		 * the total drops to 0 and showDriverList switches to the empty view.
		 */
		final void onDriverDeleted(final UserInfo driver) {
			DriverListFragment.this.drivers.remove(driver);
			setDrivers(DriverListFragment.this.drivers);
			// The server total is adjusted by hand so the count label and the paging check in
			// onScroll stay in line with the shorter list.
			totalDriverCount = totalDriverCount - 1;
			driverCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(
					R.plurals.admin_score_group_driver_count, totalDriverCount, totalDriverCount));
			if (totalDriverCount == 0) {
				showDriverList();
			}
			AppNavigator.getInstance().hideProgress();
			AppNavigator.getInstance().showDialog(R.string.delete_driver_header, R.string.delete_driver_success, R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}

		/**
		 * A 403 reply means the feature is no longer allowed, so the user is sent home; any other
		 * error only shows a message.
		 */
		final void onDeleteDriverError(Message msg) {
			AppNavigator.getInstance().hideProgress();
			if (CommunicationHandler.getErrorCode(msg) == 403) {
				AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppNavigator.getInstance().navigateHome();
					}
				});
			} else {
				AppNavigator.getInstance().showErrorDialog(R.string.delete_driver_header, R.string.delete_driver_error);
			}
		}

		/**
		 * Unlike a plain row tap, which opens the same screen without the edit-mode flag, this
		 * passes DRIVER_EDIT_MODE so the form opens ready for editing.
		 */
		private void openEditDriver(UserInfo driver) {
			// Open edit form
			final Bundle args = new Bundle();
			args.putSerializable("DRIVER", driver);
			args.putSerializable("DRIVER_EDIT_MODE", true);
			EditDriverFragment editDriverFragment = new EditDriverFragment();
			editDriverFragment.setArguments(args);
			AppNavigator.getInstance().navigateTo(editDriverFragment);
		}

		/**
		 * Copies the list so later changes to the fragment's list do not show until the next call;
		 * an empty or null list is stored as null.
		 */
		private void setDrivers(List drivers) {
			if (drivers != null && !drivers.isEmpty()) {
				this.drivers = new ArrayList(drivers);
			} else {
				this.drivers = null;
			}
			notifyDataSetChanged();
		}

		/**
		 * The menu holds one entry for each permission that is on. If neither is on, the
		 * permissions changed since the row was drawn, so the views are rebuilt and the list
		 * reloaded instead of showing an empty menu.
		 */
		private void showRowMenu(View v, final UserInfo driver) {
			if (getActivity() == null) {
				return;
			}
			final List<String> options = new ArrayList<>();
			if (AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false)) {
				options.add(BaseApplication.getAppContext().getString(R.string.driver_edit_label));
			}
			if (AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false)) {
				options.add(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label));
			}

			if (options.isEmpty()) {
				initViews();
				loadDrivers(false);
				return;
			}

			// Only one row menu is open at a time; an older one is closed before the new popup
			// replaces the field.
			if (menuPopup != null) {
				menuPopup.dismiss();
			}

			menuPopup = new PopupWindow();
			menuPopup.setBackgroundDrawable(ContextCompat.getDrawable(BaseApplication.getAppContext(),
					R.drawable.bg_popup_window_rounded));

			ListView listView = new ListView(getActivity());
			listView.setBackgroundColor(Color.WHITE);
			listView.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider_horizontal));

			listView.setAdapter(
					new ArrayAdapter<>(v.getContext(), R.layout.general_cell_item, options));

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					AppNavigator.getInstance().hideKeyboard();
					menuPopup.dismiss();
					// The chosen entry is matched by its label text, so each label string must
					// stay different from the other.
					String option = options.get(position);
					if (option.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label))) {
						showDeleteConfirmation(driver, null);
					} else if (option.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.driver_edit_label))) {
						openEditDriver(driver);
					}
				}
			});

			View cellView = LayoutInflater.from(v.getContext()).inflate(R.layout.general_cell_item, null);
			int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

			cellView.measure(measuredWidth, measuredHeight);

			listView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			menuPopup.setContentView(listView);

			menuPopup.setWidth((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp120));
			menuPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			menuPopup.setOutsideTouchable(true);
			menuPopup.setFocusable(true);
			menuPopup.setClippingEnabled(true);
			menuPopup.setTouchable(true);
			menuPopup.setElevation(20);
			// The negative x offset moves the 120dp-wide popup left from the overflow icon so it
			// stays on screen.
			menuPopup.showAsDropDown(v,
					-(int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100),
					0);
		}

		@Override
		public int getCount() {
			return drivers == null ? 0 : drivers.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return (UserInfo) drivers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused, so every view that can vary is set on each call, including disabling
		 * email and phone and clearing their listeners when the value is blank.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.admin_driver_list_cell, parent, false);
			}
			final UserInfo driver = getItem(position);

			View leftToRightSwipeView = convertView.findViewById(R.id.driver_list_item_left_to_right_swipe_view);
			View rightToLeftSwipeView = convertView.findViewById(R.id.driver_list_item_right_to_left_swipe_view);

			TextView driverName = convertView.findViewById(R.id.admin_driver_list_name);
			driverName.setText(driver.getFullName());

			TextView empId = convertView.findViewById(R.id.admin_driver_list_emp_id);
			// A blank employee id or license number is shown as N/A inside the same formatted
			// label.
			if (AppUtils.isBlankString(driver.getEmployeeId())) {
				empId.setText(String.format(getString(R.string.driver_list_emp_id), "N/A"));
			} else {
				empId.setText(String.format(getString(R.string.driver_list_emp_id), driver.getEmployeeId()));
			}
			TextView licenseNumber = convertView.findViewById(R.id.admin_driver_list_license);
			if (AppUtils.isBlankString(driver.getLicenseNumber())) {
				licenseNumber.setText(String.format(getString(R.string.driver_list_license), "N/A"));
			} else {
				licenseNumber.setText(String.format(getString(R.string.driver_list_license), driver.getLicenseNumber()));
			}

			ImageView vehicleTypeIcon = convertView.findViewById(R.id.admin_driver_list_vehicle_type);
			vehicleTypeIcon.setImageResource(R.drawable.ic_car_big);


			TextView vehicleName = convertView.findViewById(R.id.admin_driver_list_vehicle_name);
			if (AppUtils.isBlankString(driver.getVehicleName())) {
				vehicleName.setText(R.string.driver_list_no_vehicle);
			} else {
				vehicleName.setText(driver.getVehicleName());
			}

			View mail = convertView.findViewById(R.id.admin_driver_list_email);
			if (AppUtils.isBlankString(driver.getEmail())) {
				mail.setEnabled(false);
				mail.setOnClickListener(null);
			} else {
				mail.setEnabled(true);
				mail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.sendEmail(new String[]{driver.getEmail()}, null, null, null, null);
					}
				});
			}

			View phone = convertView.findViewById(R.id.admin_driver_list_phone);
			if (AppUtils.isBlankString(driver.getPrimaryContactNumber())) {
				phone.setEnabled(false);
				phone.setOnClickListener(null);
			} else {
				phone.setEnabled(true);
				phone.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.dialNumber(driver.getPrimaryContactNumber());
					}
				});
			}

			final ImageView more = convertView.findViewById(R.id.admin_driver_list_more);

			// The overflow icon appears when either edit or deactivate is allowed.
			if (AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false) || AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false)) {
				more.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppNavigator.getInstance().hideKeyboard();
						showRowMenu(more, driver);
					}
				});
				more.setVisibility(VISIBLE);
			} else {
				more.setVisibility(GONE);
			}

			// A new swipe listener is attached on every bind so that a reused row acts on its
			// current driver. A plain tap opens the driver's detail screen, one swipe direction
			// opens the edit form and the other asks to delete.
			SwipeListViewActionListener swipeListener = new SwipeListViewActionListener(convertView.getContext(), leftToRightSwipeView, rightToLeftSwipeView, new SwipeListViewActionListener.SwipeActionCallback() {

				@Override
				public void onClick() {
					AppNavigator.getInstance().hideKeyboard();
					// Open details
					final Bundle args = new Bundle();
					args.putSerializable("DRIVER", driver);

					EditDriverFragment editDriverFragment = new EditDriverFragment();
					editDriverFragment.setArguments(args);
					AppNavigator.getInstance().navigateTo(editDriverFragment);
				}

				@Override
				public void onDismissLeft(SwipeListViewActionListener swipeListener) {
					// Open edit form
					openEditDriver(driver);
				}

				@Override
				public void onDismissRight(SwipeListViewActionListener swipeListener) {
					showDeleteConfirmation(driver, swipeListener);
				}
			});
			// Each swipe direction is switched on or off from the current settings, so a
			// permission change takes effect the next time the row is bound.
			swipeListener.setCanSwipeLeft(AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false));
			swipeListener.setCanSwipeRight(AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false));
			convertView.findViewById(R.id.driver_list_item_card_view).setOnTouchListener(swipeListener);

			return convertView;
		}

		/**
		 * The package provider is created once and reused, with its query set to the selected
		 * driver's id. The picker is read-only, with no search and no selection listener, and is
		 * kept in packagesDialog so it can be dismissed with the screen.
		 */
		private void showPackageAssignment(Context context, UserInfo driverRef) {
			if (packageSelector == null) {
				packageSelector = new PackageListProvider();
			}
			packageSelector.setQuery(driverRef.getId());

			packagesDialog = BottomSheetPicker.newBuilder(context)
					.setListMode(BottomSheetPicker.ListMode.PLAIN_INFO)
					.setTitle(R.string.edit_driver_packages_label)
					.setDataProvider(packageSelector)
					.setEmptyMessage(BaseApplication.getAppContext().getString(R.string.driver_empty_package_list))
					.setSearchEnabled(false)
					.setSelectionListener(null)
					.build();
		}
	}

	/**
	 * Updates the views that depend on the driver permissions.
	 */
	@Override
	public void initViews() {
		// The create button is shown only when creating drivers is allowed and the user is an
		// ADMIN or WEB_ADMIN.
		if (AppSettings.getInstance().getBoolean("DRIVERS_CREATE", false)
				&& (UserManager.getUserRole() == UserType.ADMIN
				|| UserManager.getUserRole() == UserType.WEB_ADMIN)) {
			createButton.setVisibility(VISIBLE);
		} else {
			createButton.setVisibility(GONE);
		}

		// When the edit or deactivate permission has changed since the last check, an open row
		// menu may offer stale actions, so it is closed, the cache is updated and the rows are
		// redrawn to refresh their overflow icons and swipe directions.
		if ((canEdit != AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false))
				|| (canDeactivate != AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false))) {
			if (menuPopup != null) {
				menuPopup.dismiss();
				menuPopup = null;
			}
			canDeactivate = AppSettings.getInstance().getBoolean("DRIVERS_DEACTIVATE", false);
			canEdit = AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Does nothing while a request is in flight. The loading footer is reset from any earlier
	 * error state and attached only if it is not already there, as a row that cannot be selected,
	 * before the page is requested with the current query.
	 */
	private void loadNextPage(int nextOffset) {
		if (pendingCalls > 0) {
			return;
		}
		if (loadingFooter.getParent() == null) {
			((TextView) loadingFooter.findViewById(R.id.compare_loading_msg))
					.setText(R.string.compare_loading_data);
			loadingFooter.findViewById(R.id.compare_loading_progress_bar).setVisibility(VISIBLE);
			loadingFooter.setOnClickListener(null);
			listView.addFooterView(loadingFooter, null, false);
		}
		fetchDrivers(nextOffset, searchField.getText().toString());

	}

	/**
	 * Skipped while any request is in flight, so the screen is drawn once, after the last reply,
	 * and never from a partial state.
	 */
	private void showDriverList() {
		FileLogger.debug("DriverListFragment", "showListData callCounter " + pendingCalls);
		if (pendingCalls > 0) {
			return;
		}

		if (totalDriverCount >= 0) {
			driverCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(
					R.plurals.admin_score_group_driver_count, totalDriverCount, totalDriverCount));
		}
		footerContainer.setVisibility(VISIBLE);

		if (drivers == null || drivers.isEmpty()) {

			listView.setVisibility(GONE);

			// With a query, an empty result shows the search-empty message and keeps the search
			// bar so the query can be changed.
			if (!AppUtils.isBlankString(searchField.getText().toString())) {
				searchNoDataView.restoreEmptyState(true);
				searchNoDataView.setMessage(R.string.driver_list_empty_search);
				searchNoDataView.setVisibility(VISIBLE);
				searchContainer.setVisibility(VISIBLE);

			} else {
				// The search-empty view still showing while the field is blank means a search was
				// just cleared, so it is reset and hidden instead of switching to the full-screen
				// empty view.
				if (searchNoDataView.getVisibility() == VISIBLE) {
					searchNoDataView.restoreEmptyState(true);
					searchNoDataView.setVisibility(GONE);
				} else {
					// if the search empty view is also not visible show empty view
					noDataView.restoreEmptyState(true);
					noDataView.setMessage(R.string.driver_list_empty_msg);
					searchContainer.setVisibility(GONE);
					noDataView.setVisibility(VISIBLE);
				}

				// Without create permission the footer has nothing to offer on an empty list, so
				// it is hidden.
				if (!AppSettings.getInstance().getBoolean("DRIVERS_CREATE", false)) {
					footerContainer.setVisibility(GONE);
				}
			}
			FileLogger.error("DriverListFragment", "No drivers created.");

		} else {
			searchNoDataView.setVisibility(GONE);
			noDataView.setVisibility(GONE);
			dataContainer.setVisibility(VISIBLE);
			searchContainer.setVisibility(VISIBLE);
			listView.setVisibility(VISIBLE);
		}
		// Always updates the adapter, even when the list is empty, so stale rows from an earlier
		// query are cleared.
		adapter.setDrivers(drivers);

		// Any loading or error footer goes away once the list is redrawn.
		boolean isRemoved = listView.removeFooterView(loadingFooter);
		FileLogger.debug("DriverListFragment", "showListData remove footerview isRemoved " + isRemoved);
	}

	/**
	 * Tags are brought up to date before the list is drawn; when a tag fetch starts, this method
	 * runs again on its success reply. Drawing is skipped if the fragment is no longer attached to
	 * its activity or is being removed.
	 */
	private void onDriversLoaded() {
		if (refreshTagsIfNeeded()) {
			return;
		}

		FileLogger.debug("DriverListFragment", "onDriverLoaded driverCount " + totalDriverCount);
		if (!isAdded() || isRemoving() || getActivity() == null) {
			FileLogger.error("DriverListFragment", "Fragment might be removed or getting removed. Ignore further processing.");
			return;
		}

		FileLogger.debug("DriverListFragment", "onDriverLoaded mCallCount " + pendingCalls);
		showDriverList();
	}

	/**
	 * Returns true when it has started a tag fetch, which tells the caller to stop and wait. A
	 * fetch happens only when tags, driver tags and driver editing are all allowed and the tag
	 * manager has types still to fetch. A failed fetch replaces the list area with the error.
	 */
	private boolean refreshTagsIfNeeded() {
		if (AppSettings.getInstance().getBoolean("TAGS_TAGS", false)
				&& AppSettings.getInstance().getBoolean("TAGS_DRIVER", false)
				&& AppSettings.getInstance().getBoolean("DRIVERS_EDIT", false)) {

			if (TagManager.getInstance().needsFetchAny() ||
					!TagManager.getInstance().allTypesFetched()) {

				FileLogger.debug("DriverListFragment", "Tag refresh required.");

				AppNavigator.getInstance().hideKeyboard();

				TagManager.getInstance().fetchTags(new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {

							case 1:
								onDriversLoaded();
								break;
							case 0:
								dataContainer.setVisibility(GONE);
								noDataView.showErrorFromMessage(msg);
								noDataView.setVisibility(VISIBLE);
								break;
						}
					}
				});
				return true;
			}
		}
		return false;
	}
}
