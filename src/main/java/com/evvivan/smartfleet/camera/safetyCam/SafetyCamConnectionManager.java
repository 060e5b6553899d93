/*
 * Links the app to a SafetyCam over the camera's own Wi-Fi access point. scanForSsid finds access
 * points by SSID prefix, and connect requests that Wi-Fi network. Once the network is up, the
 * callback records the network, the camera host and a SafetyCamDataSender bound to that network.
 * Every command is a JSON object with ReqType, Timestamp and a data object, and it needs that
 * sender, so commands only work after onConnected. Replies come back through the
 * DataSenderCallback methods, are parsed by Gson into a type chosen by the command, and are posted
 * to the response listeners on the main thread. The connection state is guarded by this instance's
 * monitor, and each network callback compares itself with networkCallback so that events from a
 * replaced request are ignored.
 */
package com.evvivan.smartfleet.camera.safetyCam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.camera.safetyCam.data.BaseResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.DeviceInfoResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileInfoResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileNameResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.FileNamesResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.MediaItem;
import com.evvivan.smartfleet.camera.safetyCam.data.StringResponse;
import com.evvivan.smartfleet.camera.safetyCam.data.TimeResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's link to a SafetyCam (dash cam) over the camera's own Wi-Fi: scans for the camera's access point, joins
 * it, and sends the JSON commands (GET_INFO, CATALOGUE, LOOP_FILE, FILE_TRANSFER, DELETE, FORMAT, SET_TIME, UPDT)
 * through SafetyCamDataSender; firmware and config files go through SafetyCamFileWriter. Replies are parsed into the
 * types of camera.safetyCam.data and handed to the response listeners.
 * <p>
 * The camera's address is the Wi-Fi gateway, unless the preference {@link #PREF_CAMERA_HOST} names another host.
 */
public class SafetyCamConnectionManager implements SafetyCamDataSender.DataSenderCallback
{
	/**
	 * Optional host override; a null or empty value falls back to the Wi-Fi gateway address when
	 * the network comes up.
	 */
	public static final String PREF_CAMERA_HOST = "SAFETYCAM_HOST";

	private static final String TAG = "SafetyCamConnectionManager";

	/**
	 * Created on first use in getInstance, which is synchronized on the class so only one instance
	 * is made.
	 */
	private static SafetyCamConnectionManager instance;

	/**
	 * Copy-on-write lists let callbacks on the main or broadcast threads iterate a snapshot while
	 * screens add or remove listeners; the add methods skip null and duplicates.
	 */
	private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

	private final List<SafetyCamResponseListener> responseListeners = new CopyOnWriteArrayList<>();

	private final Gson gson = new Gson();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The receiver of the pending scan; non-null from scanForSsid until its first broadcast or the
	 * next scan.
	 */
	private BroadcastReceiver scanReceiver;

