/*
 * Gathers the app's debug data into an encrypted archive and uploads it over FTP, alongside
 * general helpers for copying and deleting files, building picture paths, sharing images and
 * writing media. prepareZipAndUpload drives the main path: it rebuilds a debug folder under
 * external files, fills AFM, SSE and AddOn subfolders with copied databases and filtered logs, and
 * zips the folder with createDebugZip. It then hands the archive to uploadFtpFile and reports the
 * outcome as MESSAGE, SUCCESS and FILE_PATH entries in a Bundle. Both FTP routines connect, check
 * the reply, log in, switch to binary passive mode and walk directories, then log out and
 * disconnect in their finally blocks. getShareImageUri takes its target path from
 * getPictureFilePath, and writeMedia chooses a plain file or a content Uri by API level.
 */
package com.evvivan.smartfleet.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.camera.safetyCam.FileTransfer;
import app.BaseApplication;
import database.DatabaseManager;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.joda.time.DateTime;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Utility class for file transfer
 */

public final class FileTransferUtils {

	/**
	 * Throwing here also stops reflective instantiation, not just ordinary construction.
	 */
	private FileTransferUtils() {
		// To avoid class initialisation.
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Utility method to close any stream.
	 *
	 * @param resource - stream that need to be closed.
	 */
	public static void closeQuietly(Closeable resource) {
		// A null resource is treated as nothing to close.
		if (resource == null) {
			return;
		}

		// Any failure on close is swallowed, so a call from a finally block cannot replace the
		// exception already in flight.
		try {
			resource.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Flushes and then closes; a flush failure is logged but does not stop the close, and a close
	 * failure is silent.
	 */
	public static void flushAndClose(OutputStream outStream) {
		if (outStream == null) {
			return;
		}
		try {
			outStream.flush();
		} catch (Exception ex) {
			FileLogger.error("Utils", "closeResource. Error flushing.", ex);
		}
		try {
			outStream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Copies raw bytes; FileOutputStream creates or truncates dst, and both streams are closed by
	 * try-with-resources even when a read or write fails.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			try (OutputStream out = new FileOutputStream(dst)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of file; with the 1024-byte buffer a 2500-byte file takes
				// three writes of 1024, 1024 and 452 bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * Creates new picture file path.
	 *
	 * @param context - android context.
	 * @return - path for newly created image.
	 */
	public static String newPicturePath(Context context) {
		// The name is "AZ_" plus the current milliseconds, so two calls within the same
		// millisecond yield the same path.
		return getPictureFilePath(context, "AZ_" + System.currentTimeMillis() + ".jpg");
	}

	public static String getPictureFilePath(Context context,
			String fileName) {

		// A null context or blank name gives null rather than a path.
		if (context == null || Utils.isBlankString(fileName)) {
			return null;
		}

		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		// Falls back to the app's internal files directory when external storage is not mounted,
		// or the pictures directory is missing or lacks read or write access.
		if ((!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				|| dir == null || !dir.canWrite() || !dir.canRead()) {
			dir = context.getFilesDir();
		}

		// Only the path is composed; no file is created here.
		return (dir == null) ? null : new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * Builds the password-protected archive at AppDebugData in the app's external files directory
	 * from everything under src, and returns it.
	 */
	private static File createDebugZip(Context context, File src) throws IOException {

		String zipPath = context.getExternalFilesDir(null) + "/AppDebugData";
		File dst = new File(zipPath);
		// The old archive is removed so zip4j starts a new one rather than adding entries into the
		// previous archive.
		if (dst.exists()) {
			dst.delete();
		}

		// Entries use standard zip encryption with normal deflate compression; try-with-resources
		// closes the ZipFile before the caller uses the result.
		try (ZipFile zipFile = new ZipFile(zipPath, "<zip-password>".toCharArray())) {

			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(CompressionMethod.DEFLATE);
			parameters.setCompressionLevel(CompressionLevel.NORMAL);
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

			zipFile.addFolder(src, parameters);

			return new File(zipPath);
		}
	}

	/**
	 * A null or absent file counts as already deleted and gives true; false comes only from a
	 * failed delete.
	 */
	public static boolean deleteFile(File file) {
		if (file != null && file.exists()) {
			return file.delete();
		}

		return true;
	}

	/**
	 * Unlike deleteFile, a blank path or a missing file gives false.
	 */
	public static boolean deleteFileByPath(String filePath) {
		if (Utils.isBlankString(filePath)) {
			return false;
		}

		File file = new File(filePath);
		return file.exists() && file.delete();
	}

	/**
	 * Deletes the given File recursively.
	 */
	public static boolean deleteRecursively(File fileOrDirectory) {
		// Null counts as success, matching deleteFile.
		if (fileOrDirectory == null) {
			return true;
		}

		if (fileOrDirectory.isDirectory()) {
			// Children are deleted depth-first and their results ignored; File.delete cannot
			// remove a non-empty directory, so any surviving child makes the final delete return
			// false.
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child);
			}
		}

		return fileOrDirectory.delete();
	}

	/**
	 * Utility Method to download file from FTP server.
	 *
	 * @param server       - ftp server name
	 * @param userName     - username
	 * @param password     - password
	 * @param fileSubPaths - folder to where the file resides
	 * @param remoteName   - name of the file to be downloaded.
	 * @param destFile     - destination path of the file where to copy the downloaded file.
	 */
	public static boolean downloadFtpFile(String server, String userName, String password, String[] fileSubPaths,
			String remoteName,
			File destFile) throws IOException {
		// Gives true only when the file is retrieved; connect, login, directory or retrieve
		// failures give false, and exceptions are logged and rethrown.
		FileOutputStream out = null;
		FTPClient ftpClient = null;
		try {
			ftpClient = new FTPClient();

			ftpClient.connect(server);
			// The reply to connect is checked first; a non-positive code means the server refused
			// the session.
			int reply = ftpClient.getReplyCode();
			if (FTPReply.isPositiveCompletion(reply)) {
				if (ftpClient.login(userName, password)) {
					// Binary type keeps bytes unchanged, and passive mode makes the client open
					// the data connection itself.
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.enterLocalPassiveMode();

					if (fileSubPaths != null && fileSubPaths.length > 0) {
						// Each entry is a step relative to the previous directory, so {"a", "b"}
						// ends in a/b; empty and "/" entries are skipped.
						for (String dir : fileSubPaths) {
							if (!StringUtils2.isEmpty(dir) && !dir.equals("/") &&
									!ftpClient.changeWorkingDirectory(dir)) {
								FileLogger.error("Utils", "downloadFTPFile : Not able to change dir to : " + dir);
								return false;
							}
						}
					}

					// The destination is opened only after the directory walk succeeds, so a
					// failed walk leaves destFile untouched.
					out = new FileOutputStream(destFile);

					// On failure both the numeric reply code and the reply text are logged; bytes
					// already written stay in destFile.
					if (!ftpClient.retrieveFile(remoteName, out)) {
						FileLogger.error("Utils",
								"downloadFTPFile : Error while downloading file." + ftpClient.getReplyCode());
						FileLogger.error("Utils",
								"downloadFTPFile : Error while downloading file." + ftpClient.getReplyString());
						return false;
					} else {
						return true;
					}
				} else {
					FileLogger.error("Utils", "downloadFTPFile : Not able to Login to the server.");
				}
			} else {
				FileLogger.error("Utils", "downloadFTPFile : Not able to connect to the server.");
			}
		} catch (Exception e) {
			FileLogger.error("Utils", "downloadFTPFile : Error while uploading file.", e);
			throw e;
		} finally {
			// Cleanup runs in order: local stream, logout, then disconnect only if still
			// connected; each failure is logged so one step cannot skip the next.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					FileLogger.error("Utils", "downloadFTPFile : Error cleaning up input stream.", e);
				}
			}

			if (ftpClient != null) {
				try {
					ftpClient.logout();
				} catch (Exception e) {
					FileLogger.error("Utils", "downloadFTPFile : Error Logging out FTP.", e);
				}

				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (Exception e) {
						FileLogger.error("Utils", "downloadFTPFile : Error disconnecting FTP client.", e);
					}
				}
			}
		}
		// Reached only after a connect or login failure.
		return false;
	}

	/**
	 * Copies the named database from the app's internal databases directory into dir; returns the
	 * copy, or null after any failure, which is logged at debug level.
	 */
	private static File copyDatabase(Context ctx, File dir, String dbName) {

		FileInputStream inStream = null;
		FileOutputStream outStream = null;

		try {
			String packageName = ctx.getPackageName();

			// Environment.getDataDirectory() is "/data", so the source is
			// /data/data/<package>/databases/<dbName>.
			File internalDb = new File(Environment.getDataDirectory() + "/data/"
					+ packageName + "/databases/" + dbName);
			File externalDb = new File(dir, dbName);

			if (externalDb.exists()) {
				externalDb.delete();
			}

			// deleteOnExit schedules removal when the VM ends normally, so the copy does not
			// outlive the process.
			externalDb.deleteOnExit();
			externalDb.createNewFile();

			inStream = new FileInputStream(internalDb);
			outStream = new FileOutputStream(externalDb);
			FileChannel src = inStream.getChannel();
			FileChannel dst = outStream.getChannel();

			// The whole file is transferred in one call sized by src.size(); the channels close
			// with their streams in finally.
			src.transferTo(0, src.size(), dst);

			return externalDb;
		} catch (Exception e) {
			FileLogger.debug("FileUtils", "Exception is :" + e.getMessage());
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					FileLogger.warn("FileUtils", "Error while closing inStream", e);
				}
			}

			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					FileLogger.warn("FileUtils", "Error while closing outStream", e);
				}
			}
		}

