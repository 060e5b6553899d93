/*
 * Shared base for the protocol workers: each is a HandlerThread whose connect and disconnect
 * return integer results, 0 for success, that CommandProcessor forwards into replies, plus helpers
 * that keep persisted running byte totals.
 */
package app.bluetooth;

import android.os.HandlerThread;

import app.binary.SettingsStore;

abstract class TransferThread extends HandlerThread {

    public TransferThread(String name) {
        super(name);
    }

    //Returns the socket connection status
    public abstract boolean isConnected();

    public abstract boolean isDisconnecting();

    //Connects the corresponding socket connections according to the channel,host IP and port number
    public abstract int connect(String ip, int port, String uName, String uPwd);

    //Disconnects the socket, returns 0 on success
    public abstract int disconnect();


    /**
     * Reads, adds and writes back a total in SettingsStore, starting from 0 when the key is
     * absent; it needs CommandProcessor.appContext to be set.
     */
    protected void recordBytesDownloaded(long bytes) {
        final SettingsStore settingsStore = SettingsStore.getInstance(CommandProcessor.appContext);
        final String key = "BYTES_DOWNLOADED";
        long currentBytes = settingsStore.getLong(key, 0L);
        currentBytes = currentBytes + bytes;
        settingsStore.putLong(key, currentBytes);
    }

    /**
     * Same running total, kept under its own key for uploads.
     */
    protected void recordBytesUploaded(long bytes) {
        final SettingsStore settingsStore = SettingsStore.getInstance(CommandProcessor.appContext);
        final String key = "BYTES_UPLOADED";
        long currentBytes = settingsStore.getLong(key, 0L);
        currentBytes = currentBytes + bytes;
        settingsStore.putLong(key, currentBytes);
    }
}
