/*
 * Shows an admin's reward account (available balance, pending funds, weekly expense) and a
 * selectable list of scored drivers to send rewards to. Each amount is loaded by its own comm
 * task, whose cached handler reads the result back from AppPreferences into a FundView. The driver
 * list is gated by refreshPermissionState, which calls refreshUsers; that either reads Score rows
 * from the database or pages them from the server through fetchNextUserPage, then shows them
 * through updateDriverList and filterUsers. The shared selectedUsers list and sendEnabled flag
 * decide whether the send button shows, and the list is handed to the send screen.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.ScoreCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.ExpenseSummaryCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.PendingFundsCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.RewardBalanceCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.ui.widget.EmptyDataLayout;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AveragingPeriod;
import app.AppNavigator;
import app.BaseApplication;
import rewards.RewardDriverAdapter;

import java.util.ArrayList;

import database.DatabaseManager;

public class AdminRewardsFragment extends FleetBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher,
		ClassCallback, ConnectivityReceiver.ConnectivityListener
{
	/**
	 * Shown or hidden from the selection: onItemClick shows it whenever anything is selected,
	 * while updateDriverList and onViewCreated also require sendEnabled.
	 */
	private View sendNextButton;

	private ListView driverList;

	private TextView sendHint;

	private View accountSummary;

	private View optionsContainer;

	private View searchContainer;

	private View historyButton;

	private View searchButton;

	private TextView searchText;

	/**
	 * Both evaluators are created lazily on the first search-panel animation and reused
	 * afterwards.
	 */
	private TypeEvaluator<Float> floatEvaluator;

	private TypeEvaluator<Integer> intEvaluator;

	private TextView balanceText;

	private ImageView fundHistoryIcon;

	/**
	 * Drivers the admin has toggled. Membership is tested with remove and contains, so it relies
	 * on Score equality. It survives filtering so checked rows can be restored, and it is passed
	 * as is to SendRewardsFragment.
	 */
	private final ArrayList<Score> selectedUsers = new ArrayList<>();

	/**
	 * Last permission result stored by refreshPermissionState. It is a Boolean so it can be
	 * compared with equals against the newly computed value.
	 */
	private Boolean sendEnabled = false;

	private FundView balanceView;

	private FundView pendingView;

	private FundView expenseView;

	private String currencySymbol;

	private EmptyDataLayout emptyView;

	private RewardDriverAdapter driverAdapter;

	/**
	 * Held by updateDriverList while it reads users and builds the filtered list.
	 */
	private final Object usersLock = new Object();

	/**
	 * Full driver list ordered by COMPANY_RANK ascending. It is null until the first complete
	 * load.
	 */
	private ArrayList<Score> users;

	/**
	 * True while a ScoreCommTask paging chain is in flight. It stops refreshUsers from starting a
	 * second chain, and onResume skips its rebuild while it is set.
	 */
	private boolean loadingUsers;

	/**
	 * Set when the search panel opens and cleared when the animation ends or is cancelled. While
	 * it is set, the fund-history toggle is ignored.
	 */
	private boolean animating = false;

	/**
	 * The three handlers are cached by their create methods so a retry reuses the same instance.
	 * onDestroy drops them.
	 */
	private CommunicationHandler balanceHandler;

	private CommunicationHandler pendingHandler;

	private CommunicationHandler expenseHandler;

	public void refreshScreen()
	{
	}

	@Override
	public boolean isFullScreen()
	{
		// The screen counts as full screen exactly while the account summary is expanded.
		return accountSummary.getVisibility() == View.VISIBLE;
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.home_item_title_rewards);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Clear cached reward amounts so they are fetched again.
		AppPreferences.getInstance().remove("APP_REWARD_BALANCE");
		AppPreferences.getInstance().remove("APP_REWARD_WEEKLY_EXPENSE");
		AppPreferences.getInstance().remove("APP_PENDING_FUNDS");
		// Defaults to "$" when the setting is absent. It is passed to each child screen under
		// KEY_CURRENCY_SYMBOL.
		currencySymbol = AppSettings.getInstance().getString("currency", "$");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_admin_rewards, container, false);

		emptyView = view.findViewById(R.id.rewards_no_data_view);
		// The message names the score averaging period taken from getPeriodLabel.
		emptyView.setup(R.drawable.ic_no_chat_contact,
				String.format(BaseApplication.getAppContext().getString(R.string.admin_reward_empty_score), getPeriodLabel()));

		sendNextButton = view.findViewById(R.id.reward_send_next);
		driverList = view.findViewById(R.id.reward_driver_list);
		sendHint = view.findViewById(R.id.reward_send_hint);
		accountSummary = view.findViewById(R.id.reward_account_summary_container);
		balanceText = view.findViewById(R.id.reward_option_fund_history_balance);
		fundHistoryIcon = view.findViewById(R.id.reward_option_fund_history_ic);
		optionsContainer = view.findViewById(R.id.reward_options_container);
		historyButton = view.findViewById(R.id.reward_option_history);
		searchContainer = view.findViewById(R.id.reward_search_container);
		searchButton = view.findViewById(R.id.reward_option_search);
		searchText = view.findViewById(R.id.reward_search_text_box);
		balanceView = view.findViewById(R.id.reward_account_balance);
		pendingView = view.findViewById(R.id.reward_account_pending);
		expenseView = view.findViewById(R.id.reward_account_expense_weekly);

		driverAdapter = new RewardDriverAdapter();
		driverList.setAdapter(driverAdapter);

		// Each of these six targets goes to onClick, which dispatches on the view id.
		view.findViewById(R.id.reward_send_next).setOnClickListener(this);
		view.findViewById(R.id.reward_btn_add_funds).setOnClickListener(this);
		view.findViewById(R.id.reward_option_fund_history_container).setOnClickListener(this);
		view.findViewById(R.id.reward_option_search).setOnClickListener(this);
		view.findViewById(R.id.reward_option_history).setOnClickListener(this);
		view.findViewById(R.id.reward_search_close_btn).setOnClickListener(this);

		driverList.setOnItemClickListener(this);

		// The search key only hides the keyboard. Filtering itself is driven by the TextWatcher
		// that is attached while the search panel is open.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView textView, final int i, final KeyEvent keyEvent)
			{
				if (i == EditorInfo.IME_ACTION_SEARCH)
				{
					AppNavigator.getInstance().hideKeyboard();
					return true;
				}
				return false;
			}
		});

		// Resets the guard for the freshly inflated views so the fund-history toggle does not
		// start blocked.
		animating = false;

		return view;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		balanceView.setLabel(R.string.admin_reward_history_balance_available);
		pendingView.setLabel(R.string.admin_reward_history_balance_pending);
		expenseView.setLabel(R.string.admin_reward_history_expense_weekly);

		balanceView.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		pendingView.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		expenseView.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

		balanceView.setValueColor(Color.WHITE);
		pendingView.setValueColor(Color.WHITE);
		expenseView.setValueColor(Color.WHITE);

		balanceView.setErrorIcon(R.drawable.ic_app_gallery_refresh);
		pendingView.setErrorIcon(R.drawable.ic_app_gallery_refresh);
		expenseView.setErrorIcon(R.drawable.ic_app_gallery_refresh);

		balanceView.setErrorColor(Color.WHITE);
		pendingView.setErrorColor(Color.WHITE);
		expenseView.setErrorColor(Color.WHITE);

		balanceView.setErrorIconColor(Color.RED);
		pendingView.setErrorIconColor(Color.RED);
		expenseView.setErrorIconColor(Color.RED);

		// Tapping the error icon retries the fetch. When offline, the view stays in its error
		// state and a toast is shown; otherwise the view shows progress and the task is enqueued
		// again with the same cached handler.
		balanceView.setOnErrorClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (!NetworkUtils.isOnline())
				{
					balanceView.showErrorState();
					AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastDuration);
					return;
				}

				balanceView.showProgressState();
				// The collapsed header is cleared so it shows no stale amount while the fetch
				// runs.
				balanceText.setText(null);

				final RewardBalanceCommTask balanceTask = new RewardBalanceCommTask(createBalanceHandler());
				CommunicationService.getInstance().enqueue(balanceTask);
			}
		});

		pendingView.setOnErrorClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (!NetworkUtils.isOnline())
				{
					pendingView.showErrorState();
					AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastDuration);
					return;
				}

				pendingView.showProgressState();

				final PendingFundsCommTask pendingTask = new PendingFundsCommTask(createPendingHandler());
				CommunicationService.getInstance().enqueue(pendingTask);
			}
		});

		expenseView.setOnErrorClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (!NetworkUtils.isOnline())
				{
					expenseView.showErrorState();
					AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.toastDuration);
					return;
				}

				expenseView.showProgressState();

				// Uses the same argument as the initial expense load further down.
				final ExpenseSummaryCommTask expenseTask = new ExpenseSummaryCommTask(7, createExpenseHandler());
				CommunicationService.getInstance().enqueue(expenseTask);
			}
		});

		// -1 marks "not cached". onCreate removed these keys, so the first view creation fetches
		// all three amounts. A later recreation of the view shows any values found in
		// AppPreferences without touching the network.
		if (AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", -1) == -1)
		{
			balanceView.showProgressState();
			balanceText.setText(null);

			// The selection is cleared only on this path, where the balance must be fetched.
			selectedUsers.clear();

			final RewardBalanceCommTask balanceTask = new RewardBalanceCommTask(createBalanceHandler());
			CommunicationService.getInstance().enqueue(balanceTask);
		}
		else
		{
			// The same amount goes out in two forms: wrapped in "(" and ")" for the collapsed
			// header text, and bare for the summary FundView.
			balanceText.setText(AppUtils.buildLabel(currencySymbol,
					AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0), "(", ")"));

			balanceView.setValue(AppUtils.buildLabel(currencySymbol,
					AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0), null, null));
		}

		if (AppPreferences.getInstance().getInt("APP_PENDING_FUNDS", -1) == -1)
		{
			pendingView.showProgressState();

			final PendingFundsCommTask pendingTask = new PendingFundsCommTask(createPendingHandler());
			CommunicationService.getInstance().enqueue(pendingTask);
		}
		else
		{
			pendingView.setValue(AppUtils.buildLabel(currencySymbol,
					AppPreferences.getInstance().getInt("APP_PENDING_FUNDS", 0), null, null));
		}

		if (AppPreferences.getInstance().getInt("APP_REWARD_WEEKLY_EXPENSE", -1) == -1)
		{
			expenseView.showProgressState();

			final ExpenseSummaryCommTask expenseTask = new ExpenseSummaryCommTask(7, createExpenseHandler());
			CommunicationService.getInstance().enqueue(expenseTask);
		}
		else
		{
			expenseView.setValue(AppUtils.buildLabel(currencySymbol,
					AppPreferences.getInstance().getInt("APP_REWARD_WEEKLY_EXPENSE", 0), null, null));
		}

		// After 100 ms, this forces a full permission and list rebuild whatever the previous state
		// was. The send button is then set from the selection and sendEnabled as they stand when
		// this runnable executes.
		balanceView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				refreshPermissionState(true);

				if (!selectedUsers.isEmpty() && sendEnabled)
				{
					sendNextButton.setVisibility(View.VISIBLE);
				}
				else
				{
					sendNextButton.setVisibility(View.GONE);
				}
			}
		}, 100);
	}

	@Override
	public void onClick(final View v)
	{
		// Three outcomes in order: an unknown balance opens a retry dialog, a balance below 5 per
		// selected driver offers to add funds, and otherwise the send screen opens. Example: 3
		// drivers need 15, so a balance of 12 leads to the insufficient-funds dialog.
		if (v.getId() == R.id.reward_send_next)
		{
			if (AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", -1) == -1)
			{
				AppNavigator.getInstance().showRetryDialog(R.string.admin_reward_available_fund_error_title,
						R.string.admin_reward_available_fund_error_msg,
						R.string.admin_reward_history_balance_retry, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								dialog.dismiss();

								// Expands the summary the same way the fund-history toggle does,
								// so the balance retry icon is reachable.
								if (accountSummary.getVisibility() != View.VISIBLE)
								{
									accountSummary.setVisibility(View.VISIBLE);
									fundHistoryIcon.setRotation(180);
									balanceText.setVisibility(View.GONE);
									historyButton.setEnabled(false);
									searchButton.setEnabled(false);
								}
							}
						}, false);
			}
			else if (selectedUsers.size() * 5 > AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0))
			{
				AppNavigator.getInstance().showChoiceDialog(R.string.admin_reward_insufficient_fund_title, R.string.admin_reward_insufficient_fund_msg,
						R.string.admin_reward_add_funds_label, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								dialog.cancel();

								final Bundle bundle = new Bundle();
								bundle.putString("KEY_CURRENCY_SYMBOL", currencySymbol);

								final AddFundFragment fragment = new AddFundFragment();
								fragment.setArguments(bundle);

								AppNavigator.getInstance().navigateTo(fragment);
							}
						},
						R.string.cancel, null, false);
			}
			else
			{
				final SendRewardsFragment fragment = new SendRewardsFragment();

				final Bundle bundle = new Bundle();
				// The live selection list itself is stored in the bundle.
				bundle.putSerializable("SEND_REWARD_DATA", selectedUsers);
				bundle.putString("KEY_CURRENCY_SYMBOL", currencySymbol);

				fragment.setArguments(bundle);

				AppNavigator.getInstance().navigateTo(fragment);
			}
		}
		else if (v.getId() == R.id.reward_btn_add_funds)
		{
			final Bundle bundle = new Bundle();
			bundle.putString("KEY_CURRENCY_SYMBOL", currencySymbol);

			final AddFundFragment fragment = new AddFundFragment();
			fragment.setArguments(bundle);

			AppNavigator.getInstance().navigateTo(fragment);
		}
		else if (v.getId() == R.id.reward_option_history)
		{
			final AdminRewardHistoryFragment fragment = new AdminRewardHistoryFragment();

			final Bundle bundle = new Bundle();
			bundle.putString("KEY_CURRENCY_SYMBOL", currencySymbol);

			fragment.setArguments(bundle);

			AppNavigator.getInstance().navigateTo(fragment);
		}
		else if (v.getId() == R.id.reward_option_fund_history_container)
		{
			// Ignored while the search panel animates, so the summary cannot toggle mid-flip.
			if (animating)
			{
				return;
			}

			// Collapsing restores the header amount and enables history. Search is re-enabled only
			// when sending is permitted. Expanding disables both buttons.
			if (accountSummary.getVisibility() == View.VISIBLE)
			{
				accountSummary.setVisibility(View.GONE);
				fundHistoryIcon.setRotation(0);
				balanceText.setVisibility(View.VISIBLE);
				historyButton.setEnabled(true);

				if (sendEnabled)
				{
					searchButton.setEnabled(true);
				}
			}
			else
			{
				accountSummary.setVisibility(View.VISIBLE);
				fundHistoryIcon.setRotation(180);
				balanceText.setVisibility(View.GONE);

				historyButton.setEnabled(false);
				searchButton.setEnabled(false);
			}
		}
		else if (v.getId() == R.id.reward_option_search)
		{
			// The text is cleared before the watcher is attached, so the clear itself does not
			// refilter. The watcher stays attached only while the panel is open.
			animating = true;
			animateSearchPanel(false);

			searchText.setText(null);
			searchText.addTextChangedListener(this);
		}
		else if (v.getId() == R.id.reward_search_close_btn)
		{
			// Clearing the text before detaching the watcher fires afterTextChanged once with an
			// empty query, which restores the unfiltered list.
			searchText.setText(null);
			searchText.removeTextChangedListener(this);
			AppNavigator.getInstance().hideKeyboard();
			searchText.clearFocus();
			animateSearchPanel(true);
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l)
	{
		final Score item = driverAdapter.getItem(i);

		// remove returns false when the driver was not selected, so one click toggles membership.
		if (!selectedUsers.remove(item))
		{
			selectedUsers.add(item);
		}

		if (selectedUsers.isEmpty())
		{
			sendNextButton.setVisibility(View.GONE);
		}
		else
		{
			sendNextButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// These listeners are added in onResume, so sync and connectivity callbacks arrive only
		// while the fragment is resumed.
		CommunicationService.getInstance().removeListener(this);
		ConnectivityReceiver.getInstance().removeListener(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The next create*Handler call builds a fresh handler.
		expenseHandler = null;
		balanceHandler = null;
		pendingHandler = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Without forcing, the UI is rebuilt only if the permission state has changed since the
		// last check.
		refreshPermissionState(false);

		// Users loaded while paused were not shown, so the list is rebuilt once resumed.
		if (users != null && !loadingUsers)
		{
			// The rebuild keeps the current search text, so an active filter survives a pause.
			balanceView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (sendEnabled)
					{
						updateDriverList(searchText.getText().toString().trim().toUpperCase());
					}
				}
			});
		}

		CommunicationService.getInstance().addListener(this);
		ConnectivityReceiver.getInstance().addListener(this);
	}

	@Override
	public void onReturnedToForeground()
	{
		// Collapse the account summary if it is open
		if (accountSummary.getVisibility() == View.VISIBLE)
		{
			accountSummary.setVisibility(View.GONE);
			fundHistoryIcon.setRotation(0);
			balanceText.setVisibility(View.VISIBLE);
			historyButton.setEnabled(true);

			if (sendEnabled)
			{
				searchButton.setEnabled(true);
			}
		}
		else
		{
			// Base behaviour runs only when the summary is already collapsed, so the first return
			// just collapses an open summary.
			super.onReturnedToForeground();
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
	{

	}

	@Override
	public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
	{

	}

	@Override
	public void afterTextChanged(final Editable editable)
	{
		// The query is trimmed and upper-cased to match the upper-cased fields compared in
		// filterUsers.
		updateDriverList(searchText.getText().toString().trim().toUpperCase());
	}

	@Override
	public void onConnectivityChanged(final boolean isConnected)
	{
		// This acts only on loss of connection and only while the empty view is showing. It builds
		// a Message carrying a CommunicationException with code -101, so the empty view renders it
		// through the same showErrorFromMessage path a failed page load uses.
		if (!isConnected)
		{
			if (emptyView != null && emptyView.getVisibility() == View.VISIBLE)
			{
				final Message msg = new Message();
				msg.obj = new CommunicationException(-101, "");

				emptyView.showErrorFromMessage(msg);
			}
		}
	}

	@Override
	public String getFragmentTag()
	{
		return "AdminRewardsFragment";
	}

	@Override
	public String getScreenName()
	{
		return "AdminRewards";
	}

	@Override
	public void onClass(final Class type)
	{
		// isAssignableFrom also matches subclasses of SyncCommTask. After a sync, permissions are
		// re-checked without forcing a rebuild.
		if (SyncCommTask.class.isAssignableFrom(type))
		{
			refreshPermissionState(false);
		}
	}

	private void animateSearchPanel(final boolean reverse)
	{
		if (floatEvaluator == null)
		{
			floatEvaluator = new TypeEvaluator<Float>()
			{
				@Override
				public Float evaluate(final float fraction, final Float startValue, final Float endValue)
				{
					// Linear interpolation. Example: fraction 0.25 from 0 to -90 gives -22.5.
					return startValue + fraction * (endValue - startValue);
				}
			};
		}

		if (intEvaluator == null)
		{
			intEvaluator = new TypeEvaluator<Integer>()
			{
				@Override
				public Integer evaluate(final float fraction, final Integer startValue, final Integer endValue)
				{
					// The cast truncates toward zero. Example: fraction 0.5 from 0 to 45 gives 22.
					return (int) (startValue + fraction * (endValue - startValue));
				}
			};
		}

		// Both panels rotate about their horizontal centre.
		optionsContainer.setPivotX(optionsContainer.getWidth() * 0.5f);
		searchContainer.setPivotX(searchContainer.getWidth() * 0.5f);

		final AnimatorSet set = new AnimatorSet();

		// The search container is made visible in both directions and is not hidden afterwards. On
		// reverse it ends rotated 90 degrees and shifted up by its height.
		searchContainer.setVisibility(View.VISIBLE);

		// Forward: the options bar folds up about its top edge (0 to -90) while sliding down by
		// its height, and the search bar unfolds about its bottom edge (90 to 0) while sliding
		// from minus its height to 0. All four animations run together for 1000 ms.
		if (!reverse)
		{
			optionsContainer.setPivotY(0);
			searchContainer.setPivotY(searchContainer.getHeight());

			set.play(ObjectAnimator.ofObject(optionsContainer, "RotationX", floatEvaluator, 0f, -90f).setDuration(1000))
					.with(ObjectAnimator.ofObject(optionsContainer, "TranslationY", intEvaluator, 0, optionsContainer.getHeight()).setDuration(1000))
					.with(ObjectAnimator.ofObject(searchContainer, "RotationX", floatEvaluator, 90f, 0f).setDuration(1000))
					.with(ObjectAnimator.ofObject(searchContainer, "TranslationY", intEvaluator, -searchContainer.getHeight(), 0).setDuration(1000));
		}
		else
		{
			searchContainer.setPivotY(searchContainer.getHeight());
			optionsContainer.setPivotY(0);

			// Reverse plays the same four motions backwards, restoring the options bar to rotation
			// 0 and offset 0.
			set.play(ObjectAnimator.ofObject(searchContainer, "TranslationY", intEvaluator, 0, -searchContainer.getHeight()).setDuration(1000))
					.with(ObjectAnimator.ofObject(searchContainer, "RotationX", floatEvaluator, 0f, 90f).setDuration(1000))
					.with(ObjectAnimator.ofObject(optionsContainer, "TranslationY", intEvaluator, optionsContainer.getHeight(), 0).setDuration(1000))
					.with(ObjectAnimator.ofObject(optionsContainer, "RotationX", floatEvaluator, -90f, 0f).setDuration(1000));
		}

		// The listener is added after start, which only matters for the empty onAnimationStart.
		// End and cancel arrive later and clear the animating guard.
		set.start();
		set.addListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(final Animator animator)
			{

			}

			@Override
			public void onAnimationEnd(final Animator animator)
			{
				animating = false;
			}

			@Override
			public void onAnimationCancel(final Animator animator)
			{
				animating = false;
			}

			@Override
			public void onAnimationRepeat(final Animator animator)
			{

			}
		});
	}

	private void updateDriverList(final String filterText)
	{
		// Skipped when not resumed or detached. onResume rebuilds the list later.
		if (!isResumed() || getActivity() == null)
		{
			return;
		}

		synchronized (usersLock)
		{
			// With no users at all, the empty view shows the period-based "no score" message
			// instead of the filter message.
			if (users == null || users.isEmpty())
			{
				AppNavigator.getInstance().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						driverAdapter.setItems(users);
						driverList.setVisibility(View.GONE);
						sendHint.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setMessage(String.format(BaseApplication.getAppContext().getString(R.string.admin_reward_empty_score), getPeriodLabel()));
					}
				});
				return;
			}

			// For a blank query this is the users list itself, not a copy.
			final ArrayList<Score> filtered = filterUsers(filterText);

			// Checked again after filtering, before posting any work to the UI.
			if (!isResumed() || getActivity() == null)
			{
				return;
			}

			AppNavigator.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Row positions change with every filter, so choices are cleared and each
					// visible row is re-checked from selectedUsers. Example: a selected driver at
					// index 5 of the full list who appears first under the query "SM" is checked
					// at index 0.
					driverList.clearChoices();

					driverAdapter.setItems(filtered);

					if (filtered == null || filtered.isEmpty())
					{
						emptyView.setVisibility(View.VISIBLE);
						emptyView.resetEmptyState();
						emptyView.setMessage(R.string.admin_reward_no_driver_filtered);
						driverList.setVisibility(View.GONE);
						sendHint.setVisibility(View.GONE);
						sendNextButton.setVisibility(View.GONE);
					}
					else
					{
						emptyView.setVisibility(View.GONE);
						driverList.setVisibility(View.VISIBLE);
						sendHint.setVisibility(View.VISIBLE);

						for (int i = 0; i < filtered.size(); i++)
						{
							final Score score = filtered.get(i);
							driverList.setItemChecked(i, selectedUsers.contains(score));
						}

						// The send button needs both a selection and the permission.
						if (!selectedUsers.isEmpty() && sendEnabled)
						{
							sendNextButton.setVisibility(View.VISIBLE);
						}
						else
						{
							sendNextButton.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	private ArrayList<Score> filterUsers(final String searchText)
	{
		// Returns users unchanged when there is nothing to filter or the query is blank.
		if (users == null || users.isEmpty() || AppUtils.isBlankString(searchText))
		{
			return users;
		}

		final ArrayList<Score> filteredUsers = new ArrayList<>();

		// Fields are tried in order: first name, last name, full name, username, group name. The
		// else-if chain adds each driver at most once. The query is expected already upper-cased.
		for (final Score score : users)
		{
			if (!AppUtils.isBlankString(score.firstName) && score.firstName.toUpperCase().contains(searchText))
			{
				filteredUsers.add(score);
			}
			else if (!AppUtils.isBlankString(score.lastName) && score.lastName.toUpperCase().contains(searchText))
			{
				filteredUsers.add(score);
			}
			else if (new StringBuilder().append(AppUtils.isBlankString(score.firstName) ? "" : score.firstName + " ")
					.append(AppUtils.isBlankString(score.lastName) ? "" : score.lastName).toString().trim().toUpperCase().contains(searchText))
			{
				filteredUsers.add(score);
			}
			else if (!AppUtils.isBlankString(score.username) && score.username.toUpperCase().contains(searchText))
			{
				filteredUsers.add(score);
			}
			else if (!AppUtils.isBlankString(score.groupName) && score.groupName.toUpperCase().contains(searchText))
			{
				filteredUsers.add(score);
			}
		}

		return filteredUsers;
	}

	private void refreshUsers()
	{
		// Both the send-reward and score settings are required to load drivers.
		if (!AppSettings.getInstance().getBoolean("REWARDS_SEND_REWARD", false) || !AppSettings.getInstance().getBoolean("SCORE", false))
		{
			Logger.error("AdminRewards", "User doesn't has the permission to send reward.");
			return;
		}

		// A score fetch is already queued, so this only shows loading and leaves the list to that
		// task's handler.
		if (CommunicationService.getInstance().hasGetDataOfType(ScoreCommTask.class))
		{
			emptyView.setVisibility(View.VISIBLE);
			emptyView.showLoading(R.string.admin_reward_loading);
			driverList.setVisibility(View.GONE);
			sendHint.setVisibility(View.GONE);
			return;
		}

		// When a score sync is due, the paging counters are dropped so the whole list is fetched
		// again from offset 0.
		final boolean isReset = AppUtils.isSyncDue(UserManager.getUserName(null), ApiEndpoint.SCORE, Score.class, null);
		if (isReset)
		{
			AppPreferences.getInstance().remove("SCORE_USER_FETCHED");
			AppPreferences.getInstance().remove("SCORE_USER_COUNT");
		}

		final int totalUserCount = AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0);
		final int totalFetchedCount = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0);

		// The cache counts as complete when a nonzero fetched count equals the total. Then users
		// come straight from the database, ordered by COMPANY_RANK ascending.
		if (!isReset && totalFetchedCount != 0 && totalUserCount == totalFetchedCount)
		{
			users = DatabaseManager.getInstance().query(Score.class, null, "COMPANY_RANK ASC");
			emptyView.setVisibility(View.GONE);
			driverList.setVisibility(View.VISIBLE);
			sendHint.setVisibility(View.VISIBLE);
			updateDriverList(null);
		}
		else
		{
			emptyView.setVisibility(View.VISIBLE);
			driverList.setVisibility(View.GONE);
			sendHint.setVisibility(View.GONE);
			emptyView.showLoading(R.string.admin_reward_loading);

			// Only one paging chain runs at a time.
			if (!loadingUsers)
			{
				fetchNextUserPage();
			}
		}
	}

	private boolean fetchNextUserPage()
	{
		final int totalFetchedCount = AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0);
		final int totalUserCount = AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0);

		// Example: a total of 60 with 50 fetched gives min(25, 10) = 10 for the last page.
		int countToFetch = Math.min(25, totalUserCount - totalFetchedCount);

		// The first page always asks for a full batch
		if (totalFetchedCount == 0)
		{
			countToFetch = 25;
		}

		// Returns false when nothing is left, which the handler below treats as "all pages
		// fetched".
		if (countToFetch <= 0)
		{
			return false;
		}

		if (totalUserCount > 0)
		{
			// Example: 50 of 60 fetched gives round(83.33) = 83 percent in the loading message.
			final int percentCompleted = Math.round((AppPreferences.getInstance().getInt("SCORE_USER_FETCHED", 0) * 100.0f / totalUserCount));
			emptyView.setMessage(String.format(BaseApplication.getAppContext().getString(R.string.admin_reward_loading_percentage), percentCompleted));
		}

		// The task is created with the current fetched count as its offset and countToFetch as its
		// size. Its handler re-reads both counters from AppPreferences, so each step works from
		// the values left after the completed page.
		final ScoreCommTask sct = new ScoreCommTask(totalFetchedCount, countToFetch, new CommunicationHandler()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				if (msg.what == 1)
				{
					if (getActivity() == null)
					{
						loadingUsers = false;
						return;
					}

					// A zero user count after a successful page means there are no drivers, so the
					// empty state is restored and the chain stops.
					if (AppPreferences.getInstance().getInt("SCORE_USER_COUNT", 0) == 0)
					{
						loadingUsers = false;

						emptyView.restoreEmptyState(true);
					}
					else if (!fetchNextUserPage())
					{
						loadingUsers = false;

						users = DatabaseManager.getInstance().query(Score.class, null, "COMPANY_RANK ASC");
						updateDriverList(searchText.getText().toString().trim().toUpperCase());
					}
				}
				else
				{
					// On failure the chain stops. The error is shown only if the fragment is still
					// resumed and attached.
					loadingUsers = false;

					if (!isResumed() || isDetached())
					{
						return;
					}

					emptyView.showErrorFromMessage(msg);
				}
			}
		});

		// Set before enqueueing so a concurrent refreshUsers sees the chain as running.
		loadingUsers = true;

		CommunicationService.getInstance().enqueue(sct);

		return true;
	}

	private void refreshPermissionState(final boolean forceRefresh)
	{
		AppNavigator.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isResumed() || getActivity() == null)
				{
					return;
				}

				// Sending needs both the SCORE and REWARDS_SEND_REWARD settings.
				final Boolean sendReward = AppSettings.getInstance().getBoolean("SCORE", false) && AppSettings.getInstance().getBoolean("REWARDS_SEND_REWARD", false) ?
						true : false;

				// Rebuild the UI when forced or when the permission state has changed
				if (forceRefresh || !sendReward.equals(sendEnabled))
				{
					// Denied: the selection is dropped, the list is hidden and the empty view
					// shows an error. The missing send privilege takes precedence in the message,
					// even when the score privilege is also missing.
					if (!sendReward)
					{
						selectedUsers.clear();
						emptyView.showLoading(R.string.admin_reward_loading);
						emptyView.resetEmptyState();
						sendNextButton.setVisibility(View.GONE);
						searchButton.setEnabled(false);
						driverList.setVisibility(View.GONE);
						sendHint.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setErrorImage(R.drawable.nodata_ic_err);

						if (!AppSettings.getInstance().getBoolean("REWARDS_SEND_REWARD", false))
						{
							emptyView.setMessage(R.string.send_reward_privilege_missing_msg);
						}
						else
						{
							emptyView.setMessage(R.string.send_reward_score_privilege_missing_msg);
						}
					}
					else
					{
						// Search is enabled only while the summary is collapsed, matching the
						// fund-history toggle.
						if (accountSummary.getVisibility() == View.GONE)
						{
							searchButton.setEnabled(true);
						}

						refreshUsers();
					}
				}
				else if (!sendReward)
				{
					emptyView.setErrorImage(R.drawable.nodata_ic_err);
					selectedUsers.clear();
					sendNextButton.setVisibility(View.GONE);

					if (!AppSettings.getInstance().getBoolean("REWARDS_SEND_REWARD", false))
					{
						emptyView.setMessage(R.string.send_reward_privilege_missing_msg);
					}
					else
					{
						emptyView.setMessage(R.string.send_reward_score_privilege_missing_msg);
					}
				}

				// Stored last, so anything the branches above run synchronously still sees the
				// previous value.
				sendEnabled = sendReward;
			}
		});
	}

	private String getPeriodLabel()
	{
		// Falls back to the weekly period when no setting is stored. Returns null if the period is
		// not weekly, monthly or quarterly.
		final AveragingPeriod timeFrame = AveragingPeriod.valueOf(AppPreferences.getInstance().getInt("SETTINGS_AVG_SCORE_PERIOD",
				AveragingPeriod.WEEKELY.avgPeriod()));
		String period = null;

		if (timeFrame.equals(AveragingPeriod.WEEKELY))
		{
			period = getString(R.string.week);
		}
		else if (timeFrame.equals(AveragingPeriod.MONTHLY))
		{
			period = getString(R.string.month);
		}
		else if (timeFrame.equals(AveragingPeriod.QUARTERLY))
		{
			period = getString(R.string.quarter);
		}

		return period;
	}

	private CommunicationHandler createBalanceHandler()
	{
		// Created once and shared by the initial load and by retries from the error icon.
		if (balanceHandler == null)
		{
			balanceHandler = new CommunicationHandler()
			{
				@Override
				public void handleMessage(final Message message)
				{
					// Results that arrive after the fragment has left its activity are dropped.
					if (getActivity() == null)
					{
						return;
					}

					// what == 1 means success, and the amount is then read from AppPreferences.
					// Any other value shows the error state and blanks the header.
					if (message.what == 1)
					{
						balanceText.setText(AppUtils.buildLabel(currencySymbol,
								AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0), "(", ")"));

						balanceView.setValue(AppUtils.buildLabel(currencySymbol,
								AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0), null, null));
					}
					else
					{
						balanceView.showErrorState();
						balanceText.setText(null);
					}
				}
			};
		}

		return balanceHandler;
	}

	private CommunicationHandler createPendingHandler()
	{
		if (pendingHandler == null)
		{
			pendingHandler = new CommunicationHandler()
			{
				@Override
				public void handleMessage(final Message message)
				{
					if (getActivity() == null)
					{
						return;
					}

					if (message.what == 1)
					{
						pendingView.setValue(AppUtils.buildLabel(currencySymbol,
								AppPreferences.getInstance().getInt("APP_PENDING_FUNDS", 0), null, null));
					}
					else if (message.what == 0)
					{
						pendingView.showErrorState();
					}
				}
			};
		}

		return pendingHandler;
	}

	private CommunicationHandler createExpenseHandler()
	{
		if (expenseHandler == null)
		{
			expenseHandler = new CommunicationHandler()
			{
				@Override
				public void handleMessage(final Message message)
				{
					// Unlike the other two handlers, this one has no activity check, and any code
					// other than 1 shows the error state.
					if (message.what == 1)
					{
						expenseView.setValue(AppUtils.buildLabel(currencySymbol,
								AppPreferences.getInstance().getInt("APP_REWARD_WEEKLY_EXPENSE", 0), null, null));
					}
					else
					{
						expenseView.showErrorState();
					}
				}
			};
		}

		return expenseHandler;
	}

}
