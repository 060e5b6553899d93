/*
 * Base of all payload decoders and of the framing logic around them. createParser maps a numeric
 * event id to a parser class and builds a fresh instance. parse then either hands a JBUS message
 * straight to decodePayload or, for every other id, checks length and checksum, splits the packet
 * into a 22-byte header and a payload, lets the subclass decode the payload, and copies the header
 * fields onto the result. Subclasses implement only decodePayload, and the static registry is the
 * only state they share.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.BleLog;
import app.binary.ByteReader;
import app.telematics2.BTEventId;
import app.telematics2.TripState;
import app.telematics2.TripValidity;
import app.telematics2.VehicleProtocol;
import events.EventInfo;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class EventParser {

	/**
	 * Registry from BTEventId to the parser class that handles it, filled once in the static block
	 * below. One class may serve several ids, as AccelerometerEventParser does for four.
	 */
	private static final Map EVENT_PARSERS = new HashMap();

	static {
		EVENT_PARSERS.put(BTEventId.GPS_MESSAGE, GpsEventParser.class);
		EVENT_PARSERS.put(BTEventId.OBD_MESSAGE, ObdEventParser.class);
		EVENT_PARSERS.put(BTEventId.OVER_SPEEDING, OverSpeedingEventParser.class);
		EVENT_PARSERS.put(BTEventId.HARD_BRAKING, HardBrakingEventParser.class);
		EVENT_PARSERS.put(BTEventId.HARD_ACCELERATION, HardAccelerationEventParser.class);
		EVENT_PARSERS.put(BTEventId.IDLING, IdlingEventParser.class);
		EVENT_PARSERS.put(BTEventId.TRIP_START, TripStartEventParser.class);
		EVENT_PARSERS.put(BTEventId.TRIP_END, TripEndEventParser.class);
		EVENT_PARSERS.put(BTEventId.ACCELEROMETER_IMPACT, AccelerometerEventParser.class);
		EVENT_PARSERS.put(BTEventId.ACCELEROMETER_X, AccelerometerEventParser.class);
		EVENT_PARSERS.put(BTEventId.GSM_OUTAGE, GsmOutageEventParser.class);
		EVENT_PARSERS.put(BTEventId.GPS_OUTAGE, GpsOutageEventParser.class);
		EVENT_PARSERS.put(BTEventId.CONNECT_DISCONNECT, ConnectDisconnectEventParser.class);
		EVENT_PARSERS.put(BTEventId.HEALTH, HealthEventParser.class);
		EVENT_PARSERS.put(BTEventId.VEHICLE_MOMENT, VehicleMomentEventParser.class);
		EVENT_PARSERS.put(BTEventId.VIN_CHANGE, VinChangeEventParser.class);
		EVENT_PARSERS.put(BTEventId.DTC, DtcEventParser.class);
		EVENT_PARSERS.put(BTEventId.FUEL, FuelEventParser.class);
		EVENT_PARSERS.put(BTEventId.HARD_BRAKING_ACCELEROMETER_CONFIRM, HardBrakingAccelerometerConfirmEventParser.class);
		EVENT_PARSERS.put(BTEventId.HARD_ACCELERATION_ACCELEROMETER_CONFIRM, HardAccelerationAccelerometerConfirmEventParser.class);
		EVENT_PARSERS.put(BTEventId.DRIVE_COST, DriveCostEventParser.class);
		EVENT_PARSERS.put(BTEventId.FIRST_PLUGIN, FirstPluginEventParser.class);
		EVENT_PARSERS.put(BTEventId.GEO_FENCE, GeoFenceEventParser.class);
		EVENT_PARSERS.put(BTEventId.TIME_FENCE, TimeFenceEventParser.class);
		EVENT_PARSERS.put(BTEventId.ACCELEROMETER_Y, AccelerometerEventParser.class);
		EVENT_PARSERS.put(BTEventId.ACCELEROMETER_Z, AccelerometerEventParser.class);
		EVENT_PARSERS.put(BTEventId.MIL, MilEventParser.class);
		EVENT_PARSERS.put(BTEventId.PENDING_DTC, PendingDtcEventParser.class);
		EVENT_PARSERS.put(BTEventId.REAL_TIME_DISCONNECT, RealTimeDisconnectEventParser.class);
		// For jbus events
		EVENT_PARSERS.put(BTEventId.JBUS_ECU_CONNECTION, JbusEcuConnectionEventParser.class);
		EVENT_PARSERS.put(BTEventId.JBUS_TRIP_START, VehicleEventParser.class);
		EVENT_PARSERS.put(BTEventId.JBUS_TRIP_DATA, JbusTripDataEventParser.class);
		EVENT_PARSERS.put(BTEventId.JBUS_TRIP_END, FlagsEventParser.class);

	}

	/**
	 * Converts the raw id with BTEventId.getBTEventId, looks up its class and instantiates it
	 * reflectively through its no-argument constructor. Returns null when the id has no entry or
	 * when construction throws, because the exception is swallowed, so callers must check for
	 * null.
	 */
	public static EventParser createParser(int eventId) {
		final BTEventId btEventId = BTEventId.getBTEventId(eventId);
		Class<EventParser> eventParserClass = (Class<EventParser>) (EVENT_PARSERS.get(btEventId));
		EventParser eventParser = null;
		if(eventParserClass != null) {
			try {
				eventParser = eventParserClass.newInstance();
			} catch(Exception e) {
			}
		}
		return eventParser;
	}

	/**
	 * Validates and splits a framed packet. Byte 0 is the event id, byte 1 the size, bytes 0-21
	 * the header, then the payload, then a one-byte checksum. Returns null after logging on any
	 * framing error.
	 */
	private EventInfo parseMessage(final byte[] message, final int protocolId) {

		if(message == null || message.length < 2) {
			BleLog.warn("EventParser", "Packet is too short to contain a header.");
			return null;
		}

		int index = 0;
		final byte eventId = message[index++];

		final byte payloadSize = message[index++];

		// the checksum is the last byte of the packet
		final int packetSize = payloadSize + 22;

		// payloadSize covers the payload plus the checksum byte, so packetSize is 22 +
		// payloadSize. For example, a size of 5 gives packetSize 27, payload bytes 22..25 and the
		// checksum at 26. The size is a signed byte, so only 1..127 pass, and any bytes in message
		// past packetSize are ignored.
		if(payloadSize < 1 || packetSize > message.length) {
			BleLog.warn("EventParser", "Payload size is not valid. Received :" + Byte.toString(payloadSize) + " Packet length : " + message.length);
			return null;
		}

		// The checksum covers every byte before it, header included.
		final byte calcChecksum = computeChecksum(message, 0, packetSize - 1);
		final byte checksum = message[packetSize - 1];

		if(calcChecksum != checksum) {
			BleLog.warn("EventParser", "Checksum is not valid. Received :" + Byte.toString(checksum) + " Calculated : " + Byte.toString(calcChecksum));
			return null;
		}

		final byte[] header = Arrays.copyOfRange(message, 0, 22);
		// The end index of copyOfRange is exclusive, so the checksum byte is left out of the
		// payload.
		final byte[] payload = Arrays.copyOfRange(message, 22, packetSize - 1);

		// The payload is decoded before the header is applied. If a subclass sets a field through
		// a setter that applyHeader also calls, the header's value is the one that remains.
		final EventInfo eventInfo = decodePayload(BTEventId.getBTEventId(eventId), payload, protocolId);
		applyHeader(header, eventInfo);

		return eventInfo;
	}

	/**
	 * Adds size bytes starting at offset, letting the byte sum wrap, then inverts all bits.
	 * Example: bytes 0x01 and 0x02 sum to 0x03, which is returned as 0xFC.
	 */
	protected byte computeChecksum(final byte[] buf, final int offset, final int size) {
		byte sum = 0;

		int i = 0;
		int ofs = offset;
		while(i < size) {
			sum += buf[ofs++];
			i += 1;
		}
		sum = (byte) (~sum);
		return sum;
	}

	/**
	 * Entry point for callers. The four JBUS ids have no framing here: the whole message goes to
	 * decodePayload as the payload and no header is applied. Every other id goes through
	 * parseMessage. The eventId argument only picks the route, because parseMessage reads the id
	 * again from byte 0.
	 */
	public EventInfo parse(final BTEventId eventId, final int payloadSize, final byte[] message, final int protocolId) {

		switch(eventId) {

			case JBUS_ECU_CONNECTION:
			case JBUS_TRIP_START:
			case JBUS_TRIP_DATA:
			case JBUS_TRIP_END: {
				return decodePayload(eventId, message, protocolId);
			}
			default:
				return parseMessage(message, protocolId);
		}
	}

	/**
	 * Reads header fields in sequence starting at offset 1, so byte 0 is not consumed. The fields
	 * are time, zone offset, trip number, location, odometer and a bitmap byte.
	 */
	protected void applyHeader(final byte[] header, final EventInfo eventInfo) {

		final ByteReader reader = new ByteReader(header);

		reader.setPosition(1);
		eventInfo.setEventTime(reader.readDate());

		eventInfo.setTimeZoneOffset(reader.readScaledByte());

		eventInfo.setTripNumber(reader.readUnsignedShort());

		eventInfo.setLocation(reader.readLocation());

		eventInfo.setOdometer(reader.readInt());

		// bitmap
		final int eventBtMap = reader.readUnsignedByte();
		// Bitmap layout: bits 0-1 are the trip state, bits 2-5 the vehicle protocol and bits 6-7
		// the fix quality. For 0xC9 that gives trip state 1, protocol 2 and fix quality 3.
		eventInfo.setTripState(TripState.getTripState((byte) (eventBtMap & 0x03)));

		final int vehicleProtocolId = (eventBtMap >> 2) & 0x0F;
		eventInfo.setVehicleProtocolId(VehicleProtocol.getVehicleProtocol(vehicleProtocolId));

		final int fixQuality = (eventBtMap >> 6) & 0x03;
		// fixQuality is 0..3 and indexes TripValidity's constants in declaration order, so
		// reordering that enum changes the mapping.
		eventInfo.setFixQuality(TripValidity.values()[fixQuality]);
	}

	/**
	 * Each subclass implements this to turn payload bytes into its event type. For non-JBUS ids,
	 * buf excludes both the header and the checksum.
	 */
	protected abstract EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId);
}
