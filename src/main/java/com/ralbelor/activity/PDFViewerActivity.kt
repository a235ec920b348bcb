/*
 * Shows a PDF either from a local path passed in the intent or from a URL that is cached as a file
 * and downloaded when needed. onCreate picks a title, then either shows FILE_PATH directly or
 * hands URL to checkFile. checkFile reuses the cached file or starts a DownloadFileTask. When the
 * viewer fails to load a file, showPdf deletes it and downloads it again through checkFile(true),
 * with errorCount limiting the retries. The running task is kept so onDestroy can cancel it.
 */
package com.ralbelor.activity

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.ralbelor.R
import com.ralbelor.util.IOUtil
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import java.io.File

class PDFViewerActivity : BaseActivity() {

    private var downloadTask: DownloadFileTask? = null

    /**
     * Shared by every showPdf call, so the retry limit covers the whole activity, not each load.
     */
    private var errorCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)

        // The title falls back from TITLE to a name taken from FILE_PATH, then to one taken from
        // URL. It may still be null after all three.
        var title = intent.getStringExtra(TITLE)
        if (title == null) {
            title = intent.getStringExtra(FILE_PATH)?.let { IOUtil.fileNameFromURL(it) }
        }
        if (title == null) {
            title = intent.getStringExtra(URL)?.let { IOUtil.fileNameFromURL(it) }
        }

        setActionBarTitle(title)

        intent.getStringExtra(FILE_PATH)?.let { filePath ->
            showPdf(filePath)
        } ?: let {
            // This runs only when FILE_PATH is absent, so a URL-only intent goes to the cache
            // check.
            checkFile(false)
        }


    }

    override fun getActionBarLayout(): Int {
        return R.layout.actionbar_questionnaire
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling the AsyncTask keeps its onPostExecute, and so the callback, from running
        // after the activity is destroyed.
        downloadTask?.cancel(true)
    }

    private fun checkFile(deleteIfExist: Boolean = false) {
        intent.getStringExtra(URL)?.let { url ->

            val resourcesFile = IOUtil.getFileFromUrl(url)

            if (resourcesFile.exists()) {
                // With deleteIfExist false an existing file is shown as is. With true it is
                // removed first, so a copy that failed to load is replaced.
                if (deleteIfExist) {
                    resourcesFile.delete()
                    downloadFile(url, resourcesFile)
                } else {
                    showPdf(resourcesFile.absolutePath)
                }
            } else {
                downloadFile(url, resourcesFile)
            }
        }
    }

    private fun showPdf(filePath: String) {
        findViewById<PDFView>(R.id.pdfView).fromFile(File(filePath)).onError(object : OnErrorListener {
            override fun onError(e: Throwable?) {
                // re-download the file on load errors, at most three times
                if (errorCount++ < 3) {
                    checkFile(true)
                }
            }
        }).load()
    }

    private fun downloadFile(url: String, file: File) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // The callback runs on the main thread after the task finishes, whether it succeeded or
        // not, so it checks that the file exists before showing it.
        downloadTask = DownloadFileTask(file, {
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            if (file.exists()) {
                showPdf(file.absolutePath)
            }
        })

        downloadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)

    }

    companion object {
        const val FILE_PATH = "file_path"
        const val TITLE = "title"
        const val URL = "url"
    }
}
