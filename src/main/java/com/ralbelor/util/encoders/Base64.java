package com.ralbelor.util.encoders;

/**
 * Base64 (RFC 4648) decoding of keys and cipher text; line breaks and other whitespace are
 * skipped.
 */
public class Base64 {

    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
