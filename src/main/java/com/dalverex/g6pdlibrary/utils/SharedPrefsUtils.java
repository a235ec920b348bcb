package com.dalverex.g6pdlibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The Class SharedPrefsUtils contains all methods which storing data and
 * retrieve data from preferences
 */
public class SharedPrefsUtils {

    /**
     * Private Constructor
     */
    private SharedPrefsUtils() {
    }

    /**
     * This method gets data from preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key
     * @return the string
     */
    public static String getStringPreference(final Context context,
                                             final String constant) {
        // Every method here uses the app's default preferences file, so keys share one namespace
        // with any other code using it.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Returns null when the key is absent; SharedPreferences throws ClassCastException if
            // the key holds a non-string.
            return prefs.getString(constant, null);
        } else {
            return null;
        }
    }

    /**
     * This method sets data into preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key for stored data
     * @param data     The data which want to save into preference
     * @return true, if successful
     */
    public static boolean setStringPreference(final Context context,
                                              final String constant, final String data) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Only the string setter rejects a null or empty key; the other setters accept any key.
        if (prefs != null && !TextUtils.isEmpty(constant)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Passing null data removes the key, so a later read returns null.
            editor.putString(constant, data);
            // commit writes synchronously and reports whether the write reached storage; it blocks
            // the calling thread until then.
            return editor.commit();
        } else {
            return false;
        }
    }

    /**
     * This method gets data from preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key
     * @return the float
     */
    public static float getFloatPreference(final Context context,
                                           final String constant, final float defaultValue) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            // The default is returned only when the key is absent; a key stored as another type,
            // e.g. by setIntegerPreference, throws ClassCastException here.
            return prefs.getFloat(constant, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * This method sets data into preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key for stored data
     * @param data     The data which want to save into preference
     * @return true, if successful
     */
    public static boolean setFloatPreference(final Context context,
                                             final String constant, final float data) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putFloat(constant, data);
            // Same synchronous commit as the string setter.
            return editor.commit();
        } else {
            return false;
        }
    }

    /**
     * This method gets data from preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key
     * @return the long
     */
    public static long getLongPreference(final Context context,
                                         final String constant, final long defaultValue) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Same type rule as the float getter: the key must have been stored with
            // setLongPreference.
            return prefs.getLong(constant, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * This method sets data into preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key for stored data
     * @param data     The data which want to save into preference
     * @return true, if successful
     */
    public static boolean setLongPreference(final Context context,
                                            final String constant, final long data) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(constant, data);
            return editor.commit();
        } else {
            return false;
        }
    }

    /**
     * This method gets data from preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key
     * @return the integer
     */
    public static int getIntegerPreference(final Context context,
                                           final String constant, final int defaultValue) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Same type rule: a key stored as a long or float cannot be read as an int.
            return prefs.getInt(constant, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * This method sets data into preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key for stored data
     * @param data     The data which want to save into preference
     * @return true, if successful
     */
    public static boolean setIntegerPreference(final Context context,
                                               final String constant, final int data) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(constant, data);
            return editor.commit();
        } else {
            return false;
        }
    }

    /**
     * This method gets data from preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key
     * @return True/False
     */
    public static boolean getBooleanPreference(final Context context,
                                               final String constant, final boolean defaultValue) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            // Same type rule: only keys stored with setBooleanPreference can be read here.
            return prefs.getBoolean(constant, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * This method sets data into preference manager
     *
     * @param context  The Activity Context
     * @param constant The Key for stored data
     * @param data     The data which want to save into preference
     * @return True/False
     */
    public static boolean setBooleanPreference(final Context context,
                                               final String constant, final boolean data) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(constant, data);
            return editor.commit();
        } else {
            return false;
        }
    }
}
