/*
 * Shows an admin's reward history, read from the local database once a chain of three server
 * requests has finished. fetchHistory sends the history request. Only when that reports success
 * (what == 1) is the pending-funds request sent, and only when that succeeds is the
 * processed-fund-history request sent, so the three run strictly one after another. loadState
 * records loading, list or error and outlives view recreation, so onCreateView can resume without
 * fetching again. Any failure (what == 0) shows the error in the empty-data layout, and tapping
 * that layout in the error state restarts the whole chain.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.rewards.AdminRewardHistoryCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.PendingFundsCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.ProcessedFundHistoryCommTask;
import com.evvivan.smartfleet.dbobjects.RewardAdminHistory;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;

import java.util.ArrayList;

import database.DatabaseManager;

public class AdminRewardHistoryFragment extends FleetBaseFragment implements View.OnClickListener {

	private EmptyDataLayout emptyLayout;
	private RewardHistoryAdapter adapter;
	private String currencySymbol;
	private ListView listView;

	/**
	 * Stays 0 until the first fetch, which matches none of the constants below, so onCreateView
	 * takes it as never loaded and starts a fetch.
	 */
	private int loadState;

	private static final int STATE_LIST = 2;

	private static final int STATE_LOADING = 1;

	private static final int STATE_ERROR = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle bundle = getArguments();
		// Read once per fragment instance and handed to a new adapter on each view creation; the
		// arguments must have been set before the fragment is created.
		currencySymbol = bundle.getString("KEY_CURRENCY_SYMBOL");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_admin_reward_history, container, false);

		emptyLayout = (EmptyDataLayout) view.findViewById(R.id.rewards_history_data_view);
		emptyLayout.setup(R.drawable.nodata_ic_err, R.string.admin_reward_history_empty_msg);
		emptyLayout.setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.rewards_history_list);
		adapter = new RewardHistoryAdapter(currencySymbol);
		listView.setAdapter(adapter);

		// A request chain from an earlier view is still running, so only the spinner is restored;
		// the running handler will call initViews when it finishes.
		if (loadState == STATE_LOADING) {
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.showLoading(R.string.admin_reward_history_loading_msg);
		}
		else if (loadState == STATE_LIST) {
			// The chain already finished, so the list is read again from the database instead of
			// fetched.
			initViews();
		}
		else {
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.showLoading(R.string.admin_reward_history_loading_msg);
			// Covers both the first load and an earlier error, so coming back to the screen after
			// a failure retries on its own.
			fetchHistory();
		}

		return view;
	}

	private void fetchHistory() {

		loadState = STATE_LOADING;

		emptyLayout.showLoading(R.string.admin_reward_history_loading_msg);

		// Every handler runs on the main looper, so UI updates happen on the main thread, and each
		// one first checks getActivity so results arriving after the fragment is detached are
		// dropped.
		CommunicationService.getInstance().enqueue(
				new AdminRewardHistoryCommTask(0, System.currentTimeMillis(), new CommunicationHandler(Looper.getMainLooper()) {

					@Override
					public void handleMessage(Message msg) {

						if (getActivity() == null) {
							return;
						}

						switch (msg.what) {
							case 1:
								// Sent only after the history request succeeds; on success no
								// handler reads the message, and the list comes from the database
								// query in initViews.
								CommunicationService.getInstance().enqueue(
										new PendingFundsCommTask(new CommunicationHandler(Looper.getMainLooper()) {

											@Override
											public void handleMessage(Message msg) {

												if (getActivity() == null) {
													return;
												}

												switch (msg.what) {
													case 1:
														CommunicationService.getInstance().enqueue(
																new ProcessedFundHistoryCommTask(new CommunicationHandler(Looper
																		.getMainLooper()) {
																	@Override
																	public void handleMessage(Message msg) {
																		if (getActivity() == null) {
																			return;
																		}

																		switch (msg.what) {
																			case 1:
																				// Marks the chain as done, so later view recreations
																				// reread the database instead of fetching again.
																				loadState = STATE_LIST;
																				initViews();
																				break;

																			case 0:
																				loadState = STATE_ERROR;
																				emptyLayout.showErrorFromMessage(msg);
																				break;

																			default:
																		}
																	}
																}));
														break;

													case 0:
														loadState = STATE_ERROR;
														emptyLayout.showErrorFromMessage(msg);
														break;

													default:
												}
											}
										}));

								break;

							case 0:
								// The error state is what lets a tap on the empty layout restart
								// from the first request; the two inner failure cases do the same.
								loadState = STATE_ERROR;
								emptyLayout.showErrorFromMessage(msg);
								break;

							default:
						}
					}
				}));

	}

	@Override
	public void initViews() {

		// Posted through the navigator's UI-thread runner, so initViews works both from the direct
		// STATE_LIST path in onCreateView and from the request handler.
		AppNavigator.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Reads every RewardAdminHistory row with no filter, newest UPDATED_AT first.
				ArrayList data = DatabaseManager.getInstance().queryOrdered(RewardAdminHistory.class, null, "UPDATED_AT DESC");

				adapter.setItems(data);

				// Only a non-null empty result shows the empty message; any other result hides the
				// empty layout and shows the list.
				if (data != null && data.isEmpty()) {
					emptyLayout.resetEmptyState();
					emptyLayout.setVisibility(View.VISIBLE);
				}
				else {
					emptyLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	protected String getScreenTitle() {
		return BaseApplication.getAppContext().getString(R.string.admin_reward_history_title);
	}

	@Override
	public String getScreenName() {
		return "AdminRewards";
	}

	@Override
	public String getFragmentName() {
		return AdminRewardHistoryFragment.class.getSimpleName();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.rewards_history_data_view:
				// Taps while loading or while the list is shown are ignored, so a second chain
				// cannot start on top of a running one.
				if (loadState == STATE_ERROR) {
					fetchHistory();
				}
				break;

			default:
		}

	}
}
