/*
 * Static helpers called directly by activities; they keep no state in fields, so all shared state
 * lives in SharedPreferences files, the ActiveAndroid database and the system AlarmManager.
 * Customer id, customer URL and device public key share one preferences file and together decide
 * activation, the REST base URL and per-customer device ids; forgetAuth removes all three and
 * empties the linked tables. Patient ids join the tail of a device UUID to a counter kept in its
 * own preferences file. Content Uris become file paths, falling back to a copy in a cache temp
 * file, and one upload retry alarm is armed or cancelled through matching PendingIntents.
 */
package com.ralbelor.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.activeandroid.ActiveAndroid;
import com.ralbelor.R;
import com.ralbelor.api.RestClient;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.db.model.Group;
import com.ralbelor.db.model.Image;
import com.ralbelor.db.model.Patient;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.QuestionnaireGroup;
import com.ralbelor.db.model.Resource;
import com.ralbelor.db.model.Role;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.db.model.UserGroup;
import com.ralbelor.db.model.UserRole;
import com.ralbelor.model.QuestionnaireInstance;
import com.ralbelor.sync.adapter.SyncRecorder;
import com.ralbelor.upload.UploadReceiver;
import com.dalverex.DeviceUuidFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers shared by activities: settings kept in the "ralbelor.Preferences" file, device
 * and patient ids, storage checks, keyboard handling and the upload retry alarm.
 */
public class ActivityUtil {

	/**
	 * Delay before the upload retry alarm fires: 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	public static final int TIME_OUT = 10 * 60 * 1000;

	/**
	 * Task is running if it is in RUNNING or PENDING status
	 *
	 * @param task
	 */
	public static boolean isTaskRunning(AsyncTask<?, ?, ?> task) {
		// A null task counts as not running, and so does a task cancelled while it still executes,
		// because isCancelled is checked as well as the status.
		return (task != null
				&& task.getStatus() != AsyncTask.Status.FINISHED && !task
				.isCancelled());
	}

	private static final String PREFS_SYNC_PATIENT_NETWORK_OPTION = "sync_patient_network_option";

	/**
	 * Returns null when no option has been stored.
	 */
	public static String getSyncPatientNetworkOptionId(Context context) {
		return ContextUtil.getPrefsString(context,
				"ralbelor.Preferences",
				PREFS_SYNC_PATIENT_NETWORK_OPTION, null);
	}

	public static void setSyncPatientNetworkOptionId(Context context,
			String optionId) {
		ContextUtil.setPrefsString(context, "ralbelor.Preferences",
				PREFS_SYNC_PATIENT_NETWORK_OPTION, optionId);
	}

	private static final String PREFS_CUSTOMER_ID = "customer_id";

	/**
	 * Falls back to the R.string.server resource when nothing is stored, so getBaseApiUrl and
	 * getDeviceId have a customer id to use even before activation.
	 */
	public static String getCustomerId(Context context) {
		return ContextUtil.getPrefsString(context,
				"ralbelor.Preferences", PREFS_CUSTOMER_ID,
				context.getString(R.string.server));
	}

	/**
	 * Both values are stored before the RestClient singleton is re-initialised, because
	 * getBaseApiUrl reads the customer id back from preferences. A null customerUri throws at
	 * toString after the id has already been saved.
	 */
	public static void setCustomerId(Context context, String customerId,
			Uri customerUri) {
		ContextUtil.setPrefsString(context, "ralbelor.Preferences",
				PREFS_CUSTOMER_ID, customerId);
		ContextUtil.setPrefsString(context, "ralbelor.Preferences",
				PREFS_CUSTOMER_URL, customerUri.toString());
		RestClient.Companion.getInstance().init(
				ActivityUtil.getBaseApiUrl(context));
	}

	private static final String PREFS_CUSTOMER_URL = "customer_url";

	/**
	 * Empty string when no URL has been stored.
	 */
	public static String getCustomerUrl(Context context) {
		return ContextUtil.getPrefsString(context,
				"ralbelor.Preferences", PREFS_CUSTOMER_URL, "");
	}

