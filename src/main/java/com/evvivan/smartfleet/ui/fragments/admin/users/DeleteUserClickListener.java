/*
 * Handles the OK button of the delete confirmation dialog. It closes the dialog, then either fails
 * at once when there is no network, or shows progress and enqueues the server request. It passes
 * itself to a DeleteUserResultHandler so the result can reach the same fragment, swipe row and
 * user.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.fleetUser.FleetUserDetailCommTask;
import com.evvivan.smartfleet.dbobjects.UserInfo;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;

class DeleteUserClickListener implements DialogInterface.OnClickListener {
    final UserListFragment fragment;
    final SwipeListViewActionListener swipeListener;
    final UserInfo user;

    DeleteUserClickListener(UserListFragment fragment, SwipeListViewActionListener swipeListener, UserInfo user) {
        this.fragment = fragment;
        this.swipeListener = swipeListener;
        this.user = user;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        dialog.dismiss();
        // Offline, a swiped row is slid back and swipeMenu is cleared, so the fragment no longer
        // treats that row as waiting on a delete.
        if (!NetworkUtils.isNetworkAvailable()) {
            if (swipeListener != null) {
                swipeListener.showRightCancelAnimation();
                fragment.swipeMenu = null;
            }
            AppNavigator.getInstance().showMessageDialog(R.string.admin_delete_user_header, R.string.no_network_operation_fail_msg);
        } else {
            AppNavigator.getInstance().showProgress(R.string.admin_delete_user_progress);

            CommunicationService.getInstance().enqueue(new FleetUserDetailCommTask(user.getId(), UserInfo.UserScope.USER, new DeleteUserResultHandler(this)));
        }
    }
}
