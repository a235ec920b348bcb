/*
 * Abstract home screen that builds its bottom tabs from the logged-in user's organisation config
 * and hosts one fragment per tab in a pager that cannot be swiped; more than five tabs collapse
 * into a trailing More tab. On a fresh launch it may start a background sync with the credentials
 * from the launching intent, checks the app version, and routes notification URLs, deep links and
 * questionnaire ids to the matching screens. When the sync finishes, onTaskCompleted refreshes the
 * questionnaire fragment and recreates the activity if the configured tab ids changed.
 * mCurrentSelectedTab is updated by onTabChanged and saved across recreation. An overlay container
 * sits above the tabs, and a biometric enrolment stores the password encrypted by a cipher that
 * BiometricPrompt unlocks.
 */
package com.ralbelor.activity.base;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.PaymentActivity;
import com.ralbelor.activity.ProfileQuestionnaireActivity;
import com.ralbelor.activity.ResourceStatusActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.api.RestClient;
import com.ralbelor.api.service.ApiService;
import com.ralbelor.app.UserInfo;
import com.ralbelor.auth.SynchronizeTask;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.User;
import com.ralbelor.fragment.BaseFragment;
import com.ralbelor.fragment.BaseWebFragment;
import com.ralbelor.fragment.ChatFragment;
import com.ralbelor.fragment.DashboardFragment;
import com.ralbelor.fragment.HelpFragment;
import com.ralbelor.fragment.MoreTabFragment;
import com.ralbelor.fragment.NewCalendarFragment;
import com.ralbelor.fragment.PatientListFragment;
import com.ralbelor.fragment.ProfileFragment;
import com.ralbelor.fragment.QuestionnairesFragment;
import com.ralbelor.fragment.SchoolsFragment;
import com.ralbelor.fragment.UploadStatusFragment;
import com.ralbelor.fragment.ViewCasesFragment;
import com.ralbelor.fragment.VisitsFragment;
import com.ralbelor.helper.BiometricAuthHelper;
import com.ralbelor.helper.CheckingUpdateHelper;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.helper.WebViewLocaleHelper;
import com.ralbelor.model.CommonModelClass;
import com.ralbelor.notification.NotificationHandler;
import com.ralbelor.service.DownloadService;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.sync.SyncHelper;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.sync.helper.TaskSyncHelper;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.Util;
import com.ralbelor.v2.setting.SettingsActivity;
import com.ralbelor.view.CustomViewPager;
import com.ralbelor.view.TabLayout;
import com.dalverex.AsyncActivity;
import com.dalverex.TaskComplete;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can change the tab set through getTabs, getTabById and isShowUploadTab. The activity
 * passes itself to SynchronizeTask as the completion listener and registers itself with the tab
 * bar for selection events.
 */
