/*
 * Turns the queued delete task's result into UI, reaching the fragment, swipe listener and vehicle
 * through the DeleteConfirmListener it was built with. When what is 1, the vehicle is removed
 * locally, then the done animation plays or success shows directly. Any other code rolls the row
 * back, dismisses progress and picks an error dialog by code.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles;

import android.os.Message;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;

import database.DatabaseManager;

class DeleteResponseHandler extends CommunicationHandler {
	final DeleteConfirmListener confirmListener;
	
	DeleteResponseHandler(final DeleteConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}
	
	@Override
	public void handleMessage(Message message) {
		if (message.what == 1) {
			// The local delete runs before the attach check, so the database is updated even when
			// the screen has already gone.
			DatabaseManager.getInstance().delete(confirmListener.vehicle);
			
			if (confirmListener.fragment.getActivity() == null || confirmListener.fragment.isDetached()) {
				return;
			}
			
			if (confirmListener.swipeListener != null) {
				confirmListener.swipeListener.showRightDoneAnimation(new DeleteAnimationEndListener(this));
			} else {
				confirmListener.fragment.showDeleteSuccess();
			}
		} else {
			if (confirmListener.fragment.getActivity() == null || confirmListener.fragment.isDetached()) {
				return;
			}
			
			if (confirmListener.swipeListener != null) {
				confirmListener.swipeListener.showRightCancelAnimation();
			}
			
			AppNavigator.getInstance().dismissProgress();
			
			// 403 shows the feature-disabled dialog. A CommunicationException with errorCode "404"
			// gets a dialog whose OK triggers a resync through NotFoundDialogListener, and
			// anything else gets the generic delete error.
			if (getErrorCode(message) == 403) {
				confirmListener.fragment.showFeatureDisabled();
				
			} else if (message.obj instanceof CommunicationException) {
				CommunicationException exception = (CommunicationException) message.obj;
				if ("404".equals(exception.errorCode)) {
					AppNavigator.getInstance()
							.showDialog(R.string.error, R.string.edit_vehicle_trackee_not_found_err, R.string.ok, new NotFoundDialogListener(this));
					
				} else {
					AppNavigator.getInstance().showDialog(R.string.delete_vehicle_header, R.string.delete_vehicle_error, R.string.ok, null);
				}
			} else {
				AppNavigator.getInstance().showDialog(R.string.delete_vehicle_header, R.string.delete_vehicle_error, R.string.ok, null);
			}
		}
	}
}
