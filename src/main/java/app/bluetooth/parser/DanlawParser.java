/*
 * Decodes bracketed text frames from a telematics dongle and passes the results to a
 * DanlawBleHandler. The run loop on this thread drains the static queue in ParserManager, turns
 * each byte array into a BtMessage with parseMessage, and routes it by channel: 1, 2, 3 and 8 go
 * to the CommandProcessor, 5 to data handling, 6 to events, 9 to custom responses, 0xFF to
 * authentication and 0xFFFF to a connection-failure check. Each handler builds a response object
 * for the listener. A RuntimeException thrown while parsing or handling one frame is logged and
 * only that frame is dropped.
 */
package app.bluetooth.parser;

import android.content.Context;
import android.text.TextUtils;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.parsers.eventParsers.EventParser;

import java.util.ArrayList;
import java.util.Arrays;

import nordeno.CommandResponseBase;
import nordeno.PidCommandResponse;
import nordeno.PidValue;

import app.telematics.ConfigPacket;
import app.telematics.DeviceInfo;
import app.telematics.GpsData;
import app.telematics.HealthInfo;
import app.telematics.ImmutableDataPacket;
import app.telematics.ParsedStatus;
import app.telematics.TripInfo;
import app.telematics.TripleListData;

import events.EventCommandResponse;
import events.EventInfo;

import app.telematics2.BTEventId;
import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;
import app.telematics2.ObdPid;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.bluetooth.CommandProcessor;
import custom.CustomResponse;
import app.bluetooth.handlers.DanlawBleHandler;

class DanlawParser extends ParserBase {

	private final DanlawBleHandler dataListener;
	private final CommandProcessor responseHandler;
	/**
	 * Counts re-requests of the supported PIDs list. Starting at 3 means the first negative answer
	 * gives up at once (reports null and resets to 0); after that a failing request gets up to
	 * three retries before null is reported again.
	 */
	private int retryCount = 3;

	public DanlawParser(Context ctx, DanlawBleHandler dataListener) {
		super(ctx);
		this.dataListener = dataListener;
		// Shares the same listener and handles channels 1, 2, 3 and 8; stopProcessing closes it.
		this.responseHandler = new CommandProcessor(ctx, dataListener);
	}

	@Override
	public void stopProcessing() {
		responseHandler.close();
	}

