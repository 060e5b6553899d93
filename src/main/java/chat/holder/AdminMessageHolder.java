/*
 * Binds an admin notice row: only the date header and the message text, with no sender, status or
 * click handling.
 */
package chat.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import chat.ui.MessageListAdapter;

import com.evvivan.smartfleet.R;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;

/**
 * A notice of the chat service (admin message), shown centred, without sender.
 */
class AdminMessageHolder extends BaseMessageHolder
{
	private final TextView messageText;

	AdminMessageHolder(View itemView)
	{
		super(itemView);
		messageText = itemView.findViewById(R.id.text_group_chat_message);
	}

	@Override
	public void bindMessage(Context context, BaseMessage message, GroupChannel channel, boolean isContinuous, boolean isNewDay,
			MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
	{
		// A null message only blanks the text; bindDate is not called, so the date header is not
		// touched.
		if (message == null)
		{
			messageText.setText("");
			return;
		}
		super.bindDate(message, isNewDay);
		// Shows the notice's text as the service sent it.
		messageText.setText(message.getMessage());
	}
}
