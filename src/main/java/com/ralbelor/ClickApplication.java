package com.ralbelor;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralbelor.api.RestClient;
import com.ralbelor.app.UserInfo;
import com.ralbelor.asynctask.MarkReadTask;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.User;
import com.ralbelor.util.ActivityUtil;

import java.util.Locale;

/**
 * The application: sets up the database, the image loader, Firebase and the REST client, and
 * holds the app-wide helpers for badges, notifications, language and the date format.
 */
public class ClickApplication extends Application {

    public static final String ACTION_UPDATE_BADGE_COUNT = "update_badge_count";
    public static final String BUNDLE_KEY_BADGE_COUNT = "badge_count";

    /**
     * Used when neither the organisation nor the user's language gives a date format.
     */
    private static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";

    private static ClickApplication instance;
    private static String dateFormat;

    public static ClickApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        initFirebase();
        ActiveAndroid.initialize(this);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());

        RestClient.Companion.getInstance().init(ActivityUtil.getBaseApiUrl(this));

        applyLanguage(UserInfo.getLanguage());
    }

    /**
     * Firebase is set up from the google-services values when the build supplies them, else
     * from placeholder options, so that Crashlytics, Analytics and Messaging can be called.
     */
    private void initFirebase() {
        try {
            if (FirebaseApp.getApps(this).isEmpty() && FirebaseApp.initializeApp(this) == null) {
                FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                        .setApplicationId(getString(R.string.firebase_placeholder_app_id))
                        .setApiKey(getString(R.string.firebase_placeholder_api_key))
                        .setProjectId(getString(R.string.firebase_placeholder_project_id))
                        .setGcmSenderId(getString(R.string.firebase_placeholder_sender_id))
                        .build());
            }
        } catch (Throwable e) {
            // e.g. a Firebase library missing a class: the app still starts, without Firebase.
            Log.e("ClickApplication", "Firebase could not be initialised", e);
        }
    }

    /**
     * The date pattern for showing and entering dates: the organisation's "date_format" when it
     * sets one, else the default. Recomputed after resetDateFormat().
     */
    public static String getDateFormat() {
        if (TextUtils.isEmpty(dateFormat)) {
            String format = null;
            if (instance != null && UserInfo.isUserLoggedIn()) {
                User user = UserInfo.getUserLoggedIn();
                if (user != null) {
                    format = user.getOrgConfigField("date_format");
                }
            }
            dateFormat = !TextUtils.isEmpty(format) ? format : DEFAULT_DATE_FORMAT;
        }
        return dateFormat;
    }

    public static void resetDateFormat() {
        dateFormat = null;
    }

    /**
     * The chat page of the customer's portal.
     */
    public static String getChatUrl() {
        return ActivityUtil.getCustomerUrl(instance, "m/chat");
    }

    /**
     * Stores the unread count and tells the home screen (local broadcast) to show it.
     */
    public void updateBadgeCount(int badge, String action) {
        UserInfo.setBadgeCount(badge);
        Intent intent = new Intent(ACTION_UPDATE_BADGE_COUNT);
        intent.putExtra(BUNDLE_KEY_BADGE_COUNT, badge);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void cancelNotification(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    public void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        updateBadgeCount(0, "");
    }

    /**
     * Marks the notification read here and on the server, and lowers the badge by one.
     */
    public void markReadNotification(String notificationId, String action) {
        if (TextUtils.isEmpty(notificationId)) {
            return;
        }
        Notification notification = Notification.getById(notificationId);
        if (notification != null && !notification.isRead) {
            notification.isRead = true;
            notification.save();
            updateBadgeCount(Math.max(0, UserInfo.getBadgeCount() - 1), action);
        }
        new MarkReadTask(this, notificationId).execute();
    }

    /**
     * Saves the language and applies it to the app's resources; the caller recreates its screen.
     */
    public void changeLanguage(String languageCode) {
        UserInfo.setLanguage(languageCode);
        resetDateFormat();
        applyLanguage(languageCode);
    }

    private void applyLanguage(String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return;
        }
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }
}