	/**
	 * Handles channel 6. Type 2 is a positive reply; anything else becomes a failed
	 * CommandResponseBase, carrying a response code when the length field is 1. Positive replies
	 * split by command id: 1, 3, 4 and 5 are plain acknowledgements, 2 carries PID values and 6
	 * carries an event.
	 */
	private void handleEventMessage(BtMessage message) {
		if (message == null || message.getChannel() != 6) {
			return;
		}

		int channel = message.getChannel();
		int commandId = message.getCommandId();

		boolean success = false;
		if (message.getRequestResponseType() == 2) {
			success = true;
		}
		if (!success) {
			CommandResponseBase response = new CommandResponseBase(channel, commandId, success);

			if (message.getMessageLength() == 1 && message.getData() != null) {
				// A non-numeric code throws NumberFormatException, which run catches, so the frame
				// is dropped without a response.
				response.updateNrcCode(Integer.parseInt(new String(message.getData())));
			}

			dataListener.onDataReceived(response);

		} else {
			switch (message.getCommandId()) {
			case 1:
			case 3:
			case 4:
			case 5:
				dataListener.onDataReceived(new CommandResponseBase(channel, commandId, success));
				break;
			case 2: {
				PidCommandResponse response = new PidCommandResponse(channel, commandId, success);

				String[] data = new String(message.getData()).split(",");

				// The length field must equal the number of comma-separated fields; otherwise the
				// response is sent marked failed with no values.
				if (message.getMessageLength() == data.length) {
					int mode = Integer.parseInt(data[0]);

					ObdPid[] pids = BluetoothManager.getInstance(context).getPidsForMode(mode);

					// Fields are the mode, one field that is skipped, then one value per PID of
					// that mode, so data[i + 2] holds the i-th PID. Example: a mode with 3 PIDs
					// needs at least 5 fields.
					if (data.length < pids.length + 2) {
						throw new RuntimeException("PID data is incomplete.");
					}

					for (int i = 0; i < pids.length; i++) {
						ObdPid pid = pids[i];

						response.addValue(new PidValue(pid, BleUtils.parseValue(pid, data[i + 2])));
					}
				} else {
					response.setSuccessResponse(false);
				}
				dataListener.onDataReceived(response);
			}
				break;
			case 6: {
				BleLog.debug("DanlawParser", "Received the event data" + message);
				int eventId = 0;

				// Collects up to four ASCII digits of the event id before the first comma; a fifth
				// character before it throws. Example: payload "12,A,xyz" gives eventId 12 and
				// leaves index at 2, the comma.
				byte[] eventIdBytes = new byte[4];

				int index = 0;
				byte[] fulldataPayload = message.getData();

				for (; index < fulldataPayload.length; index++) {
					byte c = fulldataPayload[index];
					if (c == ',') {

						byte[] data = new byte[index];
						System.arraycopy(eventIdBytes, 0, data, 0, index);
						eventId = Integer.parseInt(new String(data));

						Arrays.fill(eventIdBytes, (byte) 0);
						break;
					}
					if (index >= eventIdBytes.length) {
						throw new RuntimeException("Event id is not properly formatted.");
					}
					eventIdBytes[index] = c;
				}

				// The comma, an event-type byte and one separator byte must all be present; event
				// data starting at index + 3 may then be empty. If no comma was found, index
				// equals the payload length and this check throws.
				if (index + 3 > fulldataPayload.length) {
					throw new RuntimeException("Event data is incomplete.");
				}

				byte eventType = fulldataPayload[index + 1];

				byte[] data = Arrays.copyOfRange(fulldataPayload, index + 3,
						fulldataPayload.length);

				BleLog.debug("DanlawParser", "Final Data in Parse is : " + Arrays.toString(data));
				EventParser parser = EventParser.createParser(eventId);
				// An unknown event id is only logged; no response reaches the listener for this
				// message.
				if (parser == null) {
					BleLog.warning("DanlawParser", "We couldn't find a parser for the given event type.");
					break;
				}

				DeviceInfo deviceInfo = dataListener.getDeviceInfo();
				// Before device info has been received, the event parser gets -1 as the protocol
				// version.
				int protocolVersion = deviceInfo == null ? -1 :	deviceInfo.getUdpProtocolVersion();

				EventInfo eventInfo = parser.parse(BTEventId.getBTEventId(eventId), eventType, data, protocolVersion);
				BleLog.debug("DanlawParser", "Event is parsed : " + eventInfo);
				EventCommandResponse response = new EventCommandResponse(channel, commandId, success);
				response.setEventInfo(eventInfo);
				dataListener.onDataReceived(response);
			}
				break;
			}
		}
	}

