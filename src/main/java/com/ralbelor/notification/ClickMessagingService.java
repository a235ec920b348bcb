package com.ralbelor.notification;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the push messages and hands their data ("custom" and the rest) to NotificationHandler.
 * A new token is registered by the home screen (BaseHomeActivity.registerNotification) at its
 * next start.
 */
public class ClickMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle data = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        new NotificationHandler(this).handleNotification(data);
    }
}
