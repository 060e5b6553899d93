/*
 * Sends length-prefixed JSON requests to a camera over a TCP socket on port 8988 and delivers each
 * reply to a DataSenderCallback. Callers use send or sendRequest, which post work to this
 * HandlerThread's looper. Each posted task waits until no request is in flight, records the
 * request, connects if needed and writes the frame. A ResponseReader thread, one per connection,
 * reads reply frames and reports them through the listener. The two threads share the socket, its
 * streams and the current-request fields, and the sending flag allows one outstanding request at a
 * time: the writer sets it, and the reader or an error path clears it.
 */
package com.evvivan.smartfleet.camera.safetyCam;

import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.FileTransferUtils;
import com.evvivan.smartfleet.utility.IoUtils;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * This class encapsulates all TCP network level communication mechanism. This will manage Socket connection handling, Request writing & Response reading on
 * socket. This will handle single request at a time .. other coming request is queued if one request is being processed.
 */
class SafetyCamDataSender extends HandlerThread
{

	/**
	 * Receives the outcome of each request. The file variants are used when the request type is
	 * FILE_TRANSFER and the others for every other type. Send failures are reported from the
	 * handler thread and replies from the reader thread, and onFileError may receive a null
	 * exception.
	 */
	interface DataSenderCallback
	{
		void onResponse(String command, JsonObject request, byte[] responseData);

		void onError(String command, JsonObject request, Exception exception);

		void onFileError(String command, FileTransfer fileTransfer, Exception exception);

		void onFileWritten(String command, FileTransfer fileTransfer, byte[] responseData);
	}

	private final Handler handler;

	private final Network network;

	private final DataSenderCallback listener;

	private final String host;

	/**
	 * Reader for the current connection; connect replaces it each time it opens a new socket.
	 */
	private ResponseReader reader;

	// this are per connection
	private Socket socket;

	private InputStream inputStream;

	private OutputStream outputStream;

	// this are per command
	private static final Object LOCK = new Object();

	/**
	 * Describes the request in flight; the handler thread writes it and the reader thread reads it
	 * to decide how to decode the next reply.
	 */
	private String requestType;

	private FileTransfer transferCallback;

	private JsonObject request;

	/**
	 * True from when a request is taken until its reply is decoded or it fails; queued tasks wait
	 * while it is set.
	 */
	private boolean sending = false;

	SafetyCamDataSender(Network network, String host, DataSenderCallback listener)
	{
		super("HandlerThread");
		// The thread is started before the Handler is built because getLooper returns null for a
		// thread that is not alive.
		start();
		handler = new Handler(getLooper());
		this.network = network;
		this.listener = listener;
		this.host = host;
	}

	private void connect(String host) throws IOException
	{
		synchronized (LOCK)
		{
			// Reconnects only when there is no usable socket or stream, so a call on a live
			// connection does nothing.
			if (socket == null || !socket.isConnected() || socket.isClosed() || inputStream == null || outputStream == null)
			{
				socket = new Socket();
				socket.bind(null);
				// Routes the socket over the given Network rather than the default route before
				// connecting.
				network.bindSocket(socket);
				socket.connect(new InetSocketAddress(host, 8988), 15000);
				// A read timeout of 0 makes reads block indefinitely; the reader avoids blocking
				// while idle by checking available first.
				socket.setSoTimeout(0);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				reader = new ResponseReader();
				reader.start();
				sending = false;
			}
		}
	}

	void shutdown()
	{
		// Drops queued requests that have not started; a task that is already running is not
		// interrupted.
		handler.removeCallbacksAndMessages(null);
		if (reader != null)
		{
			reader.cancel();
		}
		IoUtils.closeQuietly(socket);
		quit();
	}

	/**
	 * Turns the ASCII digits before the comma into a length: "42" gives 42, while an empty prefix,
	 * non-digits or "-3" become an IOException, which the reader treats as a broken connection.
	 */
	private static int parseLength(byte[] digits) throws IOException
	{
		String text = new String(digits);
		int length;
		try
		{
			length = Integer.parseInt(text);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("Invalid response length : " + text, e);
		}
		if (length < 0)
		{
			throw new IOException("Invalid response length : " + length);
		}
		return length;
	}

	void send(final String command, final JsonObject request)
	{
		sendRequest(command, request, null);
	}

