/*
 * Shares a time-limited tracking link in chat. start() first looks in the local database for a
 * link whose time to live has not passed. If there is none, it queues a server task to create one,
 * and on success reads the database again and sends the link. If a live link exists, it builds a
 * dialog offering either to send that link or to replace it. Replacing expires the old link
 * through a second server task, then creates a new one. The built dialog is kept in a field so
 * dismiss() can close it.
 */
package app.attachment;

import android.content.DialogInterface;
import android.os.Message;
import android.text.Html;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;
import database.DatabaseManager;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeCreateCommTask;
import com.evvivan.smartfleet.communication.commTasks.utilities.trackMe.TrackMeExpireCommTask;
import com.evvivan.smartfleet.dbobjects.TrackMeLink;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.auth.UserManager;

import java.util.ArrayList;
import java.util.Locale;

public class TrackMeSender extends Sender {

	/**
	 * Set by start() when a live link exists; cleared by dismiss() after closing it.
	 */
	private AppDialog dialog;
	private final TrackMeSendCallback sendCallback;

	public TrackMeSender(TrackMeSendCallback callback) {
		super(BaseApplication.getAppContext().getString(R.string.chat_attach_trackme), R.drawable.chat_ic_trackme,
				null);

		dialog = null;
		this.sendCallback = callback;
	}

	/**
	 * Create new TrackMe link.
	 */
	private boolean createTrackMeLink() {
		if (!NetworkUtils.isNetworkAvailable()) {
			AppNavigator.getInstance().showToast(R.string.no_network_msg, AppNavigator.NETWORK_ERROR);
			return false;
		}

		// Caps the requested duration at 60: a setting of 90 yields 60, a setting of 30 yields 30.
		int duration = Math.min(60, AppSettings.getInstance().getInt("trackme.max.duration", 60));

		AppNavigator.getInstance().showProgress(R.string.trackme_create_link_progress);
		CommunicationService.getInstance().enqueue(
				new TrackMeCreateCommTask(null, System.currentTimeMillis(), duration, new CommunicationHandler() {
					@Override
					public void handleMessage(Message msg) {
						AppNavigator.getInstance().dismissProgress();

						switch (msg.what) {
							case 1:
								// On success the new link is read back from the database and sent
								// only if its time to live is still in the future.
								TrackMeLink link = getActiveLink();
								if (link != null && link.getTimeToLive() > System.currentTimeMillis()) {
									sendLink(link.getUrl());
								}
								break;

							case 0:
								Object data = msg.obj;
								if (data instanceof CommunicationException) {
									// Failures with errorCode 401 and results that are not a
									// CommunicationException show no message.
									if (((CommunicationException) data).errorCode != 401) {
										AppNavigator.getInstance()
												.showMessage(
														BaseApplication.getAppContext().getString(R.string.error),
														AppUtils.getErrorFromMessage(msg));
									}
								}
								break;
						}
					}
				}));

		return true;
	}

	/**
	 * @return active TrackMe link or null.
	 */
	private TrackMeLink getActiveLink() {
		DatabaseManager dbmgr = DatabaseManager.getInstance();
		// Time to live is compared with the current epoch milliseconds, so only unexpired rows
		// match; when several match, the first row returned by the query is used.
		ArrayList links =
				dbmgr.query(TrackMeLink.class, "TIME_TO_LIVE > " + System.currentTimeMillis());

		if (links.isEmpty()) {
			return null;
		}

		return (TrackMeLink) links.get(0);
	}

	public interface TrackMeSendCallback {

		void send(String message, String contextMetadata, String url);
	}

