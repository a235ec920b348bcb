/*
 * Downloads one HTTP resource to a file in two phases. start executes the request, requires status
 * 200, records the MIME type and content length, and opens the streams. step then copies the body
 * into a temporary file beside the target, so start must be called first. isFinished reports
 * whether that file was renamed to the target. Target names can be derived from the request URI,
 * and any failure records the exception with Crashlytics, deletes the temporary file and rethrows
 * it as an IOException.
 */
package com.ralbelor.model;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Streams an HTTP response into a temporary file and renames it to the target once the byte count
 * matches the reported content length, or at the end of a response of unknown length.
 */
public class Download {
    InputStream is;
    OutputStream os;
    private File fileTemp;
    private long len;
    private long totalWritten;
    private boolean finished;
    private File file;
    private HttpUriRequest request;
    /**
     * 64 KiB copy buffer, reused by every step call.
     */
    private byte[] buf = new byte[65536];
    private String mime;

    /**
     * A null file is replaced by a name derived from the request URI inside the download cache
     * directory, and a directory gets a derived name inside it. The temporary file is created in
     * the target's parent directory, so the later rename stays within that directory.
     */
    public Download(HttpUriRequest request, File file, String mime) throws IOException {
        if (file == null) {
            file = deterministicFilenameFromUri(Uri.parse(request.getURI().toString()));
        }

        if (file.isDirectory()) {
            file = deterministicFilenameFromUri(Uri.parse(request.getURI().toString()), file);
        }

        fileTemp = File.createTempFile(file.getName(), null, file.getParentFile());

        this.request = request;
        this.file = file;
        this.mime = mime;
    }

    public Download(Uri uri) throws IOException {
        this(new HttpGet(makeURI(uri)), null, null);
    }

    /**
     * A URI syntax error is recorded with Crashlytics and gives null instead of an exception.
     */
    private static URI makeURI(Uri uri) {
        try {
            return new URI(uri.toString());
        } catch (URISyntaxException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public Download(HttpUriRequest request) throws IOException {
        this(request, null, null);
    }

    public File getFile() {
        return this.file;
    }

    public void start(HttpClient client) throws IOException {
        try {
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(response.getStatusLine().getReasonPhrase());
            }

            // A MIME type supplied by the caller takes priority; otherwise the response's
            // Content-Type header value is used.
            if (TextUtils.isEmpty(mime)) {
                mime = response.getEntity().getContentType().getValue();
            }

            // HttpEntity reports a negative length when the length is unknown, and step then
            // finishes at end of stream instead of comparing counts.
            len = response.getEntity().getContentLength();
            is = response.getEntity().getContent();
            os = new FileOutputStream(fileTemp);
        } catch (ClientProtocolException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            fileTemp.delete();
            throw new IOException(e.getLocalizedMessage());
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            fileTemp.delete();
            throw e;
        }
    }

    /**
     * Reads until the stream reports end of data, so one call copies the whole remaining body. The
     * file is closed and renamed only when the length is unknown or the written count equals it.
     */
    public int step() throws IOException {
        try {
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                totalWritten += len;
            }

            // When a known length differs from the bytes written, the stream stays open, finished
            // stays false and the target file is not created.
            if (this.len < 0 || totalWritten == this.len) {
                os.close();
                fileTemp.renameTo(file);
                finished = true;
            }

            // The multiplication is done in long before narrowing, e.g. 32768 of 65536 bytes gives
            // 50. An unknown or zero length gives 100.
            return (int) (this.len > 0 ? totalWritten * 100 / this.len : 100);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            fileTemp.delete();
            throw e;
        }
    }


    public boolean isFinished() {
        return finished;
    }


    public String getMimeType() {
        return mime;
    }

    public static File deterministicFilenameFromUri(Uri uri) {
        return deterministicFilenameFromUri(uri, Environment.getDownloadCacheDirectory());
    }

    /**
     * The name is a name-based MD5 UUID of the URI path, followed by the extension after the last
     * dot of the last segment. For example, /files/report.pdf gives the UUID plus ".pdf", and the
     * same path maps to the same name in a given directory. A segment with no dot gives the bare
     * UUID.
     */
    public static File deterministicFilenameFromUri(Uri uri, File dir) {
        String filename = uri.getLastPathSegment();
        String md5 = UUID.nameUUIDFromBytes(uri.getPath().getBytes()).toString();
        if (TextUtils.isEmpty(filename)) {
            return new File(dir, md5);
        }

        int extStartIndex = filename.lastIndexOf('.');
        if (extStartIndex >= 0) {
            String extension = filename.substring(extStartIndex + 1, filename.length());
            return new File(dir, md5 + '.' + extension);
        }

        return new File(dir, md5);
    }

}
