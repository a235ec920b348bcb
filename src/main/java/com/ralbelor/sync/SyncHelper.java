/*
 * Checks and starts the app's account-based sync adapters for the logged-in user. Each
 * is...SyncActive method builds the user's Account from the email and asks ContentResolver whether
 * a sync is running for one provider authority. startSync launches the patient and case adapters
 * only when they are idle, while refreshing launches both with the flag set to true regardless.
 * openSyncAccount opens the system sync settings filtered to the patient authority.
 */
package com.ralbelor.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncInfo;
import android.provider.Settings;
import android.util.Log;

import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.sync.adapter.CaseSyncAdapter;
import com.ralbelor.sync.adapter.PatientSyncAdapter;

public class SyncHelper {

  public static boolean isPatientSyncActive() {
    ClickApplication context = ClickApplication.getInstance();
    // Every check dereferences the logged-in user, so a user must be logged in before any of these
    // is called.
    Account account = AccountGenerator.createAccount(context, UserInfo.getUserLoggedIn().email);
    return ContentResolver.isSyncActive(account, "com.ralbelor.clickdermplus.provider.PatientProvider");
  }

  public static boolean isCaseSyncActive() {
    ClickApplication context = ClickApplication.getInstance();
    Account account = AccountGenerator.createAccount(context, UserInfo.getUserLoggedIn().email);
    return ContentResolver.isSyncActive(account, "com.ralbelor.clickdermplus.provider.CaseProvider");
  }

  public static boolean isEventSyncActive() {
    ClickApplication context = ClickApplication.getInstance();
    Account account = AccountGenerator.createAccount(context, UserInfo.getUserLoggedIn().email);
    return ContentResolver.isSyncActive(account, "com.ralbelor.clickdermplus.provider.EventProvider");
  }

  public static boolean isTaskSyncActive() {
    ClickApplication context = ClickApplication.getInstance();
    Account account = AccountGenerator.createAccount(context, UserInfo.getUserLoggedIn().email);
    return ContentResolver.isSyncActive(account, "com.ralbelor.clickdermplus.provider.TaskProvider");
  }

  public static void startSync() {
    String email = UserInfo.getUserLoggedIn().email;
    // Adapters that are already running are skipped so no second sync is queued; event and task
    // syncs are not started here.
    if (!isPatientSyncActive()) {
      Log.i("SyncHelper", "startSync Patient");
      PatientSyncAdapter.performSync(ClickApplication.getInstance(), email, false);
    }
    if (!isCaseSyncActive()) {
      Log.i("SyncHelper", "startSync Case");
      CaseSyncAdapter.performSync(ClickApplication.getInstance(), email, false);
    }
  }

  public static void refreshing() {
    String email = UserInfo.getUserLoggedIn().email;
    // Passes true where startSync passes false; what the flag changes lies in each adapter's
    // performSync.
    PatientSyncAdapter.performSync(ClickApplication.getInstance(), email, true);
    CaseSyncAdapter.performSync(ClickApplication.getInstance(), email, true);
  }

  public static void openSyncAccount(Context context) {
    Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
    intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{"com.ralbelor.clickdermplus.provider.PatientProvider"});
    context.startActivity(intent);
  }

  private static boolean isSyncActive(String authority) {
    // Scans the current syncs of all accounts and matches on the authority alone.
    for (SyncInfo syncInfo : ContentResolver.getCurrentSyncs()) {
      if (syncInfo.authority.equals(authority)) {
        return true;
      }
    }
    return false;
  }
}
