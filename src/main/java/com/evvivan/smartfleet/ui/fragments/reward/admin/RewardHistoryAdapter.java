/*
 * Renders each reward administration history record as a list row, turning its numeric transaction
 * type into a label, an icon, a status badge and card or brand details. The owning screen builds
 * the adapter with an amount unit, then hands it records through setItems, which swaps the list
 * and redraws. The list calls getView for each visible row. Rows are recycled, so getView first
 * makes every optional view visible again and then hides what the record's type does not use.
 * Types 1 to 3 show a funding card and a status badge, while types 4 and 5 show a driver name with
 * an optional brand.
 */
package com.evvivan.smartfleet.ui.fragments.reward.admin;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.RewardAdminHistory;
import com.evvivan.smartfleet.ui.utils.ProfilePicUtils;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.RewardMerchant;

import java.util.List;

public class RewardHistoryAdapter extends BaseAdapter {
	/**
	 * Null until setItems is first called; in that state getCount reports zero and getItem returns
	 * null.
	 */
	private List<RewardAdminHistory> items;
	/**
	 * Text placed before each amount with a space between, e.g. unit "$" and amount 25 give "$
	 * 25".
	 */
	private final String amountUnit;

	RewardHistoryAdapter(String amountUnit) {
		this.amountUnit = amountUnit;
	}

