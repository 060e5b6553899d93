/*
 * Bridges device messages on channel 2 to a TCP server and sends the server's replies back to the
 * device. sendCommand posts each write to this thread's handler, so writes and their response
 * waits run one at a time. A separate TcpReader thread polls the socket and passes each chunk to
 * onDataReceived, which frames it and hands it to the Bluetooth handler. The volatile
 * responseReceived flag links the two threads: the handler thread clears it before a write and the
 * reader sets it. connect must succeed before any write goes out, and release tears down the
 * singleton.
 */
package app.bluetooth;

import android.os.Handler;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.bluetooth.parser.BtMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * This class manages a TCP connection to a server and relays the server's responses to the device.
 */
class TcpProcessor extends TransferThread {

	private static final String clazz = "TCPProcessor";

	private static TcpProcessor instance;

	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private boolean connected;
	private boolean closing;
	private TcpReader reader;
	/**
	 * Volatile because the reader thread sets it while the handler thread spins on it in
	 * sendCommand.
	 */
	private volatile boolean responseReceived = false;

	private Handler handler;

	private TcpProcessor() {
		super("TCPProcessor");
		// The thread is started before the Handler is built so that the handler is bound to this
		// thread's looper.
		this.start();
		handler = new Handler(this.getLooper());
	}

	private class TcpReader extends Thread {

		volatile boolean stopRequested;

		public void requestStop() {

			stopRequested = true;
		}

		@Override
		public void run() {
			final int bufferLength = 255;
			byte[] buffer = new byte[bufferLength];
			// The loop ends when a stop is requested or once disconnect has nulled the socket.
			while (!stopRequested && (socket != null) && socket.isConnected()) {
				try {
					// Polls with available() and a 100 ms sleep instead of blocking in read, so
					// the loop rechecks stopRequested regularly.
					if (inputStream.available() > 0) {

						// Returns at most 255 bytes, so a longer reply reaches the device as
						// several frames.
						int len = inputStream.read(buffer);
						// Send it to the message handler
						onDataReceived(Arrays.copyOfRange(buffer, 0, len));
						recordBytesDownloaded(len);
						buffer = new byte[bufferLength];
					}

					Thread.sleep(100);
				}
				catch (Exception e) {
					BleLog.error(clazz, "Error while reading response.", e);
					// disconnect sets the stop flag before closing the streams, so errors caused
					// by that close end the loop without calling disconnect a second time.
					if (!stopRequested) {
						disconnect();
					}
					break;
				}
			}
		}
	}

	/**
	 * Handles received TCP response from server
	 * 
	 * @param data
	 */
	private void onDataReceived(byte[] data) {

		BleLog.debug(clazz, "Data Received from server : " + Arrays.toString(data));

		responseReceived = true;

		// Frame sent to the device is this nine-byte header, then the payload, then ']'; a 3-byte
		// reply gives 9 + 3 + 1 = 13 bytes, with the length byte holding 3.
		byte[] d = new byte[] {
				'[', '2', ',', '5', ',', '1', ',', (byte) data.length, ','
		};

		byte[] e = new byte[] {
			']'
		};
		byte[] finalBytes = new byte[d.length + data.length + e.length];
		System.arraycopy(d, 0, finalBytes, 0, d.length);
		System.arraycopy(data, 0, finalBytes, d.length, data.length);
		System.arraycopy(e, 0, finalBytes, d.length + data.length, e.length);

		BleLog.debug(clazz, "TCP response to device : " + Arrays.toString(finalBytes));

		CommandProcessor.bluetoothHandler.sendToDevice(finalBytes);
	}

