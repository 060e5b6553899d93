/*
 * Both tests start the launcher activity with Robolectric and read the top fragment from
 * AppNavigator. They differ only in what is stored in preferences beforehand: nothing for a fresh
 * install, or a saved session for a returning user.
 */
package com.evvivan.smartfleet;

import static org.junit.Assert.assertEquals;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.auth.LoginFragment;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;

import app.AppNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts through FleetApplication and BaseActivity (the manifest's launcher) to the login
 * screen; with a stored session it starts to the home tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityStartTest {

    @Test
    public void freshInstallStartsAtLogin() {
        // setup() takes the activity through create, start and resume, so the start screen has
        // been chosen before the assertion reads it.
        Robolectric.buildActivity(BaseActivity.class).setup();

        assertEquals(LoginFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
    }

    @Test
    public void storedSessionStartsAtHomeTiles() {
        // These are stored before the activity is built, so they are in place when it starts.
        AppPreferences.getInstance().putString("userToken", "token");
        AppPreferences.getInstance().putString("userName", "driver1");
        AppPreferences.getInstance().putBoolean("IS_USER_INFO_DOWNLOADED", true);
        UserManager.setEulaAcceptTime(System.currentTimeMillis());
        UserManager.setFirstSetupTime(System.currentTimeMillis());

        Robolectric.buildActivity(BaseActivity.class).setup();

        assertEquals(HomeFragment.class, AppNavigator.getInstance().getTopFragment().getClass());
    }
}
