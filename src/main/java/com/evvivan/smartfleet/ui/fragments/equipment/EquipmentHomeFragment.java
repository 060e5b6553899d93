/*
 * Hosts a bottom tab bar whose tabs swap child screens inside one container, with the menu and
 * first screen chosen by user role and the EQUIPMENT_LIVE_MAP setting. onCreateView works out the
 * role and calls setupNavigation, which inflates the admin or driver menu and shows either the
 * screen kept from an earlier view or a default one. The tab listener then replaces the child on
 * each selection. onResume re-reads the setting through onClass and registers for
 * CommunicationService callbacks, and onPause removes that registration. currentFragment,
 * liveMapEnabled and assetsMenuItem are shared across these paths.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class EquipmentHomeFragment extends FleetBaseFragment implements ClassCallback
{
	private boolean isAdmin;
	private BottomNavigationView bottomNavigation;
	/**
	 * Only the admin branch of setupNavigation assigns this. showDefaultFragment and the
	 * setting-change code in onClass are reached only when isAdmin holds, so they never touch it
	 * for drivers.
	 */
	private MenuItem assetsMenuItem;
	private boolean liveMapEnabled;
	/**
	 * This is an instance field, so it outlives the view. When the view is rebuilt,
	 * setupNavigation shows this same screen again instead of a fresh default.
	 */
	private BaseFragment currentFragment;

	public EquipmentHomeFragment()
	{
	}

	private void showDefaultFragment()
	{
		// The child is replaced only when nothing is shown yet or the live map is shown. For
		// example, an admin on the search tab stays there while the assets tab is hidden.
		if(currentFragment == null || currentFragment instanceof EquipmentLiveFragment)
		{
			showFragment(new EquipmentCategoryFragment());
			bottomNavigation.setSelectedItemId(R.id.menu_option_equipment);
		}
		assetsMenuItem.setVisible(false);
	}

	private void showFragment(BaseFragment fragment)
	{
		currentFragment = fragment;
		// The child manager ties each tab screen to this fragment's lifecycle. replace drops the
		// previous tab screen from the container.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.eq_child_fragment_container, fragment);
		fragmentTransaction.commit();
	}

	private void setupNavigation()
	{
		if(isAdmin)
		{
			bottomNavigation.inflateMenu(R.menu.equipment_nav_menu_admin);
			assetsMenuItem = bottomNavigation.getMenu().findItem(R.id.menu_option_assets);

			// A null value means first creation. Otherwise the view is being rebuilt around an
			// existing screen.
			if(currentFragment == null)
			{
				if(liveMapEnabled)
				{
					showFragment(new EquipmentLiveFragment());
					assetsMenuItem.setVisible(true);
				}
				else
				{
					showDefaultFragment();
				}
			}
			else
			{
				if(!liveMapEnabled)
				{
					assetsMenuItem.setVisible(false);
					if(currentFragment instanceof EquipmentLiveFragment)
					{
						// If the live map was switched off while its screen was kept, a category
						// screen is swapped in before the showFragment call below.
						currentFragment = new EquipmentCategoryFragment();
						bottomNavigation.setSelectedItemId(R.id.menu_option_equipment);
					}
				}
				showFragment(currentFragment);
			}
		}
		else
		{
			bottomNavigation.inflateMenu(R.menu.equipment_nav_menu_driver);
			if(currentFragment == null)
			{
				showFragment(new EquipmentSearchFragment());
			}
			else
			{
				showFragment(currentFragment);
			}
		}
		// The listener is registered after the first screen is shown, so the setSelectedItemId
		// calls made during setup do not run it and do not add a second replace.
		bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item)
			{
				// Tapping the tab that is already selected does nothing. Returning true keeps that
				// tab selected.
				if(bottomNavigation.getSelectedItemId() == item.getItemId())
				{
					return true;
				}
				else if(item.getItemId() == R.id.menu_option_assets)
				{
					showFragment(new EquipmentLiveFragment());
				}
				else if(item.getItemId() == R.id.menu_option_equipment)
				{
					showFragment(new EquipmentCategoryFragment());
				}
				else if(item.getItemId() == R.id.menu_option_search)
				{
					showFragment(new EquipmentSearchFragment());
				}
				else if(item.getItemId() == R.id.menu_option_scanner)
				{
					showFragment(new EquipmentScanFragment());
				}
				else if(item.getItemId() == R.id.menu_option_other)
				{
					showFragment(new EquipmentOptionsFragment());
				}
				// Every id returns true, so an id not matched above is still marked selected
				// without changing the screen.
				return true;
			}
		});
	}

	@Override
	public void initViews()
	{

	}

	@Override
	public String getLogTag()
	{
		return "LiveEquipmentFragment";
	}

	@Override
	public String getAnalyticsName()
	{
		return "LiveEquipmentStatus";
	}

	/**
	 * Selecting the tab goes through the listener, which replaces the child screen unless that tab
	 * is already selected.
	 */
	public void selectDefaultTab()
	{
		if(isAdmin)
		{
			if(liveMapEnabled)
			{
				bottomNavigation.setSelectedItemId(R.id.menu_option_assets);
			}
			else
			{
				bottomNavigation.setSelectedItemId(R.id.menu_option_equipment);
			}
		}
		else
		{
			bottomNavigation.setSelectedItemId(R.id.menu_option_search);
		}
	}

	@Override
	public void onClass(Class requestClass)
	{
		// Called with null from onResume. If the feature is off, only the error is shown and the
		// cached setting is left unchanged.
		if(!EquipmentUiHelper.areEquipmentViewsEnabled())
		{
			EquipmentUiHelper.showFeatureDisabledError(null);
			return;
		}
		// Only admins react. Comparing the cached value with the stored one means the menu is
		// adjusted only when the setting actually changed.
		if(isAdmin && liveMapEnabled != AppSettings.getInstance()
			.getBoolean("EQUIPMENT_LIVE_MAP", false))
		{
			liveMapEnabled = AppSettings.getInstance()
				.getBoolean("EQUIPMENT_LIVE_MAP", false);
			if(liveMapEnabled)
			{
				assetsMenuItem.setVisible(true);
			}
			else
			{
				// A user looking at the live map first gets a dialog. The fallback screen appears
				// only after they dismiss it.
				if(currentFragment instanceof EquipmentLiveFragment)
				{
					AppNavigator.getInstance()
						.showAlertDialog(R.string.error, R.string.feature_disabled_error, R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									showDefaultFragment();
								}
							});
				}
				else
				{
					showDefaultFragment();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		liveMapEnabled = AppSettings.getInstance()
			.getBoolean("EQUIPMENT_LIVE_MAP", false);

		// The listener is bound to this fragment's lifecycle. A non-blank created equipment name
		// is passed on only when the category screen is showing, and is dropped otherwise.
		getParentFragmentManager().setFragmentResultListener("refreshListRequestKey", this, new FragmentResultListener()
		{
			@Override
			public void onFragmentResult(String requestKey, Bundle result)
			{
				String eqCreated = result.getString("eqNameCreated");
				FileLogger.debug("EquipmentHomeFragment", "onFragmentResult eqNameCreated " + eqCreated);
				if(!AppUtils.isBlankString(eqCreated))
				{
					if(currentFragment instanceof EquipmentCategoryFragment)
					{
						((EquipmentCategoryFragment) currentFragment).onEquipmentCreated(eqCreated);
					}
				}
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_equipment_live, container, false);
		// ADMIN and WEB_ADMIN both count as admin. The role is read again on every view creation.
		isAdmin = UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN;
		bottomNavigation = v.findViewById(R.id.eq_bottom_nav_view);
		// A null tint list makes the menu icons keep their own drawable colours.
		bottomNavigation.setItemIconTintList(null);
		setupNavigation();
		return v;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		CommunicationService.getInstance().removeListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		//Refresh data
		onClass(null);
		CommunicationService.getInstance().addListener(this);
	}

	@Override
	public boolean isFullScreen()
	{
		// Full screen is reported only when the category screen is showing and itself asks for
		// full screen.
		return currentFragment != null && currentFragment instanceof EquipmentCategoryFragment && currentFragment.isFullScreen();
	}

	@Override
	protected String getScreenTitle()
	{
		return BaseApplication.getAppContext().getString(R.string.et_live_title);
	}

	@Override
	public void onReturnedToForeground()
	{
		// currentFragment is set once onCreateView has run setupNavigation.
		currentFragment.onReturnedToForeground();
	}
}
