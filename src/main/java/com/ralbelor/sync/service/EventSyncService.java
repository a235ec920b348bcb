/*
 * Builds a single EventSyncAdapter for the whole process when the service is first created, and
 * gives each binding client that adapter's sync binder.
 */
package com.ralbelor.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralbelor.sync.adapter.EventSyncAdapter;

/**
 * Hosts EventSyncAdapter for the system's sync manager (res/xml/syncadapter_event.xml).
 */
public class EventSyncService extends Service {

    private static final Object lock = new Object();
    /**
     * Shared by every instance of the service; onBind reads it, so onBind relies on onCreate
     * having run first to set it.
     */
    private static EventSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new EventSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
