/*
 * Negative button of the background-location disclaimer. It dismisses the dialog and clears the
 * preference, so the disclaimer is not shown again. It then fails the background-location row,
 * which leaves the retry and skip buttons to the user.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.content.DialogInterface;

import com.evvivan.framework.util.AppPreferences;

class LocationPromptNegativeListener implements DialogInterface.OnClickListener
{
    final UserOnBoardingFragment fragment;

    LocationPromptNegativeListener(UserOnBoardingFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        AppPreferences.getInstance().setBoolean("SHOW_BACKGROUND_LOCATION_PROMPT", false);

        fragment.backgroundLocationTask.markFailed(); // user clicked deny for the prompt
    }
}
