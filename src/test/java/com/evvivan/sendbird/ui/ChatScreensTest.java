package com.evvivan.sendbird.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.communication.commTasks.auth.LoginCommTask;
import com.evvivan.smartfleet.utility.LoginMethod;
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
 * The chat jobs as a driver reaches them: the app starts (BaseActivity), the driver logs in against
 * the back-end stand-in, opens the chat tile's screen (SBChatHomeFragment, what HomeFragment's
 * MESSAGES tile opens), and works on the chat stand-in (LocalChatService) through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest
{
	private FleetServer server;
	private final List<Message> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		server = FleetServer.start(FleetServer.DEFAULT_PORT);
		// A fresh chat service and client; the client is set up again as the app start does.
		LocalChatService.getInstance().reset();
		SendbirdManager.init();
		// The chat service knows a user once that user has used chat.
		LocalChatService.getInstance().createUser("102", "Dana Driver", null);
		LocalChatService.getInstance().createUser("103", "Sam Stone", null);
		Robolectric.buildActivity(BaseActivity.class).setup();
	}

	private void logInAndOpenChat(String userName, String password) throws Exception
	{
		CommunicationService.getInstance().enqueue(new LoginCommTask(0, userName, password, LoginMethod.EMAIL,
				new CommunicationHandler(Looper.getMainLooper())
				{
					@Override
					public void handleMessage(Message msg)
					{
						results.add(Message.obtain(msg));
					}
				}));
		await(() -> !results.isEmpty());
		assertEquals(1, results.get(0).what);
		AppNavigator.getInstance().navigateTo(new SBChatHomeFragment());
		idle();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 200 && !condition.call(); i++)
		{
			idle();
			Thread.sleep(25);
		}
		assertTrue("condition not reached", condition.call());
	}

	private static View screen()
	{
		return AppNavigator.getInstance().getTopFragment().getView();
	}

	private static View contactRow(String name) throws Exception
	{
		final RecyclerView[] list = new RecyclerView[1];
		await(() -> {
			list[0] = AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contact_recyclerview);
			if (list[0] == null || list[0].getAdapter() == null)
			{
				return false;
			}
			list[0].measure(0, 0);
			list[0].layout(0, 0, 1000, 2000);
			return rowWithText(list[0], name) != null;
		});
		return rowWithText(list[0], name);
	}

	private static View rowWithText(RecyclerView list, String text)
	{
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
		contactRow(name).performClick();
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatMessageFragment);
		return AppNavigator.getInstance().getTopFragment().getArguments().getString("GROUP_CHANNEL_URL");
	}

	private static List<String> threadTexts()
	{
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
		String first = openThreadWith("Sam Stone");
		assertNotNull(first);

		AppNavigator.getInstance().goBack();
		idle();
		String second = openThreadWith("Sam Stone");

		assertEquals(first, second);
	}

	@Test
	public void aMessageTypedInTheThreadIsSentAndShownAndARepliedMessageArrives() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		final String url = openThreadWith("Sam Stone");
		await(() -> screen().findViewById(R.id.message_edit_text).isEnabled());

		((EditText) screen().findViewById(R.id.message_edit_text)).setText("On my way");
		screen().findViewById(R.id.send_button).performClick();
		await(() -> threadTexts().contains("On my way"));

		LocalChatService.getInstance().sendUserMessage(url, "103", "Thanks");
		await(() -> threadTexts().contains("Thanks"));

		// Both are stored in the channel, in order.
		final List<BaseMessage> stored = new ArrayList<>();
		GroupChannel.getChannel(url, (channel, e) -> channel.createPreviousMessageListQuery().load(10, false,
				(messages, e2) -> stored.addAll(messages)));
		await(() -> stored.size() == 2);
		assertEquals("On my way", stored.get(0).getMessage());
		assertEquals("103", stored.get(1).getSender().getUserId());
	}

	@Test
	public void aNewGroupGetsTheNameAndTheMembersPicked() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		contactRow("Sam Stone");
		SBChatGroupContactPickerFragment picker = new SBChatGroupContactPickerFragment();
		AppNavigator.getInstance().showFragment(picker);
		idle();

		// Fewer than two members: the picker stays.
		screen().findViewById(R.id.contact_picker_positive_btn).performClick();
		idle();
		assertTrue(AppNavigator.getInstance().getTopFragment() instanceof SBChatGroupContactPickerFragment);

		android.widget.ListView list = screen().findViewById(R.id.contact_picker_list);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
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
		assertEquals(3, channel[0].getMemberCount());
	}

	@Test
	public void aDriverWithoutPeerChatSeesTheAdminsButNotTheOtherDrivers() throws Exception
	{
		LocalChatService.getInstance().createUser("101", "Alex Admin", null);
		logInAndOpenChat("driver@demo.test", "Driver#2024");

		assertNotNull(contactRow("Alex Admin"));
		RecyclerView list = AppNavigator.getInstance().getActivity().findViewById(R.id.chat_contact_recyclerview);
		assertEquals(null, rowWithText(list, "Sam Stone"));
	}

	@Test
	public void aSharedTextIsSentToTheContactPickedOnTheSharingScreen() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		SBChatSharingFragment sharing = new SBChatSharingFragment();
		android.os.Bundle args = new android.os.Bundle();
		args.putString("ARGS_KEY_SHARED_MESSAGE", "Follow me: http://127.0.0.1/t/1");
		sharing.setArguments(args);
		AppNavigator.getInstance().pushFragment(sharing);

		final android.widget.ListView contacts = screen().findViewById(R.id.chat_sharing_contacts_list);
		await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
		int position = -1;
		for (int i = 0; i < contacts.getAdapter().getCount(); i++)
		{
			if ("Sam Stone".equals(((com.sendbird.android.User) contacts.getAdapter().getItem(i)).getNickname()))
			{
				position = i;
			}
		}
		contacts.performItemClick(null, position, position);
		await(() -> AppNavigator.getInstance().getTopFragment() instanceof SBChatMessageFragment);

		await(() -> threadTexts().contains("Follow me: http://127.0.0.1/t/1"));
	}

	@Test
	public void aConversationIsListedAndLeavingItTakesItOffTheList() throws Exception
	{
		logInAndOpenChat("admin@demo.test", "Admin#2024");
		String url = openThreadWith("Sam Stone");
		LocalChatService.getInstance().sendUserMessage(url, "103", "Ready");
		AppNavigator.getInstance().goBack();
		idle();

		final RecyclerView channels = AppNavigator.getInstance().getActivity().findViewById(R.id.recycler_group_channel_list);
		await(() -> {
			channels.measure(0, 0);
			channels.layout(0, 0, 1000, 2000);
			return channels.getChildCount() == 1;
		});
		TextView topic = channels.getChildAt(0).findViewById(R.id.text_group_channel_list_topic);
		assertEquals("Sam Stone", topic.getText().toString());

		channels.getChildAt(0).performLongClick();
		idle();
		Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

		await(() -> {
			channels.measure(0, 0);
			channels.layout(0, 0, 1000, 2000);
			return channels.getChildCount() == 0;
		});
		final GroupChannel[] channel = new GroupChannel[1];
		GroupChannel.getChannel(url, (c, e) -> channel[0] = c);
		await(() -> channel[0] != null);
		assertEquals(1, channel[0].getMemberCount());
	}
}