	/**
	 * Handles channel 5: command ids below 0x100 are single PID readings, higher ids are other OBD
	 * commands. A negative reply becomes a failed ImmutableDataPacket, except a negative
	 * DEVICE_INFO reply whose length field is not 1, which falls through and is parsed like a
	 * positive one.
	 */
	private void handleDataMessage(BtMessage message) {
		if (message == null || message.getChannel() != 5) {
			return;
		}
		int channel = message.getChannel();
		int commandId = message.getCommandId();

		boolean success = message.getRequestResponseType() == 2;

		if (!success && (commandId != ObdCommand.DEVICE_INFO.getCommandId() || message.getMessageLength() == 1)) {
			CommandResponseBase result = new ImmutableDataPacket(commandId, success);
			if (message.getMessageLength() == 1 && message.getData() != null) {
				result.updateNrcCode(Integer.parseInt(new String(message.getData())));
			}
			dataListener.onDataReceived(result);

			// RPM and speed replies go to the connection-check callbacks even when negative, so
			// those checks also learn of failures.
			if (commandId == ObdPid.ENGINE_RPM.getCommandId()) {
				dataListener.onRpmConnectCheck(result);
			} else if (commandId == ObdPid.VEHICLE_SPEED.getCommandId()) {
				dataListener.onRpmConnectCheckRetry(result);
			}

			// A negative answer to the supported PIDs request is retried a few times
			if (message.getCommandId() == ObdCommand.SUPPORTED_PIDS.getCommandId()) {
				// Up to three re-requests; then null is reported and the counter resets, so a
				// later request again gets three tries.
				if (retryCount < 3) {
					BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
					retryCount++;
				} else {
					dataListener.onSupportedPidsReceived(null);
					retryCount = 0;
				}
			}
			return;
		}

		// Ids below 0x100 index directly into ObdPid.values(), so the enum order must follow the
		// device's numbering; an id past the enum throws and the frame is dropped.
		if (commandId < 0x100) {
			ObdPid[] pidValues = ObdPid.values();
			if (commandId < 0 || commandId >= pidValues.length) {
				throw new RuntimeException("Unknown PID command id.");
			}
			ObdPid pid = pidValues[commandId];
			
			Object value = BleUtils.parseValue(pid, new String(message.getData()));
			
			PidCommandResponse result = new PidCommandResponse(channel, commandId, true);
			result.addValue(new PidValue(pid, value));
			dataListener.onDataReceived(result);
			
			if (commandId == ObdPid.ENGINE_RPM.getCommandId()) {
				dataListener.onRpmConnectCheck(result);
			} else if (commandId == ObdPid.VEHICLE_SPEED.getCommandId()) {
				dataListener.onRpmConnectCheckRetry(result);
			}
		} else {
			ImmutableDataPacket packet = new ImmutableDataPacket(commandId, true);

			final ObdCommand obdCommand = ObdCommand.idToEnum(commandId);
			// A command with no case here still reaches onDataReceived, just without a setData
			// call.
			switch (obdCommand) {
			case ACCELEROMETER_STATUS: {
				String[] data = new String(message.getData()).split(",");
				packet.setData(data);
				break;
			}
			case BATTERY_VOLTAGE: {
				String data = new String(message.getData());
				packet.setData(data);
				break;
			}

			case CURRENT_DTC:
			case PENDING_DTC: {
				ConfigPacket configPacket = new ConfigPacket(message);
				packet.setData(configPacket);
				break;
			}
			case ODOMETER: {
				String data = new String(message.getData());
				// Stays -1 when the payload is empty or not a decimal number.
				double odo =  -1;
				if (!TextUtils.isEmpty(data)) {
					try {
						odo = Double.parseDouble(data);
					} catch (NumberFormatException ignored) {}
				}
				packet.setData(odo);
				break;
			}
			case HEALTH_CHECK: {
				HealthInfo info = parseHealthCheck(message);
				packet.setData(info);
				break;
			}
			case DEVICE_INFO: {
				DeviceInfo info = parseDeviceInfo(message);
				packet.setData(info);
				break;
			}
			case GPS_BASIC:
			case GPS_ADVANCED:
				GpsData gpsData = new GpsData(message);
				packet.setData(gpsData);
				break;

			case NORMALIZED_ACCELEROMETER_DATA:
			case SENSOR_ACCELEROMETER_DATA: {
				TripleListData dl = new TripleListData(message);
				packet.setData(dl);
				break;
			}
			case MIL_INFO: {
				ParsedStatus status = new ParsedStatus(message);
				packet.setData(status);
				break;
			}
			case TRIP_INFO: {
				TripInfo tripInfo = new TripInfo(message);
				packet.setData(tripInfo);
				break;
			}
			case VIN: {
				String data = new String(message.getData());
				packet.setData(data);
				break;
			}
			case SUPPORTED_PIDS:
				String[] data = new String(message.getData()).split(",");
				int count = 0;
				for(String s : data){
					// Counts fields that are empty, blank or "0"; more than one such field is
					// taken as an incomplete answer and the request is repeated while retries
					// remain. Example: "0,0,123,456" gives count 2 and triggers a retry when
					// retryCount is below 3.
					if(TextUtils.isEmpty(s) || s.trim().isEmpty() || "0".equals(s.trim())){
						count++;
					}
				}
				
				if(count > 1 && retryCount < 3){
					BluetoothManager.getInstance(context).requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
					retryCount++;
				} else {
					// Reset before parsing so the next request round starts with three retries.
					retryCount = 0;

					int[] mode1, mode2, mode3, mode6;
					// The first four fields must be decimal numbers, each turned into a 32-entry
					// bit array; a short or non-numeric answer reports null to the listener and
					// still sends the raw fields in the packet.
					try {
						if (data.length < 4) {
							throw new RuntimeException("Supported PIDs data is incomplete.");
						}

						mode1 = BleUtils.toBits(Long.parseLong(data[0]), 32);
						mode2 = BleUtils.toBits(Long.parseLong(data[1]), 32);
						mode3 = BleUtils.toBits(Long.parseLong(data[2]), 32);
						mode6 = BleUtils.toBits(Long.parseLong(data[3]), 32);
					} catch (RuntimeException e) {
						BleLog.error("DanlawParser", "Supported PIDs data is not valid.", e);
						dataListener.onSupportedPidsReceived(null);
						packet.setData(data);
						break;
					}

					ObdPid[] pidList = ObdPid.values();
					// The listener's previous supported list is cleared before the new one is
					// built and reported.
					dataListener.clearSupportedPids();

					ArrayList<ObdPid> supportedPids = new ArrayList<ObdPid>();
					// Bit i of the four masks selects ObdPid index i + 1, i + 33, i + 65 and i +
					// 97, so the enum must keep these four blocks of 32 after index 0; indexes
					// past the enum are skipped. Example: mode2[4] == 1 adds pidList[37].
					for (int i = 0; i < 32; i++) {
						if (mode1[i] == 1) {
							if ((i + 1) < pidList.length)
								supportedPids.add(pidList[i + 1]);
						}
					
						if (mode2[i] == 1) {
							if ((i + 33) < pidList.length)
								supportedPids.add(pidList[i + 33]);
						}
					
						if (mode3[i] == 1) {
							if ((i + 65) < pidList.length)
								supportedPids.add(pidList[i + 65]);
						}
					
						if (mode6[i] == 1) {
							if ((i + 97) < pidList.length)
								supportedPids.add(pidList[i + 97]);
						}
					}
					dataListener.onSupportedPidsReceived(supportedPids);
				}
				packet.setData(data);
				break;
			}
			dataListener.onDataReceived(packet);
		}
	}

