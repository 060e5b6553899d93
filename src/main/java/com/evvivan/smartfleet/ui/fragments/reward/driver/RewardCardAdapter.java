/*
 * Builds the card views for a stack of driver rewards. The host hands over a list with setCards,
 * and the CardStackAdapter base asks getCount and getView for each position, while getStackSize
 * takes the number of visible cards from the navigator. getView picks one of two layouts by
 * whether the record is redeemed. Pending cards offer a claim button; redeemed cards are
 * recoloured per merchant and show a link, a copyable code, a copyable PIN or a help dialog.
 * Claims and links go to the host through ActionListener, while clipboard copies and terms dialogs
 * are handled here.
 */
package com.evvivan.smartfleet.ui.fragments.reward.driver;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.ui.widget.CardStackAdapter;
import com.evvivan.smartfleet.ui.widget.CardStackLayout;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.FontFamily;
import com.evvivan.smartfleet.utility.RewardMerchant;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Card content is rebuilt from the record on every getView call; no view holder or cached state is
 * kept between calls.
 */
public class RewardCardAdapter extends CardStackAdapter
{
	/**
	 * Raw list whose items getView casts to RewardRecord. It stays null until setCards is called,
	 * and getCount reports that as zero cards.
	 */
	private ArrayList cards = null;
	/**
	 * Optional. Each click handler reads this field when the click happens, so a listener set
	 * after the cards were built still receives clicks.
	 */
	private ActionListener actionListener;

