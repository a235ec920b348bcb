/*
 * Pulls tasks changed since the last recorded sync time from the server's "api/tasks" endpoint,
 * page by page, and upserts them into the local task table through the task content provider. sync
 * drives the loop, getTasks makes one HTTP request per page, and saveTasks turns a page into a
 * batch of insert or update operations. One shared instance blocks overlapping runs with a flag
 * checked under its monitor, and cancel() is honoured between pages. The sync time is saved and a
 * "tasks_changed" broadcast is sent only when an empty page ends paging normally.
 */
package com.ralbelor.sync.helper;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Task;
import com.ralbelor.db.model.User;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.provider.TaskProvider;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSyncHelper extends BaseSyncHelper {

    private static final String TAG = "TASK_SYNC";

    private static TaskSyncHelper instance;
    private volatile boolean isSyncing = false;
    private volatile boolean isCancelled;


    public static TaskSyncHelper getInstance() {
        if (instance == null)
            instance = new TaskSyncHelper();

        return instance;
    }

    private TaskSyncHelper() {
    }

    /**
     * Runs sync for the logged-in user on a new thread without a SyncResult, so no stats are
     * counted.
     */
    public void async(Context context) {
        new Thread(() -> sync(context, UserInfo.getUserLoggedIn().email, null)).start();
    }

    public void sync(Context context, String email, SyncResult syncResult) {
        // Checking and setting the flag under the lock means a second call made while a run is
        // active returns immediately.
        synchronized (this) {
            if (isSyncing) return;
            isSyncing = true;
            isCancelled = false;
        }

        try {
            User user = User.getByUsernameOrEmail(email);
            if (user == null) {
                // This early return skips the reset at the end, so the flag is cleared here
                // instead.
                isSyncing = false;
                return;
            }
            long lastSync = SyncRecorder.getSyncTime(email, "task2");
            Date lastUpdatedDate = new Date(lastSync);

            Log.w(TAG, "Starting synchronization: " + email);

            // Captured before any request, so tasks changed during paging fall after the saved
            // time and are fetched again next run.
            long newTime = System.currentTimeMillis();
            int page = 1;
            boolean isFinished = false;

            do {
                Log.i(TAG, "load task page: " + page);

                // Each call is a blocking network request. An error response throws, which ends
                // the run through the catch below.
                List<Task> tasks = getTasks(context, user, lastUpdatedDate, page);

                // Paging stops on the first empty page. For example, 250 changed tasks arrive as
                // pages 1 to 3 (100, 100 and 50 records), then an empty page 4, so four requests
                // are made. Unlike events, the empty page is not saved.
                if (tasks.size() == 0) {
                    if (syncResult != null)
                        syncResult.moreRecordsToGet = false;
                    SyncRecorder.saveSyncTime(email, "task2", newTime);
                    // send broadcast
                    context.sendBroadcast(new Intent("tasks_changed"));
                    isFinished = true;
                } else {
                    // save to local database
                    saveTasks(context, tasks, syncResult);
                }

                // Cancellation is seen only after the current page is saved, and a cancelled run
                // keeps the old sync time.
                page++;
            } while (!isFinished && !isCancelled);

        } catch (final Exception ex) {
            // A thrown error, such as a missing token or a failed response, counts as one IO
            // exception. The stored sync time stays as it was, so the next run refetches from the
            // same point.
            Log.e(TAG, "Error synchronizing!", ex);
            if (syncResult != null)
                syncResult.stats.numIoExceptions++;
        }

        // Cleared on every exit path that reaches here, whether the run finished, failed or was
        // cancelled.
        isSyncing = false;
        Log.w(TAG, "Finished synchronization: " + email);
    }

    public void cancel() {
        isCancelled = true;
    }

    /**
     * Sends a POST form with limit 100, the page number and the last update time, authorised by
     * the user's access token. Each entry of data.tasks in the JSON reply becomes a Task owned by
     * the user. An empty list is returned only when the server sends an empty array; any other
     * failure throws.
     */
    private List<Task> getTasks(Context context, User user, Date lastUpdatedDate, int page) throws Exception {
        // Without a token no request is made, and the exception ends the sync run.
        if (user.accessToken == null) {
            throw new OperationApplicationException();
        }

        OkHttpClient client = NetworkUtil.okHttpClient();
        Uri uri = Uri.withAppendedPath(ActivityUtil.getBaseUri(context), "api/tasks");

        // The page size here must stay at 100; the empty-page stop rule in sync relies on pages
        // being filled in order.
        FormBody.Builder builder = new FormBody.Builder()
                .add("limit", String.valueOf(100))
                .add("page", String.valueOf(page))
                .add("last_updated_at", DateUtil.dateToString(lastUpdatedDate, "yyyy-MM-dd'T'HH:mm:ssZ"));

        Request request = new Request.Builder()
                .url(uri.toString())
                .header("x-access-token", user.accessToken)
                .post(builder.build()).build();

        Response response = client.newCall(request).execute();
        // A non-2xx status skips parsing and falls through to the RemoteException at the end.
        if (response.isSuccessful()) {
            String strResponse = response.body().string();
            JSONObject jsonResponse = new JSONObject(strResponse);
            // A 2xx reply whose "success" field is missing or false is logged as raw text and also
            // ends in a RemoteException.
            if (jsonResponse.optBoolean("success")) {

                JSONObject dataObject = jsonResponse.getJSONObject("data");
                JSONArray jsonArray = dataObject.getJSONArray("tasks");

                List<Task> tasks = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Task task = Task.fromJson(jsonObject);
                    // Every fetched task is tied to the syncing user by overwriting userId before
                    // it is stored.
                    task.userId = user.userId;
                    tasks.add(task);
                }
                return tasks;
            } else {
                Log.i(TAG, strResponse);
            }
        }

        // Reached only on failure; the response is closed before the exception is thrown.
        response.close();
        throw new RemoteException();
    }

    /**
     * Looks up each task by id. Existing rows are updated through a selection on their Id, and new
     * tasks are inserted. Stats counters rise as operations are queued. The whole page goes
     * through one applyBatch call, which may split it in two if it is too large. A null list does
     * nothing.
     */
    private void saveTasks(Context context, List<Task> tasks, SyncResult syncResult) throws RemoteException, OperationApplicationException {
        if (tasks != null) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();

            for (int i = 0; i < tasks.size(); i++) {
                Task task = tasks.get(i);
                ContentValues contentValues = task.toContentValues();

                Task existsTask = Task.getById(task.id);
                if (existsTask != null) {
                    batch.add(ContentProviderOperation
                            .newUpdate(TaskProvider.CONTENT_URI)
                            .withSelection("Id='" + existsTask.getId() + "'", null)
                            .withValues(contentValues)
                            .build());
                    if (syncResult != null) {
                        syncResult.stats.numUpdates++;
                    }
                } else {
                    batch.add(ContentProviderOperation
                            .newInsert(TaskProvider.CONTENT_URI)
                            .withValues(contentValues)
                            .build());
                    if (syncResult != null) {
                        syncResult.stats.numInserts++;
                    }
                }
            }

            ContentResolver contentResolver = context.getContentResolver();
            applyBatch(contentResolver, "com.ralbelor.clickdermplus.provider.TaskProvider", batch);
            // One notification for the task collection per saved page; false asks for no network
            // sync.
            contentResolver.notifyChange(TaskProvider.CONTENT_URI, null, false);
        }
    }
}