	/**
	 * Handles channel 9 by wrapping the payload text in a CustomResponse; a negative reply carries
	 * a response code that is 0 when the payload is not a number. Unlike the other handlers it
	 * catches every exception itself, so a bad custom frame is only logged here and run never sees
	 * it.
	 */
	private void handleCustomMessage(BtMessage message) {
		try {
			int commandId = message.getCommandId();

			boolean success = message.getRequestResponseType() == 2;

			if (!success) {
				CustomResponse response = new CustomResponse(commandId, success);

				if (message.getMessageLength() == 1 && message.getData() != null) {
					int code = 0;
					try {
						code = Integer.parseInt(new String(message.getData()));
					} catch (NumberFormatException ignored) {
					}
					response.updateNrcCode(code);
				}
				dataListener.onDataReceived(response);
				return;
			}

			CustomResponse response = new CustomResponse(commandId, success);
			response.setPayload(new String(message.getData()));

			dataListener.onDataReceived(response);
		} catch (Exception e) {
			BleLog.error("DanlawParser", "Error parsing customised data.", e);
		}
	}

	/**
	 * Reads a frame shaped [channel,type,commandId,length,payload] with a small state machine:
	 * prev is the field being read and temp gathers its characters. Channel, type and command id
	 * are decimal text. After the command id, channels 1 and 2, and channel 7 with command id 1,
	 * 3, 4, 9, 11 or 12, are marked binary unless the type is 3 or 6. The payload is taken whole
	 * after the length field's comma.
	 */
	protected BtMessage parseMessage(byte[] frame) {
		BleLog.debug("DanlawParser", "Byte Data Received is : " + Arrays.toString(frame));
		if (frame == null || frame.length < 4) {
			throw new RuntimeException("Data is empty.");
		}

		if (frame[0] != '[' || frame[frame.length - 1] != ']') {
			throw new RuntimeException("Data is not properly formatted.");
		}

		// Frame layout: [channel,requestResponseType,commandId,length,payload]
		int prev = 0;
		int start = 0;
		int binaryLength = 0;
		// Five bytes cap each text field at five characters; a longer field throws.
		byte[] temp = new byte[5];
		Arrays.fill(temp, (byte) 0);

		BtMessage message = new BtMessage();

		for (int i = 0; i < frame.length; i++) {
			byte c = frame[i];
			switch (prev) {
			case 0:
				if (c == '[') {
					prev = 1;
				}
				break;

			case 1:
				if (c == ',') {
					byte[] data = new byte[start];
					System.arraycopy(temp, 0, data, 0, start);
					message.setChannel(Integer.parseInt(new String(data)));
					Arrays.fill(temp, (byte) 0);
					start = 0;
					prev = 2;
				} else {
					if (start >= temp.length) {
						throw new RuntimeException("Data is not properly formatted.");
					}
					temp[start++] = c;
				}
				break;

			case 2:
				if (c == ',') {
					byte[] data = new byte[start];
					System.arraycopy(temp, 0, data, 0, start);
					message.setRequestResponseType(Integer.parseInt(new String(data)));
					Arrays.fill(temp, (byte) 0);
					start = 0;
					prev = 3;
				} else {
					if (start >= temp.length) {
						throw new RuntimeException("Data is not properly formatted.");
					}
					temp[start++] = c;
				}
				break;

			case 3:
				// ']' also ends the command id, so a frame such as [5,2,13] is accepted with
				// length 0 and null data.
				if (c == ',' || c == ']') {
					byte[] data = new byte[start];
					System.arraycopy(temp, 0, data, 0, start);
					message.setCommandId(Integer.parseInt(new String(data)));
					Arrays.fill(temp, (byte) 0);
					start = 0;
					prev = 4;

					int channel = message.getChannel();
					int commandId = message.getCommandId();

					if (channel == 2 || channel == 1) {
						message.setBinaryData(true);
					} else if (channel == 7
							&& (commandId == 1 || commandId == 3
									|| commandId == 4 || commandId == 9
									|| commandId == 11 || commandId == 12)) {
						message.setBinaryData(true);
					}

					int requestResponseType = message.getRequestResponseType();
					// Types 3 and 6 clear the binary flag, so their length is always read as
					// decimal text.
					if ((requestResponseType == 0x03) || (requestResponseType == 6)) {
						message.setBinaryData(false);
					}
				} else {
					if (start >= temp.length) {
						throw new RuntimeException("Data is not properly formatted.");
					}
					temp[start++] = c;
				}
				break;

			case 4:
				if (c == ',') {
					if (!message.isBinaryData()) {
						byte[] data = new byte[start];
						System.arraycopy(temp, 0, data, 0, start);
						message.setMessageLength(Integer.parseInt(new String(data)));
					} else {
						message.setMessageLength(binaryLength);
					}
					Arrays.fill(temp, (byte) 0);
					// Payload runs from the byte after this comma up to, not including, the final
					// ']'. Example: "[5,2,13,1,7]" is 12 bytes with this comma at index 9, so data
					// has 12 - 9 - 2 = 1 byte, the '7'.
					byte[] data = new byte[(frame.length - i - 2)];
					System.arraycopy(frame, i + 1, data, 0, data.length);
					message.setData(data);
					prev = 5;
				} else {
					if (message.isBinaryData()) {
						// Each byte overwrites binaryLength, so only the last byte before the
						// comma counts, read as unsigned 0 to 255.
						binaryLength = c < 0 ? (c & 0xFF) : (int) c;
					} else {
						if (start >= temp.length) {
							throw new RuntimeException("Data is not properly formatted.");
						}
						temp[start++] = c;
					}
				}
				break;
				
			default:
			}

			// Stopping here keeps commas and brackets inside the payload from being read as
			// separators.
			if (prev == 5) {
				break;
			}
		}

		BleLog.debug("DanlawParser", "Received packet : " + message);

		return message;
	}

