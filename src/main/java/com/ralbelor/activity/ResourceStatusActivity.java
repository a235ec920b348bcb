/*
 * Shows the current user's resources grouped into per-category sections, with a progress bar
 * counting how many have finished. The bar's maximum is the user's resource count, fixed at
 * creation, and the list sections are built once in onCreate. A background task then wakes every
 * 500 ms and, on the UI thread, refreshes the bar and the finished-of-total text until onDestroy
 * cancels it. Tapping a row whose view carries a tag opens the resource viewer with that tag as
 * the URL.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.adapter.ResourceAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Resource;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ResourceUtil;
import com.dalverex.SeparatedListCursorAdapter;

import java.util.List;

public class ResourceStatusActivity extends BaseActivity {

    private ProgressBar mProgressBar;
    private TextView mProgressNumber;
    private ListView mListView;
    private SeparatedListCursorAdapter mSeparatedListAdapter;
    private UpdateTask mUpdateTask;
    private String currentUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_status);
        mListView = (ListView) findViewById(R.id.resource_listview);
        mProgressBar = (ProgressBar) findViewById(R.id.resource_progress);
        mProgressNumber = (TextView) findViewById(R.id.resource_progress_number);
        mSeparatedListAdapter = new SeparatedListCursorAdapter(this, R.layout.list_header);
        // Tints the progress drawable with the app's primary color.
        mProgressBar.getProgressDrawable().setColorFilter(ResourceUtil.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        currentUsername = UserInfo.getUsername();
        setMaxValueProgressBar();
        updateListView(true);

        mListView.setAdapter(mSeparatedListAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Rows without a tag do nothing.
                if (null!= view.getTag()){
                    Intent intent = new Intent(ResourceStatusActivity.this, ResourceViewerActivity.class);
                    intent.putExtra("INTENT_ACTION_RESOURCE_URL", view.getTag().toString());
                    startActivity(intent);
                }
            }
        });

        mUpdateTask = new UpdateTask();

        // Below API 11 plain execute is used; otherwise the task runs on the thread pool, so its
        // endless loop does not hold the serial executor that other AsyncTasks share.
        if (Build.VERSION.SDK_INT < 11) {
            mUpdateTask.execute();
        } else {
            mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        setActionBarTitle(getString(R.string.resource_status_title));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the sleeping thread, and the loop then sees isCancelled and
        // exits.
        mUpdateTask.cancel(true);
        mUpdateTask = null;
    }

    private void setMaxValueProgressBar() {
        List<Resource> resources = Resource.getByUsername(currentUsername);
        // A null list gives a maximum of 0.
        int maxProgressBar = (resources != null) ? resources.size() : 0;
        mProgressBar.setMax(maxProgressBar);
    }

    private void updateListView(boolean isRefresh) {
        for (int i = 0; i < IOUtil.FILE_CATEGORIES.length; i++) {
            List<Resource> resList;

            // Two category names, matched ignoring case, use dedicated queries for pending and
            // error resources; every other name is filtered by category.
            if (IOUtil.FILE_CATEGORIES[i].equalsIgnoreCase("pending")) {
                resList = Resource.getPendingResources(currentUsername);
            } else if (IOUtil.FILE_CATEGORIES[i].equalsIgnoreCase("not download")) {
                resList = Resource.getErrorResources(currentUsername);
            } else {
                resList = Resource.getByCategory(currentUsername, IOUtil.FILE_CATEGORIES[i]);
            }
            ResourceAdapter adapter = new ResourceAdapter(this, resList);
            mSeparatedListAdapter.addSection(IOUtil.FILE_CATEGORIES[i], adapter);
        }
    }

    private void updateProgressBar() {
        int finished = Resource.getNumberFinished(currentUsername);
        mProgressBar.setProgress(finished);
        // Shows the finished count against the maximum set in setMaxValueProgressBar, for example
        // 3 of 10.
        String text = getString(R.string.filesDownloadedFormat, finished, mProgressBar.getMax());
        mProgressNumber.setText(text);
    }

    private class UpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Interruptions are ignored, so only cancellation ends the loop; each wake posts a
            // progress update to the UI thread.
            while (!isCancelled()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgressBar();
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