	RewardCardAdapter(Context context, CardStackLayout cardStackLayout)
	{
		super(context, cardStackLayout);
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
	 * getCount and getView.
	 */
	public void setCards(ArrayList cards)
	{
		this.cards = cards;
	}

	public void setActionListener(ActionListener actionListener)
	{
		this.actionListener = actionListener;
	}

	/**
	 * Finds the record with indexOf, so matching depends on RewardRecord's equals. Nothing happens
	 * when the list or the record is null.
	 */
	public void removeCard(RewardRecord reward)
	{
		if (cards != null && reward != null)
		{
			removeCardAt(cards.indexOf(reward));
		}
	}

	@Override
	public View getView(int position, ViewGroup parent)
	{
		// position is expected to lie in 0..getCount()-1. With a null list getCount returns zero,
		// so no position should reach this cast.
		final RewardRecord record = (RewardRecord) cards.get(position);
		LayoutInflater inflater = LayoutInflater.from(cardStackLayout.getContext());
		View cardView;

		// Redeemed and pending rewards use different layouts and view ids, so each builder finds
		// its own views.
		if (record.isRedeemed())
		{
			cardView = createRedeemedCardView(record, inflater, parent);
		}
		else
		{
			cardView = createPendingCardView(record, inflater, parent);
		}

		return cardView;
	}

	@Override
	protected int getStackSize()
	{
		// The number of cards drawn at once comes from the navigator singleton, independent of how
		// many rewards are in the list.
		return AppNavigator.getInstance().getVisibleCardCount();
	}

	@Override
	public int getCount()
	{
		return cards == null ? 0 : cards.size();
	}

	private View createPendingCardView(final RewardRecord record, LayoutInflater inflater, ViewGroup parent)
	{
		// Inflated with attachToRoot false, so the stack layout decides where the card is added;
		// parent only supplies layout params.
		View cardView = inflater.inflate(R.layout.reward_card_pending, parent, false);

		TextView amountTextView = (TextView) cardView.findViewById(R.id.rewardcardp_amount);
		TextView messageTextView = (TextView) cardView.findViewById(R.id.rewardcardp_msg);
		TextView senderTextView = (TextView) cardView.findViewById(R.id.rewardcardp_sender);
		TextView receivedTextView = (TextView) cardView.findViewById(R.id.rewardcardp_received_at);
		TextView claimButton = (TextView) cardView.findViewById(R.id.rewardcardp_action_btn);

		amountTextView.setText(formatAmount(record));
		// A blank message is kept as is. A non-blank one loses surrounding whitespace before being
		// wrapped in quotes, so "  Thanks! " is shown as "Thanks!" inside quote marks.
		String message = record.rewardMessage;
		if (!AppUtils.isBlankString(record.rewardMessage))
		{
			message = record.rewardMessage.trim();
		}

		messageTextView.setText(new StringBuilder().append("\"").append(message).append("\""));
		// Lets a long message scroll inside its text view instead of being cut off.
		messageTextView.setMovementMethod(new ScrollingMovementMethod());
		// The pending card passes -1 as the colour of the "from" label, and the redeemed card
		// passes a parsed colour; buildSenderText applies whichever value it gets.
		senderTextView.setText(buildSenderText(record.sender, -1));
		// The string resource is a format pattern, filled with the sent timestamp as formatted by
		// AppUtils.
		receivedTextView.setText(String.format(BaseApplication.getAppContext().getString(R.string.rewards_date_received_title), AppUtils.formatTimestamp(record.sentAt, false, null)));
		// Claiming is left to the host; this card only reports which record was tapped.
		claimButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (actionListener != null)
				{
					actionListener.onClaimClick(record);
				}
			}
		});

		return cardView;
	}

	private View createRedeemedCardView(final RewardRecord record, LayoutInflater inflater, ViewGroup parent)
	{
		// The cast relies on the root of the redeemed layout being a CardView.
		CardView cardView = (CardView) inflater.inflate(R.layout.reward_card_redeemed, parent, false);
		View background = cardView.findViewById(R.id.rewardcard_background);
		TextView amountTextView = (TextView) cardView.findViewById(R.id.rewardcard_amount);
		TextView messageTextView = (TextView) cardView.findViewById(R.id.rewardcard_msg);
		TextView senderTextView = (TextView) cardView.findViewById(R.id.rewardcard_sender);
		TextView receivedTextView = (TextView) cardView.findViewById(R.id.rewardcard_received_at);
		TextView codeTextView = (TextView) cardView.findViewById(R.id.rewardcard_pin);
		TextView helpTextView = (TextView) cardView.findViewById(R.id.rewardcard_redeem_help);
		TextView actionButton = (TextView) cardView.findViewById(R.id.rewardcard_action_btn);
		TextView charityMsgTextView = (TextView) cardView.findViewById(R.id.rewardcard_charity_msg);
		TextView termsTextView = (TextView) cardView.findViewById(R.id.rewardcard_tc);

		ImageView logo = (ImageView) cardView.findViewById(R.id.rewardcard_brand_img);
		ImageView charityImg = (ImageView) cardView.findViewById(R.id.rewardcard_help_img);
		TextView nameTextView = (TextView) cardView.findViewById(R.id.rewardcard_brand_name);
		GradientDrawable d;
		// Sets the light copy icon as the default. Branches that switch to dark text also swap in
		// the dark icon, so the icon matches the text.
		codeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rewards_ic_copy, 0, 0, 0);

		// The background drawable shares its state with every view inflated from the layout, so
		// it is made this card's own before a brand recolours it.
		background.getBackground().mutate();
		// fromId gives null for an id it does not know. That case goes to the else branch, which
		// logs an error and uses the same look as the switch default.
		RewardMerchant brand = RewardMerchant.fromId(record.brandId);
		if (brand != null)
		{
			// Most cases only set a fill colour on the mutated GradientDrawable and a logo, so the
			// layout's background must be a GradientDrawable. Cases with a light fill also set the
			// name, date, code, terms and help text to a dark colour and swap the copy icon. Three
			// cases instead replace the whole background with an image through
			// setCharityBackground.
			switch (brand)
			{
				case AMAZON:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#000000"));
					logo.setImageResource(R.drawable.reward_logo_amazon);
					break;
				case DOMINOS:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#ebebeb"));
					nameTextView.setTextColor(Color.parseColor("#444444"));
					receivedTextView.setTextColor(Color.parseColor("#444444"));
					codeTextView.setTextColor(Color.parseColor("#444444"));
					termsTextView.setTextColor(Color.parseColor("#444444"));
					helpTextView.setTextColor(Color.parseColor("#444444"));
					logo.setImageResource(R.drawable.reward_logo_dominos);
					codeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rewards_ic_copy_dark, 0, 0, 0);
					break;
				case DARDEN:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#553017"));
					logo.setImageResource(R.drawable.reward_logo_darden);
					break;
				case CHILI:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#b21a16"));
					logo.setImageResource(R.drawable.reward_logo_chili);
					break;
				case MAGG:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#f12c18"));
					logo.setImageResource(R.drawable.reward_logo_magg);
					break;
				case JLI:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#a5241d"));
					logo.setImageResource(R.drawable.reward_logo_jiffy);
					break;
				case IHOP:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#0075c1"));
					logo.setImageResource(R.drawable.reward_logo_ihop);
					break;
				case TGIF:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#d10a1e"));
					logo.setImageResource(R.drawable.reward_logo_tgif);
					break;
				case BURGER_KING:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#f7bd02"));
					nameTextView.setTextColor(Color.parseColor("#444444"));
					receivedTextView.setTextColor(Color.parseColor("#444444"));
					codeTextView.setTextColor(Color.parseColor("#444444"));
					termsTextView.setTextColor(Color.parseColor("#444444"));
					helpTextView.setTextColor(Color.parseColor("#444444"));
					logo.setImageResource(R.drawable.reward_logo_burgerking);
					codeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rewards_ic_copy_dark, 0, 0, 0);
					break;
				case WALMART:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#1452a3"));
					logo.setImageResource(R.drawable.reward_logo_walmart);
					break;
				case HMDP:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#f58031"));
					logo.setImageResource(R.drawable.reward_logo_hmdp);
					break;
				case HABT:
					setCharityBackground(background, R.drawable.reward_charity_bg_habt);
					logo.setImageResource(R.drawable.reward_logo_habt);
					break;
				case NTPF:
					setCharityBackground(background, R.drawable.reward_charity_bg_ntpf);
					logo.setImageResource(R.drawable.reward_logo_ntpf);
					break;
				case WRLD:
					setCharityBackground(background, R.drawable.reward_charity_bg_wrld);
					logo.setImageResource(R.drawable.reward_logo_wrld);
					break;
				case DUNKINDONUT:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#d9823b"));
					logo.setImageResource(R.drawable.reward_logo_dunkin);
					break;
				case AMAZON_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#000000"));
					logo.setImageResource(R.drawable.reward_logo_amazon_ca);
					break;
				case BASS_PRO_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#6184a0"));
					logo.setImageResource(R.drawable.reward_logo_basspro_ca);
					break;
				case BEST_BUY_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#043072"));
					logo.setImageResource(R.drawable.reward_logo_best_buy_ca);
					break;
				// Both constants fall through to one shared colour and logo.
				case STARBUCKS:
				case STARBUCKS_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#2B7F61"));
					logo.setImageResource(R.drawable.reward_logo_starbucks);
					break;
				case ROOTS_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#0f7629"));
					logo.setImageResource(R.drawable.reward_logo_roots_ca);
					break;
				case WALMART_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#1452a3"));
					logo.setImageResource(R.drawable.reward_logo_walmart_ca);
					break;
				case TIM_HORTONS_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#6a2f13"));
					logo.setImageResource(R.drawable.reward_logo_tim_hortons_card_ca);
					break;
				case THE_HOME_DEPOT_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#f58031"));
					logo.setImageResource(R.drawable.reward_logo_the_home_depot_ca);
					break;
				case APPLE_STORES_ITUNES_CA:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#3169d8"));
					logo.setImageResource(R.drawable.reward_logo_apple_store_and_itunes_ca);
					break;
				case BASS_PRO:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#2D4D5E"));
					logo.setImageResource(R.drawable.reward_logo_basspro);
					break;
				case CABELAS:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#FFCB04"));
					logo.setImageResource(R.drawable.reward_logo_cabelas);
					break;
				case DICKS:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#24826A"));
					logo.setImageResource(R.drawable.reward_logo_dicks);
					break;
				case LOWES:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#212C64"));
					logo.setImageResource(R.drawable.reward_logo_lowe);
					break;
				case WHOLE_FOODS:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#166E40"));
					logo.setImageResource(R.drawable.reward_logo_wholefoods);
					break;
				// Known merchants without a case of their own get the same fallback look as an
				// unknown id, but no log entry.
				default:
					d = (GradientDrawable) background.getBackground();
					d.setColor(Color.parseColor("#F7C31B"));
					logo.setImageResource(R.drawable.reward_logo_evvivan);
					nameTextView.setTextColor(Color.parseColor("#444444"));
					receivedTextView.setTextColor(Color.parseColor("#444444"));
					codeTextView.setTextColor(Color.parseColor("#444444"));
					termsTextView.setTextColor(Color.parseColor("#444444"));
					helpTextView.setTextColor(Color.parseColor("#444444"));
					codeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rewards_ic_copy_dark, 0, 0, 0);
					break;
			}
		}
		else
		{
			// Unknown ids are logged with the raw id so they can be traced, and the card still
			// renders with the fallback look.
			Logger.error("RewardsAdapter", "Found an unknown brand. : " + record.brandId);
			d = (GradientDrawable) background.getBackground();
			d.setColor(Color.parseColor("#F7C31B"));
			logo.setImageResource(R.drawable.reward_logo_evvivan);
			nameTextView.setTextColor(Color.parseColor("#444444"));
			receivedTextView.setTextColor(Color.parseColor("#444444"));
			codeTextView.setTextColor(Color.parseColor("#444444"));
			termsTextView.setTextColor(Color.parseColor("#444444"));
			helpTextView.setTextColor(Color.parseColor("#444444"));
			codeTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rewards_ic_copy_dark, 0, 0, 0);
		}

		// Captured by the click listeners below, which run after this method has returned.
		final RewardMerchant tmpBrand = brand;
		// The terms label comes from an HTML string resource, so it is rendered through
		// Html.fromHtml.
		termsTextView.setText(Html.fromHtml(cardView.getContext().getString(R.string.rewards_redeemed_tc)));
		termsTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A merchant with a terms resource id above zero gets a dialog titled with its
				// name. A missing brand or an id of zero or less falls back to the general terms
				// alert.
				if (tmpBrand != null && tmpBrand.getTermsResId() > 0)
				{
					AppDialog.Builder builder = new AppDialog.Builder(v.getContext());
					builder.setTitle(tmpBrand.getName());
					builder.setPositiveButton(R.string.ok, null);
					// The dialog body is a TextView styled in code to match the app font, size and
					// padding, so that it can be passed as the dialog's custom view.
					TextView t = new TextView(v.getContext());
					t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					t.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA.getName()));
					t.setTextColor(Color.parseColor("#0C0C0C"));
					int padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
					t.setPadding(padding, 0, padding, 0);
					t.setGravity(Gravity.CENTER_HORIZONTAL);
					t.setText(Html.fromHtml(BaseApplication.getAppContext().getString(tmpBrand.getTermsResId())));
					// Linkify turns plain web addresses in the terms into link spans, and
					// LinkMovementMethod makes those spans respond to taps.
					Linkify.addLinks(t, Linkify.WEB_URLS);
					t.setMovementMethod(LinkMovementMethod.getInstance());
					builder.setCustomView(t);
					builder.show();
				}
				else
				{
					AppNavigator.getInstance().showAlert("Fleetly", BaseApplication.getAppContext().getString(R.string.reward_tc_general),
						BaseApplication.getAppContext().getString(R.string.ok), null);
				}
			}
		});

		// For an unknown id the card still shows the raw brand string stored on the record.
		nameTextView.setText(brand != null ? brand.getName() : record.brand);

		// Amount, message and date are filled the same way as on the pending card; only the colour
		// of the sender label differs.
		amountTextView.setText(formatAmount(record));
		String message = record.rewardMessage;
		if (!AppUtils.isBlankString(record.rewardMessage))
		{
			message = record.rewardMessage.trim();
		}
		messageTextView.setText(new StringBuilder().append("\"").append(message).append("\""));
		messageTextView.setMovementMethod(new ScrollingMovementMethod());
		senderTextView.setText(buildSenderText(record.sender, Color.parseColor("#8f8b88")));
		receivedTextView.setText(String.format(BaseApplication.getAppContext().getString(R.string.rewards_date_received_title), AppUtils.formatTimestamp(record.sentAt, false, null)));

		// When RewardsFragment.isSpecialProvider returns true, the code, action button and terms
		// are hidden and the charity image is shown. In every other case the two charity views are
		// hidden instead.
		if (RewardsFragment.isSpecialProvider(brand))
		{
			codeTextView.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
			termsTextView.setVisibility(View.GONE);
			charityImg.setImageResource(R.drawable.reward_ic_charity);
		}
		else
		{
			charityMsgTextView.setVisibility(View.GONE);
			charityImg.setVisibility(View.GONE);
			// A redemption code that URLUtil accepts as a URL is sent to the host as a link.
			// Anything else is shown on the button and copied on tap, so a plain code such as
			// ABCD-1234 takes the copy path.
			if (URLUtil.isValidUrl(record.redemptionCode))
			{
				actionButton.setText(R.string.rewards_redeemed_link_text);
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (actionListener != null)
						{
							actionListener.onRedeemLinkClick(record.redemptionCode);
						}
					}
				});
			}
			else
			{
				actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rewards_ic_copy, 0, 0, 0);
				actionButton.setText(record.redemptionCode);
				actionButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ClipboardManager clipboard = (ClipboardManager) BaseApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
						// The clip label only describes the clip; the copied text is the raw
						// redemption code.
						ClipData data = ClipData.newPlainText("CouponCode", record.redemptionCode);
						clipboard.setPrimaryClip(data);
						Toast.makeText(BaseApplication.getAppContext(), R.string.rewards_redeemed_code_copied, Toast.LENGTH_SHORT).show();
					}
				});
			}
			// The PIN row and the help link are never shown together. With a challenge key the PIN
			// shows and help is hidden. Without one, help shows only if the merchant has a help
			// resource id above zero; otherwise both are hidden.
			if (AppUtils.isBlankString(record.challengeKey))
			{
				if (tmpBrand == null || tmpBrand.getRedeemHelpId() <= 0)
				{
					codeTextView.setVisibility(View.GONE);
					helpTextView.setVisibility(View.GONE);
				}
				else
				{
					codeTextView.setVisibility(View.GONE);
					helpTextView.setVisibility(View.VISIBLE);
					helpTextView.setText(Html.fromHtml(cardView.getContext().getString(R.string.rewards_redeemed_help)));
					helpTextView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							AppDialog.Builder builder = new AppDialog.Builder(v.getContext());
							builder.setTitleRes(R.string.rewards_redeemed_help_dialog_title);
							builder.setPositiveButton(R.string.ok, null);
							TextView t = new TextView(v.getContext());
							t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
							t.setTypeface(FontLoader.getTypeface(FontFamily.PROXIMANOVA.getName()));
							t.setTextColor(Color.parseColor("#0C0C0C"));
							int padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
							t.setPadding(padding, 0, padding, 0);
							t.setGravity(Gravity.CENTER_HORIZONTAL);
							// tmpBrand is non-null here, because this listener is only attached in
							// the branch that checked it.
							t.setText(Html.fromHtml(BaseApplication.getAppContext().getString(tmpBrand.getRedeemHelpId())));
							t.setMovementMethod(LinkMovementMethod.getInstance());
							builder.setCustomView(t);
							builder.show();
						}
					});
				}
			}
			else
			{
				codeTextView.setVisibility(View.VISIBLE);
				helpTextView.setVisibility(View.GONE);
				// The displayed text carries a prefix and an underline, but the tap copies only
				// the bare key.
				codeTextView.setText(buildPinText(record.challengeKey));
				codeTextView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ClipboardManager clipboard = (ClipboardManager) BaseApplication.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData data = ClipData.newPlainText("SecretPin", record.challengeKey);
						clipboard.setPrimaryClip(data);
						Toast.makeText(BaseApplication.getAppContext(), R.string.rewards_redeemed_pin_copied, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		return cardView;
	}

	private String formatAmount(RewardRecord record)
	{
		// Puts the currency symbol from settings in front, with "$" as the default, and formats to
		// exactly two decimals. For example, 5 becomes "$5.00", and 0.5 keeps its leading zero
		// from the "#0" part as "$0.50".
		return AppSettings.getInstance().getString("currency", "$") + (new DecimalFormat("#0.00").format(record.rewardAmount));
	}

	private static SpannableString buildPinText(String codeValue)
	{
		UnderlineSpan mUnderlineSpan = new UnderlineSpan();
		// The underline covers the whole string, prefix included, so key 4821 is shown as an
		// underlined "PIN: 4821".
		SpannableString pin = new SpannableString(new StringBuilder().append("PIN: ").append(codeValue));
		pin.setSpan(mUnderlineSpan, 0, pin.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return pin;
	}

	private static SpannableStringBuilder buildSenderText(String sender, int color)
	{
		// Only the word "from" is shrunk to 62.5% size and coloured. The two spaces and the sender
		// name after it keep the text view's own style.
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(.625f);
		SpannableString fromText = new SpannableString("from");
		ForegroundColorSpan coloSpan = new ForegroundColorSpan(color);
		fromText.setSpan(sizeSpan, 0, fromText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		fromText.setSpan(coloSpan, 0, fromText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(fromText);
		ssb.append("  ");
		ssb.append(sender);

		return ssb;
	}

	// Replaces the background with a drawable while keeping the view's current padding
	public static void setCharityBackground(View v, int imgResId)
	{
		// Padding is read before the call because setting a background resource can replace the
		// view's padding with the drawable's own.
		int b = v.getPaddingBottom();
		int t = v.getPaddingTop();
		int r = v.getPaddingRight();
		int l = v.getPaddingLeft();
		v.setBackgroundResource(imgResId);
		v.setPadding(l, t, r, b);
	}

	/**
	 * Callbacks for actions the adapter does not handle itself. Each one fires only while a
	 * listener is set.
	 */
	public interface ActionListener
	{
		/**
		 * Called with the record whose claim button was tapped on a pending card.
		 */
		void onClaimClick(RewardRecord reward);

		/**
		 * Called with the redemption code when URLUtil treated it as a valid URL.
		 */
		void onRedeemLinkClick(String link);
	}
}
