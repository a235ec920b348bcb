/*
 * Stores a calendar event as an ActiveAndroid row and converts it between a server JSON object
 * (fromJson), a flat string map of form fields (fromFields, update(Map), toMap) and ContentValues.
 * Times are kept as epoch milliseconds in startTime and endTime. The map and JSON forms carry
 * separate date, time and timezone strings, which getDates or DateUtil.getDate combine into those
 * milliseconds. Colors and attendees are stored as JSON array text; getColor and getAttendees
 * parse them on first use into the in-memory color and attendees fields. Static helpers select
 * rows by user, owner, id or case id, and deleteAll empties the table.
 */
package com.ralbelor.db.model;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.ClickApplication;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NumberUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = Event.TABLE_NAME)
public class Event extends Model {
    public static final String TABLE_NAME = "Event";
    /**
     * Shared by the id column annotation and toContentValues, so both use the same column name.
     */
    public static final String ID = "event_id";

    @Column(name = ID)
    public int id;

    @Column(name = "event_name")
    public String name;

    @Column(name = "event_description")
    public String description;

    @Column(name = "event_type")
    public String type;

    @Column(name = "event_location")
    public String location;

    @Column(name = "event_reminder_minutes")
    public Integer reminderMinutes;

    @Column(name = "event_reminder_hours")
    public Integer reminderHours;

    @Column(name = "event_start_time")
    public long startTime;

    @Column(name = "event_end_time")
    public long endTime;

    @Column(name = "case_id")
    public int caseId;

    @Column(name = "case_local_id")
    public long caseLocalId;

    @Column(name = "event_colors")
    public String colors;

    @Column(name = "user_id")
    public int userId;

    @Column(name = "facility_id")
    public int facilityId;

    @Column(name = "owner_id")
    public int ownerId;

    @Column(name = "attendee")
    public String attendee;

    @Column(name = "patient")
    public String patient;

    @Column(name = "pending_update")
    public boolean pendingUpdate;

    /**
     * Not a column; cache for getAttendees, where null means attendee has not been parsed yet.
     */
    private String attendees;

    /**
     * Not a column. 0 means not parsed yet, and update(Event) and update(Map) set it back to 0 for
     * new colors.
     */
    private int color;

