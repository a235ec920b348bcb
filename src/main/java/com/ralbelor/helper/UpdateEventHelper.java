/*
 * Syncs calendar events with the server through blocking OkHttp form POSTs, each carrying the
 * user's access token in the "x-access-token" header. updateEvent pushes a local event to
 * "api/events/update". On a success flag, it clears pendingUpdate, saves the event, and broadcasts
 * "events_changed". getEvents pulls one page of events from "api/calendar". getByCaseId and
 * updateLocalEvent combine the two to reconcile a local event with the server's copy for the same
 * case id. execute() blocks the calling thread until the response arrives.
 */
package com.ralbelor.helper;

import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.User;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateEventHelper {

    private static final String TAG = "UpdateEventHelper";

    /**
     * Every error is caught and printed, including a null user or a network failure. In that case
     * pendingUpdate stays set, so the event remains marked as not yet pushed.
     */
    public static void updateEvent(Event event) {

        try {
            User user = UserInfo.getUserLoggedIn();

            OkHttpClient client = NetworkUtil.okHttpClient();

            String url = Uri.withAppendedPath(ActivityUtil.getBaseUri(ClickApplication.getInstance()), "api/events/update").toString();
            FormBody.Builder whereBody = new FormBody.Builder();

            // Fields are gathered in a map so that the loop below can skip null values in one
            // place; HashMap order means the body's field order is not fixed.
            Map<String, String> fields = new HashMap<>();
            fields.put("id", String.valueOf(event.id));
            fields.put("event_name", event.name);
            fields.put("event_description", event.description);
            fields.put("patient", event.patient);
            fields.put("timezone", TimeZone.getDefault().getID());

            // Start and end are each sent as a separate "yyyy-MM-dd" date and "HH:mm" time, with
            // the device timezone ID sent alongside.
            fields.put("event_start_date", DateUtil.dateToString(new Date(event.startTime), "yyyy-MM-dd"));
            fields.put("event_start_time", DateUtil.dateToString(new Date(event.startTime), "HH:mm"));

            fields.put("event_end_date", DateUtil.dateToString(new Date(event.endTime), "yyyy-MM-dd"));
            fields.put("event_end_time", DateUtil.dateToString(new Date(event.endTime), "HH:mm"));

            fields.put("event_type", event.type);
            fields.put("event_location", event.location);

            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (entry.getValue() != null) whereBody.add(entry.getKey(), entry.getValue());
            }

            // colors holds a JSON array string, and each element is sent as a repeated
            // event_colors field, so ["red","blue"] gives two fields. A malformed string is
            // ignored, keeping any entries added before the error.
            if (!TextUtils.isEmpty(event.colors)) {
                try {
                    JSONArray jsonArray = new JSONArray(event.colors);
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        whereBody.add("event_colors", jsonArray.getString(i));
                    }
                } catch (Exception ignored) { }
            }

            if (event.reminderHours != null)
                whereBody.add("event_reminder_hours", event.reminderHours.toString());
            if (event.reminderMinutes != null)
                whereBody.add("event_reminder_minutes", event.reminderMinutes.toString());

            Response response = client.newCall(new Request.Builder().url(url).header("x-access-token", user.accessToken).post(whereBody.build()).build()).execute();
            // A non-2xx response is closed and nothing else happens; a 2xx reply with success
            // false is only logged, so the event stays pending in both cases.
            if (response.isSuccessful()) {
                String result = response.body().string();
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optBoolean("success")) {

                    event.pendingUpdate = false;
                    event.save();

                    ClickApplication.getInstance().sendBroadcast(new Intent("events_changed"));
                    Log.i(TAG, "updateEvent success");
                } else {
                    Log.i(TAG, "updateEvent failed: " + result);
                }
            } else {
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws OperationApplicationException when the user has no token. It throws RemoteException
     * on a non-2xx reply or a false success flag. Otherwise it returns the events under
     * data.events, each stamped with the user's userId. caseId and lastUpdateTime are sent only
     * when non-null, the latter with a zone offset, e.g. "…T14:05:00+0100".
     */
    public static List<Event> getEvents(Context context, User user, Integer caseId, Date lastUpdateTime, int page, int limit) throws Exception {
        if (user.accessToken == null) throw new OperationApplicationException();

        OkHttpClient client = NetworkUtil.okHttpClient();

        String url = Uri.withAppendedPath(ActivityUtil.getBaseUri(context), "api/calendar").toString();

        FormBody.Builder whereBody = new FormBody.Builder()
                .add("limit", String.valueOf(limit))
                .add("page", String.valueOf(page));

        if (caseId != null) {
            whereBody.add("case_id", caseId.toString());
        }
        if (lastUpdateTime != null) {
            whereBody.add("last_updated_at", DateUtil.dateToString(lastUpdateTime, "yyyy-MM-dd'T'HH:mm:ssZ"));
        }

        Response response = client.newCall(new Request.Builder().url(url).header("x-access-token", user.accessToken).post(whereBody.build()).build()).execute();
        if (response.isSuccessful()) {
            String result = response.body().string();
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.optBoolean("success")) {
                JSONArray events = jsonObject.getJSONObject("data").getJSONArray("events");
                List<Event> eventList = new ArrayList<>();

                for (int i = 0; i < events.length(); i++) {
                    Event event = Event.fromJson(events.getJSONObject(i));
                    event.userId = user.userId;
                    eventList.add(event);
                }

                return eventList;
            }
        }

        response.close();
        throw new RemoteException();
    }

    /**
     * Searches only the first page of 30 events for the case id. It returns null when there is no
     * match or on any error, and the error is also recorded in Crashlytics.
     */
    public static Event getByCaseId(int caseId) {
        Event event = null;
        try {
            User user = UserInfo.getUserLoggedIn();

            List<Event> events = getEvents(ClickApplication.getInstance(), user, caseId, null, 1, 30);

            for (Event e : events) {
                if (caseId == e.caseId) {
                    event = e;
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return event;
    }

    /**
     * Does nothing when the server has no event for this case. The server id is copied first, so
     * the following save and update refer to the server's record. If the local event is
     * pendingUpdate, it is saved and pushed; otherwise it calls update with the server copy, then
     * saves and broadcasts "events_changed".
     */
    public static void updateLocalEvent(Event event) {
        Log.i(TAG, "updateLocalEvent");
        try {

            Event savedEvent = getByCaseId(event.caseId);
            if (savedEvent != null) {
                event.id = savedEvent.id;

                if (event.pendingUpdate) {
                    event.save();
                    updateEvent(event);
                } else {
                    event.update(savedEvent);
                    event.save();
                    ClickApplication.getInstance().sendBroadcast(new Intent("events_changed"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
