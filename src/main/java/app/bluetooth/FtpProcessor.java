/*
 * Runs FOTA file work for the device on one background thread with one FTP connection: it
 * downloads named files from the server into the app-private BT_FOTA directory, lists and deletes
 * the .bin files there, and returns byte ranges of a stored file to the device. connect and
 * disconnect run on the caller's thread, while dispatchCommand posts each file command to this
 * thread's Handler. Local names pass through resolveFotaFile, and replies go out through
 * CommandProcessor's static handler, so a CommandProcessor must be constructed first. getInstance
 * keeps one instance until release clears it.
 */
package app.bluetooth;

import android.content.Context;
import android.os.Handler;

import app.binary.BleLog;
import app.bluetooth.parser.BtMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/*********************************************************************
 *         Processing FTP command and socket connection.             *
 *********************************************************************/
class FtpProcessor extends TransferThread {

    /**
     * Cleared by release so the next getInstance starts a new thread.
     */
    private static FtpProcessor instance;
    private FTPClient ftpClient;
    private Handler handler;
    /**
     * connected is set only after a successful login and cleared by disconnect; disconnecting is
     * true only while logout and disconnect are in progress.
     */
    private boolean connected;
    private boolean disconnecting;

    private FtpProcessor() {
        super("FTPProcessor");
        // start must come before getLooper, which returns null for a thread that has not started
        // and otherwise waits until the looper exists.
        start(); //Start the Thread
        handler = new Handler(getLooper());
    }

