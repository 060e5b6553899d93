/*
 * Decodes a JBUS trip data message, received without header or checksum, into time, zone offset,
 * protocol id, a list of SPN values and trailing GPS fields. Each SPN id is looked up by protocol
 * and id in JbusSpn. The entry found supplies the value length, the type and the scale used to
 * read and convert the value.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import app.binary.BleLog;
import app.binary.ByteReader;
import app.telematics2.BTEventId;
import app.telematics.JbusSpn;
import events.EventInfo;
import events.JBusTripDataEvent;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class JbusTripDataEventParser extends EventParser {

	private static final String TAG = "JBusTripDataParser";

	@Override
	protected EventInfo decodePayload(BTEventId eventId, byte[] buf, int protocolId) {
		final ByteReader reader = new ByteReader(buf);
		JBusTripDataEvent result = new JBusTripDataEvent();
		result.setEventType(eventId);
		result.setEventTime(reader.readDate());

		result.setTimeZoneOffset(reader.readScaledByte());
		result.setProtocolId(reader.readUnsignedByte());
		result.setSpnCount(reader.readUnsignedByte());
		List<JbusSpn> spnList = new ArrayList<JbusSpn>();

		// Loops spnCount times. When JbusSpn.find does not know an id, its value bytes are not
		// read, so the reader stays on the byte after the id and the next entry is read from
		// there.
		for(int x = 0; x < result.getSpnCount(); x++) {
			final int spnId = reader.readUnsignedShort();
			final JbusSpn spn = JbusSpn.find(result.getProtocolId(), spnId);
			if(spn == null) {
				continue;
			}
			final byte[] value = reader.readBytes(spn.getLength());
			switch(spn.getType()) {
				case ASCII: {
					// new String(value) decodes with the platform default charset.
					spn.setValue(new String(value));
					break;
				}
				case INT: {
					// the value is little endian; pad it to 4 bytes and convert with ByteBuffer
					final byte[] buffer = new byte[4];
					// Copying into the low end of a zeroed 4-byte buffer zero-extends shorter
					// values: bytes 0x10 0x27 become 10000, which is then multiplied by the scale.
					System.arraycopy(value, 0, buffer, 0, value.length);
					int number = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
					spn.setValue(number * spn.getScale());
					break;
				}
			}

			// Types other than ASCII and INT leave the value unset, but the SPN is still added.
			spnList.add(spn);
		}
		result.setSpnList(spnList);
		// If reading the GPS block throws, the error is logged and the event is still returned. It
		// keeps its SPN list and any GPS fields set before the failure.
		try {
			result.setLatitude(reader.readCoordinate());
			result.setLongitude(reader.readCoordinate());
			result.setGpsAccuracy(reader.readUnsignedByte());
			result.setGpsFixTime(reader.readDate());
			result.setSatelliteCount(reader.readUnsignedByte());
			result.setCog(reader.readSignedShort());
		} catch(Exception e) {
			BleLog.error(TAG, "Error while parsing the gps data.");
		}
		return result;
	}
}
