/*
 * Runs an API request off the main thread and hands the parsed result back on it. doInBackground
 * checks connectivity, joins the base URI with the subclass's getApiLink and posts the getParams
 * pairs through JSONRequest. Any failure is kept in the exception field, which onPostExecute reads
 * to choose between onSuccess and onError. Subclasses supply the link and success handling, and
 * may override the parameters and error handling.
 */
package com.ralbelor.net.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.ralbelor.net.JSONRequest;
import com.ralbelor.net.NoInternetConnectionException;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Runs one API call off the main thread. A null result is reported through onError with the
 * exception recorded; a response without JSON with its exception, or one carrying its error text.
 */
public abstract class BackgroundApiTask extends AsyncTask<Object, Void, JSONRequest.Response> {
    private Context ctx;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes writes in
     * doInBackground visible to onPostExecute.
     */
    private Exception exception;

    public BackgroundApiTask(Context ctx) {
        // Keeps the application context rather than the caller's, so a task that outlives an
        // activity holds no reference to it.
        this.ctx = ctx.getApplicationContext();
    }

    @Override
    protected JSONRequest.Response doInBackground(Object... params) {
        // Without connectivity no request is made; the null result leads onPostExecute to pass
        // this exception to onError.
        if (!NetworkUtil.hasNetConnectivity(ctx)) {
            exception = new NoInternetConnectionException();
            return null;
        }

        JSONRequest.Response r = null;
        try {
            Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(ctx), getApiLink());
            r = new JSONRequest(uri, getParams()).go(ctx);
        } catch (Exception e) {
            exception = e;
        }

        return r;
    }

    protected abstract void onSuccess(JSONObject jsonObject);

    protected abstract String getApiLink();

    /**
     * Default body sends the stored username as "email" plus the stored password, each falling
     * back to an empty string when unset.
     */
    protected ArrayList<NameValuePair> getParams() {
        String username = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.username", "prefs_username", "");
        String password = ContextUtil.getPrefsString(ctx, "ralbelor.Preferences.password", "prefs_password", "");

        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", username));
        params.add(new BasicNameValuePair("password", password));
        return params;
    }

    @Override
    protected void onPostExecute(JSONRequest.Response r) {
        if (r != null && r.json != null) {
            onSuccess(r.json);
        } else {
            // A null response reports the stored exception, which can be null if go returned null
            // without throwing. Otherwise the response's own exception is preferred, and its error
            // text is wrapped only when it has none.
            onError(r == null ? exception : r.exc != null ? r.exc : new Exception(r.error));
        }
    }

    /**
     * The default only prints the stack trace and ignores a null exception.
     */
    protected void onError(Exception e) {
        if (e != null) {
            e.printStackTrace();
        }
    }

}
