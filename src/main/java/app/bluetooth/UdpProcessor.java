/*
 * Bridges device messages on channel 1 to a UDP server and relays each reply datagram back to the
 * device. sendCommand posts writes to this thread's handler, which sends one datagram and then
 * waits for the UdpReader thread to flag a reply. The reader blocks in receive and passes each
 * datagram to onDataReceived for framing. connect only resolves the address and opens a local
 * socket, so no handshake takes place, and release tears down the singleton.
 */
package app.bluetooth;

import android.os.Handler;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.bluetooth.parser.BtMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * This class manages a UDP connection to a server and relays the server's responses to the device.
 */
final class UdpProcessor extends TransferThread {

	private static final String clazz = "UDPProcessor";

	private static UdpProcessor instance;

	private DatagramSocket socket;
	/**
	 * Destination port and address for every datagram, both set by connect.
	 */
	private int port;
	private boolean connected;
	private boolean closing;
	private InetAddress address;
	private UdpReader reader;
	/**
	 * Volatile because the reader thread sets it while the handler thread polls it.
	 */
	private volatile boolean responseReceived = false;

	private Handler handler;

	private UdpProcessor() {
		super("UDPProcessor");
		this.start();
		handler = new Handler(this.getLooper());
	}

	/**
	 * Write the command/payload to UDP
	 * 
	 * @param cmd
	 */
	private synchronized int writeToUdp(byte[] cmd) {

		// Returns 0 when the datagram is sent and 1 otherwise, both when not connected and when
		// send throws.
		if (connected && (socket != null)) {
			try {
				DatagramPacket pkt = new DatagramPacket(cmd, cmd.length, address, port);
				socket.send(pkt);
				recordBytesUploaded(cmd.length);
				return 0;
			}
			catch (Exception e) {
				BleLog.error(clazz, "Error while writing.", e);
			}
		}

		return 1;
	}

	private class UdpReader extends Thread {

		volatile boolean stopRequested;

		public void requestStop() {

			stopRequested = true;
		}

		@Override
		public void run() {
			final int bufferLength = 255;
			byte[] buffer = new byte[bufferLength];
			// receive blocks until a datagram arrives. disconnect closes the socket, which makes
			// receive throw, and the loop then sees stopRequested and exits; other errors are only
			// logged and receiving continues.
			while (!stopRequested) {
				try {
					DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
					socket.receive(pkt);
					// getData() returns the array passed in, and the copy trims it to the received
					// length. A datagram longer than 255 bytes is cut to 255.
					buffer = pkt.getData();
					// Send it to the message handler
					onDataReceived(Arrays.copyOf(buffer, pkt.getLength()));
					recordBytesDownloaded(pkt.getLength());
					buffer = new byte[bufferLength];
				}
				catch (Exception ioe) {
					BleLog.debug(clazz, "Error in UDP read stopRequested: " + stopRequested);
				}
			}
		}
	}

	/**
	 * Handles UDP response from server
	 * 
	 * @param data
	 */
	private void onDataReceived(byte[] data) {

		BleLog.debug(clazz, "Data Received from server : " + Arrays.toString(data));

		responseReceived = true;

		// Same framing as TCP except the first digit, the channel 1 that sendCommand accepts
		// here; 5 is the response type. The length is one raw byte.
		byte[] d = new byte[] {
				'[', '1', ',', '5', ',', '1', ',', (byte) data.length, ','
		};

		byte[] e = new byte[] {
			']'
		};
		byte[] finalBytes = new byte[d.length + data.length + e.length];
		System.arraycopy(d, 0, finalBytes, 0, d.length);
		System.arraycopy(data, 0, finalBytes, d.length, data.length);
		System.arraycopy(e, 0, finalBytes, d.length + data.length, e.length);

		BleLog.debug(clazz, "UDP response to device : " + Arrays.toString(finalBytes));

		CommandProcessor.bluetoothHandler.sendToDevice(finalBytes);
	}

	public synchronized static UdpProcessor getInstance() {

		if (instance == null) {
			instance = new UdpProcessor();
		}
		return instance;
	}

	@Override
	public int connect(String serverAdd, int port, String username, String authToken) {
		// Codes: 0 when ready or already connected, 2 for no network, an unknown host or another
		// failure, 3 if the socket cannot be opened.
		if (connected) {
			return 0;
		}
		if (!BleUtils.isNetworkAvailable(CommandProcessor.appContext)) {
			BleLog.info(clazz, "Connection failed, no network");
			return 2;
		}
		try {
			address = InetAddress.getByName(serverAdd);
			this.port = port;
			// The socket is not connected to a peer; the target is given per packet in writeToUdp.
			socket = new DatagramSocket();
			reader = new UdpReader();
			reader.start();
			connected = true;

			return 0;
		}
		catch (SocketException e) {
			BleLog.error(clazz, "Error while connecting.", e);
			return 3;
		}
		catch (UnknownHostException e) {
			BleLog.error(clazz, "Error while connecting.", e);
			return 2;
		}
		catch (Exception e) {
			BleLog.error(clazz, "Error while connecting.", e);
			return 2;
		}
	}

	@Override
	public int disconnect() {

		if (!connected) {
			return 0;
		}

		closing = true;

		// Stop is requested before the socket closes, so the receive error that the close causes
		// ends the reader.
		if (reader != null) {
			reader.requestStop();
		}
		if (socket != null) {
			socket.close();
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
		// Clearing the singleton lets getInstance build a fresh thread after this one quits.
		instance = null;
		quit();
	}

	/**
	 * This method sends the given command to the device
	 * 
	 * @param message
	 */
	public void sendCommand(final BtMessage message) {

		// Check for validity
		if ((message == null) || (message.getChannel() != 1)) {
			BleLog.info(clazz, "Either command is null or channel is wrong.");
		}
		else {
			// Command ids other than 1 are posted but do nothing.
			handler.post(new Runnable() {

				@Override
				public void run() {

					switch (message.getCommandId()) {
						case 1:
							// Every UDP command waits for a reply; there is no '$' test as in the
							// TCP path.
							responseReceived = false;
							int result = writeToUdp(message.getData());
							if (result == 0) {
								// Up to 11 checks 500 ms apart, about 5.5 s, before code 2 is sent
								// as a timeout.
								int count = 10;
								while (count-- >= 0 && !responseReceived) {
									try {
										Thread.sleep(500);
									}
									catch (InterruptedException e) {
									}
								}
								if (!responseReceived) {
									BleLog.debug(clazz, "Response not received from server even after wait.");
									CommandProcessor.sendErrorResponse(2, message);
								}
							}
							else {
								// Peripheral negative result
								BleLog.debug(clazz, "Received negative response." + result);
								// result can only be 1 here, since writeToUdp returns 0 or 1.
								CommandProcessor.sendErrorResponse(result, message);
							}
							break;
					}

				}
			});
		}
	}
}