    /*
    Returns the local file for the given name, creating the Fota directory if needed.
     */
    private File getLocalFile(String fileName) {
        // getDir with MODE_PRIVATE gives the app-private directory named BT_FOTA and creates it
        // when absent, so the mkdirs branch is a fallback.
        File directory = CommandProcessor.appContext.getDir("BT_FOTA", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                BleLog.debug("FTPProcessor", "Created the local dir...");
            } else {
                BleLog.debug("FTPProcessor", "Couldn't create the local dir...");
            }
        }
        return resolveFotaFile(directory, fileName);
    }

    /*
    Returns the file for the given name inside the Fota directory, or null if the name leads outside of it.
     */
    private static File resolveFotaFile(File directory, String fileName) {
        // This File constructor still resolves a child with a leading separator under the
        // directory.
        File file = new File(directory, File.separatorChar + fileName);
        try {
            // Comparing canonical paths catches names such as ../other, which resolve outside the
            // directory and yield null. The trailing separator keeps a sibling such as BT_FOTA2
            // from passing the prefix test, and an empty name resolves to the directory itself and
            // is rejected too.
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            BleLog.error("FTPProcessor", "Error while resolving FOTA file.", e);
        }
        return null;
    }

    /*
    To handle exceptions while closing Outputsteam.
     */
    private void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                // flush and close are tried separately so a failed flush still lets close run.
                outputStream.flush();
            } catch (final Exception e) {

            }
            try {
                outputStream.close();
            } catch (final Exception e) {
            }
        }
    }

    /*
    Disconnects the FTP client socket, ignoring errors.
     */
    private void disconnectQuietly() {
        if (ftpClient != null && ftpClient.isConnected()) {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
            }
        }
    }

    /*
    Deletes the Fota File.
    Returns 0 on success, 5 if the file doesn't exist, 2 otherwise.
     */
    private int deleteFile(BtMessage message) {
        if (message != null && message.getMessageLength() != 0 && message.getData() != null) {
            // The whole data string is the file name; a name that escapes the directory counts as
            // a general failure, code 2.
            File file = resolveFotaFile(CommandProcessor.appContext.getDir("BT_FOTA", Context.MODE_PRIVATE),
                    new String(message.getData()));
            if (file == null) {
                return 2;
            }
            if (!file.exists()) {
                return 5;
            }
            return file.delete() ? 0 : 2;
        } else {
            BleLog.info("FTPProcessor", "Error in delete. Either message is null or data is null.");
            return 2;
        }
    }

    /*
    Downloads the listed Fota files from the FTP server.
     */
    @SuppressWarnings("VariableNotUsedInsideIf")
    private int downloadFile(BtMessage message) {
        if (message.getData() != null && message.getData().length != 0) {
            String dataWithPath = new String(message.getData());
            // Limit 2 keeps everything after the first comma together: data fw,a.bin,b.bin gives
            // path fw and names a.bin and b.bin, fetched as fw/a.bin and fw/b.bin, while ,a.bin
            // leaves the path empty and fetches a.bin as is. A remainder that is blank or a lone
            // comma is rejected.
            String[] arr = dataWithPath.split(",", 2);
            if (arr.length == 2 && arr[1] != null && !"".equals(arr[1].trim()) && !",".equals(arr[1].trim())) {
                boolean result = false;
                File localFile = null;
                String path = arr[0];
                String[] fileNames = arr[1].split(",");
                for (String fileName : fileNames) {
                    // Blank names are skipped; if every name is blank, as in fw, , , the result
                    // stays false and the method returns 1.
                    if (fileName == null || fileName.trim().length() <= 0) {
                        continue;
                    }

                    // Local file
                    FileOutputStream fileOutputStream = null;
                    try {
                        localFile = getLocalFile(fileName);
                        if (localFile == null) {
                            throw new FileNotFoundException(fileName);
                        }
                        // Opening the stream creates or truncates the local copy before the
                        // transfer starts.
                        fileOutputStream = new FileOutputStream(localFile);
                        if (path != null && !path.trim().equals("")) {
                            fileName = path + "/" + fileName;
                        }
                        // Without a prior connect ftpClient is null, and the resulting exception
                        // is caught below as a failure.
                        result = ftpClient.retrieveFile(fileName, fileOutputStream);
                        if (result) {
                            // Each file fetched adds its local size to the persisted download
                            // total.
                            recordBytesDownloaded(localFile.length());
                        }
                    } catch (FileNotFoundException e) {
                        result = false;
                        BleLog.error("FTPProcessor", "Error while downloading FOTA file.", e);
                    } catch (IOException e) {
                        result = false;
                        BleLog.error("FTPProcessor", "Error while downloading FOTA file.", e);
                    } catch (Exception e) {
                        result = false;
                        BleLog.error("FTPProcessor", "Error while downloading FOTA file.", e);
                    } finally {
                        if (fileOutputStream != null) {
                            closeQuietly(fileOutputStream);
                            fileOutputStream = null;
                        }
                    }

                    // The first failed file stops the loop: its partial local copy is deleted and
                    // 1 returned, while files fetched earlier stay on disk.
                    if (!result) {
                        BleLog.info("FTPProcessor", "Error while downloading the file.");
                        if (localFile != null && localFile.exists()) {
                            BleLog.debug("FTPProcessor", "Deleted incomplete FOTA file? " + localFile.delete());
                        }
                        return 1;
                    }
                }

                if (!result) {
                    BleLog.info("FTPProcessor", "Error while downloading the file.");
                    return 1;
                } else {
                    BleLog.info("FTPProcessor", "Files downloaded successfully.");
                    return 0;
                }
            } else {
                BleLog.info("FTPProcessor", "Can't download fota file as there is issue with data.");
                return 1;
            }
        } else {
            BleLog.info("FTPProcessor", "Can't download fota file as there is issue with data.");
            return 1;
        }

    }

    /*
    Upload BSL file.
     */
    private int uploadFile(BtMessage message) {
        // The data must be name,offset,length with message length 3, for example a.bin,0,64.
        if (message == null || message.getMessageLength() != 3 || message.getData() == null) {
            BleLog.info("FTPProcessor", "Error in message while uploading ftp data.");
            return 3;
        }

        String dataLine = new String(message.getData());
        String fileName = null;
        long offset = 0;
        int length = 0;
        String[] datAsLine = dataLine.split(",");
        fileName = datAsLine[0];
        offset = Long.parseLong(datAsLine[1]);
        length = Integer.parseInt(datAsLine[2]);

        int result = -1;
        RandomAccessFile raf = null;
        try {
            File file = resolveFotaFile(CommandProcessor.appContext.getDir("BT_FOTA", Context.MODE_PRIVATE),
                    fileName);
            if (file == null) {
                throw new FileNotFoundException(fileName);
            }
            raf = new RandomAccessFile(file, "r");
            raf.seek(offset);
            byte[] inputBuffer = new byte[length];
            // read returns at most length bytes, and -1 when offset is at or past the end, which
            // leads to code 3.
            int readLen = raf.read(inputBuffer, 0, length);
            if (readLen > 0) {
                // The reply is [3,5,1, then the count as one raw byte (its low 8 bits) rather than
                // digits, a comma, the raw file bytes and ]. A 40-byte read gives 9 header bytes,
                // 40 data bytes and ] for 50 bytes in all.
                byte[] start = {'[', '3', ',', '5', ',', '1', ',', (byte) readLen, ','};
                byte[] end = {']'};
                byte[] fileData = new byte[readLen + 1 + start.length];
                System.arraycopy(start, 0, fileData, 0, start.length);
                System.arraycopy(inputBuffer, 0, fileData, start.length, readLen);
                System.arraycopy(end, 0, fileData, start.length + readLen, end.length);
                BleLog.debug("FTPProcessor", "FTP file read response to device : " + Arrays.toString(fileData));
                CommandProcessor.bluetoothHandler.send(fileData);
                return 0;
            } else {
                result = 3;
                BleLog.info("FTPProcessor", "Error while uploading FOTA file. File end reached.");
            }
        } catch (FileNotFoundException e) {
            // A missing file, or a name that escapes the directory, gives code 1; other read
            // errors give 3. dispatchCommand sends these as [3,6,1,1,code].
            BleLog.error("FTPProcessor", "Error while uploading FOTA file.", e);
            return 1;
        } catch (IOException e) {
            BleLog.error("FTPProcessor", "Error while uploading FOTA file.", e);
            return 3;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /*
    It returns the instance of the FtpProcessor.
     */
    public static synchronized FtpProcessor getInstance() {
        // Synchronized so concurrent first calls create only one thread.
        if (instance == null) {
            instance = new FtpProcessor();
        }
        return instance;
    }

    /*
    Method that sends the list of BSL files to BT device.
     */
    private void sendFileList() {
        File dirFiles = CommandProcessor.appContext.getDir("BT_FOTA", Context.MODE_PRIVATE);
        // listFiles returns null if the directory cannot be read, which is reported as count 0;
        // the order of names is not guaranteed.
        File[] files = dirFiles.listFiles();

        String path = "";
        int count = 0;
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".bin")) {
                    path += "," + file.getName();
                    count++;
                }
            }
        }
        // Two .bin files give [8,5,5,2,a.bin,b.bin] and none give [8,5,5,0]; files without the
        // .bin suffix are neither counted nor listed.
        CommandProcessor.bluetoothHandler.send(("[8,5,5," + count + path + "]").getBytes());
    }

    /*
    Connect FTP client socket
     */
    @Override
    public int connect(String host, int port, String userName, String userPwd) {
        // A second connect while logged in keeps the existing session and reports success, even
        // for a different host or credentials.
        if (connected) {
            return 0;
        }

        try {
            // Connect
            ftpClient = new FTPClient();
            // Limits the socket connect to 5000 ms.
            ftpClient.setConnectTimeout(5000);
            ftpClient.connect(host, port);

            // A greeting reply outside the 2xx range counts as a refusal, code 3.
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                BleLog.debug("FTPProcessor", "Connect failed...");
                ftpClient.disconnect();
                return 3;
            }

            // Login
            if (!ftpClient.login(userName, userPwd)) {
                BleLog.debug("FTPProcessor", "Login failed...");
                ftpClient.logout();
                ftpClient.disconnect();
                return 3;
            }

            // Now that login is a success, configure the client
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            // Binary type keeps firmware bytes free of ASCII line-ending conversion, and local
            // passive mode makes the client open each data connection.
            ftpClient.enterLocalPassiveMode();

            BleLog.debug("FTPProcessor", "Connected and logged in successfully");
            connected = true;
            return 0;
        } catch (UnknownHostException e) {
            // Returned codes: 1 for an unknown host, 2 for other I/O errors, 3 for refusals and
            // anything else; each failure path closes the socket and leaves connected false.
            BleLog.error("FTPProcessor", "Error while connecting", e);
            disconnectQuietly();
            return 1;
        } catch (IOException e) {
            BleLog.error("FTPProcessor", "Error while connecting", e);
            disconnectQuietly();
            return 2;
        } catch (Exception e) {
            BleLog.error("FTPProcessor", "Error while connecting", e);
            disconnectQuietly();
            return 3;
        }
    }

    /*
    disconnection FTP client.
     */
    @Override
    public int disconnect() {
        // Returns 0 when no session is open, so a second disconnect also reports success.
        if (!connected) {
            return 0;
        }
        // Set before logout so isDisconnecting reports the teardown to connect requests arriving
        // meanwhile.
        disconnecting = true;
        try {
            if (ftpClient != null) {
                ftpClient.logout();
                ftpClient.disconnect();
                ftpClient = null;
            }
        } catch (Exception ex) {
            // A failure still forces the socket closed and clears both flags, then reports 1,
            // which CommandProcessor sends as [8,6,2,1,1].
            disconnectQuietly();
            ftpClient = null;
            disconnecting = false;
            connected = false;
            return 1;
        }
        disconnecting = false;
        connected = false;
        return 0;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isDisconnecting() {
        // True only during the teardown of an open session.
        return disconnecting && connected;
    }

    public void release() {
        if (ftpClient != null) {
            try {
                // Closes the socket without logging out.
                ftpClient.disconnect();
                ftpClient = null;
            } catch (Exception e) {
                BleLog.error("FTPProcessor", "Error while doing cleanup.", e);
            }
        }
        // Clearing the instance lets getInstance build a fresh thread; quit ends this looper and
        // drops any commands still queued on it.
        instance = null;
        quit();
    }

    public void dispatchCommand(final BtMessage message) {
        if (message == null) {
            BleLog.info("FTPProcessor", "Either command is null");
            return;
        }

        // Posting to the handler moves file and network work off the caller's thread and runs
        // commands one at a time in arrival order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int failure = 0;
                // Channel 8 handles command 3 (download, replying [8,5,3]), 5 (list) and 6
                // (delete, replying [8,5,6]); failures go out through sendErrorResponse, for
                // example a missing file on delete as [8,6,6,1,5]. Other channel 8 commands get no
                // reply.
                if (message.getChannel() == 8) {
                    switch (message.getCommandId()) {
                        case 3:
                            failure = downloadFile(message);
                            if (failure == 0) {
                                CommandProcessor.bluetoothHandler.send("[8,5,3]".getBytes());
                                return;
                            }
                            BleLog.debug("FTPProcessor", "Error while downloading the FOTA file : " + failure);
                            CommandProcessor.sendErrorResponse(failure, message);
                            break;
                        case 5:
                            sendFileList();
                            break;
                        case 6:
                            failure = deleteFile(message);
                            if (failure == 0) {
                                CommandProcessor.bluetoothHandler.send("[8,5,6]".getBytes());
                                return;
                            }
                            BleLog.debug("FTPProcessor", "Error in deleting fota file. " + failure);
                            CommandProcessor.sendErrorResponse(failure, message);
                            break;
                    }
                } else if (message.getChannel() == 3 && message.getCommandId() == 1) {
                    // Channel 3 command 1 reads a file range; uploadFile sends the success reply
                    // itself, so only failures are sent here.
                    failure = uploadFile(message);
                    if (failure != 0) {
                        BleLog.debug("FTPProcessor", "Error while uploading fota file. " + failure);
                        CommandProcessor.sendErrorResponse(failure, message);
                        return;
                    } else {
                        return;
                    }
                }
            }
        });
    }

}
