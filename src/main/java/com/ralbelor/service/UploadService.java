/*
 * Runs a background upload queue and then a sync of pending event updates. A start command either
 * launches the event sync or, by default, launches the upload task; a running task of either kind
 * is never started twice. For each pending upload, the upload task runs a request/response loop.
 * The server either asks for a byte range of a local file, which is then posted as a chunk, or it
 * reports that the upload is finished, corrupt or in an unknown state. A finished result updates
 * the stored case, event and questionnaire, sends broadcasts and queues child uploads. When each
 * task ends it reschedules or cancels the retry alarm and stops the service only if the other task
 * is not running.
 */
package com.ralbelor.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.Event;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.db.model.Upload;
import com.ralbelor.db.model.UploadInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.helper.UpdateEventHelper;
import com.ralbelor.procedure.ProcedureElement;
import com.ralbelor.upload.UploadReceiver;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.CaseUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {
	
	private static final int ERRORS_BEFORE_STOP = 10;
	/**
	 * Returned from onBind so that clients in the same process can reach this service instance
	 * through LocalBinder.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * Holds the current upload task so that handleCommand does not start a second one.
	 * onPostExecute clears it, and UpdateEventTask reads it before stopping the service.
	 */
	private UploadTask uploadTask;
	private UpdateEventTask updateEventTask;
	/**
	 * Boolean extra key. When it is true, handleCommand starts the event sync instead of the
	 * upload queue.
	 */
	public static final String UPDATE_EVENTS = "update_events";

	public class LocalBinder extends Binder {
		UploadService getService() {
            // Return this instance of UploadService so clients can call public methods
            return UploadService.this;
        }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// NotificationChannel only exists from Android O, so the foreground notification is posted
		// only there and older versions run without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundNotification();
		}
	}
	
	@SuppressLint("ForegroundServiceType")
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startForegroundNotification() {
		String channelId = getString(R.string.notification_app_id);
		String channelName = "Upload service";
		NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
		Notification notification = notificationBuilder.setOngoing(true)
				.setSmallIcon(R.drawable.ic_noti)
				.setContentTitle("Uploading...")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
		// Promotes the service to the foreground with the ongoing notification built above.
		startForeground(2, notification);
	}

	/**
	 * Both start callbacks route to handleCommand, so the result is the same whichever one the
	 * platform calls.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// With START_STICKY a killed service is recreated with a null intent, which handleCommand
		// treats as a plain upload request.
		return START_STICKY;
	}

	private void handleCommand(Intent intent) {
		// A null intent or a missing extra falls through to the upload branch.
		if (intent != null && intent.getBooleanExtra(UPDATE_EVENTS, false)) {
			startUpdateEventTask();
		} else {
			if (!ActivityUtil.isTaskRunning(uploadTask)) {
				uploadTask = new UploadTask(getApplicationContext());
				uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	private void startUpdateEventTask() {
		if (!ActivityUtil.isTaskRunning(updateEventTask)) {
			updateEventTask = new UpdateEventTask();
			updateEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled instead
		// of onPostExecute, so the stopSelf logic in onPostExecute does not run.
		if (ActivityUtil.isTaskRunning(uploadTask)) {
			uploadTask.cancel(true);
		}
		if (ActivityUtil.isTaskRunning(updateEventTask)) {
			updateEventTask.cancel(true);
		}
	}
	
	/**
	 * Its Boolean result is true when no pending upload is left after the passes in
	 * doInBackground.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		private Context ctx;
		/**
		 * Set once any pass finds pending uploads. It only decides whether the success toast is
		 * shown.
		 */
		private boolean hasUploaded = false;
		/**
		 * Computed at the end of doInBackground. onPostExecute reads it to chain into
		 * UpdateEventTask.
		 */
		private boolean hasPendingEvents = false;

		public UploadTask(Context context) {
			this.ctx = context;
		}

		/**
		 * Used only as an emptiness check for the final result.
		 */
		private Upload nextUpload() {
			List<Upload> list = Upload.getAllPendingUpload();
			if (list != null && list.size() > 0) {
				return list.get(0);
			}
			return null;
		}
		
		@Override
		protected Boolean doInBackground(Void...voids) {
			List<Upload> uploads = Upload.getAllPendingUpload();
			int attemps = 0;
			// At most three passes are made. Each pass re-queries the pending list, so uploads
			// added or reset to 20_ready during a pass are retried. An upload still pending after
			// the third pass makes the result false, and the alarm is reset.
			while (uploads != null && !uploads.isEmpty() && attemps < 3) {
				hasUploaded = true;

				// A ListIterator is used because it allows items to be inserted while iterating.
				for (ListIterator<Upload> iter = uploads.listIterator(); iter.hasNext(); ) {
					// When offline, the task sleeps 3 seconds and leaves this pass. The attempt
					// counter still advances, so three offline passes end the loop after about 9
					// seconds.
					if (NetworkUtil.hasNetConnectivity(ctx)) {
						Upload upload = iter.next();
						upload(upload);
						// Children are only looked up after the parent reached 50_finished in
						// upload().
						if ("50_finished".equals(upload.status)) {
							// Add child into to list to be uploaded
							List<Upload> children = Upload.getByParentUploadId(upload.getId());
							if (children != null) {
								for (Upload child : children) {
									iter.add(child);
								}
							}
						}
					} else {
						try {
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
				}
				// Check if a new item is inserted, then we add it, and submit also
				uploads = Upload.getAllPendingUpload();
				attemps++;
			}
			
			try {
				User user = UserInfo.getUserLoggedIn();
				// hasPendingEvents stays false when no user is logged in. The diagnostics are
				// logged and a synthetic exception is recorded instead.
				if (user != null) {
					hasPendingEvents = !Event.getPendingUpdateEvents(user.userId).isEmpty();
				} else {
					String name = UserInfo.getUsername();
					if (TextUtils.isEmpty(name)) {
						name = "username is empty";
					}
					FirebaseCrashlytics.getInstance().log(name);

					String loggedIn = UserInfo.isUserLoggedIn() ? "User logged in" : "User not logged in";
					FirebaseCrashlytics.getInstance().log(loggedIn);

					throw new Exception("User is null");
				}
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			// Re-queries rather than reusing the loop list, because upload() may have changed
			// statuses.
			return nextUpload() == null;
		}

		/**
		 * Drives one upload until it finishes, goes offline or fails. It keeps the status on the
		 * Upload record, which doInBackground and later passes read.
		 */
		private void upload(Upload upload) {
			HttpClient httpClient = null;
			HttpUriRequest httpRequest = null;

			String baseUrl = ActivityUtil.getCustomerUrl(ctx, R.string.config_uploadPath);
			// A host without a scheme defaults to https.
			if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
				baseUrl = "https://" + baseUrl;
			}

			try {
				httpClient = NetworkUtil.httpClient(this.ctx);
				upload.message = "";
				// A ready upload starts with a POST announcing its size and device key. Any other
				// status asks the server for the current state with a GET, which lets an
				// interrupted transfer resume.
				if (upload.status.equals("20_ready")) {
					httpRequest = new HttpPost(baseUrl + (upload.uuid));
					JSONObject json = new JSONObject();
					json.put("size", upload.size);
					json.put("key", ActivityUtil.getDeviceId(this.ctx, ActivityUtil.getCustomerId(this.ctx)));

					ByteArrayEntity reqEntity = new ByteArrayEntity(json.toString().getBytes());
					reqEntity.setContentType("application/json");
					((HttpPost)httpRequest).setEntity(reqEntity);
				} else {
					httpRequest = new HttpGet(baseUrl + (upload.uuid));
				}
				
				// Each response decides the next request. A pending response yields the next chunk
				// POST, and the loop ends on finished, corrupt or lost connectivity. Exceptions
				// leave through the catch block below.
				while (true) {
					HttpResponse response = httpClient.execute(httpRequest);
					InputStream is = response.getEntity().getContent();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int readCount;
					while ((readCount = is.read(buffer)) != -1) {
						bos.write(buffer, 0, readCount);
					}
					is.close();
					byte[] byteContent = bos.toByteArray();
					
					String res = new String(byteContent);
					if (!TextUtils.isEmpty(res)) {
						FirebaseCrashlytics.getInstance().log(res);
					}
					Log.i("response", "res: " + res);
					// A body that is not JSON throws here and marks the upload 30_error_delay
					// below.
					JSONObject json = new JSONObject(res);
					String status = json.optString("status");

					// Update status for Upload
					boolean finished = true;
					HttpPost chunkHttpPost = null;
					if ("pending".equalsIgnoreCase(status)) {
						// Response contains chunk of file need to send
						finished = false;
						// A pending response without a chunk field is treated as an unknown
						// status.
						if (json.has("chunk")) {
							upload.status = "10_inprogress";
							upload.percentage = json.getInt("percent");

							String chunk = json.getString("chunk");
							int startSize = json.getInt("start");
							// optInt yields 0 when end is absent, which is caught by the endSize
							// <= 0 check.
							int endSize = json.optInt("end");
							// The payload lives in the app's files directory under the upload id.
							// File.length is 0 for a missing file, so any positive end then fails
							// the bounds check.
							long fileLength = ctx.getFileStreamPath(upload.getId().toString()).length();
							// Invalid ranges reset the upload to 20_ready before throwing, so the
							// error block keeps that status and the next attempt restarts with the
							// POST.
							if (endSize <= 0) {
								upload.status = "20_ready";
								FirebaseCrashlytics.getInstance().log("end <= 0");
								throw new RuntimeException("unknown the status: " + res);
							} else if (startSize < 0 || endSize < startSize || endSize > fileLength) {
								upload.status = "20_ready";
								FirebaseCrashlytics.getInstance().log("chunk range out of file bounds");
								throw new RuntimeException("unknown the status: " + res);
							} else {
								upload.status = "10_inprogress";
							}

							// Need to send next chunk
							chunkHttpPost = new HttpPost(baseUrl + upload.uuid + "/" + chunk);
							FileInputStream fis = ctx.openFileInput(upload.getId().toString());
							// Skip to the last position sent
							long lastSize = startSize;
							// skip may skip fewer bytes than requested, so it is repeated until
							// startSize bytes are consumed.
							while (lastSize > 0) {
								lastSize -= fis.skip(lastSize);
							}
							// end is exclusive: start=0 and end=8192 read 8192 bytes.
							byte[] chunkByteContent = new byte[endSize - startSize];
							fis.read(chunkByteContent);
							fis.close();

							ByteArrayEntity reqEntity = new ByteArrayEntity(chunkByteContent);
							reqEntity.setContentType("application/octet-stream");
							chunkHttpPost.setEntity(reqEntity);
						} else {
							FirebaseCrashlytics.getInstance().log("status is pending but has not chunk field");
							throw new RuntimeException("unknown the status: " + res);
						}
					} else if ("finished".equalsIgnoreCase(status)) {
						// 50_finished is the status doInBackground checks before queuing child
						// uploads.
						upload.status = "50_finished";
						upload.endTime = new Date();
						upload.percentage = 100;

						// optInt writes 0 when the response has no case_id.
						if (upload.localCaseId > 0) {
							Case localCase = Case.load(Case.class, upload.localCaseId);
							if (localCase != null) {
								localCase.setCaseId(json.optInt("case_id"));
								localCase.save();
							}
						}

						if (upload.localEventId > 0) {
							Event event = Event.load(Event.class, upload.localEventId);
							if (event != null) {
								int caseId = json.optInt("case_id");
								event.caseId = caseId;
								event.save();

								// The event is pushed to the server again when it has a pending
								// edit or no server id yet.
								if (event.pendingUpdate || event.id <= 0) {
									UpdateEventHelper.updateLocalEvent(event);
								}
							}
						}

						// Save the case id to questionnaire
						Questionnaire q = Questionnaire.load(Questionnaire.class, upload.questionnaireId);
						if (q != null) {
							try {
								int caseId = json.optInt("case_id");
								if (caseId > 0) {
									q.caseId = caseId;
									q.caseUUid = json.optString("case_uuid");
									q.save();
									// Start check to submit child cases if any
									checkToSubmitChildCases(upload.getId(), caseId, q.getId());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}


						// Remove the temp file
						ctx.deleteFile(upload.getId() + "");

						// An invoice in the response asks the UI, via a local broadcast, to
						// require payment.
						if (json.has("invoice_id")) {
							Intent intent = new Intent("payment_required");
							intent.putExtra("invoice_id", json.getInt("invoice_id"));
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
						}

						// The facilities object maps facility id to name and replaces the user's
						// facility links. For example, {"3":"A","7":"B"} leaves exactly two links.
						// An empty object has null names(), so existing links are kept.
						if (json.has("facilities")) {
							JSONObject facilitiesInJson = json.optJSONObject("facilities");
							JSONArray facilityIds = null;
							if (facilitiesInJson != null) {
								facilityIds = facilitiesInJson.names();
							}
							if (facilityIds != null) {
								User user = UserInfo.getUserLoggedIn();
								UserFacility.deleteByUser(user);
								for (int i = 0; i < facilityIds.length(); i++) {
									Facility insertedFacility = Facility.insertFacility(facilityIds.getInt(i),
											facilitiesInJson.getString(facilityIds.getString(i)));
									insertedFacility.save();
									UserFacility userFacility = new UserFacility(user, insertedFacility);
									userFacility.save();
								}
							}
						}

						// When set, this suppresses the generic open_web_page broadcast further
						// down.
						boolean hasNextQuestionnaire = false;
						if (q != null) {
							ProcedureModel procedure = ProcedureModel.getById(q.procedureId);
							// Profile procedures send a global, not local, broadcast. The
							// is_finished extra is always true here because this code runs only in
							// the finished branch.
							if (procedure != null && procedure.isProfile) {
								Intent intent = new Intent("profile_saved");
								intent.putExtra("is_finished", "finished".equalsIgnoreCase(json.optString("status")));
								intent.putExtra("need_update_profile", json.optBoolean("need_update_profile"));
								if (json.has("next_page_url")) {
									intent.putExtra("next_page_url", json.getString("next_page_url"));
									hasNextQuestionnaire = true;
								}
								ctx.sendBroadcast(intent);
							}  else if (procedure != null && procedure.nextQuestionnaireId > 0) {
								hasNextQuestionnaire = true;
							}
						}


						// ignoreNextPageUrl reuses the flag only to suppress opening the page.
						if (upload.ignoreNextPageUrl) {
							// Keep the next page url from being opened
							hasNextQuestionnaire = true;
						}

						// Open next page if any has
						if (!hasNextQuestionnaire && json.has("next_page_url")) {
							Intent i = new Intent("open_web_page");
							i.putExtra("next_page_url", json.getString("next_page_url"));
							LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
						}

						if (json.has("reward")) {
							JSONObject reward = json.optJSONObject("reward");
							if (reward != null) {
								Intent i = new Intent("earn_reward");
								i.putExtra("reward", reward.toString());
								LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
							}
						}
					} else if ("corrupt".equalsIgnoreCase(status)) {
						// A corrupt upload is reset to ready, and finished stays true, so the
						// method returns after saving and a later pass restarts with a POST.
						upload.status = "20_ready";
					} else {
						throw new RuntimeException("unknown the status: " + res);
					}

					// Saved after every response so that progress and percentage persist between
					// chunks.
					upload.save();
					// Going offline mid-transfer leaves 10_inprogress and returns early, skipping
					// the error block below, so a later call resumes with a GET.
					if (finished || !NetworkUtil.hasNetConnectivity(ctx)) {
						return;
					} else {
						// Not finished, we send other chunk
						httpRequest = chunkHttpPost;
					}
				}
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().recordException(e);
				e.printStackTrace();
			} 

			// Any exception marks the upload 30_error_delay, unless a branch already reset it to
			// 20_ready.
			if (!"20_ready".equals(upload.status)) {
				upload.status = "30_error_delay";
			}
			upload.endTime = new Date();
			upload.save();
		}

		/**
		 * Child questionnaires linked to the parent upload come first. Otherwise the children of
		 * the parent questionnaire are used, keeping only those with no case id and no parent
		 * upload so that already submitted ones are not duplicated. Each one gets a new Upload
		 * record and is then encrypted through CaseUtil.
		 */
		private void checkToSubmitChildCases(long uploadId, int caseId, long questionnaireId) throws JSONException {
			List<Questionnaire> childQuestionnaires = Questionnaire.getByParentUpload(uploadId);
			if (childQuestionnaires == null || childQuestionnaires.isEmpty()) {
				childQuestionnaires = Questionnaire.getByParentQuestionnaireId(questionnaireId);
				if (childQuestionnaires != null && !childQuestionnaires.isEmpty()) {
					List<Questionnaire> uncreatedChildQuestionnaires = new ArrayList<>();
					for (Questionnaire childQuestionnaire : childQuestionnaires) {
						if (childQuestionnaire.caseId <= 0 && childQuestionnaire.parentUploadId <= 0) {
							uncreatedChildQuestionnaires.add(childQuestionnaire);
						}
					}
					childQuestionnaires = uncreatedChildQuestionnaires;
				}
			}
			if (childQuestionnaires == null) {
				return;
			}
			for (Questionnaire childQuestionnaire : childQuestionnaires) {
				UploadInfo info = new Gson().fromJson(childQuestionnaire.uploadInfo, UploadInfo.class);
				// create an upload
				Upload upload = new Upload();
				upload.submiter = info.realName;
				upload.questionnaireTitle = info.procedureTitle;
				upload.patientId = childQuestionnaire.patientId;
				// A fresh UUID becomes the server path segment that upload() uses for this child.
				upload.uuid = UUID.randomUUID().toString();
				upload.percentage = 0;
				upload.size = 0;
				upload.createTime = new Date();
				upload.endTime = new Date(0);
				upload.status = "60_writing";
				upload.userName = info.username;
				upload.questionnaireId = childQuestionnaire.getId();
				// The parent link is what getByParentUploadId uses in doInBackground.
				upload.parentUploadId = uploadId;
				upload.localCaseId = info.localCaseId;
				upload.save();

				List<ProcedureElement.BundledResource> resources = null;
				if (!TextUtils.isEmpty(childQuestionnaire.resources)) {
					Type t = new TypeToken<List<ProcedureElement.BundledResource>>() {}.getType();
					resources = new Gson().fromJson(childQuestionnaire.resources, t);
				}
				if (resources == null) {
					resources = new ArrayList<>();
				}

				ProcedureElement.BundledResource[] bondedResources = resources.toArray(new ProcedureElement.BundledResource[resources.size()]);
				JSONObject answers = new JSONObject(childQuestionnaire.answers);
				JSONObject extraFields = answers.optJSONObject("extra_fields");
				if (extraFields == null) {
					extraFields = new JSONObject();
				}
				// Save parent case id to extra fields
				extraFields.put("table_id", caseId);
				extraFields.put("question_id", info.questionId);
				answers.put("extra_fields", extraFields);

				// Enc and submit the case
				try {
					// A failure is only logged, and the Upload record already saved in 60_writing
					// remains.
					CaseUtil.encryptCase(ctx, upload.getId().toString(), info.signingId,
							info.devicePubKey, info.signingKey, answers.toString(),
							childQuestionnaire.procedureId, bondedResources, null);
				} catch (Exception e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().log("Create subcase failed: " + e.getMessage());
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean resetAlarm) {
			// When nothing is pending, UploadReceiver is told that all uploads completed and the
			// retry alarm is cancelled. Otherwise the alarm is reset so that the queue is retried
			// later.
			if (resetAlarm) {
				Intent intent = new Intent(this.ctx, UploadReceiver.class);
				intent.setAction("com.ralbelor.akomapa.intent.action.ALL_UPLOADS_COMPLETED");
				this.ctx.sendBroadcast(intent);
				ActivityUtil.cancelAlarm(this.ctx);
				Log.i("Upload", "upload completed");
				if (hasUploaded) {
					Toast.makeText(ctx, R.string.submitted_successfully, Toast.LENGTH_SHORT).show();
				}
			} else {
				ActivityUtil.resetAlarm(this.ctx);
				Log.i("Upload", "upload hasn't completed");
			}
			// The reference is cleared before the stop decision, so UpdateEventTask's later check
			// sees no upload task.
			uploadTask = null;

			// goto update events, if any
			if (hasPendingEvents) {
				startUpdateEventTask();
			} else if (!ActivityUtil.isTaskRunning(updateEventTask)) {
				// The service stops only when no event task is still running. Otherwise that task
				// stops it.
				stopSelf();
			}
		}
	}

	/**
	 * Makes up to three passes over the logged-in user's pending events, re-querying after each
	 * pass. With no logged-in user the call fails, and the exception is recorded.
	 */
	private class UpdateEventTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				List<Event> events = Event.getPendingUpdateEvents(UserInfo.getUserLoggedIn().userId);
				int attemps = 0;
				while (!events.isEmpty() && attemps < 3) {
					for (Event event : events) {
						UpdateEventHelper.updateEvent(event);
					}
					events = Event.getPendingUpdateEvents(UserInfo.getUserLoggedIn().userId);
					attemps++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// A running upload task stops the service itself when it completes.
			if (!ActivityUtil.isTaskRunning(uploadTask)) {
				stopSelf();
			}
		}
	}
}
