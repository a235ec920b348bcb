package com.dalverex;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Passes everything written to the underlying stream and into a signature (already initialised
 * for signing), like java.security.DigestOutputStream does for a digest. close() may be called
 * more than once.
 */
public class SignatureOutputStream extends OutputStream {

    private final OutputStream out;
    private final Signature signature;
    private boolean closed;

    public SignatureOutputStream(OutputStream out, Signature signature) {
        this.out = out;
        this.signature = signature;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            signature.update(b, off, len);
        } catch (SignatureException e) {
            throw new IOException(e.toString());
        }
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        if (!closed) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        out.close();
    }
}
