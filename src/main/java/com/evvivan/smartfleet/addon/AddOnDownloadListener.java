/*
 * Handles the OK button of the add-on download dialog. It dismisses the dialog and opens the
 * add-on download link with ACTION_VIEW, or shows an error alert when no app can open it.
 */
package com.evvivan.smartfleet.addon;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.R;

class AddOnDownloadListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/release/addon.apk"));
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApplication.getAppContext().startActivity(i);
        }
        catch (ActivityNotFoundException anfe)
        {
            AppNavigator.getInstance().showAlert(R.string.error, R.string.browser_not_found);
        }
    }
}
