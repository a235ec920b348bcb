/*
 * Keeps the local ActiveAndroid database in step with server data about users, questionnaire
 * groups, questionnaires and downloadable resources, and schedules when that refresh runs.
 * checkToSyncQuestionnaire starts UpdateQuestionnaireService once a day has passed since the
 * stored last-update time. setAlarm registers a daily wake-up alarm aimed at the same service.
 * save takes a parsed server response and writes users and roles in one transaction, then groups
 * and questionnaires in a second. It then records resource links, stores the public key, clears
 * the link cache and stamps the update time. Both save and, when SeriesSyncService is idle,
 * checkToSyncQuestionnaire end by calling syncSeries, which queues series lookups on a background
 * thread.
 */
package com.ralbelor.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.Group;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.QuestionnaireGroup;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.Role;
import com.ralbelor.db.model.SeriesQuestion;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.db.model.UserRole;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.service.SeriesSyncService;
import com.ralbelor.service.UpdateQuestionnaireService;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for database-driven sync with external server.
 *
 */
public class QuestionnaireSyncHelper {
  private static final String TAG = "QuestionnaireSyncHelper";

  /**
   * Minimum gap between server syncs in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 ms,
   * compared against the stored last-update time in checkToSyncQuestionnaire.
   */
  private static final long UPDATE_FREQUENCY = 24 * 60 * 60 * 1000; //24h
  /**
   * Hour of day, on the 24-hour clock, that setAlarm puts on today's calendar as the first trigger
   * time.
   */
  private static final int HOUR_TRIGGER_ALARM = 1; // 1 AM
  /**
   * Request code shared by setAlarm and cancelAlarm; cancel only matches the alarm that was set
   * when both PendingIntents are built with the same code and the same service intent.
   */
  private static final int ALARM_RECEIVER_REQUEST_CODE = 390 + 671;

  /**
   * Sync database from external server if it is more than a day since the last sync
   */
  public static void checkToSyncQuestionnaire() {
    // Sync database with external server if we haven't for a while (over
    // UPDATE_FREQUENCY)
    Log.i(TAG, "checkToSyncQuestionnaire");
    // Milliseconds since the epoch of the last completed save, which writes it through
    // setLastUpdatedQuestionnaire.
    long lastUpdatedAt = UserInfo.getLastUpdatedQuestionnaire();

    // Example: a last update 25 hours ago gives 90,000,000 ms, above 86,400,000, so the service
    // starts; at exactly 24 hours it does not, because the test is strictly greater.
    if (new Date().getTime() - lastUpdatedAt > UPDATE_FREQUENCY) {
      // It's been a while since we last sync, so we should to sync with external server now
      try {
        Intent intentToUpdateQuestionnaires = new Intent(
            ClickApplication.getInstance(), UpdateQuestionnaireService.class);
        ClickApplication.getInstance().startService(intentToUpdateQuestionnaires);
        Log.i(TAG, "Start sync service");
      } catch (Exception e) {
        // Any exception from startService is reported to Crashlytics instead of being thrown, so
        // the series check below still runs.
        FirebaseCrashlytics.getInstance().recordException(e);
      }
    }
    // The series sync is queued only when SeriesSyncService is not already running, whether or not
    // the questionnaire refresh started.
    if (!Util.isServiceRunning(SeriesSyncService.class)) {
      syncSeries();
    }
  }