	public static String getCustomerUrl(Context context, String appendTo) {
		return Uri.withAppendedPath(Uri.parse(ActivityUtil.getCustomerUrl(context)), appendTo)
				.toString();
	}

	/**
	 * appendToId is a string resource id, and its text is the part that gets appended.
	 */
	public static String getCustomerUrl(Context context, int appendToId) {
		return ActivityUtil.getCustomerUrl(context, context.getString(appendToId));
	}

	public static String getBaseApiUrl(Context context) {
		return String.format("https://%s.ralbelor.com/api/", ActivityUtil.getCustomerId(context));
	}

	/**
	 * Both a device public key and a customer id must be non-empty. forgetAuth deletes the key,
	 * which turns this false.
	 */
	public static boolean isActivated(Context context) {
		String customerId = ActivityUtil.getCustomerId(context);
		String publicKey = ContextUtil.getPrefsString(context,
				"ralbelor.Preferences",
				"device_public_key", null);
		return (!TextUtils.isEmpty(publicKey) && !TextUtils
				.isEmpty(customerId));
	}

	/**
	 * Casting to long before multiplying keeps the product from overflowing int. For example,
	 * 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000 bytes, which is 3906.25 MB.
	 */
	public static float megabytesAvailable(File f) {
		StatFs stat = new StatFs(f.getPath());
		stat.restat(f.getPath());
		long bytesAvailable = (long) stat.getBlockSize()
				* (long) stat.getAvailableBlocks();
		return bytesAvailable / (1024.f * 1024.f);
	}

	/**
	 * Check if mounted external storage is available.
	 *
	 * @param context
	 *            The application context.
	 * @return True if external storage is ready
	 */
	public static boolean prepareStorage(Context context) {
		// Internal files and cache dirs come first, then the app-specific external ones. The
		// external entries are null when shared storage is unavailable, and the loops below skip
		// them.
		File dirs[] = new File[4];
		dirs[0] = context.getFilesDir();
		dirs[1] = context.getCacheDir();
		dirs[2] = context.getExternalFilesDir(null);
		dirs[3] = context.getExternalCacheDir();

		// Starts from the mount state and becomes true if any missing directory gets created, so a
		// successful mkdirs reports ready even when storage is not mounted.
		boolean state = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		for (int i = 0; i < 4; i++) {
			final File dir = dirs[i];
			if (dir != null && !dir.isDirectory()) {
				// mkdirs is called before the OR so that every missing directory is still
				// attempted once state is already true.
				state = dir.mkdirs() || state;
			}
		}

		// Puts an empty .nomedia marker in each directory so media scanners skip the app's files;
		// createNewFile leaves an existing marker as it is.
		try {
			for (int i = 0; i < 4; i++) {
				File dir = dirs[i];
				if (dir == null) continue;
				File nomedia = new File(dir, ".nomedia");
				nomedia.createNewFile();
			}
		} catch (IOException ignored) {
			// Stop creating .nomedia files at the first failure
		}

		return state;
	}

