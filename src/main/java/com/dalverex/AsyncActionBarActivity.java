/*
 * Keeps background tasks alive across activity recreation. onCreate adopts the list retained by
 * the previous instance and reattaches its tasks, retaining detaches them and passes the list on,
 * and onDestroy cancels only the tasks this activity still owns.
 */
package com.dalverex;

import android.os.Bundle;

import com.ralbelor.activity.BaseActivity;

public class AsyncActionBarActivity extends BaseActivity {
    protected DetachableTaskList tasks = new DetachableTaskList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            DetachableTaskList restored = (DetachableTaskList) getLastCustomNonConfigurationInstance();
            tasks.doRestore(this, restored);
        }
        catch(Exception e) {}
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        return tasks.doRetain(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change, retaining runs before onDestroy and clears each task's owner,
        // so tasks are cancelled here only when no retain came first.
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
