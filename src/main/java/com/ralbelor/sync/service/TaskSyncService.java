/*
 * Lazily builds one TaskSyncAdapter per process under a static lock, then onBind returns that
 * adapter's sync binder to the system's sync manager.
 */
package com.ralbelor.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralbelor.sync.adapter.TaskSyncAdapter;

/**
 * Hosts TaskSyncAdapter for the system's sync manager (res/xml/syncadapter_task.xml).
 */
public class TaskSyncService extends Service {

    private static final Object lock = new Object();
    /**
     * Outlives this service instance because it is static; the null check under lock keeps a
     * second onCreate from replacing it.
     */
    private static TaskSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
