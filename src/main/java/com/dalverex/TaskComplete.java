package com.dalverex;

/**
 * Callbacks for the end of a background task.
 */
public class TaskComplete {

    public interface OnTaskCompleted {
        void onTaskCompleted();
    }
}
