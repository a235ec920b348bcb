/*
 * Holds one activity's detachable tasks and applies DetachableTask's retain, restore and destroy
 * helpers to each of them. The list object itself is what the activity retains, and the next
 * activity copies its entries in doRestore.
 */
package com.dalverex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;

public class DetachableTaskList implements Iterable<DetachableTask<?,?,?>> {
    private ArrayList<DetachableTask<?,?,?>> tasks = new ArrayList<DetachableTask<?,?,?>>();

    public void add( DetachableTask<?,?,?> task )
    {
        // Expiring first keeps finished tasks from piling up as new ones are added.
        expire();
        tasks.add(task);
    }

    public void remove( DetachableTask<?,?,?> task )
    {
        tasks.remove(task);
    }

    /**
     * Remove finished items from the current tasks list.
     */
    public void expire()
    {
        // Walks backward so that removing index i does not shift entries that are still unchecked.
        for ( int i=tasks.size()-1; i>=0; --i )
            if ( !DetachableTask.isActive(tasks.get(i)) )
                tasks.remove(i);
    }

    /**
     * Returns the list itself even when it is empty, so the next instance always receives a list.
     */
    public Object doRetain(Activity activity)
    {
        expire();
        for ( DetachableTask<?,?,?> task : this )
            DetachableTask.doRetain(task, activity);
        return this;
    }

    /**
     * Cancels only the tasks still owned by activity. Entries are not removed.
     */
    public void doDestroy(Activity activity, boolean killIfRunning)
    {
        for ( DetachableTask<?,?,?> task : this )
            DetachableTask.doDestroy(task, activity, killIfRunning);
    }

    public void doRestore(Activity activity)
    {
        for ( DetachableTask<?,?,?> task : this )
            DetachableTask.doRestore(task, activity);
    }

    /**
     * Inject tasks, then restore activity for all.
     *
     * - onCreate should call this method.
     * - onRetainCustomNonConfigurationInstance should call doRetain()
     */
    public void doRestore(Activity activity, DetachableTaskList retained)
    {
        // addAll copies the retained entries, so later expire calls on either list do not affect
        // the other.
        if ( retained != null ) tasks.addAll(retained.tasks);
        doRestore(activity);
    }

    @Override
    public Iterator<DetachableTask<?,?,?>> iterator() {
        return tasks.iterator();
    }
}