	/**
	 * Returns whether the input method manager accepted the hide request, sent with flags 0.
	 */
	public static boolean dismissVirtualKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * With HIDE_NOT_ALWAYS, a keyboard the user opened explicitly stays visible.
	 */
	public static void dismissVirtualKeyboard(Activity activity, View view) {
		InputMethodManager mgr = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(view.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static final String INTENT_ACTION_DEVICE_DEACTIVATED = "com.ralbelor.akomapa.intent.action.DEVICE_DEACTIVATED";

	public static void forgetAuth(Context context) {
		// With deleteAll false, procedures, questionnaires and questionnaire groups are kept.
		forgetAuth(context, false);
	}

	/**
	 * Credentials are deleted and deactivation is broadcast before the database wipe. All table
	 * deletions run in one transaction, and the link tables for users, groups and roles are
	 * emptied before the tables they join. Patient counter, patient id and facility id live in
	 * other preferences files and survive this.
	 */
	public static void forgetAuth(Context context, boolean deleteAll) {
		ContextUtil.deletePrefs(context, "ralbelor.Preferences",
				PREFS_CUSTOMER_ID);
		ContextUtil.deletePrefs(context, "ralbelor.Preferences",
				PREFS_CUSTOMER_URL);
		ContextUtil.deletePrefs(context, "ralbelor.Preferences",
				"device_public_key");

		context.sendBroadcast(new Intent(INTENT_ACTION_DEVICE_DEACTIVATED));

		ActiveAndroid.beginTransaction();

		if (deleteAll) {
			ProcedureModel.deleteAll();
			Questionnaire.deleteAll();
			QuestionnaireGroup.deleteAll();
		}

		UserFacility.deleteAll();
		UserGroup.deleteAll();
		UserRole.deleteAll();
		User.deleteAll();
		Group.deleteAll();
		Facility.deleteAll();
		Role.deleteAll();
		Resource.deleteAll();
		Patient.deleteAll();
		com.ralbelor.db.model.Case.deleteAll();

		ActiveAndroid.setTransactionSuccessful();
		ActiveAndroid.endTransaction();

		// SyncRecorder is cleared after the transaction has ended.
		SyncRecorder.clear();
	}

	/**
	 * Each image's and file's disk file is deleted before its rows, since the rows supply the
	 * paths. Any exception is reported to Crashlytics and stops the remaining steps.
	 */
	public static void forgetCaseData(Context context) {

		try {

			for (Image image : Image.getAll()) {
				// Image files are named after the row id, so id 42 maps to the name "42".
				File file = IOUtil.getImageFile(context, image.getId() + "");
				if (file.exists()) {
					file.delete();
				}
			}
			Image.deleteAll();

			for (FileModel fileModel : FileModel.getAll()) {
				File file = IOUtil.getFile(context, fileModel.filename);
				if (file.exists()) {
					file.delete();
				}
			}
			FileModel.deleteAll();

		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Key prefix; the customer id is appended so each customer gets its own device id.
	 */
	private static final String PREFS_DEVICE_ID = "deviceId.";

	public static String getDeviceId(Context context) {
		return getDeviceId(context, getCustomerId(context));
	}

	/**
	 * On the first call for a customer, a random UUID is created and stored, so later calls for
	 * that customer return the same value. A null customerId produces the key "deviceId.null".
	 */
	public static String getDeviceId(Context context, String customerId) {
		String deviceId = ContextUtil.getPrefsString(context,
				"ralbelor.Preferences", PREFS_DEVICE_ID + customerId,
				null);

		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			ContextUtil.setPrefsString(context,
					"ralbelor.Preferences", PREFS_DEVICE_ID
							+ customerId, deviceId);
		}
		return deviceId;
	}

	/**
	 * A new factory is built on each call, and its device UUID is returned in string form.
	 */
	public static String getUuid(Context context) {
		DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
		String uuid = deviceUuidFactory.getDeviceUuid().toString();

		return uuid;
	}

	/**
	 * Joins the last 4 characters of the device UUID to the counter padded to four digits: a UUID
	 * ending "a1b2" with counter 7 gives "a1b20007". The counter is read here but not advanced,
	 * and values above 9999 give more digits.
	 */
	public static String getLocalPatientId(Activity activity) {
		String uuid = getUuid(activity);

		return uuid.substring(uuid.length() - 4)
				+ String.format("%04d", getPatientIncrementalId(activity));
	}

	/**
	 * Joins the last 4 characters of a fresh random UUID (both UUID strings are 36 characters
	 * long, so the index uuid.length() - 4 lands on the tail), the version code, the last 3 device
	 * UUID characters and the padded counter. For example, version 12, device UUID ending "9f3"
	 * and counter 5 give four random characters followed by "129f30005".
	 */
	public static String getLocalPatientId2(Activity activity) {
		String uuid = getUuid(activity);

		int versionCode = getVersionCode(activity);
		String output = UUID.randomUUID().toString()
				.substring(uuid.length() - 4) + (versionCode + "")
				+ uuid.substring(uuid.length() - 3)
				+ String.format("%04d", getPatientIncrementalId(activity));

		return output;
	}

	/**
	 * A read of 0 is treated as unset and seeds the counter with 1. The value is then read again,
	 * so the stored number is what gets returned.
	 */
	public static long getPatientIncrementalId(Context context) {

		long value = ContextUtil.getPrefsLong(context,
				"ralbelor.patient_incremental_id.xml",
				"ralbelor.patient_incremental_id");

		if (value == 0) {
			ContextUtil.setPrefsLong(context,
					"ralbelor.patient_incremental_id.xml",
					"ralbelor.patient_incremental_id", 1);
		}

		return ContextUtil.getPrefsLong(context,
				"ralbelor.patient_incremental_id.xml",
				"ralbelor.patient_incremental_id");
	}

	/**
	 * increment the patient id kept in android storage
	 * 
	 * @param context
	 */
	public static void increasePatientIncrementalId(Context context) {

		// Reads through getPatientIncrementalId, so on a fresh install this first seeds 1 and then
		// stores 2.
		ContextUtil.setPrefsLong(context,
				"ralbelor.patient_incremental_id.xml",
				"ralbelor.patient_incremental_id",
				getPatientIncrementalId(context) + 1);
	}

	/**
	 * save the new patient Id in android storage
	 * 
	 * @param context
	 * @param patientId
	 */
	public static void savePatientId(Context context, String patientId) {
		// Kept in its own preferences file, apart from the customer settings, so forgetAuth leaves
		// it in place.
		ContextUtil.setPrefsString(context, "ralbelor.patient_id.xml",
				"ralbelor.patient_id", patientId);
	}

	public static String getPatientId(Context context) {
		return ContextUtil.getPrefsString(context,
				"ralbelor.patient_id.xml", "ralbelor.patient_id");
	}

	/**
	 * save facility Id for patient in android storage
	 * 
	 * @param context
	 * @param facilityId
	 */
	public static void saveFacilityId(Context context, int facilityId) {
		// Stored as an int in a separate preferences file, which forgetAuth does not touch either.
		ContextUtil.setPrefsInt(context, "ralbelor.facility_id.xml",
				"ralbelor.facility_id", facilityId);
	}

	public static int getFacilityId(Context context) {
		return ContextUtil.getPrefsInt(context,
				"ralbelor.facility_id.xml", "ralbelor.facility_id");
	}

	/**
	 * save questionnaire in android storage
	 * 
	 * @param context
	 * @param questionnaire
	 */
	public static void saveQuestionnaire(Context context,
			QuestionnaireInstance questionnaire) {

		// The whole instance is stored as one JSON string under a single key, so each save
		// replaces the previous questionnaire; commit writes synchronously.
		SharedPreferences settings = context.getSharedPreferences(
				"ralbelor.questionnaireTitle.xml", 0);
		SharedPreferences.Editor editor = settings.edit();
		Gson gson = new Gson();
		String json = gson.toJson(questionnaire);
		editor.putString("ralbelor.questionnaireTitle", json);
		editor.commit();
	}

	/**
	 * read questionnaire from android storage
	 * 
	 * @param context
	 */
	public static QuestionnaireInstance getQuestionnaire(Context context) {

		SharedPreferences settings = context.getSharedPreferences(
				"ralbelor.questionnaireTitle.xml", 0);
		Gson gson = new Gson();
		// When nothing has been stored the JSON is empty, and Gson then returns null rather than
		// throwing, so callers get null.
		String json = settings.getString("ralbelor.questionnaireTitle", "");
		QuestionnaireInstance questionnaire = gson.fromJson(json,
				QuestionnaireInstance.class);

		return questionnaire;
	}

	public static boolean isDebug(Context ctx) {
		if (ctx == null) {
			return false;
		}

		// Only the FLAG_DEBUGGABLE bit of applicationInfo is tested; a failed package lookup gives
		// false.
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo appInfo = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);

			return (0 != (appInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * get Current date time
	 * 
	 * @return
	 */
	public static String getCurrentDateTime() {
		// create dateformat
		Calendar cal = Calendar.getInstance();
		// Uses the device's default locale and time zone; Z appends a numeric offset such as
		// +0200.
		SimpleDateFormat smd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
		String currentTimeStamp = smd.format(cal.getTime());
		return currentTimeStamp;
	}

	/**
	 * compare the date time and return the difference in format HH:mm:ss
	 * 
	 * @param startDateTime
	 * @param endDateTime
	 * @return
	 */
	public static String compareDateTimes(String startDateTime,
			String endDateTime) {

		String dateBeforeString = startDateTime;
		String dateAfterString = endDateTime;
		String outputDateTime = " ";

		// Both inputs must match MM/dd/yyyy HH:mm:ss. If either one fails to parse, the single
		// space set above is returned.
		SimpleDateFormat myFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		try {
			Date dateBefore = myFormat.parse(dateBeforeString);
			Date dateAfter = myFormat.parse(dateAfterString);

			// Example: 10:00:00 to 11:02:05 on the same day is 3725000 ms, which splits into 1 h,
			// 2 min and 5 s and gives "01:02:05". Hours are not wrapped at 24, so two full days
			// give "48:00:00".
			Long difference = dateAfter.getTime() - dateBefore.getTime();

			Long hours, minutes, seconds;

			// Split the difference in milliseconds into hours, minutes and
			// seconds
			hours = TimeUnit.MILLISECONDS.toHours(difference);
			difference -= TimeUnit.HOURS.toMillis(hours);

			minutes = TimeUnit.MILLISECONDS.toMinutes(difference);
			difference -= TimeUnit.MINUTES.toMillis(minutes);

			seconds = TimeUnit.MILLISECONDS.toSeconds(difference);
			outputDateTime = String.format("%02d:%02d:%02d", hours, minutes,
					seconds);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return outputDateTime;
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Falls back to a throwaway View when nothing has focus. Any exception is printed and
	 * swallowed.
	 */
	public static void hideKeyboard(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			View view = activity.getCurrentFocus();
			if (view == null) {
				view = new View(activity);
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the power of two at which both halved dimensions, divided by it, are no longer above
	 * the request. For a 4000x3000 image and a 500x500 request, the halves are 2000x1500: the loop
	 * goes 1→2→4, then stops because 1500/4 = 375 is not above 500, so decoding yields 1000x750.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image that already fits within the request keeps a sample size of 1.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Getting screen width
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity activity) {
		// Metrics of the default display, in pixels, read fresh on each call.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		return width;
	}

	/**
	 * Getting screen height
	 */
	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		return height;
	}

	/**
	 * Getting body parts
	 */
	public static List<String> getBodyParts(Context context, int annotationId) {
		// The array is copied into an ArrayList because Arrays.asList is fixed-size and cannot
		// take the insert below. The "no location specified" label sits at index 0, so array index
		// i ends up at list index i + 1.
		String[] bodyparts = context.getResources().getStringArray(
				annotationId);

		List<String> list = new ArrayList<String>(Arrays.asList(bodyparts));
		list.add(0,
				context.getString(R.string.image_annotation_row_no_location_specified));
		return list;
	}

	/**
	 * Getting App Version
	 */
	public static String getVersion(Activity activity) {

		// Empty string when the package lookup fails.
		String version = "";

		try {
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	public static int getVersionCode(Activity activity) {

		// 0 when the package lookup fails.
		int version = 0;

		try {
			PackageInfo packageInfo = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Getting App Name
	 */
	public static String getApplicationName(Context context) {
		return context.getString(context.getApplicationInfo().labelRes);
	}

	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		// Resolves the theme's actionBarSize attribute, then converts its dimension to pixels
		// using the current display metrics.
		context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
		return TypedValue.complexToDimensionPixelSize(tv.data,
				context.getResources().getDisplayMetrics());
	}

	public static Uri getBaseUri(Context context) {
		return Uri.parse(getCustomerUrl(context));
	}

	/**
	 * Asks the provider for the MediaStore DATA column. A null value, or a provider without that
	 * column, falls back to copying the content into a cache temp file, and an empty string means
	 * the copy failed as well. The cursor is closed in finally on every path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			// No file path known: copy the content to a temp file
			if (cursor.getString(column_index) == null) {
				File file = getFromMediaUriPfd(context, context.getContentResolver(), contentUri);
				if (file != null) {
					return file.getAbsolutePath();
				} else {
					return "";
				}
            } else {
                return cursor.getString(column_index);
            }
        } catch (IllegalArgumentException e) {
            // No data column: copy the content to a temp file
            File file = getFromMediaUriPfd(context, context.getContentResolver(), contentUri);
            if (file != null) {
                return file.getAbsolutePath();
            } else {
                return "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	/**
	 * Copy the content behind a Uri into a temp file
	 */
	@SuppressWarnings("deprecation")
	private static File getFromMediaUriPfd(Context context, ContentResolver resolver, Uri uri) {
		if (uri == null) {
			return null;
		}
		FileInputStream input = null;
		FileOutputStream output = null;
		ParcelFileDescriptor pfd = null;
		try {
			// Copies in 4096-byte chunks through a descriptor opened read-only. Any IOException,
			// including a missing Uri or a temp file that cannot be created, ends in null. All
			// three handles are closed in finally, and errors from close are ignored.
			pfd = resolver.openFileDescriptor(uri, "r");
			FileDescriptor fd = pfd.getFileDescriptor();
			input = new FileInputStream(fd);
			String tempFilename = getTempFilename(context);
			output = new FileOutputStream(tempFilename);
			int read;
			byte[] bytes = new byte[4096];
			while ((read = input.read(bytes)) != -1) {
				output.write(bytes, 0, read);
			}
			return new File(tempFilename);
		} catch (IOException ignored) {
			// Nothing we can do
		} finally {
			if (input != null) try {
                input.close();
            } catch (Exception ignored) {
            }
			if (output != null) try {
                output.close();
            } catch (Exception ignored) {
            }
			if (pfd != null) try {
                pfd.close();
            } catch (Exception ignored) {
            }
		}
		return null;
	}

	private static String getTempFilename(Context context) throws IOException {
		File outputDir = context.getCacheDir();
		// The suffix has no leading dot, so names look like "image" followed by unique digits and
		// then "tmp".
		File outputFile = File.createTempFile("image", "tmp", outputDir);
		return outputFile.getAbsolutePath();
	}

	public static final String INTENT_ACTION_RETRY_UPLOAD = "com.ralbelor.akomapa.intent.action.RETRY_UPLOAD";
	public static final String INTENT_ACTION_ALL_UPLOADS_COMPLETED = "com.ralbelor.akomapa.intent.action.ALL_UPLOADS_COMPLETED";

	/**
	 * Request code 0, the UploadReceiver component and the retry action are identical in both
	 * alarm methods, so cancelAlarm matches this alarm. Cancelling first means each call moves the
	 * retry a full TIME_OUT from now. RTC does not wake a sleeping device.
	 */
	public static void resetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, UploadReceiver.class);

		alarmIntent.setAction(INTENT_ACTION_RETRY_UPLOAD);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);

		// Retry the upload once, TIME_OUT milliseconds from now
		am.set(AlarmManager.RTC,
				System.currentTimeMillis() + TIME_OUT,
				pendingIntent);
	}

	/**
	 * Builds the same intent as resetAlarm and only cancels it, so no retry stays scheduled.
	 */
	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, UploadReceiver.class);
		alarmIntent.setAction(INTENT_ACTION_RETRY_UPLOAD);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(pendingIntent);
	}

	public static final String INTENT_ACTION_ALL_RESOURCES_COMPLETED = "com.ralbelor.akomapa.intent.action.ALL_RESOURCES_COMPLETED";
	public static final String INTENT_ACTION_RESOURCE = "com.ralbelor.akomapa.intent.action.RESOURCE";
	public static final String INTENT_ACTION_RESOURCE_URL = "INTENT_ACTION_RESOURCE_URL";
	public static final String INTENT_ACTION_UPLOAD = "com.ralbelor.akomapa.intent.action.UPLOAD";
}
