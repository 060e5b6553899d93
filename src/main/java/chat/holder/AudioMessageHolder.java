/*
 * Binds an audio file row for both directions of a chat. bindMessage shows the time, starts from a
 * play icon and zero duration, and hands progress to SBAudioPlayerHelper. A tap pauses this
 * message if it is the one playing. Otherwise it plays the local copy, or downloads the file
 * through downloadFile when no local path exists. MyAudioHolder adds the delivery status, and
 * OtherAudioHolder adds the sender, each after the shared bind.
 */
package chat.holder;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.chat.storage.SentFile;
import chat.ui.MessageListAdapter;

import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.sendbird.utils.SBAudioPlayerHelper;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;

/**
 * A voice or audio file row: play/pause through SBAudioPlayerHelper once the file is on the device,
 * else the tap downloads it first.
 */
public abstract class AudioMessageHolder extends BaseMessageHolder
{
	/**
	 * Public fields; the holder itself is passed to SBAudioPlayerHelper's bindProgress, play and
	 * pause calls.
	 */
	public final ImageView playButton;
	public final SeekBar seekBar;
	public final TextView durationText;
	private final TextView timeText;

	AudioMessageHolder(View itemView)
	{
		super(itemView);
		playButton = itemView.findViewById(R.id.audio_message_play_button);
		seekBar = itemView.findViewById(R.id.audio_message_seekbar);
		durationText = itemView.findViewById(R.id.audio_message_duration);
		timeText = itemView.findViewById(R.id.text_group_chat_time);
	}

	@Override
	public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isContinuous, boolean isNewDay,
			MessageListAdapter.ClickListener clickListener, final MessageListAdapter.LongClickListener longClickListener, int position)
	{
		super.bindDate(baseMessage, isNewDay);

		// Assumes the adapter only routes file messages here; any other type throws
		// ClassCastException.
		final FileMessage message = (FileMessage) baseMessage;
		timeText.setText(AppUtils.formatTimeLocal(message.getCreatedAt()));
		// Rows are reused, so each bind resets the duration text and icon before bindProgress gets
		// this holder, 0 and the message id.
		durationText.setText(ChatUtils.formatDuration(0));
		playButton.setImageResource(android.R.drawable.ic_media_play);
		SBAudioPlayerHelper.getInstance().bindProgress(this, 0, message.getMessageId());

		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SBAudioPlayerHelper player = SBAudioPlayerHelper.getInstance();
				// Pauses only when the player is playing and its playing id equals this message's
				// id. For example, with message 42 playing, tapping row 42 pauses, while tapping
				// row 43 falls through to play 43.
				if (player.isPlaying() && Long.valueOf(message.getMessageId()).equals(SBAudioPlayerHelper.getPlayingId()))
				{
					player.pause(AudioMessageHolder.this);
					return;
				}
				SentFile sentFile = ChatUtils.findMessageRecord(message);
				String path = ChatUtils.getLocalFilePath(message, sentFile);
				// A non-null path means a local copy exists, so it plays directly.
				if (path != null)
				{
					player.play(AudioMessageHolder.this, path, message.getMessageId());
				}
				else if (message.getMessageId() != 0)
				{
					// Saves to the public Music folder with a subPath built from the message id
					// and the resolved extension, for example id 1234 with "mp3" giving a name
					// ending "1234.mp3". The boolean result is ignored, so a tap while a download
					// is running does nothing.
					downloadFile(sentFile, message.getMessageId(), message.getUrl(), Environment.DIRECTORY_MUSIC,
							"/Fleetly/Fleetly Audio/" + message.getMessageId() + "." + ChatUtils.resolveExtension(message.getType(), message.getName()),
							"EvvivanChat Audio");
				}
			}
		});

		if (longClickListener != null)
		{
			itemView.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					longClickListener.onFileMessageLongClick(message);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
	}

	/**
	 * Row for the user's own audio; only this subclass sets statusView, which updateMessageStatus
	 * needs.
	 */
	static class MyAudioHolder extends AudioMessageHolder
	{
		MyAudioHolder(View itemView)
		{
			super(itemView);
			statusView = itemView.findViewById(R.id.message_status_group_chat);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isContinuous, boolean isNewDay,
				MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isContinuous, isNewDay, clickListener, longClickListener, position);
			updateMessageStatus(baseMessage, channel);
		}
	}

	/**
	 * Row for others' audio; sets the nickname and profile views that bindSender uses, since the
	 * base holder never finds them.
	 */
	static class OtherAudioHolder extends AudioMessageHolder
	{
		OtherAudioHolder(View itemView)
		{
			super(itemView);
			nicknameText = itemView.findViewById(R.id.text_group_chat_nickname);
			profileImage = itemView.findViewById(R.id.image_group_chat_profile);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isContinuous, boolean isNewDay,
				MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isContinuous, isNewDay, clickListener, longClickListener, position);
			bindSender(context, baseMessage, channel, isContinuous);
		}
	}
}
