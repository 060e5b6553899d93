/*
 * Shows one asset in three swipeable tabs and lets the user edit, save or delete it, depending on
 * the ASSETS_UPDATE and ASSETS_DELETE settings. The fragment keeps the asset it received as the
 * baseline. An EditAssetViewModel holds the user's edits, and the child tabs validate and feed
 * values into that edit map. When saving, collectChanges merges the name field with the edit map,
 * validates everything and diffs it against the baseline, so only changed keys reach
 * AssetUpdateCommTask. Results come back through CommunicationHandler callbacks on the main
 * thread. Each callback checks that the fragment is still attached before touching the UI.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.AssetRefreshCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.AssetUpdateCommTask;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.dbobjects.Asset;
import com.evvivan.smartfleet.ui.fragments.admin.AdminHomeFragment;
import com.evvivan.smartfleet.ui.fragments.admin.AdminViewUtils;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EntityType;

import database.DatabaseManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Screen controller for a single asset. It also receives ClassCallback notifications from
 * CommunicationService, but only between onResume and onPause, because that is when it is
 * registered.
 */
public class EditAssetFragment extends FleetBaseFragment implements View.OnClickListener, ClassCallback
{
	private SlidingTabLayout2	tabLayout;

	/**
	 * Holds the most recently shown validation or success dialog so that onDestroyView can dismiss
	 * it and not leave it attached to a destroyed view.
	 */
	private AppDialog			errorDialog;

	/**
	 * Set true in onCreate and cleared at the end of onCreateView. Only the first view creation
	 * after onCreate hides the progress indicator and resets the pager to the first tab; a view
	 * rebuilt from the back stack keeps its tab.
	 */
	private boolean				initialLoad	= false;

	/**
	 * Asset read from the "ASSET" argument. Every field in collectChanges is compared against it,
	 * so it must not be modified while editing.
	 */
	private Asset				asset;

	private ViewPager2			viewPager;

	private EditText			nameEdit;

	private View				editButton;
	private View				deleteButton;
	private View				saveButton;
	private View				cancelButton;
	private TextView			viewNameLabel;

	private EditAssetViewModel	viewModel;
	private View				rootView;

	/**
	 * Public static form of isNotBlank. It returns true when the string has at least one non-blank
	 * character.
	 */
	public static boolean hasText(String s)
	{
		return isNotBlank(s);
	}

	/**
	 * The three tab getters depend on the child fragments being listed in the order info, device,
	 * usage, at indices 0, 1 and 2. The pager's offscreen limit keeps all three alive.
	 */
	private EditAssetDeviceFragment getDeviceFragment()
	{
		return (EditAssetDeviceFragment) getChildFragmentManager().getFragments().get(1);
	}

	private EditAssetInfoFragment getInfoFragment()
	{
		return (EditAssetInfoFragment) getChildFragmentManager().getFragments().get(0);
	}

	private EditAssetUsageFragment getUsageFragment()
	{
		return (EditAssetUsageFragment) getChildFragmentManager().getFragments().get(2);
	}

	private static boolean isNotBlank(final String str)
	{
		return !AppUtils.isBlankString(str);
	}

