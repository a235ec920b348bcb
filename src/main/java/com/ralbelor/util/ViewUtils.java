/*
 * Java entry points for view helpers: background colouring goes through a Kotlin extension, and dp
 * are converted to pixels using the display density.
 */
package com.ralbelor.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.ralbelor.extension.ViewExtensionKt;

public class ViewUtils {

    /**
     * Colours the view's shape background (GradientDrawable, ShapeDrawable or ColorDrawable).
     */
    public static void setBackgroundShape(View view, int color) {
        ViewExtensionKt.setShapeBackgroundColor(view, color);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // For example, 16 dp on a screen of density 2.0 gives 32f pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
