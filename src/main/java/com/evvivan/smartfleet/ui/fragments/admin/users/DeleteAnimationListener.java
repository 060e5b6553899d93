/*
 * When the delete-done animation on a swiped row finishes, removes the deleted user from the
 * fragment's list through the handler's stored click listener.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class DeleteAnimationListener extends AnimatorListenerAdapter {
    final DeleteUserResultHandler handler;

    DeleteAnimationListener(DeleteUserResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        handler.listener.fragment.removeUserFromList(handler.listener.user);
    }
}
