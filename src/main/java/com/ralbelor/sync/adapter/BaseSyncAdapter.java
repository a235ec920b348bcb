/*
 * Gives the sync adapters a batch writer that splits an oversized batch in two, and reads the
 * stored password from app preferences.
 */
package com.ralbelor.sync.adapter;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.ralbelor.ClickApplication;

import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter {
    public BaseSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    /**
     * When the binder rejects the batch as too large and it holds more than 10 operations, it is
     * applied as two separate halves; for 25 operations that is indices 0 to 11, then 12 to 24.
     * Other failures are rethrown as RemoteException carrying only the message, while a failure
     * inside either half propagates unwrapped.
     */
    protected void applyBatch(ContentResolver resolver, String authority, ArrayList<ContentProviderOperation> operations) throws OperationApplicationException, RemoteException {
        try {
            resolver.applyBatch(authority, operations);
        } catch (TransactionTooLargeException exception) {
            // Retry in two halves when the batch is too large for a single binder transaction
            if (!(operations.size() > 10)) throw exception;

            int middle = operations.size() / 2;
            resolver.applyBatch(authority,  new ArrayList<>(operations.subList(0, middle)));
            resolver.applyBatch(authority,  new ArrayList<>(operations.subList(middle, operations.size())));
        } catch (Exception exception3) {
            throw new RemoteException(exception3.getMessage());
        }
    }


    /**
     * Returns an empty string when no password has been saved.
     */
    protected String getPassword() {
        AppPreferences appPreferences = new AppPreferences(ClickApplication.getInstance());
        return appPreferences.getString("prefs_password", "");
    }

}
