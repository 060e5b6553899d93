/*
 * Once the vehicle-not-found dialog is acknowledged, it marks trackees for a full sync, closes the
 * dialog and has the fragment run loadGroups again.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles;

import android.content.DialogInterface;

import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;

class NotFoundDialogListener implements DialogInterface.OnClickListener {
	final DeleteResponseHandler responseHandler;
	
	NotFoundDialogListener(final DeleteResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		TrackeeManager.getInstance().resetTrackeeForFullSync();
		dialog.dismiss();
		responseHandler.confirmListener.fragment.loadGroups();
	}
}
