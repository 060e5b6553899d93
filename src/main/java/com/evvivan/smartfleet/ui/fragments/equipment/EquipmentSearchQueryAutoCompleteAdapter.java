/*
 * Supplies server-side suggestions for an equipment search field. The Filter's performFiltering
 * runs on a filter worker thread and calls fetchAutoCompleteResults, which enqueues a
 * FetchEquipmentListCommTask from a short-lived HandlerThread. It then blocks on a shared monitor
 * until the task's handler signals completion or 15 seconds pass. publishResults swaps in the new
 * list only while the owning fragment is still resumed, and the results field feeds getCount,
 * getItem and getView.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.equipments.FetchEquipmentListCommTask;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.ui.widget.TextInputAutoCompleteTextViewWithDelay;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EquipmentSearchQueryAutoCompleteAdapter extends ArrayAdapter<EtEquipment> {

	private TextInputAutoCompleteTextViewWithDelay inputView;

	/**
	 * Set only by publishResults with a non-empty result, and null until then.
	 */
	private List<EtEquipment> results;

	/**
	 * Held weakly so a pending filter does not keep a destroyed fragment alive.
	 */
	private final WeakReference<Fragment> fragmentRef;

	private final String logTag = "EquipmentSearchQueryAutoCompleteAdapter";

	/**
	 * Holds the latest task; the completion handler reads the fetched list from this field.
	 */
	private FetchEquipmentListCommTask commTask;

	/** Monitor to wait for results from the method fetchAutoCompleteResults */
	private final Object lock = new Object();

	public EquipmentSearchQueryAutoCompleteAdapter(FleetBaseFragment fragment,
	                                               TextInputAutoCompleteTextViewWithDelay inputView) {
		super(fragment.requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1);
		fragmentRef = new WeakReference<>(fragment);
		this.inputView = inputView;
	}

	// Helper function to get autocomplete results
	private List<EtEquipment> fetchAutoCompleteResults(String query) {
		// When offline, the input is flagged as errored and null is returned, which
		// performFiltering counts as zero results.
		if (!NetworkUtils.isNetworkAvailable()) {
			FileLogger.warn(logTag, "No internet connection, no autocomplete suggestions.");
			inputView.setError(true);
			return null;
		}
		final List<EtEquipment> items = new ArrayList<>();
		// A one-element array lets the anonymous handler set the flag; it is read and written only
		// under lock.
		final boolean[] done = new boolean[1];

		// Each query gets its own thread, which is stopped with quitSafely after the wait.
		HandlerThread queryTaskThread = new HandlerThread("EquipmentAutoComplete");
		queryTaskThread.start();
		//creating a handler to use the handler functionality of looper
		Handler queryTaskHandler = new Handler(queryTaskThread.getLooper());
		queryTaskHandler.post(new Runnable() {
			@Override
			public void run() {
				// Requests at most 50 matches, starting at offset 0.
				FetchEquipmentListCommTask.EquipmentListQuery listQuery =
						new FetchEquipmentListCommTask.EquipmentListQuery().setOffset(0)
								.setLimit(50)
								.setSearch(query);
				commTask = new FetchEquipmentListCommTask(listQuery, new CommunicationHandler() {
					@Override
					public void handleMessage(Message message) {
						// A what of 0 marks a failed request and 1 a success. Every path,
						// including other codes, reaches the notify below, so the waiting thread
						// is released.
						switch (message.what) {
							case 0: {
								inputView.setError(true);
								break;
							}
							case 1: {
								inputView.setError(false);
								List<EtEquipment> equipmentList = commTask.getEquipmentList();
								if (equipmentList != null) {
									FileLogger.debug(logTag, "fetchAutoCompleteResults SUCCESS items size " + equipmentList.size());
									// Added under the lock because the waiting thread copies items
									// while holding it.
									synchronized (lock) {
										items.addAll(equipmentList);
									}
								}
								break;
							}

						}
						// Notify the monitor once the call has completed
						synchronized (lock) {
							FileLogger.debug(logTag, "fetchAutoCompleteResults queue task call notify lock ");
							done[0] = true;
							lock.notifyAll();
						}
					}
				});
				CommunicationService.getInstance().enqueue(commTask);
			}
		});

		// Wait for the lock to be notified, which is done by the comm task handler
		final List<EtEquipment> result;
		// The loop handles spurious wakeups and recomputes the remaining time so the total wait
		// stays near 15 seconds; for example, a wakeup after 4000 ms waits up to another 11000 ms.
		synchronized (lock) {
			try {
				// Wait 15 seconds for the call to finish, then move on.
				FileLogger.debug(logTag, "fetchAutoCompleteResults queue task wait lock");
				long deadline = System.currentTimeMillis() + 15000;
				long remaining = 15000;
				while (!done[0] && remaining > 0) {
					lock.wait(remaining);
					remaining = deadline - System.currentTimeMillis();
				}
			} catch (InterruptedException exception) {
				FileLogger.debug(logTag, "fetchAutoCompleteResults queue task wait interrupted");
				// Sanity, reset the interrupt status
				Thread.currentThread().interrupt();
			}
			// The copy is taken under the lock, so a response arriving after this point cannot
			// change the returned list.
			result = new ArrayList<>(items);
		}
		// quitSafely lets messages already due run first, so the posted task still enqueues its
		// request even if the wait ended early.
		queryTaskThread.quitSafely();
		FileLogger.debug(logTag, "fetchAutoCompleteResults queue task wait over resultItems size " + result.size());
		return result;
	}

	private List<EtEquipment> runAutocompleteQuery(CharSequence query) {
		FileLogger.info(logTag, "Starting autocomplete query for: " + query);
		// Perform the autocompletion request and return the results
		return fetchAutoCompleteResults(query.toString());
	}

	@Override
	public CharSequence[] getAutofillOptions() {
		return super.getAutofillOptions();
	}


	@Override
	public int getCount() {
		return results == null ? 0 : results.size();
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			public CharSequence convertResultToString(Object resultValue) {
				// A picked suggestion puts the equipment name into the text field.
				if (resultValue instanceof EtEquipment) {
					return ((EtEquipment) resultValue).getName();
				}
				return super.convertResultToString(resultValue);
			}

			@Override
			protected FilterResults performFiltering(CharSequence query) {
				FilterResults filterResults = new FilterResults();
				// This runs on the filter's worker thread, so blocking for up to 15 seconds does
				// not hold up the UI thread.
				List<EtEquipment> resultItems = runAutocompleteQuery(query);
				filterResults.values = resultItems;
				if (resultItems != null) {
					filterResults.count = resultItems.size();
				} else {
					filterResults.count = 0;
				}

				// set error messages
				if (filterResults.count == 0) {
					inputView.setEmptyDataMessage(
							String.format(BaseApplication.getAppContext().getString(R.string.eq_no_search_options), query));
				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				// Results that arrive after the fragment was paused or collected are discarded.
				if (fragmentRef.get() == null || !fragmentRef.get().isResumed()) {
					// If the parent activity is not in view anymore do nothing.
					return;
				}

				// An empty result leaves the results field unchanged and only calls
				// notifyDataSetInvalidated.
				if (filterResults != null && filterResults.count > 0) {
					results = (List<EtEquipment>) filterResults.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView inflates or reuses the simple_list_item_1 row; its text is then replaced
		// with the equipment name in a fixed grey.
		View view = super.getView(position, convertView, parent);
		final EtEquipment equipment = getItem(position);
		TextView dropdownTV = view.findViewById(android.R.id.text1);
		dropdownTV.setTextColor(Color.parseColor("#676E75"));
		dropdownTV.setText(equipment.getName());
		return view;
	}

	@Override
	public EtEquipment getItem(int index) {
		// Reads from the results field, so it follows getCount rather than ArrayAdapter's own
		// list.
		return results.get(index);
	}
}
