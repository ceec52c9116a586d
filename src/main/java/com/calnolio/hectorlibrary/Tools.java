/*
 * Static helpers that convert between byte arrays and numbers for sensor readings. The private
 * constructor prevents creating an instance.
 */
package com.calnolio.hectorlibrary;

import java.math.BigInteger;

public class Tools {
    private Tools() {

    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte, high nibble first. For example, {0x0A, 0xFF} gives
     * 0AFF.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * BigInteger reads the bytes as signed big-endian, so {0x01, 0xF4} is 500, which gives 50.0. A
     * leading byte of 0x80 or more makes the result negative. An empty array throws
     * NumberFormatException, and the same holds for the pressure, temperature and int helpers
     * below.
     */
    public static double extractHumidity(byte[] value) {
        return new BigInteger(value).doubleValue() / 10;
    }

    /**
     * Scales the value down by 100. For example, 101325 gives 1013.25.
     */
    public static double extractPressure(byte[] value) {
        return new BigInteger(value).doubleValue() / 100;
    }


    public static float extractAmbientTemperature(byte[] value) {
        return (new BigInteger(value)).floatValue() / 10;
    }

    /**
     * Keeps only the low 16 bits, in big-endian order. For example, 300 gives {0x01, 0x2C}.
     */
    public static byte[] intToByteTabTwo(int value) {
        byte[] bytes = new byte[2];

        bytes[0] = (byte)((value >> 8) & 0xFF);
        bytes[1] = (byte)(value & 0xFF);

        return bytes;
    }

    /**
     * Reads only the first two bytes, unsigned, and the array needs at least two. For example,
     * 0x1F40 is 8000, which gives about 4.08.
     */
    public static double extractBatteryLevel(byte[] value) {
        // two big-endian bytes scaled to a voltage
        int voltage = ((value[0] << 8) & 0xff00) + (value[1] & 0xff);

        return voltage * 0.00051029;
    }

    /**
     * intValue keeps only the low 32 bits, so arrays longer than four bytes wrap around.
     */
    public static int byteToInt(byte[] data) {
        return new BigInteger(data).intValue();
    }

    /**
     * The value is in hundredths. For example, {0x13, 0x88} is 5000, which gives 50.0.
     */
    public static float extractPicHumidity(byte[] byteArray) {
        return byteToInt(byteArray) / 100F;
    }
}
