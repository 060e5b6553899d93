/*
 * Positive button of the background-location disclaimer. It dismisses the dialog and clears the
 * preference, so later runs skip the disclaimer. It then starts the background-location request
 * flow through requestPermissions with code 10003.
 */
package com.evvivan.smartfleet.ui.fragments.auth;

import android.content.DialogInterface;

import com.evvivan.framework.util.AppPreferences;

class LocationPromptPositiveListener implements DialogInterface.OnClickListener
{
    final UserOnBoardingFragment fragment;

    LocationPromptPositiveListener(UserOnBoardingFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        AppPreferences.getInstance().setBoolean("SHOW_BACKGROUND_LOCATION_PROMPT", false);

        fragment.requestPermissions(10003);
    }
}
