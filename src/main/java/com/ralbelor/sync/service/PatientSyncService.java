/*
 * Creates one PatientSyncAdapter per process in onCreate and hands its sync binder to the sync
 * manager in onBind, so every bind reaches the same adapter.
 */
package com.ralbelor.sync.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralbelor.sync.adapter.PatientSyncAdapter;

/**
 * Hosts PatientSyncAdapter for the system's sync manager (res/xml/syncadapter_patient.xml).
 */
public class PatientSyncService extends Service {

    private static final Object lock = new Object();
    /**
     * Static and never cleared, so a recreated service reuses this adapter; the lock guards its
     * one-time creation.
     */
    private static PatientSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new PatientSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
