/*
 * Lists notifications from the local store first and then from LoadNotificationTask. Whenever a
 * non-empty list is shown, a MarkReadTask marks every local notification read, calls the mark-read
 * API and, on success, sets the app badge count to zero. Each load therefore can start two
 * MarkReadTask runs, one for the cached list and one for the loaded list. A click on a
 * notification is handed to BaseAppHandler, and onDestroy cancels the latest load and mark-read
 * tasks.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ralbelor.ClickApplication;
import com.ralbelor.adapter.NotificationAdapter;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.asynctask.LoadNotificationTask;
import com.ralbelor.db.model.Notification;
import com.ralbelor.fragment.base.ListFragment;
import com.ralbelor.net.ApiTask;
import com.ralbelor.net.JSONRequest;

import java.util.List;

import org.json.JSONObject;

public class NotificationListFragment extends ListFragment<Notification, NotificationAdapter>
        implements LoadNotificationTask.OnLoadNotificationListener, NotificationAdapter.OnItemClickListener {
    private LoadNotificationTask loadDataTask;
    private MarkReadTask markReadTask;

    public NotificationListFragment() {

    }

    @Override
    protected void onLoadData(boolean isRefreshing) {
        super.onLoadData(isRefreshing);
        // The cached list is shown at once, without waiting for the network load; when it is null
        // or empty, nothing is shown until onCompleted runs.
        List<Notification> notifications = Notification.get();
        if (notifications != null && !notifications.isEmpty()) {
            onLoadCompleted(notifications);
            markReadTask = new MarkReadTask(getActivity());
            markReadTask.execute();
        }

        // The load runs on every call, even after a cached list was shown, and its result replaces
        // the list through onCompleted.
        loadDataTask = new LoadNotificationTask(getActivity());
        loadDataTask.setOnLoadNotificationListener(this);
        loadDataTask.execute();
    }

    @Override
    protected NotificationAdapter createAdapter(List<Notification> items) {
        NotificationAdapter adapter = new NotificationAdapter(getActivity(), items, this);
        return adapter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadDataTask != null) {
            loadDataTask.cancel(true);
        }

        if (markReadTask != null) {
            markReadTask.cancel(true);
        }
    }

    /**
     * The list is passed to onLoadCompleted even when it is null and the exception is set.
     * Mark-read only runs for a non-empty list while the fragment still has an activity.
     */
    @Override
    public void onCompleted(List<Notification> notifications, Exception exc) {
        onLoadCompleted(notifications);
        if (notifications != null && !notifications.isEmpty() && getActivity() != null) {
            markReadTask = new MarkReadTask(getActivity());
            markReadTask.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks up the adapter item at the clicked position and passes it to the model-based
        // handler below.
        onItemClick(adapter.getItem(position));
    }

    @Override
    public void onItemClick(Notification model) {
        BaseAppHandler.getInstance().openNotification(getActivity(), model);
    }

    private class MarkReadTask extends ApiTask {

        public MarkReadTask(Activity activity) {
            super(activity, null);
        }

        @Override
        protected JSONRequest.Response doInBackground(String... params) {
            // Runs on the task's background thread, so the local store is marked read before the
            // base task's own background work builds the response.
            Notification.markAllRead();
            return super.doInBackground(params);
        }

        @Override
        protected void onSuccess(JSONObject response) {
            Log.i("Notification", "mark read successfully!");
            // Runs only on success and sets the badge to zero with an empty label; an error falls
            // back to ApiTask's handling and leaves the badge as it was.
            ClickApplication.getInstance().updateBadgeCount(0, "");
        }

        @Override
        protected void onError(Exception error) {
            super.onError(error);
        }

        @Override
        protected String getApiLink() {
            return "api/mark_read_notification";
        }
    }
}
