package chat.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.storage.SentFile;
import chat.ui.MessageListAdapter;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.ui.widget.MessageStatusView;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.sendbird.utils.DateUtils;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.R;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.User;

import database.DatabaseManager;

/**
 * One row of the chat thread. MessageListAdapter calls bind with (isContinuous, isNewDay): the row
 * shows its date header on a new day and hides the sender of a run of messages from one sender.
 */
public abstract class BaseMessageHolder extends RecyclerView.ViewHolder
{
	/**
	 * Set by MessageHolderFactory: the adapter, told about holders that wait for a download.
	 */
	protected MessageHolderFactory.Listener listener;
	protected MessageStatusView statusView;
	protected TextView nicknameText;
	protected ImageView profileImage;
	private final TextView dateText;

	BaseMessageHolder(View itemView)
	{
		super(itemView);
		dateText = itemView.findViewById(R.id.text_group_chat_date);
	}

	public void bind(Context context, BaseMessage message, GroupChannel channel, boolean isContinuous, boolean isNewDay,
			MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
	{
		reset();
		bindMessage(context, message, channel, isContinuous, isNewDay, clickListener, longClickListener, position);
	}

	public abstract void bindMessage(Context context, BaseMessage message, GroupChannel channel, boolean isContinuous, boolean isNewDay,
			MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position);

	protected void bindDate(BaseMessage message, boolean isNewDay)
	{
		if (dateText == null)
		{
			return;
		}
		if (isNewDay)
		{
			dateText.setText(DateUtils.formatMonthDay(message.getCreatedAt()));
			dateText.setVisibility(View.VISIBLE);
		}
		else
		{
			dateText.setVisibility(View.GONE);
		}
	}

	protected void updateMessageStatus(BaseMessage message, GroupChannel channel)
	{
		if (statusView != null && channel != null)
		{
			statusView.updateStatus(channel, message);
		}
	}

	/**
	 * Shows the sender's name and picture on the first message of a run; a continued run hides them.
	 */
	protected void bindSender(Context context, BaseMessage message, GroupChannel channel, boolean isContinuous)
	{
		User sender = message.getSender();
		if (isContinuous || sender == null)
		{
			profileImage.setVisibility(View.INVISIBLE);
			nicknameText.setVisibility(View.GONE);
			return;
		}
		profileImage.setVisibility(View.VISIBLE);
		nicknameText.setVisibility(View.VISIBLE);
		nicknameText.setText(sender.getNickname());
		if (TextUtils.isEmpty(sender.getProfileUrl()))
		{
			profileImage.setImageResource(R.drawable.score_ic_nopic);
		}
		else
		{
			ImageUtils.loadCircularImage(context, sender.getProfileUrl(), profileImage);
		}
	}

	/**
	 * Starts the download of a received file into the public folder dir/subPath and keeps its id
	 * for the message. Returns false when it cannot start (or one already runs).
	 */
	protected boolean downloadFile(SentFile sentFile, long messageId, String url, String dir, String subPath, String title)
	{
		if (sentFile != null && sentFile.getDownloadId() != null && ChatUtils.getDownloadStatus(sentFile.getDownloadId()) != -1
				&& ChatUtils.getDownloadStatus(sentFile.getDownloadId()) != android.app.DownloadManager.STATUS_FAILED)
		{
			return false;
		}
		try
		{
			long downloadId = ChatUtils.enqueueDownload(url, dir, subPath, title);
			DatabaseManager.getInstance().save(new SentFile(messageId, null, downloadId));
			if (listener != null)
			{
				listener.onItemChanged(downloadId, this);
			}
			return true;
		}
		catch (Exception e)
		{
			FileLogger.error("BaseMessageHolder", "downloadFile", e);
			return false;
		}
	}

	/**
	 * Clears what a bind leaves behind on a reused row.
	 */
	public void reset()
	{
	}

	/**
	 * Called when the adapter lets go of the holder (its download ended).
	 */
	public void release()
	{
		reset();
	}
}
