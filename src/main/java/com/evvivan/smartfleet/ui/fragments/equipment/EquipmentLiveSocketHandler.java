/*
 * Keeps a live WebSocket to the equipment tracking service and turns its text messages into
 * listener calls. startLocationUpdates builds a URL from the environment base, module and user
 * token, then connects a socket in the background. The connecting flag and the socket field are
 * guarded by a shared lock, so a second socket is not opened while one is pending.
 * LiveSocketAdapter clears that flag as each connection settles and closes sockets that
 * stopLocationUpdates has already dropped. It also routes tracking messages to either
 * onEquipmentDropped or onBleCountReceived.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import com.neovisionaries.ws.client.PayloadGenerator;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.equipments.AssetEquipment;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentEventMessage;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentLocation;
import com.evvivan.smartfleet.dbobjects.equipments.EquipmentSyncData;
import com.evvivan.smartfleet.utility.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neovisionaries.ws.client.WebSocketException;
import java.io.IOException;
import java.util.Map;

/**
 * Class to handle socket for equipment live locations.
 */
public class EquipmentLiveSocketHandler {

	/**
	 * Receives parsed updates; when null, messages are still parsed and logged but go nowhere.
	 */
	private final EquipmentSocketListener listener;
	/**
	 * Null before the first start and after stopLocationUpdates; onConnected compares it by
	 * identity to find sockets that were dropped.
	 */
	private WebSocket socket;
	/**
	 * Set when a socket is built. Cleared by the connected, connect-error and disconnected
	 * callbacks, or when building it throws. While it is set, startLocationUpdates will not open
	 * a second socket.
	 */
	private boolean connecting;

	public EquipmentLiveSocketHandler(EquipmentSocketListener listener) {
		this.listener = listener;
	}

	/**
	 * Method to create a socket.
	 * @return the socket instance that is created.
	 */
	private WebSocket createSocket(WebSocketAdapter adapter) throws IOException {
		// Locks on the same string literal as the other synchronized blocks; identical literals
		// are one interned object, so all of them share this lock.
		synchronized ("EqLiveWebSocketHandler") {
			connecting = true;
			// connectAsynchronously returns the socket at once and connects on a background
			// thread, reporting the outcome through the adapter's onConnected or onConnectError. A
			// timeout of 0 means the socket connect waits without limit, pings go out every 5000
			// ms, and permessage-deflate requests compression during the handshake.
			return new WebSocketFactory()
					.setConnectionTimeout(0)
					.createSocket(buildUrl())
					.addListener(adapter)
					.setPingInterval(5000L)
					.addExtension("permessage-deflate")
					.setPingPayloadGenerator(new PayloadGenerator() {

						// Heartbeat payload sent with each ping.
						@Override
						public byte[] generate() {
							return "HEART_BEAT".getBytes();
						}
					})
					.connectAsynchronously();
		}
	}

	/**
	 * Connection url for web socket connection.
	 * It does not contain any equipment id.
	 * @return the url string.
	 */
	private String buildUrl() {
		return buildUrlForEquipment(null);
	}

	/**
	 * Connection url for web socket connection.
	 * Contains the passed equipment id when it is not blank.
	 *
	 * @return the url string.
	 */
	private String buildUrlForEquipment(String equipmentId) {
		// For a production build and equipment id 42, the result is the base URL followed by
		// prod?module=EQUIPMENT&access_token=<type>%20<token>&equipmentId=42; other builds use
		// dev? instead.
		StringBuilder endPointBuilder = new StringBuilder();

		if (Utils.isProdEnvironment()) {
			endPointBuilder.append(liveBaseUrl()).append("prod?");
		} else {
			endPointBuilder.append(liveBaseUrl()).append("dev?");
		}

		endPointBuilder.append("module=EQUIPMENT");

		// %20 is an encoded space, so the token value reads as token type, a space, then the
		// token.
		endPointBuilder.append(
				"&access_token=" + UserManager.getUserTokenType("") + "%20" + UserManager
						.getUserToken(""));

		// buildUrl passes null here, so the socket it builds carries no equipmentId parameter.
		if (!Utils.isBlankString(equipmentId)) {
			endPointBuilder.append("&equipmentId=")
					.append(equipmentId);
		}

		return endPointBuilder.toString();
	}

	// The live socket base of the current environment (setting <ENV>_EQUIPMENT_LIVE_URL).
	private static String liveBaseUrl() {
		return CommunicationService.getInstance().getEquipmentLiveUrl();
	}

	/**
	 * Starts the location updates.
	 */
	public void startLocationUpdates() {
		synchronized ("EqLiveWebSocketHandler") {
			FileLogger.debug("EqLiveWebSocketHandler", "startLocationUpdates");

			// A new socket is built only when there is none or isOpen() returns false, and no
			// connection attempt is already pending.
			if (socket == null || !socket.isOpen()) {
				// connecting stays set from createSocket until a connect or disconnect callback,
				// so repeated calls in that window return instead of opening a second socket.
				if (connecting) {
					FileLogger.debug("EqLiveWebSocketHandler",
							"startLocationUpdates, webSocket connection is in progress. Returning.");
					return;
				}

				try {
					// Each socket gets its own adapter, bound to this handler so its callbacks can
					// reset connecting and compare against socket.
					socket = createSocket(new LiveSocketAdapter(this, listener));
				} catch (Exception e) {
					// Building failed before any callback could run, so the flag is cleared here;
					// otherwise every later start would return early.
					connecting = false;
					FileLogger.error("EqLiveWebSocketHandler",
							"Error in opening web socket.", e);
				}
			} else {
				FileLogger.debug("EqLiveWebSocketHandler",
						"startLocationUpdates, webSocket is already open. Returning.");
			}
		}
	}