	void sendRequest(final String requestType, final JsonObject request, final FileTransfer transferCallback)
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				synchronized (LOCK)
				{
					// The reader clears sending without notifying, so the 500 ms timed wait is
					// what lets this loop see the change; wait releases LOCK in the meantime.
					while (sending)
					{
						try
						{
							LOCK.wait(500);
						}
						catch (Exception e)
						{

						}
					}

					sending = true;
					FileLogger.info("SafetyCamDataSender", "Start sending data. IP : " + host);
					FileLogger.info("SafetyCamDataSender", "Start sending data. request : " + request);
					SafetyCamDataSender.this.requestType = requestType;
					SafetyCamDataSender.this.request = request;
					// Only file transfers keep a FileTransfer, so the field never holds the one
					// from an earlier request.
					if ("FILE_TRANSFER".equals(requestType))
					{
						SafetyCamDataSender.this.transferCallback = transferCallback;
					}
					else
					{
						SafetyCamDataSender.this.transferCallback = null;
					}

					try
					{
						if (socket == null || !socket.isConnected() || socket.isClosed() || outputStream == null)
						{
							connect(host);
						}

						// frame: decimal payload length, ',', payload
						byte[] data = request.toString().getBytes();
						// The prefix counts bytes in the platform default charset, not characters;
						// for example, a 7-byte payload {"a":1} is sent as 7,{"a":1}.
						String dataLength = Integer.toString(data.length);
						outputStream.write(dataLength.getBytes());
						outputStream.write(',');

						outputStream.write(data);
						outputStream.flush();
						FileLogger.error("DataSender", "Request send waiting for response.");

					}
					catch (IOException e)
					{
						// On a write failure the connection is torn down so the next request
						// reconnects, and sending is cleared so queued tasks can proceed.
						if (reader != null)
						{
							reader.cancel();
						}

						IoUtils.closeQuietly(socket);
						if (listener != null)
						{
							if ("FILE_TRANSFER".equals(requestType))
							{
								listener.onFileError(requestType, SafetyCamDataSender.this.transferCallback, e);
							}
							else
							{
								listener.onError(requestType, request, e);
							}
						}
						sending = false;
					}
					catch (Exception e)
					{
						FileLogger.error("DataSender", "Error while sending data : " + e);
						if (listener != null)
						{
							if ("FILE_TRANSFER".equals(requestType))
							{
								listener.onFileError(requestType, SafetyCamDataSender.this.transferCallback, e);
							}
							else
							{
								listener.onError(requestType, request, e);
							}
						}
						sending = false;
					}
				}
			}
		});
	}

	private class ResponseReader extends Thread
	{

		private boolean cancelled = false;

		void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			byte[] readBuffer = null;
			while (!cancelled && socket != null && inputStream != null)
			{
				try
				{
					// Polls available so the loop does not block while idle; the prefix is read
					// only once data has arrived.
					if (inputStream.available() > 0)
					{
						readBuffer = new byte[20];
						byte ch = (byte) inputStream.read();
						int counter = 0;
						// Collects up to 20 bytes before the comma. read returns -1 at end of
						// stream, which never equals the comma, so a closed peer ends in the
						// length error below.
						while (ch != ',' && counter < 20)
						{
							readBuffer[counter] = ch;
							ch = (byte) inputStream.read();
							counter++;
						}

						if (ch != ',')
						{
							FileLogger.error("DataSender", "Length is not proper. : " + Arrays.toString(readBuffer));
							throw new IOException("Length is not proper.");
						}

						byte[] strLen = new byte[counter];
						System.arraycopy(readBuffer, 0, strLen, 0, counter);
						int dataLength = parseLength(strLen);
						FileLogger.error("DataSender", "Response length is : " + dataLength);
						// The reply is decoded according to the request currently recorded, so
						// replies are taken to belong to the request in flight.
						if ("FILE_TRANSFER".equals(requestType))
						{
							FileLogger.error("DataSender", "FILE_TRANSFER Response received");
							// The length includes one status byte, so it must be at least 1; for a
							// length of 5, the status byte is followed by 4 bytes of file data.
							if (dataLength < 1)
							{
								throw new IOException("Invalid response length : " + dataLength);
							}
							int status = inputStream.read();
							if (status == 1)
							{
								byte[] fileData = IoUtils.readBytes(inputStream, dataLength - 1); // remove status byte

								if (!FileTransferUtils.writeMedia(transferCallback, fileData, false))
								{
									FileLogger.error("SafetyCamDataSender", "Error in writing the file.");
									if (listener != null)
									{
										listener.onFileError(requestType, transferCallback, null);
									}
								}
								else
								{
									FileLogger.error("SafetyCamDataSender", "File written successfully.");
									if (listener != null)
									{
										listener.onFileWritten(requestType, transferCallback, fileData);
									}
								}
							}
							else
							{
								// The rest of the frame is consumed even on a failed status, so
								// the next read starts at a length prefix.
								IoUtils.readBytes(inputStream, dataLength - 1); // remove status byte
								FileLogger.error("SafetyCamDataSender", "File Transfer status : " + status);
								if (listener != null)
								{
									listener.onFileError(requestType, transferCallback, null);
								}
							}

						}
						else
						{
							byte[] responseData = IoUtils.readBytes(inputStream, dataLength);
							FileLogger.error("DataSender", "Response received : " + new String(responseData));

							if (listener != null)
							{
								listener.onResponse(requestType, request, responseData);
							}
						}
						// Clearing sending lets the next queued request go out.
						sending = false;
					}
				}
				catch (IOException e)
				{
					// A read error with no request in flight, or after cancel, is not reported;
					// the socket is closed and this reader ends, so the next request must
					// reconnect.
					if (sending && !cancelled && listener != null)
					{
						if ("FILE_TRANSFER".equals(requestType))
						{
							listener.onFileError(requestType, transferCallback, e);
						}
						else
						{
							listener.onError(requestType, request, e);
						}
					}
					sending = false;
					FileLogger.debug("DataSender_ConnectedThread", "Error while reading data");
					IoUtils.closeQuietly(socket);
					break;
				}
			}
			FileLogger.debug("DataSender_ConnectedThread", "Read loop broken");
		}
	}
}
