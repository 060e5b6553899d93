/*
 * Handles OK on the delete confirmation by checking connectivity first. Without a network it rolls
 * the swiped row back and reports the failure. Otherwise it shows progress and queues a save task
 * for the vehicle, with a DeleteResponseHandler that carries this listener forward.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles;

import android.content.DialogInterface;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.trackee.SaveTrackeeCommTask;
import com.evvivan.smartfleet.dbobjects.VehicleRecord;
import com.evvivan.smartfleet.ui.utils.SwipeListViewActionListener;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final VehicleListFragment fragment;
	final SwipeListViewActionListener swipeListener;
	final VehicleRecord vehicle;
	
	DeleteConfirmListener(final VehicleListFragment fragment, final SwipeListViewActionListener swipeListener, final VehicleRecord vehicle) {
		this.fragment = fragment;
		this.swipeListener = swipeListener;
		this.vehicle = vehicle;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
		// swipeListener is null when the delete came from the row popup menu, so only
		// swipe-started deletes get the cancel animation.
		if (!NetworkUtils.isNetworkAvailable()) {
			if (swipeListener != null) {
				swipeListener.showRightCancelAnimation();
			}
			AppNavigator.getInstance().showMessageDialog(R.string.delete_vehicle_header, R.string.no_network_operation_fail_msg);
			return;
		}
		
		AppNavigator.getInstance().showProgress(R.string.delete_vehicle_progress);
		CommunicationService.getInstance().enqueue(new SaveTrackeeCommTask(vehicle, new DeleteResponseHandler(this)));
	}
}
