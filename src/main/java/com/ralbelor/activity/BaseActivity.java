/*
 * Base screen that builds a custom action bar, shows a notification banner, and handles logout and
 * case loading for its subclasses. onCreate inflates the layout from getActionBarLayout, wraps it
 * with a hidden red banner, colors the bar, and registers with EventBus and a local
 * "receive_notification" broadcast. While the screen is resumed, each broadcast shows the latest
 * stored notification for five seconds; tapping the banner opens it. logout wipes account, web and
 * notification state, starts LoginActivity and posts a logout MessageEvent so every registered
 * screen finishes. loadCaseAndOpenQuestionnaire fetches a case, saves it locally and opens its
 * questionnaire, falling back to the questionnaire id.
 */
package com.ralbelor.activity;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.service.ApiService;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Notification;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.model.event.MessageEvent;
import com.ralbelor.sync.account.AccountGenerator;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.ResourceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Date;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Used both as the MessageEvent message that onEvent matches, ignoring case, and as the
     * tracking event name.
     */
    public static final String ACTION_LOGOUT = "logout";

    protected ActionBar actionBar;
    /**
     * Shared by loadCaseAndOpenQuestionnaire, which replaces it with a new dialog on each call,
     * and showLoading and hideLoading, which create it lazily and reuse it.
     */
    ProgressDialog pgbLoading;
    private TextView titleTv;
    protected TextView tvNotification; // Top notification
    /**
     * True only between onResume and onPause, so the notification banner updates only on the
     * screen in the foreground.
     */
    private boolean isActive;


    /**
     * Holds only the most recent case request, so the request's callbacks cannot run after
     * onDestroy disposes it.
     */
    Disposable disposable;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive)
                checkLatestNotification(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        if (actionBar != null) {

            int primaryColor = getResources().getColor(R.color.colorPrimary);

            // custom_app switches to the color from ResourceUtil, but LoginActivity always keeps
            // colorPrimary; if getPrimaryColor throws, the default stays in place and the status
            // bar is left alone.
            if (getResources().getBoolean(R.bool.custom_app) && !(this instanceof LoginActivity)) {
                try {
                    primaryColor = ResourceUtil.getPrimaryColor();

                    // Custom status bar color
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = this.getWindow();
                        window.setStatusBarColor(primaryColor);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(getActionBarView()); // get action bar view from child activity
            actionBar.setElevation(0); // remove drop shadow
            actionBar.getCustomView().setBackgroundColor(primaryColor);

            // The cast requires the custom view's parent to be a Toolbar, otherwise a
            // ClassCastException is thrown; zero insets let the custom view span the full width of
            // the bar.
            Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
            parent.setBackgroundColor(primaryColor);
            parent.setContentInsetsAbsolute(0, 0);
            initActionBar();
            // Registration happens only when an action bar exists, so screens without one never
            // get the logout event in onEvent.
            EventBus.getDefault().register(this);
        }

        // Unlike the EventBus registration, the broadcast receiver is registered even without an
        // action bar.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("receive_notification"));
    }

    @Override
    protected void onDestroy() {

        // Both registrations are removed before super.onDestroy, so no event or broadcast reaches
        // a destroyed screen.
        EventBus.getDefault().unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onDestroy();

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }


    /**
     * Child activity can override this method to init Views in Action Bar
     */
    protected void initActionBar() {
        // Each of the title, back and logout views is optional; a layout without one just gets no
        // listener for it.
        titleTv = actionBar.getCustomView().findViewById(R.id.actionBarTitle);
        ImageView imgBack = actionBar.getCustomView().findViewById(com.ralbelor.clickdermplus.R.id.imgBack);
        if (imgBack != null) {
            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
        View tvLogout = actionBar.getCustomView().findViewById(R.id.tvLogout);
        if (tvLogout != null) {
            tvLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });
        }

    }

    /**
     * The layout is inflated with a null root and then wrapped in a full-size RelativeLayout. Only
     * when the inflated root is itself a RelativeLayout is the child callback run and the banner
     * created; otherwise tvNotification stays null and the banner code below is skipped.
     */
    private View getActionBarView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(getActionBarLayout(), null);

        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (view instanceof RelativeLayout) {
            // Callback to child
            onAttachActionBarView(inflater, layout);

            // Top notification
            tvNotification = new TextView(this);
            tvNotification.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // Opaque ARGB colors: white text on a red background.
            tvNotification.setTextColor(0xFFFFFFFF);
            tvNotification.setBackgroundColor(0xFFFF0000);
            tvNotification.setGravity(Gravity.CENTER);
            // setPadding takes pixels, not dp.
            tvNotification.setPadding(16, 10, 16, 10);
            tvNotification.setVisibility(View.GONE);

            tvNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLatestNotificationClick();
                }
            });
            // Added after the child's views, so the banner covers the whole bar when it is
            // visible.
            layout.addView(tvNotification, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return layout;
    }

    /**
     * Child activity can override this method to add custom views to the action bar
     */
    protected void onAttachActionBarView(LayoutInflater inflater, RelativeLayout layout) {

    }

    /**
     * Does nothing until initActionBar has found an actionBarTitle view in the layout.
     */
    public void setActionBarTitle(String title) {
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    public void logout() {
        // Any exception while removing the account or web data is printed, and logout goes on to
        // clear the session anyway.
        try {
            AccountGenerator.removeAccount(this, UserInfo.getUserLoggedIn().email);
            WebStorage.getInstance().deleteAllData();
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        UserInfo.logout();
        ClickApplication.getInstance().clearNotifications();
        // The start_from_logout extra tells LoginActivity how it was opened; the event posted next
        // finishes this screen and every other registered BaseActivity through onEvent.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("start_from_logout", true);
        startActivity(intent);

        EventBus.getDefault().post(new MessageEvent(ACTION_LOGOUT));

        clearCookies(ClickApplication.getInstance());

        // Close all notification
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();

        TrackingHelper.trackEvent(ACTION_LOGOUT);
    }

    /**
     * On API 22 and higher the asynchronous CookieManager calls are used; older versions clear
     * session and persistent cookies through CookieSyncManager and then force a sync.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * greenrobot EventBus delivers posted events to methods named onEvent; any message equal to
     * "logout", ignoring case, closes this screen.
     */
    public void onEvent(MessageEvent messageEvent) {
        if (messageEvent.message.equalsIgnoreCase(ACTION_LOGOUT))
            finish();
    }


    /**
     * Child class can override
     */
    protected void checkLatestNotification(Intent intent) {
        // A null result, or a layout without a banner, hides the banner instead; otherwise it
        // shows the content and hides it again after 5000 ms.
        latestNotification = Notification.getLatestNotification();
        if (latestNotification != null && tvNotification != null) {
            tvNotification.setText(latestNotification.content);
            tvNotification.setVisibility(View.VISIBLE);
            tvNotification.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTopNotification();
                }
            }, 5000);
        } else {
            if (tvNotification != null)
                tvNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Set by checkLatestNotification and read when the banner is tapped, so a tap opens whatever
     * notification was loaded last.
     */
    private Notification latestNotification;

    /**
     * Child class can override
     */
    void onLatestNotificationClick() {
        hideTopNotification();
        if (latestNotification != null) {
            BaseAppHandler.getInstance().openNotification(this, latestNotification);
        }
    }


    public void openQuestionnaire(long id) {
        QuestionnaireHelper.openQuestionnaire(this, id);
    }

    protected void hideTopNotification() {
        tvNotification.setVisibility(View.GONE);
    }

    /**
     * The request runs on the io scheduler and its result arrives on the main thread. If the
     * response is ok, the first entry of data's "cases" array becomes a saved Case before the
     * questionnaire opens with it. Otherwise, or if the request fails, the questionnaire opens by
     * questionnaireId instead.
     */
    public void loadCaseAndOpenQuestionnaire(final long caseId, final int questionnaireId, final String username) {
        pgbLoading = new ProgressDialog(this);
        pgbLoading.setMessage(getString(R.string.processing));
        pgbLoading.show();
        disposable = RestClient.Companion.getInstance().createService(ApiService.class)
                .getCase(UserInfo.getAccessToken(), caseId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                            pgbLoading.dismiss();
                            if (response.isOk()) {
                                // Create case before open QuestionnaireFragment
                                JsonObject jsonCase = response.getData().getAsJsonArray("cases").get(0).getAsJsonObject();
                                Case acase = new Case();
                                JsonElement createdAtElement = jsonCase.get("created_at");
                                // JSON null dates are skipped, and a date that DateUtil cannot
                                // parse with this pattern, returning null, is also left unset.
                                if (!createdAtElement.isJsonNull()) {
                                    Date createdAt = DateUtil.stringToDate(createdAtElement.getAsString(), "yyyy-MM-dd'T'HH:mm:ss");
                                    if (createdAt != null)
                                        acase.setCreateAt(createdAt);
                                }
                                JsonElement updatedAtElement = jsonCase.get("updated_at");
                                if (!updatedAtElement.isJsonNull()) {
                                    Date updateAt = DateUtil.stringToDate(updatedAtElement.getAsString(), "yyyy-MM-dd'T'HH:mm:ss");
                                    if (updateAt != null)
                                        acase.setUpdatedAt(updateAt);
                                }
                                // getAsInt and getAsLong throw if a field is missing or null;
                                // RxJava then sends that exception to the error handler below,
                                // which opens the questionnaire by id.
                                acase.setQuestionnaireId(jsonCase.get("questionnaire_id").getAsInt());
                                acase.setFacilityId(jsonCase.get("facility_id").getAsInt());
                                acase.setPatientId(jsonCase.get("patient_id").getAsInt());
                                acase.setCaseId(jsonCase.get("id").getAsLong());
                                acase.setQuestions(jsonCase.get("questions").getAsJsonArray().toString());

                                // Saved before opening, so the questionnaire works on the stored
                                // copy.
                                acase.save();

                                QuestionnaireHelper.openQuestionnaire(this, acase, username);
                            } else {
                                // If error, find type by questionnaire and open UI
                                QuestionnaireHelper.openQuestionnaire(this, questionnaireId);
                            }

                        },
                        throwable -> {
                            pgbLoading.dismiss();

                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            // If error, find type by questionnaire and open UI
                            QuestionnaireHelper.openQuestionnaire(this, questionnaireId);
                        });

    }

    /**
     * Subclasses override this to supply their own action bar layout.
     */
    protected int getActionBarLayout() {
        return R.layout.actionbar;
    }

    protected void showLoading() {
        if (pgbLoading == null) {
            pgbLoading = new ProgressDialog(this);
            pgbLoading.setMessage(getString(R.string.processing));
        }

        // Any exception from show is swallowed, so a failed show just leaves no dialog on screen.
        if (!pgbLoading.isShowing()) {
            try {
                pgbLoading.show();
            } catch (Exception e) { // Showing the dialog may fail; ignore
            }
        }
    }

    public void hideLoading() {
        if (pgbLoading != null && pgbLoading.isShowing()) {
            // hide keeps the dialog, so showLoading can show the same instance again.
            pgbLoading.hide();
        }
    }

    public void showError(String error) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(error)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

}
