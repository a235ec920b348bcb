/*
 * Feeds a data-only push through ClickMessagingService and checks what happens to it while signed
 * in and after sign-out. Signed in, the message must be stored under its id and its badge taken
 * over. The list is opened from the home action bar, and tapping a row must open a case and mark
 * that row read. After logout the payload must end up in the NotificationManager, and tapping it
 * leads to MainActivity.
 */
package com.ralbelor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralbelor.R;
import com.ralbelor.TestServer;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.activity.MainActivity;
import com.ralbelor.activity.NotificationActivity;
import com.ralbelor.activity.ViewCaseActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A push message is stored and counted, the list shows the server's notifications, marks them read and opens their action; signed out, it becomes a system notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static void push(String id) {
        String custom = "{\"aps\":{\"notification_id\":\"" + id + "\",\"alert\":\"Lab results are ready\",\"sound\":\"default\","
                + "\"badge\":3,\"action\":\"cases/view/301\",\"case_id\":301,\"type\":\"case\"}}";
        // setupService builds the service directly and onMessageReceived is called on it, so no
        // messaging transport takes part; the payload sits under the data key "custom".
        Robolectric.setupService(ClickMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("custom", custom).build());
    }

    @Test
    public void pushIsStoredListedMarkedReadOpenedAndShownWhenSignedOut() {
        HomeActivity home = TestServer.signInHome("nurse", "nurse-pass");
        push("700");
        // The expected 3 is the "badge" value in the pushed JSON.
        TestServer.waitFor(() -> UserInfo.getBadgeCount() == 3);
        assertEquals("Lab results are ready", Notification.getById("700").content);

        home.getSupportActionBar().getCustomView().findViewById(R.id.imgNotification).performClick();
        // Under Robolectric the started intent is only recorded, so the list screen is built from
        // it here.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView items = list.findViewById(R.id.listFragment_listView);
        // The badge is expected back at 0 once the list screen has loaded.
        TestServer.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() >= 3 && UserInfo.getBadgeCount() == 0);
        int row = 0;
        while (!((Notification) items.getAdapter().getItem(row)).notificationId.equals("601")) row++;
        items.getAdapter().getView(row, null, items).findViewById(R.id.tvContent).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewCaseActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(Notification.getById("601").isRead);

        home.logout();
        // Apart from the id, the payload is the same as before; only the signed-out state differs.
        push("701");
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Lab results are ready", shadowOf(shown).getContentText().toString());
        // The saved intent is what the PendingIntent would start when the notification is tapped.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