	@Override
	public int getCount() {
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public RewardAdminHistory getItem(int position) {
		if (items == null) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply row positions, so the id at a position stays the same even when setItems
		// swaps in different records.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void setItems(List<RewardAdminHistory> items) {
		// The reference is stored, not copied, so the caller's later changes to that list show up
		// the next time rows are drawn.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only a fresh one is inflated, using the parent for
		// layout parameters without attaching to it.
		if (convertView == null) {
			convertView = LayoutInflater.from(AppNavigator.getInstance().getContext())
					.inflate(R.layout.layout_admin_reward_history_cell, parent, false);
		}
		ImageView transactionImage = (ImageView) convertView.findViewById(R.id.reward_history_transaction_image);
		TextView transactionName = (TextView) convertView.findViewById(R.id.reward_history_transaction_name);
		TextView transactionDate = (TextView) convertView.findViewById(R.id.reward_history_transaction_date);
		TextView amount = (TextView) convertView.findViewById(R.id.reward_history_amount);
		TextView fundStatus = (TextView) convertView.findViewById(R.id.reward_history_fund_status);
		// mutate() gives this row its own drawable state, so the status color set below does not
		// leak into other rows that share the same background; the cast requires that background
		// to be a GradientDrawable.
		GradientDrawable background = (GradientDrawable) fundStatus.getBackground().mutate();
		TextView userName = (TextView) convertView.findViewById(R.id.reward_history_user_name);
		View brandCardContainer = convertView.findViewById(R.id.reward_history_brand_card_container);
		ImageView brandCardImage = (ImageView) convertView.findViewById(R.id.reward_history_brand_card_image);
		TextView brandCardName = (TextView) convertView.findViewById(R.id.reward_history_brand_card_name);
		TextView startDate = (TextView) convertView.findViewById(R.id.reward_history_start_date);
		RewardAdminHistory item = getItem(position);
		// The updated time is the row's main date; the created time is used only for the secondary
		// start-date line below.
		transactionDate.setText(AppUtils.formatTimestamp(item.getUpdatedAt(), true, ", "));
		amount.setText(amountUnit + " " + item.getAmount());
		// Every optional view is made visible again because a recycled row may still have some
		// hidden from a previous record of another type.
		fundStatus.setVisibility(View.VISIBLE);
		brandCardContainer.setVisibility(View.VISIBLE);
		startDate.setVisibility(View.VISIBLE);
		userName.setVisibility(View.VISIBLE);
		switch (item.getTransactionType()) {
			// Fund additions: 1 pending, 2 failed, 3 completed
			case 1:
			case 2:
			case 3:
				transactionName.setText(R.string.admin_reward_add_funds_label);
				userName.setVisibility(View.GONE);
				// Funding rows reuse the brand area to show the paying card's logo, looked up by
				// card type, and its card number.
				ProfilePicUtils.displayImage(brandCardImage, AppUtils.getCardLogoUrl(item.getCardType()), -1);
				brandCardName.setText(item.getCardNumber());
				transactionImage.setImageResource(R.drawable.history_fund_add);
				// Pending records, and records without a positive creation time, hide the start
				// date; e.g. type 3 with a created time of 0 still hides it.
				if (item.getCreatedAt() <= 0 || item.getTransactionType() == 1) {
					startDate.setVisibility(View.GONE);
				} else {
					startDate.setVisibility(View.VISIBLE);
					startDate.setText(String.format(
							BaseApplication.getAppContext().getString(R.string.admin_reward_history_add_fund_date),
							AppUtils.formatTimestamp(item.getCreatedAt(), true, ", ")));
				}
				// Each funding status gets its own badge text and background color, applied to
				// this row's mutated background.
				if (item.getTransactionType() == 3) {
					fundStatus.setText(R.string.admin_reward_history_fund_status_success);
					background.setColor(Color.parseColor("#6FBE51"));
				} else if (item.getTransactionType() == 2) {
					fundStatus.setText(R.string.admin_reward_history_fund_status_fail);
					background.setColor(Color.parseColor("#DF2A37"));
				} else if (item.getTransactionType() == 1) {
					fundStatus.setText(R.string.admin_reward_history_fund_status_pending);
					background.setColor(Color.parseColor("#EB9324"));
				}
				break;
			// Rewards: 4 sent, 5 redeemed
			case 4:
			case 5:
				// Reward rows never show the funding badge; the driver's name is shown instead.
				fundStatus.setVisibility(View.GONE);
				userName.setText(item.getDriverName());
				if (item.getTransactionType() == 5) {
					transactionName.setText(R.string.admin_reward_history_reward_redeem);
					// Redeemed rows keep the start date visible from the reset above and fill it
					// with the creation time.
					startDate.setText(String.format(
							BaseApplication.getAppContext().getString(R.string.admin_reward_history_reward_sent_date),
							AppUtils.formatTimestamp(item.getCreatedAt(), true, ", ")));
					transactionImage.setImageResource(R.drawable.history_reward_redeem);
					// The brand sets both the label and the logo; a null brand is handled
					// separately below.
					RewardMerchant brand = item.getBrand();
					if (brand != null) {
						brandCardName.setText(brand.getName());
						switch (brand) {
							case AMAZON:
								brandCardImage.setImageResource(R.drawable.reward_logo_amazon);
								break;
							case DUNKINDONUT:
								brandCardImage.setImageResource(R.drawable.reward_logo_dunkin);
								break;
							case STARBUCKS:
								brandCardImage.setImageResource(R.drawable.reward_logo_starbucks);
								break;
							case WRLD:
								brandCardImage.setImageResource(R.drawable.reward_logo_wrld);
								break;
							case NTPF:
								brandCardImage.setImageResource(R.drawable.reward_logo_ntpf);
								break;
							case HABT:
								brandCardImage.setImageResource(R.drawable.reward_logo_habt);
								break;
							case HMDP:
								brandCardImage.setImageResource(R.drawable.reward_logo_hmdp);
								break;
							case WALMART:
								brandCardImage.setImageResource(R.drawable.reward_logo_walmart);
								break;
							case BURGER_KING:
								brandCardImage.setImageResource(R.drawable.reward_logo_burgerking);
								break;
							case TGIF:
								brandCardImage.setImageResource(R.drawable.reward_logo_tgif);
								break;
							case IHOP:
								brandCardImage.setImageResource(R.drawable.reward_logo_ihop);
								break;
							case JLI:
								brandCardImage.setImageResource(R.drawable.reward_logo_jiffy);
								break;
							case MAGG:
								brandCardImage.setImageResource(R.drawable.reward_logo_magg);
								break;
							case CHILI:
								brandCardImage.setImageResource(R.drawable.reward_logo_chili);
								break;
							case DARDEN:
								brandCardImage.setImageResource(R.drawable.reward_logo_darden);
								break;
							case DOMINOS:
								brandCardImage.setImageResource(R.drawable.reward_logo_dominos);
								break;
							case DICKS:
								brandCardImage.setImageResource(R.drawable.reward_logo_dicks);
								break;
							case CABELAS:
								brandCardImage.setImageResource(R.drawable.reward_logo_cabelas);
								break;
							case BASS_PRO:
								brandCardImage.setImageResource(R.drawable.reward_logo_basspro);
								break;
							case LOWES:
								brandCardImage.setImageResource(R.drawable.reward_logo_lowe);
								break;
							case WHOLE_FOODS:
								brandCardImage.setImageResource(R.drawable.reward_logo_wholefoods);
								break;
							case STARBUCKS_CA:
								// STARBUCKS_CA shares the same logo drawable as STARBUCKS.
								brandCardImage.setImageResource(R.drawable.reward_logo_starbucks);
								break;
							case WALMART_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_walmart_ca);
								break;
							case TIM_HORTONS_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_tim_hortons_card_ca);
								break;
							case THE_HOME_DEPOT_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_the_home_depot_ca);
								break;
							case BEST_BUY_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_best_buy_ca);
								break;
							case BASS_PRO_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_basspro_ca);
								break;
							case ROOTS_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_roots_ca);
								break;
							case APPLE_STORES_ITUNES_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_apple_store_and_itunes_ca);
								break;
							case AMAZON_CA:
								brandCardImage.setImageResource(R.drawable.reward_logo_amazon_ca);
								break;
							default:
								// Any brand value not listed above falls back to the generic logo.
								brandCardImage.setImageResource(R.drawable.reward_logo_evvivan);
								break;
						}
					} else {
						// The text is cleared because a recycled row would otherwise still show
						// the previous record's brand name.
						brandCardName.setText(null);
						brandCardImage.setImageResource(R.drawable.reward_logo_evvivan);
					}
				} else {
					transactionName.setText(R.string.admin_reward_history_reward_sent);
					transactionImage.setImageResource(R.drawable.history_reward_sent);
					// Sent rows hide both the brand area and the start date, leaving the label,
					// driver, date and amount.
					brandCardContainer.setVisibility(View.GONE);
					startDate.setVisibility(View.GONE);
				}
		}
		return convertView;
	}
}
