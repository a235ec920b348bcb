/*
 * Fetches notifications from the server's api/notifications endpoint on a background thread,
 * stores them locally and reports the result to a listener on the main thread. doInBackground
 * checks connectivity, sends the request with the parameters from getParams, and passes the JSON
 * to parseData. Any failure is kept in the exception field instead of being thrown. Subclasses
 * change the query by overriding getParams and the storage step by overriding parseData.
 */
package com.ralbelor.asynctask;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralbelor.db.model.Notification;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.net.NoInternetConnectionException;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadNotificationTask extends AsyncTask<Void, Void, List<Notification>> {

	protected Context context;

	/**
	 * Held weakly, so a listener that has been garbage collected is skipped in onPostExecute. It
	 * stays null until setOnLoadNotificationListener is called.
	 */
	protected WeakReference<OnLoadNotificationListener> onLoadNotificationListener;

	/**
	 * Set in doInBackground and read in onPostExecute. When it is non-null, the listener gets only
	 * the error and a null list.
	 */
	protected Exception exception;

	public LoadNotificationTask(Context context) {
		this.context = context.getApplicationContext();
	}

	protected ArrayList<NameValuePair> getParams() {
		return new ArrayList<>();
	}

	protected List<Notification> parseData(JSONObject json) throws JSONException {
		List<Notification> notifications = new ArrayList<>();
		JSONObject data;
		// A reply is stored only if it has success true and a data object. Otherwise the method
		// returns an empty list and leaves local notifications untouched.
		if (json != null && (data = json.optJSONObject("data")) != null && json.optBoolean("success")) {
			// Stored notifications are cleared before the inserts, so the local table holds
			// exactly the list from this reply.
			Notification.deleteAll();
			Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
				.registerTypeAdapter(Date.class, new DateTypeDeserializer()).create();
			JSONArray array = data.getJSONArray("notifications");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Notification n = gson.fromJson(object.toString(), Notification.class);
				Notification.insert(n);
				notifications.add(n);
			}
		}
		return notifications;
	}

	@Override
	protected List<Notification> doInBackground(Void... params) {
		if (!NetworkUtil.hasNetConnectivity(context)) {
			exception = new NoInternetConnectionException();
			// A null result with exception set is reported to the listener as this error.
			return null;
		}
		try {
			Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(context), "api/notifications");
			JSONRequest request = new JSONRequest(uri, getParams());
			JSONRequest.Response response = request.go(context);

			return parseData(response.json);
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(List<Notification> notifications) {
		if (onLoadNotificationListener != null) {
			if (onLoadNotificationListener.get() != null) {
				if (exception != null) {
					onLoadNotificationListener.get().onCompleted(null, exception);
				} else {
					onLoadNotificationListener.get().onCompleted(notifications, null);
				}
			}
		}
	}

	public void setOnLoadNotificationListener(OnLoadNotificationListener onLoadNotificationListener) {
		this.onLoadNotificationListener = new WeakReference<>(onLoadNotificationListener);
	}

	public interface OnLoadNotificationListener {
		void onCompleted(List<Notification> loadedNotifications, Exception exc);
	}

}
