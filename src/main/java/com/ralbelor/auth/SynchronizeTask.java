/*
 * Runs a full sync behind a progress dialog. It resolves the customer's server address, posts the
 * device key and credentials to the auth path, and hands a successful reply to
 * QuestionnaireSyncHelper.save. The resolved address lives in mCustomerUrlBase and is saved with
 * the customer id in onPostExecute. That method also shows any error, starts the download service
 * when storage permission is granted, and calls the completion callback. The constructor chosen
 * decides whether sign-in is by username and password or by Google id.
 */
package com.ralbelor.auth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.ralbelor.ClickApplication;
import com.ralbelor.Constants;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.service.DownloadService;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.dalverex.DetachableProgressTask;
import com.dalverex.TaskComplete;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeTask extends DetachableProgressTask<Void,JSONRequest.Response> {

    private static final String TAG = SynchronizeTask.class.getSimpleName();
    /**
     * Starts as the stored customer URL, or null if there is none. setCustomerUrl replaces it
     * before the request is built.
     */
    protected Uri mCustomerUrlBase;
    protected String mCustomer;
    protected String mKey;
    protected String mUsername;
    protected String mPassword;
    protected String orgId;
    protected String googleId;

    protected TaskComplete.OnTaskCompleted mTaskCompleted;
    private Activity mActivity;

    public SynchronizeTask(Activity activity, String username, String password) {
        super(activity, R.string.sync_popup_title, R.string.sync_initiated);
        mActivity = activity;
        mCustomer = ActivityUtil.getCustomerId(mActivity);
        String url = ActivityUtil.getCustomerUrl(mActivity);
        mCustomerUrlBase = url != null ? Uri.parse(url) : null;
        // The device key depends on the customer id, so it is computed after mCustomer is read.
        mKey = ActivityUtil.getDeviceId(mActivity,mCustomer);
        mUsername = username;
        mPassword = password;
        orgId = mActivity.getString(R.string.org_id);
    }

    public SynchronizeTask(Activity activity, String username, String password, TaskComplete.OnTaskCompleted taskCompleted) {
        this(activity,username,password);
        mTaskCompleted = taskCompleted;
    }

    /**
     * Google sign-in: username and password stay null, so those parameters are left out and
     * google_id is sent instead.
     */
    public SynchronizeTask(Activity activity, String googleId) {
        this(activity,null,null);
        this.googleId = googleId;
    }

    protected JSONRequest.Response setCustomerUrl() {
        if (mCustomer.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
                "(:(\\d){2,5})" +
                "$")) {
            try {
                // Builds a reply shaped like the lookup service's answer and reads its url field,
                // so both branches set the base URL from a url string.
                JSONRequest.Response response = new JSONRequest.Response(
                    new JSONObject("{\"success\":true, \"url\":\"http://" + mCustomer + "/\"}"));
                mCustomerUrlBase = Uri.parse(response.json.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
                return new JSONRequest.Response(__(R.string.sync_invalid_json));
            }
        } else {
            Uri uriCustomerId = Uri.withAppendedPath(Constants.CUSTOMER_ID_URL, mCustomer);
            JSONRequest jsoncall = new JSONRequest(uriCustomerId, null);
            JSONRequest.Response response = jsoncall.go(ctx);
            if (response.exc == null && response.json != null) {
                try {
                    mCustomerUrlBase = Uri.parse(response.json.getString("url"));
                } catch (JSONException e) {
                    // We do not expect this exception to happen. It indicates that the server has a problem
                    FirebaseCrashlytics.getInstance().recordException(e);
                    return new JSONRequest.Response(__(R.string.sync_invalid_json));
                }
            } else {
                // A network failure or unparsable lookup reply is passed back unchanged and ends
                // the sync.
                return response;
            }
        }
        return null;
    }

    protected String getApiLink(){
        return __(R.string.config_authPath);
    }

    @Override
    protected JSONRequest.Response doInBackground(Void... params) {
        publishProgress(R.string.sync_connecting);
        JSONRequest.Response response = setCustomerUrl();
        if (response != null) {
            return response;
        }
        Uri uriAllInfo = Uri.withAppendedPath(mCustomerUrlBase,getApiLink());

        ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
        values.add(new BasicNameValuePair("key", mKey));
        // Each optional credential is added only when non-empty, so a username sign-in sends no
        // google_id and a Google sign-in sends no username or password.
        if (!TextUtils.isEmpty(mUsername)) {
            values.add(new BasicNameValuePair("username", mUsername));
        }
        if (!TextUtils.isEmpty(mPassword)) {
            values.add(new BasicNameValuePair("password", mPassword));
        }
        if (!TextUtils.isEmpty(orgId)) {
            values.add(new BasicNameValuePair("org_identifier", orgId));
        }
        if (!TextUtils.isEmpty(googleId)) {
            values.add(new BasicNameValuePair("google_id", googleId));
        }

        values.add(new BasicNameValuePair("format_version", "3"));
        values.add(new BasicNameValuePair("compressed", "true"));
        values.add(new BasicNameValuePair("language", UserInfo.getLanguage()));

        JSONRequest request = new JSONRequest(uriAllInfo, values);
        // Cancellation is checked before the network call and again before saving, so a cancelled
        // task skips both.
        if (isCancelled()) {
            return null;
        }
        Log.d(TAG, "Requesting synchronization JSON...");
        response = request.go(ctx);
        if (response.exc != null || response.json == null) {
            // An unexpected issue occurred downloading the JSON
            Log.d(TAG, "An unexpected error occurred receiving JSON response.");
            return response;
        }
        // A reply whose code is not 200 is a failure reported by the server. Its error text, or a
        // default message if there is none, goes into response.error for onPostExecute to show. A
        // reply without a code field is treated as success.
        if (response.json.has("code") &&
            response.json.optInt("code",0) != 200) {
            Log.d(TAG, "An expected error occurred receiving JSON response.");
            response.error = response.json.optString("error",__(R.string.sync_unknown_failure));
            return response;
        }
        publishProgress(R.string.sync_updating);
        if (isCancelled()) {
            return null;
        }
        // The Response returned by save is the task's result and can carry its own error.
        return QuestionnaireSyncHelper.save(response);
    }

    @Override
    protected void onPostExecute(JSONRequest.Response response) {
        super.onPostExecute(response);
        if (response.error != null) {
            // Display the error message
            if (isAttached()) {
                // The popup is shown only while an owner is attached to the task.
                ContextUtil.popupMessage(owner, R.string.sync_error, response.error);
            }
        }
        // This runs even after an error, so the customer id is stored with whatever base URL
        // mCustomerUrlBase holds at this point.
        ActivityUtil.setCustomerId(ClickApplication.getInstance(),mCustomer,mCustomerUrlBase);

        // Resources are downloaded only when write access to external storage has been granted.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            downloadResources();
        }

        // The callback is skipped for a cancelled task or when none was set.
        if (!isCancelled() && mTaskCompleted != null){
            mTaskCompleted.onTaskCompleted();
        }
    }

    public void setTaskCompleted(TaskComplete.OnTaskCompleted taskCompleted) {
        mTaskCompleted = taskCompleted;
    }

    protected void downloadResources() {
        try {
            Intent intent = new Intent(mActivity, DownloadService.class);
            // Stopping before starting restarts a download service that is already running, rather
            // than only sending it another start command.
            mActivity.stopService(intent);
            mActivity.startService(intent);
        } catch (Exception exc) {
            Log.e(TAG, "Unable to start the download service", exc);
            FirebaseCrashlytics.getInstance().recordException(exc);
        }
    }
}
