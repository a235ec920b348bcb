package com.ralbelor.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralbelor.db.model.Upload;
import com.ralbelor.service.UploadService;
import com.ralbelor.util.ActivityUtil;

/**
 * Starts the upload service on UPLOAD (screens, connectivity) and RETRY_UPLOAD (the retry
 * alarm); on ALL_UPLOADS_COMPLETED removes the upload records older than a day.
 */
public class UploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ActivityUtil.INTENT_ACTION_UPLOAD.equals(action)
                || ActivityUtil.INTENT_ACTION_RETRY_UPLOAD.equals(action)) {
            Intent serviceIntent = new Intent(context, UploadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } else if (ActivityUtil.INTENT_ACTION_ALL_UPLOADS_COMPLETED.equals(action)) {
            Upload.removeOldUploads();
        }
    }
}
