/*
 * Downloads one URL to a given file on an AsyncTask background thread, then calls an optional
 * callback on the main thread. The same file is returned and the callback runs whether or not the
 * download succeeded, so callers must check the file themselves.
 */
package com.ralbelor.activity

import android.os.AsyncTask
import android.os.Environment
import com.ralbelor.util.IOUtil
import java.io.File

class DownloadFileTask(private val file: File, private val onCompleted: (() -> Unit)?) : AsyncTask<String, Void, File>() {

    override fun doInBackground(vararg params: String?): File {
        try {
            // Only the first parameter is used. A null first URL skips both the directory creation
            // and the download.
            params.first()?.let {
                val dir = File(Environment.getExternalStorageDirectory(), "ralbelor/resources")
                if (!dir.exists()) {
                    dir.mkdirs()
                }

                IOUtil.downloadFile(it, file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return file
    }

    override fun onPostExecute(result: File?) {
        super.onPostExecute(result)
        onCompleted?.invoke()
    }
}
