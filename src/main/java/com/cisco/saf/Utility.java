package com.cisco.saf;

/**
 * Conversions between integers and the network (big-endian) byte order used on the wire.
 */
public class Utility {

    /**
     * Only the low 16 bits are kept, so 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] integerToTwoBytes(int value) {
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    public static byte[] integerToFourBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /**
     * Only the low 8 bits are kept, so 256 gives 0.
     */
    public static byte integerToOneByte(int value) {
        return (byte) value;
    }

    public static byte[] integerToOneByteArray(int value) {
        return new byte[] { (byte) value };
    }

    /**
     * Unsigned, so 0xFFFF reads back as 65535.
     */
    public static int twoBytesToInteger(byte[] bytes) {
        return byteToInteger(bytes);
    }

    /**
     * Signed, so 0xFFFFFFFF reads back as -1.
     */
    public static int fourBytesToInteger(byte[] bytes) {
        return byteToInteger(bytes);
    }

    /**
     * The big-endian value of the array; two bytes read unsigned.
     */
    public static int byteToInteger(byte[] bytes) {
        // An empty array gives 0.
        int value = 0;
        for (byte b : bytes) {
            // The mask stops sign extension, so byte 0xFF adds 255, not -1. With more than four
            // bytes, only the last four survive the shifts.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
