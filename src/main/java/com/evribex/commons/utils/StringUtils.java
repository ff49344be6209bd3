/*
 * Byte-array helpers that render bytes as uppercase hex and compare arrays by that text, plus a
 * check for a 10-character alphanumeric serial string.
 */
package com.evribex.commons.utils;

import java.util.regex.Pattern;

public class StringUtils {

    static public String bytesToHexString(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        // A null array yields an empty string rather than throwing.
        if (bytes == null) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the shifts index 0
            // to 15; -1 becomes "FF".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    static public boolean isEquals(byte[] a, byte[]b) {
        // Two null arrays are also reported as unequal.
        if (a == null || b  == null) {
            return false;
        }

        return bytesToHexString(a).equals(bytesToHexString(b));
    }

    static public boolean isSerialNumber10(String str) {
        // Exactly 10 letters or digits: two 4-character groups and then 2 more, for example
        // "AB12cd34EF".
        String regEx1 = "^([0-9a-zA-Z]{4}){2}[0-9a-zA-Z]{2}$";
        return Pattern.matches(regEx1, str);
    }
}
