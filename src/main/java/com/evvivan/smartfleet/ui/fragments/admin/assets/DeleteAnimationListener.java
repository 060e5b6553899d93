/*
 * Waits for the row's swipe-done animation to end before showing the delete success dialog; it
 * reaches the fragment through the response handler's confirm listener.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Delete animation listener callback.
 */
class DeleteAnimationListener extends AnimatorListenerAdapter {

    private final DeleteResponseHandler handler;

    DeleteAnimationListener(final DeleteResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Show delete success message.
        handler.confirmListener.fragment.showDeleteSuccessDialog();
    }
}
