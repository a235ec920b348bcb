/*
 * Opens a case URL from the intent in a ViewCaseFragment, after checking that a user is logged in.
 * If the launch came from a notification, it marks that notification read. Going back broadcasts
 * "back_to_home" before the default back handling.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.fragment.ViewCaseFragment;

public class ViewCaseActivity extends BaseActivity {
    public final static String BUNDLE_KEY_URL = "url";
    public final static String BUNDLE_KEY_NOTIFICATION_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_case);

        // Without a logged-in user, the login screen opens and this screen closes before anything
        // loads.
        if (!UserInfo.isUserLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Runs only on first creation, so recreation neither re-marks the notification nor stacks
        // a second fragment.
        if (savedInstanceState == null) {
            String id = getIntent().getStringExtra(BUNDLE_KEY_NOTIFICATION_ID);
            if (id != null) {
                ClickApplication.getInstance().markReadNotification(id, "");
            }
            ViewCaseFragment fragment = ViewCaseFragment.newInstance(getIntent().getStringExtra(BUNDLE_KEY_URL));
            getSupportFragmentManager().beginTransaction().replace(R.id.fltContainer, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle("");
    }

    @Override
    public void onBackPressed() {
        // Local listeners get "back_to_home" before this activity is popped.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("back_to_home"));
        super.onBackPressed();
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_view_case;
    }
}
