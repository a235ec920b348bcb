/*
 * Main home screen built on the tabbed base activity, adding a notification badge, a payment
 * redirect and an external-questionnaire overlay. Two local broadcast receivers are registered in
 * onCreate and unregistered in onDestroy. One refreshes the badge count and the other opens the
 * payment screen for an invoice. showExternalLinkQuestionnaire loads a web questionnaire into the
 * fltDashboard overlay and shows a second action bar. Back presses, tab changes and
 * hideDashboardFragment close the overlay. The last URL and fragment are cached, so showing the
 * same procedure again only makes the container visible.
 */
package com.ralbelor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.fragment.ExternalQuestionnaireFragment;
import com.ralbelor.fragment.HomeFragment;
import com.ralbelor.util.ResourceUtil;

public class HomeActivity extends BaseHomeActivity {

    /**
     * Bound in initActionBar; updateBadgeView dereferences it, so a badge update needs the action
     * bar to be initialised first.
     */
    private TextView tvBadgeCount;
    /**
     * A missing count extra defaults to 0, which hides the badge.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int badge = intent.getIntExtra(ClickApplication.BUNDLE_KEY_BADGE_COUNT, 0);
            updateBadgeView(badge);
        }
    };

    /**
     * An invoice id of -1 marks a missing extra and is ignored; for invoice 42 the payment screen
     * opens with url "/invoices/pay/42".
     */
    private BroadcastReceiver paymentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int invoiceId = intent.getIntExtra("invoice_id", -1);
            if (invoiceId != -1) {
                Intent paymentIntent = new Intent(HomeActivity.this, PaymentActivity.class);
                paymentIntent.putExtra("url", "/invoices/pay/" + invoiceId);
                startActivity(paymentIntent);

            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerNotification();
        // Both receivers are local to the app process and must stay paired with the unregister
        // calls in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter(ClickApplication.ACTION_UPDATE_BADGE_COUNT));
        LocalBroadcastManager.getInstance(this).registerReceiver(paymentBroadcastReceiver,
                new IntentFilter("payment_required"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentBroadcastReceiver);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        actionBar.getCustomView().findViewById(R.id.imgNotification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying the current intent carries its extras over to the notification screen.
                Intent intent = new Intent(getIntent());
                intent.setClass(HomeActivity.this, NotificationActivity.class);
                startActivity(intent);
            }
        });

        tvBadgeCount = actionBar.getCustomView().findViewById(R.id.tvBadgeCount);
        // The initial badge comes from the stored count; later changes arrive through
        // broadcastReceiver.
        updateBadgeView(UserInfo.getBadgeCount());
    }

    @Override
    protected TabInfo getTabById(String title) {
        // Only "home" (any case) is handled here, mapping to HomeFragment; every other id goes to
        // the base class.
        if (title.equalsIgnoreCase("home")) {
            return new TabInfo("Home", getString(R.string.main_home), R.drawable.selector_tab_home, HomeFragment.class);
        }

        return super.getTabById(title);
    }

    /**
     * A positive count is shown as text; zero or a negative count hides the badge with GONE so it
     * takes no space.
     */
    private void updateBadgeView(int badge) {
        if (badge > 0) {
            tvBadgeCount.setText(String.valueOf(badge));
            tvBadgeCount.setVisibility(View.VISIBLE);
        } else {
            tvBadgeCount.setVisibility(View.GONE);
        }
    }

    /**
     * Last external URL shown and its fragment; the two are compared on the next request so the
     * same questionnaire is revealed again rather than reloaded.
     */
    private String externalLink;
    private ExternalQuestionnaireFragment questionnaireFragment;

    /**
     * When the background sync finishes, the sync flag is cleared and the home fragment is
     * refreshed before the resource icon check.
     */
    @Override
    public void onTaskCompleted() {
        isSyncingData = false;
        updateFragment(HomeFragment.class);
        checkShowResourceIcon();
    }

    /**
     * Returns false when the layout has no fltDashboard container, leaving the caller to handle
     * the procedure another way. A new fragment is created only when none exists or the URL
     * differs. In that case the container is made visible in runOnCommit, so it appears only after
     * the replacement has been applied.
     */
    @Override
    public boolean showExternalLinkQuestionnaire(ProcedureModel procedureModel) {
        ViewGroup container = findViewById(R.id.fltDashboard);
        if (container != null) {
            if (questionnaireFragment != null && procedureModel.externalUrl.equals(externalLink)) {
                container.setVisibility(View.VISIBLE);
            } else {
                externalLink = procedureModel.externalUrl;
                questionnaireFragment = ExternalQuestionnaireFragment.newInstance(procedureModel.externalUrl, false, true);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fltDashboard, questionnaireFragment)
                        .runOnCommit(() -> container.setVisibility(View.VISIBLE))
                        .commitAllowingStateLoss();
            }

            // The second action bar takes the primary colour; its back button goes through
            // onBackPressed and refresh reloads the cached fragment without its cache.
            View secondActionBar = getSupportActionBar().getCustomView().findViewById(R.id.secondActionBar);
            if (secondActionBar != null) {
                secondActionBar.setBackgroundColor(ResourceUtil.getPrimaryColor());
                secondActionBar.setVisibility(View.VISIBLE);
                secondActionBar.findViewById(com.ralbelor.clickdermplus.R.id.imgBack).setOnClickListener(view -> {
                    onBackPressed();
                });
                secondActionBar.findViewById(R.id.imgRefresh).setOnClickListener(view -> {
                    questionnaireFragment.clearCacheAndReload();
                });
                ((TextView) secondActionBar.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle)).setText(procedureModel.title);
                // An empty listener makes the bar clickable, so taps on it are consumed rather
                // than reaching views behind it.
                secondActionBar.setOnClickListener(view -> {
                });
            }
            return true;
        }

        return false;
    }

    /**
     * Hides the overlay without removing its fragment, which is what lets a repeat request for the
     * same URL reuse it.
     */
    private boolean hideDashboardFragment() {
        ViewGroup container = findViewById(R.id.fltDashboard);
        if (container != null) {
            container.setVisibility(View.INVISIBLE);

            View secondActionBar = getSupportActionBar().getCustomView().findViewById(R.id.secondActionBar);
            if (secondActionBar != null) {
                secondActionBar.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // While the overlay is visible, back first goes to the questionnaire's own back(); the
        // overlay is hidden only when there is no fragment or back() returns false, and the
        // activity's normal back runs only when the overlay is not visible.
        if (((ViewGroup) findViewById(R.id.fltDashboard)).getVisibility() == View.VISIBLE) {
            if (questionnaireFragment == null || !questionnaireFragment.back()) {
                hideDashboardFragment();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTabChanged(int oldPosition) {
        // The overlay is closed before switching so the new tab is not covered by it.
        hideDashboardFragment();
        super.onTabChanged(oldPosition);
    }
}
