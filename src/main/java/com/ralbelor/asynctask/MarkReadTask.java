/*
 * Posts a notification id to api/mark_read_notification through BackgroundApiTask's request flow.
 * On success it only writes a log line.
 */
package com.ralbelor.asynctask;

import android.content.Context;
import android.util.Log;

import com.ralbelor.net.model.BackgroundApiTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MarkReadTask extends BackgroundApiTask {

    private String notificationId;

    public MarkReadTask(Context context, String notificationId) {
        super(context);
        this.notificationId = notificationId;
    }

    @Override
    protected ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> params = super.getParams();
        // With a null id the request is still sent, just without the id parameter.
        if (notificationId != null) {
            params.add(new BasicNameValuePair("id", notificationId));
        }
        return params;
    }

    @Override
    protected void onSuccess(JSONObject json) {
        Log.i("Notification","mark read successfully");
    }

    @Override
    protected String getApiLink() {
        return "api/mark_read_notification";
    }

}