  public static void setAlarm() {
    Context context = ClickApplication.getInstance();
    // Any earlier alarm for the same PendingIntent is cancelled first, so repeated calls leave a
    // single schedule.
    cancelAlarm(context);

    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (null != alarmManager) {
      PendingIntent alarmIntent;
      Intent intent = new Intent(context, UpdateQuestionnaireService.class);
      alarmIntent = PendingIntent.getService(context, ALARM_RECEIVER_REQUEST_CODE, intent, 0);

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(System.currentTimeMillis());
      // Only the hour is set; minutes and seconds keep their current values, and if 1 AM today has
      // already passed, the first trigger lies in the past and AlarmManager fires it right away.
      calendar.set(Calendar.HOUR_OF_DAY, HOUR_TRIGGER_ALARM);

      // Inexact repeating with RTC_WAKEUP lets the system batch the daily run and wake the device
      // to start UpdateQuestionnaireService about once every INTERVAL_DAY.
      alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
          calendar.getTimeInMillis(),
          AlarmManager.INTERVAL_DAY, alarmIntent);
      Log.i(TAG, "Set Alarm");
    }
  }

  /**
   * Builds a PendingIntent with the same target and request code as setAlarm, which is what
   * AlarmManager.cancel matches on; it has an effect only if such an alarm was registered.
   */
  public static void cancelAlarm(Context context) {
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (null != alarmManager) {
      PendingIntent alarmIntent;
      Intent intent = new Intent(context, UpdateQuestionnaireService.class);
      alarmIntent = PendingIntent.getService(context, ALARM_RECEIVER_REQUEST_CODE, intent, 0);

      alarmManager.cancel(alarmIntent);
      Log.i(TAG, "Cancel Alarm");
    }
  }

  /**
   * Handle a response that should contain a JSON object describing the contents
   * of our local database.
   * <p>
   * We insert the values into our local database, creating user, group,
   * questionnaire and resource entries.
   *
   * @param response JSON response to parse and insert into local database.
   * @return the given response on success or when it holds no user data,
   *         an error response on failure.
   */
  public static JSONRequest.Response save(JSONRequest.Response response){
    Log.d(TAG, "Updating account database...");
    Log.d(TAG, "Building DB contents...");
    // When the JSON is missing, or holds neither a users array nor a single user object, the
    // response is passed back untouched, so nothing is deleted and the last-update time is not
    // advanced.
    if (response.json == null ||
        (!response.json.has("users") && !response.json.has("user"))) {
      return response;
    }

    Context context = ClickApplication.getInstance();
    String publicKey;
    try {
      long start = System.currentTimeMillis();
      // First transaction: all user roles and roles are wiped and then rebuilt from the user data.
      // If any user fails to parse, the transaction is never marked successful and the finally
      // block ends it, so its writes are not committed.
      ActiveAndroid.beginTransaction();
      UserRole.deleteAll();
      Role.deleteAll();
      // The server sends either a users array or one user object; the array wins when both are
      // present.
      JSONArray users = response.json.optJSONArray("users");
      if (users != null) {
        for (int i = 0; i < users.length(); i++) {
          JSONObject userJSON = users.getJSONObject(i);
          saveUser(userJSON);
        }
      } else {
        saveUser(response.json.getJSONObject("user"));
      }
      ActiveAndroid.setTransactionSuccessful();
      ActiveAndroid.endTransaction();

      // The stored username decides which questionnaires are deleted before they are inserted
      // again, and it is recorded on new resources.
      String username = ContextUtil.getPrefsString(
          context, "ralbelor.Preferences.username", "prefs_username");

      // Second transaction covers groups and questionnaires; it is committed only after both loops
      // finish.
      ActiveAndroid.beginTransaction();
      JSONArray groups = response.json.optJSONArray("groups");
      if (groups != null) {
        for (int i = 0; i < groups.length(); i++) {
          JSONObject groupJSON = groups.getJSONObject(i);
          int groupId = groupJSON.getInt("id");
          // Groups are upserted by server id, so existing rows are updated in place and groups
          // absent from the response are kept.
          QuestionnaireGroup group = QuestionnaireGroup.getById(groupId);
          if (group == null) {
            group = new QuestionnaireGroup();
          }
          group.groupId = groupId;
          group.name = groupJSON.optString("name");
          group.icon = groupJSON.optString("icon");
          JSONArray languagesJSON = groupJSON.optJSONArray("languages");
          // Languages are stored as raw JSON text; when the key is missing, the value from an
          // earlier sync stays as it was.
          if (languagesJSON != null) {
            group.languages = languagesJSON.toString();
          }

          group.save();
        }
      }

      JSONArray questionnaires = response.json.optJSONArray("questionnaires");

      if (questionnaires != null) {
        // Rows tied to the username are deleted first, so the response replaces that user's
        // questionnaire list; this only happens when the questionnaires key is present, and the
        // lookup below still reuses any row matched by id and group id.
        ProcedureModel.deleteByUser(username);

        for (int i = 0; i < questionnaires.length(); i++) {
          JSONObject questionnaireJSON = questionnaires.getJSONObject(i);
          int procedureId = questionnaireJSON.getInt("id");
          int groupId = questionnaireJSON.getInt("group_id");
          ProcedureModel procedure = ProcedureModel.getById(procedureId, groupId);
          if (procedure == null) {
            procedure = new ProcedureModel();
          }
          procedure.procedureId = questionnaireJSON.getInt("id");
          // getString and getJSONArray throw when title, author, icon, questions or external_url
          // is missing, which aborts the whole second transaction; the opt calls below fall back
          // to empty strings, false or 0.
          procedure.title = questionnaireJSON.getString("title");
          procedure.author = questionnaireJSON.getString("author");
          procedure.groupId = groupId;
          procedure.isFollowUp = questionnaireJSON.getBoolean("is_followup");
          procedure.icon = questionnaireJSON.getString("icon");
          procedure.procedure = questionnaireJSON.getJSONArray("questions").toString();
          procedure.externalUrl = questionnaireJSON.getString("external_url");
          procedure.type = questionnaireJSON.optString("type");
          procedure.isUploadOnly = questionnaireJSON.optBoolean("upload_only");
          procedure.preSubmitScript = questionnaireJSON.optString("pre_submit_script");
          procedure.idPlaceHolder = questionnaireJSON.optString("id_helper_text");
          // search_helper_text is copied only when present and not JSON null, so a null from the
          // server never reaches optString and the field keeps its previous value.
          if (!questionnaireJSON.isNull("search_helper_text")){
            procedure.searchPlaceholder = questionnaireJSON.optString("search_helper_text");
          }
          procedure.patientIdOption = questionnaireJSON.optString("patient_id_option");
          procedure.orderNumber = questionnaireJSON.optInt("order_number");
          procedure.firstTimeOpen = questionnaireJSON.optBoolean("first_time_open");
          procedure.isProfile = questionnaireJSON.optBoolean("is_profile");
          procedure.tooltip = questionnaireJSON.optString("tooltip");
          // -1 stands for no following questionnaire when the key is missing.
          procedure.nextQuestionnaireId = questionnaireJSON.optInt("next_questionnaire_id",-1);
          procedure.isCalendar = questionnaireJSON.optBoolean("is_calendar");
          procedure.isRelease = questionnaireJSON.optBoolean("is_release");
          procedure.viewOnly = questionnaireJSON.optBoolean("view_only");
          procedure.hidden = questionnaireJSON.optBoolean("hidden");
          procedure.notificationMessage = questionnaireJSON.optString("notification_message");
          procedure.code = questionnaireJSON.optString("code");
          procedure.newUI = questionnaireJSON.optBoolean("new_ui");
          JSONArray notifConfigJSON = questionnaireJSON.optJSONArray("notification_config");
          if (notifConfigJSON != null) {
            procedure.notificationConfig = notifConfigJSON.toString();
          }
          JSONArray languagesJSON = questionnaireJSON.optJSONArray("languages");
          if (languagesJSON != null) {
            procedure.languages = languagesJSON.toString();
          }
          procedure.facilityId = questionnaireJSON.optInt("facility_id");
          // Stamped with the device clock, not with a server time.
          procedure.updatedAt = System.currentTimeMillis();
          procedure.save();
        }
      }
      ActiveAndroid.setTransactionSuccessful();
      ActiveAndroid.endTransaction();

      // Resources are saved outside any transaction. Each key maps to an array of URLs, all arrays
      // are flattened into one list, and values that are not arrays are skipped.
      JSONObject resources = response.json.optJSONObject("resources");

      List<String> allResources = new ArrayList<>();
      Iterator<String> resourceKeys = resources.keys();
      while (resourceKeys.hasNext()) {
        String key = resourceKeys.next();
        JSONArray valuesJSON = resources.optJSONArray(key);
        if (valuesJSON != null) {
          for (int j = 0; j < valuesJSON.length(); j++) {
            allResources.add(valuesJSON.getString(j));
          }
        }
      }
      String[] linksArray = new String[allResources.size()];
      allResources.toArray(linksArray);
      // Each URL is keyed by a directory name derived from it; an existing Resource with that name
      // is left untouched, so only new links create rows.
      for (String linkUrl : linksArray) {
        String fileName = IOUtil.fileNameFromURL(linkUrl);
        String dirName = IOUtil.createNameFromURL(linkUrl);
        String fileExt = IOUtil.getFileExtension(linkUrl);
        String category = assignCategory(fileExt);
        Resource resource = Resource.getByName(dirName);
        if (resource == null) {
          resource = new Resource("60_writing", 0, "", 0, new java.util.Date(),
              new java.util.Date(0), dirName, fileName, linkUrl,
              username, category);
          resource.save();
        }
      }
      Log.i("Duration: ", "" + (System.currentTimeMillis() - start));
      // A missing public_key throws here, after both transactions have committed, so the method
      // returns an error response while the database already holds the new data.
      publicKey = response.json.getString("public_key");
      System.gc();

    } catch(JSONException e) {
      // Any parse failure or other exception yields a new error Response built from the
      // sync_invalid_json string, and the update time, key and cache are left unchanged.
      FirebaseCrashlytics.getInstance().log("Parsing user data JSON failed.");
      return new JSONRequest.Response(context.getString(R.string.sync_invalid_json));
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().log("unexpected error");
      FirebaseCrashlytics.getInstance().recordException(e);
      return new JSONRequest.Response(context.getString(R.string.sync_invalid_json));
    } finally {
      // Ends a transaction left open by an exception; since it was not marked successful, its
      // writes are rolled back.
      if (ActiveAndroid.inTransaction()) {
        ActiveAndroid.endTransaction();
      }
    }
    ContextUtil.setPrefsString(context, "ralbelor.Preferences",
        "device_public_key", publicKey);
    // Files in the link question cache are deleted one by one after a successful sync; list
    // returns null when the directory does not exist, which skips the loop.
    File extCacheDir = new File(context.getExternalCacheDir(), "Link Question Cache");
    String[] children = extCacheDir.list();
    if (children != null) {
      for (String child : children) {
        new File(extCacheDir, child).delete();
      }
    }
    Log.d(TAG, "Database synchronization complete.");
    // Only a successful save advances the timestamp that checkToSyncQuestionnaire compares against
    // UPDATE_FREQUENCY.
    UserInfo.setLastUpdatedQuestionnaire(System.currentTimeMillis());
    UserInfo.updateUserLoggedIn();

    // Unlike checkToSyncQuestionnaire, this queues series lookups without checking whether
    // SeriesSyncService is already running.
    syncSeries();
    return response;
  }

  /**
   * Upserts one user by server id, then rebuilds that user's group and facility links and adds
   * role links. A missing username, password, email, private_key, private_key_iv or name throws
   * JSONException, which save reports as invalid JSON.
   */
  private static void saveUser(JSONObject userJSON) throws JSONException {
    User user;
    int id = userJSON.getInt("id");
    user = User.getById(id);
    if (user == null) {
      user = new User();
    }
    user.userId = id;
    user.userName = userJSON.getString("username");
    user.passWord = userJSON.getString("password");
    user.email = userJSON.getString("email");
    user.privateKey = userJSON.getString("private_key");
    user.privateKeyIv = userJSON.getString("private_key_iv");
    user.name = userJSON.getString("name");
    user.orgIdentifier = userJSON.optString("org_identifier");

    JSONObject orgConfigJSON = userJSON.optJSONObject("org_config");
    if (orgConfigJSON != null){
      user.orgConfig = orgConfigJSON.toString();
    }
    user.needUpdateProfile = userJSON.optBoolean("need_update_profile");

    JSONObject patientFieldsJSON = userJSON.optJSONObject("patient_fields");
    if (patientFieldsJSON != null) {
      user.patientFields = patientFieldsJSON.toString();
    }
    user.accessToken = userJSON.optString("access_token");
    user.googleId = userJSON.optString("google_id");
    user.temporaryPassword = userJSON.optString("temporary_password");
    user.save();

    // User Groups
    JSONObject groupsJSON = userJSON.optJSONObject("groups");
    JSONArray groupsIDs = null;
    if (groupsJSON != null) {
      // Groups arrive as an object that maps id to name; names() yields the ids, each read with
      // getInt, so a non-numeric key throws.
      groupsIDs = groupsJSON.names();
    }
    // Existing links are removed even when groups is absent, which leaves the user with no groups
    // in that case.
    UserGroup.deleteByUser(user);
    if (groupsIDs != null) {
      for (int j = 0; j < groupsIDs.length(); j++) {
        Group group = Group.insertGroup(
            groupsIDs.getInt(j),
            groupsJSON.getString(groupsIDs.getString(j)));
        group.save();
        new UserGroup(user, group).save();
      }
    }

    JSONObject facilities = userJSON.optJSONObject("facilities");
    JSONArray facilitiesIDs = null;
    if (facilities != null) {
      facilitiesIDs = facilities.names();
    }
    // As with groups, facility links are cleared first and rebuilt only from the facilities object
    // when it is present.
    UserFacility.deleteByUser(user);
    if (facilitiesIDs != null) {
      for (int j = 0; j < facilitiesIDs.length(); j++) {
        Facility facility = Facility.insertFacility(
            facilitiesIDs.getInt(j),
            facilities.getString(facilitiesIDs.getString(j)));
        facility.save();
        new UserFacility(user, facility).save();
      }
    }

    // Just store roles
    JSONObject rolesJSON = userJSON.optJSONObject("roles");
    JSONArray rolesIDs = null;
    if (rolesJSON != null) {
      rolesIDs = rolesJSON.names();
    }
    // Roles are not cleared per user here; save deletes all roles and user roles before any user
    // is processed, so the links from every user in one response add up.
    if (rolesIDs != null) {
      for (int j = 0; j < rolesIDs.length(); j++) {
        Role role = new Role(rolesIDs.getInt(j), rolesJSON.getString(rolesIDs.getString(j)));
        role.save();
        new UserRole(user, role).save();
      }
    }
  }

  /**
   * Maps an extension to an IOUtil.FILE_CATEGORIES entry: pdf goes to index 1, the image, video
   * and audio lists to 2, 3 and 4, and anything else to 5. The lists are searched with the
   * lowercased extension, so "JPG" matches only if a list holds "jpg".
   */
  private static String assignCategory(String fileExt) {
    String fileExtLower = fileExt.toLowerCase(Locale.getDefault());
    if (fileExtLower.equalsIgnoreCase("pdf")) {
      return IOUtil.FILE_CATEGORIES[1];
    } else if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(fileExtLower)) {
      return IOUtil.FILE_CATEGORIES[2];
    } else if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(fileExtLower)) {
      return IOUtil.FILE_CATEGORIES[3];
    } else if (Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(fileExtLower)) {
      return IOUtil.FILE_CATEGORIES[4];
    }
    return IOUtil.FILE_CATEGORIES[5];
  }

  /**
   * Runs on a new thread so database reads and work enqueueing stay off the caller's thread;
   * exceptions are only printed and reported to Crashlytics.
   */
  private static void syncSeries() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          User user = UserInfo.getUserLoggedIn();
          if (user == null) {
            return;
          }
          // Gathers the questionnaires of the logged-in user's groups and collects their series
          // questions.
          List<ProcedureModel> procedureModels = ProcedureModel.getByGroups(UserGroup.getGroups(user.userId));
          if (procedureModels == null) {
            return;
          }
          List<JSONObject> questions = new ArrayList<>();

          for (ProcedureModel procedureModel : procedureModels) {
            questions.addAll(procedureModel.getSeriesV2Questions());
          }
          for (JSONObject object : questions) {
            // Each series question needs data_table.search_id; a missing one throws and skips the
            // remaining questions.
            int series_id = object.getJSONObject("data_table").getInt("search_id");
            // A SeriesQuestion row is created the first time a search id is seen. Work is enqueued
            // for every question whose status is not done, including ones queued earlier that are
            // still pending.
            SeriesQuestion series = SeriesQuestion.getBySearchId(series_id);
            if (series == null) {
              series = new SeriesQuestion(object.getString("question"), series_id);
              series.save();
            }
            if (series.syncStatus != SeriesQuestion.SYNC_STATUS_DONE) {
              Intent intentSeriesService = new Intent(ClickApplication.getInstance(), SeriesSyncService.class);
              intentSeriesService.putExtra("search_id", series_id);
              SeriesSyncService.enqueueWork(ClickApplication.getInstance(), intentSeriesService);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          FirebaseCrashlytics.getInstance().recordException(e);
        }
      }
    });
    thread.start();
  }
}
