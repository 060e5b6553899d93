/*
 * Flushes pending outbound data before the logout finishes, then hands off to AuthRequestRunnable
 * on the handler's thread. When sendToServer is true and a network is available, it waits for the
 * send queue to go idle and processes any leftover items on a joined worker thread. It then waits
 * for mobile-usage sends to end and enqueues the stored mobile-usage rows in chunks of 20, polling
 * until the get-data queue drains. Otherwise it only logs. LogoutAuthHandler reads the fields back
 * when it calls forceLogout.
 */
package com.evvivan.smartfleet.auth;

import android.os.Handler;

import app.gps.StitchRecord;

import database.DatabaseManager;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.communication.commTasks.MobileUsageCommTask;
import com.evvivan.smartfleet.dbobjects.MobileUsage;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

class LogoutTask implements Runnable {

	/**
	 * Holds logout's paired argument; it gates all flushing in run and is passed back as
	 * forceLogout's paired argument.
	 */
	final boolean sendToServer;
	/**
	 * Built on the main looper by runLogoutTask; run posts its final step here.
	 */
	final Handler handler;
	final String title;
	final String message;
	/**
	 * Holds logout's loginFlag and is passed on as forceLogout's loginFlag.
	 */
	final boolean navigateToLogin;
	final int action;
	final boolean skipNavigation;

	LogoutTask(final boolean sendToServer, final Handler handler, final String title,
					  final String message, final boolean navigateToLogin, final int action,
					  final boolean skipNavigation) {
		this.sendToServer = sendToServer;
		this.handler = handler;
		this.title = title;
		this.message = message;
		this.navigateToLogin = navigateToLogin;
		this.action = action;
		this.skipNavigation = skipNavigation;
	}

	@Override
	public void run() {
		// let's make sure that send queue is empty.
		if (sendToServer && NetworkUtils.isNetworkAvailable()) {
			// Polls every 500 ms until the send queue stops executing; an interrupt only re-sets
			// the thread's interrupt flag, and the loop continues.
			while (CommunicationService.getInstance().getSendQueue().isExecuting()) {
				FileLogger.debug("LogoutHandler", "Send queue is executing.");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			FileLogger.debug("LogoutHandler", "Send queue executing over. Check for ang lingering task.");
			// Items still queued with nothing executing are pushed through explicitly, after every
			// StitchRecord is set to state 3 and saved.
			if (CommunicationService.getInstance().getSendQueueSize() > 0 &&
					(!CommunicationService.getInstance().getSendQueue().isExecuting() && NetworkUtils.isNetworkAvailable())) {
				// Processing is not in progress after all. Update the stitch records and process the queue.
				ArrayList<StitchRecord> stitchEntries = DatabaseManager.getInstance().getAll(StitchRecord.class, null);
				for (StitchRecord entry : stitchEntries) {
					entry.state = 3;
					DatabaseManager.getInstance().save(entry);
				}
				// processAll runs on its own thread but is joined, so this task blocks until it
				// finishes; exceptions from it are logged and the logout goes on.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							CommunicationService.getInstance().getSendQueue().processAll();
						} catch (Exception e) {
							FileLogger.error("LogoutHandler", "Error processing send queue.", e);
						}
					}
				});
				thread.start();
				try {
					thread.join();
				} catch (InterruptedException e) {
					FileLogger.error("LogoutHandler", "Thread interrupted.");
					thread.interrupt();
				}
			}

			while (MobileUsageCommTask.isSendInProgress()) {
				FileLogger.debug("LogoutHandler", "Mobile events call is in progress...");
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			// Send Mobile Events to server
			ArrayList<MobileUsage> list = DatabaseManager.getInstance().getAllOrdered(MobileUsage.class,
					null, "TIMESTAMP ASC");
			FileLogger.debug("LogoutHandler", "Send queue processing over. Mobile event size : " + list.size());
			// Rows are read oldest first by TIMESTAMP and sent only when the send queue is empty
			// and the network is up.
			if (list.size() > 0) {
				if (CommunicationService.getInstance().getSendQueueSize() == 0 && NetworkUtils.isNetworkAvailable()) {
					// Lists.partition yields consecutive batches of at most 20; for example, 45
					// rows give batches of 20, 20 and 5, each queued as one MobileUsageCommTask.
					List<List<MobileUsage>> chunkList = Lists.partition(list, 20);
					for (List<MobileUsage> sublist : chunkList) {
						FileLogger.debug("LogoutHandler", "Adding mobile event request to queue for event : " + sublist.size());
						CommunicationService.getInstance()
								.enqueue(new MobileUsageCommTask(sublist, false, true, null));
					}
					// Wait until the queued mobile event requests are sent
					while (CommunicationService.getInstance().getGetDataQueueSize() > 0) {
						// Polls the get-data queue size, not the send queue size, once a second
						// until it reaches zero.
						FileLogger.debug("LogoutHandler",
								"Sending Mobile Events. Queue Size : " + CommunicationService.getInstance().getGetDataQueueSize());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				} else {
					FileLogger.debug("LogoutHandler", "Either send queue is not empty or data connection is not there.");
				}
			}
		} else {
			// Without sendToServer or a network nothing is flushed, and the logout still proceeds.
			FileLogger.error("LogoutHandler", "sendToServer is disabled or internet is off. Don't clear queue and process logout.");
		}

		// Reached whether or not anything was flushed: the auth request starts on the handler's
		// main thread with this task as its payload.
		handler.post(new AuthRequestRunnable(this));
	}
}
