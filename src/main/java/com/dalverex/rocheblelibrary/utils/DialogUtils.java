package com.dalverex.rocheblelibrary.utils;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

	/**
	 * Shows the message with an OK button that closes the dialog. Nothing is shown once the
	 * activity is finishing.
	 */
	public static void showDialogWithMessage(Activity activity, String message) {
		if (activity == null || activity.isFinishing())
			return;
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
