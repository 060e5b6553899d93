/*
 * Binds a Sendbird file message into a chat row that shows a document icon, the name, the size and
 * the extension, and lets a tap either open a local copy or start a download. bindMessage picks
 * the icon from the MIME type and the resolved extension. It then looks up the stored record for
 * the message to choose which of four download states the row shows. The click handler repeats
 * that lookup when tapped, so it acts on the download state at tap time rather than at bind time.
 * openFile wraps whichever URI the click path picked in a chooser intent, and the two nested
 * holders add the bubble colour and either the status view or the sender views.
 */
package chat.holder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import app.AppNavigator;
import app.BaseApplication;
import app.chat.storage.SentFile;
import chat.ui.MessageListAdapter;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.sendbird.utils.ChatUtils;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppUtils;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.GroupChannel;

import java.io.File;

abstract class FileMessageHolder extends BaseMessageHolder
{
	private final TextView    timeText;
	/**
	 * Shown and hidden only through show() and hide(), never setVisibility, in every branch below
	 * and in reset().
	 */
	private final ContentLoadingProgressBar progressBar;
	private final ImageView downloadView;
	private final ImageView   docIcon;
	private final TextView    docName;
	private final TextView    docSize;
	private final TextView    docType;
	/**
	 * Holds the download button and spinner; it is hidden when a local copy exists or when the
	 * message id is 0.
	 */
	private final View        downloadLayout;

	FileMessageHolder(View itemView)
	{
		super(itemView);

		timeText = itemView.findViewById(R.id.text_group_chat_time);
		progressBar = itemView.findViewById(R.id.cell_progress);
		downloadView = itemView.findViewById(R.id.cell_doc_download_view);
		docIcon = itemView.findViewById(R.id.cell_doc_icon);
		docName = itemView.findViewById(R.id.cell_doc_name);
		docSize = itemView.findViewById(R.id.cell_doc_size);
		docType = itemView.findViewById(R.id.cell_doc_type);
		downloadLayout = itemView.findViewById(R.id.cell_doc_download_layout);
	}

