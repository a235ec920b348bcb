/*
 * Offers a debug call that accepts any arguments and discards them.
 */
package com.dalverex.g6pdlibrary.utils;

public class LogUtils {

    private static final String TAG = "RalbeLor";

    // Logging is disabled
    public static void debug(Object... data) {
    }

}
