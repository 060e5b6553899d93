/*
 * Two-step admin screen for sending rewards to drivers passed in through the arguments. In the
 * data step each driver gets an amount; in the message step one shared message is typed and the
 * batch is sent. isDataMode picks the step and drives the send button text, back handling and
 * isFullScreen. Amounts live in the adapter and are copied to savedAmounts when the view is
 * destroyed, so a rebuilt view, for example after the add-funds screen, gets them back. The stored
 * reward balance gates the move to the message step, and a successful send clears the cached fund
 * values and returns to the rewards screen.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.rewards.SendRewardsCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFamily;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class SendRewardsFragment extends FleetBaseFragment {

	private ListView driversList;
	/**
	 * Holds Score objects; the driver at index i pairs with amount i in the adapter, and the send
	 * loop depends on that order.
	 */
	private List drivers;

	/**
	 * true is the amount step, false is the message step.
	 */
	private boolean isDataMode = true;

	private TextView sendButton;
	private FundView fundView;

	private String currencySymbol;
	private SendRewardAdapter driverAdapter;
	private EditText messageInput;
	private BottomSheetDialog amountSheet;

	private View messageLayout;
	private View dataLayout;

	/**
	 * Adapter amounts kept while the view is gone; null means there is nothing to restore.
	 */
	private List savedAmounts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset for each new instance, so a fresh fragment begins at the data step with no saved
		// amounts.
		isDataMode = true;
		savedAmounts = null;

		Bundle bundle = getArguments();

		drivers = (List) bundle.getSerializable("SEND_REWARD_DATA");
		currencySymbol = bundle.getString("KEY_CURRENCY_SYMBOL");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_admin_send_rewards, container, false);

		sendButton = (TextView) view.findViewById(R.id.send_reward_btn);
		fundView = (FundView) view.findViewById(R.id.send_reward_available_funds_view);

		driversList = (ListView) view.findViewById(R.id.send_reward_drivers_listview);

		dataLayout = view.findViewById(R.id.send_reward_data_layout);
		messageLayout = view.findViewById(R.id.send_reward_msg_layout);
		messageInput = (EditText) view.findViewById(R.id.send_reward_msg);


		// isDataMode survives when only the view is recreated, so the user comes back to the step
		// they left.
		if (isDataMode) {
			showDataStep();
		}
		else {
			showMessageStep();
		}

		fundView.setLabel(R.string.admin_reward_history_balance_available);
		fundView.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		fundView.setValueColor(Color.BLACK);
		fundView.setValueFont(FontFamily.PROXIMANOVA_SEMI_BOLD);

		// Balance is read from preferences, 0 if absent; initViews repeats the same read to
		// refresh the value.
		int balanceAvailable = AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0);
		final String balanceStr = AppUtils.buildLabel(currencySymbol, balanceAvailable, null, null);

		fundView.setValue(balanceStr);

		driverAdapter = new SendRewardAdapter(currencySymbol, new SendRewardAdapter.SendRewardListener() {

			@Override
			public void onAmountClick(int position) {
				showAmountSelector(position);
			}

			@Override
			public void onEmailUpdated(String email) {

				// Linear search by trimmed user id. index starts at -1 and rises before each test,
				// so a match at the third driver breaks with index 2.
				int index = -1;
				for (Score score : (List<Score>) drivers) {
					index++;

					if (score.userId.trim().equals(email.trim())) {
						break;
					}
				}

				if (index >= 0) {
					drivers.remove(index);

					// The new user's Score is loaded with single quotes doubled inside the SQL
					// literal and placed in the old slot, keeping drivers aligned with the
					// adapter's amounts.
					Score selectedScore = (Score) DatabaseManager.getInstance().query(Score.class,
							"USER_ID='" + email.trim().replace("'", "''") + "'").get(0);

					drivers.add(index, selectedScore);
				}

			}
		});

		driversList.setAdapter(driverAdapter);

		driverAdapter.setItems(drivers);

		// Saved amounts are applied after the items, so rows and amounts line up by position.
		if (savedAmounts != null) {
			driverAdapter.setAmounts(savedAmounts);
		}

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isDataMode) {
					// Integer sum of every amount, e.g. 25 + 50 + 10 = 85, checked against the
					// balance read again at click time.
					int totalAmount = 0;

					final List<Integer> amounts = driverAdapter.getAmounts();

					for (Integer amount : amounts) {
						totalAmount += amount;
					}

					final int balanceAvailable = AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0);

					if (totalAmount > balanceAvailable) {
						AppNavigator.getInstance().showConfirmDialog(R.string.admin_reward_insufficient_fund_title, R.string.admin_reward_insufficient_fund_msg,
								R.string.admin_reward_add_funds_label, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

										dialog.cancel();

										// Amounts are saved before the add-funds screen opens, so
										// they survive if this view is torn down meanwhile.
										savedAmounts = driverAdapter.getAmounts();

										final Bundle bundle = new Bundle();
										bundle.putString("KEY_CURRENCY_SYMBOL", currencySymbol);

										AddFundFragment dlg = new AddFundFragment();

										dlg.setArguments(bundle);

										AppNavigator.getInstance().pushFragment(dlg);
									}
								}, R.string.cancel, null, false);
					}
					else {

						// Preliminary checks before showing send button.
						for (int i = 0; i < drivers.size(); i++) {

							Score score = (Score) drivers.get(i);
							// The first driver without a valid email is scrolled into view, an
							// alert is shown, and the step change is blocked.
							if (!score.isValidUserEmail()) {
								driversList.setSelection(i);

								AppNavigator.getInstance().showAlertDialog(R.string.error, R.string.admin_reward_missing_email, R.string.ok, null, false);
								return;
							}
						}


						showMessageStep();
					}
				}
				else {
					// One TransactionResponse per driver pairs the user id, the amount at the same
					// index as a string (25 becomes "25") and the shared message.
					final List txnResponseList = new ArrayList();

					int index = 0;

					final List<Integer> amounts = driverAdapter.getAmounts();

					for (Score score : (List<Score>) drivers) {

						rewards.TransactionResponse transactionResponse = new rewards.TransactionResponse();
						transactionResponse.userId = score.userId;
						transactionResponse.amount = Integer.toString(amounts.get(index));
						transactionResponse.message = messageInput.getText().toString();
						txnResponseList.add(transactionResponse);

						index++;
					}

					AppNavigator.getInstance().showProgress(R.string.admin_reward_send_progress_msg);

					CommunicationService.getInstance().enqueue(
							new SendRewardsCommTask(txnResponseList, new CommunicationHandler() {
								@Override
								public void handleMessage(Message msg) {
									// The progress dialog is hidden on every message, before the
									// result is checked.
									AppNavigator.getInstance().hideProgress();

									switch (msg.what) {

										case 1:

											AppNavigator.getInstance().showInfoDialog(R.string.admin_reward_sent_popup_title, R.string.admin_reward_sent_popup_success_msg, R.string.ok,

													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {

															dialog.dismiss();

															// fund balance will change.
															AppPreferences.getInstance().remove("APP_REWARD_BALANCE");
															AppPreferences.getInstance().remove("APP_PENDING_FUNDS");
															AppPreferences.getInstance().remove("APP_REWARD_WEEKLY_EXPENSE");

															// Goes back to AdminRewardsFragment if it is on the
															// back stack, otherwise pops only this screen.
															if (!AppNavigator.getInstance().popBackStackTo(AdminRewardsFragment.class.getName())) {
																AppNavigator.getInstance().popBackStack();
															}

														}
													});
											break;

										case 0:
											// The error dialog appears only while an activity
											// exists and is not inactive; otherwise the failure is
											// not shown.
											if (AppNavigator.getInstance().getCurrentActivity() != null
													&& AppNavigator.getInstance().getActivityState() != AppNavigator.STATE_INACTIVE) {
												// The internal code comes only from a
												// CommunicationException in msg.obj; any other
												// object leaves it null, so the dialog just closes.
												String errorCode = null;
												Exception e;

												if (msg.obj instanceof Exception) {
													e = (Exception) msg.obj;

													if (e instanceof CommunicationException) {
														errorCode = ((CommunicationException) e).internalCode;
													}
												}

												final String error = errorCode;

												AppNavigator.getInstance().showTextDialog(getString(R.string.error),
														AppUtils.getErrorFromMessage(msg), getString(R.string.ok), new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																dialog.dismiss();

																// On error code 1062 reset the fund details and go back
																// to the rewards screen.
																if (error != null && error.equals("1062")) {
																	AppPreferences.getInstance().remove("APP_REWARD_BALANCE");
																	AppPreferences.getInstance().remove("APP_PENDING_FUNDS");
																	AppPreferences.getInstance().remove("APP_REWARD_WEEKLY_EXPENSE");

																	if (!AppNavigator.getInstance().popBackStackTo(AdminRewardsFragment.class.getName())) {
																		AppNavigator.getInstance().popBackStack();
																	}
																}
															}

														});
											}
											break;
										default:
									}
								}
							}));
				}
			}
		});

		return view;
	}


	protected void showMessageStep() {
		dataLayout.setVisibility(View.GONE);
		messageLayout.setVisibility(View.VISIBLE);

		sendButton.setText(R.string.admin_reward_send_rewards_btn);

		// The flag flips after the views change, and isFullScreen reads it, so the message step
		// reports full screen.
		isDataMode = false;
	}

	protected void showDataStep() {
		dataLayout.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.GONE);

		sendButton.setText(R.string.next);

		isDataMode = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Saved amounts are dropped only when the fragment itself is destroyed, not when only its
		// view goes.
		savedAmounts = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Captured on every view teardown and restored in onCreateView; any open amount sheet is
		// dismissed along with the view.
		savedAmounts = driverAdapter.getAmounts();

		if (amountSheet != null) {
			amountSheet.dismiss();
		}
	}

	@Override
	protected String getScreenTitle() {

		return BaseApplication.getAppContext().getString(R.string.home_item_title_rewards);
	}

	@Override
	public String getScreenName() {
		return "AdminRewards";
	}

	@Override
	public String getFragmentName() {
		return SendRewardsFragment.class.getSimpleName();
	}

	@Override
	public void onReturnedToForeground() {

		// From the data step back leaves the screen; from the message step it returns to the data
		// step with amounts intact.
		if (isDataMode) {
			AppNavigator.getInstance().navigateBack();
		}
		else {
			showDataStep();
		}
	}

	@Override
	public void initViews() {
		int balanceAvailable = AppPreferences.getInstance().getInt("APP_REWARD_BALANCE", 0);

		final String balanceStr = AppUtils.buildLabel(currencySymbol, balanceAvailable, null, null);

		fundView.setValue(balanceStr);
	}

	@Override
	public boolean isFullScreen() {
		return !isDataMode;
	}

	private void showAmountSelector(final int position) {

		// Only one sheet exists at a time, so an earlier one is closed before a new one is built.
		if (amountSheet != null) {
			amountSheet.dismiss();
		}

		final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.generic_bottomsheet_option_selector, null);

		((TextView) layout.findViewById(R.id.option_selector_title)).setText(R.string.admin_reward_select_reward_amount);

		final ListView amountList = (ListView) layout.findViewById(R.id.option_selector_list);
		amountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		View doneView = layout.findViewById(R.id.option_selector_done);

		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the checked preset into the adapter at this driver's position, then
				// closes the sheet.
				driverAdapter.setAmount(position, (Integer) amountList.getAdapter().getItem(amountList.getCheckedItemPosition()));
				amountSheet.dismiss();
			}
		});


		amountList.setAdapter(new BaseAdapter() {

			// Fixed preset amounts; their order matches the switch below that pre-checks the
			// current value.
			final Integer[] amounts = {5, 10, 25, 50, 100};

			@Override
			public Integer getItem(int position) {
				return amounts[position];
			}

			@Override
			public int getCount() {
				return amounts.length;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView = (TextView) convertView;

				// Cells are inflated and given the bold font only when not recycled, but the label
				// is set on every call.
				if (textView == null) {
					textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.reward_amount_selection_cell, parent, false);

					textView.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA_BOLD.getName()));
				}

				textView.setText(AppUtils.buildLabel(currencySymbol, getItem(position), null, null));

				return textView;
			}
		});

		// Maps the driver's current amount to its row, e.g. 25 checks row 2; any other amount
		// leaves no row checked.
		switch (driverAdapter.getAmount(position)) {
			case 5:
				amountList.setItemChecked(0, true);
				break;
			case 10:
				amountList.setItemChecked(1, true);
				break;
			case 25:
				amountList.setItemChecked(2, true);
				break;
			case 50:
				amountList.setItemChecked(3, true);
				break;
			case 100:
				amountList.setItemChecked(4, true);
				break;
		}

		// Built on the navigator's current activity and cancelable with back, which leaves the
		// amount unchanged.
		amountSheet = new BottomSheetDialog(AppNavigator.getInstance().getCurrentActivity());
		amountSheet.setContentView(layout);
		amountSheet.setCancelable(true);
		amountSheet.show();
	}
}