		return null;
	}

	/**
	 * Utility method to get an Uri for a sharable image.
	 *
	 * @param bitmap - The bitmap of the image that can be shared
	 * @return - Uri for the shareable image
	 */
	public static Uri getShareImageUri(Bitmap bitmap, String fileName) {
		// Encodes the bitmap, writes it to the picture path and wraps that file in a FileProvider
		// Uri; any IO failure gives null.
		ByteArrayOutputStream baos = null;
		FileOutputStream fos = null;
		File imgFile = null;

		try {
			baos = new ByteArrayOutputStream();

			// The JPEG at quality 100 is built in memory first, so the target file is opened only
			// once there is data to write.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			// Save the bitmap
			String storageState = Environment.getExternalStorageState();

			// dir is checked only for null; the actual location comes from getPictureFilePath,
			// which applies its own fallback rules.
			File dir = Environment.MEDIA_MOUNTED.equals(storageState) ?
					BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) :
					BaseApplication.getAppContext().getFilesDir();

			if (dir == null) {
				return null;
			}

			// A blank name falls back to "sharepic.jpeg", so each such share replaces the previous
			// image.
			String imgPath = getPictureFilePath(BaseApplication.getAppContext(), Utils.isBlankString(fileName) ? "sharepic.jpeg" : fileName);

			if (Utils.isBlankString(imgPath)) {
				return null;
			}

			imgFile = new File(imgPath);

			// The old image is removed before the new one is written at the same path.
			if (imgFile.exists()) {
				imgFile.delete();
			}

			fos = new FileOutputStream(imgFile);
			fos.write(baos.toByteArray());

		} catch (FileNotFoundException ex) {
			FileLogger.error("FileUtils", "Error finding File: ", ex);
			return null;
		} catch (IOException ex) {
			FileLogger.error("FileUtils", "getShareImageUri, IO Exception ", ex);
			return null;
		} finally {
			if (baos != null) {
				try {
					baos.flush();
				} catch (IOException ex) {
					FileLogger.warn("FileUtils", "Error while flushing baos", ex);
				}

				try {
					baos.close();
				} catch (IOException e) {
					FileLogger.warn("FileUtils", "Error while closing baos", e);
				}
			}

			if (fos != null) {
				try {
					fos.flush();
				} catch (IOException e) {
					FileLogger.warn("FileUtils", "Error while flushing fos", e);
				}
				try {
					fos.close();
				} catch (IOException e) {
					FileLogger.warn("FileUtils", "Error while closing fos", e);
				}
			}
		}

		Uri imgUri = null;

		// A Uri is returned only once the image has been written. The file must
		// lie under a path configured for this FileProvider authority.
		if (imgFile != null) {
			// We found the actual image Uri
			imgUri = FileProvider.getUriForFile(BaseApplication.getAppContext(),
					BaseApplication.getAppContext().getPackageName() + ".file_provider",
					imgFile);
		}

		return imgUri;
	}

	/**
	 * Moves into "production" or "staging" below the current directory; any exception becomes
	 * false.
	 */
	private static boolean changeToEnvironmentDirectory(FTPClient ftpClient) {
		try {
			if (Utils.isProdEnvironment()) {
				return ftpClient.changeWorkingDirectory("production");
			} else {
				return ftpClient.changeWorkingDirectory("staging");
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Delegates to prepareZipAndUpload with the same flags.
	 */
	public static Bundle uploadLogs(Context ctx, boolean transferAfm, boolean transferSse, boolean transferLogs,
			boolean transferDbs, String fileFilter, boolean transferAddOnlog) {
		return prepareZipAndUpload(ctx, transferAfm, transferSse, transferLogs, transferDbs, fileFilter, transferAddOnlog);
	}

	/**
	 * Delegates to getShareImageUri.
	 */
	public static Uri getShareUri(Bitmap bitmap, String fileName) {
		return getShareImageUri(bitmap, fileName);
	}

	/**
	 * Collects the chosen data, zips it and uploads it; the Bundle holds MESSAGE, SUCCESS and,
	 * when the upload fails, FILE_PATH of the retained archive.
	 */
	public static Bundle prepareZipAndUpload(Context ctx, boolean transferAfm, boolean transferSse, boolean transferLogs, boolean transferDbs,
			String fileFilter, boolean transferAddOnlog) {

		Bundle b = new Bundle();

		if (ctx == null) {
			FileLogger.error("PrepareZip", "Context is null. Ignoring upload call.");
			b.putString("MESSAGE", "Context is null. Ignoring upload call.");
			b.putBoolean("SUCCESS", false);
			return b;
		}

		// If nothing to be sent then return
		if (!transferAfm && !transferSse && !transferAddOnlog) {
			// transferDbs and transferLogs only choose what goes into the AFM and SSE folders, so
			// with neither of those nor add-on logs the call returns before touching storage.
			b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_success));
			b.putBoolean("SUCCESS", false);

			return b;
		}

		// The debug folder is wiped each run so files from an earlier run cannot enter the new
		// archive.
		File dataDir = new File(ctx.getExternalFilesDir(null), "/debug/");
		if (dataDir.exists()) {
			deleteRecursively(dataDir);
		}

		dataDir.mkdirs();

		// Picks the first installed of the two add-on packages, or null when neither is present.
		String addOnPackage = Utils.isPackageInstalled("com.evvivan.smartfleet.addon") ? "com.evvivan.smartfleet.addon" :
				(Utils.isPackageInstalled("com.evvivan.smartfleet.addon.mdm") ? "com.evvivan.smartfleet.addon.mdm" : null);
		if (transferAddOnlog && !Utils.isBlankString(addOnPackage)) {
			try {
				File addOnDir = new File(dataDir, "AddOn");

				// Add-on logs are collected only if their folder was newly created; any failure is
				// logged and the rest of the collection continues.
				if (addOnDir.mkdir()) {
					AddOnCommunicator.collectAddOnLogs(addOnDir);
				} else {
					FileLogger.error("FileUtils", "Error while creating folder for add-on logs.");
				}
			} catch (Exception e) {
				FileLogger.error("FileUtils", "Error while adding add-on logs.");
			}
		}

		if (transferAfm) {
			File afmData = new File(dataDir, "AFM");
			afmData.mkdir();

			// Copy afm database if available
			if (transferDbs) {
				// The returned copy is ignored; if the copy fails, the AFM folder simply lacks the
				// database.
				copyDatabase(ctx, afmData, DatabaseManager.getInstance().getDatabaseName());
			}

			// Copy afm log if available
			if (transferLogs) {
				File logDir = new File(ctx.getExternalFilesDir(null), "/logs/");
				File[] logFiles = logDir.listFiles();

				if (logFiles != null) {
					for (File logFile : logFiles) {
						// The filter is a substring match: filter "0312" keeps "app_0312.log", an
						// empty filter keeps every file, and subdirectories are skipped.
						if (logFile.isFile() && (StringUtils2.isEmpty(fileFilter) || logFile.getName().contains(fileFilter))) {
							try {
								copyFile(logFile,
										new File(afmData, logFile.getName()));
							} catch (Exception e) {
								// A failed copy records failure but the loop continues; the upload
								// step later writes MESSAGE and SUCCESS again.
								FileLogger.error("Utils", "prepareZipAndUpload : Error copying afm file.", e);
								b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_fail));
								b.putBoolean("SUCCESS", false);
							}
						}
					}
				}
			}
		}

		if (transferSse) {
			File sseData = new File(dataDir, "SSE");
			sseData.mkdir();

			// Copy mopho database if available
			if (transferDbs) {
				// The SSE side copies the fixed database name "MophoDataBase" instead of asking
				// DatabaseManager.
				copyDatabase(ctx, sseData, "MophoDataBase");
			}

			// Copy sse log if available
			if (transferLogs) {
				File logDir = new File(ctx.getExternalFilesDir(null), "/sselogs/");
				File[] logFiles = logDir.listFiles();

				if (logFiles != null) {
					for (File logFile : logFiles) {
						if (logFile.isFile() && (StringUtils2.isEmpty(fileFilter) || logFile.getName().contains(fileFilter))) {
							try {
								copyFile(logFile,
										new File(sseData, logFile.getName()));
							} catch (Exception e) {
								FileLogger.error("Utils", "prepareZipAndUpload : Error copying mopho file.", e);
								b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_fail));
								b.putBoolean("SUCCESS", false);
							}
						}
					}
				}
			}
		}

		File zipFile;
		try {
			// Create the zip file
			zipFile = createDebugZip(ctx, dataDir);
		} catch (Exception e) {
			// If the zip cannot be built the call ends here and the debug folder is left in place.
			FileLogger.error("Utils", "prepareZipAndUpload : Error creating zip file.", e);
			b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_fail));
			b.putBoolean("SUCCESS", false);

			return b;
		}

		// Now create the unique dir name on upload location from customer & user
		// info
		String directoryName = UserManager.getLoginCustomerId("");

		// With customer "C1" and user "u7", a valid session gives "u7" and an invalid one gives
		// "C1_u7"; with no current user only the customer id is used.
		if (UserManager.getCurrentUser() != null) {
			if (UserManager.hasValidSession()) {
				directoryName = UserManager.getCurrentUser().userId;
			} else {
				directoryName = directoryName + "_" + UserManager.getCurrentUser().userId;
			}
		}

		// A blank result becomes "UNKNOWN" so the remote directory name is never empty.
		if (Utils.isBlankString(directoryName)) {
			directoryName = "UNKNOWN";
		}

		// Once the archive exists the source folder is removed; only the zip remains locally.
		FileTransferUtils.deleteRecursively(dataDir);

		try {

			// On success the archive is deleted; on failure it is kept and its path returned in
			// FILE_PATH.
			if (uploadFtpFile(zipFile, directoryName)) {
				b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_success));
				b.putBoolean("SUCCESS", true);

				FileTransferUtils.deleteFile(zipFile);
			} else {
				b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_fail));
				b.putBoolean("SUCCESS", false);
				b.putString("FILE_PATH", zipFile.getAbsolutePath());
			}
		} catch (Exception e) {
			FileLogger.error("Utils", "prepareZipAndUpload : Error uploading file.", e);
			b.putString("MESSAGE", ctx.getString(R.string.dev_option_send_data_dialog_msg_fail));
			b.putBoolean("SUCCESS", false);
			b.putString("FILE_PATH", zipFile.getAbsolutePath());
		}

		return b;
	}

	/**
	 * Stores localFile as logs/<environment>/<fileSubPath>/<timestamp>.zip on the server; true
	 * once stored, false when the server refuses a step, and exceptions are logged and rethrown.
	 */
	private static boolean uploadFtpFile(File localFile, String fileSubPath) throws IOException {
		FileInputStream in = null;
		FTPClient ftpClient = null;
		try {
			// The remote name is a 14-digit timestamp from year to second in the US locale, so two
			// uploads into one directory within the same second share a name.
			String time = DateTime.now().toString("YYYYMMddHHmmss", Locale.US);
			String remoteName = time + ".zip";

			ftpClient = new FTPClient();

			ftpClient.connect("ftp.example");
			int reply = ftpClient.getReplyCode();
			if (FTPReply.isPositiveCompletion(reply)) {
				if (ftpClient.login("<ftp-user>", "<ftp-password>")) {
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.enterLocalPassiveMode();

					// Switch to the log directory
					if (!ftpClient.changeWorkingDirectory("logs")) {
						FileLogger.error("Utils", "uploadFtp : Couldn't switch to log directory.");
						return false;
					}

					// Now depending upon the environment switch to correct directory
					// Switch to staging or production folder
					if (!changeToEnvironmentDirectory(ftpClient)) {
						FileLogger.error("Utils", "uploadFtp : Couldn't switch to environment log directory.");
						return false;
					}

					// Only an upload into a newly created directory logs success and removes the local file
					boolean createdDirectory = false;

					// Check if dir exist using subpath
					if (ftpClient.changeWorkingDirectory(fileSubPath)) {
						in = new FileInputStream(localFile);
					} else {
						// try to create dir
						if (ftpClient.makeDirectory(fileSubPath)) {
							// A newly made directory still has to be entered before the upload can
							// be stored in it.
							if (ftpClient.changeWorkingDirectory(fileSubPath)) {
								in = new FileInputStream(localFile);
								createdDirectory = true;
							} else {
								FileLogger.error("Utils", "uploadFtp : Couldn't switch to device directory.");
								return false;
							}
						} else {
							FileLogger.error("Utils", "uploadFtp : Couldn't create new directory.");
							return false;
						}
					}

					// in is set on both paths that reach this line, because every other branch has
					// already returned.
					if (ftpClient.storeFile(remoteName, in)) {
						if (createdDirectory) {
							FileLogger.error("Utils", "uploadFtp : File uploaded successfully.");

							if (localFile != null && localFile.exists()) {
								localFile.delete();
							}
						}

						return true;
					} else {
						FileLogger.error("Utils", "uploadFtp : Error while storing the file.");
					}
				} else {
					FileLogger.error("Utils", "uploadFtp : Not able to Login to the server.");
				}
			} else {
				FileLogger.error("Utils", "uploadFtp : Not able to connect to the server.");
			}
		} catch (Exception e) {
			FileLogger.error("Utils", "uploadFtp : Error while uploading file.", e);
			throw e;
		} finally {
			// Cleanup follows the same order as the download: stream, logout, then disconnect if
			// still connected.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					FileLogger.error("Utils", "uploadFtp : Error cleaning up input stream.", e);
				}
			}

			if (ftpClient != null) {
				try {
					ftpClient.logout();
				} catch (Exception e) {
					FileLogger.error("Utils", "uploadFtp : Error Logging out FTP.", e);
				}

				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (Exception e) {
						FileLogger.error("Utils", "uploadFtp : Error disconnecting FTP client.", e);
					}
				}
			}
		}
		// Reached only after a connect, login or store failure.
		return false;
	}

	/**
	 * Writes data into the file or Uri of the given transfer
	 *
	 * @return true if write successful, else false
	 */
	public static boolean writeMedia(FileTransfer fileTransfer, byte[] data, boolean append) {
		// Before Android Q the transfer name is used as a file path; from Q on the data goes
		// through the content resolver to the transfer's Uri.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			FileOutputStream outputStream = null;
			// getName() is taken as a full path, and missing parent directories are created before
			// the file is opened.
			final File newPhotoFile = new File(fileTransfer.getName());
			try {
				newPhotoFile.getParentFile().mkdirs();
				newPhotoFile.createNewFile();
				// With append true the bytes go to the end of the file, so one transfer can be
				// written in several calls.
				outputStream = new FileOutputStream(newPhotoFile, append);
				outputStream.write(data);
				outputStream.flush();
			} catch (IOException e) {
				FileLogger.error("FileUtils", "Error in file write", e);
				return false;
			} finally {
				IoUtils.closeQuietly(outputStream);
			}
		} else {
			Uri uri = fileTransfer.getUri();
			if (uri == null) {
				FileLogger.error("FileUtils", "Uri is null");
				return false;
			}
			// Mode "wa" appends and "w" writes; both the descriptor and the stream are closed by
			// try-with-resources.
			try (ParcelFileDescriptor pfd = BaseApplication.getAppContext()
					.getContentResolver()
					.openFileDescriptor(uri, append ? "wa" : "w")) {
				try (FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {
					fos.write(data);
					fos.flush();
				}
			} catch (Exception e) {
				FileLogger.error("FileUtils", "Error writing to Uri", e);
				return false;
			}
		}
		// Reached when either branch has written and flushed all of data.
		return true;
	}
}
