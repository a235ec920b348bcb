/*
 * Fetches the series options for one search page by page from the server and stores each returned
 * row as a chain of linked SeriesOption records. onHandleWork loops over pages, calling loadSeries
 * and saving the next page number and the sync status after each one, so a later run resumes where
 * the last one stopped. A volatile cancel flag, set by onDestroy or by a logout event, is checked
 * only between pages. Any failure ends the loop and leaves the last saved status and page.
 */
package com.ralbelor.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.db.model.User;
import com.ralbelor.model.event.MessageEvent;
import com.ralbelor.util.ActivityUtil;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesSyncService extends JobIntentService {
    private static final String TAG = "SeriesSyncService";
    /**
     * All work for this class is enqueued under this one fixed job id.
     */
    private static final int JOB_ID = 99;

    private volatile boolean isCancelled;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, SeriesSyncService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate");

        isCancelled = false;
        // Registering here is what lets onEvent receive logout messages while the service is
        // alive.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestroy");

        isCancelled = true;
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEvent(MessageEvent event) {

        if (event.message.equalsIgnoreCase("logout")) {
            Log.i(TAG, "onLogout");
            // The page already in progress finishes; the loop stops before requesting the next
            // one.
            isCancelled = true;
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Defaults to -1 when the extra is missing, and then a lookup is attempted with that id.
        int searchId = intent.getIntExtra("search_id", -1);

        SeriesQuestion seriesQuestion = SeriesQuestion.getBySearchId(searchId);
        User currentUser = UserInfo.getUserLoggedIn();
        if (seriesQuestion == null || currentUser == null)
            return;

        try {
            boolean finished;
            do {
                int loadingCount = loadSeries(currentUser.email, searchId, seriesQuestion.page);

                // An empty page marks the end: with 250 rows and a limit of 100, pages return 100,
                // 100, 50, then 0, and only then is the status set to done.
                finished = (loadingCount == 0);

                // The page is advanced and saved even on the final empty page, so the stored page
                // points past the last fetched one.
                seriesQuestion.page++;
                seriesQuestion.syncStatus = finished ? SeriesQuestion.SYNC_STATUS_DONE : SeriesQuestion.SYNC_STATUS_IN_PROGRESS;
                seriesQuestion.save();
            } while (!finished && !isCancelled);

        } catch (Exception e) {
            // This also catches the RuntimeExceptions thrown for failed responses and
            // NumberFormatException from non-numeric keys.
            e.printStackTrace();
        }
    }

    private int loadSeries(String username, int search_id, int page) throws IOException, JSONException {
        Log.i(TAG, "load series page " + page);


        OkHttpClient client = new OkHttpClient();

        String url = Uri.withAppendedPath(ActivityUtil.getBaseUri(getApplicationContext()), "api/all_series").toString();

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("email", username)
                .add("password", UserInfo.getPassword())
                .add("search_id", String.valueOf(search_id))
                .add("limit", "100")
                .add("page", String.valueOf(page));

        Request request = new Request.Builder().url(url).post(formBuilder.build()).build();

        Response response = client.newCall(request).execute();

        if (response.isSuccessful()) {
            String result = response.body().string();
            JSONObject jsonObject = new JSONObject(result);

            if (jsonObject.optBoolean("success")) {
                return saveSeriesOptions(search_id, jsonObject.getJSONArray("data"));
            } else {
                // A response that is not successful, or lacks the flag, is turned into an
                // exception so the page loop stops.
                throw new RuntimeException("failed");
            }
        } else {
            response.close();
            throw new RuntimeException("failed");
        }
    }

    private int saveSeriesOptions(int searchId, JSONArray data) throws JSONException {

        for (int i = 0; i < data.length(); i++) {
            JSONObject pathObject = data.getJSONObject(i);

            List<SeriesOption> list = new ArrayList<>();
            Iterator<String> keys = pathObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each row is an object whose keys are numeric level indexes, each mapped to the
                // option's text.
                int index = Integer.parseInt(key);
                String value = pathObject.optString(key);

                SeriesOption option = new SeriesOption(
                        searchId, value, index, -1L
                );

                list.add(option);
            }

            Collections.sort(list, new Comparator<SeriesOption>() {
                @Override
                public int compare(SeriesOption o1, SeriesOption o2) {
                    // Three-way compare on index, so the options sort by level in ascending order.
                    return o1.index < o2.index ? -1 : o1.index == o2.index ? 0 : 1;
                }
            });

            for (int j = 0; j < list.size(); j++) {
                SeriesOption option = list.get(j);

                int prevIndex = j - 1;
                if (prevIndex >= 0) {
                    // Each option's parent is the previous option in sorted order:
                    // {"1":"A","0":"B"} sorts to B, A, and A's parent becomes B's id.
                    option.parentId = list.get(prevIndex).getId();
                }

                // The stored record is put back in the list so the next option takes its parent id
                // from the record that actually exists.
                option = option.saveIfNotExist();
                list.set(j, option);
            }

        }

        // Returns the number of rows, not the number of options, because the caller compares it
        // with zero.
        return data.length();
    }
}
