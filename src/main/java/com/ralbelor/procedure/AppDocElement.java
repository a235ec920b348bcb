/*
 * A procedure file element whose action icon opens an external app chosen by its app_schema text,
 * and which takes in files shared back to the app. A tap records the element id with the procedure
 * manager, then launches a known app by package or opens the schema as a URI. A known app that
 * cannot be launched sends the user to the Play Store. onNewIntent routes a single shared image to
 * picture review and saves every other shared file through FileElement.saveFile.
 */
package com.ralbelor.procedure;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.ralbelor.R;
import com.ralbelor.activity.PictureReviewActivity;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.IOUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDocElement extends FileElement {
    /**
     * optString gives an empty string when the key is missing, so the contains checks below never
     * see null and fall back to the default icon.
     */
    private String appSchema;

    public AppDocElement(Context context, Procedure procedure, JSONObject json) throws JSONException {
        super(context, procedure, json);

        appSchema = json.optString("app_schema");
    }

    @Override
    protected View createActionIcon() {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(iconByApp());
        imageView.setOnClickListener(v -> {
            procedureManager.addPendingIntent(id);
            String packageName = packageNameByApp();

            // Only the two recognised apps are launched by package; any other schema is opened as
            // a URI.
            if (packageName != null) {
                try {
                    // getLaunchIntentForPackage returns null for an app that is not installed.
                    // startActivity then throws, and the catch sends the user to the store.
                    Intent intent2 = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
                    mContext.startActivity(intent2);
                } catch (Exception e) {
                    goToPlayStore(packageName);
                }
            } else {
                try {
                    // NEW_TASK lets the launch work when mContext is not an activity. When no app
                    // handles the URI, the error is only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appSchema));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return imageView;
    }

    private int iconByApp() {
        if (appSchema.contains("bkwifi")) {
            return R.drawable.ic_bkwifi;
        } else if (appSchema.contains("kardia")) {
            return R.drawable.ic_kardia;
        } else {
            return R.drawable.add;
        }
    }

    /**
     * Must follow the same checks and order as iconByApp so the icon and the launched app agree.
     */
    private String packageNameByApp() {
        if (appSchema.contains("bkwifi")) {
            return "com.molink.john.bkwifi";
        } else if (appSchema.contains("kardia")) {
            return "com.alivecor.aliveecg";
        } else {
            return null;
        }
    }

    /**
     * Tries the store app's market URI first and falls back to the web page when no activity
     * handles it.
     */
    private void goToPlayStore(String packageName) {
        try {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ex) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Returns true when the shared content was taken by this element.
     */
    @Override
    public boolean onNewIntent(Intent intent) {
        if (Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())) {
            Uri fileIntent = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileIntent != null) {
                String ext = IOUtil.getFileExtension(fileIntent.toString());
                // The extension is lowercased before matching, so "JPG" and "jpg" are treated
                // alike.
                if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(ext.toLowerCase())) {
                    Intent intentPic = new Intent(mContext, PictureReviewActivity.class);
                    intentPic.putExtra("EXTRA_URI", fileIntent);
                    // The element id is sent under both EXTRA_ID and questionId.
                    intentPic.putExtra("EXTRA_ID", id);
                    intentPic.putExtra("questionId", id);

                    // The review result comes back under PictureElement.IMAGE_REVIEW.
                    procedureManager.startActivityForResult(intentPic, PictureElement.IMAGE_REVIEW);
                    return true;
                } else {
                    // Non-image files are saved directly with the sender's MIME type.
                    saveFile(fileIntent, intent.getType(), true);
                    return true;
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(intent.getAction())) {
            // With several files, each is saved directly, images included, with no review step.
            // The intent is reported handled even when the list is null.
            ArrayList<Uri> fileList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileList != null) {
                for (Uri fileIntent : fileList) {
                    saveFile(fileIntent, intent.getType(), true);
                }
            }
            return true;
        }
        // Reached for other actions, or for a single send without a stream.
        return false;
    }
}