	@Override
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private boolean isMessagingReady() {
		// Sending needs the MESSAGING_MOBILE setting on and a signed-in SendBird user.
		return AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)
				&& com.sendbird.android.SendBird.getCurrentUser() != null;
	}

	@Override
	public boolean isEnabled() {
		// The menu entry is offered only to drivers with the TRACKME setting on.
		return UserManager.getUserRole() == UserType.DRIVER && AppSettings.getInstance()
				.getBoolean("TRACKME", false);
	}

	private void sendLink(String link) {
		// Returns quietly when messaging is not ready, so a link created while messaging is
		// unavailable is never posted.
		if (!isMessagingReady()) {
			return;
		}

		if (link == null || link.trim().length() == 0) {
			FileLogger.warn("SBTrackMeSender", "No TrackMe link send");
			return;
		}

		FileLogger.debug("SBTrackMeSender", "Sending TrackMe link");
		// For a link L the markup is an anchor whose text is L; Html.fromHtml turns it into styled
		// text, and %s formatting inserts its plain text L into the share message.
		String html = "<a href =" + link + ">" + link + "</a >";
		String text = String.format(Locale.US,
				BaseApplication.getAppContext().getString(R.string.trackme_share_msg), Html.fromHtml(html));

		if (sendCallback != null) {
			// The link goes out as message text only, with no metadata or url tag.
			sendCallback.send(text, null, null);
		}
	}

	@Override
	public boolean start() {
		if (!AppSettings.getInstance().getBoolean("TRACKME", false)) {
			AppNavigator.getInstance().showError(R.string.error, R.string.privilege_missing_error_msg);
			return false;
		}

		final TrackMeLink link = getActiveLink();
		// The time to live is checked again because time passes between the query and this line.
		if (link == null || link.getTimeToLive() <= System.currentTimeMillis()) {
			return createTrackMeLink();
		}

		// Formats the expiry as a 12-hour clock time in the default time zone, for example a time
		// to live at 14:05 becomes "02:05 PM".
		String expiry =
				new org.joda.time.DateTime(link.getTimeToLive())
						.toString("hh:mm a", Locale.US);
		String msg = String.format(Locale.US,
				BaseApplication.getAppContext().getString(R.string.chat_attach_trackme_prompt_msg), expiry);

		DialogInterface.OnClickListener sendExistingLink = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				sendLink(link.getUrl());
			}
		};

		DialogInterface.OnClickListener replaceLink = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				// Settings and the messaging session are checked again because they can change
				// while the dialog is open.
				if (!isMessagingReady() || !AppSettings.getInstance().getBoolean("TRACKME", false)) {
					AppNavigator.getInstance().showError(R.string.trackme_title, R.string.unexpected_error_msg);
					return;
				}

				// Expire the current link and create a new one
				AppNavigator.getInstance().showProgress(R.string.trackme_expire_link_progress);

				CommunicationService.getInstance()
						.enqueue(
								new TrackMeExpireCommTask(link.getLinkId(), new CommunicationHandler() {
									@Override
									public void handleMessage(Message msg) {
										AppNavigator.getInstance().dismissProgress();

										switch (msg.what) {
											// Only after the old link is expired is a new one
											// created, and only if the same conditions still hold.
											case 1:
												if (isMessagingReady() && AppSettings.getInstance()
														.getBoolean("TRACKME", false)) {
													createTrackMeLink();
												}
												break;

											case 0:
												AppNavigator.getInstance()
														.showMessage(
																BaseApplication.getAppContext()
																		.getString(R.string.error),
																AppUtils.getErrorFromMessage(msg));
												break;

											default:
												// Other message codes are left to the base handler.
												super.handleMessage(msg);
										}
									}
								}));
			}
		};

		AppDialog.Builder builder = new AppDialog.Builder(AppNavigator.getInstance().getActivity());
		builder.setTitle(getName());
		builder.setMessage(msg);
		// The positive button replaces the link, the negative button sends the existing one.
		builder.setPositiveButton(R.string.chat_attach_trackme_prompt_new, replaceLink);
		builder.setNegativeButton(R.string.chat_attach_trackme_prompt_existing, sendExistingLink);
		builder.setCancelable(true);
		// Stored so dismiss() can close it; create() builds the dialog and this method does not
		// call show().
		dialog = builder.create();
		return true;
	}
}
