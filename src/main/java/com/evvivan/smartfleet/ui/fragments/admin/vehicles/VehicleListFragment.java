/*
 * Shows the admin vehicle list after a chain of prerequisite loads. loadGroups fetches groups
 * until the stored total and fetched counts agree, loadVehicles syncs trackees, and showVehicles
 * may fetch lite user records and tags, each success callback re-entering showVehicles until
 * nothing is due. Only then are VehicleRecord rows read into the vehicles field and the adapter,
 * with any search text reapplied. Typed searches query the database directly, and rows lead to
 * edit screens or into the delete flow through DeleteConfirmListener. onResume reruns initViews
 * and registers listeners that onPause removes.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentResultListener;

import app.AppNavigator;
import app.BaseApplication;

import scanner.ScanOptions;
import scanner.VinScanContract;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.UserLiteCommTask;
import com.evvivan.smartfleet.communication.commTasks.liveMaps.FetchGroupCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.UserLiteRecord;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.fragments.admin.vehicles.create.CreateVehicleEntryFragment;
import com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit.EditVehicleFragment;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppVariant;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class VehicleListFragment extends FleetBaseFragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener,
		ConnectivityReceiver.ConnectivityListener, ClassCallback {
	
	/**
	 * Serialises loadGroups and loadVehicles. Java monitors are reentrant, so loadGroups can call
	 * loadVehicles while holding it; showVehicles takes no lock itself.
	 */
	private final Object lock = new Object();
	
	private EmptyDataLayout noDataLayout;
	
	private View dataContainer;
	
	private EmptyDataLayout searchNoDataLayout;
	
	private ListView vehicleListView;
	
	private TextView vehicleCountText;
	
	private TextView createButton;
	
	private VehicleAdapter vehicleAdapter;
	
	private PopupWindow actionPopup;
	
	private EditText searchEditText;
	
	/**
	 * Snapshot of VEHICLES_DEACTIVATE taken in onCreate; initViews compares it with the current
	 * setting to close a popup built under old permissions.
	 */
	private boolean deactivatePermitted;
	
	/**
	 * Snapshot of VEHICLES_EDIT, used together with deactivatePermitted in initViews.
	 */
	private boolean editPermitted;
	
	/**
	 * Full list from the last completed showVehicles, sorted by name ignoring case, and null
	 * before that. afterTextChanged falls back to it for blank search, and when it is null or
	 * empty, loadGroups routes through loadVehicles rather than straight to showVehicles.
	 */
	private List vehicles;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		deactivatePermitted = SettingsCache.getInstance().getBoolean("VEHICLES_DEACTIVATE", false);
		editPermitted = SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false);
		
		// A screen can post refreshListRequestKey with isRefreshList true. Emptying vehicles only
		// marks the cache stale; the reload itself waits for the next initViews, such as the one
		// in onResume.
		getParentFragmentManager().setFragmentResultListener("refreshListRequestKey", this, new FragmentResultListener() {
			@Override
			public void onFragmentResult(String requestKey, Bundle result) {
				boolean isRefreshList = result.getBoolean("isRefreshList");
				FileLogger.debug("VehicleListFragment", "onFragmentResult isRefreshList " + isRefreshList);
				if (isRefreshList && vehicles != null) {
					vehicles.clear();
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vehicle_list, container, false);
		
		noDataLayout = view.findViewById(R.id.vehicle_list_no_data_view);
		noDataLayout.setup(R.drawable.nodata_ic_err, R.string.lm_no_group_msg);
		
		dataContainer = view.findViewById(R.id.vehicle_list_data_container);
		
		searchNoDataLayout = view.findViewById(R.id.vehicle_list_search_no_data_view);
		searchNoDataLayout.setup(R.drawable.nodata_ic_err, R.string.edit_vehicle_list_empty_search);
		
		vehicleListView = view.findViewById(R.id.vehicle_list_view);
		vehicleListView.setOnItemClickListener(this);
		
		vehicleCountText = view.findViewById(R.id.vehicle_list_vehicle_count);
		createButton = view.findViewById(R.id.vehicle_list_btn_create);
		vehicleAdapter = new VehicleAdapter();
		vehicleListView.setAdapter(vehicleAdapter);
		
		view.findViewById(R.id.vehicle_list_scan_btn).setOnClickListener(this);
		
		searchEditText = view.findViewById(R.id.vehicle_list_search_edit_text);
		searchEditText.addTextChangedListener(this);
		// The search key only hides the keyboard, because filtering already runs on every edit
		// through afterTextChanged.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					AppNavigator.getInstance().hideKeyboard();
					return true;
				} else {
					return false;
				}
			}
		});
		
		createButton.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The popup is anchored to a row of this view, so it is closed and dropped together with
		// the view.
		if (actionPopup != null) {
			actionPopup.dismiss();
			actionPopup = null;
		}
	}
	
	@Override
	public String getFragmentName() {
		return VehicleListFragment.class.getName();
	}
	
	@Override
	public void initViews() {
		// Starts the load chain first, then updates the create button and the permission
		// snapshots.
		loadGroups();
		
		// Create is shown only when VEHICLES_CREATE is on, the role is ADMIN, and the subscribed
		// base package does not resolve to the excluded standalone AppVariant.
		if (SettingsCache.getInstance().getBoolean("VEHICLES_CREATE", false) && (UserManager.getUserRole() == UserType.ADMIN)
				&& (AppVariant.EVVIVAN_SURFSIGHT_STANDALONE != AppVariant.fromValue(
				SettingsCache.getInstance().getString("subscribedBasePackage", null)))) {
			createButton.setVisibility(View.VISIBLE);
		} else {
			createButton.setVisibility(View.GONE);
		}
		
		// If either permission changed since the last snapshot, an open row popup may offer
		// actions that are no longer allowed. It is closed before the snapshots are refreshed.
		if (editPermitted != SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false)
				|| deactivatePermitted != SettingsCache.getInstance().getBoolean("VEHICLES_DEACTIVATE", false)) {
			if (actionPopup != null) {
				actionPopup.dismiss();
				actionPopup = null;
			}
			
			deactivatePermitted = SettingsCache.getInstance().getBoolean("VEHICLES_DEACTIVATE", false);
			editPermitted = SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false);
		}
	}
	
	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.vehicles);
	}
	
	@Override
	public String getSectionName() {
		return "Admin";
	}
	
	@Override
	public void onClass(Class clazz) {
		if (!SettingsCache.getInstance().getBoolean("VEHICLES_VIEW", false)) {
			showFeatureDisabled();
		} else {
			initViews();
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
		// Blank text shows the cached full list once showVehicles has loaded it; until then it
		// does nothing, and showVehicles reapplies the text after loading.
		if (s == null || Utils.isBlankString(s.toString())) {
			if (vehicles == null) {
				return;
			}
			vehicleAdapter.setVehicles(vehicles);
			vehicleCountText.setText(
					BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.vehicle_count_text, vehicles.size(), vehicles.size()));
			vehicleListView.setVisibility(View.VISIBLE);
			searchNoDataLayout.setVisibility(View.GONE);
		} else {
			// Single quotes are doubled so the search text stays inside the SQL literals.
			String searchString = s.toString().replace("'", "''");
			// Every listed column is matched as a substring. For example, typing O'Neil produces
			// TRACKEE_NAME LIKE '%O''Neil%', and the same pattern is applied to make, model, year,
			// plate, group, serial number, VIN and driver name.
			String whereClause = "(TRACKEE_NAME LIKE '%" + searchString + "%' OR MAKE LIKE '%"
					+ searchString + "%' OR MODEL LIKE '%" + searchString + "%' OR YEAR LIKE '%"
					+ searchString + "%' OR LICENSE_PLATE LIKE '%" + searchString + "%' OR GROUP_NAME"
					+ " LIKE '%" + searchString + "%' OR SERIAL_NUMBER LIKE '%" + searchString + "%' OR "
					+ "VIN LIKE '%" + searchString + "%' OR DRIVER_NAME LIKE '%" + searchString
					+ "%')";
			
			// Search queries the database on every edit rather than filtering the cached vehicles
			// list, using the same name ordering, and the count shows matches only.
			List list = DatabaseManager.getInstance().query(VehicleRecord.class, whereClause, "TRACKEE_NAME COLLATE NOCASE ASC");
			vehicleCountText.setText(BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.vehicle_count_text, list.size(),
					list.size()));
			vehicleAdapter.setVehicles(list);
			
			// An empty result hides the list and shows the search empty state. dataContainer keeps
			// whatever visibility showVehicles gave it.
			if (list.isEmpty()) {
				vehicleListView.setVisibility(View.GONE);
				searchNoDataLayout.restoreEmptyState(true);
				searchNoDataLayout.setMessage(R.string.edit_vehicle_list_empty_search);
				searchNoDataLayout.setVisibility(View.VISIBLE);
			} else {
				vehicleListView.setVisibility(View.VISIBLE);
				searchNoDataLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onConnectivityChanged(boolean connected) {
		// Regaining connectivity restarts the whole chain from loadGroups, so a step that failed
		// while offline is retried.
		if (connected) {
			loadGroups();
		}
	}
	
	@Override
	public void onClick(View v) {
		AppNavigator.getInstance().hideKeyboard();
		
		// Opens the VIN scanner with the camera on and manual entry off. The result arrives in
		// scanLauncher and fills the search field.
		if (v.getId() == R.id.vehicle_list_scan_btn) {
			
			ScanOptions options = new ScanOptions();
			options.setCameraEnabled(true);
			options.setManualEntryEnabled(false);
			options.setTitle(BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_title));
			options.setHelp(R.drawable.ic_info, BaseApplication.getAppContext().getString(R.string.vehicle_list_scanner_hint),
					R.layout.vehicle_list_scan_help);
			scanLauncher.launch(options);
			
		} else if (v.getId() == R.id.vehicle_list_btn_create) {
			AppNavigator.getInstance().navigateTo(new CreateVehicleEntryFragment());
		}
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		AppNavigator.getInstance().hideKeyboard();
		// A plain tap opens the edit screen without VEHICLE_EDIT_MODE, unlike the swipe-left and
		// menu edit paths, which set it to TRUE.
		VehicleRecord item = vehicleAdapter.getItem(position);
		Bundle bundle = new Bundle();
		bundle.putSerializable("VEHICLE", item);
		
		EditVehicleFragment fragment = new EditVehicleFragment();
		fragment.setArguments(bundle);
		AppNavigator.getInstance().navigateTo(fragment);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the two registrations made in onResume.
		ConnectivityReceiver.getInstance().removeListener(this);
		CommunicationService.getInstance().removeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// initViews runs on every resume, so coming back from the create or edit screens rebuilds
		// the list.
		initViews();
		ConnectivityReceiver.getInstance().addListener(this);
		CommunicationService.getInstance().addListener(this);
	}
	
	/**
	 * A method to load groups if required before trying to show vehicles.
	 */
	final void loadGroups() {
		synchronized (lock) {
			// -1 is the default when a count is absent. Groups count as incomplete when the total
			// is unknown or exceeds the fetched count: total 5 with 3 fetched triggers a fetch,
			// while 5 with 5 moves on.
			int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
			int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);
			
			if (totalCount == -1 || totalCount > fetchedCount) {
				AppNavigator.getInstance().hideKeyboard();
				
				dataContainer.setVisibility(View.GONE);
				
				noDataLayout.setVisibility(View.VISIBLE);
				noDataLayout.setLoading(R.string.lm_loading_groups, true);
				// On what 1 the chain continues into loadVehicles. On what 0 the error replaces
				// the data; other codes are ignored.
				CommunicationService.getInstance().enqueue(new FetchGroupCommTask(new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 1:
								
								loadVehicles();
								
								break;
							
							case 0:
								
								dataContainer.setVisibility(View.GONE);
								
								noDataLayout.showErrorFromMessage(msg);
								noDataLayout.setVisibility(View.VISIBLE);
								
								break;
						}
					}
				}));
				
			} else {
				
				// Groups are complete at this point. With no cached list, the trackee sync check
				// runs first; otherwise showVehicles rebuilds directly.
				if (vehicles == null || vehicles.isEmpty()) {
					loadVehicles();
				} else {
					showVehicles();
				}
			}
		}
	}
	
	/**
	 * Method to load vehicles from server if required.
	 */
	private void loadVehicles() {
		synchronized (lock) {
			// Trackees sync when not all have been downloaded or a sync is due. Success continues
			// to showVehicles, while failure shows the error in place of the data.
			if (!TrackeeManager.getInstance().isAllTrackeeDownloaded() || TrackeeManager.getInstance().isSyncDue()) {
				AppNavigator.getInstance().hideKeyboard();
				
				dataContainer.setVisibility(View.GONE);
				
				noDataLayout.setVisibility(View.VISIBLE);
				noDataLayout.setLoading(R.string.lm_loading_vehicles, true);
				
				TrackeeManager.getInstance().syncTrackees(new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 1:
								
								showVehicles();
								
								break;
							
							case 0:
								
								AppNavigator.getInstance().hideKeyboard();
								
								dataContainer.setVisibility(View.GONE);
								
								// This error path shows the handler's error message text, whereas
								// the other steps use showErrorFromMessage.
								noDataLayout.showErrorText(CommunicationHandler.getErrorMessage(msg));
								noDataLayout.setVisibility(View.VISIBLE);
								
								break;
						}
					}
				});
			} else {
				showVehicles();
			}
		}
	}
	
	/**
	 * Shows vehicle list to the user.
	 */
	private void showVehicles() {
		// Rechecked because showVehicles is also entered from callbacks, independently of
		// loadGroups.
		int totalCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
		int fetchedCount = AppPreferences.getInstance().getInt("APP_GROUP_FETCHED_COUNT", -1);
		
		if (totalCount == -1 || totalCount > fetchedCount) {
			// Groups are not fully fetched yet. Load groups again.
			loadGroups();
			TrackeeManager.getInstance().resetTrackeeForFullSync();
			return;
		}
		
		// Prerequisites are checked in order, each re-entering showVehicles on success. First come
		// lite user records when their sync is due, then tags when the tag and edit settings are
		// on and any tag type is stale or unfetched, and finally the local query.
		boolean userLiteCallRequired = Utils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.USER_LITE, UserLiteRecord.class, null);
		
		FileLogger.debug("VehicleListFragment", "userLite call required : " + userLiteCallRequired);
		
		if (userLiteCallRequired) {
			AppNavigator.getInstance().hideKeyboard();
			dataContainer.setVisibility(View.GONE);
			
			noDataLayout.setVisibility(View.VISIBLE);
			noDataLayout.setLoading(R.string.edit_vehicle_loading_users, true);
			
			CommunicationService.getInstance().enqueue(new UserLiteCommTask(new CommunicationHandler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 1:
							
							showVehicles();
							break;
						
						case 0:
							
							dataContainer.setVisibility(View.GONE);
							
							noDataLayout.showErrorFromMessage(msg);
							noDataLayout.setVisibility(View.VISIBLE);
							
							break;
					}
				}
			}));
		} else if (SettingsCache.getInstance().getBoolean("TAGS_TAGS", false) && SettingsCache.getInstance()
				.getBoolean("TAGS_VEHICLE", false) && SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false) && (
				TagManager.getInstance().needsFetchAny() || !TagManager.getInstance().allTypesFetched())) {
			
			// Unlike the other steps, no loading indicator is shown while tags are fetched.
			FileLogger.debug("VehicleListFragment", "Tag refresh required.");
			
			AppNavigator.getInstance().hideKeyboard();
			TagManager.getInstance().fetchTags(new CommunicationHandler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 1:
							
							showVehicles();
							break;
						
						case 0:
							
							dataContainer.setVisibility(View.GONE);
							
							noDataLayout.showErrorFromMessage(msg);
							noDataLayout.setVisibility(View.VISIBLE);
							
							break;
					}
				}
			});
		} else {
			// Reads every VehicleRecord row, ordered by name ignoring case, into the shared field
			// that blank search falls back to.
			vehicles = DatabaseManager.getInstance().query(VehicleRecord.class, null, "TRACKEE_NAME COLLATE NOCASE ASC");
			vehicleCountText.setText(
					BaseApplication.getAppContext().getResources().getQuantityString(R.plurals.vehicle_count_text, vehicles.size(), vehicles.size()));
			// Callbacks can arrive after the fragment was removed. The remaining steps need the
			// activity, so processing stops here, after the list and count were already set.
			if (!isAdded() || isRemoving() || getActivity() == null) {
				FileLogger.error("VehicleListFragment", "Fragment might be removed or getting removed. Ignore further processing.");
				
				return;
			}
			int totalGroupCount = AppPreferences.getInstance().getInt("APP_GROUP_TOTAL_COUNT", -1);
			// Zero groups is checked before the no-vehicles case. An empty list while trackees are
			// still partly downloaded falls through and shows the empty data container.
			if (totalGroupCount == 0) {
				// No groups. So no vehicles possible
				AppNavigator.getInstance().hideKeyboard();
				dataContainer.setVisibility(View.GONE);
				
				noDataLayout.restoreEmptyState(true);
				noDataLayout.setMessage(R.string.lm_no_group_msg);
				noDataLayout.setVisibility(View.VISIBLE);
				
				FileLogger.error("VehicleListFragment", "No group assigned to the user.");
			} else if (TrackeeManager.getInstance().isAllTrackeeDownloaded() && vehicles.isEmpty()) {
				AppNavigator.getInstance().hideKeyboard();
				dataContainer.setVisibility(View.GONE);
				
				noDataLayout.restoreEmptyState(true);
				noDataLayout.setMessage(R.string.lm_no_vehicle_msg);
				noDataLayout.setVisibility(View.VISIBLE);
				
				FileLogger.error("VehicleListFragment", "No vehicles assigned to the user.");
			} else {
				noDataLayout.setVisibility(View.GONE);
				dataContainer.setVisibility(View.VISIBLE);
			}
			
			vehicleAdapter.setVehicles(vehicles);
			
			// Reapplies the current search text so an active filter survives the reload. Blank
			// text reshows the full list and count set just above.
			afterTextChanged(searchEditText.getText());
		}
	}
	
	/**
	 * It shows a message that feature is disabled.
	 */
	final void showFeatureDisabled() {
		// Other dialogs are closed first so this notice stands alone. On OK, the view setting is
		// read again: if it is still off, the user goes home when any admin feature remains,
		// otherwise to login; if it is on, the screen is rebuilt.
		AppNavigator.getInstance().dismissDialogs();
		AppNavigator.getInstance().showDialog(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Leave the screen if viewing vehicles is no longer allowed.
				if (!SettingsCache.getInstance().getBoolean("VEHICLES_VIEW", false)) {
					if (AdminViewUtils.hasAdminFeatures()) {
						AppNavigator.getInstance().navigateHome();
					} else {
						AppNavigator.getInstance().navigateToLogin();
					}
				} else {
					initViews();
				}
			}
		});
	}
	
	/**
	 * It shows a delete success message.
	 */
	final void showDeleteSuccess() {
		// Closes the progress that DeleteConfirmListener showed. OK reruns initViews, which
		// rebuilds the list from the database after the local delete.
		AppNavigator.getInstance().dismissProgress();
		AppNavigator.getInstance().showDialog(R.string.delete_vehicle_header, R.string.delete_vehicle_success, R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						initViews();
					}
				});
	}
	
	/**
	 * Holds whichever list was last set, either the full cached list or a search result. Positions
	 * index into that list, so getItem matches the row that was tapped.
	 */
	private class VehicleAdapter extends BaseAdapter {
		
		private List vehicles;
		
		private void setVehicles(List vehicles) {
			this.vehicles = vehicles;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return vehicles == null ? 0 : vehicles.size();
		}
		
		@Override
		public VehicleRecord getItem(int position) {
			return (VehicleRecord) vehicles.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Inflated views are reused across rows, so each text field below is set for every
			// row, including clearing the odometer, to avoid showing a previous vehicle's values.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.admin_vehicle_list_cell, parent, false);
			}
			// Load the view contents.
			final VehicleRecord vehicle = getItem(position);
			
			((TextView) view.findViewById(R.id.admin_vehicle_list_name)).setText(vehicle.getTrackeeName());
			
			TextView licenseView = view.findViewById(R.id.admin_vehicle_list_license);
			// A blank plate shows the plate label followed by N/A in normal case, while a real
			// plate is shown in capitals.
			if (Utils.isBlankString(vehicle.getLicensePlateNo())) {
				licenseView.setAllCaps(false);
				licenseView.setText(
						BaseApplication.getAppContext().getString(R.string.vehicle_list_license_plate) + " N/A");
			} else {
				licenseView.setAllCaps(true);
				licenseView.setText(vehicle.getLicensePlateNo());
			}
			
			((TextView) view.findViewById(R.id.admin_vehicle_list_group)).setText(vehicle.getGroupName());
			(((TextView) view.findViewById(R.id.admin_vehicle_list_paired_driver))).setText(
					!Utils.isBlankString(vehicle.driverName) ? vehicle.driverName : "No paired driver");
			(((ImageView) view.findViewById(R.id.admin_vehicle_list_vehicle_type))).setImageResource(R.drawable.ic_car_big);
			
			StringBuilder makeModelYear = new StringBuilder();
			// When all three are blank, the labels are shown with one N/A. Otherwise each blank
			// part becomes "--", and a trimmed make or model over 15 characters is cut to 12 plus
			// "..." (a 20-character make shows 15 characters in total). Year is never shortened.
			if (Utils.isBlankString(vehicle.getMake()) && Utils.isBlankString(vehicle.getModel()) && Utils.isBlankString(vehicle.getYear())) {
				makeModelYear.append(BaseApplication.getAppContext().getString(R.string.edit_vehicle_make))
						.append(" | ")
						.append(BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_model))
						.append(" | ")
						.append(BaseApplication.getAppContext().getString(R.string.ars_vehicle_info_year))
						.append(" N/A");
			} else {
				if (Utils.isBlankString(vehicle.getMake())) {
					makeModelYear.append("--").append(" | ");
				} else {
					if (vehicle.getMake().trim().length() > 15) {
						makeModelYear.append(vehicle.getMake().trim().substring(0, 12)).append("...")
								.append(" | ");
					} else {
						makeModelYear.append(vehicle.getMake().trim()).append(" | ");
					}
				}
				
				if (Utils.isBlankString(vehicle.getModel())) {
					makeModelYear.append("--").append(" | ");
				} else {
					if (vehicle.getModel().trim().length() > 15) {
						makeModelYear.append(vehicle.getModel().trim().substring(0, 12)).append("...")
								.append(" | ");
					} else {
						makeModelYear.append(vehicle.getModel().trim()).append(" | ");
					}
				}
				
				if (Utils.isBlankString(vehicle.getYear())) {
					makeModelYear.append("--");
				} else {
					makeModelYear.append(vehicle.getYear());
				}
			}
			
			(((TextView) view.findViewById(R.id.admin_vehicle_list_make))).setText(makeModelYear);
			if (vehicle.getOdometerReading() != null) {
				try {
					String odoFormatted;
					// Distance defaults to MILES. In that case the reading is scaled and rounded,
					// so 100 becomes 62; other units show the reading rounded as stored. Any
					// exception while formatting leaves the field empty.
					if ("MILES".equalsIgnoreCase(SettingsCache.getInstance().getString("distance", "MILES"))) {
						// Odometer is converted from kilometres to miles.
						odoFormatted = Math.round(vehicle.getOdometerReading() * 0.62137119223733)
								+ " "
								+ Utils.getDistanceUnitShort();
					} else {
						odoFormatted = Math.round(vehicle.getOdometerReading()) + " " + Utils.getDistanceUnitShort();
					}
					((TextView) view.findViewById(R.id.admin_vehicle_list_odo)).setText(odoFormatted);
				} catch (Exception e) {
					((TextView) view.findViewById(R.id.admin_vehicle_list_odo)).setText(null);
				}
			} else {
				((TextView) view.findViewById(R.id.admin_vehicle_list_odo)).setText(null);
			}
			
			final ImageView moreButton = view.findViewById(R.id.admin_vehicle_list_more);
			// The more button appears only with edit or deactivate permission, and showRowMenu
			// checks both again when it is tapped.
			if (SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false)
					|| SettingsCache.getInstance().getBoolean("VEHICLES_DEACTIVATE", false)) {
				
				moreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppNavigator.getInstance().hideKeyboard();
						showRowMenu(moreButton, vehicle);
					}
				});
				
				moreButton.setVisibility(View.VISIBLE);
				
			} else {
				moreButton.setVisibility(View.GONE);
			}
			
			View swipeEdit = view.findViewById(R.id.admin_vehicle_list_swipe_edit_view);
			View swipeDelete = view.findViewById(R.id.admin_vehicle_list_swipe_delete_view);
			
			// A new swipe listener is built on each bind. A tap opens the edit screen, a left
			// dismiss opens it in edit mode, and a right dismiss asks to confirm deletion, passing
			// this listener so the row can later be animated back or finished.
			SwipeListViewActionListener listener = new SwipeListViewActionListener(view.getContext(), swipeEdit, swipeDelete,
					new SwipeListViewActionListener.SwipeActionCallback() {
						@Override
						public void onClick() {
							AppNavigator.getInstance().hideKeyboard();
							Bundle bundle = new Bundle();
							bundle.putSerializable("VEHICLE", vehicle);
							
							EditVehicleFragment fragment = new EditVehicleFragment();
							fragment.setArguments(bundle);
							AppNavigator.getInstance().navigateTo(fragment);
						}
						
						@Override
						public void onDismissLeft(SwipeListViewActionListener swipeActionListener) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("VEHICLE", vehicle);
							bundle.putSerializable("VEHICLE_EDIT_MODE", Boolean.TRUE);
							
							EditVehicleFragment fragment = new EditVehicleFragment();
							fragment.setArguments(bundle);
							AppNavigator.getInstance().navigateTo(fragment);
						}
						
						@Override
						public void onDismissRight(SwipeListViewActionListener swipeActionListener) {
							confirmDeleteVehicle(vehicle, swipeActionListener);
						}
					});
			
			listener.setCanSwipeLeft(SettingsCache.getInstance().getBoolean("VEHICLES_DEACTIVATE", false));
			listener.setCanSwipeRight(SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false));
			
			View viewItem = view.findViewById(R.id.admin_vehicle_list_item_view);
			
			viewItem.setOnTouchListener(listener);
			
			return view;
		}
		
		/**
		 * This method shows a popup with option to edit or delete.
		 */
		private void showRowMenu(View anchor, final VehicleRecord vehicle) {
			// Without an activity there is nothing to host the popup's ListView, so nothing is
			// shown.
			if (getActivity() == null) {
				return;
			}
			
			// Options are built from the current settings at tap time, so the menu reflects
			// permission changes made since the row was bound.
			final ArrayList options = new ArrayList<>();
			
			if (SettingsCache.getInstance().getBoolean("VEHICLES_EDIT", false)) {
				options.add(BaseApplication.getAppContext().getString(R.string.vehicle_edit_label));
			}
			
			if (SettingsCache.getInstance().getBoolean("VEHICLES_DEACTIVATE", false)) {
				options.add(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label));
			}
			
			if (options.isEmpty()) {
				// No permitted actions left; refresh the screen.
				initViews();
				return;
			}
			
			// Only one popup is kept; the previous one is closed before the field is replaced.
			if (actionPopup != null) {
				actionPopup.dismiss();
			}
			
			actionPopup = new PopupWindow();
			Drawable drawable = ContextCompat.getDrawable(BaseApplication.getAppContext(), R.drawable.bg_popup_window_rounded);
			actionPopup.setBackgroundDrawable(drawable);
			
			ListView list = new ListView(getActivity());
			list.setBackgroundColor(Color.WHITE);
			list.setDivider(ContextCompat.getDrawable(getActivity(), R.drawable.divider_horizontal));
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(anchor.getContext(), R.layout.general_cell_item, options);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					AppNavigator.getInstance().hideKeyboard();
					actionPopup.dismiss();
					
					// options holds only label strings, so the choice is identified by comparing
					// against the localized labels, ignoring case.
					String name = (String) options.get(position);
					
					if (name.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.vehicle_delete_label))) {
						// Show delete confirmation to user.
						confirmDeleteVehicle(vehicle, null);
					} else if (name.equalsIgnoreCase(BaseApplication.getAppContext().getString(R.string.vehicle_edit_label))) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("VEHICLE", vehicle);
						bundle.putSerializable("VEHICLE_EDIT_MODE", Boolean.TRUE);
						
						EditVehicleFragment fragment = new EditVehicleFragment();
						fragment.setArguments(bundle);
						AppNavigator.getInstance().navigateTo(fragment);
					}
				}
			});
			
			LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
			View v = inflater.inflate(R.layout.general_cell_item, null);
			int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			v.measure(measureSpec, measureSpec);
			
			list.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			actionPopup.setContentView(list);
			
			actionPopup.setWidth((int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp120));
			actionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			actionPopup.setOutsideTouchable(true);
			actionPopup.setFocusable(true);
			actionPopup.setClippingEnabled(true);
			actionPopup.setTouchable(true);
			actionPopup.setElevation(20);
			
			// The negative dp100 x offset shifts the popup left of the anchor's left edge.
			int offset = -(int) BaseApplication.getAppContext().getResources().getDimension(R.dimen.dp100);
			
			actionPopup.showAsDropDown(anchor, offset, 0);
		}
	}
	
	/**
	 * Asks the user to confirm deleting the vehicle.
	 */
	private void confirmDeleteVehicle(final VehicleRecord vehicle, final SwipeListViewActionListener listener) {
		// OK hands the vehicle and the optional swipe listener to DeleteConfirmListener. Cancel
		// only closes the dialog and, for swipe deletes, animates the row back.
		AppNavigator.getInstance()
				.showConfirmDialog(R.string.delete_vehicle_header, R.string.delete_vehicle_msg, R.string.ok, new DeleteConfirmListener(this, listener,
								vehicle),
						R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								if (listener != null) {
									listener.showRightCancelAnimation();
								}
							}
						}, false);
	}
	
	/**
	 * Registered during construction, which meets the activity-result API's rule that registration
	 * happens before the fragment starts.
	 */
	private final ActivityResultLauncher scanLauncher = registerForActivityResult(new VinScanContract(), new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			handleScanResult((VinScanContract.ScanResult) result);
		}
		
		public void handleScanResult(VinScanContract.ScanResult result) {
			// A cancelled scan changes nothing. Otherwise the VIN becomes the search text, which
			// runs afterTextChanged's database search.
			if (result.status == VinScanContract.ScanStatus.USER_CANCELLED) {
				return;
			}
			searchEditText.setText(result.vin);
			// Focus and a caret at the end of the text are applied in a runnable posted with a 10
			// ms delay, rather than directly after setText.
			searchEditText.postDelayed(new Runnable() {
				@Override
				public void run() {
					searchEditText.requestFocus();
					searchEditText.setSelection(searchEditText.getText().length());
				}
			}, 10);
		}
	});
}