	/**
	 * Handles channel 0xFF: only command id 1 with a length field of 1 and a payload is acted on.
	 * Type 2 means the device accepted authentication; any other type passes the numeric code in
	 * the payload to onAuthenticationFailed, and a non-numeric code throws.
	 */
	protected void handleAuthResponse(BtMessage message) {
		if (message == null || message.getData() == null || message.getMessageLength() != 1) {
			BleLog.debug("DanlawParser", "Auth Response malformed data received." + message);
			return;
		}
		if (message.getCommandId() == 1) {
			if (message.getRequestResponseType() == 2) {
				BleLog.debug("DanlawParser", "Authentication passed..");
				dataListener.onDeviceAuthorised();
			} else {
				BleLog.debug("DanlawParser", "Authentication failed...");
				dataListener.onAuthenticationFailed(Integer.parseInt(new String(message.getData())));
			}
		}
	}

	/**
	 * Needs at least seven comma-separated fields (product code, IMEI, serial number, firmware,
	 * config, ICCID, VIN); an eighth is read as a hexadecimal protocol version, so "1A" gives 26,
	 * and -1 is used if it does not parse. The result goes to onDeviceInfoReceived and is also
	 * returned for the data packet; null means the payload was missing or short.
	 */
	protected DeviceInfo parseDeviceInfo(BtMessage message) {
		if (message == null || message.getData() == null || message.getCommandId() != ObdCommand.DEVICE_INFO.getCommandId()) {
			BleLog.debug("DanlawParser", "parseDeviceInfo failed " + message);
			return null;
		}

		String[] data = new String(message.getData()).split(",");
		if (data.length < 7) {
			BleLog.debug("DanlawParser", "parseDeviceInfo failed " + message);
			return null;
		}

		DeviceInfo info = new DeviceInfo();
		info.setProductCode(data[0]);
		info.setImei(data[1]);
		info.setSerialNumber(data[2]);
		info.setFirmware(data[3]);
		info.setConfig(data[4]);
		info.setIccId(data[5]);
		info.setVin(data[6]);
		if (data.length > 7) {
			try {
				info.setUdpProtocolVersion(Integer.parseInt(data[7], 16));
			} catch (Exception e) {
				BleLog.warning("DanlawParser", "Received invalid protocol version in Device Info. " + data[7]);
				info.setUdpProtocolVersion(-1);
			}
		}

		dataListener.onDeviceInfoReceived(info);

		return info;
	}

