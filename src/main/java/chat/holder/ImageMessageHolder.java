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
 * Shows an image file message as a thumbnail. A "GIF" label is shown when h0() contains "gif" in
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



	@Override
	public void bindMessage(final Context context, final BaseMessage baseMessage, GroupChannel channel, final boolean isPrevSame, boolean isNextSame, final MessageListAdapter.ClickListener clickListener, final MessageListAdapter.LongClickListener longClickListener, int position)
	{
		super.bindDate(baseMessage, isNextSame);

		final FileMessage message = (FileMessage) baseMessage;

		timeText.setText(AppUtils.formatTimeLocal(message.r()));

		// When z() returns 0, the image is loaded from the local file reached through c0().s().
		// Nothing is loaded if either of those is null.
		if( message.z() == 0 )
		{
			if(message.c0() != null && message.c0().s() != null)
			{
				ImageUtils.loadImageSimple(context, message.c0().s().getAbsolutePath(), thumbnail, null);
			}
		}
		else
		{

			ArrayList<FileMessage.Thumbnail> thumbnails = (ArrayList<FileMessage.Thumbnail>) message.g0();

			// Only the first thumbnail is used. For GIFs the full i0() image is loaded with that
			// thumbnail passed alongside it. Other images load just the thumbnail.
			if (thumbnails.size() > 0)
			{
				if (message.h0().toLowerCase().contains("gif"))
				{
					gifLabel.setVisibility(View.VISIBLE);

					ImageUtils.loadImageWithThumbnail(context, message.i0(), thumbnail, thumbnails.get(0).e(), thumbnail.getDrawable());
				}
				else
				{
					gifLabel.setVisibility(View.GONE);

					ImageUtils.loadImageSimple(context, thumbnails.get(0).e(), thumbnail, thumbnail.getDrawable());
				}
			}
			else
			{
				// With no thumbnails, the full i0() image is loaded in both cases.
				if (message.h0().toLowerCase().contains("gif"))
				{
					gifLabel.setVisibility(View.VISIBLE);

					ImageUtils.loadImageWithThumbnail(context, message.i0(), thumbnail, null, thumbnail.getDrawable());
				}
				else
				{
					gifLabel.setVisibility(View.GONE);

					ImageUtils.loadImageSimple(context, message.i0(), thumbnail, thumbnail.getDrawable());
				}
			}
		}

		// The click listener is attached only when one is supplied.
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
