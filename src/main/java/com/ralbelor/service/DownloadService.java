/*
 * Downloads every stored Resource into one external-storage folder on a background worker, one
 * after another. It records each outcome in the resource's status field and saves it. A file that
 * already exists is not downloaded again but still counts as finished. Names that would resolve
 * outside the folder are marked as errors without any download.
 */
package com.ralbelor.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.ralbelor.db.model.Resource;
import com.ralbelor.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(getClass().getSimpleName(), "Download resources");

        List<Resource> resources = Resource.getAll();
        if (resources != null && resources.size() > 0) {
            for (Resource r : resources) {
                downloadResource(r);
            }
        }

        stopSelf();
    }

    private void downloadResource(Resource res) {
        // All resources are stored under ralbelor/resources on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "ralbelor/resources");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, res.name);
        // A name such as "../x" canonicalises outside dir, fails this check and is marked as an
        // error.
        if (!isWithin(dir, file)) {
            res.status = "40_error_stop";
            res.save();
            return;
        }
        if (!file.exists())
            IOUtil.downloadFile(res.link, file);

        // Success is judged only by whether the file now exists, not by anything downloadFile
        // returns.
        if (file.exists()) {
            res.status = "50_finished";
            res.save();
        } else {
            res.status = "40_error_stop";
            res.save();
        }
    }

    private static boolean isWithin(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A separator is appended to the base before comparing, so a sibling such as
            // ".../resources2/a" does not match ".../resources".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
