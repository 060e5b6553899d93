/*
 * Receives the outcome of the delete request: what == 1 is success and any other value is failure.
 * Both paths return quietly once the fragment has no activity or is detached. On success, a swiped
 * row plays its done animation before removal, while a delete started from the menu removes the
 * row at once. On failure, the swipe is rolled back and the fragment shows the error.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users;

import android.os.Message;

import com.evvivan.framework.communication.CommunicationHandler;

class DeleteUserResultHandler extends CommunicationHandler {
    final DeleteUserClickListener listener;

    DeleteUserResultHandler(DeleteUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 1) {
            if (listener.fragment.getActivity() == null || listener.fragment.isDetached()) {
                return;
            }

            if (listener.swipeListener != null) {
                listener.swipeListener.showRightDoneAnimation(new DeleteAnimationListener(this));
            } else {
                listener.fragment.removeUserFromList(listener.user);
            }
        } else {
            if (listener.fragment.getActivity() == null || listener.fragment.isDetached()) {
                return;
            }

            if (listener.swipeListener != null) {
                listener.swipeListener.showRightCancelAnimation();
                listener.fragment.swipeMenu = null;
            }
            listener.fragment.handleDeleteError(listener.user, message);
        }
    }
}
