package com.evvivan.sendbird.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.LoginMethod;
import com.evvivan.smartfleet.utility.pojo.NavItem;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.LocalChatService;

import fleetserver.FleetServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The chat jobs as a user reaches them: the user logs in against the back-end stand-in
 * (FleetServer.shared()), the app starts (BaseActivity) to the home tiles, the chat tile opens
 * SBChatHomeFragment, and the screens work on the chat stand-in (LocalChatService).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest
{
	private FleetServer server;
	/**
	 * Every message the comm tasks send to the handler, in arrival order: logIn expects the login
	 * result at index 0 and the sync result at index 1.
	 */
	private final List<Message> results = new ArrayList<>();
	/**
	 * The started activity's controller; it stays null until logIn runs, and tearDown only closes
	 * it when set.
	 */
	private org.robolectric.android.controller.ActivityController<BaseActivity> app;

	@Before
	public void setUp() throws Exception
	{
		com.evvivan.smartfleet.AppSession.dropLateRequests();
		server = FleetServer.shared();
		server.reset();
		// A fresh chat service and client; the client is set up again as the app start does.
		LocalChatService.getInstance().reset();
		SendbirdManager.init();
		// The chat service knows a user once that user has used chat.
		LocalChatService.getInstance().createUser("u-102", "Dana Driver", null);
		LocalChatService.getInstance().createUser("u-103", "Sam Stone", null);
	}

	/**
	 * Ends the app as a closed activity does: its chat screens take their handlers off
	 * ConnectionManager, which otherwise (static, kept between tests) hands the next test's connect
	 * to this test's screens.
	 */
	@After
	public void tearDown()
	{
		if (app != null)
		{
			// Runs the lifecycle in the order Android requires; the idle then runs the work those
			// callbacks post.
			app.pause().stop().destroy();
			idle();
		}
	}

	/**
	 * Bound to the main looper, so its messages are only delivered while await idles that looper.
	 */
	private final CommunicationHandler handler = new CommunicationHandler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A copy is kept because the looper recycles the original message once handleMessage
			// returns.
			results.add(Message.obtain(msg));
		}
	};

	/**
	 * Logs in and syncs the user's settings (the privileges: MESSAGING_MOBILE) with the login
	 * screen's tasks, past the EULA and first setup; the app then starts to the home tiles, and the
	 * chat tile is tapped.
	 */
	private void logInAndOpenChat(String userName, String password) throws Exception
	{
		// Holds only if openChatTile found a tile titled as chat and its click pushed the chat
		// home during that method's idle.
		openChatTile(logIn(userName, password));
		assertTrue(AppNavigator.getInstance().getTopFragment() instanceof SBChatHomeFragment);
	}

	private HomeFragment logIn(String userName, String password) throws Exception
	{
		// Request id 0. A result whose what is 1 counts as success for both tasks, and the
		// assertion message adds the result object and the server's requests so a failure shows
		// what the server saw.
		CommunicationService.getInstance().enqueue(new LoginCommTask(0, userName, password, LoginMethod.EMAIL, handler));
		await(() -> results.size() == 1);
		assertEquals(results.get(0).obj + " " + server.received(), 1, results.get(0).what);
		CommunicationService.getInstance().enqueue(new SyncCommTask(handler));
		// The sync is enqueued only after the login result arrived, so its message is the second
		// in the list.
		await(() -> results.size() == 2);
		assertEquals(results.get(1).obj + " " + server.received(), 1, results.get(1).what);
		// These flags are set by hand so the app start skips the EULA and first-setup screens and
		// lands on the home tiles.
		UserManager.setUserInfoDownloaded(true);
		UserManager.setUserConfirmed(true);
		UserManager.setEulaAcceptTime(System.currentTimeMillis());
		UserManager.setFirstSetupTime(System.currentTimeMillis());
		// The home screen's equipment walkthrough, shown once after the first setup, already seen.
		com.evvivan.framework.util.AppPreferences.getInstance().putBoolean("APP_EQUIPMENT_DASHBOARD_TUTORIAL_SHOWN", true);

		// setup() takes the activity through create, start and resume. The idle lets the navigator
		// show its first fragment, which the cast below requires to be HomeFragment.
		app = Robolectric.buildActivity(BaseActivity.class).setup();
		idle();
		return (HomeFragment) AppNavigator.getInstance().getTopFragment();
	}

	private static void openChatTile(HomeFragment home)
	{
		// Tiles are read from the grid's adapter, not its child views, so no layout pass is
		// needed.
		ListAdapter tiles = ((GridView) home.getView().findViewById(R.id.home_grid)).getAdapter();
		String chat = BaseApplication.getAppContext().getString(R.string.home_item_title_chat);
		for (int i = 0; i < tiles.getCount(); i++)
		{
			// Matched by the title string resource. If no tile matches, nothing is clicked and the
			// caller's fragment check fails.
			if (chat.equals(((NavItem) tiles.getItem(i)).getTitle()))
			{
				// Called directly with no parent or view; the position is also passed as the id.
				home.onItemClick(null, null, i, i);
			}
		}
		idle();
	}

	private static void idle()
	{
		// Runs every task already due on the main looper, without moving the clock.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call() && System.currentTimeMillis() < deadline)
		{
			idle();
			Thread.sleep(20);
		}
		// The condition is checked once more, so a timeout fails here with this message rather
		// than passing silently.
		assertTrue("condition not reached", condition.call());
	}

	private static View screen()
	{
		return AppNavigator.getInstance().getTopFragment().getView();
	}

	private static View contactRow(String name) throws Exception
	{
		// A one-element array lets the lambda hand the found list out, since lambdas can capture
		// only effectively final locals.
		final RecyclerView[] list = new RecyclerView[1];
		await(() -> {
			list[0] = AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contact_recyclerview);
			// The list or its adapter may not exist yet on early rounds; those rounds simply poll
			// again.
			if (list[0] == null || list[0].getAdapter() == null)
			{
				return false;
			}
			// measure(0, 0) means unspecified size. The layout gives the RecyclerView a 1000 by
			// 2000 area to bind rows into; without it getChildCount stays 0. Layout runs on every
			// round because contacts may arrive between rounds.
			list[0].measure(0, 0);
			list[0].layout(0, 0, 1000, 2000);
			return rowWithText(list[0], name) != null;
		});
		return rowWithText(list[0], name);
	}

	private static View rowWithText(RecyclerView list, String text)
	{
		// Only laid-out children are searched. The first row whose nickname equals the text
		// exactly, including case, is returned; otherwise null.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView name = list.getChildAt(i).findViewById(R.id.text_user_list_nickname);
			if (name != null && text.equals(name.getText().toString()))
			{
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String openThreadWith(String name) throws Exception
	{
		// contactRow either returns the row or fails inside await, so the click always has a
		// target.
		contactRow(name).performClick();
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatMessageFragment);
		// The opened thread's channel is identified by the fragment's GROUP_CHANNEL_URL argument,
		// which the tests compare and look up.
		return AppNavigator.getInstance().getTopFragment().getArguments().getString("GROUP_CHANNEL_URL");
	}

	private static List<String> threadTexts()
	{
		// Lays the thread list out and collects the text of each message row; rows without a text
		// view are skipped.
		RecyclerView list = screen().findViewById(R.id.recycler_group_chat);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView text = list.getChildAt(i).findViewById(R.id.text_group_chat_message);
			if (text != null)
			{
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void tappingAContactOpensTheOneToOneThreadAndTheSameChannelIsReused() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		// Opening the same contact twice must yield one channel url, so the second open reuses the
		// channel rather than making another.
		String first = openThreadWith("Sam Stone");
		assertNotNull(first);

		// Going back and idling returns to the contact list before the second open.
		AppNavigator.getInstance().goBack();
		idle();
		String second = openThreadWith("Sam Stone");

		assertEquals(first, second);
	}

	@Test
	public void tappingAChatNotificationOpensItsThread() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		String url = openThreadWith("Sam Stone");
		// Leaves the thread so that only the notification's intent can bring it back to the top.
		AppNavigator.getInstance().goHome();
		idle();

		// The chat service's push reaches the app's messaging service, which posts the notification.
		java.util.Map<String, String> push = new java.util.HashMap<>();
		push.put("message", "Sam Stone: Ready");
		// The notification's target is taken from this payload's channel url, so the test can
		// check the thread it opens.
		push.put("sendbird", "{\"channel\":{\"channel_url\":\"" + url + "\"}}");
		Robolectric.buildService(com.evvivan.smartfleet.fcm.FCMListenerServiceImpl.class).create().get()
				.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("sendbird", push, null));
		// The notification is looked up by id 1006, the id the chat push is posted under.
		android.app.Notification shown = Shadows.shadowOf((android.app.NotificationManager) BaseApplication.getAppContext()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1006);

		// Delivers the saved intent of the notification's PendingIntent to the running activity,
		// as a tap does while the app is open.
		app.newIntent(Shadows.shadowOf(shown.contentIntent).getSavedIntent());
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatMessageFragment);
		assertEquals(url, AppNavigator.getInstance().getTopFragment().getArguments().getString("GROUP_CHANNEL_URL"));
	}

	@Test
	public void aMessageTypedInTheThreadIsShownThere_andAsTheChannelsLastMessageInTheList() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		final String url = openThreadWith("Sam Stone");
		// Typing waits until the input is enabled after the thread opens.
		await(() -> screen().findViewById(R.id.message_edit_text).isEnabled());

		((EditText) screen().findViewById(R.id.message_edit_text)).setText("On my way");
		screen().findViewById(R.id.send_button).performClick();
		await(() -> threadTexts().contains("On my way"));

		final List<BaseMessage> stored = new ArrayList<>();
		GroupChannel.getChannel(url, (channel, e) -> channel.createPreviousMessageListQuery().load(10, false,
				(messages, e2) -> stored.addAll(messages)));
		await(() -> stored.size() == 1);
		// u-101 is the sender id the logged-in admin uses on the chat service.
		assertEquals("u-101", stored.get(0).getSender().getUserId());

		AppNavigator.getInstance().goBack();
		idle();
		final RecyclerView channels = AppNavigator.getInstance().getActivity().findViewById(R.id.recycler_group_channel_list);
		// Once back, the conversations list must show exactly one channel, whose only row holds
		// the last message.
		await(() -> channelRows(channels) == 1);
		TextView last = channels.getChildAt(0).findViewById(R.id.text_group_channel_list_message);
		assertEquals("On my way", last.getText().toString());
	}

	private static int channelRows(RecyclerView channels)
	{
		channels.measure(0, 0);
		channels.layout(0, 0, 1000, 2000);
		return channels.getChildCount();
	}

	@Test
	public void aNewGroupGetsTheNameAndTheMembersPicked() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		// Called only to wait until the contacts have loaded; the row itself is not used.
		contactRow("Sam Stone");
		// The conversations tab's button opens the menu: new chat, new group.
		AppNavigator.getInstance().getActivity().findViewById(R.id.fab_group_channel_list).performClick();
		// The button's menu is the latest popup window; its second child is the new-group entry.
		android.widget.PopupWindow menu = Shadows.shadowOf(BaseApplication.getInstance()).getLatestPopupWindow();
		((android.view.ViewGroup) menu.getContentView()).getChildAt(1).performClick();
		idle();
		assertTrue(AppNavigator.getInstance().getTopFragment() instanceof SBChatGroupContactPickerFragment);

		// Fewer than two members: the picker stays.
		screen().findViewById(R.id.contact_picker_positive_btn).performClick();
		idle();
		// With nothing picked, the positive button leaves the picker on top.
		assertTrue(AppNavigator.getInstance().getTopFragment() instanceof SBChatGroupContactPickerFragment);

		android.widget.ListView list = screen().findViewById(R.id.contact_picker_list);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// Clicks every laid-out row, which picks both contacts made in setUp.
		for (int i = 0; i < list.getChildCount(); i++)
		{
			list.getChildAt(i).performClick();
		}
		screen().findViewById(R.id.contact_picker_positive_btn).performClick();
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatGroupSetNameFragment);

		((EditText) screen().findViewById(R.id.chat_grp_name_text)).setText("Night shift");
		screen().findViewById(R.id.chat_grp_start_btn).performClick();
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatMessageFragment);

		String url = AppNavigator.getInstance().getTopFragment().getArguments().getString("GROUP_CHANNEL_URL");
		final GroupChannel[] channel = new GroupChannel[1];
		GroupChannel.getChannel(url, (c, e) -> channel[0] = c);
		await(() -> channel[0] != null);
		assertEquals("Night shift", channel[0].getName());
		// Three members: the two picked contacts plus the admin who made the group.
		assertEquals(3, channel[0].getMemberCount());
	}

	@Test
	public void aDriverWithoutPeerChatSeesTheAdminsButNotTheOtherDrivers() throws Exception
	{
		// Created before login so the driver's contacts include an admin to show.
		LocalChatService.getInstance().createUser("u-101", "Alex Admin", null);
		logInAndOpenChat("driver@demo.test", "Driver#2024");

		assertNotNull(contactRow("Alex Admin"));
		RecyclerView list = AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contact_recyclerview);
		// contactRow already waited for the loaded list, so a missing row here means the driver is
		// not shown Sam Stone.
		assertEquals(null, rowWithText(list, "Sam Stone"));
	}

	@Test
	public void aSharedTextIsSentToTheContactPickedOnTheSharingScreen() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		// The sharing screen is pushed directly with the shared text as its argument, as a share
		// intent would open it.
		SBChatSharingFragment sharing = new SBChatSharingFragment();
		android.os.Bundle args = new android.os.Bundle();
		args.putString("ARGS_KEY_SHARED_MESSAGE", "Follow me: http://127.0.0.1/t/1");
		sharing.setArguments(args);
		AppNavigator.getInstance().pushFragment(sharing);

		final android.widget.ListView contacts = screen().findViewById(R.id.chat_sharing_contacts_list);
		await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
		int position = -1;
		// Takes the position of Sam Stone in the adapter; it stays -1 if he is absent.
		for (int i = 0; i < contacts.getAdapter().getCount(); i++)
		{
			if ("Sam Stone".equals(((com.sendbird.android.User) contacts.getAdapter().getItem(i)).getNickname()))
			{
				position = i;
			}
		}
		// Clicks by position with no view, which runs the list's item click listener.
		contacts.performItemClick(null, position, position);
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatMessageFragment);

		// The shared text must arrive in the opened thread as a sent message.
		await(() -> threadTexts().contains("Follow me: http://127.0.0.1/t/1"));
	}

	@Test
	public void aReplyArrivesInTheOpenThread_andLeavingTheConversationTakesItOffTheList() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		String url = openThreadWith("Sam Stone");
		LocalChatService.getInstance().sendUserMessage(url, "u-103", "Ready");
		await(() -> threadTexts().contains("Ready"));
		AppNavigator.getInstance().goBack();
		idle();

		final RecyclerView channels = AppNavigator.getInstance().getActivity().findViewById(R.id.recycler_group_channel_list);
		await(() -> channelRows(channels) == 1);
		// A one-to-one row is titled with the other member's name.
		TextView topic = channels.getChildAt(0).findViewById(R.id.text_group_channel_list_topic);
		assertEquals("Sam Stone", topic.getText().toString());

		// A long click opens the channel options. Item 0 leaves the conversation, and the positive
		// button confirms.
		channels.getChildAt(0).performLongClick();
		idle();
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		await(() -> channelRows(channels) == 0);
		final GroupChannel[] channel = new GroupChannel[1];
		GroupChannel.getChannel(url, (c, e) -> channel[0] = c);
		await(() -> channel[0] != null);
		// After the admin leaves, only Sam Stone remains, so the channel has one member.
		assertEquals(1, channel[0].getMemberCount());
	}

	@Test
	public void notificationsTurnedOffForAConversationStayOff_andAreOfferedAsTheCurrentChoice() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		String url = openThreadWith("Sam Stone");
		LocalChatService.getInstance().sendUserMessage(url, "u-103", "Ready");
		AppNavigator.getInstance().goBack();
		idle();
		final RecyclerView channels = AppNavigator.getInstance().getActivity().findViewById(R.id.recycler_group_channel_list);
		await(() -> channelRows(channels) == 1);

		channels.getChildAt(0).performLongClick();
		idle();
		// Item 1 of the channel options opens the notification choices.
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// Item 1 of that second dialog picks notifications off.
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final GroupChannel[] channel = new GroupChannel[1];
		// The channel is fetched again on each round because the new option is saved
		// asynchronously.
		await(() -> {
			GroupChannel.getChannel(url, (c, e) -> channel[0] = c);
			idle();
			return channel[0] != null && channel[0].getMyPushTriggerOption() == GroupChannel.PushTriggerOption.OFF;
		});

		channels.getChildAt(0).performLongClick();
		idle();
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// Reopening the choices must show the saved option, index 1, as the checked item.
		assertEquals(1, org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void searchKeepsTheContactsWhoseNameHoldsTheText_andSaysSoWhenNoneDoes() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		RecyclerView list = (RecyclerView) contactRow("Sam Stone").getParent();
		EditText search = AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contact_search);

		// "STO" keeps Sam Stone, so matching ignores case, while Dana Driver, whose name has no
		// "sto", is filtered out.
		search.setText("STO");
		idle();
		// A fresh layout is needed because the filtered adapter changed the rows.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		assertNotNull(rowWithText(list, "Sam Stone"));
		assertEquals(null, rowWithText(list, "Dana Driver"));

		// "zz" matches no name, so the contacts tab shows its empty-search message.
		search.setText("zz");
		idle();
		assertTrue(hasText(AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contacts_no_data_view),
				BaseApplication.getAppContext().getString(R.string.chat_search_empty_msg)));
	}

	@Test
	public void withoutNetworkTheContactsTabShowsTheNoNetworkMessage() throws Exception
	{
		HomeFragment home = logIn("admin@demo.test", "Admin#2024");
		// Removes the network after login but before the chat tile opens, so the chat screens
		// start without a connection.
		Shadows.shadowOf((android.net.ConnectivityManager) BaseApplication.getAppContext()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openChatTile(home);

		final String noNetwork = BaseApplication.getAppContext().getString(R.string.no_network_msg);
		await(() -> hasText(AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contacts_no_data_view), noNetwork));
		assertTrue(server.received().stream().noneMatch(r -> r.contains("v1/users/view.json")));
	}

	private static boolean hasText(View view, String text)
	{
		// Searches depth-first. Only a shown TextView whose text equals the given text counts;
		// contentEquals compares against any CharSequence.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()))
		{
			return true;
		}
		if (view instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				if (hasText(((android.view.ViewGroup) view).getChildAt(i), text))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aDocumentPickedFromTheGalleryIsSentAsAFileAndKeptAsTheLocalCopy_unlessOverTheSizeLimit() throws Exception
	{
		// Registers the document provider under the authority that the picked uris use.
		Robolectric.setupContentProvider(PickedDocuments.class, "chat.test.documents");
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		final String url = openThreadWith("Sam Stone");
		await(() -> screen().findViewById(R.id.message_edit_text).isEnabled());

		// What the document picker (the gallery sender's request 13) returns: first over a limit
		// of 0 MB (refused), then within the default 25 MB.
		android.content.Intent picked = new android.content.Intent()
				.setData(android.net.Uri.parse("content://chat.test.documents/report.pdf"));
		com.evvivan.smartfleet.utility.AppSettings.getInstance().setString("attachment.size.msg", "0");
		// Request code 13 routes the result to the document sender. It is handed straight to the
		// fragment, as the picker's answer would arrive.
		AppNavigator.getInstance().getTopFragment().onActivityResult(13, android.app.Activity.RESULT_OK, picked);
		com.evvivan.smartfleet.utility.AppSettings.getInstance().setString("attachment.size.msg", null);
		AppNavigator.getInstance().getTopFragment().onActivityResult(13, android.app.Activity.RESULT_OK, picked);

		final List<BaseMessage> stored = new ArrayList<>();
		await(() -> {
			stored.clear();
			GroupChannel.getChannel(url, (channel, e) -> channel.createPreviousMessageListQuery().load(10, false,
					(messages, e2) -> stored.addAll(messages)));
			idle();
			return stored.size() >= 1;
		});
		// Exactly one stored message shows the first pick, over the 0 MB limit, was refused and
		// only the second was sent.
		assertEquals(1, stored.size());
		com.sendbird.android.FileMessage sent = (com.sendbird.android.FileMessage) stored.get(0);
		assertEquals("report.pdf", sent.getName());
		assertEquals("application/pdf", sent.getType());
		// The sent file must have a local record pointing at a non-empty copy of the picked bytes.
		app.chat.storage.SentFile local = com.evvivan.sendbird.utils.ChatUtils.findMessageRecord(sent);
		assertNotNull(local);
		assertTrue(new java.io.File(local.getFilePath()).length() > 0);
	}

	@Test
	public void aPhotoFromTheCameraAndFromTheGallery_andAVoiceNote_areSentAndShownInTheThread() throws Exception
	{
		Robolectric.setupContentProvider(PickedDocuments.class, "chat.test.documents");
		Robolectric.setupContentProvider(MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
		// Camera and microphone permissions and the microphone feature are granted up front, so
		// the app raises no prompt or refusal.
		Shadows.shadowOf(BaseApplication.getInstance()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
		Shadows.shadowOf(BaseApplication.getAppContext().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_MICROPHONE, true);
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		final String url = openThreadWith("Sam Stone");
		await(() -> screen().findViewById(R.id.message_edit_text).isEnabled());
		org.robolectric.shadows.ShadowActivity activity = Shadows.shadowOf(AppNavigator.getInstance().getActivity());

		// The camera (menu item 0, its photo option) writes the picture to the output the app names.
		attach(0);
		// The camera intent is the next activity started for a result; its EXTRA_OUTPUT uri was
		// made through MediaStoreStandIn.insert.
		android.content.Intent camera = activity.getNextStartedActivityForResult().intent;
		try (java.io.OutputStream out = BaseApplication.getAppContext().getContentResolver()
				.openOutputStream((android.net.Uri) camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)))
		{
			// Writes a few bytes so the photo file is not empty when it is sent.
			out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});
		}
		// Returns the camera result with no data, since the picture is already at the output uri.
		activity.receiveResult(camera, android.app.Activity.RESULT_OK, null);
		// The gallery (menu item 1, its photo option) hands back a document's uri.
		attach(1);
		// The gallery answer carries a document uri; its type comes from the name truck.png.
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
				new android.content.Intent().setData(android.net.Uri.parse("content://chat.test.documents/truck.png")));
		// A voice note: the send button held past a second. Robolectric's recorder writes nothing, so
		// what the microphone took goes into the recorder's file (the voice sender's saved state).
		View send = screen().findViewById(R.id.send_button);
		send.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		// The recorder's target file is read from the saved state of the Sender kept in the send
		// button's tag and filled before release.
		java.nio.file.Files.write(java.nio.file.Paths.get(((android.os.Bundle) ((app.attachment.Sender) send.getTag()).saveState())
				.getString("audioFilePath")), new byte[]{0, 0, 0, 24});
		// Moves the looper clock 1.5 s, past the one-second hold that a voice note needs.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		send.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));

		final List<String> types = new ArrayList<>();
		await(() -> {
			types.clear();
			GroupChannel.getChannel(url, (channel, e) -> channel.createPreviousMessageListQuery().load(10, false, (messages, e2) -> {
				for (BaseMessage message : messages)
				{
					types.add(((com.sendbird.android.FileMessage) message).getType());
				}
			}));
			idle();
			return types.size() >= 3;
		});
		assertEquals(3, types.size());
		// Types are checked in the order sent: camera jpeg, gallery png, then the voice note's
		// audio type.
		assertTrue(types.toString(), types.get(0).equals("image/jpeg") && types.get(1).equals("image/png") && types.get(2).startsWith("audio"));
		RecyclerView thread = screen().findViewById(R.id.recycler_group_chat);
		thread.measure(0, 0);
		thread.layout(0, 0, 1000, 2000);
		// All three file messages appear as rows in the thread.
		assertEquals(3, thread.getChildCount());

		// A press shorter than a second sends nothing; the tooltip over the button says why.
		send.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		send.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		// The press took no clock time, so it counts as too short; 400 ms of idling lets the
		// tooltip appear.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
		android.widget.PopupWindow tooltip = Shadows.shadowOf(BaseApplication.getInstance()).getLatestPopupWindow();
		assertTrue(tooltip.isShowing());
		assertEquals(BaseApplication.getAppContext().getString(R.string.sb_audio_tooltip_too_short),
				((TextView) tooltip.getContentView().findViewById(R.id.audio_tooltip_text)).getText().toString());
	}

	/** Opens the attachment menu, taps its item (0 camera, 1 gallery) and, on the sheet that follows, the photo option. */
	private static void attach(int item)
	{
		// Opens the attachment popup; 300 ms of clock lets it show before its child is tapped.
		screen().findViewById(R.id.attachment).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		((android.view.ViewGroup) Shadows.shadowOf(BaseApplication.getInstance()).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
		idle();
		// The next sheet is the latest dialog; its first option is the photo one.
		RecyclerView options = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.message_bottomsheet_recyclerView);
		options.measure(0, 0);
		options.layout(0, 0, 1000, 1000);
		options.getChildAt(0).performClick();
		idle();
	}

	/** The phone's media store as the camera sees it: an entry made for the app is a file under its relative path. */
	public static class MediaStoreStandIn extends android.content.ContentProvider
	{
		/**
		 * Maps each handed-out uri to its file. Ids are the map size plus one, so the first insert
		 * gets 1 and the second 2.
		 */
		private final java.util.Map<android.net.Uri, java.io.File> files = new java.util.HashMap<>();

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values)
		{
			// The file sits under public external storage at the RELATIVE_PATH the caller gave,
			// named by its DISPLAY_NAME.
			java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(values.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH));
			dir.mkdirs();
			android.net.Uri entry = android.content.ContentUris.withAppendedId(uri, files.size() + 1);
			files.put(entry, new java.io.File(dir, values.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME)));
			return entry;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException
		{
			// Only uris returned by insert resolve to a file, opened in the mode the caller asked
			// for.
			return android.os.ParcelFileDescriptor.open(files.get(uri), android.os.ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			return null;
		}

		@Override
		public String getType(android.net.Uri uri)
		{
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/**
	 * A document provider as a file picker hands one out: name, size, type (by the uri's name) and the bytes.
	 */
	public static class PickedDocuments extends android.content.ContentProvider
	{
		private java.io.File file() throws java.io.IOException
		{
			// Every uri serves this one file, written once on first use; only the uri's name sets
			// the reported name and type.
			java.io.File file = new java.io.File(getContext().getFilesDir(), "picked.pdf");
			if (!file.exists())
			{
				try (java.io.FileOutputStream out = new java.io.FileOutputStream(file))
				{
					out.write("%PDF-1.4 route sheet".getBytes("UTF-8"));
				}
			}
			return file;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			// The columns asked for (none known to it stay empty), as a documents provider answers.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection != null ? projection
					: new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
			try
			{
				// MatrixCursor's row builder skips columns that are not in the projection, so only
				// the asked-for name and size are filled.
				cursor.newRow().add(android.provider.OpenableColumns.DISPLAY_NAME, uri.getLastPathSegment())
						.add(android.provider.OpenableColumns.SIZE, file().length());
			}
			catch (java.io.IOException e)
			{
				throw new IllegalStateException(e);
			}
			return cursor;
		}

		@Override
		public String getType(android.net.Uri uri)
		{
			// The type is guessed from the file name: report.pdf gives application/pdf and
			// truck.png gives image/png, as the tests assert.
			return java.net.URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException
		{
			try
			{
				// Opened read-only whatever mode is asked, since the picked document is only read.
				return android.os.ParcelFileDescriptor.open(file(), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
			}
			catch (java.io.IOException e)
			{
				// An IOException becomes FileNotFoundException, the only checked exception
				// openFile may throw.
				throw new java.io.FileNotFoundException(e.getMessage());
			}
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}
