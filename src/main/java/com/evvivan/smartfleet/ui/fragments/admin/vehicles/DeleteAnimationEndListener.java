/*
 * Waits for a swiped row's done animation to finish, then reaches through the response handler and
 * its confirm listener to show the fragment's delete-success dialog.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class DeleteAnimationEndListener extends AnimatorListenerAdapter {
	final DeleteResponseHandler responseHandler;

	DeleteAnimationEndListener(final DeleteResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
	}

	@Override
	public void onAnimationEnd(final Animator animation) {
		responseHandler.confirmListener.fragment.showDeleteSuccess();
	}
}
