/*
 * Lists maintenance service history in an expandable list, grouped by tracked vehicle. Loading
 * starts in onCreateView, or when connectivity returns, by fetching trackees through
 * TrackeeManager. onResponse stores the trackees as groups, then either makes one history request
 * for the current user (ADMIN and WEB_ADMIN) or sends one request per trackee and counts replies
 * until all are in. refreshListView builds the adapter from groups that have history, newest
 * first, and a child tap opens ServiceHistoryDetailsFragment with that record. The isFetching and
 * hadError flags are shared by these callbacks to prevent overlapping fetches and to skip
 * remaining per-group requests once an error is flagged.
 */
package com.evvivan.smartfleet.ui.fragments.utilities.maintenance.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import app.AppNavigator;
import app.BaseApplication;

import com.android.volley.VolleyError;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.volleyTasks.MaintenanceAndFuelVolleyRequests;
import com.evvivan.smartfleet.communication.volleyTasks.VolleyCallback;
import com.evvivan.smartfleet.dbobjects.Trackee;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.fragments.utilities.maintenance.MaintenanceAccessHelper;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ServiceHistoryFragment extends FleetBaseFragment implements ConnectivityReceiver.ConnectivityListener, VolleyCallback,
		ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener, ClassCallback {

	private final String tag = ServiceHistoryFragment.class.getSimpleName();
	/**
	 * Trackees from the last fetchTrackees response; null until then. Its order is the starting
	 * order before refreshListView sorts.
	 */
	private ArrayList groups;
	/**
	 * Maps each Trackee to its history list. The per-group path only adds non-empty, sorted lists;
	 * the admin path takes whatever map the request returns.
	 */
	private HashMap groupHistory;
	private ExpandableListView listView;
	private ExpandableListAdapter expandableAdapter;
	private EmptyDataLayout emptyLayout;
	/**
	 * True from the start of a fetch until a response or error clears it. It stops onCreateView
	 * and reconnects from starting a second fetch.
	 */
	private boolean isFetching;
	/**
	 * Replies counted in the current per-group run, compared against the number of groups.
	 */
	int completedRequests = 0;
	/**
	 * Index of the open group; refreshListView re-expands it, and 0 opens the first group on the
	 * first load.
	 */
	private int lastExpandedPosition = 0;
	/**
	 * Set by a failed per-group request and checked before each further request is sent.
	 */
	private boolean hadError;

	@Override
	public void initViews() {}

	@Override
	public String getFragmentName() {
		return "ServiceHistoryFragment";
	}

	@Override
	public String getModuleName() {
		return "Maintenance";
	}

	@Override
	public void onClass(final Class clazz) {
		if (!MaintenanceAccessHelper.isHistoryAccessible()) {
			MaintenanceAccessHelper.handleAccessLost();
		}
	}

	@Override
	public void onConnectivityChanged(final boolean isConnected) {
		// A detached fragment has no views to update, so nothing is fetched.
		if (getActivity() == null) {
			return;
		}

		// A reconnect fetches only when no fetch is running. With no trackees yet it starts from
		// the trackee fetch; otherwise it reuses groups and refetches only the histories.
		if (isConnected && !isFetching) {
			isFetching = true;
			if (groups == null || groups.isEmpty()) {
				listView.setVisibility(View.GONE);
				emptyLayout.showLoading(R.string.se_fetching_service_history);
				emptyLayout.setVisibility(View.VISIBLE);
				// The response arrives in this fragment's onResponse.
				TrackeeManager.getInstance().fetchTrackees(5, true, this);
			}
			else {
				hadError = false;
				emptyLayout.showLoading(R.string.se_fetching_service_history);
				fetchHistoryPerGroup();
			}
		}
	}

	@Override
	public void onError(VolleyError error) {
		// Clearing isFetching lets the next reconnect or view creation try again.
		emptyLayout.resetEmptyState();
		emptyLayout.showErrorText(error.getMessage());
		emptyLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		isFetching = false;
	}

	@Override
	public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition,
	                            final long id) {
		if (getActivity() == null) {
			return false;
		}

		// The group comes from the adapter, whose order is the sorted one, not the order of the
		// groups list.
		final Trackee group = (Trackee) expandableAdapter.getGroup(groupPosition);
		final Bundle bundle = new Bundle();
		final MaintenanceServiceHistoryBean historyBean = ((MaintenanceServiceHistoryBean) expandableAdapter.getChild(groupPosition,
				childPosition));

		// Only VehicleRecord groups carry a vehicle type and device type; for others the device
		// type is left out, and the details screen falls back to the asset icon.
		if (group instanceof VehicleRecord) {
			final VehicleRecord vehicleRecord = (VehicleRecord) group;
			historyBean.setVehicleType(vehicleRecord.getVehicleTypeId());
			bundle.putInt("KEY_SERVICE_HISTORY_DVC_TYPE", vehicleRecord.getDeviceType());
		}
		bundle.putSerializable("SERVICE_HISTORY_USER_DATA", historyBean);
		final ServiceHistoryDetailsFragment historyDetailFragment = new ServiceHistoryDetailsFragment();
		historyDetailFragment.setArguments(bundle);
		AppNavigator.getInstance().showFragment(historyDetailFragment, true);
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View serviceHistoryView = inflater.inflate(R.layout.se_history_start_page, container, false);
		listView = serviceHistoryView.findViewById(R.id.se_service_history_list);
		listView.setOnChildClickListener(this);
		listView.setOnGroupExpandListener(this);
		emptyLayout = serviceHistoryView.findViewById(R.id.se_start_page_empty_view);
		emptyLayout.setup(R.drawable.vehicle_sel_ic_no_veh, BaseApplication.getAppContext().getString(R.string.se_no_service_history_found));

		// On a first view, or while a fetch is running, a loader is shown. A new fetch starts only
		// if none is running, so rebuilding the view mid-load sends no duplicate request.
		if (groups == null || isFetching) {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.setLoading(R.string.se_fetching_service_history, true);
			if (!isFetching) {
				isFetching = true;
				TrackeeManager.getInstance().fetchTrackees(5, true, this);
			}
		}
		else if (groups.isEmpty()) {
			emptyLayout.resetEmptyState();
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		else {
			emptyLayout.resetEmptyState();
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Data cached from an earlier load is redrawn without any network call.
			refreshListView();
		}

		// Added once per created view and removed in onDestroyView.
		ConnectivityReceiver.getInstance().addListener(this);
		return serviceHistoryView;
	}

	@Override
	public void onGroupExpand(final int groupPosition) {
		FileLogger.debug(tag, "lastExpandedPosition :" + lastExpandedPosition + " ,groupPosition :" + groupPosition);

		// Keep only one group expanded at a time
		if (groupPosition != lastExpandedPosition) {
			// Example: with group 0 open, expanding group 2 collapses 0 and records 2.
			listView.collapseGroup(lastExpandedPosition);
		}
		lastExpandedPosition = groupPosition;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with addListener in onResume.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onDestroyView() {
		// onCreateView adds the listener for each view it builds, so each view removes it again.
		ConnectivityReceiver.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onResponse(final Object response) {
		// isFetching is cleared and groups stored before the activity check, so a later view can
		// use them and start a new fetch.
		isFetching = false;
		groups = (ArrayList) response;

		if (getActivity() == null) {
			return;
		}

		hadError = false;
		// Admin users get all history in one request; others get one request per trackee.
		if (UserManager.getUserType() == UserType.ADMIN || UserManager.getUserType() == UserType.WEB_ADMIN) {
			fetchAdminHistory();
		}
		else {
			fetchHistoryPerGroup();
		}
	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.se_history);
	}

	@Override
	public void onResume() {
		super.onResume();
		onClass(null);

		CommunicationService.getInstance().addListener(this);
	}

	private void fetchHistoryPerGroup() {
		// A new map and counter for each run, so counts start from zero.
		groupHistory = new HashMap<Trackee, ArrayList<MaintenanceServiceHistoryBean>>();
		completedRequests = 0;

		if (groups != null && !groups.isEmpty()) {
			// The count of requests sent; the completion branch runs only when completedRequests
			// reaches it.
			final int groupSize = groups.size();
			for (final Trackee trackee : ((ArrayList<Trackee>) groups)) {
				// A failure flagged by a reply that arrived earlier in this run stops the
				// remaining requests, and the error layout stays visible.
				if (hadError) {
					emptyLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					return;
				}
				// The anonymous callback captures trackee, so each reply is stored under its own
				// vehicle.
				MaintenanceAndFuelVolleyRequests.fetchVehicleServiceHistoryForVehicle(trackee.getTrackeeId(), new VolleyCallback() {
					@Override
					public void onError(final VolleyError error) {
						emptyLayout.resetEmptyState();
						emptyLayout.showErrorText(error.getMessage());
						// Errors do not raise completedRequests, so after any failure this run
						// never reaches the completion branch and the error text stays shown.
						hadError = true;
						isFetching = false;
					}

					@Override
					public void onResponse(final Object response) {
						// Empty replies are counted too, so vehicles without history still count
						// toward completion.
						completedRequests = completedRequests + 1;

						if (response != null && !(((ArrayList) response).isEmpty())) {
							final ArrayList<MaintenanceServiceHistoryBean> serviceHistories = ((ArrayList) response);
							// Sorted in the beans' own natural order; refreshListView later
							// compares each group by its first entry.
							Collections.sort(serviceHistories);
							groupHistory.put(trackee, serviceHistories);
						}

						// Show the list once every group has answered
						if (completedRequests == groupSize) {
							isFetching = false;
							emptyLayout.setVisibility(View.GONE);
							// refreshListView already shows the "no history" message when the map
							// is empty, so the method returns early in that case.
							refreshListView();

							if (groupHistory == null || groupHistory.isEmpty()) {
								return;
							}
							listView.setVisibility(View.VISIBLE);
							emptyLayout.resetEmptyState();
						}
					}
				});
			}
		}
		else {
			// No trackees means there is nothing to request, so the no-history message is shown at
			// once.
			emptyLayout.resetEmptyState();
			emptyLayout.setMessage(BaseApplication.getAppContext().getString(R.string.se_no_service_history_found));
			emptyLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	private void fetchAdminHistory() {
		// One request for the current user's id, whose response is expected to be a HashMap of
		// Trackee to history lists.
		MaintenanceAndFuelVolleyRequests.fetchVehicleServiceHistory(UserManager.getCurrentUser().userId, new VolleyCallback() {
			@Override
			public void onError(final VolleyError error) {
				emptyLayout.resetEmptyState();
				emptyLayout.showErrorText(error.getMessage());
				hadError = true;
				isFetching = false;
			}

			@Override
			public void onResponse(final Object response) {
				// The returned map replaces groupHistory as a whole; isFetching was already
				// cleared in onResponse.
				groupHistory = ((HashMap) response);
				refreshListView();

				if (groupHistory == null || groupHistory.isEmpty()) {
					return;
				}
				listView.setVisibility(View.VISIBLE);
				emptyLayout.resetEmptyState();
				emptyLayout.setVisibility(View.GONE);
			}
		});
	}

	private void refreshListView() {
		// An empty or missing history map shows the no-history message and hides the list.
		if (groupHistory == null || groupHistory.isEmpty()) {
			emptyLayout.resetEmptyState();
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.setMessage(BaseApplication.getAppContext().getString(R.string.se_no_service_history_found));
			listView.setVisibility(View.GONE);
			return;
		}
		else {
			final ArrayList sortedGroups = new ArrayList<Trackee>();
			// Keeps only trackees from groups that are keys in groupHistory, so vehicles without
			// history are left out.
			for (final Trackee trackee : ((ArrayList<Trackee>) groups)) {
				if (groupHistory.containsKey(trackee)) {
					sortedGroups.add(trackee);
				}
			}

			// Newest first, by the date of each group's first history entry
			Collections.sort(sortedGroups, new Comparator<Trackee>() {

				public int compareTrackees(final Trackee p1, final Trackee p2) {
					final ArrayList<MaintenanceServiceHistoryBean> trackeeHistory = (ArrayList<MaintenanceServiceHistoryBean>)
							groupHistory.get(p1);
					final ArrayList<MaintenanceServiceHistoryBean> trackee2History = (ArrayList<MaintenanceServiceHistoryBean>)
							groupHistory.get(p2);
					// Each group is compared by its first entry, which assumes every stored list
					// is non-empty; the per-group path only stores non-empty lists.
					final MaintenanceServiceHistoryBean serviceHistory1 = trackeeHistory.get(0);
					final MaintenanceServiceHistoryBean serviceHistory2 = trackee2History.get(0);
					// The arguments are swapped so the later service date sorts first.
					return Long.compare(serviceHistory2.getServiceDate(), serviceHistory1.getServiceDate());
				}

				@Override
				public int compare(final Trackee p1, final Trackee p2) {
					return compareTrackees(p1, p2);
				}
			});

			// A new adapter is built on each refresh from the filtered, sorted groups and the
			// shared map.
			expandableAdapter = new ServiceHistoryAdapter(sortedGroups, groupHistory);
			listView.setAdapter(expandableAdapter);

			// Re-expands the last open group so a refresh keeps the user's place.
			if (!listView.isGroupExpanded(lastExpandedPosition)) {
				listView.expandGroup(lastExpandedPosition);
			}
		}
	}

	/**
	 * Maps category codes 0 to 3 to fixed English labels; any other code returns an empty string.
	 */
	public static String getServiceTypeName(final int category) {
		String serviceName = "";
		switch (category) {
			case 0:
				serviceName = "Scheduled Maintenance";
				break;
			case 1:
				serviceName = "UnScheduled Maintenance";
				break;
			case 2:
				serviceName = "Repair";
				break;
			case 3:
				serviceName = "Fuel Transaction";
				break;
		}
		return serviceName;
	}
}