	/**
	 * Stops the location updates.
	 */
	public void stopLocationUpdates() {
		synchronized ("EqLiveWebSocketHandler") {
			FileLogger.debug("EqLiveWebSocketHandler", "stopLocationUpdates");

			// A socket that is not open may still be connecting; it is disconnected and dropped
			// too, leaving onConnected to close it if the handshake later succeeds.
			if (socket == null || !socket.isOpen()) {
				FileLogger.debug("EqLiveWebSocketHandler",
						"stopLocationUpdates, webSocket is already closed. Returning.");
				if (socket != null) {
					socket.disconnect();
				}
				socket = null;
				return;
			}

			socket.disconnect();
			// Clearing the field marks this socket as dropped and lets the next start build a new
			// one.
			socket = null;
		}
	}

	/**
	 * Callbacks for one socket, reporting connection state back to owner and parsed messages to
	 * listener.
	 */
	private static class LiveSocketAdapter extends WebSocketAdapter {

		private final EquipmentLiveSocketHandler owner;
		private final EquipmentSocketListener listener;


		private LiveSocketAdapter(EquipmentLiveSocketHandler owner, EquipmentSocketListener listener) {
			this.owner = owner;
			this.listener = listener;
		}

		@Override
		public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
			FileLogger.error("EqLiveWebSocketHandler", "onTextMessageError : " + new String(data), cause);
		}

		@Override
		public void onTextMessage(WebSocket websocket, byte[] data) {
			FileLogger.error("EqLiveWebSocketHandler", "onTextMessage byte : " + new String(data));
			// Decodes the bytes with the platform default charset and hands the text to the String
			// overload, so both paths share one parser.
			onTextMessage(websocket, new String(data));
		}

		@Override
		public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
			FileLogger.error("EqLiveWebSocketHandler",
					"onUnexpectedError",
					cause);
		}

		@Override
		public void onConnected(WebSocket websocket, Map headers) {
			FileLogger.error("EqLiveWebSocketHandler",
					"onConnected");
			// The flag is cleared first; the locked check below then compares this socket with the
			// one owner currently holds.
			owner.connecting = false;
			// A socket that stopLocationUpdates dropped while it was still connecting is closed
			// now, since disconnect does nothing to a connecting socket.
			synchronized ("EqLiveWebSocketHandler") {
				if (owner.socket != websocket) {
					websocket.disconnect();
				}
			}
		}

		@Override
		public void onConnectError(WebSocket websocket, WebSocketException exception) {
			FileLogger.error("EqLiveWebSocketHandler", "onConnectError", exception);
			owner.connecting = false;
		}

		@Override
		public void onError(WebSocket websocket, WebSocketException cause) {
			FileLogger.error("EqLiveWebSocketHandler", "onError", cause);
		}

		@Override
		public void onTextMessage(WebSocket websocket, String text) {
			FileLogger.error("EqLiveWebSocketHandler", "onTextMessage : " + text);
			try {
				// Text that is not a JSON object makes getAsJsonObject throw; the catch below logs
				// it and nothing reaches the listener.
				JsonObject data = JsonParser.parseString(text).getAsJsonObject();

				// messageType is compared ignoring case; a missing or JSON-null field falls to the
				// unknown-message branch.
				if (data.has("messageType") && !data.get("messageType").isJsonNull()
						&& "EQUIPMENT_TRACKING_MESSAGE"
						.equalsIgnoreCase(data.get("messageType").getAsString())) {

					// A message whose custodyStatus is DROPPED goes to onEquipmentDropped even if
					// it also carries bleCount; only other messages are tried as BLE counts. A
					// non-string custodyStatus makes getAsString throw into the catch.
					JsonElement custody = data.get("custodyStatus");
					if (custody != null &&
							!custody.isJsonNull() &&
							"DROPPED".equalsIgnoreCase(custody.getAsString())) {
						Gson gson = new Gson();
						EquipmentEventMessage eventMessage = gson.fromJson(text, EquipmentEventMessage.class);
						EquipmentLocation location = eventMessage.toEquipmentLocation();
						if (listener != null) {
							listener.onEquipmentDropped(location);
						}
					} else if (data.has("bleCount") && !data.get("bleCount")
							.isJsonNull()) {
						Gson gson = new Gson();
						EquipmentSyncData eventMessage = gson.fromJson(text, EquipmentSyncData.class);
						AssetEquipment equipmentUpdate = eventMessage.toEquipmentUpdate();
						if (listener != null) {
							listener.onBleCountReceived(equipmentUpdate);
						}
					} else {
						FileLogger.error("EqLiveWebSocketHandler",
								"onTextMessage : Unknown message type on socket.");
					}
				} else {
					FileLogger.error("EqLiveWebSocketHandler", "onTextMessage : Unknown message on socket.");
				}

			} catch (Exception ex) {
				FileLogger.error("EqLiveWebSocketHandler", "Error in parsing socket data.", ex);
			}

		}

		@Override
		public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
			FileLogger.error("EqLiveWebSocketHandler",
					"onDisconnected, closedByServer : " + closedByServer);
			// Cleared on every close so startLocationUpdates can build a new socket afterwards.
			owner.connecting = false;
		}
	}

	/**
	 * Both methods are called from the adapter's text handling, one per recognised message kind.
	 */
	public interface EquipmentSocketListener {
		void onEquipmentDropped(EquipmentLocation location);
		void onBleCountReceived(AssetEquipment equipmentUpdate);
	}
}
