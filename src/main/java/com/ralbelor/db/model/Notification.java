/*
 * Holds notifications that are both parsed by Gson, through the @SerializedName fields, and stored
 * by ActiveAndroid. The buttons JSON arrives in the non-column buttons element and is copied to
 * the buttonsJson column by insert; after a reload, getButtons restores it from that column on
 * first use. getActionType turns the free-form action string into one of the int constants
 * declared at the top.
 */
package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

@Table(name = "Notification")
public class Notification extends Model {
    public static final int NONE = 0;
    public static final int OPEN_QUESTIONNAIRE = 1;
    public static final int VIEW_CASE = 2;
    public static final int REWARD = 3;
    public static final int CHAT = 4;

    @SerializedName("notification_id")
    @Column(name = "notification_id")
    public String notificationId;

    @Column(name = "content")
    public String content;

    @Column(name = "action")
    public String action;

    @SerializedName("is_read")
    @Column(name = "is_read")
    public boolean isRead;

    @SerializedName("case_id")
    @Column(name = "case_id")
    public long caseId;

    @SerializedName("created_at")
    @Column(name = "created_at")
    public Date createdAt;

    @Column(name = "icon")
    public String icon;

    @Column(name = "type")
    public String type;

    @SerializedName("patient_id")
    @Column(name = "patient_id")
    public String patientId;

    /**
     * Text form of buttons kept for storage, written only by insert.
     */
    @Column(name = "buttons")
    public String buttonsJson;

    @SerializedName("buttons")
    public JsonElement buttons;

    @SerializedName("questionnaire_id")
    @Column(name = "questionnaire_id")
    public int questionnaireId;

    /**
     * Checked in order: empty or the text "null" gives NONE, "reward" and "chat" match ignoring
     * case, any other value that parses as an int such as "42" gives OPEN_QUESTIONNAIRE, and
     * anything else, such as "abc", gives VIEW_CASE.
     */
    public int getActionType() {
        if (TextUtils.isEmpty(action) || action.equalsIgnoreCase("null")) {
            return NONE;
        } else {
            if ("reward".equalsIgnoreCase(action)) {
                return REWARD;
            } else if ("chat".equalsIgnoreCase(action)) {
                return CHAT;
            } else {
                try {
                    Integer.parseInt(action);
                    return OPEN_QUESTIONNAIRE;
                } catch (Exception nfe) {
                    return VIEW_CASE;
                }
            }

        }
    }

    /**
     * Parses buttonsJson only when buttons is unset, then caches the result; the stored text must
     * be a JSON array or the array conversion throws.
     */
    public JsonArray getButtons() {
        if (buttons == null && buttonsJson != null) {
            buttons = new JsonParser().parse(buttonsJson).getAsJsonArray();
        }
        return buttons == null || buttons.isJsonNull() ? null : buttons.getAsJsonArray();
    }

    public static void insert(Notification notification) {
        // A notification with a non-null id is saved only if no row has that id yet; one with a
        // null id is always saved.
        if (notification.notificationId == null || getById(notification.notificationId) == null) {
            if (notification.buttons != null && !notification.buttons.isJsonNull()) {
                notification.buttonsJson = notification.buttons.toString();
            }
            notification.save();
        }
    }

    public static Notification getById(String notificationId) {
        if (notificationId == null) {
            return null;
        }
        return new Select().from(Notification.class).where
                ("notification_id = ?", notificationId).executeSingle();
    }

    public static List<Notification> get(long caseId, int limit) {
        // Returns up to limit rows whose case_id is below the given value, newest first.
        return new Select().from(Notification.class).where
                ("case_id < ?", caseId).orderBy("created_at DESC").limit(limit).execute();
    }

    public static List<Notification> get() {
        return new Select().from(Notification.class).orderBy("created_at DESC").execute();
    }

    public static Notification getLatestNotification() {
        // Newest unread notification, or null when all are read.
        return new Select().from(Notification.class).where
                ("is_read = ?", false).orderBy("created_at DESC").limit(1).executeSingle();
    }

    public static void deleteAll() {
        new Delete().from(Notification.class).execute();
    }

    public static void markAllRead() {
        // Updates every row with no filter.
        new Update(Notification.class).set("is_read = ?", true).execute();
    }
}
