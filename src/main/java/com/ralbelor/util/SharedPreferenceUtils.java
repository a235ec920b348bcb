/*
 * Wraps one private SharedPreferences file named at construction, with typed put and get overloads
 * picked by the value's type. Each put commits its own one-key edit.
 */
package com.ralbelor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one SharedPreferences file; writes are applied at once.
 */
public class SharedPreferenceUtils {

    private final SharedPreferences preferences;

    public SharedPreferenceUtils(Context context, String prefsName) {
        preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void put(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // a put already sees the value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean get(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int get(String key, int defValue) {
        // Reading a key stored with another type, such as a String through this int overload,
        // throws ClassCastException.
        return preferences.getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }
}
