/*
 * Creates a single Authenticator when the service starts and returns its binder on each bind, so
 * every account-manager client reaches that same instance.
 */
package com.ralbelor.sync.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds Authenticator for the account manager (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
