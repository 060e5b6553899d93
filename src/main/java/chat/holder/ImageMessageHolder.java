/*
 * Binds a Sendbird image file message into a chat row: the time, a thumbnail loaded through
 * ImageUtils, and click and long-click handlers that pass the message on. An unsent message, with
 * id 0, is drawn from the local file attached to its send parameters. A sent one is drawn from its
 * first server thumbnail or from its full URL. MyImageHolder adds the message status after
 * binding, and OtherImageHolder adds the sender's nickname and avatar.
 */
package chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import chat.ui.MessageListAdapter;

import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;

import java.util.ArrayList;

/**
 * Shows an image file message as a thumbnail. A "GIF" label is shown when getType() contains "gif" in
 * any case.
 */
abstract class ImageMessageHolder extends BaseMessageHolder
{
	private final TextView    timeText;
	private final ImageView   thumbnail;
	private final TextView    gifLabel;

	ImageMessageHolder(View itemView)
	{
		super(itemView);

		timeText = itemView.findViewById(R.id.text_group_chat_time);
		thumbnail = itemView.findViewById(R.id.image_group_chat_file_thumbnail);
		gifLabel = itemView.findViewById(R.id.cell_image_gif_label);
	}



	/**
	 * The cast below requires baseMessage to be a FileMessage; any other type throws
	 * ClassCastException.
	 */
	@Override
	public void bindMessage(final Context context, final BaseMessage baseMessage, GroupChannel channel, final boolean isPrevSame, boolean isNextSame, final MessageListAdapter.ClickListener clickListener, final MessageListAdapter.LongClickListener longClickListener, int position)
	{
		super.bindDate(baseMessage, isNextSame);

		final FileMessage message = (FileMessage) baseMessage;

		timeText.setText(AppUtils.formatTimeLocal(message.getCreatedAt()));

		// When getMessageId() returns 0, the image is loaded from the local file reached through getMessageParams().getFile().
		// Nothing is loaded if either of those is null.
		if( message.getMessageId() == 0 )
		{
			// The label is hidden for a local file even when it is a GIF.
			gifLabel.setVisibility(View.GONE);

			if(message.getMessageParams() != null && message.getMessageParams().getFile() != null)
			{
				ImageUtils.loadImageSimple(context, message.getMessageParams().getFile().getAbsolutePath(), thumbnail, null);
			}
		}
		else
		{

			// The cast requires getThumbnails() to return an ArrayList instance; any other list
			// type throws ClassCastException.
			ArrayList<FileMessage.Thumbnail> thumbnails = (ArrayList<FileMessage.Thumbnail>) message.getThumbnails();

			// Only the first thumbnail is used. For GIFs the full getUrl() image is loaded with that
			// thumbnail passed alongside it. Other images load just the thumbnail.
			if (thumbnails.size() > 0)
			{
				if (message.getType().toLowerCase().contains("gif"))
				{
					gifLabel.setVisibility(View.VISIBLE);

					// The image the recycled view currently shows is passed along with the URLs,
					// so the row has something to display while loading.
					ImageUtils.loadImageWithThumbnail(context, message.getUrl(), thumbnail, thumbnails.get(0).getUrl(), thumbnail.getDrawable());
				}
				else
				{
					gifLabel.setVisibility(View.GONE);

					// A thumbnail is smaller than the full image, so a still image never fetches
					// getUrl() when a thumbnail exists.
					ImageUtils.loadImageSimple(context, thumbnails.get(0).getUrl(), thumbnail, thumbnail.getDrawable());
				}
			}
			else
			{
				// With no thumbnails, the full getUrl() image is loaded in both cases.
				if (message.getType().toLowerCase().contains("gif"))
				{
					gifLabel.setVisibility(View.VISIBLE);

					ImageUtils.loadImageWithThumbnail(context, message.getUrl(), thumbnail, null, thumbnail.getDrawable());
				}
				else
				{
					gifLabel.setVisibility(View.GONE);

					ImageUtils.loadImageSimple(context, message.getUrl(), thumbnail, thumbnail.getDrawable());
				}
			}
		}

		// Both handlers hand the message to the adapter's listeners; no opening or downloading
		// happens in this holder.
		if (clickListener != null)
		{
			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					clickListener.onFileMessageClick(message);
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
					longClickListener.onFileMessageLongClick(message);
					return true;
				}
			});
		}
	}

	/**
	 * Outgoing image row; the status view is found here so updateMessageStatus can run after the
	 * shared bind.
	 */
	static class MyImageHolder extends ImageMessageHolder
	{

		public MyImageHolder(View itemView)
		{
			super(itemView);

			statusView = itemView.findViewById(R.id.message_status_group_chat);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isNextSame, boolean isPrevSame, MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isNextSame, isPrevSame, clickListener, longClickListener, position);

			updateMessageStatus(baseMessage, channel);
		}

	}

	/**
	 * Incoming image row; the nickname and profile views are found here so bindSender can run
	 * after the shared bind.
	 */
	static class OtherImageHolder extends ImageMessageHolder
	{

		public OtherImageHolder(View itemView)
		{
			super(itemView);
			nicknameText = itemView.findViewById(R.id.text_group_chat_nickname);
			profileImage = itemView.findViewById(R.id.image_group_chat_profile);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isNextSame, boolean isPrevSame, MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isNextSame, isPrevSame, clickListener, longClickListener, position);

			bindSender(context, baseMessage, channel, isNextSame);
		}
	}
}
