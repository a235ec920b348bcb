/*
 * Shows a long toast with the text of a string resource id.
 */
package com.ralbelor.util;

import android.content.Context;
import android.widget.Toast;

public class AlertMessage {

	public static void showToast(Context context, int messageId){
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}
}
