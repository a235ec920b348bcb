/*
 * Creates one CaseSyncAdapter per process on the first onCreate and returns its sync binder from
 * onBind, so every bind by the sync manager reaches that same adapter.
 */
package com.ralbelor.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralbelor.sync.adapter.CaseSyncAdapter;

/**
 * Hosts CaseSyncAdapter for the system's sync manager (res/xml/syncadapter_case.xml).
 */
public class CaseSyncService extends Service {

    private static final Object lock = new Object();
    /**
     * Static, so it outlives this service instance; it is only set under lock, which stops two
     * onCreate calls from building two adapters.
     */
    private static CaseSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new CaseSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
