/*
 * Hands the framework's sync callbacks to the TaskSyncHelper singleton, passing the account name
 * and SyncResult on each run and forwarding cancellation to its cancel method. performSync asks
 * the framework for an immediate manual sync of the task provider authority for a given username.
 */
package com.ralbelor.sync.adapter;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.sync.helper.TaskSyncHelper;

public class TaskSyncAdapter extends BaseSyncAdapter {
    public TaskSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    public TaskSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        TaskSyncHelper.getInstance().sync(getContext(), account.name, syncResult);
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        TaskSyncHelper.getInstance().cancel();
    }

    /**
     * Unlike the patient variant, there is no refresh flag; the request always carries only the
     * manual and expedited extras.
     */
    public static void performSync(Context context, String username) {
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(AccountGenerator.createAccount(context, username),
                "com.ralbelor.clickdermplus.provider.TaskProvider", extras);
    }
}
