/*
 * Pulls patient records from the server's "api/patients" endpoint page by page and writes them
 * into the local patient provider as batched insert and update operations. A normal sync resumes
 * from the record stored through SyncRecorder, saves an updated record after every page, and shows
 * progress and completion notifications for large downloads. A refresh, chosen by the
 * IS_REFRESHING extra, starts at page 1 from the newest local update time, stores no record and
 * shows no notifications. Both loops check a volatile cancel flag, set by onSyncCanceled, between
 * pages. Broadcasts mark the start and finish of a normal sync and each saved page.
 */
package com.ralbelor.sync.adapter;

import android.accounts.Account;
import android.annotation.TargetApi;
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
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.User;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.sync.provider.PatientProvider;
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

public class PatientSyncAdapter extends BaseSyncAdapter {
    private static final String TAG = "PATIENT_SYNC_ADAPTER";
    private static final String IS_REFRESHING = "IS_REFRESHING";
    private static final int NOTIFICATION_ID = 100;
    private final ContentResolver resolver;
    /**
     * Set by onSyncCanceled, which can run on another thread, and read between pages by both
     * loops; volatile so the sync thread sees the change.
     */
    private volatile boolean isCancelled;
    /**
     * Cap on records counted in one normal sync, including progress carried over from a resumed
     * record; it also bounds the total shown in the progress notification.
     */
    private int limitedRecord = 15000;

