/*
 * An AsyncTask whose owning activity can be dropped and replaced, so the task can outlive a
 * configuration change. The static helpers match the activity callbacks: doRetain detaches a task
 * from its owner, doRestore attaches it to the new activity, and doDestroy cancels it only if that
 * activity still owns it.
 */
package com.dalverex;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.RejectedExecutionException;

public abstract class DetachableTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {
    protected Context ctx;
    /**
     * This is null while detached. isAttached and cancelIfOwned compare against it.
     */
    protected Activity owner;

    /**
     * The unchecked cast trusts the caller's type. Only a task with no owner is attached, so a
     * task held by another activity keeps its owner.
     */
    public static <Task extends DetachableTask<?, ?, ?>> Task doRestore(Object obj, Activity activity) {
        @SuppressWarnings("unchecked")
        Task task = (Task) obj;
        if (task != null && !task.isAttached())
            task.attach(activity);
        return task;
    }

    /**
     * Detaches only when called by the owner. The task is handed on only while unfinished;
     * otherwise the result is null.
     */
    public static Object doRetain(DetachableTask<?, ?, ?> obj, Activity activity) {
        if (obj != null)
            if (activity == obj.owner)
                obj.detach();
        return (isActive(obj)) ? obj : null;
    }

    public static boolean doDestroy(DetachableTask<?, ?, ?> obj, Activity activity, boolean cancel) {
        if (obj != null)
            return obj.cancelIfOwned(activity, cancel);
        return false;
    }

    protected DetachableTask(Activity owner) {
        // The application context outlives the activity, so __ can still resolve strings after
        // detach.
        this.ctx = owner.getApplicationContext();
        // attach is overridable, so a subclass override runs here before the subclass's own field
        // initializers.
        attach(owner);
    }

    protected String __(int id) {
        return id == 0 ? "" : ctx.getString(id);
    }

    public void detach() {
        attach(null);
    }

    public boolean isAttached() {
        return owner != null;
    }

    public boolean cancelIfOwned(Activity activity, boolean killIfRunning) {
        if (activity == owner)
            return cancel(killIfRunning);
        return false;
    }

    public static boolean isActive(AsyncTask<?, ?, ?> task) {
        return task != null && task.getStatus() != Status.FINISHED;
    }

    public void attach(Activity owner) {
        this.owner = owner;
    }

    @Override
    protected void onCancelled() {
        detach();
    }

    /**
     * On API 11 and up the task goes to the shared thread pool so several tasks can run at once.
     * If the pool rejects it, plain execute is used.
     */
    public AsyncTask<Params,Progress,Result> executeInParallel( Params... params )
    {
        try {
            if (Build.VERSION.SDK_INT < 11)
                return super.execute(params);
            else
                return super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } catch(RejectedExecutionException e) {
            return super.execute(params);
        }
    }

}
