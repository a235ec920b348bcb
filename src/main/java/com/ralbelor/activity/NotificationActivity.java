/*
 * Shows the notifications screen. onCreate puts a NotificationListFragment into the container.
 * Each onResume checks for failed uploads: it shows an error banner that opens UploadActivity when
 * there are any, and hides the banner when there are none. The custom action bar supplies an
 * upload icon that leads to the same screen.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralbelor.R;
import com.ralbelor.db.model.Upload;
import com.ralbelor.fragment.NotificationListFragment;
import com.ralbelor.helper.TrackingHelper;

import java.util.List;

public class NotificationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setActionBarTitle(getString(R.string.notifications));
        // The list itself is NotificationListFragment; after recreation the manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fltContainer, new NotificationListFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View vwError = findViewById(R.id.vwUploadErrorNotification);
        // A layout without the banner returns here, which also skips the screen tracking at the
        // end.
        if (vwError == null) {
            return;
        }
        // Any failure while loading error uploads is printed and ignored, so tracking still runs.
        try {
            List<Upload> uploads = Upload.getErrorUploads();
            if (uploads.isEmpty()) {
                vwError.setVisibility(View.GONE);
            } else {
                // The click listener is attached only when the banner changes from hidden to
                // shown; a banner that is already visible keeps its earlier listener.
                if (vwError.getVisibility() == View.GONE) {
                    vwError.setVisibility(View.VISIBLE);
                    vwError.setOnClickListener(view -> startActivity(new Intent(NotificationActivity.this, UploadActivity.class)));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        TrackingHelper.trackScreen("Notification", NotificationActivity.class);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        View imgUpload = actionBar.getCustomView().findViewById(R.id.imgUpload);
        // The upload icon is optional in the custom action bar view.
        if (imgUpload != null) {
            imgUpload.setOnClickListener(view -> startActivity(new Intent(NotificationActivity.this, UploadActivity.class)));
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_notification;
    }
}
