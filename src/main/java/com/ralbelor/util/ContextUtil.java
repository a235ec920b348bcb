/*
 * Helpers that act on an Android Context: an app and device description string, single-value reads
 * and writes in named private SharedPreferences, simple OK dialogs, an HTML dialog in a WebView,
 * and string resource lookups by name. Each preferences call opens its store by name on its own,
 * so the calls need no setup or order.
 */
package com.ralbelor.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralbelor.R;

public class ContextUtil {

    public static String getFullIdentifier(Context context) {
        Resources resources = context.getResources();
        // The app name is looked up by resource name at runtime. The result reads "name
        // versionName (Android release, brand device/display/model)".
        int appNameResourceId = resources.getIdentifier("app_name", "string", context.getPackageName());
        CharSequence appName = resources.getText(appNameResourceId);
        String versionName = "version unavailable";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return appName
                + " " + versionName
                + " (Android " + Build.VERSION.RELEASE
                + ", " + Build.BRAND + " " + Build.DEVICE + "/" + Build.DISPLAY + "/" + Build.MODEL + ")";
    }

    public static String getPrefsString(Context context, String preferencesName, String defName, String defValue) {

        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing key yields defValue, which the three-argument form sets to "".
        String savedString = prefs.getString(defName, defValue);

        return savedString;
    }

    public static String getPrefsString(Context context, String preferencesName, String defName) {
        return getPrefsString(context, preferencesName, defName, "");
    }

    public static long getPrefsLong(Context context, String preferencesName, String defName) {

        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Missing keys read as 0, so a stored 0 and an absent key look the same.
        long savedLong = prefs.getLong(defName, 0);

        return savedLong;
    }

    public static int getPrefsInt(Context context, String preferencesName, String defName) {

        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        int savedLong = prefs.getInt(defName, 0);

        return savedLong;
    }

    public static String setPrefsString(Context context, String preferencesName, String defName, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putString(defName, defValue);
        // commit writes synchronously, so the value is saved when the method returns. Each setter
        // returns the value it stored.
        prefsPrivateEditor.commit();
        return defValue;
    }

    public static long setPrefsLong(Context context, String preferencesName, String defName, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putLong(defName, defValue);
        prefsPrivateEditor.commit();
        return defValue;
    }

    /**
     * Takes an int but returns it widened to long.
     */
    public static long setPrefsInt(Context context, String preferencesName, String defName, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putInt(defName, defValue);
        prefsPrivateEditor.commit();
        return defValue;
    }

    public static void deletePrefs(Context context, String preferencesName, String defName) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        // After removal, the getters return their default for this key.
        prefsPrivateEditor.remove(defName);
        prefsPrivateEditor.commit();
    }


    /**
     * The dialog is shown before it is returned and can be cancelled with back. A null listener
     * makes OK simply close it.
     */
    public static AlertDialog popupMessage(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setCancelable(true)
                .create();
        dialog.show();
        return dialog;
    }

    public static AlertDialog popupMessage(Context context, String title, String message) {
        return popupMessage(context, title, message, null);
    }

    public static AlertDialog popupMessage(Context context, int titleResID, String message, DialogInterface.OnClickListener onClickListener) {
        return popupMessage(context, context.getString(titleResID), message, onClickListener);
    }

    public static AlertDialog popupMessage(Context context, int titleResID, String message) {
        return popupMessage(context, titleResID, message, null);
    }

    /**
     * The dialog has no title bar, a transparent background and full screen width. It stays hidden
     * until the page finishes loading.
     */
    public static void showWebviewDialog(String html, Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null);
        Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        WebView webview = (WebView) view.findViewById(R.id.webview);
        // Loading is asynchronous, so the client set just below is in place before the page
        // finishes, and its onPageFinished can show the dialog.
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links never navigate inside the WebView, since true is returned in every case.
                // tel: opens the dialer, http and https open an external viewer, and every other
                // scheme is ignored.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    context.startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                }
                return true;
            }
        });

        View btnClose = view.findViewById(R.id.btn_close);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * getIdentifier returns 0 for an unknown name, which gives null here. A null name or any
     * lookup error also gives null.
     */
    public static String getStringByName(Context context, String name) {
        if (name == null) {
            return null;
        }
        try {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(name, "string", packageName);
            if (resourceId > 0) {
                return context.getString(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike getStringByName, an unknown name returns 0 while a null name or a lookup error
     * returns -1, so callers must treat both values as not found.
     */
    public static int getStringIdByName(Context context, String name) {
        if (name == null) {
            return -1;
        }
        try {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier(name, "string", packageName);
            return resourceId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

}
