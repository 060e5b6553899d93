package com.evvivan.sendbird.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.BaseApplication;
import app.chat.storage.SentFile;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.FileMessage;
import com.sendbird.android.AdminMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import database.DataQueryListener;
import database.DatabaseManager;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

public class ChatUtils
{
    /**
     * Returns the DownloadManager STATUS_* value for the id, or -1 when DownloadManager has no row
     * for it.
     */
    public static int getDownloadStatus(long downloadId)
    {
        DownloadManager downloadManager = (DownloadManager)BaseApplication.getAppContext().
                getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        try
        {
            if (c.moveToFirst())
            {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);

                FileLogger.debug("SBUtils", "status :" + status);

                return status;
            }

            return -1;
        } finally
        {
            c.close();
        }
    }

    /**
     * Deletes SentFile rows whose download finished successfully. Rows that are pending, running
     * or failed stay for a later check. One DownloadManager query runs per row.
     */
    public static void verifyDownloads()
    {
        DatabaseManager.getInstance().query(SentFile.class, "DOWNLOAD_ID IS NOT NULL", "DOWNLOAD_ID", new DataQueryListener()
        {
            @Override
            public void onDataLoaded(ArrayList data)
            {
                FileLogger.debug("SBUtils", "verifyDownloads data items " + data.size());

                for(Object object : data)
                {
                    int downloadStatus = getDownloadStatus(((SentFile)object).getDownloadId());

                    FileLogger.debug("SBUtils", "verifyDownloads status " + downloadStatus +
                            " for downloadId " + ((SentFile)object).getDownloadId());

                    if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL)
                    {
                        DatabaseManager.getInstance().delete((SentFile) object);
                    }
                }
            }

            @Override
            public void onError(Exception e)
            {

            }

            @Override
            public void onComplete()
            {

            }
        });
    }

    /**
     * Function to create a file in cache
     */
    public static File createCacheFile(String ext)
    {
        //create a file in cache folder
        try
        {
            // createTempFile gives a new, uniquely named file in the default temp directory, named
            // between the SB_Chat prefix and the suffix. Returns null if creation fails.
            File file = File.createTempFile("SB_Chat", "."+ext);
            file.deleteOnExit();

            return file;
        } catch (IOException e)
        {
            FileLogger.debug("SBUtils", "createFileInCache exception " + e);
        }

        return null;
    }

    /**
     * Saves into the public external directory dir under filename. Returns the id that
     * getDownloadStatus expects.
     */
    public static long enqueueDownload(String url, String dir, String filename, String title)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle(title)// Title of the Download Notification
                .setDescription("") // Description of the Download Notification
                .setVisibleInDownloadsUi(true)
                .setDestinationInExternalPublicDir(dir,filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager downloadManager = (DownloadManager) BaseApplication.getAppContext().
                getSystemService(Context.DOWNLOAD_SERVICE);

        return downloadManager.enqueue(request);
    }

    /**
     * Get insert position of a message in the list of messages received.
     */
    public static int findMessageInsertPosition(List list, BaseMessage addMsg)
    {
        if(list.size() == 0)
        {
            return 0;
        }

        if(((BaseMessage)list.get(0)).getCreatedAt() < addMsg.getCreatedAt())
        {
            return 0;
        }

        for(int i=0; i<list.size() - 1; i++)
        {
            BaseMessage beforeMsg = (BaseMessage)list.get(i);
            BaseMessage afterMsg = (BaseMessage)list.get(i + 1);

            // The comparisons are strict, so a value equal to an existing getCreatedAt() matches no gap and
            // is placed at list.size(). For example, adding 20 to 30, 20, 10 gives 3.
            if(beforeMsg.getCreatedAt() > addMsg.getCreatedAt() && addMsg.getCreatedAt() > afterMsg.getCreatedAt())
            {
                return i + 1;
            }
        }

        return list.size();
    }

    /**
     * Format duration for audio player
     */
    public static String formatDuration(long millis)
    {
        // Below one hour this gives mm:ss, so 125000 ms is "02:05". From one hour on it gives
        // hh:mm:ss, so 3725000 ms is "01:02:05".
        if(millis < 1 * 60 * 60 * 1000)
        {
            return String.format(
                    Locale.getDefault(),
                    "%02d:%02d",
                    MILLISECONDS.toMinutes(millis),
                    MILLISECONDS.toSeconds(millis) % MINUTES.toSeconds(1));
        } else
        {
            return String.format(Locale.getDefault(),
                    "%02d:%02d:%02d",
                    MILLISECONDS.toHours(millis),
                    MILLISECONDS.toMinutes(millis) % HOURS.toMinutes(1),
                    MILLISECONDS.toSeconds(millis) % MINUTES.toSeconds(1));
        }
    }


    /**
     * File size formatter
     */
    public static String formatFileSize(long size)
    {
        // 0 gives an empty string, and 1 to 1024 bytes always show as "1 KB". Up to 1 MB the KB
        // count is truncated, so 1536 is "1 KB". Above that it shows MB with one decimal and the
        // locale's separator, so 1572864 is "1.5 MB".
        String fileSize = "";

        if (size == 0)
        {
            return fileSize;
        }

        if ((float) size > 1024.0f)
        { // KB
            float kiloBytes = (float) size / 1024.0f;

            if (kiloBytes > 1024.0f)
            {
                fileSize = String.format(Locale.getDefault(), "%.1f", kiloBytes / 1024.0f) + " MB";
            } else
            {
                fileSize = (int) kiloBytes + " KB";
            }
        } else
        {
            fileSize = 1 + " KB";
        }

        return fileSize;
    }

    /**
     * Get local audio path of downloaded file
     */
    public static String getAudioFilePath(FileMessage message)
    {
        // The stored name is getMessageId() plus the resolved extension, for example 42.m4a. getName() only feeds
        // the extension.
        String extension = resolveExtension(message.getType(), message.getName());
        String fileName = message.getMessageId() + "." + extension;

        File downloadFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) +
                "/Fleetly/Fleetly Audio");

        if(downloadFolder.exists())
        {
            File audioFile = new File(downloadFolder,fileName);

            if(audioFile.exists())
            {
                return audioFile.getPath();
            }
        }

        return null;
    }


    /**
     * Build document file name with message id. Format is: file name - msg id
     */
    public static String buildDocumentFileName(FileMessage message)
    {
        // For example, getName() "Report.PDF" with getMessageId() 42 gives "Report-42.pdf"; only the extension is
        // lowercased. An empty name gives "-42.<ext>", and a null extension leaves a trailing dot.
        String fileName = message.getName();
        String extension = resolveExtension(message.getType(), fileName);

        if (TextUtils.isEmpty(fileName))
        {
            fileName = "";
        }

        if (extension == null)
        {
            extension = "";
        }

        // Only the text from the last dot is removed, so "a.b.pdf" keeps "a.b".
        int index = fileName.lastIndexOf('.');// file name ext : abc.pdf

        if (index != -1)
        {
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        }

        // unique file name : abc-msgid.pdf
        fileName = fileName + "-" + message.getMessageId() + "." + extension.toLowerCase();

        return fileName;
    }


    /**
     * Get document path for sent or received messages for a channel
     */
    public static String getDocumentFilePath(FileMessage message)
    {
        String fileName = buildDocumentFileName(message);

        // Looks up the name built by buildDocumentFileName, so documents saved in this folder must
        // follow that pattern to be found.
        File downloadFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) +
                "/Fleetly/Fleetly Docs");

        if(downloadFolder.exists())
        {
            File documentFile = new File(downloadFolder, fileName);

            if(documentFile.exists())
            {
                return documentFile.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Get file ext
     */
    public static String resolveExtension(String mimeType, String fileName)
    {
        // A non-empty fileName always wins over mimeType. It gives the text after the last dot, or
        // "" when there is no dot. The result is null only when both inputs are empty.
        String extension = null;

        if ( !TextUtils.isEmpty(fileName))
        {
            extension = "";

            if (!TextUtils.isEmpty(fileName) && fileName.contains("."))
            {
                extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            }
        } else if ( !TextUtils.isEmpty(mimeType))
        {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            if(extension == null || TextUtils.isEmpty(extension))
            {
                // Fallback for types MimeTypeMap does not know. "audio/x-m4a" maps to "m4a";
                // otherwise the part after the last slash is used, so "application/x-foo" gives
                // "x-foo". A type without a slash is used whole.
                extension = mimeType;
                int index = mimeType.lastIndexOf("/");
                if(extension.equals("audio/x-m4a"))
                {
                    extension = "m4a";
                }
                else
                {
                    extension = extension.substring(index + 1);
                }
            }
        }

        return extension;
    }

    public static SentFile findMessageRecord(BaseMessage message)
    {
        // Returns null unless exactly one row matches, so duplicate rows count as no record.
        ArrayList sentFiles = DatabaseManager.getInstance().findAll(SentFile.class, "MSG_ID=" + message.getMessageId());

        if(sentFiles == null || sentFiles.size() != 1 || sentFiles.get(0) == null)
        {
            return null;
        }

        return (SentFile)sentFiles.get(0);
    }

    /**
     * Get local file path
     *
     * @param fileMessage the file message from sendbird
     * @param sentFile    the sent file from local storage
     */
    public static String getLocalFilePath(FileMessage fileMessage, SentFile sentFile)
    {
        // A stored path wins. Otherwise the folder is chosen by the prefix of getType(), the value
        // passed as mime type elsewhere. Prefixes other than audio, video, application and text,
        // including image, give null.
        if(sentFile != null && sentFile.getFilePath() != null)
        {
            return sentFile.getFilePath();
        }

        if(fileMessage.getType().startsWith("audio"))
        {
            return getAudioFilePath(fileMessage);
        }
        else if(fileMessage.getType().startsWith("video"))
        {
            return getVideoFilePath(fileMessage);
        }
        else if(fileMessage.getType().startsWith("application") ||
                fileMessage.getType().startsWith("text"))
        {
            return getDocumentFilePath(fileMessage);
        }

        return null;
    }

    /**
     * Get image file path
     */
    public static String getImageFilePath(FileMessage message)
    {
        String extension = resolveExtension(message.getType(), message.getName());

        String fileName = message.getMessageId() + "." + extension;

        // Unlike the audio, video and document lookups, this returns the path without checking
        // that the file exists.
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Fleetly/Fleetly Images/" + fileName;
    }

    /**
     * Function to create an image file
     */
    public static File createImageFile()
    {
        String fileName;

        // The name comes from a millisecond timestamp, so two calls in the same millisecond give
        // the same file. The parent folder is not created here.
        fileName = "AZ_" + System.currentTimeMillis() + ".jpg";

        File externalFilesDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/Fleetly/Fleetly Images");

        return new File(externalFilesDir, fileName);
    }

    public static int indexOfMessage(List list, BaseMessage message)
    {
        // Entries with getMessageId() == 0, the ones isPendingMessage treats as pending, are matched by
        // getMessageKey. All others are matched by getMessageId() alone.
        for (int i = 0; i < list.size(); i++)
        {
            long messageId = ((BaseMessage) list.get(i)).getMessageId();
            long targetMessageId = message.getMessageId();

            if (messageId == 0)
            {
                String key = getMessageKey((BaseMessage) list.get(i));
                if (key.equals(getMessageKey(message)))
                    return i;
            }
            else if (messageId == targetMessageId)
                return i;
        }

        return -1;
    }


    private static String getMessageKey(BaseMessage baseMessage)
    {
        if (baseMessage instanceof AdminMessage)
        {
            // messages of this type all share the empty key
            return "";
        }
        else
        {
            return baseMessage.getRequestId();
        }
    }

    /**
     * Get video file path for sent or received messages for a channel
     */
    public static String getVideoFilePath(FileMessage message)
    {
        String extension = resolveExtension(message.getType(), message.getName());
        String fileName = message.getMessageId() + "." + extension;

        File downloadFolder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES) + "/Fleetly/Fleetly Videos");

        if(downloadFolder.exists())
        {
            File videoFile = new File(downloadFolder, fileName);

            if(videoFile.exists())
            {
                return videoFile.getPath();
            }
        }

        return null;
    }

    /**
     * Function to create an video file
     */
    public static File createVideoFile()
    {
        String fileName = "AZ_" + System.currentTimeMillis() + ".mp4";
        File externalFilesDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES) + "/Fleetly/Fleetly Videos");

        return new File(externalFilesDir, fileName);
    }

    public static boolean hasLocalFile(FileMessage message, SentFile sentFile)
    {
        // With a record, only its stored path or a successful download counts. A download id
        // unknown to DownloadManager gives -1 and so false. The folder lookup runs only when there
        // is no record.
        if(sentFile != null)
        {
            if(sentFile.getFilePath() != null)
            {
                return true;
            }

            if(sentFile.getDownloadId() != null && getDownloadStatus(sentFile.getDownloadId()) ==
                    DownloadManager.STATUS_SUCCESSFUL)
            {
                return true;
            }
        }
        else if(getLocalFilePath(message, null) != null)
        {
            return true;
        }

        return false;
    }

    public static boolean canUsePeerChat()
    {
        // True when the driver.peer.chat setting is on (off by default), or when the user is an
        // ADMIN or WEB_ADMIN.
        return AppSettings.getInstance().getBoolean("driver.peer.chat", false) ||
                UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN;
    }

    /**
     * check is the message currently pending mark as complete
     *
     * @return true if pending, false otherwise
     */
    public static boolean isPendingMessage(BaseMessage message)
    {
        // Same getMessageId() == 0 rule that indexOfMessage uses to switch to key matching.
        return message.getMessageId() == 0;
    }
}
