/*
 * Pulls cases from the server's api/cases endpoint page by page and writes them into the case
 * content provider. onPerformSync picks one of three loops from the sync extras: a refresh run, a
 * run for one patient, or a full incremental run whose page index, progress and last-updated time
 * are saved through SyncRecorder after every page. Each loop asks loadCases for a page of 50,
 * hands its cases to saveCases, which batches inserts and newer updates, and stops on an empty
 * page, a record cap or cancellation. Broadcasts tell listeners when results are ready, and
 * notifications show progress for large or first runs.
 */
package com.ralbelor.sync.adapter;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.User;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.sync.provider.CaseProvider;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseSyncAdapter extends BaseSyncAdapter {
    private static final String TAG = "CASE_SYNC_ADAPTER";
    private static final String IS_REFRESHING = "IS_REFRESHING";
    private static final int NOTIFICATION_ID = 101;

    private final ContentResolver resolver;
    /**
     * Cap on cases counted in one full or refresh run; the run stops once the count passes 15000,
     * which with full pages of 50 happens at page 301.
     */
    private int limitedRecord = 15000;
    /**
     * Set by the framework's cancel call on another thread and read by the page loops, hence
     * volatile; each loop checks it only after the current page has been saved.
     */
    private volatile boolean isCancelled;

    public CaseSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    public CaseSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        this.resolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Reset at the start of every run so a cancel from an earlier run does not stop this one.
        isCancelled = false;
        // Sync runs only over Wi-Fi; without it the run is counted as an I/O error and nothing is
        // fetched.
        if (!NetworkUtil.isWifiConnected(getContext())) {
            syncResult.stats.numIoExceptions++;
            Log.i(TAG, "No wifi connection, stop sync");
            return;
        }
        Log.w(TAG, "Starting synchronization: " + account.name);
        try {
            User user = User.getByUsernameOrEmail(account.name);
            if (user == null) return;

            long patientId = -1;
            long lastUpdated = 0;
            // A refresh request takes priority over patient_id; patient_id defaults to -1 and
            // last_updated to 0, so a request without them falls through to the full sync.
            if (extras != null) {
                patientId = extras.getLong("patient_id", -1);
                lastUpdated = extras.getLong("last_updated", 0);
                boolean isRefreshing = extras.getBoolean(IS_REFRESHING, false);
                if (isRefreshing) {
                    refreshing(account, syncResult);
                    return;
                }
            }
            if (patientId > 0) {
                syncCasesForPatient(account, syncResult, patientId, lastUpdated);
            } else {
                syncCases(account, syncResult);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e2) {
            Log.e(TAG, "Error synchronizing!", e2);
            syncResult.stats.numParseExceptions++;
        } catch (RemoteException | OperationApplicationException e3) {
            Log.e(TAG, "Error synchronizing!", e3);
            syncResult.stats.numAuthExceptions++;
        }
        Log.w(TAG, "Finished synchronization: " + account.name);
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        isCancelled = true;
    }

    /**
     * Fetches every page of one patient's cases changed since lastUpdated, without reading or
     * writing any SyncRecorder record. The loop ends when the reported page equals the reported
     * total or a page is empty, e.g. page 2 of total 2; the patient then gets the current time as
     * its last case update, and a failed save there is only printed. The finish broadcast is sent
     * whether the loop ended or was cancelled.
     */
    private void syncCasesForPatient(Account account, SyncResult syncResult, long patientId, long lastUpdated)
            throws IOException, OperationApplicationException, RemoteException, JSONException {
        Log.w(TAG, "Sync case for patient: " + patientId);
        final User user = User.getByUsernameOrEmail(account.name);
        final int loggedUserId = user.userId;
        boolean finish = false;
        int page = 1;

        do {
            final JSONObject data = loadCases(account.name, lastUpdated, page, patientId);
            final JSONArray records = data.getJSONArray("cases");

            saveCases(loggedUserId, records, syncResult, true);

            int currentPage = data.getInt("page");
            int totalPages = data.getInt("total");

            if (currentPage == totalPages || records == null || records.length() == 0) {
                Patient patient = Patient.getById(patientId);
                syncResult.moreRecordsToGet = false;
                finish = true;

                if (patient != null) {
                    patient.setLastUpdatedCase(new Date().getTime());
                    try {
                        patient.save();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            } else {
                // The next page follows the page number the server reported, not a local counter.
                page = currentPage + 1;
            }
        } while (!(finish || isCancelled));
        getContext().sendBroadcast(new Intent("case_sync_for_patient_finish"));
    }

    /**
     * Full incremental sync that resumes from the saved SyncRecorder record: its page index and
     * last-updated time shape each request, and its saved progress seeds the running total, so the
     * 15000 cap counts across interrupted runs.
     */
    private void syncCases(Account account, SyncResult syncResult)
            throws IOException, OperationApplicationException, RemoteException, JSONException {
        SyncRecorder.SyncRecord record = SyncRecorder.getRecord(account.name, "case");
        final User user = User.getByUsernameOrEmail(account.name);
        int loggedUserId = user.userId;
        int totalRecords = record.getProgress();
        boolean finish = false;
        boolean finishBroadcasted = false;
        int currentPage;

        do {
            final JSONObject data = loadCases(account.name, record.getLastUpdated(), record.getPageIndex(), -1);
            final JSONArray records = data.getJSONArray("cases");
            saveCases(loggedUserId, records, syncResult, false);

            // After page 3 listeners get case_sync_finish early, so the first 150 cases are usable
            // before the run ends; finishBroadcasted keeps it to one broadcast per run.
            if (record.getPageIndex() == 3) {
                getContext().sendBroadcast(new Intent("case_sync_finish"));
                finishBroadcasted = true;
            }

            currentPage = data.getInt("page");
            int totalPages = data.getInt("total");

            // The updated_at of the first case on page 1 is saved as the sync time, which becomes
            // the last-updated filter once this run finishes and the record is reset.
            if (currentPage == 1 && records != null && records.length() > 0) {
                JSONObject caseInfo = records.optJSONObject(0);
                Date date = DateUtil.stringToDateWithoutTimeZone(caseInfo.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
                if (date != null) {
                    SyncRecorder.saveSyncTime(account.name, "case", date.getTime());
                }
            }

            // On a first sync, with last-updated 0, the early broadcast also fires when the server
            // reports page 3, unless it was already sent.
            if (currentPage == 3 && record.getLastUpdated() == 0 && !finishBroadcasted) {
                getContext().sendBroadcast(new Intent("case_sync_finish"));
                finishBroadcasted = true;
            }

            if (records != null) {
                totalRecords += records.length();
            }

            // Notifications are shown only for a first sync or when the server reports more than
            // 100 pages.
            boolean showNotification = totalPages > 100 || record.getLastUpdated() == 0;

            // The run ends when the running total passes 15000 or a page comes back empty; for
            // example 120 new cases arrive as pages of 50, 50 and 20, and the empty page 4 ends
            // it. The record is then reset to page 1 with zero progress and the saved sync time,
            // and old cases are checked for deletion.
            if (!(totalRecords <= limitedRecord && records != null && records.length() != 0)) {
                finish = true;
                record = new SyncRecorder.SyncRecord(SyncRecorder.getSyncTime(account.name, "case"), 1, 0, 0);
                syncResult.moreRecordsToGet = false;
                Case.checkToDeleteOldData();

                if (showNotification) {
                    showDoneNotification();
                }
            } else {
                // Otherwise the next request asks for the page after the one the server reported,
                // keeping the same last-updated time so paging stays within one result set.
                record = new SyncRecorder.SyncRecord(record.getLastUpdated(), currentPage + 1, totalRecords, Math.min(limitedRecord, totalPages));
                if (showNotification) {
                    showProgressNotification(totalRecords, Math.min(limitedRecord, totalPages * 50));
                }
            }
            // Saved after every page, so an interrupted run keeps its place for the next one.
            SyncRecorder.saveRecord(account.name, "case", record);
        } while (!(finish || isCancelled));
        // Ensures one case_sync_finish per run, including runs cancelled or ended before page 3.
        if (!finishBroadcasted) {
            getContext().sendBroadcast(new Intent("case_sync_finish"));
        }
    }

    /**
     * Refresh run: pages through cases changed since the saved sync time, always from page 1, and
     * touches no SyncRecorder record. refreshing_finish is broadcast after page 1. It stops on an
     * empty page, past 15000 cases, or once the reported page exceeds 10: pages 1 to 10 each
     * advance, so page 11 is the last fetched and at most 550 cases arrive.
     */
    private void refreshing(Account account, SyncResult syncResult)
            throws IOException, OperationApplicationException, RemoteException, JSONException {
        User user = User.getByUsernameOrEmail(account.name);
        int loggedUserId = user.userId;
        boolean finish = false;
        int currentPage = 1;
        int totalRecords = 0;

        do {
            JSONObject data = loadCases(account.name, SyncRecorder.getSyncTime(account.name, "case"), currentPage, -1);
            JSONArray records = data.getJSONArray("cases");
            saveCases(loggedUserId, records, syncResult, false);

            currentPage = data.getInt("page");
            if (currentPage == 1) {
                getContext().sendBroadcast(new Intent("refreshing_finish"));
            }

            if (records != null) {
                totalRecords += records.length();
            }

            if (totalRecords <= limitedRecord && records != null && records.length() != 0 && currentPage <= 10) {
                currentPage = currentPage + 1;
            } else {
                syncResult.moreRecordsToGet = false;
                finish = true;
            }
        } while (!(finish || isCancelled));
    }

    /**
     * Posts one page request for up to 50 cases of the user's organisation, adding patient_id and
     * last_updated_at only when they are positive. Every call is first recorded through
     * SyncRecorder.trackCallApiTime. Returns the response's data object only when the HTTP call
     * succeeds and the JSON success flag is true; anything else throws RemoteException, and a
     * missing user or token throws OperationApplicationException.
     */
    private JSONObject loadCases(String username, long lastUpdated, int page, long patientId)
            throws IOException, OperationApplicationException, RemoteException, JSONException {
        Log.i(TAG, "load case: " + lastUpdated + ", page " + page);

        SyncRecorder.trackCallApiTime(username, "case");
        final User user = User.getByUsernameOrEmail(username);
        if (user == null || user.accessToken == null) throw new OperationApplicationException();

        OkHttpClient client = NetworkUtil.okHttpClient();
        String url = Uri.withAppendedPath(ActivityUtil.getBaseUri(getContext()), "api/cases").toString();
        FormBody.Builder body = new FormBody.Builder()
                .add("org_identifier", user.orgIdentifier)
                .add("limit", "50")
                .add("page", String.valueOf(page));

        if (patientId > 0) {
            body.add("patient_id", String.valueOf(patientId));
        }
        if (lastUpdated > 0) {
            // lastUpdated is epoch milliseconds, formatted here as a timestamp with a numeric zone
            // offset.
            body.add("last_updated_at", DateUtil.dateToString(new Date(lastUpdated), "yyyy-MM-dd'T'HH:mm:ssZ"));
        }
        final Response response = client.newCall(new Request.Builder()
                .url(url)
                .header("x-access-token", user.accessToken)
                .post(body.build())
                .build())
                .execute();
        if (response.isSuccessful()) {
            // string() reads the whole body and closes it, so close() is only reached on the
            // failure path.
            String jsonStr = response.body().string();
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.optBoolean("success")) {
                return jsonObject.getJSONObject("data");
            }
        }
        response.close();
        throw new RemoteException();
    }

    /**
     * Builds one batch per page: unknown ids become inserts, and a known case becomes an update
     * only when the server's updated_at is later than the stored one or cannot be parsed; equal or
     * older copies are skipped and not counted. The batch goes through applyBatch, then observers
     * of the case URI are notified with network sync turned off.
     */
    private void saveCases(int loggedUserId, JSONArray records, SyncResult syncResult, boolean fromPatient)
            throws JSONException, RemoteException, OperationApplicationException {
        if (records != null) {
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.getJSONObject(i);
                Case product = Case.getById(jsonObject.getLong("id"));
                if (product != null) {
                    Date updatedAt = DateUtil.stringToDateWithoutTimeZone(jsonObject.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
                    if (updatedAt == null || product.getUpdatedAt().getTime() < updatedAt.getTime()) {
                        ContentProviderOperation op = product.update(jsonObject, loggedUserId, fromPatient);
                        batch.add(op);
                        syncResult.stats.numUpdates++;
                    }
                } else {
                    ContentProviderOperation op = Case.insert(jsonObject, loggedUserId, fromPatient);
                    batch.add(op);
                    syncResult.stats.numInserts++;
                }
            }
            applyBatch(resolver, "com.ralbelor.clickdermplus.provider.CaseProvider", batch);
            resolver.notifyChange(CaseProvider.CONTENT_URI, null, false);
        } else {
            syncResult.stats.numInserts += 0;
        }
    }

    /**
     * Posts or replaces the progress notification under NOTIFICATION_ID, so the done notification
     * later replaces it; nothing is shown when the app turns sync notifications off. Tapping it
     * opens the system sync settings.
     */
    private void showProgressNotification(int progress, int max) {
        if (!BaseAppHandler.getInstance().showSyncNotification()) return;
        Intent notificationIntent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
        notificationIntent.putExtra(android.provider.Settings.EXTRA_AUTHORITIES, new String[]{"com.ralbelor.clickdermplus.provider.PatientProvider"});
        PendingIntent pi = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating an existing channel id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("sync_cases", notificationManager);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "sync_cases")
                .setSmallIcon(R.drawable.ic_noti)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setContentTitle("Syncing cases")
                .setContentText(String.format("%s/%s", progress, max));
        builder.setContentIntent(pi);
        builder.setProgress(max, progress, false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void showDoneNotification() {
        if (!BaseAppHandler.getInstance().showSyncNotification()) return;
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("sync_cases", notificationManager);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "sync_cases")
                .setSmallIcon(R.drawable.ic_noti)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setContentTitle("Sync cases")
                .setContentText("Completed");
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Silent channel with no lights, vibration or sound, so the per-page progress updates do not
     * alert the user.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String id, NotificationManager manager) {
        String name = "Sync cases";
        String description = "Sync cases";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
        return channel;
    }


    /**
     * Queues a manual, expedited case sync for the named account; with isRefreshing true
     * onPerformSync runs the refresh loop instead of the full sync.
     */
    public static void performSync(Context context, String username, boolean isRefreshing) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(IS_REFRESHING, isRefreshing);
        ContentResolver.requestSync(AccountGenerator.createAccount(context, username), "com.ralbelor.clickdermplus.provider.CaseProvider", extras);
    }

    /**
     * Queues a sync limited to one patient; patientId must be above 0 or the full sync runs
     * instead, and lastUpdated 0 fetches all of that patient's cases.
     */
    public static void performSync(Context context, String username, long patientId, long lastUpdated) {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putLong("patient_id", patientId);
        extras.putLong("last_updated", lastUpdated);
        ContentResolver.requestSync(AccountGenerator.createAccount(context, username), "com.ralbelor.clickdermplus.provider.CaseProvider", extras);
    }
}
