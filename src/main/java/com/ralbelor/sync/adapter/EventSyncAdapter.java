/*
 * Sync adapter for events that hands each run to the shared EventSyncHelper instance with the
 * account name and the sync stats, and forwards cancellation to that same helper. performSync
 * queues a manual, expedited sync on the event provider authority for a named account, building
 * the account value through AccountGenerator.
 */
package com.ralbelor.sync.adapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.sync.helper.EventSyncHelper;

public class EventSyncAdapter extends BaseSyncAdapter {
    public EventSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    public EventSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Extras, authority and provider client are not used; the helper alone decides what to
        // fetch.
        EventSyncHelper.getInstance().sync(getContext(), account.name, syncResult);
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        EventSyncHelper.getInstance().cancel();
    }

    public static void performSync(Context context, String username) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(AccountGenerator.createAccount(context, username), "com.ralbelor.clickdermplus.provider.EventProvider", extras);
    }
}
