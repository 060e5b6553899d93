/*
 * Shows a grid of reward brands a driver can redeem a reward with, and sends the redeem request
 * for the chosen brand. After each sync task finishes, and on every resume, onClass rebuilds the
 * brand list from the "rewardsBrands" JSON setting. It keeps only brands whose supported amounts
 * include the driver's reward amount and pushes them to the grid's adapter. Tapping a brand opens
 * a terms dialog, and confirming it enqueues a RewardRedeemCommTask whose handler reports the
 * outcome to a RedeemListener and navigates. Both paths share the redeemInProgress flag: taps are
 * ignored and rebuilds skipped while it is set.
 */
package com.evvivan.smartfleet.ui.fragments.reward.driver;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.rewards.RewardRedeemCommTask;
import com.evvivan.smartfleet.dbobjects.RewardRecord;
import com.evvivan.smartfleet.ui.widget.ResizableImageView;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.RewardMerchant;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callers must call setDriver before the fragment resumes, since onResume rebuilds the list and
 * reads the driver's reward amount; setRedeemListener is optional and the listener is null-checked
 * before each callback.
 */
public class RewardRedeemFragment extends FleetBaseFragment implements AdapterView.OnItemClickListener, ClassCallback
{
	/**
	 * Shared with brandAdapter: updateBrands hands the adapter this same list object, so the clear
	 * and addAll in onClass change what the grid shows.
	 */
	private final List<RewardMerchant> brands = new ArrayList<>();
	private BrandAdapter brandAdapter;
	private RewardRecord driver;
	/**
	 * Kept in a field so the response handler can read the error code of the task it belongs to.
	 */
	private RewardRedeemCommTask redeemTask;

	/**
	 * Set while the brand dialog is open or a list rebuild runs; while true, taps are ignored and
	 * onClass does nothing.
	 */
	private boolean redeemInProgress;

	/**
	 * Only the no-brands alert is stored here, so onClass can avoid showing it twice and dismiss
	 * it once brands become available.
	 */
	private AppDialog dialog;

	private RedeemListener redeemListener;

	@Override
	public void initViews()
	{
	}

	@Override
	public String getFragmentName()
	{
		return "RewardRedeemFragment";
	}

	@Override
	public String getModuleName()
	{
		return "Rewards";
	}

	public void setRedeemListener(RedeemListener listener)
	{
		this.redeemListener = listener;
	}

