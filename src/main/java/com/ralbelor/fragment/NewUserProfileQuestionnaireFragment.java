/*
 * Shows a submitting dialog and waits for the "profile_saved" broadcast after the base
 * questionnaire reports an upload, then acts on the broadcast's extras. A failed save shows an
 * error dialog. A save that still needs a profile update offers logout. A completed save clears
 * the user's update flag and starts a profile sync. The sync task's result either offers a retry
 * or opens HomeActivity, carrying forward any next page URL from the broadcast, and finishes this
 * activity; onDestroy unregisters the receiver and cancels a running sync.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.activity.BaseActivity;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.auth.SynchronizeTask;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ContextUtil;

public class NewUserProfileQuestionnaireFragment extends ProfileQuestionnaireFragment {

    /**
     * Created and shown in onUploadCreated and dismissed by the receiver, so the receiver expects
     * onUploadCreated to have run first.
     */
    private ProgressDialog progressDialog;
    /**
     * Filled from the "profile_saved" broadcast and read by onSyncCompleted; when null or empty,
     * HomeActivity gets no next_page_url extra.
     */
    private String nextPageUrl = null;
    /**
     * Kept so onDestroy can cancel a sync that is still running; replaced on each retry.
     */
    private SyncProfileTask syncProfileTask;

    public static NewUserProfileQuestionnaireFragment newInstance(Bundle bundle) {
        NewUserProfileQuestionnaireFragment fragment = new NewUserProfileQuestionnaireFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onUploadCreated() {
        // The receiver is registered on the activity, not the fragment, and is not exported, so
        // only broadcasts from inside the app reach it; onDestroy undoes this registration.
        getActivity().registerReceiver(submittedReceiver, new IntentFilter("profile_saved"),
                Context.RECEIVER_NOT_EXPORTED);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.submitting));
        // If showing the dialog fails, the error is only logged, and the receiver registered above
        // still handles the result.
        try {
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Both steps share one try, so if unregistering throws, for example when the receiver
            // was never registered because no upload was created, the sync task is not cancelled.
            getActivity().unregisterReceiver(submittedReceiver);
            if (syncProfileTask != null) {
                syncProfileTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private BroadcastReceiver submittedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception in the handling below is only logged, so a bad broadcast leaves the
            // screen as it is.
            try {
                progressDialog.dismiss();
                // Both flags default to false, so a broadcast without extras is treated as a
                // failure and shows the error dialog.
                boolean isFinished = intent.getBooleanExtra("is_finished", false);
                if (isFinished) {
                    boolean needUpdate = intent.getBooleanExtra("need_update_profile", false);
                    if (needUpdate) {
                        showAlertUnknownState();
                    } else {
                        // Clears the flag on the in-memory logged-in user before syncing, so the
                        // rest of the app sees the profile as complete.
                        UserInfo.getUserLoggedIn().needUpdateProfile = false;
                        syncProfile();
                    }
                } else {
                    showError();
                }

                // Read after the branch above. The sync started there reports back through
                // onPostExecute, and onSyncCompleted uses whatever value was stored here.
                nextPageUrl = intent.getStringExtra("next_page_url");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Offers logout or a plain OK. Logout works only when the host is a BaseActivity; otherwise
     * the button just closes the dialog.
     */
    private void showAlertUnknownState() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext())
                .setMessage(R.string.unknown_account_state)
                .setPositiveButton(R.string.action_logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).logout();
                        }
                    }
                }).setNegativeButton(R.string.ok, null);

        dlgBuilder.create().show();
    }

    private void showError() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(R.string.unknown_error)
                .setPositiveButton(R.string.ok, null);
        dlgBuilder.create().show();
    }

    /**
     * Uses the stored username and password. Each call makes a new task, so a retry from
     * onSyncError starts a fresh sync.
     */
    private void syncProfile() {
        syncProfileTask = new SyncProfileTask(getActivity(), UserInfo.getUsername(), UserInfo.getPassword());
        syncProfileTask.execute();
    }

    /**
     * No negative button is set, so the only action offered is a retry that calls syncProfile
     * again.
     */
    private void onSyncError() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.error)
                .setMessage(R.string.unknown_error)
                .setPositiveButton(R.string.login_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        syncProfile();
                    }
                });
        dlgBuilder.create().show();
    }

    /**
     * Copies every extra from the current activity's intent, then adds procedure_id -1 and
     * isSynced true, which override copied values with the same keys.
     */
    private void onSyncCompleted() {
        Intent maintenance = new Intent(getActivity(), HomeActivity.class);
        maintenance.putExtras(getActivity().getIntent());
        maintenance.putExtra("procedure_id", -1L);
        maintenance.putExtra("isSynced", true);
        if (!TextUtils.isEmpty(nextPageUrl)) {
            maintenance.putExtra("next_page_url", nextPageUrl);
        }
        startActivity(maintenance);
        // Finishing the host activity removes the questionnaire from the back stack once
        // HomeActivity is started.
        getActivity().finish();
    }

    /**
     * Adds two things to SynchronizeTask: it saves the username to preferences when the task is
     * built, and it chooses between retry and navigation when the result arrives.
     */
    private class SyncProfileTask extends SynchronizeTask {

        public SyncProfileTask(Activity activity, String username, String password) {
            super(activity, username, password);
            // Writes the username to preferences at construction time, before execute is called,
            // so it is stored even if the sync later fails.
            ContextUtil.setPrefsString(activity, "ralbelor.Preferences.username", "prefs_username", username);
        }

        @Override
        protected void onPostExecute(JSONRequest.Response result) {
            // The dialog is closed before any branch runs, including the one where the fragment is
            // detached and nothing else happens.
            cancelDialog();
            // The retry dialog appears when there is a server error or an exception. Every
            // other result goes on to HomeActivity. Nothing is shown once the fragment is
            // detached.
            if ((result.exc != null || result.error != null) && isAttached()) {
                onSyncError();
            } else if (isAttached()) {
                onSyncCompleted();
            }
        }
    }
}
