/*
 * Pulls events changed since the last recorded sync time, page by page, and upserts them into the
 * local event table through the event content provider. One shared instance blocks overlapping
 * runs with a flag that is checked and set under its monitor. cancel() is only honoured between
 * pages. The new sync time is saved and an "events_changed" broadcast is sent only when paging
 * ends normally, so a failed or cancelled run starts again from the old time.
 */
package com.ralbelor.sync.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.RemoteException;
import android.util.Log;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.User;
import com.ralbelor.helper.UpdateEventHelper;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.provider.EventProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventSyncHelper extends BaseSyncHelper {

    private static final String TAG = "EVENT_SYNC";

    private static EventSyncHelper instance;
    private volatile boolean isSyncing = false;
    private volatile boolean isCancelled;
    /**
     * Paging also ends once this value drops below zero. It starts at 2000, and nothing in this
     * class changes it.
     */
    private int limitedRecord = 2000;


    public static EventSyncHelper getInstance() {
        if (instance == null)
            instance = new EventSyncHelper();

        return instance;
    }

    private EventSyncHelper() {
    }

    /**
     * Runs sync for the logged-in user on a new thread with no SyncResult, so no stats are
     * recorded.
     */
    public void async(Context context) {
        new Thread(() -> sync(context, UserInfo.getUserLoggedIn().email, null)).start();
    }

    public void sync(Context context, String email, SyncResult syncResult) {
        // The check and the set happen together under the lock, so of two concurrent calls only
        // one runs; the other returns at once.
        synchronized (this) {
            if (isSyncing) return;
            isSyncing = true;
            isCancelled = false;
        }

        try {
            User user = User.getByUsernameOrEmail(email);
            if (user == null) {
                // The flag is cleared here because this early return skips the reset at the end of
                // the method.
                isSyncing = false;
                return;
            }
            long lastSync = SyncRecorder.getSyncTime(email, "event1");
            Date lastUpdatedDate = new Date(lastSync);

            Log.w(TAG, "Starting synchronization: " + email);

            // Taken before the first page is fetched, so records changed while paging are fetched
            // again on the next run.
            long newTime = System.currentTimeMillis();
            int page = 1;
            boolean isFinished = false;

            do {
                Log.i(TAG, "load event page: " + page);

                // Asks for page number page, with 100 records per page, limited to records updated
                // after lastUpdatedDate.
                List<Event> events = UpdateEventHelper.getEvents(context, user, null, lastUpdatedDate, page, 100);

                // save to local database
                saveEvents(context, events, syncResult);

                // An empty page ends paging. saveEvents has already run on it, applying an empty
                // batch and still notifying observers.
                if (limitedRecord < 0 || events.size() == 0) {
                    if (syncResult != null)
                        syncResult.moreRecordsToGet = false;
                    SyncRecorder.saveSyncTime(email, "event1", newTime);
                    // send broadcast
                    context.sendBroadcast(new Intent("events_changed"));
                    isFinished = true;
                }

                // isCancelled is checked only after a whole page is saved, and a cancelled run
                // leaves the stored sync time unchanged.
                page++;
            } while (!isFinished && !isCancelled);

        } catch (final Exception ex) {
            // A failure stops paging without saving the sync time; pages already saved stay in the
            // database.
            Log.e(TAG, "Error synchronizing!", ex);
            if (syncResult != null)
                syncResult.stats.numIoExceptions++;
        }

        // Reached after success, failure and cancellation alike, so a later sync call can start.
        isSyncing = false;
        Log.w(TAG, "Finished synchronization: " + email);
    }

    public void cancel() {
        isCancelled = true;
    }

    /**
     * Each event that matches an existing row by id or case id becomes an update keyed on that
     * row's Id; any other event becomes an insert. SyncResult counts rise as operations are
     * queued, before the batch runs. A null list does nothing.
     */
    private void saveEvents(Context context, List<Event> events, SyncResult syncResult) throws RemoteException, OperationApplicationException {
        if (events != null) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();

            for (int i = 0; i < events.size(); i++) {
                Event event = events.get(i);
                ContentValues contentValues = event.toContentValues();

                Event existsEvent = Event.getByIdOrCaseId(event.id, event.caseId);
                if (existsEvent != null) {
                    batch.add(ContentProviderOperation
                            .newUpdate(EventProvider.CONTENT_URI)
                            .withSelection("Id='" + existsEvent.getId() + "'", null)
                            .withValues(contentValues)
                            .build());
                    if (syncResult != null) {
                        syncResult.stats.numUpdates++;
                    }
                } else {
                    batch.add(ContentProviderOperation
                            .newInsert(EventProvider.CONTENT_URI)
                            .withValues(contentValues)
                            .build());
                    if (syncResult != null) {
                        syncResult.stats.numInserts++;
                    }
                }
            }

            ContentResolver contentResolver = context.getContentResolver();
            applyBatch(contentResolver, "com.ralbelor.clickdermplus.provider.EventProvider", batch);
            // Notifies observers of the whole event collection once per page. The false argument
            // means no network sync is requested for this change.
            contentResolver.notifyChange(EventProvider.CONTENT_URI, null, false);
        }
    }
}
