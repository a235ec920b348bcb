package com.ralbelor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {

    /**
     * A list of actions; the listener gets the index of the one chosen.
     */
    public static AlertDialog showActionDialog(Context context, String title, CharSequence[] items,
                                               DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }
}