public abstract class BaseHomeActivity extends AsyncActivity implements TaskComplete.OnTaskCompleted, TabLayout.OnTabChangedListener {
    /**
     * Request codes exposed to callers. onActivityResult here forwards every request code
     * unchanged to all tab fragments, so these values only matter to the fragments that check
     * them.
     */
    public static final int PROCEDURE_RUNNER_RESULT = 1;
    public static final int PROCEDURE_FOLLOWUP = 2;
    /**
     * Launch extra; when true, onCreate does not start the initial SynchronizeTask.
     */
    public static final String BUNDLE_KEY_IS_SYNCED = "isSynced";
    /**
     * Launch extra set after a password login; together with available biometric hardware it makes
     * onCreate offer biometric enrolment.
     */
    public static final String LOGIN_BY_PASSWORD = "login_by_password";
    /**
     * After initialiseViewPager this holds at most five entries, and the fifth is the More tab
     * whenever there was overflow. Positions in this list are the same indexes used by the pager
     * adapter and the tab bar.
     */
    protected List<TabInfo> tabs;
    protected TabLayout tabLayout;
    protected PagerAdapter mPagerAdapter;
    protected View fltContainer;
    /**
     * Non-null while an overlay is showing; back() uses this to choose between hiding the overlay
     * and sending the task to the background.
     */
    protected Fragment overlayFragment;
    /**
     * Set when onCreate starts the sync and cleared in onTaskCompleted and onDestroy; while true,
     * onResume skips the questionnaire sync check.
     */
    protected boolean isSyncingData;
    /**
     * Written to the saved state under "TabIndex" and read back in onCreate, where it is reset to
     * 0 if it no longer fits the tab count.
     */
    protected int mCurrentSelectedTab = 0;
    private SynchronizeTask mSyncTask;
    private CheckingUpdateHelper checkingUpdateHelper;
    /**
     * Raw nav_items ids in config order, including ids that getTabById does not recognise, so
     * checkUpdateTabs can compare them with a freshly loaded config. It stays null when the org
     * config is empty.
     */
    private List<String> tabIds;
    private CustomViewPager mViewPager;
    private TextView tvPatients;
    private ImageView imgSync;
    private View vwResource;
    /**
     * Handles the local "back_to_home" broadcast by selecting index 0, which getTabs reserves for
     * the home tab.
     */
    private BroadcastReceiver backToHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchTab(0);
        }
    };
    /**
     * Default matches item 1 ("any network"), which showDownloadPatientOptions preselects, so
     * pressing Done without touching the list stores this value.
     */
    private String syncPatientNetworkOption = "any_network";
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Handles local "open_web_page" broadcasts. A path containing "videochat" opens the video
     * chat, a path containing "tasks/redirect" only starts a task sync and opens nothing, and any
     * other URL opens ViewCaseActivity. For example, ".../tasks/redirect/5" triggers
     * TaskSyncHelper and returns early.
     */
    private BroadcastReceiver openWebPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pageUrl = intent.getStringExtra("next_page_url");
            if (pageUrl != null) {
                Uri uri = Uri.parse(pageUrl);
                if (uri.getPath() != null && uri.getPath().contains("videochat")) {
                    Util.openVideoChat(BaseHomeActivity.this, pageUrl);
                } else {
                    if (uri.getPath() != null && uri.getPath().contains("tasks/redirect")) {
                        TaskSyncHelper.getInstance().async(ClickApplication.getInstance());
                        return;
                    }
                    Intent i = new Intent(BaseHomeActivity.this, ViewCaseActivity.class);
                    i.putExtra("url", pageUrl);
                    startActivity(i);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle resources) {
        super.onCreate(resources);

        setContentView(R.layout.activity_home);

        // A failure of the WebView locale workaround is recorded and ignored, so the home screen
        // still opens.
        try {
            WebViewLocaleHelper urlLoader = new WebViewLocaleHelper(this);
            urlLoader.implementWorkaround();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Because recreate() hands over saved state, the recreation that checkUpdateTabs triggers
        // does not start a second sync or reopen the notification target.
        if (resources == null) {
            if (!getIntent().getBooleanExtra(BUNDLE_KEY_IS_SYNCED, false)) {
                if (NetworkUtil.hasNetConnectivity(BaseHomeActivity.this)) {
                    // The username and password come from the launch extras. The sync runs only
                    // with connectivity, and isSyncingData stays true until onTaskCompleted
                    // reports back.
                    mSyncTask = new SynchronizeTask(BaseHomeActivity.this,
                            getIntent().getExtras().getString(
                                    "ralbelor.Username"),
                            getIntent().getExtras().getString(
                                    "ralbelor.Password"),
                            BaseHomeActivity.this);
                    mSyncTask.executeInParallel();
                    mSyncTask.detach();
                    isSyncingData = true;
                }
            }
            checkingUpdateHelper = new CheckingUpdateHelper(this);
            checkingUpdateHelper.checkVersion();

            // next_page_url takes precedence; the "custom" notification payload is handled only
            // when no URL was supplied.
            String nextPageUrl = getIntent().getStringExtra("next_page_url");

            if (!TextUtils.isEmpty(nextPageUrl)) {
                Uri uri = Uri.parse(nextPageUrl);
                if (uri.getPath() != null && uri.getPath().contains("videochat")) {
                    Util.openVideoChat(BaseHomeActivity.this, nextPageUrl);
                } else {
                    Intent i = new Intent(BaseHomeActivity.this, ViewCaseActivity.class);
                    i.putExtra("url", nextPageUrl);
                    startActivity(i);
                }
            } else {
                String customParam = getIntent().getStringExtra("custom");
                if (!TextUtils.isEmpty(customParam)) {
                    NotificationHandler notificationHandler = new NotificationHandler(BaseHomeActivity.this);
                    notificationHandler.openNotification(customParam);
                }
            }
        }
        // The warning appears when either external storage or the app's internal files directory
        // has less than 10 MB free; it is only a popup and does not block the screen.
        if (ActivityUtil.megabytesAvailable(Environment.getExternalStorageDirectory()) < 10 ||
                ActivityUtil.megabytesAvailable(getFilesDir()) < 10) {
            ContextUtil.popupMessage(this, getString(R.string.main_storage_space_low_title),
                    getString(R.string.main_storage_space_low_suggestion));
        }
        // When the saved index is out of range, for example a restored index of 4 after the config
        // shrank to three tabs, selection falls back to the first tab.
        tabs = getTabs();
        if (tabs != null && !tabs.isEmpty()) {
            if (resources != null) {
                mCurrentSelectedTab = resources.getInt("TabIndex", 0);
                if (mCurrentSelectedTab >= tabs.size()) {
                    mCurrentSelectedTab = 0;
                }
            }
            // With no tabs, the pager, adapter and tab bar are never set up; onActivityResult and
            // updateFragment check mPagerAdapter for null for that reason.
            initialiseViewPager();
        }

        fltContainer = findViewById(R.id.fltOverlayContainer);
        // After recreation the overlay fragment is picked up again from the fragment manager, so
        // back() still hides it first.
        overlayFragment = getSupportFragmentManager().findFragmentById(R.id.fltOverlayContainer);

        // Questionnaire and deep-link routing runs on every creation, restored or not.
        checkOpenFromUri(getIntent());

        User userLoggedIn = UserInfo.getUserLoggedIn();

        // When the profile must be completed, the user goes to ProfileQuestionnaireActivity with
        // all the original extras plus the user name as patient id. This activity then finishes
        // and returns before registering receivers or offering biometrics. If no profile procedure
        // exists, only a toast appears and the home screen continues.
        if (UserInfo.getUserLoggedIn().needUpdateProfile) {
            ProcedureModel procedure = ProcedureModel.getProfile();
            if (procedure != null) {
                Intent intent = new Intent(this, ProfileQuestionnaireActivity.class);
                intent.putExtras(getIntent());
                intent.putExtra("ralbelor.PatientId", userLoggedIn.userName);
                intent.putExtra("procedure_id", (long) procedure.procedureId);
                intent.putExtra("questionnaire_name", procedure.title);
                startActivity(intent);
                finish();
                return;
            } else {
                Toast.makeText(this, "Profile questionnaire not found", Toast.LENGTH_SHORT).show();
            }
        }

        // Both receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(backToHomeReceiver, new IntentFilter("back_to_home"));
        LocalBroadcastManager.getInstance(this).registerReceiver(openWebPageReceiver, new IntentFilter("open_web_page"));

        // If storage permission is missing, it is requested; on grant, DownloadService is stopped
        // and started again so it runs with the new permission. Denial does nothing beyond
        // TedPermission's denied message.
        if (ActivityCompat.checkSelfPermission(ClickApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            TedPermission.with(this).
                    setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            Intent service = new Intent(BaseHomeActivity.this, DownloadService.class);
                            stopService(service);
                            startService(service);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {

                        }
                    })
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setDeniedMessage(R.string.storage_permission_denied_message)
                    .check();
        }

        // "Yes" starts the enrolment flow in enableBiometricAuthentication; "No" stores the
        // biometric setting as disabled.
        boolean isLoginByPassword = getIntent().getBooleanExtra(LOGIN_BY_PASSWORD, false);
        if (isLoginByPassword && BiometricAuthHelper.isAvailable(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.biometric_authentication)
                    .setMessage(R.string.enable_biometric_prompt)
                    .setPositiveButton(R.string.yes,
                            (dialog, which) -> {
                                enableBiometricAuthentication();
                            }
                    )
                    .setNegativeButton(R.string.no,
                            (dialog, which) -> {
                                UserInfo.setEnableBiometricAuthentication(false);
                            }
                    )
                    .show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkOpenFromUri(intent);
    }


    /**
     * A procedure_id extra wins over any data URI. Otherwise the URL is rebuilt as path, then
     * "#fragment", then "?query". For example, path /cases/view/12 with query a=1 and fragment top
     * gives "/cases/view/12#top?a=1". For invoice links only the last segment is kept, so
     * /x/invoices/pay/77 becomes "/invoices/pay/77". Other paths are ignored.
     */
    private void checkOpenFromUri(Intent intent) {
        long questionnaireId = intent.getLongExtra("procedure_id", -1);
        if (questionnaireId != -1) {
            QuestionnaireHelper.openQuestionnaire(this, questionnaireId, intent.getStringExtra("patient_id"));
        } else {

            Uri data = intent.getData();
            if (data != null) {
                String path = data.getPath();
                String query = data.getQuery();
                String fragment = data.getFragment();

                String url = path + (fragment != null ? "#" + fragment : "") + (query != null ? "?" + query : "");
                if (path.contains("cases/view")) {
                    Intent i = new Intent(this, ViewCaseActivity.class);
                    i.putExtra("url", url);
                    startActivity(i);
                } else if (path.contains("invoices/pay")) {
                    Intent i = new Intent(this, PaymentActivity.class);
                    i.putExtra("url", "/invoices/pay/" + data.getLastPathSegment());
                    i.putExtra("NEED_SHOW_ALERT", false);
                    startActivity(i);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to restore the selected tab after recreation.
        outState.putInt("TabIndex", mCurrentSelectedTab);
    }

    /**
     * Fetches the FCM token asynchronously. On failure it logs and records a generic exception,
     * plus the task's own exception when there is one. On success the token goes to
     * subscribeNotification.
     */
    protected void registerNotification() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.i("Notification", "Register fcm token failed");
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Cannot get FCM token"));
                        if (task.getException() != null) {
                            task.getException().printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(task.getException());
                        }
                        return;
                    }
                    subscribeNotification(task.getResult());
                });
    }

    /**
     * Registers the token with the backend together with a device id derived from the customer id,
     * the platform "android", the app id resource, the default time zone id, the language and the
     * username. The call runs on the io scheduler, success is only logged, and errors are
     * recorded.
     */
    private void subscribeNotification(String token) {
        String deviceId = ActivityUtil.getDeviceId(this, ActivityUtil.getCustomerId(this));

        RestClient.Companion.getInstance().createService(ApiService.class)
                .subscribeNotification(
                        deviceId,
                        token,
                        "android",
                        getString(R.string.notification_app_id),
                        TimeZone.getDefault().getID(),
                        UserInfo.getLanguage(),
                        UserInfo.getUsername())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    Log.i("Notification", "subscribeNotification success");
                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        vwResource = actionBar.getCustomView().findViewById(R.id.imgDownload);
        tvPatients = actionBar.getCustomView().findViewById(R.id.tvPatients);
        imgSync = actionBar.getCustomView().findViewById(R.id.imgSync);
        if (vwResource != null) {
            vwResource.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openResourcesScreen();
                }
            });
        }
        if (imgSync != null) {
            imgSync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SyncHelper.openSyncAccount(BaseHomeActivity.this);
                }
            });
        }
        // The download icon appears only when the current user has stored resources;
        // onTaskCompleted runs this again after the sync.
        checkShowResourceIcon();
        if (tvPatients != null) {
            // A long press shows the recorded patient and case API call times for the logged-in
            // email, for example "3, 7". Returning false leaves the long press unconsumed.
            tvPatients.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int patientApiTime = SyncRecorder.getCallApiTime(UserInfo.getUserLoggedIn().email, "patient");
                    int caseApiTime = SyncRecorder.getCallApiTime(UserInfo.getUserLoggedIn().email, "case");
                    Toast.makeText(BaseHomeActivity.this, String.format(Locale.ENGLISH, "%d, %d", patientApiTime, caseApiTime), Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }

        View imgSettingView = actionBar.getCustomView().findViewById(R.id.imgSetting);
        if (imgSettingView != null) {
            imgSettingView.setOnClickListener(view -> startActivity(new Intent(BaseHomeActivity.this, SettingsActivity.class)));
        }
    }

    /**
     * The icon is shown only when at least one Resource exists for the current username; a null or
     * empty result hides it.
     */
    protected void checkShowResourceIcon() {
        List<Resource> resources = Resource.getByUsername(UserInfo.getUsername());
        if (vwResource != null) {
            if (resources != null && !resources.isEmpty()) {
                vwResource.setVisibility(View.VISIBLE);
            } else {
                vwResource.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_home;
    }

    private void openResourcesScreen() {
        startActivity(new Intent(this, ResourceStatusActivity.class));
    }

    /**
     * With more than five tabs, the first four are kept and the rest move in their original order
     * into the More tab. For seven tabs the loop removes indexes 6, 5 and 4, inserting each at the
     * front of the overflow list so it reads 4, 5, 6; tabs then holds 0 to 3 plus More. Exactly
     * five tabs stay as they are.
     */
    private void initialiseViewPager() {

        ArrayList<TabInfo> extraTabInfos = null;

        if (tabs.size() > 5) {
            extraTabInfos = new ArrayList<>();
            for (int i = tabs.size() - 1; i >= 4; i--) {
                TabInfo tab = tabs.remove(i);
                extraTabInfos.add(0, tab);
            }

            tabs.add(new TabInfo("More", getString(R.string.more), R.drawable.selector_tab_more, MoreTabFragment.class));
        }

        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager already holds the restored tab
        // fragments, so they are reused when they still match the tabs; otherwise they are removed
        // and created again. Positions in this list are used as tab indexes throughout the activity.
        List<Fragment> fragments = fm.getFragments();
        // commitNow removes the stale fragments synchronously, so the following getFragments call
        // returns an empty list and fresh fragments are built.
        if (!fragments.isEmpty() && !restoredFragmentsMatchTabs(fragments)) {
            FragmentTransaction transaction = fm.beginTransaction();
            for (Fragment restored : fragments) {
                transaction.remove(restored);
            }
            transaction.commitNow();
            fragments = fm.getFragments();
        }
        // Fresh fragments follow tab order. The More tab receives the overflow list, and every
        // other tab is instantiated from its class name and args, which are null for tabs built by
        // getTabById.
        if (fragments.isEmpty()) {
            fragments = new Vector<>();
            for (TabInfo tabInfo : tabs) {
                if (tabInfo.fragmentClass == MoreTabFragment.class) {
                    fragments.add(MoreTabFragment.newInstance(tabInfo.title, extraTabInfos));
                } else {
                    fragments.add(Fragment.instantiate(this, tabInfo.fragmentClass.getName(), tabInfo.args));
                }
            }
        } else {
            // The restored list is copied and trimmed from the end until its size equals the tab
            // count; restoredFragmentsMatchTabs has already checked that the leading classes line
            // up.
            fragments = new ArrayList<>(fragments);

            for (int i = fragments.size(); i > tabs.size(); i--) {
                fragments.remove(fragments.size() - 1);
            }
        }

        mPagerAdapter = new PagerAdapter(fm, fragments);
        mViewPager = (CustomViewPager) super.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // Five pages at most with a limit of 10 keeps every tab fragment alive, so getItem always
        // returns the live instance. Paging is disabled, so pages change only through the tab bar.
        mViewPager.setOffscreenPageLimit(10);
        mViewPager.setPagingEnabled(false);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.init(tabs);
        tabLayout.setOnTabChangedListener(this);
        tabLayout.setSelectedTab(mCurrentSelectedTab);

        // The title comes from the possibly restored index, which onCreate has already clamped to
        // the tab range.
        setActionBarTitle(tabs.get(mCurrentSelectedTab).title);
    }

    /**
     * Matching is by exact class at each position. Extra trailing fragments are allowed and
     * trimmed later, while fewer fragments than tabs forces a rebuild.
     */
    private boolean restoredFragmentsMatchTabs(List<Fragment> fragments) {
        if (fragments.size() < tabs.size()) {
            return false;
        }
        for (int i = 0; i < tabs.size(); i++) {
            if (fragments.get(i).getClass() != tabs.get(i).fragmentClass) {
                return false;
            }
        }
        return true;
    }

    /**
     * orgConfig is either an object with a nav_items array and an optional role_alias map, or a
     * bare array of ids. Unknown ids are skipped but still recorded in tabIds. A home tab is
     * always present and placed first. An empty config returns an empty list, and a JSONException
     * returns whatever was built so far.
     */
    protected List<TabInfo> getTabs() {
        List<TabInfo> res = new ArrayList<TabInfo>();

        User userLogin = UserInfo.getUserLoggedIn();

        if (!TextUtils.isEmpty(userLogin.orgConfig)) {
            try {
                JSONArray tabsArr;
                JSONObject tabsAliases = null;
                try {
                    JSONObject orgConfig = new JSONObject(userLogin.orgConfig);
                    tabsArr = orgConfig.getJSONArray("nav_items");
                    tabsAliases = orgConfig.optJSONObject("role_alias");
                } catch (Exception e) {
                    // Used when the config is not an object or has no nav_items. If it is not an
                    // array either, the JSONException goes to the outer catch.
                    tabsArr = new JSONArray(userLogin.orgConfig);
                }

                TabInfo homeTab = null;
                tabIds = new ArrayList<>();
                for (int i = 0; i < tabsArr.length(); i++) {
                    String tabId = tabsArr.getString(i);
                    tabIds.add(tabId);
                    TabInfo tabInfo = getTabById(tabsArr.getString(i));
                    if (tabInfo != null) {
                        if (tabsAliases != null && tabsAliases.has(tabId)) {
                            String title = tabsAliases.getString(tabId);

                            if ("members".equalsIgnoreCase(title)) {
                                tabInfo.title = getString(R.string.main_members);
                            } else {
                                // An alias other than "members" keeps its text and has its first
                                // letter upper-cased; for example "clients" becomes "Clients".
                                tabInfo.title = title.substring(0, 1).toUpperCase() + title.substring(1);
                            }
                        }

                        res.add(tabInfo);
                        // Home is detected by the TabInfo id "Home" rather than the config id,
                        // case-insensitively.
                        if (tabInfo.id.equalsIgnoreCase("Home")) {
                            homeTab = tabInfo;
                        }
                    }
                }

                // If the config omits "home", the home tab is appended here and then moved to the
                // front by the swap below.
                if (homeTab == null) {
                    homeTab = getTabById("home");
                    res.add(homeTab);
                }

                // This is a swap, not a rotation. For example [Visits, Patients, Home] becomes
                // [Home, Patients, Visits].
                if (res.indexOf(homeTab) > 0) {
                    Collections.swap(res, 0, res.indexOf(homeTab));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Config ids must match exactly in lower case. The TabInfo ids differ, for example "cases"
     * maps to "ViewCases". Each call returns a new TabInfo, so alias titles set by getTabs affect
     * only that instance. "uploads" yields null when isShowUploadTab is false, the same as an
     * unknown id.
     */
    protected TabInfo getTabById(String tabId) {
        switch (tabId) {
            case "home":
                return new TabInfo("Home", getString(R.string.main_home), R.drawable.selector_tab_home, QuestionnairesFragment.class);
            case "visits":
                return new TabInfo("visits", getString(R.string.main_visits), R.drawable.selector_tab_visit, VisitsFragment.class);
            case "dashboard":
                return new TabInfo("Dashboard", getString(R.string.main_dashboard), R.drawable.selector_tab_dashboard, DashboardFragment.class);
            case "patients":
                return new TabInfo("Patients", getString(R.string.main_patients), R.drawable.selector_tab_patients, PatientListFragment.class);
            case "schools":
                return new TabInfo("Schools", getString(R.string.main_schools), R.drawable.selector_tab_school, SchoolsFragment.class);
            case "cases":
                return new TabInfo("ViewCases", getString(R.string.main_view_cases), R.drawable.selector_tab_view_case, ViewCasesFragment.class);
            case "calendar":
                return new TabInfo("Calendar", getString(R.string.main_calendar), R.drawable.selector_tab_calendar, NewCalendarFragment.class);
            case "chatbot":
                return new TabInfo("Chat", getString(R.string.chat), R.drawable.selector_tab_chat, ChatFragment.class);
            case "profile":
                return new TabInfo("Profile", getString(R.string.main_profile), R.drawable.selector_tab_profile, ProfileFragment.class);
            case "help":
                return new TabInfo("Help", getString(R.string.help), R.drawable.selector_tab_help, HelpFragment.class);
            case "uploads":
                if (isShowUploadTab()) {
                    return new TabInfo("Upload", getString(R.string.main_uploads), R.drawable.selector_tab_upload, UploadStatusFragment.class);
                }
                break;
        }

        return null;
    }

    /**
     * Subclass hook; the default shows the uploads tab whenever the config lists it.
     */
    protected boolean isShowUploadTab() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isSyncingData)
            QuestionnaireSyncHelper.checkToSyncQuestionnaire();
        Intent newIntent = new Intent(this, UploadReceiver.class);
        newIntent.setAction("com.ralbelor.akomapa.intent.action.UPLOAD");
        sendBroadcast(newIntent);
        CommonModelClass.getSingletonObject().setbaseActivity(BaseHomeActivity.this);
        try {
            Fragment fragment = mPagerAdapter.getItem(mCurrentSelectedTab);
            if (fragment != null && fragment instanceof PatientListFragment) {
                ((PatientListFragment) fragment).refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        hideOverlayFragment();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backToHomeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openWebPageReceiver);

        super.onDestroy();
        isSyncingData = false;
        if (mSyncTask != null)
            mSyncTask.cancel(true);

        if (checkingUpdateHelper != null) {
            checkingUpdateHelper.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                Fragment fragment = mPagerAdapter.getItem(i);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Reloads nav_items from the current org config and recreates the activity when the ids differ
     * from tabIds in count or in order. It returns true only when a recreate was requested. With a
     * bare-array config, the JSONObject parse throws and the method returns false.
     */
    public boolean checkUpdateTabs() {
        try {
            List<String> orgTabs = new ArrayList<>();
            JSONObject orgConfig = new JSONObject(UserInfo.getUserLoggedIn().orgConfig);
            JSONArray orgConfigs = orgConfig.getJSONArray("nav_items");

            for (int i = 0; i < orgConfigs.length(); i++) {
                orgTabs.add(orgConfigs.getString(i));
            }

            if (isListDifferent(tabIds, orgTabs)) {
                recreate();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * The comparison is order-sensitive but ignores case. ["home","visits"] against
     * ["Home","visits"] counts as equal, while ["visits","home"] counts as different.
     */
    private boolean isListDifferent(List<String> list1, List<String> list2) {
        if (list1.size() != list2.size()) {
            return true;
        }

        for (int i = 0; i < list1.size(); i++) {
            if (!list1.get(i).equalsIgnoreCase(list2.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskCompleted() {
        isSyncingData = false;
        updateFragment(QuestionnairesFragment.class);
        checkShowResourceIcon();
        checkUpdateTabs();
    }

    /**
     * Only the first tab fragment that is an instance of clazz, subclasses included, receives
     * update(); fragments nested inside the More tab are not searched.
     */
    protected void updateFragment(Class<? extends BaseFragment> clazz) {
        if (mPagerAdapter != null) {
            Fragment fragment;
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                fragment = mPagerAdapter.getItem(i);
                if (fragment != null && clazz.isInstance(fragment)) {
                    ((BaseFragment) fragment).update();
                    break;
                }
            }
        }
    }


    /**
     * moveTaskToBack keeps the activity alive in the background instead of finishing it.
     */
    public void back() {
        if (overlayFragment != null) {
            hideOverlayFragment();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Does nothing when the custom view or its imgIcon is absent.
     */
    public void
    setActionBarIcon(int icon) {
        if (actionBar.getCustomView() != null) {
            ImageView imageView = actionBar.getCustomView().findViewById(R.id.imgIcon);
            if (imageView != null) {
                imageView.setImageResource(icon);
            }
        }
    }

    @Override
    public void onTabChanged(int index) {
        // The overlay is hidden on every tab tap, including a reselection.
        hideOverlayFragment();
        Fragment fragment = mPagerAdapter.getItem(index);
        if (mCurrentSelectedTab != index) {
            mViewPager.setCurrentItem(index);
            mCurrentSelectedTab = index;
            updateFragment(UploadStatusFragment.class);
            TabInfo tab = tabs.get(index);
            if (fragment instanceof MoreTabFragment) {
                TabInfo selectedTab = ((MoreTabFragment) fragment).getCurrentTab();
                if (selectedTab != null) {
                    setActionBarIcon(selectedTab.icon);
                } else {
                    setActionBarIcon(tab.icon);
                }
            } else {
                setActionBarIcon(tab.icon);
            }
        } else if (fragment instanceof BaseWebFragment) {
            ((BaseWebFragment) fragment).refresh();
        } else if (fragment instanceof MoreTabFragment) {
            ((MoreTabFragment) fragment).hideChildTab();
            // Reselecting More resets the action bar icon to the More icon, since hideChildTab
            // leaves no child tab selected.
            setActionBarIcon(R.drawable.selector_tab_more);
        }

        // The patient count and sync controls are shown only while the patient list tab is active.
        if (fragment instanceof PatientListFragment) {
            try {
                ((PatientListFragment) fragment).refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (tvPatients != null) {
                tvPatients.setVisibility(View.VISIBLE);
            }
            if (imgSync != null) {
                imgSync.setVisibility(View.VISIBLE);
            }
        } else {
            if (tvPatients != null) {
                tvPatients.setVisibility(View.GONE);
            }
            if (imgSync != null) {
                imgSync.setVisibility(View.GONE);
            }
        }
        if (fragment instanceof ProfileFragment) {
            try {
                ((ProfileFragment) fragment).refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (fragment instanceof ChatFragment) {
            // mCurrentSelectedTab equals index here: either it was just updated or this was a
            // reselection.
            tabLayout.setBadgeCount(mCurrentSelectedTab, 0);
            ((ChatFragment) fragment).loadBaseUrl(false);
        } else {
            // Leaving the chat tab clears the session of the first top-level ChatFragment.
            for (Fragment f : mPagerAdapter.fragments) {
                if (f instanceof ChatFragment) {
                    ((ChatFragment) f).clearSession();
                    break;
                }
            }
        }
    }

    /**
     * Selection is routed through the tab bar rather than the pager, so the tab bar highlight
     * changes along with the page.
     */
    public void switchTab(int index) {
        tabLayout.setSelectedTab(index);
    }

    /**
     * The overlay replaces whatever is in the container and is not added to the back stack; back()
     * or a tab tap removes it. Committing with state loss allowed lets this run after the state
     * has been saved. It does nothing if the layout has no overlay container.
     */
    public void showOverlayFragment(Fragment fragment) {
        if (fltContainer != null) {
            overlayFragment = fragment;
            fltContainer.setVisibility(View.VISIBLE);

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit)
                    .replace(R.id.fltOverlayContainer, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The container is made INVISIBLE, so it keeps its layout space. The fragment is removed and
     * the reference cleared so back() falls through to moveTaskToBack.
     */
    public void hideOverlayFragment() {
        if (fltContainer != null) {
            fltContainer.setVisibility(View.INVISIBLE);
            if (overlayFragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction().remove(overlayFragment).commitAllowingStateLoss();
                overlayFragment = null;
            }
        }
    }

    /**
     * No-op when the current action bar layout has no patient count view.
     */
    public void updatePatientCount(int count) {
        if (tvPatients != null) {
            tvPatients.setText(String.valueOf(count));
        }
    }

    /**
     * Switches the sync icon between the active and inactive drawables; no-op without the icon.
     */
    public void updatePatientStatus(boolean isLoading) {
        if (imgSync != null) {
            imgSync.setImageDrawable(ContextCompat.getDrawable(this, isLoading ? R.drawable.ic_sync_active : R.drawable.ic_sync_inactive));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs only while no network option is stored. The dialog cannot be cancelled and preselects
     * item 1, so "any_network" is saved unless the user picks Wi-Fi, where item 0 maps to
     * "wifi_only".
     */
    private void showDownloadPatientOptions() {
        String syncOption = ActivityUtil.getSyncPatientNetworkOptionId(this);
        if (syncOption != null) {
            return;
        }

        String[] options = {getString(R.string.over_wifi), getString(R.string.over_any_network)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.download_patient_list)
                .setCancelable(false)
                .setSingleChoiceItems(options, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        syncPatientNetworkOption = i == 0 ? "wifi_only" : "any_network";
                    }
                })
                .setPositiveButton(R.string.done, null);

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInt) {

                // The positive button's listener is replaced after the dialog is shown so that
                // Done saves the choice before dismissing; the null listener from the builder
                // would only dismiss.
                Button b = ((AlertDialog) dialogInt).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ActivityUtil.setSyncPatientNetworkOptionId(BaseHomeActivity.this, syncPatientNetworkOption);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Serves a fixed fragment list built by initialiseViewPager. Since getItem returns entries
     * from that list, the activity can reach the live fragment for any tab index.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        /**
         * The outer activity also reads this list directly in onTabChanged when searching for the
         * chat fragment.
         */
        private List<Fragment> fragments;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public List<Fragment> getFragments() {
            return fragments;
        }
    }

    /**
     * The id is used for home detection, the title for the tab and the action bar, the icon as the
     * drawable, and fragmentClass for instantiation and restore matching. Being Serializable lets
     * a list of them be passed around, as is done with the More tab's overflow list.
     */
    public static class TabInfo implements Serializable {
        public String id;
        public String title;
        public int icon;
        public Class fragmentClass;
        public Bundle args;

        public TabInfo(String id, String title, int icon, Class fragmentClass) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.fragmentClass = fragmentClass;
        }

        public TabInfo(String id, String title, int icon, Class fragmentClass, Bundle args) {
            this.id = id;
            this.title = title;
            this.icon = icon;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /**
     * Selects the first top-level tab whose fragment class is ChatFragment; it does nothing if
     * chat is absent or sits inside More.
     */
    public void showChatTab() {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).fragmentClass == ChatFragment.class) {
                tabLayout.setSelectedTab(i);
                break;
            }
        }
    }

    /**
     * Builds a prompt that runs its callbacks on the main thread. On success the authenticated
     * cipher encrypts the current password as UTF-8, and the Base64 IV and ciphertext are stored
     * with the biometric flag set to true. Each failed attempt only shows a toast and leaves the
     * stored setting unchanged.
     */
    private void enableBiometricAuthentication() {
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(BaseHomeActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                try {
                    // The crypto object is present because authenticate below is always given one
                    // wrapping the initialised cipher.
                    Cipher cipher = result.getCryptoObject().getCipher();
                    String encryptedIV = Base64.encodeToString(cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV(), Base64.DEFAULT);
                    String encryptedPassword = Base64.encodeToString(cipher.doFinal(UserInfo.getPassword().getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
                    UserInfo.setEncryptedIV(encryptedIV);
                    UserInfo.setEncryptedPassword(encryptedPassword);
                    UserInfo.setEnableBiometricAuthentication(true);
                    Toast.makeText(BaseHomeActivity.this,
                            R.string.biometric_authentication_enabled, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Toast.makeText(BaseHomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Authentication failed",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // BiometricPrompt requires negative button text when device-credential fallback is not
        // enabled.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometric_authentication))
                .setSubtitle(getString(R.string.enable_biometric_authentication))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        try {
            // The existing key is reused, and a new key is generated only when it cannot be used.
            // The cipher is set up for encryption and then handed to the prompt, so it becomes
            // usable only after the user authenticates.
            Cipher cipher = BiometricAuthHelper.getCipher();
            try {
                // If initialising with the stored key fails, a new key is generated and
                // initialisation is retried once; a second failure falls to the outer catch, which
                // records it and shows a toast.
                cipher.init(Cipher.ENCRYPT_MODE, BiometricAuthHelper.getSecretKey());
            } catch (Exception keyException) {
                BiometricAuthHelper.generateSecretKey();
                cipher = BiometricAuthHelper.getCipher();
                cipher.init(Cipher.ENCRYPT_MODE, BiometricAuthHelper.getSecretKey());
            }
            // The IV is fixed when the cipher is initialised, and the authenticated cipher reuses
            // it. It is stored on success together with the ciphertext, and it is needed later to
            // decrypt.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(BaseHomeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subclass hook; the default false means external-link questionnaires are not handled here.
     */
    public boolean showExternalLinkQuestionnaire(ProcedureModel procedure) {
        return false;
    }
}