    public PatientSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        resolver = context.getContentResolver();
    }

    public PatientSyncAdapter(Context context, boolean autoInitialize) {
        this(context, autoInitialize, false);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Cleared at the start of each run so a cancellation from an earlier sync on this instance
        // does not stop this one after its first page.
        this.isCancelled = false;
        // Without Wi-Fi the run is counted as an I/O error and ends before any broadcast or
        // request.
        if (!NetworkUtil.isWifiConnected(getContext())) {
            syncResult.stats.numIoExceptions++;
            Log.i(TAG, "No wifi connection, stop sync");
            return;
        }
        // With no matching local user there is no token or org to call the server with, so the run
        // ends silently with no stats changed.
        User user = User.getByUsernameOrEmail(account.name);
        if (user == null) {
            return;
        }

        int userId = user.userId;
        if (extras != null && extras.getBoolean(IS_REFRESHING, false)) {
            refreshing(account, userId, syncResult);
            return;
        }
        Log.w(TAG, "Starting synchronization: " + account.name + ", " + userId);
        SyncRecorder.SyncRecord record;
        try {
            getContext().sendBroadcast(new Intent("patient_sync_start"));

            // load things from server to database.
            boolean isFinished = false;
            // A stored record lets an interrupted sync resume at its saved page, progress and
            // filter time; with nothing stored it is (0, 1, 0, 0), a full download from page 1.
            record = SyncRecorder.getRecord(account.name, SyncRecorder.PATIENT);
            int totalLoaded = record.getProgress();
            do {
                JSONObject data = loadPatients(account.name, record.getLastUpdated(), record.getPageIndex());
                JSONArray array = data.getJSONArray("patients");
                savePatients(userId, array, syncResult);
                int page = data.getInt("page");
                int total = data.getInt("total");
                // Only on page 1, the first item's updated_at is saved as this account's patient
                // sync time.
                if (page == 1 && array != null && array.length() > 0) {
                    JSONObject item = array.optJSONObject(0);
                    Date updateDate = DateUtil.stringToDateWithoutTimeZone(item.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
                    if (updateDate != null) {
                        SyncRecorder.saveSyncTime(account.name, SyncRecorder.PATIENT, updateDate.getTime());
                    }
                }

                if (array != null) {
                    totalLoaded += array.length();
                }

                // On page 1 of a full download (lastUpdated 0) the case_sync_finish broadcast is
                // sent.
                if (page == 1 && record.getLastUpdated() == 0) {
                    getContext().sendBroadcast(new Intent("case_sync_finish"));
                }
                // Notifications are shown only for a full download or when the server reports more
                // than 100 matching patients; an incremental sync with total 40 shows none, one
                // with total 250 shows progress.
                boolean needUpdate = (total > 100) || record.getLastUpdated() == 0;
                // Example with full pages of 100 from progress 0: after page 150 totalLoaded is
                // 15000, not above the cap, so page 151 is fetched and 15100 ends the loop; an
                // empty or missing page also ends it.
                if (totalLoaded > limitedRecord || array == null || array.length() == 0) {
                    isFinished = true;

                    // reset the record so the next sync starts from the latest update
                    record = new SyncRecorder.SyncRecord(Patient.getLastUpdatedTime(), 1, 0, 0);
                    // Reports to the framework that nothing more is pending.
                    syncResult.moreRecordsToGet = false;
                    if (needUpdate) {
                        showDoneNotification();
                    }
                    // Runs only once the loop ends normally, not on cancellation or error.
                    Patient.checkToDeleteOldData();
                } else {
                    // Keeps the same lastUpdated so every page uses the same filter; for example
                    // total 420 after page 2 gives (lastUpdated, 3, 200, 420).
                    record = new SyncRecorder.SyncRecord(record.getLastUpdated(), page + 1, totalLoaded, Math.min(limitedRecord, total));
                    if (needUpdate) {
                        showProgressNotification(totalLoaded, Math.min(limitedRecord, total));
                    }
                }

                // Saved after every page, so a cancelled or failed run resumes at the next page.
                SyncRecorder.saveRecord(account.name, SyncRecorder.PATIENT, record);
                if (isFinished) break;
                // Checked only after the page in flight is saved, so cancelling never drops a
                // fetched page.
                if (this.isCancelled) {
                    break;
                }
            } while (true);
        } catch (IOException e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numParseExceptions++;
        } catch (RemoteException | OperationApplicationException e) {
            // These come from loadPatients (no user or token, unsuccessful response, success not
            // true) or from savePatients, and are counted as auth errors.
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numAuthExceptions++;
        } catch (Exception e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numIoExceptions++;
        }

        Log.w(TAG, "Finished synchronization: " + account.name);
        // Sent after every normal run that got past the user check, including caught errors, but
        // not after a refresh or an early return.
        getContext().sendBroadcast(new Intent("patient_sync_finish"));
    }

    @Override
    public void onSyncCanceled() {
        super.onSyncCanceled();
        // Only raises the flag; the current request and batch still complete before a loop sees
        // it.
        this.isCancelled = true;
    }

    /**
     * Refresh path: fetches from page 1 using the newest local update time, never reads or writes
     * the SyncRecorder record and shows no notifications. Exceptions other than the three caught
     * types propagate out of onPerformSync.
     */
    private void refreshing(Account account, int userId, SyncResult syncResult) {
        Log.w(TAG, "Starting refreshing: " + account.name + ", " + userId);
        try {
            // load things from server to database.
            boolean isFinished = false;
            int totalLoaded = 0;
            int pageIndex = 1;
            long lastUpdated = Patient.getLastUpdatedTime();
            do {
                JSONObject data = loadPatients(account.name, lastUpdated, pageIndex);
                JSONArray array = data.getJSONArray("patients");
                savePatients(userId, array, syncResult);
                if (array != null) {
                    totalLoaded += array.length();
                }

                // Example with full pages of 100: three pages give 300, which is not above 300, so
                // a fourth is fetched and 400 ends the refresh.
                if (totalLoaded > 300 || array == null || array.length() == 0) {
                    isFinished = true;
                    syncResult.moreRecordsToGet = false;
                } else {
                    // A refresh case sync is requested once, after a first page that has records
                    // and does not end the refresh.
                    if (pageIndex == 1) {
                        CaseSyncAdapter.performSync(getContext(), account.name, true);
                    }
                    pageIndex++;
                }

                if (isFinished) break;
            } while (!this.isCancelled);
        } catch (IOException e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numParseExceptions++;
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Error synchronizing!", e);
            syncResult.stats.numAuthExceptions++;
        }

        Log.w(TAG, "Finished refreshing: " + account.name);
    }

    /**
     * Each call first bumps the API call counter, then POSTs org_identifier, limit 100 and page
     * with the user's access token and returns the response's "data" object. A missing user or
     * token throws OperationApplicationException; a non-2xx status or a success flag that is not
     * true throws RemoteException.
     */
    private JSONObject loadPatients(String account, long lastUpdated, int pageIndex) throws IOException,
            OperationApplicationException, RemoteException, JSONException {
        Log.i(TAG, "load patient: " + lastUpdated + ", page " + pageIndex);
        SyncRecorder.trackCallApiTime(account, SyncRecorder.PATIENT);

        User user = User.getByUsernameOrEmail(account);
        if (user == null || user.accessToken == null) {
            throw new OperationApplicationException();
        }

        final OkHttpClient client = NetworkUtil.okHttpClient();

        final String url = Uri.withAppendedPath(ActivityUtil.getBaseUri(getContext()), "api/patients").toString();

        FormBody.Builder formBodyBuilder = new FormBody.Builder()
                .add("org_identifier", user.orgIdentifier)
                .add("limit", "100")
                .add("page", String.valueOf(pageIndex));
        // A lastUpdated of 0 means a full download, so the filter is left out.
        if (lastUpdated > 0) {
            formBodyBuilder.add("last_updated_at", DateUtil.dateToString(new Date(lastUpdated), "yyyy-MM-dd'T'HH:mm:ssZ"));
        }

        final Request request = new Request.Builder().url(url)
                .header("x-access-token", user.accessToken)
                .post(formBodyBuilder.build())
                .build();

        final Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            // Reading the body with string() also closes it, so the explicit close below is needed
            // only on the failure path.
            String ret = response.body().string();
            JSONObject jsonObject = new JSONObject(ret);
            if (jsonObject.optBoolean("success")) {
                return jsonObject.getJSONObject("data");
            }
        }
        response.close();
        throw new RemoteException();
    }

    /**
     * For each item, an existing patient found by identifier is updated only when the server copy
     * is newer, and an unknown identifier is inserted. The whole page goes to the provider in one
     * batch, after which observers and the patients_changed broadcast are notified even if the
     * batch was empty; a null array skips all of this.
     */
    private void savePatients(int userId, JSONArray array, SyncResult syncResult) throws JSONException, RemoteException, OperationApplicationException {
        if (array != null) {
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                final Patient patient = Patient.getByIdentifier(object.getString("identifier"));
                if (patient != null) {
                    final Date dt = DateUtil.stringToDateWithoutTimeZone(object.getString("updated_at"), "yyyy-MM-dd'T'HH:mm:ss");
                    // Example: local 10:00 and server 09:59 is skipped as stale; an updated_at
                    // that fails to parse always forces the update.
                    if (dt == null || patient.getUpdatedAt().getTime() < dt.getTime()) {
                        batch.add(patient.update(userId, object));
                        syncResult.stats.numUpdates++;
                    }
                } else {
                    batch.add(Patient.insert(userId, object));
                    syncResult.stats.numInserts++;
                }
            }

            applyBatch(resolver, "com.ralbelor.clickdermplus.provider.PatientProvider", batch);

            resolver.notifyChange(PatientProvider.CONTENT_URI, null, false);
            getContext().sendBroadcast(new Intent("patients_changed"));
        } else {
            syncResult.stats.numInserts += 0;
        }
    }

    /**
     * Does nothing when the app setting disables sync notifications. Tapping opens sync settings
     * filtered to the patient authority, and the bar shows progress out of total, such as 200/420.
     */
    private void showProgressNotification(int progress, int total) {
        if (!BaseAppHandler.getInstance().showSyncNotification()) {
            return;
        }

        Intent gotoSettings = new Intent(Settings.ACTION_SYNC_SETTINGS);
        gotoSettings.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{"com.ralbelor.clickdermplus.provider.PatientProvider"});
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, gotoSettings, 0);

        // get the notification manager
        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "sync_patients";
        // Channels are required from Android O; creating it on each call is harmless because
        // re-creating an existing channel id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId, notificationManager);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId)
                .setSmallIcon(R.drawable.ic_noti)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setContentTitle("Syncing patients")
                .setContentText(String.format("%s/%s", progress, total));

        builder.setContentIntent(pendingIntent);

        builder.setProgress(total, progress, false);

        android.app.Notification notification = builder.build();
        // Shares NOTIFICATION_ID with the done notification, so each call replaces the previous
        // one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Replaces the progress notification through the shared id and has no tap action.
     */
    private void showDoneNotification() {
        if (!BaseAppHandler.getInstance().showSyncNotification()) {
            return;
        }

        // get the notification manager
        NotificationManager notificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "sync_patients";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId, notificationManager);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), channelId)
                .setSmallIcon(R.drawable.ic_noti)
                .setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                .setContentTitle("Sync patients")
                .setContentText("Completed");

        android.app.Notification notification = builder.build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String id, NotificationManager notificationManager) {
        String channelName = "Sync patients";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel notificationChannel = new NotificationChannel(id, channelName, importance);
        notificationChannel.setDescription("Sync patients");
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        notificationManager.createNotificationChannel(notificationChannel);

        return notificationChannel;
    }

    /**
     * Requests an immediate manual sync of the patient authority; isRefresh is carried in the
     * extras and picks the refresh path in onPerformSync.
     */
    public static void performSync(Context context, String account, boolean isRefresh) {
        final Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(IS_REFRESHING, isRefresh);
        ContentResolver.requestSync(AccountGenerator.createAccount(context, account),
                "com.ralbelor.clickdermplus.provider.PatientProvider", extras);
    }
}
