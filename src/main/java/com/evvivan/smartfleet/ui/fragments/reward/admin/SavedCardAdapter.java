/*
 * Lists saved payment cards with a single-choice radio mark and a delete button per row. The
 * screen loads cards with setItems, which also registers a listener for when the last card is
 * gone. It reads or sets the chosen row through the selected position. Deleting goes through a
 * confirmation dialog, a progress dialog and a queued server request. Only on success is the card
 * removed locally, the selection shifted to keep pointing at the same card, and the list redrawn.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.rewards.DeleteSavedCardCommTask;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.List;

import rewards.CardInfo;

public class SavedCardAdapter extends BaseAdapter {

	private List<CardInfo> items;

	/**
	 * -1 means no card is chosen; any other value is an index into items.
	 */
	private int selectedPosition = -1;

	int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Each call replaces the listener, so only the most recently passed one is notified.
	 */
	public void setItems(List<CardInfo> items, OnEmptyListener onEmptyListener) {
		this.items = items;
		this.listener = onEmptyListener;
		notifyDataSetChanged();
	}

	void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private OnEmptyListener listener;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(AppNavigator.getInstance().getContext()).inflate(R.layout.saved_credit_card, parent, false);
		}
		RadioButton checkBox = (RadioButton) convertView.findViewById(R.id.saved_card_checkbox);
		ImageView cardIcon = (ImageView) convertView.findViewById(R.id.saved_card_icon);
		TextView cardNumber = (TextView) convertView.findViewById(R.id.saved_card_number);
		final ImageView delete = (ImageView) convertView.findViewById(R.id.saved_card_delete);
		TextView validity = (TextView) convertView.findViewById(R.id.saved_card_validity);
		// The click handlers below capture position and cardInfo, so the delete request and the
		// later removal use the values from when this row was bound.
		final CardInfo cardInfo = items.get(position);
		ProfilePicUtils.displayImage(cardIcon, AppUtils.getCardLogoUrl(cardInfo.getCardType()), -1);
		// Only the last digits are shown, behind a fixed masked prefix.
		cardNumber.setText("XXXX XXXX XXXX " + cardInfo.getLastDigits());
		validity.setText(cardInfo.getExpirationDate());
		// The checked state is set on every bind so a recycled row does not keep another row's
		// mark.
		checkBox.setChecked(selectedPosition == position);
		// Each bind replaces the previous listener, tying the button to this row's card.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppNavigator.getInstance().showConfirmationDialog(R.string.admin_reward_delete_card_alert_title, R.string.admin_reward_delete_card_alert_msg,
						R.string.delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								AppNavigator.getInstance().showProgressDialog(R.string.admin_reward_saved_card_deleting_msg);
								CommunicationService.getInstance().enqueue(
										new DeleteSavedCardCommTask(cardInfo.getCardId(), new CommunicationHandler() {
											@Override
											public void handleMessage(Message msg) {
												AppNavigator.getInstance().dismissProgressDialog();
												// 0: request failed, 1: card deleted
												switch (msg.what) {
													case 0:
														AppNavigator.getInstance().showMessage(R.string.unexpected_error_msg);
														break;
													case 1:
														// The card is removed only after the server
														// confirms; a failed request leaves the list and
														// selection unchanged.
														items.remove(position);
														// The selection stays on the same card: with card 3
														// selected and card 1 deleted, it moves to 2.
														// Deleting the selected card clears it, and a
														// selection before the deleted row stays as it is.
														if (selectedPosition == position) {
															setSelectedPosition(-1);
														} else if (selectedPosition > position) {
															setSelectedPosition(selectedPosition - 1);
														}
														notifyDataSetChanged();
														// onEmpty fires only when this deletion emptied the
														// list and a listener was registered.
														if(items.size() == 0 && null != listener){
															listener.onEmpty();
														}
														break;
												}
											}
										}));
							}
						}, R.string.cancel, null, true);
			}
		});
		return convertView;
	}

	public interface OnEmptyListener {
		void onEmpty();
	}
}
