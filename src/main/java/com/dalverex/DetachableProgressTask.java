package com.dalverex;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * AsyncTask that shows a ProgressDialog on its owner while running; progress values are strings
 * that replace the dialog message.
 */
public abstract class DetachableProgressTask<Params, Result> extends
        DetachableTask<Params, String, Result> {
    private ProgressDialog dialog;
    private String dialogMessage = "";
    private String dialogTitle = "";

    protected DetachableProgressTask(Activity activity, String title,
            String message) {
        // The super constructor calls attach, so the dialog may already be shown before the title
        // and message below are assigned; it is then shown again with them.
        super(activity);
        dialogTitle = title;
        setDialogMessage(message);
        if (dialog != null) {
            cancelDialog();
            dialog = getDialog();
        }
    }

    protected DetachableProgressTask(Activity activity, int title, int message) {
        this(activity, title == 0 ? "" : activity.getString(title),
                message != 0 ? activity.getString(message) : "");
    }

    protected void setDialogMessage(int id) {
        setDialogMessage(id == 0 ? "" : __(id));
    }

    /**
     * Set the current dialog message and update the dialog if one is shown.
     * Use {@link #publishProgressMsg(String)} to change it from the
     * background thread.
     */
    protected void setDialogMessage(String message) {
        dialogMessage = message;
        // If there is a dialog, update it
        if (dialog != null)
            dialog.setMessage(dialogMessage);
    }

    public void cancelDialog() {
        // dialog is cleared only if cancel did not throw; exceptions are ignored.
        try {
            if (dialog != null)
                dialog.cancel();
            dialog = null;
        } catch (Exception e2) {
        }
    }

    public void publishProgress(int resid) {
        publishProgress(new String[] { resid == 0 ? "" : __(resid) });
    }

    public void publishProgressMsg(String message) {
        publishProgress(new String[] { message });
    }

    /**
     * Returns null if showing the dialog runs out of memory; callers must allow a null dialog.
     */
    protected ProgressDialog getDialog() {
        try {
            return ProgressDialog.show(owner, dialogTitle, dialogMessage, true,
                    false);
        } catch (OutOfMemoryError e) {
            System.gc();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    @Override
    public void attach(Activity owner) {
        // A dialog belongs to the old activity's window, so it is dropped when the owner changes.
        if (owner != this.owner)
            cancelDialog();
        super.attach(owner);
        // Shows a dialog only for a live owner, an unfinished task and when none is showing yet.
        if (isAttached() && !owner.isFinishing()
                && getStatus() != Status.FINISHED && dialog == null)
            dialog = getDialog();
    }

    protected void onProgressUpdate(String... progress) {
        // Only the first published string is used.
        setDialogMessage(progress[0]);
    }

    /**
     * Subclasses overriding this must call super or the dialog stays on screen.
     */
    protected void onPostExecute(Result result) {
        cancelDialog();
    }

    @Override
    protected void onCancelled() {
        // detach attaches null, which also cancels the dialog.
        detach();
    }

}
