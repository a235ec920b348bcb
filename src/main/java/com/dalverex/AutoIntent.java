/*
 * Starts an activity for a result. When no installed app can handle the intent, it offers to open
 * the market page of an app looked up in static tables by MIME type, action, package or data URI
 * pattern. run launches through the ProcedureManager if one is set, otherwise through the
 * activity. On failure it resolves an app id and shows a download prompt, or else a one-button
 * dialog with the exception's message.
 */
package com.dalverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ralbelor.procedure.ProcedureManager;

import java.util.HashMap;
import java.util.regex.Pattern;

public class AutoIntent {

    /**
     * These are public and non-final, so assigning new text changes the fallback messages for
     * every instance.
     */
    public static String NO_APPLICATION = "No known application can open this file.";
    public static String NO_MARKET = "The Android Market is not available.";

    /**
     * These map an intent's MIME type, action and package to the app id offered for download.
     * Patterns maps regexes that are tested against the whole data URI.
     */
    public static HashMap<String,String> MimeTypes = new HashMap<String,String>();
    public static HashMap<Pattern,String> Patterns = new HashMap<Pattern,String>();
    public static HashMap<String,String> Actions = new HashMap<String,String>();
    public static HashMap<String,String> Packages = new HashMap<String,String>();

    private final Activity activity;
    public ProcedureManager procedureManager;

    public String title;
    public String message;
    public String marketButton;
    public String cancelButton;

    static {
        // matches() must cover the whole URI, so the leading .* lets any URI ending in .pdf map to
        // this id.
        Patterns.put(Pattern.compile(".*\\.pdf$"), "com.adobe.reader");
        Actions.put("org.openintents.action.PICK_FILE", "org.openintents.filemanager");
        MimeTypes.put("application/zip", "com.rarlab.rar");
    }

    public AutoIntent( Activity activity, int title_id, int message_id )
    {
        // A resource id of 0 means "none" and becomes null instead of being resolved.
        this(
            activity,
            title_id == 0 ? null : activity.getString(title_id),
            message_id != 0 ? activity.getString(message_id) : null
        );
    }

    public AutoIntent( Activity activity, String title, String message )
    {
        this.activity = activity;
        this.title = title;
        this.message = message;
        // The buttons default to the platform's yes and no labels. Both fields are public, so
        // callers can change them before run.
        this.marketButton = activity.getString(android.R.string.yes);
        this.cancelButton = activity.getString(android.R.string.no);
    }

    /**
     * Checks the tables in a fixed order and returns the first hit, or null. For example, an
     * intent of type application/zip gets the zip entry even if its URI ends in .pdf. Patterns are
     * tried in HashMap order, so when two patterns overlap the winner is unspecified.
     */
    protected String appIdForIntent( Intent intent )
    {
        String result = null;

        result = MimeTypes.get(intent.getType());
        if ( result != null )
            return result;

        result = Actions.get(intent.getAction());
        if ( result != null )
            return result;

        result = Packages.get(intent.getPackage());
        if ( result != null )
            return result;

        String uri = intent.getDataString();
        if ( uri != null ) {
            for ( Pattern p : Patterns.keySet() )
            {
                if ( p.matcher(uri).matches() )
                    return Patterns.get(p);
            }
        }

        return result;
    }

    public AlertDialog run( Intent intent, int requestCode )
    {
        return run(intent,requestCode,null);
    }

    /**
     * Returns null when the launch succeeds, otherwise the dialog it showed. A non-null appId
     * skips the table lookup.
     */
    public AlertDialog run( Intent intent, int requestCode, String appId )
    {
        try {
            if ( procedureManager != null )
                procedureManager.startActivityForResult(intent, requestCode);
            else
                activity.startActivityForResult(intent, requestCode);
        } catch(ActivityNotFoundException e) {
            // When no app id is found, the code throws an ActivityNotFoundException carrying
            // NO_APPLICATION, so the single handler below shows that text.
            try {
                if ( appId == null )
                    appId = appIdForIntent(intent);
                if ( appId != null )
                    return showDownloadDialog(appId);
                else
                    throw new ActivityNotFoundException(NO_APPLICATION);
            } catch( ActivityNotFoundException e2 ) {
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setMessage(e2.getMessage());
                b.setNeutralButton(android.R.string.ok, null);
                return b.show();
            }
        }
        return null;
    }

    private AlertDialog showDownloadDialog( final String appId) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(marketButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Uri market = Uri.parse("market://details?id="+appId);
                Intent i = new Intent(Intent.ACTION_VIEW, market);
                try {
                    activity.startActivity(i);
                } catch(ActivityNotFoundException e) {
                    // Shown from inside the click handler when no app can open the market: URI.
                    AlertDialog.Builder nb = new AlertDialog.Builder(activity);
                    nb.setMessage(NO_MARKET);
                    nb.setNeutralButton(android.R.string.ok, null);
                    nb.show();
                }
            }
        });
        b.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        return b.show();
    }
}
