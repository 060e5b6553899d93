/*
 * Decodes little-endian binary records from a byte array through one cursor. Every read method
 * moves the cursor forward before reading, so calls must follow the record's field order.
 * Multi-byte values, coordinates, dates and strings are all built from readUnsignedByte.
 * readHeaderInfo slices bit fields out of two bytes into a DtcRecord.
 */
package app.binary;

import events.DtcRecord;
import nordeno.LatLong;

import java.util.Date;

public class ByteReader {

    private final byte[] data;

    /**
     * Index of the last byte consumed. Starting at -1 makes the first pre-incremented read return
     * byte 0, and reading past the end throws ArrayIndexOutOfBoundsException.
     */
    private int position = -1;

    public ByteReader(byte[] data) {
        this.data = data;
    }

    // Returns bitCount bits of int32 whose highest bit is toBit.
    private int extractBits(int int32, int toBit, int bitCount) {
        // The shift drops the bits below the field. For toBit 31 the unsigned shift already leaves
        // only bitCount bits, so no mask is needed. Example: 0xB4 (10110100) with toBit 7 and
        // bitCount 2 shifts by 6 and gives 2.
        int bitValue = int32 >>> (toBit + 1 - bitCount);

        if (toBit != 31) {
            return bitValue & ((int) Math.pow(2, bitCount) - 1);
        } else {
            return bitValue;
        }
    }

    public int readUnsignedByte() {
        return unsignedByteAt(++position);
    }

    public int unsignedByteAt(int position) {
        return (int) (this.data[position] & 0xff);
    }

    public int getBit(int bitPos, int int32) {
        return extractBits(int32, bitPos, 1);
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];

        for (int i = 0; i < length; i++) {
            bytes[i] = this.data[++position];
        }

        return bytes;
    }

    public double readCoordinate() {
        return readInt() / 10000000.0;
    }

    public String readString(int length) {
        return new String(readBytes(length)).trim();
    }

    public DtcRecord readHeaderInfo() {
        int[] bytes = new int[2];

        for (int i = 0; i < 2; i++) {
            bytes[i] = readUnsignedByte();
        }

        // The second byte holds the type in bits 7-6, major in bits 5-4 and minor in bits 3-0, and
        // the first byte's nibbles give pl1 and pl2. Example: bytes 0x12, 0x5A give type 1 and
        // version "1a12".
        int dtcType = extractBits(bytes[1], 7, 2);
        int major = extractBits(bytes[1], 5, 2);
        int minor = extractBits(bytes[1], 3, 4);
        int pl1 = extractBits(bytes[0], 7, 4);
        int pl2 = extractBits(bytes[0], 3, 4);

        String version = String.valueOf(major) + Integer.toHexString(minor) + Integer.toHexString(pl1)
                + Integer.toHexString(pl2);

        DtcRecord dtcRecord = new DtcRecord();
        dtcRecord.setDtcType(dtcType);
        dtcRecord.setDtcMessage(version);

        return dtcRecord;
    }

    /**
     * The next read uses position + 1, so setPosition(-1) rewinds to the first byte.
     */
    public ByteReader setPosition(int position) {
        this.position = position;

        return this;
    }

    public double readUnsignedShortAsDouble() {
        return this.readUnsignedByte() + (this.readUnsignedByte() << 8);
    }

    /**
     * Little-endian, and the top byte shifted by 24 can set the sign bit, so results span the
     * signed int range.
     */
    public int readInt() {
        return (this.readUnsignedByte()
                + (this.readUnsignedByte() << 8)
                + (this.readUnsignedByte() << 16)
                + (this.readUnsignedByte() << 24));
    }

    public long readLong() {
        // Casting the last byte to long keeps the value unsigned, from 0 to 4294967295.
        return (this.readUnsignedByte()
                + (this.readUnsignedByte() << 8)
                + (this.readUnsignedByte() << 16)
                + ((long) this.readUnsignedByte() << 24));
    }

    public LatLong readLocation() {
        return new LatLong(readCoordinate(), readCoordinate());
    }

    public int readSignedShort() {
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() {
        return (this.readUnsignedByte() + (this.readUnsignedByte() << 8));
    }

    public Date readDate() {
        int value = this.readInt();
        // The stored value is in seconds, and multiplying by 1000L in long avoids int overflow.
        return new Date(value * 1000L);
    }

    public int readScaledByte() {
        // The byte cast makes the value signed, so 0xFE gives -2 * 15 = -30.
        return 15 * (byte) this.readUnsignedByte();
    }
}
