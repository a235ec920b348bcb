/*
 * Shows the given text as a short toast on the given activity.
 */
package com.dalverex.g6pdlibrary.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {

    public static void showTextShort(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
