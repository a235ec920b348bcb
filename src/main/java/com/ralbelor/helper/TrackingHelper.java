/*
 * Logs Firebase Analytics events through the application context. trackEvent sends a named event,
 * and trackScreen sends the standard screen-view event carrying the screen name and the class's
 * simple name. Each extra pair becomes a string parameter in the bundle; a later pair with the
 * same key overwrites an earlier one, so pairs passed to trackScreen can replace the screen name
 * or class.
 */
package com.ralbelor.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.ralbelor.ClickApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

public class TrackingHelper {

    public static void trackEvent(String eventName, Pair<String, String> ...params) {
        Context context = ClickApplication.getInstance();

        Bundle bundle = new Bundle();

        // Calling with no pairs gives an empty array; this check covers a caller passing an
        // explicit null.
        if (params != null) {
            for (Pair<String, String> p : params) {
                bundle.putString(p.first, p.second);
            }
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void trackScreen(String screenName, Class screenClass, Pair<String, String> ...params) {
        Context context = ClickApplication.getInstance();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // screenClass must be non-null, since its simple name is read unconditionally.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass.getSimpleName());

        if (params != null) {
            for (Pair<String, String> p : params) {
                bundle.putString(p.first, p.second);
            }
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