	/**
	 * Needs a length field of 6 and six comma-separated fields. A non-positive reply reports
	 * connection failure -6 and still goes on parsing. Event and trip counts are set only when
	 * their fields are all digits, and the status update is sent only while the state is neither
	 * AUTHENTICATED nor SHOW_TIME.
	 */
	protected HealthInfo parseHealthCheck(BtMessage message) {
		if (message == null || message.getData() == null || message.getMessageLength() != 6) {
			BleLog.debug("DanlawParser", "parseHealthCheck failed " + message);
			return null;
		}
		if (message.getRequestResponseType() != 2) {
			BleLog.debug("DanlawParser", "parseHealthCheck response is not positive.");
			dataListener.onConnectionFailed(-6);
		}
		String data[] = new String(message.getData()).split(",");
		if (data.length < 6) {
			BleLog.debug("DanlawParser", "parseHealthCheck failed " + message);
			return null;
		}

		HealthInfo healthinfo = new HealthInfo();
		healthinfo.setFirmware(data[0]);
		healthinfo.setConfig(data[1]);
		healthinfo.setDataPercentage(data[2]);
		if (TextUtils.isDigitsOnly(data[3])) {
			healthinfo.setEventCounts(Integer.parseInt(data[3]));
		}

		if (TextUtils.isDigitsOnly(data[4])) {
			healthinfo.setTripCounts(Integer.parseInt(data[4]));
		}
		healthinfo.setMacAddress(data[5]);

		if (BluetoothManager.getInstance(context).getState2() != ConnectionState.AUTHENTICATED &&
				BluetoothManager.getInstance(context).getState2() != ConnectionState.SHOW_TIME) {
			dataListener.onStatusUpdate(healthinfo);
		}
		return healthinfo;
	}

