/*
 * Uploads a file to the camera over a TCP connection on port 8990 in chunks of at most 1,000,000
 * bytes, then hands the given command to SafetyCamConnectionManager. One shared instance runs
 * upload tasks on its HandlerThread. Each task sends one framed chunk, sleeps until the
 * FileResponseReader thread has checked the camera's acknowledgement, and moves on only if the
 * chunk was accepted. The two threads coordinate through the volatile waiting and failed flags and
 * share the socket, the streams and the current file name. Obtain the writer with getInstance;
 * after shutdown, getInstance builds a new one.
 */
package com.evvivan.smartfleet.camera.safetyCam;

import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.IoUtils;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

class SafetyCamFileWriter extends HandlerThread
{

	private final Handler handler;

	private final Network network;

	private FileResponseReader reader;

	// this are per connection
	private Socket socket;

	private InputStream inputStream;

	private OutputStream outputStream;

	// this are per command
	private static final Object LOCK = new Object();

	/**
	 * Set by the upload task before each chunk and cleared by the reader when any reply or read
	 * error arrives; the task sleeps while it is true.
	 */
	private volatile boolean waiting = false;

	/**
	 * Set by the reader when a reply is malformed, names another file or lacks status 1, or when
	 * reading fails.
	 */
	private volatile boolean failed = false;

	private long chunkLength;

	/**
	 * Byte position of the next chunk; it advances only after a chunk is acknowledged.
	 */
	private long offset = 0;

	/**
	 * Name the reader compares with the first token of each reply.
	 */
	private String fileName;

	/**
	 * Guarded by LOCK and cleared by shutdown.
	 */
	private static SafetyCamFileWriter instance;

	private SafetyCamFileWriter(Network network)
	{
		super("HandlerThread");
		start();
		handler = new Handler(getLooper());
		this.network = network;
	}

	private void connect(String host) throws IOException
	{
		synchronized (LOCK)
		{
			if (socket == null || !socket.isConnected() || socket.isClosed() || inputStream == null || outputStream == null)
			{
				socket = new Socket();
				socket.bind(null);
				// A timeout of 0 makes reads block indefinitely; the reader checks available
				// before reading.
				socket.setSoTimeout(0);
				network.bindSocket(socket);
				socket.connect(new InetSocketAddress(host, 8990), 15000);
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
				reader = new FileResponseReader();
				reader.start();
				waiting = false;
			}
		}
	}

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

	/**
	 * The network passed on the first call after creation or shutdown is kept; later arguments are
	 * ignored while the instance exists.
	 */
	static SafetyCamFileWriter getInstance(final Network network)
	{
		synchronized (LOCK)
		{
			if (instance == null)
			{
				instance = new SafetyCamFileWriter(network);
			}
			return instance;
		}
	}

	/**
	 * Closes the streams and socket, stops the looper and clears the singleton; quit does not stop
	 * a task already running on the looper.
	 */
	public void shutdown()
	{
		synchronized (LOCK)
		{
			if (reader != null)
			{
				reader.cancel();
			}

			IoUtils.closeQuietly(inputStream);
			IoUtils.closeQuietly(outputStream);
			IoUtils.closeQuietly(socket);

			quit();

			instance = null;
		}
	}

