package com.ralbelor.util;

/**
 * Number parsing that does not throw: surrounding spaces are ignored and a text that is not a
 * number gives null or the default.
 */
public class NumberUtil {

    public static Integer parseInt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int parseInt(String text, int defValue) {
        Integer value = parseInt(text);
        return value != null ? value : defValue;
    }

    public static long parseLong(String text, long defValue) {
        if (text == null) {
            return defValue;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
