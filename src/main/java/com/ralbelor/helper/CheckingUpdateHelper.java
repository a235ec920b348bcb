/*
 * Asks a server for the app's latest version in the background and, if it is newer than the
 * installed version, offers a dialog that opens the app's store page. checkVersion starts a
 * CheckUpdateTask, whose onSuccess passes the reported version to compareVersion. compareVersion
 * shows the dialog only when the server's version is higher. onDestroy cancels a running task. The
 * helper keeps the Activity for building the request, the dialog and the store intent.
 */
package com.ralbelor.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralbelor.R;
import com.ralbelor.net.ApiTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.net.NoInternetConnectionException;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.NumberUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckingUpdateHelper {

    private Activity activity;
    /**
     * Holds the latest task only so onDestroy can cancel it; each checkVersion call replaces it.
     */
    private CheckUpdateTask checkUpdateTask;

    public CheckingUpdateHelper(Activity activity) {
        this.activity = activity;
    }

    public void checkVersion() {
        checkUpdateTask = new CheckUpdateTask(activity);
        checkUpdateTask.executeInParallel();
    }

    public void onDestroy() {
        if (checkUpdateTask != null) {
            checkUpdateTask.cancel(true);
        }
    }

    private class CheckUpdateTask extends ApiTask {

        public CheckUpdateTask(Activity ctx) {
            super(ctx);
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            // Tells the server the application name and that the client is Android.
            nameValuePairs.add(new BasicNameValuePair("app_name", ActivityUtil.getApplicationName(CheckingUpdateHelper.this.activity)));
            nameValuePairs.add(new BasicNameValuePair("agent", "android"));
            return nameValuePairs;
        }

        @Override
        protected String getApiLink() {
            return "api/latest_version";
        }

        @Override
        protected JSONRequest.Response doInBackground(String... args) {
            // Without connectivity the task stores a NoInternetConnectionException in exception
            // and returns null without making a request.
            if (!NetworkUtil.hasNetConnectivity(ctx)) {
                exception = new NoInternetConnectionException();
                return null;
            }

            JSONRequest.Response response = null;
            try {
                // The address joins a fixed host with the path from getApiLink, and the request
                // uses ApiTask's getTimeOut.
                Uri uri = Uri.withAppendedPath(Uri.parse("https://health.example"), getApiLink());
                JSONRequest request = new JSONRequest(uri, getParams());
                response = request.go(ctx, getTimeOut());
            } catch (Exception e) {
                // Any request failure is stored in exception, and null is returned.
                exception = e;
            }

            return response;
        }

        @Override
        protected void onSuccess(JSONObject result) {
            // Nothing is shown unless the response has success set to true; a missing or false
            // flag ends the check silently.
            if (result == null || !result.optBoolean("success")) {
                return;
            }
            JSONObject data = result.optJSONObject("data");
            if (data != null) {
                String version = data.optString( "latest_version");
                if (version != null) {
                    compareVersion(version);
                }
            }

        }
    }

    private void compareVersion(String latestVersionName) {
        try {
            String currentVersionName = ActivityUtil.getVersion(activity);
            // The dot-separated parts are compared as numbers, in order, e.g. "1.10.0" is newer than "1.9.2".
            String[] latest = latestVersionName.split("\\.");
            String[] currentVersion = currentVersionName.split("\\.");
            Log.i("AAA", "latest: "+latestVersionName);
            Log.i("AAA", "current: "+currentVersionName);
            // Loops up to the longer part count and treats missing parts as 0, so "1.2" and
            // "1.2.0" compare equal and no dialog appears. The first differing part decides:
            // latest "2.0" against current "1.9.5" stops at the first part with 2 > 1 and shows
            // the dialog, while a higher current part returns without it. Non-numeric parts count
            // as 0 through the fallback passed to NumberUtil.parseInt.
            for (int i = 0; i < Math.max(latest.length, currentVersion.length); i++) {
                int l = i < latest.length ? NumberUtil.parseInt(latest[i], 0) : 0;
                int c = i < currentVersion.length ? NumberUtil.parseInt(currentVersion[i], 0) : 0;
                if (l != c) {
                    if (l > c) showUpdateDialog();
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure, such as reading the installed version, is printed and the check ends
            // without a dialog.
            e.printStackTrace();
        }
    }

    private void showUpdateDialog() {
        // Any exception from building or showing the dialog is caught and dropped, so a failed
        // dialog does not stop the app.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update)
                    .setMessage(activity.getString(R.string.update_app_message, activity.getString(R.string.app_name)))
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button leads anywhere; the later button has no
                            // listener and just closes the dialog.
                            goToPlayStore();
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }catch (Exception e){
        }

    }

    private void goToPlayStore() {
        String appPackageName = activity.getPackageName();
        try {
            // First tries the store app through its market scheme; if no activity handles that,
            // the same package page opens on the web instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }
}
