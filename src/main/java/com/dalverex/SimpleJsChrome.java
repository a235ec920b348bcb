/*
 * Connects a WebView's page-level requests to the fragment's current activity. The JavaScript
 * dialog callbacks build an AlertDialog on that activity and settle the page's JsResult from its
 * buttons or a cancel; with no live activity they return false instead. A file input stores the
 * WebView's callback and starts a chooser through the listener under FILE_CHOOSER_REQUEST_CODE.
 * The host must then forward the result to onActivityResult, which answers the callback and clears
 * it. Full-screen video is added to and removed from the window's decor view, and doPause and
 * doDestroy close it; doDestroy also answers any chooser still waiting.
 */
package com.dalverex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Chrome client for the portal's web pages. It shows the page's alert, confirm and prompt
 * dialogs, runs the page's file inputs through an activity started with the listener, and shows
 * full-screen video over the activity's content.
 */
public class SimpleJsChrome extends WebChromeClient {
    /**
     * Passed to the listener when the chooser starts and compared in onActivityResult, so the host
     * can forward all its results and only this one is consumed.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 7001;

    /**
     * Starts the file picker; the host starts it for a result so that the result comes back to
     * onActivityResult.
     */
    public interface OnListener {
        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Only the fragment is held; its activity is looked up on each call because getActivity()
     * returns null while the fragment is detached.
     */
    private Fragment mFragment;
    private OnListener mListener;
    /**
     * The WebView callback waiting for a file choice; it is non-null only between a started
     * chooser and its answer or cancellation.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * The full-screen view while one is shown, else null; onShowCustomView and onHideCustomView
     * use it as the shown/hidden flag.
     */
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public SimpleJsChrome(Fragment fragment) {
        this.mFragment = fragment;
    }

    public void setOnListener(OnListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Activity activity = mFragment.getActivity();
        // With no live activity no dialog can be shown, and returning false leaves the alert to
        // WebView's default handling rather than leaving the JsResult unanswered.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // The page's script waits until the JsResult is confirmed or cancelled, so both the OK
        // button and a cancel (back key or touch outside) settle it.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Activity activity = mFragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // Each exit answers the result once: OK makes the page's confirm() return true, while
        // Cancel, the back key or a touch outside make it return false.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        Activity activity = mFragment.getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // The field starts with the page's default text, and OK returns whatever it holds then, so
        // clearing it returns an empty string; Cancel or a dismiss makes the page's prompt()
        // return null.
        final EditText input = new EditText(activity);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Without a listener no activity can be started, and false tells WebView this client will
        // not use filePathCallback.
        if (mListener == null) {
            return false;
        }
        // Only one chooser can be open; an earlier one that never got its result is cancelled.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        Intent intent;
        // createIntent() builds a picker from the input's accept types; if it throws, including
        // the NullPointerException when fileChooserParams is null, a generic picker of openable
        // content of any type is used.
        try {
            intent = fileChooserParams.createIntent();
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
        }
        // The null check matters after the fallback: with null params the fallback intent keeps
        // single selection.
        if (fileChooserParams != null && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // If the chooser cannot be started, the stored callback is dropped so that a later chooser
        // does not answer it, and false is returned.
        try {
            mListener.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
        } catch (Exception e) {
            mFilePathCallback = null;
            return false;
        }
        return true;
    }

    /**
     * Hands the picked files to the page. Returns true when the result was the file chooser's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return false;
        }
        // A result with no waiting callback (already answered, or dropped by doDestroy) is still
        // claimed but ignored.
        if (mFilePathCallback != null) {
            Uri[] results = null;
            // A multiple selection arrives as ClipData: three picked files give three items and a
            // three-element array. A single pick comes through getData() as a one-element array,
            // and a cancel or an empty result passes null, which the page sees as no file chosen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    results = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < results.length; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            // Clearing the field after the answer keeps the callback from being invoked twice.
            mFilePathCallback = null;
        }
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Activity activity = mFragment.getActivity();
        // A second custom view while one is shown, or no activity to show it in, is refused by
        // reporting it hidden at once.
        if (mCustomView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        // Adding the view to the decor view at MATCH_PARENT lays the video over the activity's
        // content without changing the fragment's layout.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // Reached from WebView and from doPause and doDestroy, so a call when nothing is shown
        // does nothing.
        if (mCustomView == null) {
            return;
        }
        if (mCustomView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
        }
        mCustomView = null;
        // The callback is used once and then cleared, so a later hide cannot report the same view
        // twice.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }

    /**
     * The page goes to the background: full-screen video is closed.
     */
    public void doPause() {
        onHideCustomView();
    }

    public void doResume() {
    }

    /**
     * The page is going away: a file chooser still waiting gets no files.
     */
    public void doDestroy() {
        onHideCustomView();
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        // With the listener gone, onShowFileChooser returns false from now on, so no picker is
        // started for a page that is being destroyed.
        mListener = null;
    }
}
