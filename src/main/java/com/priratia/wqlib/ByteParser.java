package com.priratia.wqlib;

public class ByteParser {

    /**
     * Swaps the two 16-bit halves of the four bytes at i, so a,b,c,d becomes c,d,a,b. Needs i + 3
     * inside value.
     */
    public static byte[] reorderBytes(byte[] value, int i) {
        byte[] result = new byte[4];

        result[0] = value[i + 2];
        result[1] = value[i + 3];
        result[2] = value[i];
        result[3] = value[i + 1];

        return result;
    }

    /**
     * The low nibble of type is the field width in bytes, e.g. 0x24 reads 4. Returns null if the
     * field runs past payload or type is unrecognized.
     */
    public static Integer parseValue(int type, int i, byte[] payload) {
        if(i + lowNibble(type) > payload.length) {
            return null;
        }

        switch(type) {
            case 0x11:   // unsigned byte number
                return unsignedByte(payload[i]);

            case 0x12:   // unsigned wide number
                return toUnsignedShort(payload[i], payload[i + 1]);

            case 0x14:   // unsigned long number
                return toUnsignedInt(payload[i], payload[i + 1], payload[i + 2], payload[i + 3]);

            case 0x21:  // signed byte number
                return signExtend(unsignedByte(payload[i]), 8);

            case 0x22:  // signed wide number
                return signExtend(toUnsignedShort(payload[i], payload[i + 1]), 16);

            case 0x24:  // signed long number
                return signExtend(
                        toUnsignedInt(payload[i], payload[i + 1], payload[i + 2], payload[i + 3]),
                        32);
        }

        return null;
    }

    /**
     * Copies from i to the end of payload, so i equal to length gives an empty string. Decodes
     * with the platform default charset.
     */
    public static String readString(int i, byte[] payload) {
        if(i > payload.length) {
            return null;
        }

        byte[] result = new byte[payload.length - i];
        for(int k = 0; k != (payload.length - i); k++) {
            result[k] = payload[i + k];
        }
        return new String(result);
    }

    private static int lowNibble(int b) {
        // Extract as (AND with 0b0000_1111) low nibble from an int
        return b & 0x0F;
    }

    private static int unsignedByte(byte b) {
        // Converts byte as unsigned byte to unsigned int
        return b & 0xFF;
    }

    private static int toUnsignedShort(byte b0, byte b1) {
        // Converts 2 little-endian bytes to unsigned int
        return unsignedByte(b0) + (unsignedByte(b1) << 8);
    }

    private static int toUnsignedInt(byte b0, byte b1, byte b2, byte b3) {
        // Converts 4 little-endian bytes to unsigned int
        return unsignedByte(b0) + (unsignedByte(b1) << 8) + (unsignedByte(b2) << 16) + (unsignedByte(b3) << 24);
    }

    private static int signExtend(int b, int len) {
        // Sign extends a value of len bits
        int lb = 1 << (len - 1);    // sign bit, ex: 0x80
        if((b & lb) != 0) {
            // The sign bit is set
            b = (lb - (b & (lb - 1))) * -1;
        }

        return b;
    }
}
