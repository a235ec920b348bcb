/*
 * Resolves a customer id to its server's base URL off the UI thread. The URL is stored in
 * customerUrlBase as a side effect, and the Response is returned for the task's post-execution
 * handling. customerUrlBase is assigned only on the success paths, so a caller should read it only
 * when the returned response carries no error or exception.
 */
package com.ralbelor.auth;

import android.app.Activity;
import android.net.Uri;

import com.dalverex.DetachableProgressTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ralbelor.Constants;
import com.ralbelor.R;
import com.ralbelor.net.JSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a customer id and finds its base URL, as SynchronizeTask.setCustomerUrl does: an
 * IPv4:port id is its own URL (http://id/), any other id is asked of Constants.CUSTOMER_ID_URL,
 * whose reply gives "url". The result is never null: on failure its error is set.
 */
public class CustomerLookupTask extends DetachableProgressTask<Void, JSONRequest.Response> {

    protected String customer;
    /**
     * Stays unset unless a "url" was read; doInBackground assigns it.
     */
    protected Uri customerUrlBase;

    public CustomerLookupTask(Activity context, String customerId) {
        super(context, R.string.sync_popup_title, R.string.sync_connecting);
        customer = customerId;
    }

    @Override
    protected JSONRequest.Response doInBackground(Void... params) {
        // Each octet alternative accepts 0–255, and the port group is required with 2 to 5 digits.
        // A bare address without a port therefore goes to the lookup service instead.
        if (customer.matches("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
                "(:(\\d){2,5})" +
                "$")) {
            try {
                // The local reply has the same shape as the server's, so later code handles both
                // the same way.
                JSONRequest.Response response = new JSONRequest.Response(
                        new JSONObject("{\"success\":true, \"url\":\"http://" + customer + "/\"}"));
                customerUrlBase = Uri.parse(response.json.getString("url"));
                return response;
            } catch (JSONException e) {
                return new JSONRequest.Response(__(R.string.sync_invalid_json));
            }
        }

        // The id becomes the last path segment of the lookup URL.
        Uri uriCustomerId = Uri.withAppendedPath(Constants.CUSTOMER_ID_URL, customer);
        JSONRequest.Response response = new JSONRequest(uriCustomerId, null).go(ctx);
        // Success needs no exception, no error text and a JSON body. The body must then hold
        // "url"; if it does not, the sync_invalid_json response replaces it.
        if (response.exc == null && response.error == null && response.json != null) {
            try {
                customerUrlBase = Uri.parse(response.json.getString("url"));
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return new JSONRequest.Response(__(R.string.sync_invalid_json));
            }
        } else if (response.error == null) {
            return new JSONRequest.Response(__(R.string.sync_invalid_json));
        }
        return response;
    }
}