	/**
	 * Opens uri in a chooser. A generic octet-stream type is replaced by the type guessed from the
	 * URI's extension: a URI ending in report.pdf gives extension pdf and type application/pdf. If
	 * no type is found, type becomes null and the intent carries only the URI.
	 */
	private void openFile(Uri uri, String type)
	{
		if ("application/octet-stream".equals(type))
		{
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		// The read-grant flag lets the chosen app read a FileProvider content URI, which it
		// otherwise couldn't open.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent = Intent.createChooser(intent, "Open File");
		try
		{
			AppNavigator.getInstance().getActivity().startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// Without this catch, a device with no matching handler would crash on the tap; the
			// alert text comes from string resources.
			AppNavigator.getInstance().showAlert(BaseApplication.getAppContext().getString(R.string.sb_doc_open_error_title), BaseApplication.getAppContext().getString(R.string.sb_doc_open_error_msg));
		}
	}

	// Download status 2 or 1 means the file is still being fetched
	private static boolean isDownloadInProgress(int status)
	{
		return status == 2 || status == 1;
	}

	/**
	 * The cast below requires baseMessage to be a FileMessage; any other type throws
	 * ClassCastException.
	 */
	@Override
	public void bindMessage(final Context context, final BaseMessage baseMessage, final GroupChannel channel, final boolean isPrevSame, boolean isNextSame, final MessageListAdapter.ClickListener clickListener, final MessageListAdapter.LongClickListener longClickListener, int position)
	{
		super.bindDate(baseMessage, isNextSame);

		final FileMessage message = (FileMessage) baseMessage;

		timeText.setText(AppUtils.formatTimeLocal(message.getCreatedAt()));

		// The same resolved extension picks the icon and is shown as the type label, so the two
		// always agree.
		String extension = ChatUtils.resolveExtension((message).getType(), (message).getName());

		// When getType() starts with "text/", the word icon is used regardless of extension. Otherwise
		// the extension is matched case-insensitively, and anything unmatched falls through to the
		// generic icon.
		if (message.getType().startsWith("text/"))
		{
			docIcon.setImageResource(R.drawable.sb_document_icon_word);
		}
		else
		{
			switch (extension.toLowerCase())
			{
				case "doc":
				case "docx":
					docIcon.setImageResource(R.drawable.sb_document_icon_word);
					break;
				case "xls":
				case "xlsx":
					docIcon.setImageResource(R.drawable.sb_document_icon_sheet);
					break;
				case "pdf":
					docIcon.setImageResource(R.drawable.sb_document_icon_pdf);
					break;
				default:
					docIcon.setImageResource(R.drawable.sb_document_icon_all);
			}
		}

		docName.setText(message.getName());
		// The size text is set here, but whether it is visible is decided by the state branches
		// below.
		docSize.setText(ChatUtils.formatFileSize(message.getSize()));
		docType.setText(extension);

		// The checks run in order and only one branch applies. A local copy wins over a running
		// download, so a finished file never shows a spinner. When getMessageId() returns 0, all download
		// controls are hidden. Otherwise the download button is shown with the size.
		SentFile sentFile = ChatUtils.findMessageRecord(message);

		if (ChatUtils.hasLocalFile(message, sentFile))
		{
			downloadLayout.setVisibility(View.GONE);
			progressBar.hide();
			downloadView.setVisibility(View.GONE);
			docSize.setVisibility(View.GONE);
		}
		else if (sentFile != null && sentFile.getDownloadId() != null && isDownloadInProgress(ChatUtils.getDownloadStatus(sentFile.getDownloadId())))
		{
			// docSize visibility isn't touched in this branch, so it keeps whatever reset() or an
			// earlier bind left.
			downloadLayout.setVisibility(View.VISIBLE);
			progressBar.show();
			downloadView.setVisibility(View.GONE);

			// Runs on every bind that finds an active download, so a recycled holder is handed
			// over again with the current download id.
			listener.onItemChanged(sentFile.getDownloadId(), this);
		}
		else if( message.getMessageId() == 0 )
		{
			docSize.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			downloadView.setVisibility(View.GONE);
			progressBar.hide();
		}
		else
		{
			downloadLayout.setVisibility(View.VISIBLE);
			downloadView.setVisibility(View.VISIBLE);
			docSize.setVisibility(View.VISIBLE);
			docSize.setText(ChatUtils.formatFileSize(message.getSize()));
			progressBar.hide();
		}

		// Set on every bind, whatever clickListener is, so it replaces the handler from the row
		// this holder showed before.
		itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When a click listener exists and the message is enabled, the tap is handed over
				// entirely and nothing is opened or downloaded here.
				if (clickListener != null && listener.isMessageEnabled(message))
				{
					clickListener.onFileMessageClick(message);
					return;
				}

				FileLogger.debug("FileMessageHolder", "FileMessageHolder onclick message.getMessageId() " + message.getMessageId());

				// A message with id 0 has no server copy to fetch, so the tap is ignored after
				// logging.
				if( message.getMessageId() == 0 )
				{
					return;
				}

				// The lookup is repeated at tap time because a download started earlier may have
				// finished since bind.
				SentFile sentFile = ChatUtils.findMessageRecord(message);

				if (ChatUtils.hasLocalFile(message, sentFile))
				{
					String filePath = ChatUtils.getDocumentFilePath(message);

					// Paths are tried in order: first the record's stored path, then the computed
					// document path. If that path can't be read, the getUrl() URI is opened directly.
					// If there is no path at all, an alert is shown.
					if (sentFile != null && sentFile.getFilePath() != null)
					{
						// The authority must equal the package name plus ".file_provider" to match
						// the declared provider; getUriForFile throws IllegalArgumentException for
						// a path outside its configured roots.
						Uri fileUri = FileProvider.getUriForFile(AppNavigator.getInstance().getActivity(),
								BaseApplication.getAppContext().getPackageName() + ".file_provider",
								new File(sentFile.getFilePath()));

						openFile(fileUri, message.getType());
					}
					else if (!AppUtils.isBlankString(filePath))
					{
						if (!(new File(filePath)).canRead())
						{
							// When the local file exists but can't be read, the server URL is
							// opened instead of failing.
							openFile(Uri.parse(message.getUrl()), message.getType());
						}

						else
						{
							Uri fileUri = FileProvider.getUriForFile(AppNavigator.getInstance().getActivity(),
									BaseApplication.getAppContext().getPackageName() + ".file_provider",
									new File(filePath));

							openFile(fileUri, message.getType());
						}
					}
					else
					{
						AppNavigator.getInstance().showAlert("Error", "Document not found");
					}
				}
				else
				{
					// The spinner replaces the download button only when downloadFile reports that
					// it started; otherwise the row stays unchanged.
					if (downloadFile(sentFile, message.getMessageId(), message.getUrl(),
							Environment.DIRECTORY_DOCUMENTS,
							"/Fleetly/Fleetly Docs/" + ChatUtils.buildDocumentFileName(message),
							"EvvivanChat Doc"))
					{
						progressBar.show();
						downloadView.setVisibility(View.GONE);
					}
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
					return true;
				}
			});
		}
	}

	/**
	 * Hides the spinner, download area and size; docSize then stays hidden until bindMessage
	 * reaches its last branch.
	 */
	@Override
	public void reset()
	{
		progressBar.hide();
		downloadLayout.setVisibility(View.GONE);
		docSize.setVisibility(View.GONE);
	}

	/**
	 * Outgoing file row: the bubble drawable is recoloured and the status view is looked up for
	 * updateMessageStatus.
	 */
	public static class MyFileHolder extends FileMessageHolder
	{

		public MyFileHolder(View itemView)
		{
			super(itemView);

			View layout = itemView.findViewById(R.id.layout_group_chat_file_message);
			layout.setBackgroundResource(R.drawable.sb_message_item_cell_me);
			// The cast requires the background resource to be a shape drawable; any other drawable
			// type throws ClassCastException.
			GradientDrawable drawable = (GradientDrawable) layout.getBackground();
			drawable.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.groupChatBubbleMe));

			statusView = itemView.findViewById(R.id.message_status_group_chat);
		}

		@Override
		public void bindMessage(Context context, BaseMessage baseMessage, GroupChannel channel, boolean isNextSame, boolean isPrevSame, MessageListAdapter.ClickListener clickListener, MessageListAdapter.LongClickListener longClickListener, int position)
		{
			super.bindMessage(context, baseMessage, channel, isNextSame, isPrevSame, clickListener, longClickListener, position);

			// Runs after the shared bind so the status view reflects this message.
			updateMessageStatus(baseMessage, channel);
		}

	}

	/**
	 * Incoming file row: the nickname and profile views are looked up for bindSender, and the
	 * bubble gets the other-side colour.
	 */
	public static class OtherFileHolder extends FileMessageHolder
	{
		public OtherFileHolder(View itemView)
		{
			super(itemView);
			nicknameText = itemView.findViewById(R.id.text_group_chat_nickname);
			profileImage = itemView.findViewById(R.id.image_group_chat_profile);

			View layout = itemView.findViewById(R.id.layout_group_chat_file_message);
			layout.setBackgroundResource(R.drawable.sb_message_item_cell_them);
			GradientDrawable drawable = (GradientDrawable) layout.getBackground();
			drawable.setColor(ContextCompat.getColor(BaseApplication.getAppContext(), R.color.groupChatBubbleOther));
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
