/*
 * Applies a list of content provider operations through a content resolver as one batch. When the
 * binder rejects the call as too large, it retries once by sending the list in two halves. The
 * sync helpers build their operation lists and hand them to this method.
 */
package com.ralbelor.sync.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.ArrayList;

public class BaseSyncHelper {

    protected void applyBatch(ContentResolver contentResolver,
                              String providerName,
                              ArrayList<ContentProviderOperation> insertOperations) throws OperationApplicationException, RemoteException {
        try {
            contentResolver.applyBatch(providerName, insertOperations);
        } catch (TransactionTooLargeException ex) {
            // Only batches of more than 10 operations are split; with 10 or fewer the size error
            // is rethrown unchanged.
            if (insertOperations.size() > 10) {
                // For 25 operations, middle is 12, so the halves hold 12 and 13 operations. Each
                // half is its own call, and an error from either one escapes as thrown, not
                // wrapped.
                int middle = insertOperations.size() / 2;

                // trying to insert records again in two batch
                ArrayList<ContentProviderOperation> batch1 = new ArrayList<>(insertOperations.subList(0, middle));
                contentResolver.applyBatch(providerName, batch1);

                ArrayList<ContentProviderOperation> batch2 = new ArrayList<>(insertOperations.subList(middle, insertOperations.size()));
                contentResolver.applyBatch(providerName, batch2);
            } else {
                throw ex;
            }
        } catch (Exception ex) {
            // Any other failure of the first call, including OperationApplicationException, is
            // rethrown as a RemoteException that keeps only the message.
            throw new RemoteException(ex.getMessage());
        }
    }
}
