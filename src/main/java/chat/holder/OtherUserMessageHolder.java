/*
 * Binds a Sendbird user text message into a chat row: the message text, the time, an edited label,
 * and a link preview card when the custom type is url_preview. Click and long-click callbacks go
 * on both the row and the text view, so a tap on either reaches the same listener. MyTextHolder
 * adds the status view and toggles a bottom padding view from isNextSame, and OtherTextHolder adds
 * the sender's nickname and avatar.
 */
package chat.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ui.MessageListAdapter;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.sendbird.utils.LinkPreview;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.UserMessage;

import org.json.JSONException;

abstract class OtherUserMessageHolder extends BaseMessageHolder
{
	private final TextView    messageText;
	private final TextView    editedText;
	private final TextView    timeText;
	private final ViewGroup   previewContainer;
	private final TextView    previewSite;
	private final TextView    previewTitle;
	private final TextView    previewDescription;
	private final ImageView   previewImage;

	OtherUserMessageHolder(View itemView)
	{
		super(itemView);

		messageText = itemView.findViewById(R.id.text_group_chat_message);
		editedText = itemView.findViewById(R.id.text_group_chat_edited);
		timeText = itemView.findViewById(R.id.text_group_chat_time);
		previewContainer = itemView.findViewById(R.id.url_preview_container);
		previewSite = itemView.findViewById(R.id.text_url_preview_site_name);
		previewTitle = itemView.findViewById(R.id.text_url_preview_title);
		previewDescription = itemView.findViewById(R.id.text_url_preview_description);
		previewImage = itemView.findViewById(R.id.image_url_preview_main);
	}

	@Override
	public void bindMessage(final Context context, final BaseMessage baseMessage, final GroupChannel channel, final boolean isPrevSame, boolean isNextSame, final MessageListAdapter.ClickListener clickListener, final MessageListAdapter.LongClickListener longClickListener, final int position)
	{
		super.bindDate(baseMessage, isNextSame);

		// The cast requires baseMessage to be a UserMessage; any other type throws
		// ClassCastException.
		final UserMessage userMessage = (UserMessage) baseMessage;

		messageText.setText(userMessage.getMessage());
		timeText.setText(AppUtils.formatTimeLocal(userMessage.getCreatedAt()));

		// The edited label is shown only when getUpdatedAt() is greater than 0.
		if (userMessage.getUpdatedAt() > 0)
		{
			editedText.setVisibility(View.VISIBLE);
		}
		else
		{
			editedText.setVisibility(View.GONE);
		}

		// The preview is hidden first so a reused holder that last showed a preview row doesn't
		// keep it. It reappears only when getCustomType() equals "url_preview" and getData() parses.
		previewContainer.setVisibility(View.GONE);

		// The match is exact and case-sensitive, so any other custom type leaves the preview
		// hidden.
		if (userMessage.getCustomType().equals("url_preview"))
		{
			try
			{
				// Shown before parsing, so the catch has to hide it again when the data doesn't
				// parse.
				previewContainer.setVisibility(View.VISIBLE);

				// The preview card is built from the message's JSON data; a parse failure throws
				// JSONException into the catch below.
				final LinkPreview linkPreview = new LinkPreview(userMessage.getData());
				// The site name gets an "@" prefix: "Example" is shown as "@Example".
				previewSite.setText("@" + linkPreview.getSiteName());
				previewTitle.setText(linkPreview.getTitle());
				previewDescription.setText(linkPreview.getDescription());

				// The image loads with no placeholder.
				ImageUtils.loadImageSimple(context, linkPreview.getImage(), previewImage, null);
			}
			catch (JSONException e)
			{
				// Only the container is hidden; the preview text views may still hold a previous
				// row's values, but they are not visible.
				previewContainer.setVisibility(View.GONE);

				FileLogger.error("OtherUserMessageHolder", "OtherUserMessageHolder:bind", e);
			}
		}

		// Both handlers are attached only when a listener is given.
		if (clickListener != null)
		{
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickListener.onUserMessageClick(userMessage);
				}
			});
			messageText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickListener.onUserMessageClick(userMessage);
				}
			});
		}

		if (longClickListener != null)
		{
			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// The position from bindMessage is passed through so the listener knows which
					// row was pressed; returning true marks the long press as handled.
					longClickListener.onUserMessageLongClick(userMessage, position);
					return true;
				}
			});
			messageText.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					longClickListener.onUserMessageLongClick(userMessage, position);
					return true;
				}
			});
		}
	}

	static class MyTextHolder extends OtherUserMessageHolder
	{

		/**
		 * A spacer below the bubble; its visibility follows isNextSame on each bind.
		 */
		private final View paddingView;

		public MyTextHolder(View itemView)
		{
			super(itemView);

			statusView = itemView.findViewById(R.id.message_status_group_chat);
			paddingView = itemView.findViewById(R.id.view_group_chat_padding);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isNextSame, boolean isPrevSame, MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isNextSame, isPrevSame, clickListener, longClickListener, position);

			// Runs after the shared bind so the status view reflects this message.
			updateMessageStatus(baseMessage, channel);

			// When isNextSame is true the spacer is removed, leaving less space under this bubble;
			// otherwise the spacer is shown, and both cases are set on every bind.
			if( isNextSame )
				paddingView.setVisibility(View.GONE);
			else
				paddingView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Incoming text row; the nickname and profile views are found here so bindSender can run after
	 * the shared bind.
	 */
	static class OtherTextHolder extends OtherUserMessageHolder
	{

		public OtherTextHolder(View itemView)
		{
			super(itemView);
			nicknameText = itemView.findViewById(R.id.text_group_chat_nickname);
			profileImage = itemView.findViewById(R.id.image_group_chat_profile);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isNextSame, boolean isPrevSame, MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isNextSame, isPrevSame, clickListener, longClickListener, position);

			// Sender details are bound after the shared fields, using the same isNextSame the base
			// bind received.
			bindSender(context, baseMessage, channel, isNextSame);
		}
	}
}
