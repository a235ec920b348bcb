package com.ralbelor.util;

import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;

/**
 * App colours. The primary colour is the organisation's "menu_color" when it sets one (kept
 * across restarts), else R.color.colorPrimary.
 */
public class ResourceUtil {

    private static final String PREFS_NAME = "resource_util";
    private static final String PRIMARY_COLOR = "primary_color";

    private static Integer primaryColor;

    /**
     * null or an empty string clears the organisation's colour. A colour that Color.parseColor
     * cannot read is ignored.
     */
    public static void setPrimaryColor(String color) {
        SharedPreferenceUtils prefs = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFS_NAME);
        if (TextUtils.isEmpty(color)) {
            prefs.put(PRIMARY_COLOR, "");
        } else {
            try {
                Color.parseColor(color);
                prefs.put(PRIMARY_COLOR, color);
            } catch (IllegalArgumentException e) {
                prefs.put(PRIMARY_COLOR, "");
            }
        }
        primaryColor = null;
    }

    public static int getPrimaryColor() {
        if (primaryColor == null) {
            String color = new SharedPreferenceUtils(ClickApplication.getInstance(), PREFS_NAME).get(PRIMARY_COLOR, "");
            int value = getColor(R.color.colorPrimary);
            if (!TextUtils.isEmpty(color)) {
                try {
                    value = Color.parseColor(color);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            primaryColor = value;
        }
        return primaryColor;
    }

    public static int getAccentColor() {
        return getColor(R.color.colorAccent);
    }

    public static int getEventDotColor() {
        return getPrimaryColor();
    }

    /**
     * Text colour of the days of the shown month.
     */
    public static int getIncomingDateColor() {
        return Color.parseColor("#212121");
    }

    /**
     * Text colour of the days outside the shown month.
     */
    public static int getInComingDateSelectedColor() {
        return Color.parseColor("#9E9E9E");
    }

    private static int getColor(int colorRes) {
        return ContextCompat.getColor(ClickApplication.getInstance(), colorRes);
    }
}
