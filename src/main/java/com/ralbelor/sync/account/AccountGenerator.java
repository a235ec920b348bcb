/*
 * Creates and removes the device accounts that drive background sync for patients, cases, events
 * and tasks. All accounts share one account type read from a string resource, so createAccount
 * only builds the Account value and registers nothing. createSyncAccount registers the account
 * and, only when it is newly added, marks four provider authorities syncable, turns on automatic
 * sync, schedules an hourly periodic sync for each, and then requests an immediate sync from each
 * adapter. removeAccount searches only accounts of that same type.
 */
package com.ralbelor.sync.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.ralbelor.R;
import com.ralbelor.sync.adapter.CaseSyncAdapter;
import com.ralbelor.sync.adapter.EventSyncAdapter;
import com.ralbelor.sync.adapter.PatientSyncAdapter;
import com.ralbelor.sync.adapter.TaskSyncAdapter;

public class AccountGenerator {
    /**
     * Two calls with the same name give equal accounts, so sync requests built elsewhere from a
     * username reach the account registered here.
     */
    public static Account createAccount(Context context, String name) {
        return new Account(name, context.getString(R.string.notification_app_id));
    }

    public static void createSyncAccount(Context context, String name) {
        boolean newAccount = false;

        Account account = createAccount(context, name);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            // addAccountExplicitly returns false when the account already exists or cannot be
            // added, so a repeat call for a registered name skips all setup and the initial sync.
            // The account is stored with a null password and no user data.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                newAccount = true;
                ContentResolver.setIsSyncable(account, "com.ralbelor.clickdermplus.provider.PatientProvider", 1);
                ContentResolver.setIsSyncable(account, "com.ralbelor.clickdermplus.provider.CaseProvider", 1);

                ContentResolver.setSyncAutomatically(account, "com.ralbelor.clickdermplus.provider.PatientProvider", true);
                ContentResolver.setSyncAutomatically(account, "com.ralbelor.clickdermplus.provider.CaseProvider", true);

                // 3600 seconds gives each provider one periodic sync an hour; the empty Bundle
                // means those runs carry no extras into onPerformSync.
                ContentResolver.addPeriodicSync(account, "com.ralbelor.clickdermplus.provider.PatientProvider", new Bundle(), 3600);
                ContentResolver.addPeriodicSync(account, "com.ralbelor.clickdermplus.provider.CaseProvider", new Bundle(), 3600);

                ContentResolver.setIsSyncable(account, "com.ralbelor.clickdermplus.provider.EventProvider", 1);
                ContentResolver.setIsSyncable(account, "com.ralbelor.clickdermplus.provider.TaskProvider", 1);

                ContentResolver.setSyncAutomatically(account, "com.ralbelor.clickdermplus.provider.EventProvider", true);
                ContentResolver.setSyncAutomatically(account, "com.ralbelor.clickdermplus.provider.TaskProvider", true);

                ContentResolver.addPeriodicSync(account, "com.ralbelor.clickdermplus.provider.EventProvider", new Bundle(), 3600);
                ContentResolver.addPeriodicSync(account, "com.ralbelor.clickdermplus.provider.TaskProvider", new Bundle(), 3600);
            }
        }

        // Syncs are requested only after every authority is marked syncable; the case sync is
        // requested with refreshing off, so it runs the full incremental sync.
        if (newAccount) {
            PatientSyncAdapter.performSync(context, account.name, false);
            CaseSyncAdapter.performSync(context, account.name, false);
            EventSyncAdapter.performSync(context, account.name);
            TaskSyncAdapter.performSync(context, account.name);
        }
    }

    /**
     * Removes only the first account whose name matches, ignoring case. Only accounts of this app's
     * type are searched.
     */
    public static void removeAccount(Context context, String name) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager != null) {
            Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.notification_app_id));
            for (Account account : accounts) {
                if (account.name.equalsIgnoreCase(name)) {
                    accountManager.removeAccount(account, null, null);
                    return;
                }
            }
        }
    }

}
