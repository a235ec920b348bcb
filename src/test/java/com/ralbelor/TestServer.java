package com.ralbelor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.ralbelor.util.ActivityUtil;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The server stand-in, started once per test JVM, and the app pointed at it as a user would. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Stores the customer id `127.0.0.1:PORT`, as the customer id screen does. */
    public static StubServer useIn(Context context) {
        StubServer s = get();
        ActivityUtil.setCustomerId(context, s.customerId(), Uri.parse(s.url()));
        return s;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
