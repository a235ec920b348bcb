package com.dalverex;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Encrypts everything written with a cipher already initialised for encryption and writes the
 * result to the underlying stream. finish() writes the final (padded) block without closing the
 * stream; close() finishes if needed and closes the stream once. Both may be called more than
 * once, also after the underlying stream was closed elsewhere.
 */
public class EncryptedOutputStream extends OutputStream {

    private final OutputStream out;
    private final Cipher cipher;
    private boolean finished;
    private boolean closed;

    public EncryptedOutputStream(OutputStream out, Cipher cipher) {
        this.out = out;
        this.cipher = cipher;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (finished) {
            throw new IOException("Stream already finished");
        }
        byte[] encrypted = cipher.update(b, off, len);
        if (encrypted != null && encrypted.length > 0) {
            out.write(encrypted);
        }
    }

    /**
     * Only the whole blocks encrypted so far reach the underlying stream; the rest waits for
     * finish().
     */
    @Override
    public void flush() throws IOException {
        if (!finished) {
            out.flush();
        }
    }

    public void finish() throws IOException {
        if (finished) {
            return;
        }
        finished = true;
        try {
            byte[] last = cipher.doFinal();
            if (last != null && last.length > 0) {
                out.write(last);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            finish();
        } finally {
            out.close();
        }
    }
}
