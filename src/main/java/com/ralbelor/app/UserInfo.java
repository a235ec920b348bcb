/*
 * Keeps the signed-in user's session and settings as static state backed by stored preferences.
 * Most values live in a user_info preference store opened on each access. The username and
 * password go through ContextUtil preference files, and the password is also mirrored to a Tray
 * AppPreferences store. The logged-in User is cached in a static field and loaded lazily by the
 * stored username. Logout clears that cache and resets the badge, profile id, notifications, sync
 * alarm and primary color.
 */
package com.ralbelor.app;

import android.text.TextUtils;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.db.model.Notification;
import com.ralbelor.db.model.User;
import com.ralbelor.sync.QuestionnaireSyncHelper;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.ResourceUtil;
import com.ralbelor.util.SharedPreferenceUtils;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class UserInfo {

    private static final String IS_REMEMBER = "remember";
    private static final String REMEMBER_PASSWORD = "remember_password";
    private static final String ENABLE_BIOMETRIC_AUTHENTICATION = "enable_biometric_authentication";
    private static final String ENCRYPTED_PASSWORD = "encrypted_password";
    private static final String ENCRYPTED_IV = "encrypted_iv";
    private static final String ORG_ID = "org_id";
    private static final String LANGUAGE = "language";
    private static final String BADGE_COUNT = "badge_count";
    private static final String PROFILE_QUESTIONNAIRE_ID = "profile_id";
    private static final String IS_OPENED_APP = "is_opened_app";
    private static final String LAST_UPDATED_QUESTIONNAIRE = "last_updated_questionnaire";
    /**
     * Cached session user; null until set or lazily loaded, and null again after logout.
     */
    private static User userLoggedIn;
    /**
     * In-memory copy of the language; an empty or null value forces a reload from preferences.
     */
    private static String currentLanguage;

    public static void setIsRemember(boolean isRemember) {
        getSharedPreference().put(IS_REMEMBER, isRemember);
        // Turning remember off also wipes the remembered password.
        if (!isRemember) {
            setRememberPassword("");
        }
    }

    public static void setUserLoggedIn(User user) {
        userLoggedIn = user;
    }

    public static User getUserLoggedIn() {
        // Loads from the stored username only when nothing is cached, so a later username change
        // is not seen until logout clears the cache or updateUserLoggedIn runs.
        if (userLoggedIn == null) {
            userLoggedIn = User.getByUsernameOrEmail(getUsername());
        }
        return userLoggedIn;
    }

    public static void updateUserLoggedIn() {
        User user = User.getByUsernameOrEmail(getUsername());
        // Keeps the old cached user when the lookup finds none, and resets the app date format
        // only when a user was found.
        if (user != null) {
            userLoggedIn = user;
            ClickApplication.resetDateFormat();
        }
    }

    public static String getAccessToken() {
        // Reads only the cached field and does not trigger the lazy load, so it is null until
        // getUserLoggedIn or setUserLoggedIn fills the cache.
        return userLoggedIn != null ? userLoggedIn.accessToken : null;
    }

    public static boolean isRemember() {
        return getSharedPreference().get(IS_REMEMBER, false);
    }

    public static void setRememberPassword(String password) {
        getSharedPreference().put(REMEMBER_PASSWORD, password);
    }

    public static String getRememberPassword() {
        return getSharedPreference().get(REMEMBER_PASSWORD, "");
    }

    public static void setEnableBiometricAuthentication(boolean isEnable) {
        getSharedPreference().put(ENABLE_BIOMETRIC_AUTHENTICATION, isEnable);
    }

    public static boolean isEnableBiometricAuthentication() {
        return getSharedPreference().get(ENABLE_BIOMETRIC_AUTHENTICATION, false);
    }

    public static void setEncryptedPassword(String password) {
        getSharedPreference().put(ENCRYPTED_PASSWORD, password);
    }

    public static String getEncryptedPassword() {
        return getSharedPreference().get(ENCRYPTED_PASSWORD, null);
    }

    public static void setEncryptedIV(String iv) {
        getSharedPreference().put(ENCRYPTED_IV, iv);
    }

    public static String getEncryptedIV() {
        return getSharedPreference().get(ENCRYPTED_IV, null);
    }

    public static String getUsername() {
        return ContextUtil.getPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences.username", "prefs_username", "");
    }

    public static void setUsername(String value) {
        ContextUtil.setPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences.username", "prefs_username", value);
    }

    public static String getPassword() {
        return ContextUtil.getPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences.password", "prefs_password", "");
    }

    public static void setPassword(String value) {
        // The password is written to three places: the ContextUtil preference, the remembered
        // password and the Tray store. clearPassword clears only the first and the last.
        ContextUtil.setPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences.password", "prefs_password", value);
        setRememberPassword(value);
        new AppPreferences(ClickApplication.getInstance()).put("prefs_password", value);
    }

    public static void clearPassword() {
        ContextUtil.setPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences.password", "prefs_password", "");
        new AppPreferences(ClickApplication.getInstance()).remove("prefs_password");
    }

    public static void setName(String name) {
        // The name is kept in the same preference file as the username, under prefs_name.
        ContextUtil.setPrefsString(ClickApplication.getInstance(), "ralbelor.Preferences.username", "prefs_name", name);
    }

    public static void setOrgId(String orgId) {
        getSharedPreference().put(ORG_ID, orgId);
    }

    public static String getOrgId() {
        String orgId = getSharedPreference().get(ORG_ID, "");
        // A stored literal "null", in any letter case, is reported as an empty org id.
        return !orgId.equalsIgnoreCase("null") ? orgId : "";
    }

    public static String getLanguage() {
        if (TextUtils.isEmpty(currentLanguage)) {
            // Falls back to the app's default_language string when nothing is stored.
            currentLanguage = getSharedPreference().get(LANGUAGE, ClickApplication.getInstance().getString(R.string.default_language));
        }
        return currentLanguage;
    }

    public static void setLanguage(String language) {
        currentLanguage = language;
        getSharedPreference().put(LANGUAGE, language);
    }

    public static void setBadgeCount(int badgeCount) {
        getSharedPreference().put(BADGE_COUNT, badgeCount);
    }

    public static int getBadgeCount() {
        return getSharedPreference().get(BADGE_COUNT, 0);
    }

    public static void setProfileId(long profileId) {
        getSharedPreference().put(PROFILE_QUESTIONNAIRE_ID, profileId);
    }

    public static long getProfileId() {
        // -1 means no profile questionnaire; logout writes this value back.
        return getSharedPreference().get(PROFILE_QUESTIONNAIRE_ID, -1L);
    }

    public static void setOpenedApp(boolean isOpenedApp) {
        getSharedPreference().put(IS_OPENED_APP, isOpenedApp);
    }

    public static boolean isOpenedApp() {
        return getSharedPreference().get(IS_OPENED_APP, false);
    }

    public static void setLastUpdatedQuestionnaire(long lastUpdatedQuestionnaire) {
        getSharedPreference().put(LAST_UPDATED_QUESTIONNAIRE, lastUpdatedQuestionnaire);
    }

    public static long getLastUpdatedQuestionnaire() {
        return getSharedPreference().get(LAST_UPDATED_QUESTIONNAIRE, 0L);
    }

    private static SharedPreferenceUtils getSharedPreference() {
        // Builds a new wrapper on every call; all of them point at the same user_info store.
        return new SharedPreferenceUtils(ClickApplication.getInstance(), "user_info");
    }

    public static void logout() {
        // The remembered password survives logout only when remember is on.
        if (!isRemember()) {
            setRememberPassword("");
        }
        clearPassword();
        setBadgeCount(0);
        setProfileId(-1L);
        Notification.deleteAll();
        // With the cache dropped, the next getUserLoggedIn call looks the user up again.
        userLoggedIn = null;
        QuestionnaireSyncHelper.cancelAlarm(ClickApplication.getInstance());
        ResourceUtil.setPrimaryColor(null);
    }

    public static boolean isUserLoggedIn() {
        // Login state depends only on a non-empty stored password, so clearPassword alone makes
        // this return false.
        return !TextUtils.isEmpty(getPassword());
    }

    public static String getPatientField(String field) {
        try {
            // Any failure, including a null user or malformed JSON, is caught and gives null. A
            // missing key also gives null through the optString fallback.
            String patientData = getUserLoggedIn().patientFields;
            if (!TextUtils.isEmpty(patientData)) {
                JSONObject patientFields = new JSONObject(patientData);
                return patientFields.optString(field, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
