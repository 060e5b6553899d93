/*
 * Turns the chat adapter's view type into a row holder. createViewHolder picks the holder class
 * and its layout, inflates the layout into the parent list, and hands the adapter's Listener to
 * the holder before returning it. Beyond its lazily built single instance the factory keeps no
 * state, so each call stands alone. Holders use the listener later; for example, downloadFile
 * reports its download id through onItemChanged.
 */
package chat.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvivan.smartfleet.R;
import com.sendbird.android.BaseMessage;

/**
 * Builds the chat thread's rows from MessageListAdapter's view types: even = sent by the current
 * user, odd = received; 10 text, 12 location, 20 file, 22 image, 24 video, 26 audio, 30 admin.
 */
public class MessageHolderFactory
{
	private static MessageHolderFactory instance;

	/**
	 * What the rows ask of the adapter.
	 */
	public interface Listener
	{
		Fragment getFragment();

		boolean isMessageEnabled(BaseMessage message);

		/**
		 * BaseMessageHolder.downloadFile passes the new download id here, together with the holder
		 * that waits for it.
		 */
		void onItemChanged(Long viewHash, BaseMessageHolder holder);
	}

	public static synchronized MessageHolderFactory getInstance()
	{
		if (instance == null)
		{
			instance = new MessageHolderFactory();
		}
		return instance;
	}

	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType, Listener listener)
	{
		BaseMessageHolder holder;
		switch (viewType)
		{
			case 10:
				holder = new OtherUserMessageHolder.MyTextHolder(inflate(parent, R.layout.sb_list_item_group_chat_user_me));
				break;
			case 11:
				holder = new OtherUserMessageHolder.OtherTextHolder(inflate(parent, R.layout.sb_list_item_group_chat_user_other));
				break;
			case 12:
				holder = new LocationMessageHolder.MyLocationHolder(inflate(parent, R.layout.sb_list_item_group_chat_location_me));
				break;
			case 13:
				holder = new LocationMessageHolder.OtherLocationHolder(inflate(parent, R.layout.sb_list_item_group_chat_location_other));
				break;
			case 20:
				holder = new FileMessageHolder.MyFileHolder(inflate(parent, R.layout.sb_list_item_group_chat_file_me));
				break;
			case 21:
				holder = new FileMessageHolder.OtherFileHolder(inflate(parent, R.layout.sb_list_item_group_chat_file_other));
				break;
			case 22:
			// Video rows (24) reuse the image holder and layout, as 25 does below for received
			// video.
			case 24:
				holder = new ImageMessageHolder.MyImageHolder(inflate(parent, R.layout.sb_list_item_group_chat_image_me));
				break;
			case 23:
			case 25:
				holder = new ImageMessageHolder.OtherImageHolder(inflate(parent, R.layout.sb_list_item_group_chat_image_other));
				break;
			case 26:
				holder = new AudioMessageHolder.MyAudioHolder(inflate(parent, R.layout.sb_list_item_group_chat_audio_me));
				break;
			case 27:
				holder = new AudioMessageHolder.OtherAudioHolder(inflate(parent, R.layout.sb_list_item_group_chat_audio_other));
				break;
			// Admin messages (30) and any view type not listed above fall through to the admin
			// row, so an unknown type never yields null.
			default:
				holder = new AdminMessageHolder(inflate(parent, R.layout.sb_list_item_group_chat_admin));
				break;
		}
		// Set after the switch so that every branch, default included, gets the listener that
		// downloadFile reports to.
		holder.listener = listener;
		return holder;
	}

	private static View inflate(ViewGroup parent, int layout)
	{
		// attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
		// is still passed so the layout params come from it.
		return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
	}
}