	/**
	 * Runs as a CommunicationService listener between onResume and onPause, and is also called
	 * directly to refresh; any class that is neither SyncCommTask nor a subclass of it is ignored.
	 */
	@Override
	public void onClass(Class clazz)
	{
		if (SyncCommTask.class.isAssignableFrom(clazz) && !redeemInProgress)
		{
			// Raised during the rebuild so a call arriving before the list is replaced is skipped.
			redeemInProgress = true;

			List<RewardMerchant> merchants = new ArrayList<>();

			// A missing or blank setting leaves merchants empty, which leads to the no-brands
			// alert below.
			String brandsStr = AppSettings.getInstance().getString("rewardsBrands", null);

			if (!AppUtils.isBlankString(brandsStr))
			{
				// Gson turns the JSON object's string keys into Integer ids and each value into a
				// RewardBrandDef; grid order follows HashMap iteration, not the JSON order.
				Type type = new TypeToken<HashMap<Integer, RewardBrandDef>>()
				{
				}.getType();
				Map<Integer, RewardBrandDef> brandMap = new Gson().fromJson(brandsStr, type);

				for (Map.Entry<Integer, RewardBrandDef> entry : brandMap.entrySet())
				{
					RewardMerchant brand = RewardMerchant.fromId(entry.getKey());
					RewardBrandDef def = entry.getValue();

					// Ids for which RewardMerchant.fromId returns null, null values and defs
					// without supportedAmounts are skipped. Example: an entry for a known brand id
					// with supportedAmounts [5.0, 10.0] is kept only when driver.rewardAmount
					// matches 5.0 or 10.0 under List.contains.
					if (brand != null && def != null && def.supportedAmounts != null)
					{
						// Only brands that support the driver's reward amount are offered.
						if (def.supportedAmounts.contains(driver.rewardAmount))
						{
							merchants.add(brand);
						}
					}
				}
			}

			// The contents are replaced in place, not swapped for a new list, so the adapter keeps
			// pointing at the same list object.
			brands.clear();
			brands.addAll(merchants);
			brandAdapter.updateBrands(brands);

			// Shows the alert only if none is already showing, so repeated syncs with no brands
			// don't stack alerts.
			if (brands.isEmpty() && (dialog == null || !dialog.isShowing()))
			{
				AppDialog.Builder builder = new AppDialog.Builder(getActivity());
				// Not cancelable, so the only way out is the button, which leaves this screen.
				builder.setCancelable(false);
				builder.setTitle(R.string.rewards_brand_unavailable_title);
				builder.setMessage(R.string.rewards_brand_unavailable_msg);
				builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						// Cleared before dismissing so later onClass calls see no stored alert and
						// can show a new one.
						RewardRedeemFragment.this.dialog = null;
						dialog.dismiss();
						AppNavigator.getInstance().goBack();
					}
				});
				this.dialog = builder.show();
			}
			else if (!brands.isEmpty() && dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}

			// Cleared at the end so the next sync or tap is handled.
			redeemInProgress = false;
		}
	}

	/**
	 * Must be set before the first onClass, which reads rewardAmount from it, and before a redeem,
	 * whose task is built with it.
	 */
	public void setDriver(RewardRecord driver)
	{
		this.driver = driver;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args)
	{
		View view = inflater.inflate(R.layout.fragment_rewards_redeem, container, false);
		GridView gridView = (GridView) view.findViewById(R.id.reward_redeem_grid);
		gridView.setOnItemClickListener(this);

		// Starts with no list, where getCount returns 0, then gets the shared brands list, which
		// may already hold brands from an earlier view.
		brandAdapter = new BrandAdapter(null);
		brandAdapter.updateBrands(brands);
		gridView.setAdapter(brandAdapter);

		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Dismisses the no-brands alert together with the view so it doesn't outlive the screen it
		// belongs to.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Opens a confirmation dialog with the brand's terms; the redeem request is sent only from its
	 * positive button.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		// Set by an open brand dialog or a list rebuild, so a second tap can't open another
		// dialog.
		if (redeemInProgress)
		{
			// redeem already in progress. Ignore click.
			return;
		}

		if (!NetworkUtils.isNetworkAvailable())
		{
			AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.DEFAULT_TOAST_DURATION);
			return;
		}

		// Raised before the dialog is shown; the cancel and dismiss listeners below clear it
		// again.
		redeemInProgress = true;

		final RewardMerchant brand = brandAdapter.getItem(pos);

		AppDialog.Builder builder = new AppDialog.Builder(getActivity());
		builder.setCancelable(true);
		builder.setTitle(brand.getName());

		// Built in code so the HTML text can carry clickable links inside the dialog.
		TextView tv = new TextView(getActivity());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		Typeface tf = FontLoader.getTypeface(FontFace.PROXIMANOVA.getName());
		tv.setTypeface(tf);
		tv.setTextColor(Color.parseColor("#0C0C0C"));
		int padding = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp8);
		tv.setPadding(padding, 0, padding, 0);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		// Brands accepted by RewardsFragment.isSpecialProvider show a shared charity message and a
		// Confirm button instead of their own terms and a redeem button.
		if (!RewardsFragment.isSpecialProvider(brand))
		{
			tv.setText(Html.fromHtml(BaseApplication.getAppContext().getString(brand.getTermsResId())));
		}
		else
		{
			tv.setText(Html.fromHtml(BaseApplication.getAppContext().getString(R.string.rewards_redeem_charity_msg)));
		}
		// Linkify adds spans for plain web addresses; LinkMovementMethod makes those and any HTML
		// links respond to taps.
		Linkify.addLinks(tv, Linkify.WEB_URLS);
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(tv);
		builder.setNegativeButton(R.string.cancel, null);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface imsDialog, int button)
			{
				imsDialog.dismiss();
				// If the session was lost after the dialog opened, no request is sent; the error
				// is only logged.
				if (!UserManager.hasValidSession())
				{
					FileLogger.error("RewardRedeem", "How in world you try to redeem after logout?");
					return;
				}
				// The progress indicator stays until the handler hides it as its first step,
				// whatever the outcome.
				AppNavigator.getInstance().showProgress(R.string.rewards_redeem_msg);
				redeemTask = new RewardRedeemCommTask(driver, brand.getId(), new CommunicationHandler()
				{
					@Override
					public void handleMessage(Message msg)
					{
						AppNavigator.getInstance().hideProgress();
						switch (msg.what)
						{
						// A what of 0 reports the task's error code to the listener; only while an
						// activity is attached is the list rebuilt and, with a valid session, the
						// redeem error alert shown.
						case 0:
						{
							if (redeemListener != null)
							{
								redeemListener.onRedeemed(redeemTask.getErrorCode());
							}

							redeemInProgress = false;

							if (getActivity() != null)
							{
								onClass(SyncCommTask.class);

								if (UserManager.hasValidSession())
								{
									AppNavigator.getInstance()
											.showAlert(R.string.rewards_redeem_error_title, R.string.rewards_redeem_err_msg);
								}
							}
						}
						break;

						// A what of 1 is the success path: when the fragment is still resumed it
						// just goes back; otherwise, while the session is valid, a success alert
						// is shown whose OK button goes back.
						case 1:
						{
							if (redeemListener != null)
							{
								redeemListener.onRedeemFinished();
							}

							redeemInProgress = false;

							if (getActivity() == null || !isResumed())
							{
								if (UserManager.hasValidSession())
								{
									AppNavigator.getInstance()
											.showAlert(R.string.success, R.string.rewards_redeem_success_msg, R.string.ok,
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
													AppNavigator.getInstance().goBack();
												}
											});

								}
							}
							else
							{
								AppNavigator.getInstance().goBack();
							}
						}
						break;
						default:
							break;
						}
					}
				});
				// Queued on CommunicationService; the handler above receives the outcome message.
				CommunicationService.getInstance().enqueue(redeemTask);
			}
		};
		// Back press or an outside tap cancels the dialog; the flag is cleared so another brand
		// can be tapped.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				redeemInProgress = false;
			}
		});
		// Every dismissal, including the one from the positive button, clears the flag and
		// rebuilds the list, catching up on any sync skipped while the dialog was open.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				redeemInProgress = false;
				onClass(SyncCommTask.class);
			}
		});
		if (!RewardsFragment.isSpecialProvider(brand))
		{
			builder.setPositiveButton(R.string.rewards_redeem_btn_title, listener);
		}
		else
		{
			builder.setPositiveButton(R.string.confirm, listener);
		}
		builder.show();

	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Paired with addListener in onResume, so onClass only gets sync notifications while the
		// fragment is in the foreground.
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		AppNavigator.getInstance().refreshToolbar();

		// Registered before the direct refresh so syncs that finish after resume also update the
		// list.
		CommunicationService.getInstance().addListener(this);

		// Refresh list of brands.
		onClass(SyncCommTask.class);
	}

	@Override
	protected String getScreenTitle()
	{
		return getString(R.string.rewards_brand_selection_title);
	}

	/**
	 * Implemented by the caller to learn the outcome: onRedeemFinished after a what of 1,
	 * onRedeemed with the task's error code after a what of 0.
	 */
	public interface RedeemListener
	{
		void onRedeemFinished();

		void onRedeemed(String errorCode);
	}

	/**
	 * Private classes
	 */
	private class BrandAdapter extends BaseAdapter
	{
		/**
		 * Null until updateBrands runs; getCount treats null as empty.
		 */
		private List<RewardMerchant> brands;

		BrandAdapter(List<RewardMerchant> brands)
		{
			this.brands = brands;
		}

		@Override
		public RewardMerchant getItem(int pos)
		{
			return brands.get(pos);
		}

		public void updateBrands(List<RewardMerchant> brands)
		{
			this.brands = brands;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return brands == null ? 0 : brands.size();
		}

		@Override
		public long getItemId(int pos)
		{
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			// Recycled cells are reused as image views; new cells are ResizableImageView filling
			// the column width with wrap-content height.
			ImageView iv = (ImageView) convertView;
			if (iv == null)
			{
				iv = new ResizableImageView(getActivity());
				iv.setLayoutParams(
						new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			}

			RewardMerchant brand = getItem(pos);
			// Maps each brand constant to its logo drawable; STARBUCKS_CA reuses the STARBUCKS
			// logo.
			switch (brand)
			{
			case AMAZON:
				iv.setImageResource(R.drawable.reward_logo_amazon);
				break;

			case DOMINOS:
				iv.setImageResource(R.drawable.reward_logo_dominos);
				break;

			case DARDEN:
				iv.setImageResource(R.drawable.reward_logo_darden);
				break;

			case CHILI:
				iv.setImageResource(R.drawable.reward_logo_chili);
				break;

			case MAGG:
				iv.setImageResource(R.drawable.reward_logo_magg);
				break;

			case JLI:
				iv.setImageResource(R.drawable.reward_logo_jiffy);
				break;

			case IHOP:
				iv.setImageResource(R.drawable.reward_logo_ihop);
				break;

			case TGIF:
				iv.setImageResource(R.drawable.reward_logo_tgif);
				break;

			case BURGER_KING:
				iv.setImageResource(R.drawable.reward_logo_burgerking);
				break;

			case WALMART:
				iv.setImageResource(R.drawable.reward_logo_walmart);
				break;

			case HMDP:
				iv.setImageResource(R.drawable.reward_logo_hmdp);
				break;

			case HABT:
				iv.setImageResource(R.drawable.reward_logo_habt);
				break;

			case NTPF:
				iv.setImageResource(R.drawable.reward_logo_ntpf);
				break;

			case WRLD:
				iv.setImageResource(R.drawable.reward_logo_wrld);
				break;

			case STARBUCKS:
				iv.setImageResource(R.drawable.reward_logo_starbucks);
				break;

			case DUNKINDONUT:
				iv.setImageResource(R.drawable.reward_logo_dunkin);
				break;

			case AMAZON_CA:
				iv.setImageResource(R.drawable.reward_logo_amazon_ca);
				break;

			case BASS_PRO_CA:
				iv.setImageResource(R.drawable.reward_logo_basspro_ca);
				break;

			case BEST_BUY_CA:
				iv.setImageResource(R.drawable.reward_logo_best_buy_ca);
				break;

			case STARBUCKS_CA:
				iv.setImageResource(R.drawable.reward_logo_starbucks);
				break;

			case ROOTS_CA:
				iv.setImageResource(R.drawable.reward_logo_roots_ca);
				break;

			case WALMART_CA:
				iv.setImageResource(R.drawable.reward_logo_walmart_ca);
				break;

			case TIM_HORTONS_CA:
				iv.setImageResource(R.drawable.reward_logo_tim_hortons_card_ca);
				break;

			case THE_HOME_DEPOT_CA:
				iv.setImageResource(R.drawable.reward_logo_the_home_depot_ca);
				break;

			case APPLE_STORES_ITUNES_CA:
				iv.setImageResource(R.drawable.reward_logo_apple_store_and_itunes_ca);
				break;

			case BASS_PRO:
				iv.setImageResource(R.drawable.reward_logo_basspro);
				break;

			case CABELAS:
				iv.setImageResource(R.drawable.reward_logo_cabelas);
				break;

			case DICKS:
				iv.setImageResource(R.drawable.reward_logo_dicks);
				break;

			case LOWES:
				iv.setImageResource(R.drawable.reward_logo_lowe);
				break;

			case WHOLE_FOODS:
				iv.setImageResource(R.drawable.reward_logo_wholefoods);
				break;

			default:
				break;
			}

			return iv;
		}
	}

	/**
	 * Gson target for each value of the "rewardsBrands" map; the SerializedName annotations fix
	 * the JSON keys to the field names.
	 */
	private class RewardBrandDef implements EscapeObfuscation
	{
		@SerializedName("brandName")
		String brandName;

		/**
		 * Gson reads the JSON numbers into Float objects, which onClass compares with the driver's
		 * reward amount.
		 */
		@SerializedName("supportedAmounts")
		List<Float> supportedAmounts;
	}
}
