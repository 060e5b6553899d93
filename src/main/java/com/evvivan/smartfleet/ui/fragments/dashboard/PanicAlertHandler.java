/*
 * Handles the result of the panic alert request queued by HomeFragment. It first hides the
 * progress indicator and stops the fragment's GPS updates. It then shows either the error text,
 * using a generic message when that text is blank, or the success alert.
 */
package com.evvivan.smartfleet.ui.fragments.dashboard;

import android.os.Message;

import app.AppNavigator;
import app.BaseApplication;
import app.gps.GpsRequestHelper;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;

class PanicAlertHandler extends CommunicationHandler {
	final HomeFragment homeFragment;

	PanicAlertHandler(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public void handleMessage(Message msg) {
		AppNavigator.getInstance().hideProgress();
		GpsRequestHelper.getInstance().unregister(homeFragment);
		// Any other what value gets only this cleanup.
		switch (msg.what) {
			// request failed
			case 0:
				String title = BaseApplication.getAppContext().getString(R.string.error);
				String message = CommunicationHandler.getErrorMessage(msg);
				if (AppUtils.isBlankString(message)) {
					message = BaseApplication.getAppContext().getString(R.string.unexpected_error_msg);
				}
				AppNavigator.getInstance().showAlert(title, message);
				break;
			// alert created
			case 1:
				AppNavigator.getInstance().showAlert(R.string.panic_alert_title, R.string.panic_create_success);
				break;
		}
	}
}
