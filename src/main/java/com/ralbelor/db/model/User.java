/*
 * Stores a user's account, credentials, keys and org settings in the User table, and reads options
 * out of the JSON held in orgConfig. Each config accessor parses orgConfig afresh on every call.
 * When orgConfig is empty or fails to parse, the accessor falls back to false, null or a default
 * and prints the stack trace instead of throwing. Static helpers look users up by server id, by
 * case-insensitive username or email, or by Google id, and delete them.
 */
package com.ralbelor.db.model;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@Table(name = "User")
public class User extends Model {

    @Column(name = "user_id")
    public int userId;

    @Column(name = "username")
    public String userName;

    @Column(name = "password")
    public String passWord;

    @Column(name = "org_identifier")
    public String orgIdentifier;

    @Column(name = "access_token")
    public String accessToken;

    @Column(name = "org_config")
    public String orgConfig;

    @Column(name = "email")
    public String email;

    @Column(name = "private_key")
    public String privateKey;

    @Column(name = "private_key_iv")
    public String privateKeyIv;

    @Column(name = "name")
    public String name;

    @Column(name = "patient_fields")
    public String patientFields;

    @Column(name = "need_update_profile")
    public boolean needUpdateProfile;

    @Column(name = "google_id")
    public String googleId;

    @Column(name = "temporary_password")
    public String temporaryPassword;

    public User() {
        super();
    }

    public User(int userId, String userName, String passWord, String email, String privateKey, String privateKeyIv, String name) {
        super();
        this.userId = userId;
        this.userName = userName;
        this.passWord = passWord;
        this.email = email;
        this.privateKey = privateKey;
        this.privateKeyIv = privateKeyIv;
        this.name = name;
    }

    /**
     * Returns false when orgConfig is empty, cannot be parsed, or lacks a true
     * auto_select_facility.
     */
    public boolean isAutoSelectFacility() {
        if (!TextUtils.isEmpty(orgConfig)) {
            try {
                JSONObject jsonObj = new JSONObject(orgConfig);
                return jsonObj.optBoolean("auto_select_facility");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Picks patient_task_form_id when patientFields parses to an object with at least one key, and
     * task_form_id otherwise. A missing task_form_id makes getString throw, which is caught and
     * ends in null, whereas a missing patient_task_form_id gives an empty string.
     */
    public String getTaskFormId() {

        if (!TextUtils.isEmpty(orgConfig)) {
            try {

                JSONObject patientFieldsObj = null;
                if (!TextUtils.isEmpty(patientFields)) {
                    patientFieldsObj = new JSONObject(patientFields);
                }

                JSONObject confObj = new JSONObject(orgConfig);

                if (patientFieldsObj != null && patientFieldsObj.keys().hasNext()) {
                    return confObj.optString("patient_task_form_id");
                }else{
                    return confObj.getString("task_form_id");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns an empty string for an absent field, but null when orgConfig is empty or cannot be
     * parsed.
     */
    public String getOrgConfigField(String fieldName) {
        if (!TextUtils.isEmpty(orgConfig)) {
            try {

                JSONObject confObj = new JSONObject(orgConfig);

                return confObj.optString(fieldName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Keys from color_config are lower-cased, so "High" becomes "high". Once color_config exists,
     * even if empty, its entries are returned without the defaults. The defaults apply only when
     * color_config is absent or orgConfig is empty or unparsable.
     */
    public Map<String, String> getColorMap() {

        Map<String, String> colorMap = new HashMap<>();

        if (!TextUtils.isEmpty(orgConfig)) {
            try {
                JSONObject orgConfigObj = new JSONObject(orgConfig);
                JSONObject colorConfigObj = orgConfigObj.optJSONObject("color_config");
                if (colorConfigObj != null) {
                    Iterator<String> iterator = colorConfigObj.keys();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        colorMap.put(key.toLowerCase(), colorConfigObj.optString(key));
                    }

                    return colorMap;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        colorMap.put("excellent", "green");
        colorMap.put("fair", "orange");
        colorMap.put("good", "yellow");
        colorMap.put("high", "red");
        colorMap.put("low", "green");
        colorMap.put("medium", "yellow");
        colorMap.put("no", "red");

        return colorMap;
    }

    public static User getById(int userId) {
        return new Select().from(User.class).where("user_id = ?", userId).executeSingle();
    }

    /**
     * Both sides are lower-cased, so "Admin" finds a row whose username or email is "admin". The
     * argument must be non-null, and the call returns the first matching row or null.
     */
    public static User getByUsernameOrEmail(String usernameOrEmail) {
        return new Select().from(User.class).where("LOWER(username) = ? OR LOWER(email) = ?", usernameOrEmail.toLowerCase(), usernameOrEmail.toLowerCase()).executeSingle();
    }

    public static User getByGoogleId(String googleId) {
        return new Select().from(User.class).where("google_id = ?", googleId).executeSingle();
    }

    /**
     * Uses the same case-insensitive match as getByUsernameOrEmail and removes every matching row.
     */
    public static void deleteByUsernameOrEmail(String usernameOrEmail) {
        new Delete().from(User.class).where("LOWER(username) = ? OR LOWER(email) = ?", usernameOrEmail.toLowerCase(), usernameOrEmail.toLowerCase()).execute();
    }

    /**
     * Deletes every row in one statement. UserFacility, UserGroup and UserRole declare ON DELETE
     * CASCADE on their user column.
     */
    public static void deleteAll() {
        new Delete().from(User.class).execute();
    }
}
