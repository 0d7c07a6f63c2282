/* Stand-in for the account service's Base64 helper (sign-in), written for this SDK:
   basic Base64 (no line breaks) through java.util.Base64. */
package com.yy.udbsdk;

import java.util.Base64;

public final class Base64Util {

    private Base64Util() {
    }

    /** Returns the basic Base64 text of data, or null for null. */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(data);
    }

    /** Returns the bytes of basic Base64 text, or null for null or text that is not Base64. */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