	/**
	 * Here running is a stop flag: the loop goes on while it is false and ends once shutdown sets
	 * it true. While the queue is null the loop repeats without waiting; otherwise each pass
	 * drains the queue, then waits on this object's monitor until enqueue or shutdown calls wake.
	 */
	@Override
	public void run() {

		while (!running) {
			if (ParserManager.messageQueue == null) {
				continue;
			}

			while (!running && ParserManager.messageQueue != null && !ParserManager.messageQueue.isEmpty()) {

				// remove(0) takes the oldest frame, so frames are handled in arrival order.
				byte[] frame = (byte[]) ParserManager.messageQueue.remove(0);

				try {
					BtMessage message = parseMessage(frame);

					int channel = message.getChannel();

					switch (channel) {
					case 0x01:
					case 0x02:
					case 0x03:
					case 0x08:
						responseHandler.processCommand(message);
						break;
					case 0x05:
						handleDataMessage(message);
						break;
					case 0x06:
						handleEventMessage(message);
						break;
					case 0x09:
						handleCustomMessage(message);
						break;
					case 0xFFFF:
						ConnectionState connectionState = BluetoothManager.getInstance(context).getState2();

						// Failure code -11 is reported only for states strictly between
						// DEVICE_FOUND and SHOW_TIME in enum order.
						if (connectionState.ordinal() > ConnectionState.DEVICE_FOUND.ordinal()
								&& connectionState.ordinal() < ConnectionState.SHOW_TIME.ordinal()) {
							dataListener.onConnectionFailed(-11);
						}
						break;
					case 0xFF:
						handleAuthResponse(message);
						break;
					default:
						BleLog.warning("DanlawParser", "Found Unhandled channel." + message);
						break;
					}
				} catch (RuntimeException e) {
					if (frame != null && frame.length > 0) {
						BleLog.debug("DanlawParser", "Ignored Message : " + new String(frame));
					} else {
						BleLog.debug("DanlawParser", "Ignored empty Message.");
					}
					BleLog.error("DanlawParser", "Message is not valid. Ignoring it.", e);
				}
			}

			try {
                synchronized (this) {
                    // Checking emptiness again under the lock means a frame enqueued after the
                    // drain is either seen here or its wake call lands after wait has begun, so it
                    // is not missed.
                    if (!running && ParserManager.messageQueue != null && ParserManager.messageQueue.isEmpty()) {
                        wait();
                    }
                }
			} catch (InterruptedException ignored) {}
		}

		BleLog.debug("DanlawParser", "RUN completed.");
	}
}
