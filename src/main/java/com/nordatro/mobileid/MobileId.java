/*
 * Generates and checks 12-digit uppercase hex IDs made of 44 random bits and one check digit, the
 * top four bits of a CRC over those bits. generateMobileId formats six random bytes through
 * bytesToMobileId; isMobileIdValid parses a candidate back to bytes and accepts it only if
 * formatting reproduces it.
 */
package com.nordatro.mobileid;

import java.util.Random;

class MobileId {
    /**
     * 6 bytes * 8 - 4 = 44: the bits behind the first 11 hex digits, leaving the last nibble for
     * the check digit.
     */
    private static final int STOP_GENERATE_CRC_AT_LENGTH = MobileId.GENERATE_LENGTH_BYTE * Byte.SIZE - 4;
    private static final int GENERATE_LENGTH_BYTE = 6;


    // CRC-16 (polynomial 0x1021, initial 0xFFFF) over the bits before stopLength
    private static String mobileIdCrc(byte[] bytes, int stopLength) {
        int count = 0;
        int crc = 0xFFFF;

        for (byte b : bytes) {
            for (int i = 0; i < Byte.SIZE; i++) {
                // The break exits only the inner loop; with six bytes bit 44 falls in the last
                // byte, so the CRC covers bits 0 to 43 and ends there.
                if (count++ == stopLength) {
                    break;
                }
                boolean xor = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (xor ^ ((b >> (7 - i) & 1) == 1)) {
                    crc ^= 0x1021;
                }
            }
        }

        return String.format("%04X", crc & 0xffff);
    }

    private static byte[] generateBytes(int length) {
        byte[] bytes = new byte[length];
        new Random().nextBytes(bytes);
        return bytes;
    }


    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String bytesToMobileId(byte[] bytes) {
        // Mutates the caller's array: clearing the low nibble makes the last hex digit 0, which
        // substring(0, 11) drops; that nibble also lies outside the CRC bits.
        bytes[5] = (byte) (bytes[5] & 0b11110000);
        String crc = mobileIdCrc(bytes, STOP_GENERATE_CRC_AT_LENGTH);
        // E.g. last byte 0xA7 becomes 0xA0, hex ends "A0", "A" is kept, and a CRC of "3F21"
        // appends "3".
        return bytesToHex(bytes).substring(0, 11) + crc.substring(0, 1);
    }


    public static String generateMobileId() {
        return bytesToMobileId(generateBytes(GENERATE_LENGTH_BYTE));
    }

    public static boolean isMobileIdValid(String mobileId) {
        // Valid only if the string round-trips exactly; lowercase hex or a wrong length never
        // matches, and a wrong length is refused before parsing.
        return mobileId.length() == GENERATE_LENGTH_BYTE * 2
                && bytesToMobileId(hexStringToByteArray(mobileId)).equals(mobileId);
    }
}