	/**
	 * Write the command/payload to TCP
	 * 
	 * @param cmd
	 */
	private int writeToTcp(byte[] cmd) {

		// Returns 0 after a flush, 2 if the write throws and 1 when no connection is open;
		// sendCommand passes any nonzero value on as the error code.
		if (connected && (socket != null)) {
			try {
				outputStream.write(cmd);
				outputStream.flush();
				recordBytesUploaded(cmd.length);
				BleLog.info(clazz, "Data Written Successfully to server.");
				return 0;
			}
			catch (IOException e) {

				BleLog.error(clazz, "Error writing data.", e);
				return 2;
			}
			catch (Exception e) {

				BleLog.error(clazz, "Error writing data.", e);
				return 2;
			}
		}
		else {

			BleLog.info(clazz, "writeToTCP : Either we are not connected or socket is null.");
		}
		return 1;
	}

	public synchronized static TcpProcessor getInstance() {

		if (instance == null) {
			instance = new TcpProcessor();
		}
		return instance;
	}

	@Override
	public int connect(String serverAdd, int port, String username, String authToken) {

		// Already connected counts as success without opening a second socket. Other codes: 2 for
		// no network or an I/O failure, 1 for an unknown host, 3 for any other exception.
		if (connected) {

			return 0;
		}
		if (!BleUtils.isNetworkAvailable(CommandProcessor.appContext)) {
			BleLog.info(clazz, "Connection failed, no network");
			return 2;
		}
		try {
			socket = new Socket(serverAdd, port);
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			reader = new TcpReader();
			reader.start();
			connected = true;
			return 0;
		}
		catch (UnknownHostException e) {
			BleLog.error(clazz, "Error while connecting", e);
			return 1;
		}
		catch (IOException e) {

			BleLog.error(clazz, "Error while connecting", e);
			return 2;
		}
		catch (Exception e) {
			BleLog.error(clazz, "Error while connecting", e);
			return 3;
		}
	}

	@Override
	public int disconnect() {

		if (!connected) {
			return 0;
		}

		// closing is true only during this teardown, which is the window in which isDisconnecting
		// reports true.
		closing = true;

		if (reader != null) {
			reader.requestStop();
			reader = null;
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			}
			catch (Exception e) {
			}
			inputStream = null;
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			}
			catch (Exception e) {
			}
			outputStream = null;
		}
		if (socket != null) {
			try {
				socket.close();
			}
			catch (Exception e) {
			}
			socket = null;
		}

		closing = false;
		connected = false;
		return 0;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isDisconnecting() {
		return (closing && connected);
	}

	public void release() {
		disconnect();
		// Clearing the singleton makes the next getInstance build a fresh thread, since this one's
		// looper is quit.
		instance = null;
		quit();
	}

	/**
	 * This method sends the given command to the device
	 * 
	 * @param message
	 */
	public void sendCommand(final BtMessage message) {

		// Only channel 2 messages are accepted, and once posted only command id 1 does any work.
		if ((message == null || message.getChannel() != 2)) {
			BleLog.info(clazz, "Either command is null or channel is wrong.");
		}
		else if (message.getCommandId() == 1 && message.getMessageLength() == 0) {
			// Nothing to send for an empty payload
			return;
		}
		else {
			handler.post(new Runnable() {

				@Override
				public void run() {

					switch (message.getCommandId()) {
						case 1:
							// Only a payload ending in '$' waits for a response from the server
							responseReceived = message.getData()[message.getMessageLength() - 1] == '$' ? false : true;
							int result = writeToTcp(message.getData());
							if (result == 0) {
								// The post-decrement test lets the loop run up to 101 times, so
								// the wait lasts about 10 s at 100 ms per step; a timeout is
								// reported as code 2.
								int count = 100;
								while (count-- >= 0 && !responseReceived) {
									try {
										Thread.sleep(100);
									}
									catch (InterruptedException e) {
									}
								}
								if (!responseReceived) {
									BleLog.info(clazz, "Response not received from server even after wait.");
									CommandProcessor.sendErrorResponse(2, message);
								}
							}
							else {
								// Peripheral negative result
								BleLog.debug(clazz, "Received negative response." + result);
								CommandProcessor.sendErrorResponse(result, message);
							}
							break;
					}
				}
			});
		}
	}
}
