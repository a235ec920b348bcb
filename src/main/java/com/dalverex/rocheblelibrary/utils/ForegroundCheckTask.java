package com.dalverex.rocheblelibrary.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Tells whether the app's process is in the foreground, e.g. still showing another of its
 * screens when an activity stops. Execute it with a context; the result is the Boolean answer.
 */
public class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

	@Override
	protected Boolean doInBackground(Context... params) {
		final Context context = params[0].getApplicationContext();
		return isAppOnForeground(context);
	}

	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null)
			return false;
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& packageName.equals(appProcess.processName)) {
				return true;
			}
		}
		return false;
	}
}
