/*
 * Base for background API calls that check connectivity, send request parameters to a path under
 * the configured base URI, and hand the outcome to onSuccess or onError on completion. Subclasses
 * supply the path through getApiLink and handle parsed JSON in onSuccess; they may also override
 * getParams, getTimeOut and onError. The optional progress dialog is shown in onPreExecute and
 * dismissed in onPostExecute before the callback runs. Failures raised in the background are kept
 * in the exception field, which onPostExecute reads when no response came back.
 */
package com.ralbelor.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;
import com.dalverex.DetachableProgressTask;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public abstract class ApiTask extends DetachableProgressTask<String, JSONRequest.Response> {

    private ProgressDialog pgbLoading;
    protected Exception exception;

    public ApiTask(Activity ctx) {
        super(ctx, R.string.sync_popup_title, R.string.sync_initiated);
        detach();
    }

    public ApiTask(Activity ctx, String loadingMessage) {
        this(ctx);
        // A null message leaves pgbLoading null, so onPreExecute and dismissLoading skip the
        // dialog entirely.
        if (loadingMessage != null) {
            pgbLoading = new ProgressDialog(ctx);
            pgbLoading.setMessage(loadingMessage);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (pgbLoading != null) {
            pgbLoading.show();
        }
    }

    @Override
    protected JSONRequest.Response doInBackground(String... params) {
        JSONRequest.Response response = null;
        // No request is attempted offline; returning null makes onPostExecute pass this stored
        // exception to onError.
        if (!NetworkUtil.hasNetConnectivity(ctx)) {
            exception = new NoInternetConnectionException();
            return null;
        }
        Uri baseUri;
        try {
            // Any exception from building the URI or running the request is stored instead, and
            // response stays null.
            baseUri = Uri.withAppendedPath(ActivityUtil.getBaseUri(ctx), getApiLink());
            response = new JSONRequest(baseUri, getParams()).go(ctx, getTimeOut());
        } catch (Exception e) {
            exception = e;
        }
        return response;
    }

    protected abstract String getApiLink();

    /**
     * Default parameters send the stored username under the key "email" and the stored password,
     * both read through ContextUtil; because the list is non-null, JSONRequest sends a POST.
     */
    protected ArrayList<NameValuePair> getParams() {
        final String username = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.username",
                "prefs_username", "");
        final String password = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.password",
                "prefs_password", "");
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", username));
        params.add(new BasicNameValuePair("password", password));
        return params;
    }

    @Override
    protected void onPostExecute(JSONRequest.Response response) {
        super.onPostExecute(response);
        // The dialog is already gone when onSuccess or onError runs.
        dismissLoading();
        // A response with error text but no json is treated as a failure: onError receives its
        // exception, or one carrying its error text.
        if (response != null && response.json != null) onSuccess(response.json);
        else onError(response == null ? exception : response.exc != null ? response.exc : new Exception(response.error));
    }

    /**
     * Passed to JSONRequest.go as its timeOut argument; subclasses override this to change it.
     */
    protected int getTimeOut() {
        return 60;
    }

    protected abstract void onSuccess(JSONObject response);

    /**
     * Default handling only prints the stack trace, and it tolerates a null exception.
     */
    protected void onError(Exception exception) {
        if (exception != null) exception.printStackTrace();
    }

    /**
     * Clearing the reference after dismissing means later calls do nothing; a failing dismiss is
     * only printed, and the reference is still cleared.
     */
    protected void dismissLoading() {
        if (pgbLoading != null && pgbLoading.isShowing()) {
            try {
                pgbLoading.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            pgbLoading = null;
        }
    }

}
