/*
 * Downloads one HTTP request to a file in the background and mirrors progress on an optional
 * ProgressBar. Progress is a fraction: 0.05 once the thread starts, 0.15 after connecting, then up
 * to 1.0 as the download's percentage rises. An IOException becomes the task result and is shown
 * in a dialog if the task is still attached.
 */
package com.dalverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ProgressBar;

import com.ralbelor.model.Download;
import com.ralbelor.util.NetworkUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class DownloadFileTask extends DetachableTask<HttpUriRequest, Double, Exception> {
    /**
     * The three shares add up to 1.0. At 40 percent downloaded the fraction is 0.05 + 0.1 + 0.4 ×
     * 0.85 = 0.49.
     */
    private static final double PROGRESS_THREAD_STARTED = 0.05;
    private static final double PROGRESS_CONNECTED = 0.1;
    private static final double PROGRESS_DOWNLOAD = 0.85;
    /**
     * This holds the last fraction shown, so a bar attached later can be brought to the same
     * position.
     */
    private double progress;

    private HttpClient client;
    private File output;
    private ProgressBar bar;
    private Download download;

    public DownloadFileTask( Activity owner, File output, ProgressBar bar )
    {
        super(owner);
        this.client = NetworkUtil.httpClientWithoutPin(owner);
        this.output = output;
        this.bar = bar;
    }

    public File getFile() { return output; }

    /**
     * Scales the fraction by the bar's max and truncates: with max 200 and value 0.5, the bar is
     * set to 100.
     */
    private void updateBar( double value )
    {
        progress = value;
        if ( this.bar != null ) {
            int max = this.bar.getMax();
            this.bar.setProgress((int) (max * value));
        }
    }

    @Override
    protected void onPreExecute()
    {
        // A small fraction is shown before the background thread has started.
        updateBar(0.025);
    }

    @Override
    protected Exception doInBackground(HttpUriRequest... request) {
        publishProgress(PROGRESS_THREAD_STARTED);
        try {
            download = new Download(request[0], output, null);
            download.start(client);
            publishProgress(PROGRESS_THREAD_STARTED+PROGRESS_CONNECTED);
            while ( !download.isFinished() ) {
                // The value is treated as a percentage and mapped into the last 0.85 of the range.
                int percent = download.step();
                publishProgress(
                    PROGRESS_THREAD_STARTED+PROGRESS_CONNECTED +
                        (percent / 100.0 * PROGRESS_DOWNLOAD)
                );
            }
        } catch (IOException e) {
            // Empties the bar on failure before the exception is returned as the result.
            publishProgress(0.0);
            return e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Double... values)
    {
        updateBar(values[0]);
    }

    /**
     * The bar may be null. The stored progress is applied at once, so a new bar does not start
     * from zero.
     */
    public void setProgressBar( ProgressBar bar )
    {
        this.bar = bar;
        updateBar(progress);
    }

    @Override
    public void detach() {
        // The bar is dropped along with the owner, so progress updates after detaching no longer
        // touch the old activity's views.
        setProgressBar(null);
        super.detach();
    }

    @Override
    protected void onPostExecute(Exception result)
    {
        // A dialog needs owner, so errors are reported only while attached. A null result means
        // success.
        if ( isAttached() && result != null )
        {
            AlertDialog dlg = new AlertDialog.Builder(owner)
                .setMessage(result.getLocalizedMessage())
                .setNeutralButton(android.R.string.ok, null)
                .create();
            dlg.show();
        }
    }
}
