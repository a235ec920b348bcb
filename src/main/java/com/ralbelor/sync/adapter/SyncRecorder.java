/*
 * Keeps per-account, per-object sync state in AppPreferences: a paging record stored as Gson JSON,
 * a last sync time in milliseconds, and a running count of API calls. Each kind uses a key built
 * from the account and object name, with a suffix for the time and count keys. PatientSyncAdapter
 * reads the record when a sync starts and writes it after every page, so the stored values let an
 * interrupted sync resume.
 */
package com.ralbelor.sync.adapter;

import android.text.TextUtils;

import com.ralbelor.ClickApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.grandcentrix.tray.AppPreferences;

public class SyncRecorder {
    private static final String SYNC_TIME = "sync_time";
    private static final String CALL_API_TIME = "call_api_time";
    public static final String PATIENT = "patient";
    public static final String CASE = "case";
    public static final String TASK = "task2";
    public static final String EVENT = "event1";

    public static void saveRecord(String account, String object, SyncRecord record) {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        preferences.put(getKey(account, object), gson.toJson(record));
    }

    /**
     * A missing or empty value yields (0, 1, 0, 0), which callers treat as a full download from
     * page 1.
     */
    public static SyncRecord getRecord(String account, String object) {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());
        String json = preferences.getString(getKey(account, object), null);
        if (TextUtils.isEmpty(json)) {
            return new SyncRecord(0, 1, 0, 0);
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, SyncRecord.class);
    }

    public static void saveSyncTime(String account, String object, long time) {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());
        // Stored under its own suffixed key, so it never overwrites the paging record.
        preferences.put(getSyncTimeKey(account, object), time);
    }

    public static long getSyncTime(String account, String object) {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());
        return preferences.getLong(getSyncTimeKey(account, object), 0);
    }

    /**
     * Example: account "user1" and object "patient" give "user1_patient"; the time key is
     * "user1_patient_sync_time".
     */
    private static String getKey(String account, String object) {
        return String.format("%s_%s", account, object);
    }

    private static String getSyncTimeKey(String account, String object) {
        return String.format("%s_%s_%s", account, object, SYNC_TIME);
    }

    public static void trackCallApiTime(String account, String object) {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());
        // Starts at 1 when no count is stored and grows by one per call.
        int currentCallApiTime = preferences.getInt(getCallApiTimeKey(account, object), 0) + 1;
        preferences.put(getCallApiTimeKey(account, object), currentCallApiTime);
    }

    public static int getCallApiTime(String account, String object) {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());
        return preferences.getInt(getCallApiTimeKey(account, object), 0);
    }

    private static String getCallApiTimeKey(String account, String object) {
        return String.format("%s_%s_%s", account, object, CALL_API_TIME);
    }

    /**
     * Clears the whole AppPreferences store, not only the keys built here.
     */
    public static void clear() {
        AppPreferences preferences = new AppPreferences(ClickApplication.getInstance());
        preferences.clear();
    }

    /**
     * Paging state saved between runs: lastUpdated is the filter time in milliseconds (0 means
     * none), pageIndex the next page to fetch, progress the records counted so far and total the
     * expected count.
     */
    public static class SyncRecord {
        private long lastUpdated;
        private int pageIndex;
        private int progress;
        private int total;

        /**
         * Gives Gson a constructor to build instances when reading stored JSON.
         */
        public SyncRecord() {

        }

        public SyncRecord(long lastUpdated, int pageIndex, int progress, int total) {
            this.lastUpdated = lastUpdated;
            this.pageIndex = pageIndex;
            this.progress = progress;
            this.total = total;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getProgress() {
            return progress;
        }

        public int getTotal() {
            return total;
        }
    }
}
