package com.ralbelor.custom.fontawesome;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Typefaces loaded from assets, each loaded once and kept for the life of the process.
 */
public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    /**
     * Returns the typeface of the asset font, or null when the asset cannot be loaded.
     */
    public static Typeface get(Context context, String name) {
        Typeface tf = fontCache.get(name);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), name);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(name, tf);
        }
        return tf;
    }
}
