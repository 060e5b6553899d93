/*
 * Copies the trip database file, collects the plain files from the sselogs directory, packs them
 * into an encrypted zip and opens a share chooser with an email-style intent carrying it. When
 * zipAndGetUri returns null, sendDebugData attaches each file separately instead. Both paths need
 * a FileProvider registered under the package name plus ".file_provider" whose paths cover these
 * files.
 */
package com.evvivan.mopho.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import com.evvivan.framework.util.FileLogger;

import database.TripDatabase;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class DebugDataSender
{
	/**
	 * Packs the given files into an encrypted zip and returns a shareable URI for it, or null on failure.
	 */
	private static Uri zipAndGetUri(Context context, ArrayList<File> filesToZip)
	{
		Uri fileUri = null;

		try {

			String zipFilePath = context.getExternalFilesDir(null) + "/debug/SseData";
			ZipFile zipFile = new ZipFile(zipFilePath, "<zip-password>".toCharArray());


			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(CompressionMethod.DEFLATE);
			parameters.setCompressionLevel(CompressionLevel.NORMAL);
			// ZIP_STANDARD encryption uses the password given to the ZipFile; any exception from
			// zipping or from building the URI is caught below and yields null.
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

			zipFile.addFiles(filesToZip, parameters);
			fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".file_provider", new File(zipFilePath));

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return fileUri;
	}

	public static void sendDebugData(Context context, String emailAddress)
	{
		String pkgName = context.getPackageName();
		String dbName = TripDatabase.getInstance().getDatabaseName();

		// The live database file inside the app's private data directory.
		File dataDbName = new File(Environment.getDataDirectory() + "/data/" + pkgName + "/databases/" + dbName);

		File collectedDebugData = new File(context.getExternalFilesDir(null), "/debug/sse/");
		if (collectedDebugData.exists()) {
			collectedDebugData.delete();
		}
		collectedDebugData.mkdirs();

		File sendingDbName = new File(collectedDebugData, "DebugData");
		if (sendingDbName.exists()) {
			sendingDbName.delete();
		}

		try {

			// Besides the explicit deletes, the copy is also scheduled for removal when the VM
			// exits.
			sendingDbName.deleteOnExit();
			sendingDbName.createNewFile();

			// If the database is missing, FileInputStream throws and the catch at the bottom logs
			// it with no chooser shown; the finally closes both channels even when the transfer
			// fails.
			FileChannel src = new FileInputStream(dataDbName).getChannel();
			FileChannel dst = new FileOutputStream(sendingDbName).getChannel();

			try {
				src.transferTo(0, src.size(), dst);
			}
			finally {
				src.close();
				dst.close();
			}

			Intent emailIntent = new Intent();
			emailIntent.setType("text/rfc822");

			// TextUtils.isEmpty covers null, so a recipient is added only for a non-empty address.
			if (!TextUtils.isEmpty(emailAddress)) {
				String[] mList = {emailAddress};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mList);
			}
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SSE Debug Data");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "Debug Data for SSE" + "\n\n" + "Description of issue : " +
													"\n" +
													"Approx Local Time and Date of issue : " + "\n" + "\n\n" + "Thanks");

			// The same directory the utilities FileLogger writes its hourly files to.
			File logFilesDir = new File(context.getExternalFilesDir(null), "/sselogs/");

			ArrayList<File> filesToZip = new ArrayList<File>();

			if (sendingDbName.exists() && sendingDbName.canRead()) {
				filesToZip.add(sendingDbName);
			}

			File[] logFiles = logFilesDir.listFiles();
			// listFiles returns null when the directory is absent; subdirectories are skipped.
			if (logFiles != null) {
				for (File file : logFiles) {

					if (file.isFile())
						filesToZip.add(file);
				}
			}

			Uri zipFileUri = zipAndGetUri(context, filesToZip);

			if (zipFileUri != null) {

				emailIntent.setAction(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_STREAM, zipFileUri);

				// The copy is already inside the zip, so it is removed.
				if (sendingDbName.exists()) {
					sendingDbName.delete();
				}

            } else {

				// Fallback: each file gets its own content URI, and the database copy is kept so
				// it can still be read.
				emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

				ArrayList<Uri> filesToActivity = new ArrayList<>();

				for (File sendFile : filesToZip) {

					Uri uriOfSendingFile = FileProvider.getUriForFile(context, context.getPackageName() + ".file_provider", sendFile);

					filesToActivity.add(uriOfSendingFile);
				}

				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToActivity);
			}

			context.startActivity(Intent.createChooser(emailIntent, "Send Debug Data"));
		}
		catch (Exception e) {
			FileLogger.error("MophoFileUtils",
									  "Error while sending the debug data", e);
		}
	}

}
