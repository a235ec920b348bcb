/*
 * Narrows the notification loader to one page holding a single unread notification and uses the
 * server's total to update the app badge. Unlike the parent's parseData, this one inserts the
 * fetched notifications without deleting the stored ones first.
 */
package com.ralbelor.asynctask;

import android.content.Context;

import com.ralbelor.ClickApplication;
import com.ralbelor.db.model.Notification;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadUnreadNotificationTask extends LoadNotificationTask {

	public LoadUnreadNotificationTask(Context context) {
		super(context);
	}

	@Override
	protected ArrayList<NameValuePair> getParams() {
		ArrayList<NameValuePair> params = super.getParams();
		params.add(new BasicNameValuePair("is_read", "false"));
		// Page 1 with limit 1 asks for a single unread notification. The unread count comes from
		// the total field, not from the size of the list.
		params.add(new BasicNameValuePair("page", "1"));
		params.add(new BasicNameValuePair("limit", "1"));
		return params;
	}

    @Override
	protected List<Notification> parseData(JSONObject json) throws JSONException {
		List<Notification> notifications = new ArrayList<>();
        JSONObject data;
        if (json!= null && (data = json.optJSONObject("data")) != null && json.optBoolean("success")) {
			Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .registerTypeAdapter(Date.class, new DateTypeDeserializer()).create();
            JSONArray array = data.getJSONArray("notifications");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                Notification n = gson.fromJson(object.toString(), Notification.class);
                Notification.insert(n);
                notifications.add(n);
            }
			// A missing total falls back to -1 and leaves the badge unchanged. For example, total
			// 5 sets the badge count to 5, passing an empty string as the second argument.
			int total = data.optInt("total", -1);
			if (total != -1) {
				ClickApplication.getInstance().updateBadgeCount(total,"");
			}
        }
        return notifications;
    }

}
