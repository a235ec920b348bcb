/*
 * Refreshes the questionnaires on a background worker. It posts the device key, the user's
 * credentials, the format version, a compression flag and the language to the configured auth
 * endpoint. When the JSON reply carries code 200, it hands the whole response to
 * QuestionnaireSyncHelper.save. Any exception is reported to Crashlytics and printed, so the
 * service ends quietly when a step fails.
 */
package com.ralbelor.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ResourceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateQuestionnaireService extends IntentService {

    public UpdateQuestionnaireService() {
        super("UpdateQuestionnaireService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            String customerId = ActivityUtil.getCustomerId(this);
            // The device key is derived from the customer id, so the customer id has to be read
            // first.
            String key = ActivityUtil.getDeviceId(this, customerId);

            Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(this), getString(R.string.config_authPath));

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("key", key));
            params.add(new BasicNameValuePair("username", UserInfo.getUsername()));
            params.add(new BasicNameValuePair("password", UserInfo.getPassword()));
            params.add(new BasicNameValuePair("org_identifier", ""));
            params.add(new BasicNameValuePair("format_version", "3"));
            params.add(new BasicNameValuePair("compressed", "true"));
            params.add(new BasicNameValuePair("language", UserInfo.getLanguage()));

            JSONRequest.Response response = new JSONRequest(uri, params).go(this);

            // A reply without JSON, or without a "code" field (read as 0), saves nothing.
            if (response.json != null) {
                int responseCode = response.json.optInt("code", 0);
                if (responseCode == 200) {
                    QuestionnaireSyncHelper.save(response);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void showNoti() {
        try {
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Questionnaires have been updated"))
                    .setContentText("Questionnaires have been updated")
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setColor(ResourceUtil.getPrimaryColor())
                    .setSmallIcon(R.drawable.ic_noti)
                    .build();

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(Math.abs((int) System.currentTimeMillis()), notification);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