	/**
	 * Callback of the current network request; a stale callback sees it differs from itself and
	 * returns early.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;

	private Network network;

	private String host;

	private WifiInfo connectedWifi;

	private SafetyCamDataSender sender;

	public static synchronized SafetyCamConnectionManager getInstance()
	{
		if (instance == null)
		{
			instance = new SafetyCamConnectionManager();
		}
		return instance;
	}

	public void addListener(final ConnectionListener listener)
	{
		if (listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(final ConnectionListener listener)
	{
		listeners.remove(listener);
	}

	public void addResponseListener(final SafetyCamResponseListener listener)
	{
		if (listener != null && !responseListeners.contains(listener))
		{
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(final SafetyCamResponseListener listener)
	{
		responseListeners.remove(listener);
	}

	private static Context context()
	{
		return BaseApplication.getAppContext();
	}

	private static WifiManager wifiManager()
	{
		return (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Starts a Wi-Fi scan; the access points whose SSID starts with the prefix go to onScanResults.
	 */
	public synchronized void scanForSsid(final String prefix)
	{
		// Only one scan receiver is registered at a time; a replaced scan never reports its
		// results.
		if (scanReceiver != null)
		{
			context().unregisterReceiver(scanReceiver);
		}
		scanReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				synchronized (SafetyCamConnectionManager.this)
				{
					// A broadcast already in flight for a replaced receiver must not unregister
					// the newer one, and unregistering twice would throw, hence the identity
					// check.
					if (scanReceiver == this)
					{
						context().unregisterReceiver(this);
						scanReceiver = null;
					}
				}
				List<ScanResult> results = new ArrayList<>();
				List<ScanResult> all = wifiManager().getScanResults();
				if (all != null)
				{
					for (ScanResult result : all)
					{
						// Plain prefix match: with prefix "CAM_", "CAM_12" matches but "MyCAM_12"
						// does not. An empty list is still delivered.
						if (result.SSID != null && result.SSID.startsWith(prefix))
						{
							results.add(result);
						}
					}
				}
				for (ConnectionListener listener : listeners)
				{
					listener.onScanResults(results);
				}
			}
		};
		// Registered before startScan so the results broadcast cannot arrive unheard.
		context().registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		for (ConnectionListener listener : listeners)
		{
			listener.onScanStarted();
		}
		// Listeners have already seen onScanStarted, so a refused scan gives them started then
		// failed; the receiver stays registered until a broadcast or the next scan.
		if (!wifiManager().startScan())
		{
			FileLogger.error(TAG, "Wi-Fi scan could not be started.");
			for (ConnectionListener listener : listeners)
			{
				listener.onScanFailed();
			}
		}
	}

	/**
	 * Joins the camera's access point; onConnected follows once the network is up, onConnectionError if it can't
	 * be joined.
	 */
	public synchronized void connect(final ScanResult scanResult)
	{
		// Drops any previous sender and callback first, so only one network request is live.
		disconnect();

		NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			// From Q the request is pinned to the SSID and need not offer internet, since the
			// camera's access point has none; below Q any Wi-Fi network matches, which the SSID
			// check in onAvailable covers.
			builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
			builder.setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(scanResult.SSID).build());
		}

		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		networkCallback = new ConnectivityManager.NetworkCallback()
		{
			@Override
			public void onAvailable(final Network available)
			{
				WifiInfo info;
				synchronized (SafetyCamConnectionManager.this)
				{
					if (networkCallback != this)
					{
						return;
					}
					info = wifiManager().getConnectionInfo();
					// getSSID returns a UTF-8 SSID in double quotes, so "CAM_12" is compared as
					// "\"CAM_12\"". A mismatch means another network came up.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
							&& (info == null || !("\"" + scanResult.SSID + "\"").equals(info.getSSID())))
					{
						disconnect();
						info = null;
					}
				}
				// Listeners are called outside the lock so they can call back into this manager.
				if (info == null)
				{
					for (ConnectionListener listener : listeners)
					{
						listener.onConnectionError("SafetyCam " + scanResult.SSID + " is not reachable.");
					}
					return;
				}
				// The lock was released in between, so a disconnect or a newer connect may have
				// replaced this callback; the check runs again.
				synchronized (SafetyCamConnectionManager.this)
				{
					if (networkCallback != this)
					{
						return;
					}
					network = available;
					host = AppPreferences.getInstance().getString(PREF_CAMERA_HOST, null);
					if (host == null || host.isEmpty())
					{
						// The DHCP gateway is an int address; formatIpAddress turns it into dotted
						// form for the sender.
						host = Formatter.formatIpAddress(wifiManager().getDhcpInfo().gateway);
					}
					// The sender is bound to this network, so its traffic goes over the camera's
					// Wi-Fi and not the phone's default network.
					sender = new SafetyCamDataSender(network, host, SafetyCamConnectionManager.this);
					connectedWifi = wifiManager().getConnectionInfo();
					info = connectedWifi;
				}
				FileLogger.info(TAG, "Connected to SafetyCam " + scanResult.SSID + " at " + host);
				for (ConnectionListener listener : listeners)
				{
					listener.onConnected(info);
				}
			}

			@Override
			public void onUnavailable()
			{
				if (networkCallback != this)
				{
					return;
				}
				// Clearing the field makes any later event of this callback return early.
				networkCallback = null;
				for (ConnectionListener listener : listeners)
				{
					listener.onConnectionError("SafetyCam " + scanResult.SSID + " is not reachable.");
				}
			}

			@Override
			public void onLost(final Network lost)
			{
				if (networkCallback != this)
				{
					return;
				}
				// The argument is read before disconnect clears connectedWifi, so listeners get
				// the Wi-Fi that was lost.
				disconnectNetwork(connectedWifi);
			}
		};
		connectivityManager.requestNetwork(builder.build(), networkCallback, mainHandler);
	}

	/**
	 * Drops the camera connection without telling the listeners.
	 */
	public synchronized void disconnect()
	{
		if (sender != null)
		{
			// The sender is shut down first so no command goes out once the connection is being
			// dropped.
			sender.shutdown();
			sender = null;
		}
		if (networkCallback != null)
		{
			// Unregistering a callback the system does not hold throws, which is only logged here.
			try
			{
				((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
						.unregisterNetworkCallback(networkCallback);
			}
			catch (Exception e)
			{
				FileLogger.warn(TAG, "Network callback was not registered.", e);
			}
			networkCallback = null;
		}
		network = null;
		connectedWifi = null;
	}

	/**
	 * Drops the camera connection and tells the listeners that it was lost.
	 */
	public void disconnectNetwork(final WifiInfo wifiInfo)
	{
		disconnect();
		for (ConnectionListener listener : listeners)
		{
			listener.onDisconnected(wifiInfo);
		}
	}

	public WifiInfo getConnectedWifi()
	{
		return connectedWifi;
	}

	/**
	 * Builds the common skeleton, e.g. {"ReqType":"DELETE","Timestamp":<millis>,"data":{}};
	 * callers add their fields to data.
	 */
	private static JsonObject request(final String reqType)
	{
		JsonObject request = new JsonObject();
		request.addProperty("ReqType", reqType);
		request.addProperty("Timestamp", System.currentTimeMillis());
		request.add("data", new JsonObject());
		return request;
	}

	/**
	 * Every command passes through here, so sending while not connected throws SafetyCamException.
	 */
	private synchronized SafetyCamDataSender sender() throws SafetyCamException
	{
		if (sender == null)
		{
			throw new SafetyCamException("SafetyCam is not connected.");
		}
		return sender;
	}

	/**
	 * Sends a prepared command; the reply comes to the response listeners.
	 */
	public void sendCommand(final String reqType, final JsonObject request) throws SafetyCamException
	{
		sender().send(reqType, request);
	}

	public void requestInfo() throws SafetyCamException
	{
		sendCommand("GET_INFO", request("GET_INFO"));
	}

	public void requestCatalogue() throws SafetyCamException
	{
		sendCommand("CATALOGUE", request("CATALOGUE"));
	}

	/**
	 * Asks the camera to cut loop-recording files for the range.
	 *
	 * @param type 1 road facing, 2 driver facing, 3 both
	 */
	public void requestLoopFile(final long startTime, final long durationSecs, final int type) throws SafetyCamException
	{
		JsonObject request = request("LOOP_FILE");
		JsonObject data = request.getAsJsonObject("data");
		data.addProperty("time", startTime);
		data.addProperty("duration", durationSecs);
		data.addProperty("type", type);
		sendCommand("LOOP_FILE", request);
	}

	/**
	 * Fetches a file from the camera and writes it to the transfer's path or Uri.
	 */
	public void sendFileTransfer(final FileTransfer transfer) throws SafetyCamException
	{
		JsonObject request = request("FILE_TRANSFER");
		request.getAsJsonObject("data").addProperty("fname", transfer.getFile().getName());
		// The transfer goes along with the request; the file callbacks below carry it back with
		// the result.
		sender().sendRequest("FILE_TRANSFER", request, transfer);
	}

	public void deleteFile(final String fileName) throws SafetyCamException
	{
		JsonObject request = request("DELETE");
		request.getAsJsonObject("data").addProperty("fname", fileName);
		sendCommand("DELETE", request);
	}

	/**
	 * @param sdCard true formats the whole SD card, false only the event recordings
	 */
	public void format(final boolean sdCard) throws SafetyCamException
	{
		JsonObject request = request("FORMAT");
		// The camera receives "ALL" or "EVENTS" as the format type.
		request.getAsJsonObject("data").addProperty("type", sdCard ? "ALL" : "EVENTS");
		sendCommand("FORMAT", request);
	}

	/**
	 * Sets the camera's clock to the phone's time; a failure comes back as an error SET_TIME reply.
	 */
	public void syncTime()
	{
		JsonObject request = request("SET_TIME");
		JsonObject data = request.getAsJsonObject("data");
		data.addProperty("time", System.currentTimeMillis());
		data.addProperty("timezone", TimeZone.getDefault().getID());
		try
		{
			sendCommand("SET_TIME", request);
		}
		catch (SafetyCamException e)
		{
			// The failure is routed through onError so listeners hear it on the main thread like
			// any other error.
			onError("SET_TIME", request, e);
		}
	}

	public void sendFirmwareUpdate(final File file) throws SafetyCamException
	{
		sendUpdate(file, "FIRMWARE");
	}

	public void sendConfigUpdate(final File file) throws SafetyCamException
	{
		sendUpdate(file, "CONFIG");
	}

	/**
	 * Writes the file to the camera, then sends the UPDT command that makes it apply the file.
	 */
	private void sendUpdate(final File file, final String type) throws SafetyCamException
	{
		Network current;
		String currentHost;
		synchronized (this)
		{
			// Called only to throw when not connected; network and host are read in the same lock
			// so they belong to one connection.
			sender();
			current = network;
			currentHost = host;
		}
		JsonObject request = request("UPDT");
		JsonObject data = request.getAsJsonObject("data");
		data.addProperty("type", type);
		data.addProperty("fname", file.getName());
		// Size in bytes; File.length gives 0 for a missing file.
		data.addProperty("fsize", file.length());
		// The writer is looked up per network, so the upload uses the camera's Wi-Fi.
		SafetyCamFileWriter.getInstance(current).sendFile(currentHost, file, "UPDT", request);
	}

	private static Class<? extends BaseResponse> responseType(final String reqType)
	{
		// Replies to unlisted commands, such as UPDT or FILE_TRANSFER, parse as plain
		// BaseResponse.
		switch (reqType)
		{
			case "GET_INFO":
				return DeviceInfoResponse.class;
			case "CATALOGUE":
				return FileInfoResponse.class;
			case "LOOP_FILE":
				return FileNamesResponse.class;
			case "DELETE":
				return FileNameResponse.class;
			case "FORMAT":
				return StringResponse.class;
			case "SET_TIME":
				return TimeResponse.class;
			default:
				return BaseResponse.class;
		}
	}

	@Override
	public void onResponse(final String command, final JsonObject request, final byte[] responseData)
	{
		BaseResponse response;
		try
		{
			// A reply without ReqType gets the command's name. A parse failure, or a reply that
			// Gson reads as empty, delivers null, so listeners must accept a null response.
			response = gson.fromJson(new String(responseData, "UTF-8"), responseType(command));
			if (response != null && response.getReqType() == null)
			{
				response.setReqType(command);
			}
		}
		catch (Exception e)
		{
			FileLogger.error(TAG, "Invalid reply to " + command, e);
			response = null;
		}
		deliver(response);
	}

	/**
	 * Replies are handed to the screens on the main thread, where they may show dialogs and toasts.
	 */
	private void deliver(final BaseResponse response)
	{
		// Posting to the main handler keeps replies in arrival order and lets listeners touch the
		// UI.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (SafetyCamResponseListener listener : responseListeners)
				{
					listener.onResponseReceived(response);
				}
			}
		});
	}

	@Override
	public void onError(final String command, final JsonObject request, final Exception exception)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (SafetyCamResponseListener listener : responseListeners)
				{
					listener.onError(command, request, exception);
				}
			}
		});
	}

	@Override
	public void onFileError(final String command, final FileTransfer fileTransfer, final Exception exception)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (SafetyCamResponseListener listener : responseListeners)
				{
					listener.onFileError(fileTransfer, exception);
				}
			}
		});
	}

	@Override
	public void onFileWritten(final String command, final FileTransfer fileTransfer, final byte[] responseData)
	{
		// A finished file write is reported like a successful reply: a MediaItem with the command
		// as ReqType and status 200.
		MediaItem media = new MediaItem();
		media.setReqType(command);
		media.setStatus(200);
		media.setFile(fileTransfer.getFile());
		media.setName(fileTransfer.getName());
		media.setUri(fileTransfer.getUri());
		deliver(media);
	}
}