	void sendFile(final String host, final File file, final String requestType, final JsonObject request)
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				FileLogger.info("SafetyCamFileWriter", "Start sending data. IP : " + host + " File : " + file.getName() + " FileSize : " + file.length());
				fileName = file.getName();
				// Each upload starts from the beginning of the file; an empty file skips the loop
				// and goes straight to the command.
				offset = 0;
				chunkLength = 0;
				try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
				{
					// file.length() is read again on every pass, so the bounds follow the file's
					// current size.
					while (offset != file.length())
					{
						if (offset < file.length())
						{
							if (socket == null || !socket.isConnected() || socket.isClosed() || outputStream == null)
							{
								connect(host);
							}

							failed = false;
							waiting = true;
							String fileName = file.getName();
							long fileSize = file.length();
							long offset = SafetyCamFileWriter.this.offset;
							// A 2,500,000-byte file goes out as chunks at offsets 0, 1,000,000 and
							// 2,000,000 with lengths 1,000,000, 1,000,000 and 500,000, after which
							// offset equals the length and the loop ends.
							chunkLength = Math.min(file.length() - SafetyCamFileWriter.this.offset, 1_000_000);
							long length = chunkLength;

							// chunk header: name|size|offset|length, followed by the chunk bytes
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							// The header is built from the local copies of name, size and offset,
							// e.g. a.bin|2500000|2000000|500000, and the chunk bytes follow it.
							String responseFormat = fileName + "|" + fileSize + "|" + offset + "|" + length + ",";
							output.write(responseFormat.getBytes());

							raf.seek(SafetyCamFileWriter.this.offset);
							byte[] data = new byte[1024];
							int dataRead = 0;
							// Reads the chunk in pieces of at most 1,024 bytes until exactly
							// chunkLength bytes are buffered.
							while (dataRead != chunkLength)
							{
								int read = raf.read(data, 0, (int) Math.min(1024, (chunkLength - dataRead)));
								output.write(data, 0, read);
								dataRead += read;
							}

							// frame: decimal payload length, ',', payload
							byte[] requestBytes = output.toByteArray();
							// The outer length counts header plus chunk, so the 29-byte example
							// header with a 500,000-byte chunk gives a prefix of 500029.
							String dataLength = Integer.toString(requestBytes.length);
							FileLogger.error("SafetyCamFileWriter", "Sending command : Total Length " + dataLength + ", Data Length : " + chunkLength);
							outputStream.write(dataLength.getBytes());
							outputStream.write(',');

							outputStream.write(requestBytes);
							outputStream.flush();

							// Polls every 500 ms until the reader handles a reply, with no time
							// limit, so a silent camera holds this task and every task queued
							// after it.
							while (waiting)
							{
								try
								{
									Thread.sleep(500);
								}
								catch (Exception e)
								{

								}
							}
							// A rejected chunk aborts the whole upload through the IOException
							// handler below, and the command is not sent.
							if (failed)
							{
								throw new IOException("File write was not acknowledged for offset : " + offset);
							}

							SafetyCamFileWriter.this.offset += chunkLength;
						}
						else
						{
							// Reached only when offset exceeds the current length, since a full
							// upload leaves the loop through its condition with offset equal to
							// the length.
							FileLogger.error("SafetyCamFileWriter", "Complete file is sent. Waiting for the response now..");
							while (waiting)
							{
								try
								{
									Thread.sleep(500);
								}
								catch (Exception e)
								{

								}
							}
							FileLogger.error("SafetyCamFileWriter", "File Write response received. Close socket and send UPDT command.");
							if (reader != null)
							{
								reader.cancel();
							}

							IoUtils.closeQuietly(inputStream);
							IoUtils.closeQuietly(outputStream);
							IoUtils.closeQuietly(socket);
							break;
						}
					}
					// Runs only after the loop completes without an exception; on this path the
					// connection is left open.
					SafetyCamConnectionManager.getInstance().sendCommand(requestType, request);
				}
				catch (IOException e)
				{
					FileLogger.warn("SafetyCamFileWriter", "IOException while sending data.", e);

					// Tears the connection down so a later upload reconnects, and clears waiting
					// so the flags are idle for the next upload.
					if (reader != null)
					{
						reader.cancel();
					}

					IoUtils.closeQuietly(inputStream);
					IoUtils.closeQuietly(outputStream);
					IoUtils.closeQuietly(socket);
					waiting = false;
				}
				catch (Exception e)
				{
					// Other failures are only logged; the socket stays as it was.
					FileLogger.error("SafetyCamFileWriter", "Error while sending data : " + e);
					waiting = false;
				}
			}
		});
	}

	private class FileResponseReader extends Thread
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
					if (inputStream.available() > 0)
					{
						// The length prefix may hold up to 15 bytes before the comma.
						readBuffer = new byte[15];
						byte ch = (byte) inputStream.read();
						int counter = 0;
						while (ch != ',' && counter < 15)
						{
							readBuffer[counter] = ch;
							ch = (byte) inputStream.read();
							counter++;
						}

						if (ch != ',')
						{
							FileLogger.error("SafetyCamFileWriter", "Length is not proper. : " + Arrays.toString(readBuffer));
							throw new IOException("Invalid response length prefix");
						}

						byte[] strLen = new byte[counter];
						System.arraycopy(readBuffer, 0, strLen, 0, counter);
						int dataLength = parseLength(strLen);
						FileLogger.error("SafetyCamFileWriter", "Response length is : " + dataLength);

						byte[] responseData = IoUtils.readBytes(inputStream, dataLength);
						String response = new String(responseData);
						FileLogger.error("SafetyCamFileWriter", "Response received : " + response);

						// An accepted reply has four '|' tokens: the first is this file's name,
						// and the last, split on ',', ends in status 1. For example,
						// a.bin|2500000|0|1000000,1 passes.
						String[] responseToken = response.split("\\|");

						if (responseToken.length != 4)
						{
							FileLogger.error("SafetyCamFileWriter", "Response doesn't seems proper didn't found right number of tokens.");
							failed = true;
							waiting = false;
							// Each rejection sets failed and clears waiting, and the loop keeps
							// reading on the same connection.
							continue;
						}

						if (!fileName.equals(responseToken[0]))
						{
							FileLogger.error("SafetyCamFileWriter", "File name is not matching send same packet again.");
							failed = true;
							waiting = false;
							continue;
						}

						String[] statusToken = responseToken[3].split(",");
						if (statusToken.length != 2)
						{
							FileLogger.error("SafetyCamFileWriter", "Response token size for status is not correct.");
							failed = true;
							waiting = false;
							continue;
						}

						// A non-numeric status throws NumberFormatException, which is handled like
						// a read error below.
						if (Integer.parseInt(statusToken[1]) != 1)
						{
							FileLogger.error("SafetyCamFileWriter", "Status is not 1.");
							failed = true;
							waiting = false;
							continue;
						}

						FileLogger.error("SafetyCamFileWriter", "Received File_Write response processing next packet.");
						waiting = false;
					}
				}
				catch (IOException | NumberFormatException e)
				{
					// Any read error marks the chunk failed and releases the waiting task before
					// closing the socket and ending this reader.
					failed = true;
					waiting = false;
					FileLogger.debug("SafetyCamFileWriter", "Error while reading data");
					IoUtils.closeQuietly(socket);
					break;
				}
			}
			FileLogger.debug("SafetyCamFileWriter", "Read loop broken");
		}
	}
}
