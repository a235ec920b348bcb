/*
 * Turns push message bundles into app state. handleNotification parses the "custom" JSON into
 * NotificationData and updates the badge count. For messages with a sound it then stores non-chat
 * notifications, starts an event or task sync by type, broadcasts locally to in-app listeners, and
 * shows a system notification when no user is logged in. openNotification serves a tapped
 * notification: it saves it, hands it to BaseAppHandler when the context is an activity, then
 * syncs. Both build the same Gson configuration and share saveNotification.
 */
package com.ralbelor.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.MainActivity;
import com.ralbelor.app.BaseAppHandler;
import com.ralbelor.app.UserInfo;
import com.ralbelor.asynctask.DateTypeDeserializer;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.sync.helper.EventSyncHelper;
import com.ralbelor.sync.helper.TaskSyncHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.Date;

public class NotificationHandler {
    /**
     * Action of the local broadcast; only receivers registered with LocalBroadcastManager get it.
     */
    public static final String ACTION_RECEIVE_NOTIFICATION = "receive_notification";
    /**
     * Static, so it is shared by all handlers in the process. It is incremented per shown
     * notification, so each one gets its own id and none replaces an earlier one.
     */
    private static int NOTIFICATION_ID = 1000;

    private Context context;

    public NotificationHandler(Context context) {
        this.context = context;
    }

    public void handleNotification(Bundle data) {
        try {
            Log.i("Notification", data.toString());

            // Messages without the "custom" JSON string are ignored entirely.
            String custom = data.getString("custom");
            if (TextUtils.isEmpty(custom)) {
                return;
            }

            // The Date adapter handles created_at, and static, final and transient fields are left
            // out of parsing.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
            NotificationData notificationData = gson.fromJson(custom, NotificationData.class);
            // Done before the sound check, so silent messages still update the badge.
            ClickApplication.getInstance().updateBadgeCount(notificationData.aps.badge, notificationData.aps.action);

            // An empty sound marks a silent message: nothing is saved, synced, broadcast or shown.
            if (TextUtils.isEmpty(notificationData.aps.sound)) {
                return;
            }

            Intent mIntent = new Intent(ACTION_RECEIVE_NOTIFICATION);
            mIntent.putExtra("action", notificationData.aps.action);

            // Chat messages put their text and badge count into the broadcast and are not stored.
            // All other actions are saved and may start a sync chosen by type.
            if ("chat".equalsIgnoreCase(notificationData.aps.action)) {
                mIntent.putExtra("content", notificationData.aps.alert);
                mIntent.putExtra("badge_count", notificationData.aps.badge);
            } else {
                saveNotification(notificationData.aps);
                if ("event".equalsIgnoreCase(notificationData.aps.type)) {
                    EventSyncHelper.getInstance().async(ClickApplication.getInstance());
                } else if ("task".equalsIgnoreCase(notificationData.aps.type)) {
                    TaskSyncHelper.getInstance().async(ClickApplication.getInstance());
                }
            }
            // Sent for chat and non-chat messages alike, always carrying the action extra.
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);

            // The system notification appears only when no user is logged in, titled with the app
            // name.
            if (!UserInfo.isUserLoggedIn()) {
                showNotification(context.getString(R.string.app_name), notificationData.aps.alert);
            }
        } catch (Exception e) {
            // Parse errors and a missing aps object end here; they are reported to Crashlytics and
            // not rethrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Has no catch, so parse errors and a missing aps object propagate to the caller.
     */
    public void openNotification(String custom) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeDeserializer())
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        NotificationData notificationData = gson.fromJson(custom, NotificationData.class);
        if(TextUtils.isEmpty(notificationData.aps.sound)){
            return;
        }

        // A chat notification is returned without being stored, since saveNotification skips
        // inserting it.
        Notification notification = saveNotification(notificationData.aps);
        // Opening needs an activity; with any other context only the save and sync happen.
        if(context instanceof Activity){
            BaseAppHandler.getInstance().openNotification((Activity)context, notification);
        }

        if ("event".equalsIgnoreCase(notificationData.aps.type)) {
            EventSyncHelper.getInstance().async(ClickApplication.getInstance());
        } else if ("task".equalsIgnoreCase(notificationData.aps.type)) {
            TaskSyncHelper.getInstance().async(ClickApplication.getInstance());
        }
    }

    /**
     * Copies the payload fields into a database model and returns it.
     */
    private Notification saveNotification(NotificationData.Aps aps) {
        Notification notification = new Notification();
        notification.notificationId = aps.notificationId;
        notification.caseId = aps.caseId;
        notification.createdAt = aps.created_at;
        notification.content = aps.alert;
        notification.questionnaireId = aps.questionnaireId;
        notification.action = aps.action;
        notification.patientId = aps.patientId;
        notification.buttons = aps.buttons;
        notification.type = aps.type;

        // Takes the icon from the procedure model whose id matches questionnaireId, if one exists.
        if(TextUtils.isEmpty(notification.icon)){
            ProcedureModel model = ProcedureModel.getById(notification.questionnaireId);
            if(model != null){
                notification.icon = model.icon;
            }
        }

        // Chat notifications are built but never inserted.
        if(!"chat".equalsIgnoreCase(aps.action)) {
            Notification.insert(notification);
        }
        return notification;
    }

    private void showNotification(String title, String message) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id "notification" must match the channel id
        // given to the builder below.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "notification";
            createNotificationChannel(channelId, mNotificationManager);
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "notification")
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_noti)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(message);

        // Post-increment: the first notification uses 1000, the next 1001.
        mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());
    }

    /**
     * Default importance with lights and vibration enabled. Creating a channel that already exists
     * with this id does not change its importance.
     */
    private NotificationChannel createNotificationChannel(String channelId, NotificationManager mNotificationManager) {
        CharSequence name = "App Notifications";
        String description = "App Notifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.enableLights(true);
        channel.enableVibration(true);
        mNotificationManager.createNotificationChannel(channel);
        return channel;
    }
}
