/*
 * Base view for a question in a chain of dependent questions. It fetches its options in a
 * LoadDataTask and hands them to subclass hooks. loadData cancels any running task and starts a
 * new one. onPreExecute calls showLoading and onPostExecute calls stopLoading. A parsed success
 * reaches showResult, while a failure calls showError and, if enabled, schedules another loadData
 * one second later. Options come from the series API when online, or from locally synced
 * SeriesOption rows walked through the earlier answers when offline, and both take the same JSON
 * shape.
 */
package com.ralbelor.view;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.SeriesOption;
import com.ralbelor.net.ApiTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.procedure.SeriesV2Element;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SeriesQuestion extends LinearLayout {
    public SeriesV2Element.Question question;
    protected OnItemSelectedListener onItemSelectedListener;
    protected LoadDataTask task;
    /**
     * Earlier answers keyed by question position as a string, sent with the request and walked
     * offline.
     */
    protected Map<String, String> preQuestionsData;
    protected String filterTab;
    protected String answer;
    private boolean retryWhenError;
    /**
     * Created with no looper argument, so retries run on the looper of the thread that built the
     * view.
     */
    private final Handler retryHandler = new Handler();
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    public SeriesQuestion(Context context, SeriesV2Element.Question q, String filterTab) {
        super(context);
        this.question = q;
        this.filterTab = filterTab;
    }

    public void setPreQuestionsData(Map<String, String> data) {
        this.preQuestionsData = data;
    }

    public void setRetryWhenError(boolean retryWhenError) {
        this.retryWhenError = retryWhenError;
    }

    public void loadData() {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
        // The context must be an Activity, or the cast throws.
        task = new LoadDataTask((Activity) getContext());
        // Runs on the shared thread pool, so several questions can load at once.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reset() {
        answer = null;
        destroy();
    }

    protected void appendData(Map<String, String> data) {
        // filter_tab is sent only when a tab is set. Subclasses add their own entries before
        // calling this.
        if (!TextUtils.isEmpty(filterTab)) {
            data.put("filter_tab", filterTab);
        }
    }

    public void destroy() {
        retryHandler.removeCallbacks(retryRunnable);
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Does nothing here. Subclasses that show an answer override it.
     */
    public void setSelectedOption(String answer) {

    }

    protected abstract void showResult(List<LocalizedItem> result);

    protected abstract void showLoading();

    protected abstract void stopLoading();

    protected abstract void showError();

    class LoadDataTask extends ApiTask {
        public LoadDataTask(Activity ctx) {
            super(ctx);
        }

        @Override
        protected String getApiLink() {
            return "api/series";
        }

        @Override
        protected ArrayList<NameValuePair> getParams() {
            ArrayList<NameValuePair> params = super.getParams();

            params.add(new BasicNameValuePair("search_id", String.valueOf(question.searchId)));

            // Non-searchable questions send the position one lower. For example, position 3 is
            // sent as "2".
            if (question.searchable) {
                params.add(new BasicNameValuePair("position", String.valueOf(question.position)));
            } else {
                params.add(new BasicNameValuePair("position", String.valueOf(question.position - 1)));
            }
            params.add(new BasicNameValuePair("searchable", String.valueOf(question.searchable)));

            Map<String, String> data = new HashMap<>();

            // Earlier answers go in first, so appendData can add to them or overwrite a key.
            if (preQuestionsData != null) {
                data.putAll(preQuestionsData);
            }
            appendData(data);

            Gson gson = new Gson();

            // The merged map travels as one JSON string parameter.
            String strData = gson.toJson(data);
            params.add(new BasicNameValuePair("data", strData));
            params.add(new BasicNameValuePair("lang", UserInfo.getLanguage()));

            return params;
        }

        @Override
        protected JSONRequest.Response doInBackground(String... params) {
            if (!NetworkUtil.hasNetConnectivity(ctx)) {
                // Check offline data
                try {
                    // A synced row of a sheet starts with the sheet (index -1), so the walk starts
                    // from the chosen sheet's option.
                    SeriesOption preOption = TextUtils.isEmpty(filterTab) ? null : SeriesOption.get(question.searchId, filterTab, -1, -1);
                    // Each earlier answer i is looked up under the option found for the previous
                    // step, with -1 when none was found. For example, position 2 walks answers 0
                    // and 1, and the last match becomes the parent for this question's options.
                    for (int i = 0; i < question.position; i++) {
                        String answer = preQuestionsData.get(String.valueOf(i));
                        preOption = SeriesOption.get(question.searchId, answer, i, preOption != null ? preOption.getId() : -1);
                    }

                    // Options for this position under the last matched parent, or under -1 when
                    // the chain found nothing.
                    List<SeriesOption> options = SeriesOption.getOptions(question.searchId, question.position, preOption != null ? preOption.getId() : -1);

                    // Mirrors the server reply shape, so onSuccess parses both sources the same
                    // way.
                    JSONObject jOptions = new JSONObject();
                    jOptions.put("success", true);

                    JSONArray jArray = new JSONArray();

                    // Offline items carry only a title, so they parse with en set and translated
                    // null.
                    for (SeriesOption option : options) {
                        JSONArray item = new JSONArray();
                        item.put(option.title);
                        jArray.put(item);
                    }
                    jOptions.put("data", jArray);

                    return new JSONRequest.Response(jOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unlike the online branch, offline failures are also reported to Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    exception = e;
                    return null;
                }
            } else {
                try {
                    Uri baseUri = ActivityUtil.getBaseUri(ctx);
                    Uri uri = Uri.withAppendedPath(baseUri, getApiLink());

                    JSONRequest getRequest = new JSONRequest(uri, getParams());

                    return getRequest.okHttpGo(ctx);
                } catch (Exception e) {
                    exception = e;
                    return null;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected void onPostExecute(JSONRequest.Response result) {
            super.onPostExecute(result);

            // Runs after the base post-execute step for any finished task, but not for a cancelled
            // one, since AsyncTask then calls onCancelled instead.
            stopLoading();
        }

        @Override
        protected void onSuccess(JSONObject result) {
            // A reply without success true is handled like an error: showError runs, then a
            // possible retry.
            if (result.optBoolean("success")) {
                // Success
                List<LocalizedItem> rs = new ArrayList<>();

                JSONArray jRS = result.optJSONArray("data");

                if (jRS != null) {
                    for (int i = 0; i < jRS.length(); i++) {
                        // Each entry is an array [en, translated]. A missing or non-array entry
                        // still adds an item with null fields.
                        JSONArray jItem = jRS.optJSONArray(i);
                        LocalizedItem item = new LocalizedItem();

                        if (jItem != null) {
                            if (jItem.length() > 0) {
                                item.en = jItem.optString(0);
                            }
                            if (jItem.length() > 1) {
                                item.translated = jItem.optString(1);
                            }
                        }
                        rs.add(item);
                    }
                }
                showResult(rs);
            } else {
                showError();
                retry();
            }
        }

        @Override
        protected void onError(Exception ex) {
            super.onError(ex);

            showError();
            retry();
        }

        private void retry() {
            // Removing first keeps at most one retry pending, so repeated failures do not stack
            // timers.
            if (retryWhenError) {
                retryHandler.removeCallbacks(retryRunnable);
                retryHandler.postDelayed(retryRunnable, 1000);
            }
        }
    }

    public interface OnItemSelectedListener {
        /**
         * In SearchableQuestion, a list pick sends selected=true, fromUser=true, an auto-filled
         * single option sends false, true, and debounced typing sends false, false.
         */
        void onItemSelected(SeriesQuestion question, String value, boolean selected, boolean fromUser);

        void onNothingSelected(SeriesQuestion question);
    }

    public static class LocalizedItem {
        public String en;
        public String translated;

        public LocalizedItem() {
        }

        public LocalizedItem(String en) {
            this.en = en;
        }

        public LocalizedItem(String en, String translated) {
            this.en = en;
            this.translated = translated;
        }

        /**
         * Falls back to en when no translation is present. toString returns the same text.
         */
        public String getTranslated() {
            if (!TextUtils.isEmpty(translated)) {
                return translated;
            }
            return en;
        }

        @Override
        public String toString() {
            return getTranslated();
        }
    }
}
