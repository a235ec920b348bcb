package com.ralbelor;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.LoginActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.service.UploadService;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.util.ActivityUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
                // with the pom's hosts file and trust store: TLS on 443 of a loopback address of this run's own
                System.setProperty("stubserver.tlsHost", "127.1." + (int) (Math.random() * 250 + 1) + "." + (int) (Math.random() * 250 + 1));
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

    /**
     * Runs the main looper until the condition holds (background tasks post their results to it),
     * letting its clock go on as the real one does so that layout passes and delayed posts run too.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Signs in on the login screen as a user would; returns the intent that opens the home screen. */
    public static Intent signIn(String username, String password) {
        useIn(RuntimeEnvironment.getApplication());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in and opens the home screen that the login screen starts. */
    public static HomeActivity signInHome(String username, String password) {
        return Robolectric.buildActivity(HomeActivity.class, signIn(username, password)).setup().get();
    }

    /**
     * Runs the last sync the app requested for the signed-in user's account and authority as the
     * system's sync manager would: through the binder of the service hosting the adapter, on Wi-Fi.
     */
    public static SyncResult sync(Class<? extends Service> service, String authority) throws RemoteException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        Account account = AccountGenerator.createAccount(app, UserInfo.getUserLoggedIn().email);
        ShadowContentResolver.Status requested = ShadowContentResolver.getStatus(account, authority);
        if (requested == null || requested.syncRequests == 0) {
            throw new AssertionError("no sync requested for " + authority);
        }
        SyncResult[] done = new SyncResult[1];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter answers only the system
        ISyncAdapter.Stub.asInterface(Robolectric.setupService(service).onBind(new Intent()))
                .startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() {
                    }

                    @Override
                    public void onFinished(SyncResult result) {
                        done[0] = result;
                    }
                }, authority, account, requested.syncExtras);
        ShadowBinder.reset();
        waitFor(() -> done[0] != null);
        return done[0];
    }

    /** Runs the upload service the app started, as the system would (other starts, as the sign-in's downloads, passed over). */
    public static void upload() {
        Intent[] service = new Intent[1];
        waitFor(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && service[0].getComponent().getClassName().equals(UploadService.class.getName()));
        Robolectric.buildService(UploadService.class, service[0]).create().startCommand(0, 1);
    }

    /** A page of the server stand-in's web portal. */
    public static String page(String path) {
        try (InputStream in = new URL(get().url() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The text field under v that holds the given text, as the user finds it on the screen. */
    public static EditText field(View v, String text) {
        if (v instanceof EditText && text.contentEquals(((EditText) v).getText())) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i), text);
            if (e != null) return e;
        }
        return null;
    }
}
