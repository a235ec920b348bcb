/*
 * Ties a list of background tasks to this activity's lifecycle, hands it from one instance to the
 * next across a configuration change, and cancels the tasks still owned here when the activity is
 * destroyed.
 */
package com.dalverex;

import android.os.Bundle;

import com.ralbelor.activity.BaseActivity;

public class AsyncActivity extends BaseActivity {
    protected DetachableTaskList tasks = new DetachableTaskList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is null on a fresh start, and doRestore then only reattaches the tasks already in
        // the list.
        DetachableTaskList restored = (DetachableTaskList) getLastCustomNonConfigurationInstance();
        tasks.doRestore(this, restored);
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        return tasks.doRetain(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tasks.doDestroy(this, true);
    }

    public void startAsyncTask(DetachableTask<?,?,?> task) {
        tasks.add(task);
    }

    /**
     * Returns the tasks that are still active.
     */
    public Iterable<DetachableTask<?,?,?>> getAsyncTasks() {
        tasks.expire();
        return tasks;
    }
}
