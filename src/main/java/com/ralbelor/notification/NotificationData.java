/*
 * Gson target for a push message's "custom" JSON, whose fields sit under an "aps" object.
 * Snake-case keys are mapped through SerializedName, and the other fields match by name.
 */
package com.ralbelor.notification;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NotificationData {
    public Aps aps;

    public static class Aps {
        @SerializedName("notification_id")
        public String notificationId;

        @SerializedName("created_at")
        public Date created_at;
        @SerializedName("type")
        public String type;

        /**
         * Int fields stay 0 when their keys are absent.
         */
        @SerializedName("questionnaire_id")
        public int questionnaireId;

        @SerializedName("patient_id")
        public String patientId;

        @SerializedName("username")
        public String username;

        public int badge;

        @SerializedName("case_id")
        public int caseId;

        public String sound;

        /**
         * Kept as a raw JsonArray and passed on unchanged.
         */
        public JsonArray buttons;

        public String action;

        public String alert;

        /**
         * The hyphenated key cannot be a Java name, so it is mapped explicitly.
         */
        @SerializedName("content-available")
        public int contentAvailable;
    }
}