    /**
     * Parses attendee once as a JSON array and joins its items with " - ", so ["A","B"] gives "A -
     * B"; later calls return the cached text.
     */
    public String getAttendees() {
        if (attendees == null) {
            try {
                JSONArray array = new JSONArray(attendee);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.optString(i));
                }
                attendees = TextUtils.join(" - ", list);
            } catch (Exception e) {
                // A failed parse caches an empty string, so parsing is not retried and getTitle
                // falls back to the name alone.
                attendees = "";
                e.printStackTrace();
            }
        }
        return attendees;
    }

    /**
     * Name "Visit" with attendees "A - B" gives "Visit - A - B"; when either part is empty the
     * other is returned alone, which is null if name is null and there are no attendees.
     */
    public String getTitle() {
        String attendees = getAttendees();
        if (TextUtils.isEmpty(attendees)) {
            return name;
        } else {
            if (TextUtils.isEmpty(name)) {
                return attendees;
            } else {
                return String.format("%s - %s", name, getAttendees());
            }
        }
    }

    /**
     * Only the first entry of the colors array is used, and it holds hex digits without '#':
     * ["FF0000"] becomes "#FF0000", opaque red.
     */
    public int getColor() {
        if (color == 0) {
            try {
                JSONArray array = new JSONArray(colors);
                color = Color.parseColor(String.format("#%s", array.getString(0)));
            } catch (Exception e) {
                // Missing or unparsable colors fall back to white, which is nonzero and so stays
                // cached.
                color = Color.WHITE;
            }
        }
        return color;
    }

    /**
     * Copies the synced fields from another event; patient, caseLocalId and pendingUpdate keep
     * their current values.
     */
    public void update(Event event) {
        this.id = event.id;
        this.name = event.name;
        this.description = event.description;
        this.type = event.type;
        this.location = event.location;
        this.reminderMinutes = event.reminderMinutes;
        this.reminderHours = event.reminderHours;
        this.startTime = event.startTime;
        this.endTime = event.endTime;
        this.caseId = event.caseId;
        this.ownerId = event.ownerId;
        this.colors = event.colors;
        // Clearing the cached color makes getColor parse the newly copied colors on its next call.
        this.color = 0;
        this.attendee = event.attendee;
        this.facilityId = event.facilityId;
        this.userId = event.userId;
    }

    /**
     * Applies only the keys present in the map, so fields with no entry keep their value and
     * unknown keys are ignored.
     */
    public void update(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();

            if (key.equals("event_name")) {
                this.name = entry.getValue();

            } else if (key.equals("event_description")) {
                this.description = entry.getValue();

            } else if (key.equals("event_type")) {
                this.type = entry.getValue();

            } else if (key.equals("event_location")) {
                this.location = entry.getValue();

            } else if (key.equals("event_reminder_minutes")) {
                // A value NumberUtil cannot parse leaves the current reminder unchanged instead of
                // clearing it.
                Integer number = NumberUtil.parseInt(entry.getValue());
                if (number != null) {
                    this.reminderMinutes = number;
                }

            } else if (key.equals("event_reminder_hours")) {
                Integer number = NumberUtil.parseInt(entry.getValue());
                if (number != null) {
                    this.reminderHours = number;
                }

            } else if (key.equals("event_colors")) {
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    // Form values are semicolon-separated, so "AA;BB" is stored as "[AA,BB]" for
                    // getColor to read.
                    this.colors = String.format("[%s]", value.replaceAll(";", ","));
                    this.color = 0;
                }
            }

            // The times are rebuilt from the whole map on each pass, so they are set whether or
            // not a date key is present, with any missing part taken from now; an empty map leaves
            // both untouched.
            long[] time = getDates(map);
            this.startTime = time[0];
            this.endTime = time[1];
        }
    }

    /**
     * Builds a new, unsaved event from form fields; id stays 0, and userId comes from the
     * logged-in user, who must be present for that lookup.
     */
    public static Event fromFields(Map<String, String> map) {
        Event event = new Event();
        event.name = map.get("event_name");
        event.description = map.get("event_description");
        event.type = map.get("event_type");
        event.location = map.get("event_location");
        // Unlike update(Map), missing or unparsable reminders become 0 here rather than staying as
        // they were.
        event.reminderMinutes = NumberUtil.parseInt(map.get("event_reminder_minutes"), 0);
        event.reminderHours = NumberUtil.parseInt(map.get("event_reminder_hours"), 0);

        String value = map.get("event_colors");
        if (!TextUtils.isEmpty(value)) {
            event.colors = String.format("[%s]", value.replaceAll(";", ","));
        }
        long[] time = getDates(map);
        event.startTime = time[0];
        event.endTime = time[1];
        event.userId = UserInfo.getUserLoggedIn().userId;
        return event;
    }

    /**
     * Returns {start, end} in epoch milliseconds, each read from a date in the app's date format
     * plus a 12-hour "hh:mma" time such as "09:30AM", in the given timezone.
     */
    private static long[] getDates(Map<String, String> map) {
        Date now = new Date();
        String startDate = map.get("event_start_date");
        // Each missing part is filled from the current time, so a map with no date or time keys
        // gives the same start and end, taken from now at minute precision.
        if (TextUtils.isEmpty(startDate)) {
            startDate = DateUtil.dateToString(now, ClickApplication.getDateFormat());
        }
        String startTime = map.get("event_start_time");
        if (TextUtils.isEmpty(startTime)) {
            startTime = DateUtil.dateToString(now, "hh:mma");
        }

        String endDate = map.get("event_end_date");
        if (TextUtils.isEmpty(endDate)) {
            endDate = DateUtil.dateToString(now, ClickApplication.getDateFormat());
        }
        String endTime = map.get("event_end_time");
        if (TextUtils.isEmpty(endTime)) {
            endTime = DateUtil.dateToString(now, "hh:mma");
        }

        String timezone = map.get("timezone");
        if (TextUtils.isEmpty(timezone)) {
            // Without a timezone key the device's default zone is used.
            timezone = TimeZone.getDefault().getID();
        }
        String format = String.format("%s %s", ClickApplication.getDateFormat(), "hh:mma");
        return new long[]{
                DateUtil.getDate(startDate, startTime, timezone, format).getTime(),
                DateUtil.getDate(endDate, endTime, timezone, format).getTime()
        };
    }

    /**
     * Produces a flat string map with the same keys fromFields reads; reminder keys appear only
     * when the values are non-null.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("event_name", name);
        map.put("event_description", description);
        map.put("event_type", type);
        map.put("event_location", location);

        if (reminderMinutes != null) {
            map.put("event_reminder_minutes", String.valueOf(reminderMinutes));
        }
        if (reminderHours != null) {
            map.put("event_reminder_hours", String.valueOf(reminderHours));
        }

        Date date = new Date(startTime);
        map.put("event_start_date", DateUtil.dateToString(date, "yyyy-MM-dd"));
        map.put("event_start_time", DateUtil.dateToString(date, "hh:mma"));

        date = new Date(endTime);
        map.put("event_end_date", DateUtil.dateToString(date, "yyyy-MM-dd"));
        map.put("event_end_time", DateUtil.dateToString(date, "hh:mma"));

        String timezone = TimeZone.getDefault().getID();
        map.put("timezone", timezone);

        if (!TextUtils.isEmpty(colors)) {
            try {
                JSONArray array = new JSONArray(colors);
                if (array.length() > 0) {
                    // Only the first color is sent, unwrapped from its array; a malformed colors
                    // value is logged and the key omitted.
                    map.put("event_colors", array.getString(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Missing optional strings become "" and missing ints 0, while a missing id or event_location
     * throws JSONException.
     */
    public static Event fromJson(JSONObject object) throws JSONException {
        Event event = new Event();
        event.id = object.getInt("id");
        event.name = object.optString("event_name");
        event.description = object.optString("event_description");
        event.caseId = object.optInt("case_id");
        event.patient = object.optString("patient");
        event.type = object.optString("event_type");

        String timezone = object.optString("timezone");
        event.startTime = DateUtil.getDate(
                object.optString("event_start_date"),
                object.optString("event_start_time"),
                timezone).getTime();
        event.endTime = DateUtil.getDate(
                object.optString("event_end_date"),
                object.optString("event_end_time"),
                timezone).getTime();

        event.location = object.getString("event_location");

        JSONArray array = object.optJSONArray("event_colors");
        if (array != null) {
            // Colors and attendees are kept as raw JSON array text for getColor and getAttendees
            // to parse later.
            event.colors = array.toString();
        }

        array = object.optJSONArray("attendee");
        if (array != null) {
            event.attendee = array.toString();
        }

        // isNull is true for both an absent key and a JSON null, leaving the reminder null; a
        // present but non-numeric value becomes -1.
        if (!object.isNull("event_reminder_minutes")) {
            event.reminderMinutes = object.optInt("event_reminder_minutes", -1);
        }

        if (!object.isNull("event_reminder_hours")) {
            event.reminderHours = object.optInt("event_reminder_hours", -1);
        }

        event.facilityId = object.optInt("facility_id");
        event.ownerId = object.optInt("owner_id");
        return event;
    }

    /**
     * Matches on either the server id or the case id; when several rows match, only one is
     * returned.
     */
    public static Event getByIdOrCaseId(int id, int caseId) {
        return new Select().from(Event.class).where
                ("event_id = ? OR case_id = ?", id, caseId).executeSingle();
    }

    /**
     * Both bounds are inclusive and apply to the start time only, so an event that began before
     * fromDate is excluded even if it ends inside the range.
     */
    public static List<Event> getEvents(int userId, Date fromDate, Date toDate) {
        return new Select().from(Event.class).
                where("user_id = ? AND event_start_time >= ? AND event_start_time <= ?",
                        userId, fromDate.getTime(), toDate.getTime()).orderBy("event_start_time ASC").execute();
    }

    public static List<Event> getEvents(int userId) {
        return new Select().from(Event.class).
                where("user_id = ?", userId).execute();
    }

    /**
     * Selects rows flagged for upload that have a positive event id, which leaves out events built
     * by fromFields with id 0.
     */
    public static List<Event> getPendingUpdateEvents(int ownerId) {
        return new Select().from(Event.class).
                where("owner_id = ? AND pending_update = 1 AND event_id > 0", ownerId).execute();
    }

    public static void deleteAll() {
        new Delete().from(Event.class).execute();
    }

    /**
     * pending_update is always written as false, so storing these values clears the flag.
     * caseLocalId is not included.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(ID, id);
        cv.put("event_name", name);
        cv.put("event_description", description);
        cv.put("case_id", caseId);
        cv.put("patient", patient);
        cv.put("event_type", type);
        cv.put("event_start_time", startTime);
        cv.put("event_end_time", endTime);
        cv.put("event_location", location);
        cv.put("event_colors", colors);
        cv.put("attendee", attendee);
        cv.put("event_reminder_minutes", reminderMinutes);
        cv.put("event_reminder_hours", reminderHours);
        cv.put("facility_id", facilityId);
        cv.put("owner_id", ownerId);
        cv.put("pending_update", false);
        cv.put("user_id", userId);
        return cv;
    }
}
