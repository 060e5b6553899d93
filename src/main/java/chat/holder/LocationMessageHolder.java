/*
 * Binds a Sendbird user message that carries a location into a chat row. It parses latitude and
 * longitude from the message's JSON data and loads a Google Static Maps image centred on that
 * point. A tap opens a geo: URI in a maps app and falls back to a web maps URL. If the data isn't
 * valid JSON, no map is loaded and both click listeners are cleared. The subclasses add either the
 * message status or the sender details after the shared bind.
 */
package chat.holder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;
import chat.ui.MessageListAdapter;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ImageUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.UserMessage;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a location sent as a user message whose getData() holds JSON with "lat" and "lon". Tapping it
 * opens a maps app.
 */
abstract class LocationMessageHolder extends BaseMessageHolder
{
	private final TextView    timeText;
	private final ImageView thumbnail;

	LocationMessageHolder(View itemView)
	{
		super(itemView);

		timeText = itemView.findViewById(R.id.text_group_chat_time);
		thumbnail = itemView.findViewById(R.id.image_group_chat_file_thumbnail);
	}

	@Override
	public void bindMessage(final Context context, final BaseMessage baseMessage, GroupChannel channel, final boolean isPrevSame, boolean isNextSame, final MessageListAdapter.ClickListener clickListener, final MessageListAdapter.LongClickListener longClickListener, int position)
	{
		super.bindDate(baseMessage, isNextSame);

		// The cast requires baseMessage to be a UserMessage; any other type throws
		// ClassCastException.
		final UserMessage userMessage = (UserMessage) baseMessage;

		timeText.setText(AppUtils.formatTimeLocal(userMessage.getCreatedAt()));

		try
		{
			JSONObject json = new JSONObject(userMessage.getData());

			// Missing or non-numeric keys default to 0, so data {"lat":12.5} centres the map on
			// 12.5,0.
			final double lat = json.optDouble("lat", 0);
			final double lon = json.optDouble("lon", 0);

			// With lat 12.5 and lon 77.6 this gives center=12.5,77.6 and
			// markers=color:red%7C12.5,77.6, where %7C is an encoded vertical bar. The size comes
			// in pixels from two dimension resources, and scale=2 asks for a double-resolution
			// image.
			String url = "https://maps.googleapis.com/maps/api/staticmap?zoom=16&maptype=roadmap&scale=2&center=" + lat + "," + lon + "&markers=color:red%7C" + lat+ "," + lon + "&size=" + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.sb_location_thumbnail_width) + "x" + BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.sb_location_thumbnail_height) + "&key=" + AppUtils.getApiKey("com.google.android.geo.API_KEY");

			// The no-map drawable is the placeholder, fetched through the current activity.
			ImageUtils.loadImageSimple(context, url, thumbnail, ContextCompat.getDrawable(AppNavigator.getInstance().getActivity(), R.drawable.trips_no_map));

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Declared outside the try so the fallback can reuse the query; it is assigned
					// before startActivity, so it is set whenever ActivityNotFoundException is
					// caught.
					String uri = null;

					try
					{
						// URL-encoding makes the nickname safe inside the query, so "a b" becomes
						// "a+b". A null nickname makes encode throw NullPointerException, the last
						// catch swallows it, and the tap does nothing.
						String title = URLEncoder.encode(userMessage.getSender().getNickname(), "UTF-8");

						// For 12.5,77.6 and label x the query is ?q=12.5,77.6(x)&z=16, which pins
						// the point with the label at zoom 16.
						uri = "?q=" + lat + "," + lon + "(" + title + ")&z=16";

						// In the geo:0,0 form the q parameter, not the 0,0 prefix, decides the
						// pin.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0" + uri));

						v.getContext().startActivity(intent);
					}
					catch( ActivityNotFoundException e )
					{
						try
						{
							// Used only when no app handles geo: URIs; the same query is sent to
							// the web maps address.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps" + uri));
							v.getContext().startActivity(intent);
						}
						catch (Exception ex)
						{
						}
					}
					catch (Exception e)
					{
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
						// Passes -1 as the position rather than the position argument of
						// bindMessage.
						longClickListener.onUserMessageLongClick(userMessage, -1);
						return true;
					}
				});
			}
		}
		catch (JSONException e)
		{
			FileLogger.error("LocationMessageHolder", e.getMessage(), e);
			// Clearing both listeners stops a recycled holder from opening the location of the row
			// it showed before.
			itemView.setOnClickListener(null);
			itemView.setOnLongClickListener(null);
		}

	}

	public static class MyLocationHolder extends LocationMessageHolder
	{
		public MyLocationHolder(View itemView)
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

	public static class OtherLocationHolder extends LocationMessageHolder
	{
		public OtherLocationHolder(View itemView)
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
