// Stand-in for Tray's AppPreferences (net.grandcentrix.tray:tray 0.12), which no registry here
// serves. Written from the app's calls: new AppPreferences(context), put(String, String|long|int),
// getString/getLong/getInt(key, default), remove(key) and clear().
// The real Tray keeps its values in a ContentProvider so every process of the app sees the same
// store; this one is a plain SharedPreferences file, which is only reliable within one process.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key-value store. Values are kept as text, as in Tray, so a number can be read
 * back with getInt or getLong whichever put stored it; a missing or unreadable value gives the
 * default. Writes are committed before put and clear return.
 */
public class AppPreferences {
    private static final String FILE_NAME = "net.grandcentrix.tray.AppPreferences";

    private final SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return mPreferences.edit().putString(key, value).commit();
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        try {
            String value = mPreferences.getString(key, null);
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = mPreferences.getString(key, null);
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean remove(String key) {
        return mPreferences.edit().remove(key).commit();
    }

    public boolean clear() {
        return mPreferences.edit().clear().commit();
    }
}
