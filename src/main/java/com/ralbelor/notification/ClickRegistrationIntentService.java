/*
 * Sends a push token, received as an intent extra, to the server's subscribeNotification endpoint.
 * The request also carries the device id, the app's notification id, the time zone, the language
 * and, when known, the username. IntentService runs onHandleIntent on a worker thread, so the
 * blocking request is allowed there. The response is only logged, and any exception is logged and
 * swallowed.
 */
package com.ralbelor.notification;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ActivityUtil;

import java.util.ArrayList;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClickRegistrationIntentService extends IntentService {

    private static final String TAG = "Notification";
    /**
     * Extra key under which callers must put the token when starting this service.
     */
    public static final String TOKEN = "token";

    public ClickRegistrationIntentService() {
        super("ClickRegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Null if the extra is missing; the request is still sent with it.
            String token = intent.getStringExtra(TOKEN);

            //Register notification token on server
            sendRegistrationToServer(token);

            Log.i(TAG, "GCM Registration Token: " + token);
        } catch (Exception e) {
            // Logged at debug level only; there is no retry.
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }


    private void sendRegistrationToServer(String token) {
        // The device id is derived from the customer id.
        String deviceId = ActivityUtil.getDeviceId(this, ActivityUtil.getCustomerId(this));

        Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(this), "api/subscribeNotification?");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("imei", deviceId));
        params.add(new BasicNameValuePair("notification_token", token));
        params.add(new BasicNameValuePair("agent", "android"));
        params.add(new BasicNameValuePair("application", getString(R.string.notification_app_id)));
        // Sends the zone ID, such as "Europe/Madrid", not a numeric offset, despite the parameter
        // name.
        params.add(new BasicNameValuePair("tzoffset", TimeZone.getDefault().getID()));
        params.add(new BasicNameValuePair("language", UserInfo.getLanguage()));

        final String mUsername = UserInfo.getUsername();
        // Sent only when a non-empty username is known, so a device with no user registers without
        // it.
        if (!TextUtils.isEmpty(mUsername)) {
            params.add(new BasicNameValuePair("username", mUsername));
        }

        Log.i(TAG, "url: " + uri.toString());
        Log.i(TAG, "deviceId: " + deviceId);
        Log.i(TAG, "token: " + token);
        // Blocking call, acceptable here because it runs on the service's worker thread.
        JSONRequest.Response response = new JSONRequest(uri, params).go(this);
        Log.i(TAG, "response: " + response);
    }
}
