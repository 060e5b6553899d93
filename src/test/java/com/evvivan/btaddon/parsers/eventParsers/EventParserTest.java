/*
 * Builds a GPS event packet by hand and runs it through EventParser twice: once as built and once
 * with its checksum byte changed.
 */
package com.evvivan.btaddon.parsers.eventParsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.telematics2.BTEventId;
import app.telematics2.TripState;
import events.EventInfo;

/**
 * The event packet rules: the 22-byte header is applied to the decoded payload, and a packet
 * whose inverted-sum checksum does not match gives no event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventParserTest {

    /**
     * The header is 1+1+4+1+2+4+4+4+1 = 22 bytes. Its second byte is the payload length plus one,
     * here 16. With the 15-byte payload and the checksum byte, the packet is 38 bytes.
     */
    private static byte[] gpsPacket(int tripNumber) {
        byte[] payload = new byte[15];
        payload[0] = 72; // speed
        ByteBuffer p = ByteBuffer.allocate(22 + payload.length + 1).order(ByteOrder.LITTLE_ENDIAN);
        p.put((byte) 1).put((byte) (payload.length + 1)).putInt(1_700_000_000).put((byte) 0)
                .putShort((short) tripNumber).putInt(423314000).putInt(-830458000).putInt(5000)
                .put((byte) 0x01).put(payload);
        // Sums every byte except the last with byte wraparound. The last byte is set to that sum's
        // bitwise inverse.
        byte sum = 0;
        for (int i = 0; i < p.capacity() - 1; i++) {
            sum += p.get(i);
        }
        return p.put((byte) ~sum).array();
    }

    @Test
    public void headerFieldsAreAppliedToTheDecodedEvent() {
        EventInfo event = EventParser.createParser(1).parse(BTEventId.GPS_MESSAGE, 'B', gpsPacket(7), -1);
        assertNotNull(event);
        assertEquals(BTEventId.GPS_MESSAGE, event.getEventType());
        // The header's seconds field, 1_700_000_000, becomes milliseconds, multiplied by 1000.
        assertEquals(1_700_000_000_000L, event.getEventTime().getTime());
        assertTrue(event.toString().contains("tripNumber=7"));
        assertTrue(event.toString().contains(TripState.getTripState((byte) 1).toString()));
    }

    @Test
    public void badChecksumGivesNoEvent() {
        byte[] packet = gpsPacket(7);
        // Incrementing the checksum byte is enough to make it differ from the inverted sum.
        packet[packet.length - 1]++;
        assertNull(EventParser.createParser(1).parse(BTEventId.GPS_MESSAGE, 'B', packet, -1));
    }
}