	/**
	 * Runs the full validation. A null result means errors were already shown and the save stops
	 * there. An empty map produces a "no change" notice. Otherwise the update is sent only if a
	 * network is available.
	 */
	private void saveChanges()
	{
		HashMap<String, Object> changes = collectChanges(true);
		if (changes == null)
		{
			return;
		}

		if (changes.isEmpty())
		{
			AppNavigator.getInstance().showAlert(R.string.info, R.string.edit_asset_update_no_change, R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
		}
		else if (!NetworkUtils.isNetworkAvailable())
		{
			AppNavigator.getInstance().showMessage(R.string.no_network_msg, AppNavigator.DEFAULT_MESSAGE_DURATION);
		}
		else
		{
			sendUpdate(changes);
		}
	}

	/**
	 * Builds the map of fields that differ from the stored asset. The name comes from nameEdit and
	 * the other fields from the view model's edit map, which the tabs fill while they validate.
	 * When checkForSave is true and any error is found, it switches to the failing tab, shows all
	 * errors and returns null. When checkForSave is false it only diffs and never returns null.
	 */
	private HashMap<String, Object> collectChanges(boolean checkForSave)
	{
		HashMap<String, Object> userEdits = viewModel.getUserEdits();
		// The name is trimmed before validation and comparison, so leading and trailing spaces
		// never count as a change.
		userEdits.put("name", nameEdit.getText().toString().trim());

		ArrayList<String> errors = new ArrayList<>();
		// Records the first tab, in order 0, 1, 2, that reported errors. Name errors do not set
		// it, so they fall back to tab 0.
		Integer erroredFragmentIdx = null;

		EditAssetInfoFragment infoFragment = getInfoFragment();

		if (infoFragment != null)
		{
			ArrayList<String> infoFragmentErrors = infoFragment.validateInputs();
			if (infoFragmentErrors != null && !infoFragmentErrors.isEmpty())
			{
				errors.addAll(infoFragmentErrors);
				erroredFragmentIdx = 0;
			}
		}

		EditAssetDeviceFragment editVehDeviceFragment = getDeviceFragment();
		if (infoFragment != null)
		{
			ArrayList<String> editVehDeviceFragmentErrors = editVehDeviceFragment.getValidationErrors();
			if (editVehDeviceFragmentErrors != null && !editVehDeviceFragmentErrors.isEmpty())
			{
				errors.addAll(editVehDeviceFragmentErrors);
				erroredFragmentIdx = (erroredFragmentIdx == null) ? 1 : erroredFragmentIdx;
			}
		}

		EditAssetUsageFragment usageFragment = getUsageFragment();
		if (usageFragment != null)
		{
			ArrayList<String> usageFragmentErrors = usageFragment.collectInput();
			if (usageFragmentErrors != null && !usageFragmentErrors.isEmpty())
			{
				errors.addAll(usageFragmentErrors);
				erroredFragmentIdx = (erroredFragmentIdx == null) ? 2 : erroredFragmentIdx;
			}
		}

		// Name rules apply in order, and only the first failing one is reported. Blank fails.
		// Longer than 20 characters fails only if the name differs from the stored one ignoring
		// case, so an existing long name can be kept. The pattern accepts single spaces between
		// non-space runs only: "Truck 7" passes, while "Truck  7" (two spaces) or a tab between
		// words fails. That message is inserted first in the list.
		if (checkForSave)
		{
			// validations
			if (AppUtils.isBlankString((String) userEdits.get("name")))
			{
				errors.add(BaseApplication.getInstance().getString(R.string.edit_asset_mandatory_error_id));
			}
			else if (((String) userEdits.get("name")).length() > 20 && !StringUtils.equalsIgnoreCase(asset.getName(), (String) userEdits.get("name")))
			{
				errors.add(BaseApplication.getInstance().getString(R.string.self_install_asset_length_err_msg));
			}
			else if (!Pattern.compile("^\\S+( \\S+)*$").matcher((String) userEdits.get("name")).matches())
			{
				errors.add(0, BaseApplication.getInstance().getString(R.string.edit_asset_mandatory_error_id_space));
			}

			if (!errors.isEmpty())
			{
				viewPager.setCurrentItem((erroredFragmentIdx != null) ? erroredFragmentIdx : 0);
				errorDialog = AdminViewUtils.showErrorDialog(AppNavigator.getInstance().getCurrentActivity(), errors);
				return null;
			}
		}

		HashMap<String, Object> updated = new HashMap<>();

		// Names are compared ignoring case, so changing only the case of the name is not sent as a
		// change.
		if (!StringUtils.equalsIgnoreCase(asset.getName(), (String) userEdits.get("name")))
		{
			updated.put("name", userEdits.get("name"));
		}
		if (!AppUtils.areEqual(asset.getAssetNo(), (String) userEdits.get("assetno")))
		{
			updated.put("assetno", userEdits.get("assetno"));
		}
		if (!AppUtils.areEqual(asset.getIdentification(), (String) userEdits.get("identification")))
		{
			updated.put("identification", userEdits.get("identification"));
		}
		if (!AppUtils.areEqual(asset.getMake(), (String) userEdits.get("make")))
		{
			updated.put("make", userEdits.get("make"));
		}
		if (!AppUtils.areEqual(asset.getModel(), (String) userEdits.get("model")))
		{
			updated.put("model", userEdits.get("model"));
		}
		if (!AppUtils.areEqual(asset.getYear(), (String) userEdits.get("year")))
		{
			updated.put("year", userEdits.get("year"));
		}
		// Compared ignoring case, and sent only if at least one side is non-blank. For example, a
		// stored null against an edited "" is skipped, because both are blank.
		if (!StringUtils.equalsIgnoreCase(asset.getLicensePlateNo(), (String) userEdits.get("licensePlateNo")) && (isNotBlank(asset.getLicensePlateNo()) || isNotBlank((String) userEdits.get("licensePlateNo"))))
		{
			updated.put("licensePlateNo", userEdits.get("licensePlateNo"));
		}
		if (!AppUtils.areEqual(asset.getBgColor(), (String) userEdits.get("bgColor")))
		{
			updated.put("bgColor", userEdits.get("bgColor"));
		}
		if (!AppUtils.areEqual(asset.getColor(), (String) userEdits.get("color")))
		{
			updated.put("color", userEdits.get("color"));
		}
		// An edit under KEY_CUSTOM_ICON_NAME always wins and is sent as iconName, even if it
		// equals the stored icon name.
		if (userEdits.containsKey("KEY_CUSTOM_ICON_NAME"))
		{
			updated.put("iconName", userEdits.get("KEY_CUSTOM_ICON_NAME"));
		}
		else if (!AppUtils.areEqual(asset.getIconName(), (String) userEdits.get("iconName")))
		{
			updated.put("iconName", userEdits.get("iconName"));
		}
		if (!AppUtils.areEqual(asset.getIconUrl(), (String) userEdits.get("iconUrl")))
		{
			updated.put("iconUrl", userEdits.get("iconUrl"));
		}
		if (!AppUtils.areEqual(asset.getDeviceId(), (String) userEdits.get("deviceId")))
		{
			updated.put("deviceId", userEdits.get("deviceId"));
		}
		if (!AppUtils.areEqual(asset.getGroupId(), (String) userEdits.get("groupId")))
		{
			updated.put("groupId", userEdits.get("groupId"));
		}
		// Extension fields are diffed only when ASSET_EXTENSION_VIEW is enabled. If either id
		// changed, both ids and both names are sent together as one ExtensionLite value.
		if (AppSettings.getInstance().getBoolean("ASSET_EXTENSION_VIEW", false))
		{
			if (!AppUtils.areEqual(asset.getExtension1Id(), (String) userEdits.get("extension1Id")) || !AppUtils.areEqual(asset.getExtension2Id(), (String) userEdits.get("extension2Id")))
			{
				Asset.ExtensionLite extensionLite = new Asset.ExtensionLite();
				extensionLite.extension1Id = (String) userEdits.get("extension1Id");
				extensionLite.extension1Name = (String) userEdits.get("extension1Name");
				extensionLite.extension2Id = (String) userEdits.get("extension2Id");
				extensionLite.extension2Name = (String) userEdits.get("extension2Name");

				updated.put("extensionLiteStr", extensionLite);
			}
		}
		if (userEdits.containsKey("assetTagsNames"))
		{
			updated.put("assetTagsNames", userEdits.get("assetTagsNames"));
		}
		// When the asset already has tags and assetTagsNames was not edited, an ArrayList
		// selection is sent only if it differs from the stored '#'-separated tags after both are
		// sorted and blanks are dropped. For example, stored "#b#a" against ["a","b"] is no
		// change. A String value is always sent. If the asset has no stored tags, or tag names
		// were edited, any non-null selection is sent.
		if (userEdits.containsKey("tagsAssociated") && userEdits.get("tagsAssociated") != null)
		{
			if (!AppUtils.isBlankString(asset.getAssetTags()) && !userEdits.containsKey("assetTagsNames"))
			{
				List<String> existingTagStrategiesNames = Arrays.stream(asset.getAssetTags().split("#"))
						.sorted().filter(s -> !StringUtils.isBlank(s)).collect(Collectors.toList());

				if (userEdits.get("tagsAssociated") instanceof String)
				{
					updated.put("tagsAssociated", userEdits.get("tagsAssociated"));
				}
				else if (userEdits.get("tagsAssociated") instanceof ArrayList && !existingTagStrategiesNames.equals(((ArrayList<String>) userEdits.get("tagsAssociated")).stream().sorted().collect(Collectors.toList())))
				{
					updated.put("tagsAssociated", userEdits.get("tagsAssociated"));
				}
			}
			else
			{
				updated.put("tagsAssociated", userEdits.get("tagsAssociated"));
			}
		}

		// The stored reading is converted to miles for comparison when the unit is MILES, then
		// rounded to two decimals with trailing zeros removed. For example, a stored 100 becomes
		// 62.137… and rounds to 62.14. An entered 62.14 is therefore no change, while an entered
		// 70 is converted back and sent as 70 × 1.609344 = 112.65408.
		Double convertedOdometer = "MILES".equalsIgnoreCase(viewModel.getDistanceUnit())
				? asset.getCurrentOdometerReading().doubleValue() * 0.62137119223733 : asset.getCurrentOdometerReading().doubleValue();

		// The comparison uses Double.equals, so the edit value must be a Double; any other type
		// always counts as changed.
		if (!Double.valueOf(new BigDecimal(Double.toString(
				((double) Math.round(convertedOdometer * 100) / 100)))
				.stripTrailingZeros()
				.doubleValue()).equals(userEdits.get("currentOdometerReading")))
		{
			updated.put("currentOdometerReading", "MILES".equalsIgnoreCase(viewModel.getDistanceUnit())
					? Double.valueOf((Double) userEdits.get("currentOdometerReading") * 1.609344)
					: userEdits.get("currentOdometerReading"));
		}
		// A changed initial engine runtime is sent under both keys with the same value.
		if (!Objects.equals(asset.getInitialEngineRuntime(), userEdits.get("initialEngineRuntime")))
		{
			updated.put("initialEngineRuntime", userEdits.get("initialEngineRuntime"));
			updated.put("engineRunTime", userEdits.get("initialEngineRuntime"));
		}

		// A cleared date is sent as an empty string. A set date, held as epoch milliseconds, is
		// formatted in UTC with a US locale so the calendar day does not depend on the device time
		// zone.
		if (!Objects.equals(asset.getLastServiceDate(), userEdits.get("lastServiceDate")))
		{
			if (userEdits.get("lastServiceDate") == null)
			{
				updated.put("lastServiceDate", "");
			}
			else
			{
				DateTime dateTime = new DateTime((Long) userEdits.get("lastServiceDate"), DateTimeZone.UTC);
				updated.put("lastServiceDate", dateTime.toString("MM/dd/YYYY", Locale.US));
			}
		}

		if (!Objects.equals(asset.getNextServiceDate(), userEdits.get("nextServiceDate")))
		{
			if (userEdits.get("nextServiceDate") == null)
			{
				updated.put("nextServiceDate", "");
			}
			else
			{
				DateTime dateTime = new DateTime((Long) userEdits.get("nextServiceDate"), DateTimeZone.UTC);
				updated.put("nextServiceDate", dateTime.toString("MM/dd/YYYY", Locale.US));
			}
		}

		return updated;
	}

	/**
	 * Sets the four action buttons from the two permission settings and the editing state. With
	 * neither permission, all buttons are hidden. With both, editing shows save and cancel,
	 * otherwise edit and delete. With update only, delete stays hidden. With delete only, just
	 * delete shows. In the no-update cases the pending edits are also discarded.
	 */
	private void updateButtonVisibility()
	{
		boolean editing = viewModel.isEditing();

		if (!AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false) && !AppSettings.getInstance().getBoolean("ASSETS_DELETE", false))
		{
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			viewModel.resetEdits();
		}
		else if (AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false) && AppSettings.getInstance().getBoolean("ASSETS_DELETE", false))
		{
			if (editing)
			{
				editButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
			else
			{
				cancelButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.VISIBLE);
			}
		}
		else if (AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false))
		{
			deleteButton.setVisibility(View.GONE);
			if (editing)
			{
				editButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}
			else
			{
				cancelButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			viewModel.resetEdits();
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The icon bitmap from the edit map is passed to the task separately from the change map. A
	 * message with what == 1 means success; any other value is an error.
	 */
	private void sendUpdate(HashMap<String, Object> changes)
	{
		Bitmap iconFile = (Bitmap) viewModel.getUserEdits().get("vehicleIconFile");

		AppNavigator.getInstance().showProgressMessage("Saving asset details. Please wait.");

		AssetUpdateCommTask assetUpdateCommTask = new AssetUpdateCommTask(asset.getAssetId(), changes,
				iconFile, new CommunicationHandler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (msg.what == 1)
				{
					// The sync reset runs before the attachment check, so it happens even if the
					// user has already left the screen.
					TrackeeManager.getInstance().resetTrackeeForSync();
					if (getActivity() == null || isDetached())
					{
						return;
					}
					// Tag data is marked for re-sync only when tag names were part of this update.
					if (changes.containsKey("assetTagsNames") && changes.get("assetTagsNames") != null)
					{
						TagManager.getInstance().resetForSync(EntityType.ASSET);
					}

					AppNavigator.getInstance().hideProgress();
					AppDialog.Builder builder = new AppDialog.Builder(getActivity());

					LayoutInflater inflater = LayoutInflater.from(getActivity());

					View nextPromptLayout = inflater.inflate(R.layout.location_disclaimer_prompt, null);
					((AppCompatImageView) nextPromptLayout.findViewById(R.id.ars_err_dialog_img)).setImageResource(R.drawable.ic_tick_large);
					((TextView) nextPromptLayout.findViewById(R.id.ars_err_dialog_title)).setText(R.string.edit_asset_update_success_msg);

					builder.setView(nextPromptLayout);

					// The success dialog cannot be cancelled. Its OK button is the only way out,
					// and it clears the edits and leaves the screen.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							viewModel.resetEdits();
							AppNavigator.getInstance().goBack();
						}
					});

					errorDialog = builder.show();
				}
				else
				{
					if (getActivity() == null || isDetached())
					{
						return;
					}

					int errorCode = CommunicationHandler.getErrorCode(msg);
					// A 403 means the feature is disabled. After the alert, the user is sent home
					// if viewing assets is no longer allowed; otherwise the views are rebuilt
					// under the current permissions.
					if (errorCode == 403)
					{
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false))
								{
									if (AdminViewUtils.isAdminHomeEnabled() && !AppNavigator.getInstance().isFragmentInStack(AdminHomeFragment.class.getName()))
									{
										AppNavigator.getInstance().goToHome();
									}
									else
									{
										AppNavigator.getInstance().goToHome();
									}
								}
								else
								{
									initViews();
								}

							}
						});
					}
					else if (msg.obj instanceof CommunicationException && "1019".equals(((CommunicationException) msg.obj).errorCode))
					{
						AppNavigator.getInstance().hideProgress();
						AppNavigator.getInstance().showAlert(R.string.error, R.string.asset_not_found_err, R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								TrackeeManager.getInstance().resetTrackeeForSync();
								dialog.dismiss();
								viewModel.resetEdits();
								AppNavigator.getInstance().goBack();
							}
						});
					}
					else
					{
						AppNavigator.getInstance().hideProgress();
						String errMsg = CommunicationHandler.getErrorMessage(msg);
						// Server messages are shown unless they are blank or split into more than
						// three parts on periods. For example, "Invalid value. Try again." gives
						// two parts and is shown, while text with four or more parts is replaced
						// by the generic update error.
						if (AppUtils.isBlankString(errMsg) || errMsg.split("\\.").length > 3)
						{
							errMsg = BaseApplication.getInstance().getString(R.string.edit_asset_update_error_msg);
						}

						AppNavigator.getInstance().showErrorAlert(BaseApplication.getCurrentContext().getString(R.string.error), errMsg);
					}
				}
			}
		});
		CommunicationService.getInstance().submit(assetUpdateCommTask);
	}

	@Override
	protected String getScreenTitle(){
		return BaseApplication.getInstance().getString(R.string.assets);
	}

	/**
	 * Re-applies button visibility and asks each existing tab to refresh itself. It runs after
	 * permission changes and from onClass.
	 */
	@Override
	public void initViews()
	{
		updateButtonVisibility();

		BaseFragment infoFrag = getInfoFragment();
		if (infoFrag != null)
		{
			infoFrag.initViews();
		}

		BaseFragment deviceFrag = getDeviceFragment();
		if (deviceFrag != null)
		{
			deviceFrag.initViews();
		}

		BaseFragment usageFrag = getUsageFragment();
		if (usageFrag != null)
		{
			usageFrag.initViews();
		}
	}

	@Override
	public String getFragmentTag()
	{
		return "EditAssetFragment";
	}

	@Override
	public String getSectionName()
	{
		return "Admin";
	}

	/**
	 * Called by CommunicationService while the fragment is registered. If asset viewing has been
	 * turned off, open dialogs are closed and the user is told. On OK, the user goes home unless
	 * the admin home is enabled and already in the stack. Otherwise the views are refreshed.
	 */
	@Override
	public void onClass(Class sender)
	{
		if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false))
		{
			AppNavigator.getInstance().dismissDialogs();
			AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (!AdminViewUtils.isAdminHomeEnabled() || !AppNavigator.getInstance().isFragmentInStack(AdminHomeFragment.class.getName()))
					{
						AppNavigator.getInstance().goToHome();
					}
				}
			});
		}
		else
		{
			initViews();
		}
	}

	/**
	 * Builds the pager and its tabs. The keyboard is hidden whenever a swipe starts or a page is
	 * selected, so it does not stay over the next tab. resetTab selects the first tab.
	 */
	void setupViewPager(boolean resetTab)
	{
		viewPager = rootView.findViewById(R.id.asset_edit_viewpager);
		// With three tabs, a limit of 3 keeps every tab fragment alive, which the index-based tab
		// getters and the validation in collectChanges need.
		viewPager.setOffscreenPageLimit(3);
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				AppNavigator.getInstance().hideKeyboard();
			}

			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				AppNavigator.getInstance().hideKeyboard();
			}
		});
		EditAssetPagerAdapter adapter = new EditAssetPagerAdapter(this);
		viewPager.setAdapter(adapter);

		tabLayout = rootView.findViewById(R.id.asset_edit_sliding_tabs);
		tabLayout.setCustomTabView(R.layout.sliding_tab_normal_view,
				R.id.tabs_textview);
		tabLayout.setViewPager(viewPager, adapter.getTabTitles());

		if (resetTab)
		{
			viewPager.setCurrentItem(0);
		}
	}

	/**
	 * Styles the tab strip with three tabs, a hidden indicator and no dividers.
	 */
	void setupTabColorizer()
	{
		tabLayout.setCustomTabColorizer(new SlidingTabLayout2.TabColorizer()
		{
			@Override
			public int getIndicatorColor(int position)
			{
				return ContextCompat.getColor(BaseApplication.getInstance(), R.color.color_accent_light);
			}

			@Override
			public boolean isIndicatorVisible()
			{
				return false;
			}

			@Override
			public int getTabCount()
			{
				return 3;
			}

			@Override
			public int getDividerColor(int position)
			{
				return ContextCompat.getColor(BaseApplication.getInstance(), R.color.text_color_disabled);
			}

			@Override
			public int getDividerCount()
			{
				return 0;
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		AppNavigator.getInstance().hideKeyboard();

		// Deleting needs confirmation and a network connection. On success the asset is removed
		// from the local database before the attachment check, so the local copy is removed even
		// if the screen is gone.
		if (view.getId() == R.id.asset_delete_btn)
		{
			AppNavigator.getInstance().showConfirmation(R.string.delete_asset_header, R.string.delete_asset_msg, R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (!NetworkUtils.isNetworkAvailable())
					{
						AppNavigator.getInstance().showMessageAlert(R.string.delete_asset_header, R.string.no_network_operation_fail_msg);
						return;
					}
					AppNavigator.getInstance().showProgress(R.string.delete_asset_progress);
					CommunicationService.getInstance().submit(new AssetRefreshCommTask(asset, new CommunicationHandler()
					{
						@Override
						public void handleMessage(Message msg)
						{
							if (msg.what == 1)
							{
								DatabaseManager.getInstance().deleteAsset(asset);

								if (getActivity() == null || isDetached())
								{
									return;
								}

								AppNavigator.getInstance().hideProgress();
								AppNavigator.getInstance().showAlert(R.string.delete_asset_header, R.string.delete_asset_success, R.string.ok,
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
							else
							{
								if (getActivity() == null || isDetached())
								{
									return;
								}

								AppNavigator.getInstance().hideProgress();
								int errorCode = CommunicationHandler.getErrorCode(msg);
								if (errorCode == 403)
								{
									AppNavigator.getInstance().showAlert(R.string.error, R.string.feature_disabled_error, R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
											if (!AppSettings.getInstance().getBoolean("ASSETS_VIEW", false))
											{
												if (AdminViewUtils.isAdminHomeEnabled() && !AppNavigator.getInstance().isFragmentInStack(AdminHomeFragment.class.getName()))
												{
													AppNavigator.getInstance().goToHome();
												}
												else
												{
													AppNavigator.getInstance().goToHome();
												}
											}
											else
											{
												initViews();
											}

										}
									});
								}
								else if (msg.obj instanceof CommunicationException && "1017".equals(((CommunicationException) msg.obj).errorCode))
								{
									AppNavigator.getInstance().showAlert(R.string.error, R.string.asset_not_found_err, R.string.ok, new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											TrackeeManager.getInstance().resetTrackeeForFullSync();
											dialog.dismiss();
											AppNavigator.getInstance().goBack();
										}
									});
								}
								else
								{
									AppNavigator.getInstance().showAlert(R.string.delete_asset_header, R.string.delete_asset_error, R.string.ok, null);
								}
							}
						}
					}));
				}
			}, R.string.no, null);
		}
		else if (view.getId() == R.id.asset_edit_btn)
		{
			viewModel.startEditing();
			viewNameLabel.setVisibility(View.GONE);
			nameEdit.setText(asset.getName());
			nameEdit.setVisibility(View.VISIBLE);
			updateButtonVisibility();
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
		}
		else if (view.getId() == R.id.asset_edit_cancel_btn)
		{
			HashMap<String, Object> changes = collectChanges(false);
			if (changes != null && !changes.isEmpty())
			{
				AppNavigator.getInstance().showConfirmation(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						viewModel.resetEdits();
						viewNameLabel.setVisibility(View.VISIBLE);
						nameEdit.setVisibility(View.GONE);
						dialog.dismiss();
						updateButtonVisibility();
						saveButton.setVisibility(View.GONE);
						cancelButton.setVisibility(View.GONE);
					}
				}, R.string.cancel, null);
			}
			else
			{
				viewModel.resetEdits();
				viewNameLabel.setVisibility(View.VISIBLE);
				nameEdit.setVisibility(View.GONE);
				updateButtonVisibility();
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		}
		else if (view.getId() == R.id.asset_edit_save_btn)
		{
			saveChanges();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initialLoad = true;
		// The asset must be passed under "ASSET"; everything else on this screen depends on it.
		asset = (Asset) getArguments().getSerializable("ASSET");

		viewModel = new ViewModelProvider(this).get(EditAssetViewModel.class);
		// The distance unit defaults to MILES; it controls the odometer conversion in
		// collectChanges.
		viewModel.setDistanceUnit(AppSettings.getInstance().getString("distance", "MILES"));
		viewModel.setAsset(asset);
		viewModel.resetEdits();
		// The editing observer restores the name label whenever editing turns off, so every path
		// that ends editing also resets the name display.
		viewModel.observeEditing(this, new Observer<Boolean>()
		{
			@Override
			public void onChanged(Boolean updating)
			{
				if (!updating)
				{
					viewNameLabel.setVisibility(View.VISIBLE);
					nameEdit.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_edit_asset, container, false);

		if (initialLoad)
		{
			AppNavigator.getInstance().hideProgress();
		}

		setupViewPager(initialLoad);
		setupTabColorizer();

		nameEdit = rootView.findViewById(R.id.asset_edit_name);
		nameEdit.setText(asset.getName());

		viewNameLabel = (TextView) rootView.findViewById(R.id.asset_view_name);
		viewNameLabel.setText(asset.getName());

		deleteButton = rootView.findViewById(R.id.asset_delete_btn);
		editButton = rootView.findViewById(R.id.asset_edit_btn);
		saveButton = rootView.findViewById(R.id.asset_edit_save_btn);
		cancelButton = rootView.findViewById(R.id.asset_edit_cancel_btn);

		editButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		initialLoad = false;
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (errorDialog != null)
		{
			errorDialog.dismiss();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CommunicationService.getInstance().unregister(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateButtonVisibility();
		CommunicationService.getInstance().register(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// With ASSET_EDIT_MODE set and update allowed, edit mode is entered automatically by
		// simulating a click on the edit button. The button's visibility is read here, before
		// onResume runs updateButtonVisibility. The 100 ms delay lets the view finish attaching
		// before the click handler touches it.
		if (getArguments().getBoolean("ASSET_EDIT_MODE", false)
				&& AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false)
				&& editButton.getVisibility() == View.VISIBLE)
		{
			if (!viewModel.isEditing())
			{
				editButton.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						editButton.callOnClick();
					}
				}, 100);
			}
		}
	}

	/**
	 * Returns true only when viewing and updating are both allowed, the screen is in edit mode and
	 * there are unsaved differences from the stored asset.
	 */
	@Override
	public boolean isFullScreen()
	{
		if (AppSettings.getInstance().getBoolean("ASSETS_VIEW", false) && AppSettings.getInstance().getBoolean("ASSETS_UPDATE", false))
		{
			if (viewModel.isEditing())
			{
				HashMap<String, Object> data = collectChanges(false);
				if (data != null && !data.isEmpty())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Asks whether to discard edits. OK clears them and leaves the screen, and Cancel keeps the
	 * user editing.
	 */
	@Override
	public void onReturnedToForeground()
	{
		AppNavigator.getInstance().showConfirmation(R.string.error, R.string.edit_vehicle_discard_changes, R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				viewModel.resetEdits();
				dialog.dismiss();
				AppNavigator.getInstance().goBack();
			}
		}, R.string.cancel, null);
	}
}
