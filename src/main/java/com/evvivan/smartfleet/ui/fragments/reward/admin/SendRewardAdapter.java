/*
 * Shows drivers' scores in a list where an administrator picks a reward amount per driver and can
 * set or change a driver's email. setItems loads the drivers and starts a parallel amounts list
 * with one entry of 5 per driver. setAmount and setAmounts change that list, and getAmount and
 * getAmounts read it back by row position. Amount taps and saved emails are reported to a
 * SendRewardListener. The email dialog validates input, sends the change to the server, writes it
 * to the local Score table and records it in emailedIds, which drives row highlighting.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.rewards.UpdateEmailCommTask;
import com.evvivan.smartfleet.dbobjects.Score;
import com.evvivan.smartfleet.utility.AppUtils;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SendRewardAdapter extends BaseAdapter {
	private final String unit;
	private List<Score> items;
	private final SendRewardListener listener;
	/**
	 * Indexed like items: each row reads amounts at its own position, so both lists must be the
	 * same length.
	 */
	private List<Integer> amounts;
	/**
	 * Trimmed emails saved through the dialog; setItems clears it so highlighting does not carry
	 * over to a new driver list.
	 */
	private final Set<String> emailedIds = new HashSet<>();

	SendRewardAdapter(String unit, SendRewardListener listener) {
		this.unit = unit;
		this.listener = listener;
	}

	Integer getAmount(int position) {
		return amounts.get(position);
	}

	/**
	 * Returns the live list rather than a copy, so callers see and can change the same amounts the
	 * rows display.
	 */
	List<Integer> getAmounts() {
		return amounts;
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Score getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	void setAmount(int position, int amount) {
		// The position must be inside the list; the redraw shows the new amount in its row.
		amounts.set(position, amount);
		notifyDataSetChanged();
	}

	void setAmounts(List<Integer> amounts) {
		this.amounts = amounts;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.send_reward_item, parent, false);
		}
		TextView driverName = (TextView) convertView.findViewById(R.id.send_reward_driver_name);
		TextView driverScore = (TextView) convertView.findViewById(R.id.send_reward_driver_score);
		TextView driverEmail = (TextView) convertView.findViewById(R.id.send_reward_driver_email);
		TextView unitTextView = (TextView) convertView.findViewById(R.id.send_reward_amount_unit);
		TextView amount = (TextView) convertView.findViewById(R.id.send_reward_amount_text);
		final Score item = getItem(position);
		// Missing name parts become empty strings, e.g. firstName "Ann" with no last name gives
		// "Ann ".
		driverName.setText((item.firstName == null ? "" : item.firstName + " ") + (item.lastName == null ? "" : item.lastName));
		// The score is rounded to a whole number, e.g. 87.6 shows "88", and a missing score shows
		// "--".
		driverScore.setText(item.fleetScore == null ? "--" : Long.toString(Math.round(item.fleetScore)));
		if (item.fleetScore != null) {
			driverScore.setTextColor(AppUtils.getScoreColor((int) Math.round(item.fleetScore)));
		}
		// There are three email states. An invalid address shows a red prompt and opens the dialog
		// on tap. An address saved through the dialog is accented and still editable. Any other
		// valid address is plain and cannot be tapped.
		if (!item.isValidUserEmail()) {
			driverEmail.setText(R.string.admin_reward_send_enter_email_address);
			driverEmail.setTextColor(Color.RED);
			setEmailClickListener(driverEmail, item);
		} else {
			// The check uses the row's own username, so the accent appears only when that username
			// equals an email saved through the dialog.
			if (emailedIds.contains(item.username)) {
				driverEmail.setText(item.username);
				driverEmail.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
				setEmailClickListener(driverEmail, item);
			} else {
				driverEmail.setText(item.username);
				driverEmail.setTextColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_color_light));
				// The listener is cleared because a recycled view may still carry a previous row's
				// email dialog handler.
				driverEmail.setOnClickListener(null);
			}
		}
		unitTextView.setText(unit);
		// The tap only passes on the row's position; choosing and storing an amount is left to the
		// listener.
		amount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAmountClick(position);
				}
			}
		});
		// amounts must have an entry for every row in items, or this lookup throws.
		amount.setText(String.valueOf(amounts.get(position)));
		return convertView;
	}

	private void setEmailClickListener(final TextView emailView, final Score score) {
		emailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppDialog.Builder builder = new AppDialog.Builder(emailView.getContext());
				View view = LayoutInflater.from(emailView.getContext()).inflate(R.layout.dialog_update_email_view, null);
				final EditText updatedEmailView = (EditText) view.findViewById(R.id.updated_email_id);
				// The field is filled in only with a valid existing address; otherwise it starts
				// empty.
				if (!TextUtils.isEmpty(score.username) && score.isValidUserEmail()) {
					updatedEmailView.setText(score.username);
				} else {
					updatedEmailView.setText("");
				}
				builder.setTitle(R.string.admin_reward_send_set_email_popup_title);
				builder.setView(view);
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String email = updatedEmailView.getText().toString();
						// Empty or badly formed input sets an error on the field and returns
						// before the dismiss at the end of this handler.
						if (TextUtils.isEmpty(email)) {
							updatedEmailView.setError(emailView.getContext().getString(R.string.admin_reward_add_card_empty_email));
							updatedEmailView.requestFocus();
							return;
						}
						if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							updatedEmailView.setError(emailView.getContext().getString(R.string.admin_reward_add_card_invalid_email));
							updatedEmailView.requestFocus();
							return;
						}
						// A request is sent only when there is no current address or the new one
						// differs from it after trimming; an unchanged address just dismisses the
						// dialog.
						if (score.username == null || !email.trim().equals(score.username.trim())) {
							CommunicationService.getInstance().enqueue(
									new UpdateEmailCommTask(score.userId, email, new CommunicationHandler() {
										@Override
										public void handleMessage(Message msg) {
											AppNavigator.getInstance().dismissProgressDialog();
											// 0: request failed, 1: email updated
											switch (msg.what) {
												case 0:
													AppNavigator.getInstance().showAlertDialog(AppNavigator.getInstance().getContext().getString(R.string.error),
															AppUtils.getErrorFromMessage(msg));
													break;
												case 1:
													emailView.setText(email);
													emailView.setTextColor(
															ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent));
													// The trimmed address is written both to the local
													// Score row for this user id and to emailedIds, so a
													// username loaded from that row matches the
													// highlight check.
													ContentValues values = new ContentValues();
													values.put("USER_NAME", email.trim());
													DatabaseManager.getInstance().update(Score.class, values, "USER_ID=?", new String[]{score.userId});
													emailedIds.add(email.trim());
													if (listener != null) {
														listener.onEmailUpdated(score.userId);
													}
													notifyDataSetChanged();
													break;
											}
										}
									}));
							// The progress dialog is shown after the request is queued; the
							// handler above dismisses it on either result.
							AppNavigator.getInstance().showProgressDialog(R.string.admin_reward_update_email_progress);
						}
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
	}

	public void setItems(List<Score> items) {
		this.items = items;
		// items must not be null here; each driver starts at an amount of 5, e.g. three drivers
		// give [5, 5, 5].
		this.amounts = new ArrayList<>(Collections.nCopies(items.size(), 5));
		emailedIds.clear();
		notifyDataSetChanged();
	}

	/**
	 * Callbacks into the owning screen: onAmountClick receives the tapped row's position, and
	 * onEmailUpdated receives the id of the driver whose email was saved.
	 */
	public interface SendRewardListener {

		void onAmountClick(int position);

		void onEmailUpdated(String userId);
	}
}
