/*
 * Shows one day's food and activity log for the signed-in user. Each entry gets its own row, and
 * the day's totals of calories taken, calories burned, carbs, protein and fat are shown against a
 * calorie goal. Entries live in the local Questionnaire store. initView reads them, keeps those
 * whose date answer falls on currentDate and rebuilds the table. RefreshTask fetches the day's
 * cases from the server, replaces the local rows for this procedure and user, and calls initView
 * again. The date arrows move currentDate by one day and trigger both a redraw and a refresh,
 * while tapping a row opens FoodQuestionnaireActivity to edit it and the delete button removes it
 * locally, then on the server through DeleteTask.
 */
package com.ralbelor.arogya;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralbelor.Constants;
import com.ralbelor.R;
import com.ralbelor.activity.FoodQuestionnaireActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.fragment.BaseFragment;
import com.ralbelor.net.JSONRequest;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.DialogUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.Util;
import com.dalverex.AsyncActivity;
import com.dalverex.DetachableProgressTask;
import com.daimajia.swipe.SwipeLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the date arrows and the row delete buttons, and as the touch
 * listener for every row's SwipeLayout.
 */
public class FoodFragment extends BaseFragment implements View.OnClickListener,
		View.OnTouchListener {
	private String mCurrentUsername;
	private String mCurrentPassword;
	private View mView;
	private Activity mActivity;
	private TableLayout mTableLayout;
	private PullToRefreshScrollView mRefreshScrollView;
	/**
	 * Touch-down coordinates saved on ACTION_DOWN and compared on ACTION_UP to tell a tap from a
	 * swipe.
	 */
	private float mStartX;
	private float mStartY;
	private long mQuestionnaireId;

	private static final String EXPECTED_CALORIE = "EXPECTED_CALORIE";

	private TextView netTv;
	private TextView totalCalTv;
	private TextView totalBurnCalTv;
	private TextView totalCarbTv;
	private TextView totalProtTv;
	private TextView totalFatTv;

	private TextView selectedDateTv;// to show the selected date

	private TextView progressNetTv;
	private TextView progressGoalTv;
	private ProgressBar progressBar;

	/**
	 * Day being shown. It starts at the current moment in onCreate and moves in steps of 24 hours.
	 * Only its calendar day matters for filtering, but its time of day is also sent along in the
	 * "date" extra.
	 */
	private Date currentDate;
	private ImageView prevDateButton, nextDateButton;

	private int procedureId;
	/**
	 * Calorie goal. It is loaded from the saved goal, overwritten by the server's expected_calorie
	 * when present, and used as the progress bar maximum.
	 */
	private int expectedCalories = 0;
	private static final int REQUEST_CODE_ADD_FOOD = 12296;
	public static FoodFragment newInstance(Bundle args) {
		FoodFragment pillboxFragment = new FoodFragment();
		pillboxFragment.setArguments(args);

		return pillboxFragment;
	}

	/**
	 * Stores procedureId under "procedure_id", the key onCreateView reads it back from.
	 */
	public static FoodFragment newInstance(long procedureId,
			boolean isChildTakingPillbox) {
		FoodFragment pillboxFragment = new FoodFragment();
		Bundle args = new Bundle();

		args.putLong("procedure_id", procedureId);
		pillboxFragment.setArguments(args);

		return pillboxFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentDate = new Date();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_pillbox, container, false);

		// Read before the first initView so the progress bar already has a maximum on the first
		// draw.
		expectedCalories = Util.getSavedGoal(mActivity);

		mTableLayout = (TableLayout) mView.findViewById(R.id.pillbox_table);
		mQuestionnaireId = getArguments().getLong("procedure_id", 0);

		mCurrentUsername = UserInfo.getUsername();
		mCurrentPassword = UserInfo.getPassword();

		mRefreshScrollView = (PullToRefreshScrollView) mView
				.findViewById(R.id.pillbox_refresh_scroll_view);
		mRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						reloadData();
					}
				});

		netTv = (TextView) mView.findViewById(R.id.total_net);
		totalBurnCalTv = (TextView) mView.findViewById(R.id.total_sub_cal);
		totalCalTv = (TextView) mView.findViewById(R.id.total_plus_cal);
		totalCarbTv = (TextView) mView.findViewById(R.id.total_carb);
		totalProtTv = (TextView) mView.findViewById(R.id.total_prot);
		totalFatTv = (TextView) mView.findViewById(R.id.total_fat);

		selectedDateTv = (TextView) mView.findViewById(R.id.date_selected);

		progressNetTv = (TextView) mView.findViewById(R.id.progress_net_val);
		progressGoalTv = (TextView) mView.findViewById(R.id.progress_goal_val);

		progressBar = (ProgressBar) mView.findViewById(R.id.track_progress);

		selectedDateTv.setText(getDateString(currentDate));

		prevDateButton = (ImageView) mView.findViewById(R.id.date_prev);
		prevDateButton.setOnClickListener(this);
		nextDateButton = (ImageView) mView.findViewById(R.id.date_next);
		nextDateButton.setOnClickListener(this);

		// Defaults to -1 when the argument is absent; the long is narrowed to int for the
		// Questionnaire queries.
		procedureId = (int) getArguments().getLong("procedure_id", -1);

		// Draws whatever the local store already holds for the day, then starts a server refresh
		// that redraws once it finishes.
		initView();
		reloadData();

		return mView;
	}

	/**
	 * Starts a RefreshTask on the parallel executor and, when the host is an AsyncActivity, also
	 * hands the task to it.
	 */
	private void reloadData() {
		RefreshTask task = new RefreshTask();
		task.executeInParallel();

		if (mActivity instanceof AsyncActivity) {
			((AsyncActivity) mActivity).startAsyncTask(task);
		}
	}

	private void initActionBar() {
		TextView title = (TextView) mView.findViewById(R.id.action_bar_title);
		title.setText("Food/\nActivity");
		title.setOnClickListener(this);

		ImageView rightIcon = (ImageView) mView
				.findViewById(R.id.action_bar_right_icon);
		rightIcon.setVisibility(View.VISIBLE);
		rightIcon.setImageResource(R.drawable.ic_add_red);
		rightIcon.setOnClickListener(this);
	}

	/**
	 * Rebuilds the table and all totals from the local store only, with no network access, so
	 * callers that want fresh data also call reloadData. Returns early when the table has not been
	 * set yet.
	 */
	private void initView() {
		if (mTableLayout == null)
			return;
		selectedDateTv.setText(getDateString(currentDate));
		// Hides the forward arrow while today is shown, so the user cannot step past today.
		if (isSameDay(currentDate, new Date())) {
			nextDateButton.setVisibility(View.GONE);
		} else {
			nextDateButton.setVisibility(View.VISIBLE);
		}
		// Rows are cleared first because every call re-adds one row per matching entry.
		mTableLayout.removeAllViews();
		
		List<Questionnaire> questionnaires = Questionnaire
				.getByPatientAndProcedure(UserInfo.getUsername(),
						procedureId);

		float totalCal = 0, totalBurnCal = 0, totalCarb = 0, totalProt = 0, totalFat = 0;

		if (questionnaires != null) {
			for (Questionnaire q : questionnaires) {
				try {
					JSONObject data = new JSONObject(q.answers);
					JSONArray questions = data.optJSONArray("questions");

					// check if it was on selected date
					boolean flag = false;
					// First pass looks only at question 116, parsed as a date. When it is missing
					// or fails to parse, flag stays false and the entry is skipped. If several 116
					// answers exist, the last one decides.
					for (int i = 0; questions != null && i < questions.length(); i++) {
						JSONObject question = questions.getJSONObject(i);
						int id = question.optInt("id");
						String ans = question.optString("answer");

						switch (id) {
						case 116:
							try {
								SimpleDateFormat sdf = new SimpleDateFormat(
										Constants.DATE_TIME_FORMAT);
								Date date = sdf.parse(ans);
								flag = isSameDay(date, currentDate);
							} catch (Exception e) {
							}
						}
					}
					if (!flag)
						continue;
					String quantity = "", items = "";
					float burnCal = 0, plusCal = 0, carb = 0, prot = 0, fat = 0;

					// Second pass sums the numeric answers. Each question is parsed inside its own
					// try, so a non-numeric answer drops only that value and the rest of the entry
					// still counts.
					for (int i = 0; questions != null && i < questions.length(); i++) {
						JSONObject question = questions.getJSONObject(i);
						int id = question.optInt("id");
						String ans = question.optString("answer");
						try {
							switch (id) {

							case 57:
								// quantity
								quantity = ans;
								break;
							case 74:
								JSONArray answers = question
										.optJSONArray("answers");
								if (answers != null && answers.length() > 0) {
									// Answers may be objects with a "text" field or plain strings.
									// getJSONObject throws for a string, and the catch then reads
									// it directly. Two answers Rice and Dal give "Rice, Dal".
									for (int j = 0; j < answers.length(); j++) {
										String item = null;
										try {
											JSONObject object = answers
													.getJSONObject(j);
											item = object.getString("text");
										} catch (Exception ie) {
											item = answers.getString(j);
										}
										if (j > 0)
											items = items + ", " + item;
										else
											items = item;
									}
								}
								break;
							case 79:
								// subcal
								float temp = Float.parseFloat(ans);
								burnCal += temp;
								break;
							case 67:
								// pluscal
								plusCal += Float.parseFloat(ans);
								break;
							case 68:
								// carb
								carb += Float.parseFloat(ans);
								break;
							case 70:
								// prot
								prot += Float.parseFloat(ans);
								break;
							case 71:
								// fat
								fat += Float.parseFloat(ans);
								break;
							}

						} catch (Exception x) {
						}
					}
					totalBurnCal += burnCal;
					totalCal += plusCal;
					totalCarb += carb;
					totalProt += prot;
					totalFat += fat;

					View vg = mActivity.getLayoutInflater().inflate(
							R.layout.food_summary_row, null);
					SwipeLayout swipeLayout = (SwipeLayout) vg
							.findViewById(R.id.pillbox_row_swipe);
					swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
					swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
					swipeLayout.setOnTouchListener(this);
					// Row tag holds the local record id, which onTouch reads back as a Long to
					// open the entry for update.
					swipeLayout.setTag(q.getId());

					// Quantity text wins over the item list when it is non-empty. The number
					// labels below cast to int, so 120.9 calories shows as 120.
					TextView netTv = (TextView) vg.findViewById(R.id.total_net);
					if (quantity.length() > 0)
						netTv.setText(quantity);
					else
						netTv.setText(items);
					((TextView) vg.findViewById(R.id.sub_cal)).setText(""
							+ (int) burnCal);
					((TextView) vg.findViewById(R.id.plus_cal)).setText(""
							+ (int) plusCal);
					((TextView) vg.findViewById(R.id.carb)).setText(""
							+ (int) carb);
					((TextView) vg.findViewById(R.id.prot)).setText(""
							+ (int) prot);
					((TextView) vg.findViewById(R.id.fat)).setText(""
							+ (int) fat);
					View delBtn = vg.findViewById(R.id.pillbox_row_delete);
					// The delete button carries the server case id rather than the local id, and
					// onClick casts it back to Integer for DeleteTask.
					delBtn.setTag(q.caseId);
					delBtn.setOnClickListener(this);
					mTableLayout.addView(vg);
				} catch (JSONException jse) {
					jse.printStackTrace();
				}
			}
		}
		// Net is calories taken minus calories burned: 1800 taken and 300 burned give 1500, shown
		// both as the total and as the bar's progress.
		float net = totalCal - totalBurnCal;
		final int progress = (int) net;
		netTv.setText(progress + "");
		totalCalTv.setText((int) totalCal + "");
		totalBurnCalTv.setText((int) totalBurnCal + "");
		totalCarbTv.setText((int) totalCarb + "");
		totalProtTv.setText((int) totalProt + "");
		totalFatTv.setText((int) totalFat + "");

		// The goal is written back to preferences on every redraw, including any value the server
		// supplied.
		ContextUtil.setPrefsInt(mActivity, "", EXPECTED_CALORIE,
				expectedCalories);

		progressBar.setMax(expectedCalories);
		// Progress is set in a posted Runnable after setMax. ProgressBar keeps progress within
		// 0..max, so a negative net shows an empty bar and a net above the goal shows a full one.
		progressBar.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(progress);
			}
		});

		progressNetTv.setText(progress + "");
		progressGoalTv.setText(expectedCalories + "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful add or edit triggers a redraw, and that redraw uses local data only.
		if (requestCode == REQUEST_CODE_ADD_FOOD) {
			if (resultCode == Activity.RESULT_OK) {
				initView();
			}
		}
	}

	/**
	 * Treats a gesture as a tap when it moved at most 5 pixels on each axis. Down at (100,50) and
	 * up at (104,53) is a tap; up at (106,50) is not.
	 */
	private boolean isAClick(float startX, float endX, float startY, float endY) {
		float differenceX = Math.abs(startX - endX);
		float differenceY = Math.abs(startY - endY);
		if (differenceX > 5 || differenceY > 5) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartX = event.getX();
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float endX = event.getX();
			float endY = event.getY();
			if (isAClick(mStartX, endX, mStartY, endY)) {
				TextView burnCalTv = (TextView) v.findViewById(R.id.sub_cal);
				int extraCal = 0;
				try {
					extraCal = Integer.parseInt(burnCalTv.getText().toString()
							.trim());
				} catch (Exception x) {
				}
				// Rows with burned calories open tab 1 and all others open tab 0, the same indices
				// the Food and Activity choices give in openFoodQuestionnaireScreen.
				int mTabIndex = extraCal > 0 ? 1 : 0;
				Intent intent = new Intent(this.getActivity(),
						FoodQuestionnaireActivity.class);
				// Copies the host activity's extras first, so the keys put afterwards override any
				// with the same name.
				intent.putExtras(this.getActivity().getIntent());

				intent.putExtra("tabIndex", mTabIndex);
				intent.putExtra("isUpdate", true);
				intent.putExtra("ralbelor.PatientId",
						UserInfo.getUsername());
				// Relies on the row tag set in initView to get the local record to update.
				long questionnaireId = (Long) v.getTag();
				intent.putExtra("QUESTIONNAIRE_ID_EXTRA_KEY", questionnaireId);
				if (currentDate != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							Constants.DATE_TIME_FORMAT);
					String text = sdf.format(currentDate);
					intent.putExtra("date", text);
				}
				this.startActivityForResult(intent, REQUEST_CODE_ADD_FOOD);
			}
		}
		// Asks the parent not to intercept on every event, so the scroll view does not take over
		// horizontal swipes. Returning false leaves the event to the SwipeLayout's own handling.
		v.getParent().requestDisallowInterceptTouchEvent(true);
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.pillbox_row_delete: {
			// The tag is the case id set on the delete button in initView.
			DeleteTask task = new DeleteTask(mActivity, (Integer) view.getTag());
			task.executeInParallel();

			if (mActivity instanceof AsyncActivity) {
				((AsyncActivity) mActivity).startAsyncTask(task);
			}
			break;
		}
		case R.id.date_next:
			// Redraws from local data at once, then refreshes from the server for the new day.
			currentDate = getNextDate(currentDate);
			selectedDateTv.setText(getDateString(currentDate));
			initView();
			reloadData();
			break;

		case R.id.date_prev:
			currentDate = getPreviousDate(currentDate);
			selectedDateTv.setText(getDateString(currentDate));
			initView();
			reloadData();
			break;
		}
	}

	/**
	 * Moves back by a fixed 86,400,000 ms (24*60*60*1000, within int range), keeping the time of
	 * day.
	 */
	private Date getPreviousDate(Date currentDate) {
		return new Date(currentDate.getTime() - 24 * 60 * 60 * 1000);
	}

	private Date getNextDate(Date currentDate) {
		return new Date(currentDate.getTime() + 24 * 60 * 60 * 1000);
	}

	/**
	 * Works on a clone so currentDate is unchanged. Sets it to 00:00:00 local time and formats it
	 * with the shared date-time format as the start of the refresh range.
	 */
	private String getFirstSecondDayTime(Date currentDate) {
		Date dd = (Date) currentDate.clone();
		dd.setHours(0);
		dd.setMinutes(0);
		dd.setSeconds(0);
		SimpleDateFormat sdf = new SimpleDateFormat(
				Constants.DATE_TIME_FORMAT);
		String text = sdf.format(dd);
		return text;
	}

	/**
	 * Same as the start-of-day helper but set to 23:59:59, giving the inclusive end of the day's
	 * range.
	 */
	private String getLastSecondDayTime(Date currentDate) {
		Date dd = (Date) currentDate.clone();
		dd.setHours(23);
		dd.setMinutes(59);
		dd.setSeconds(59);
		SimpleDateFormat sdf = new SimpleDateFormat(
				Constants.DATE_TIME_FORMAT);
		String text = sdf.format(dd);
		return text;
	}

	/**
	 * Short day label for the header; the time of day is dropped.
	 */
	private String getDateString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		String text = sdf.format(date);
		return text;
	}

	/**
	 * Compares year and day-of-year in the default time zone, so the times of day are ignored.
	 */
	private boolean isSameDay(Date d1, Date d2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(d1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(d2);
		boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
				&& cal1.get(Calendar.DAY_OF_YEAR) == cal2
						.get(Calendar.DAY_OF_YEAR);
		return sameDay;
	}

	/**
	 * The chosen index, 0 for Food or 1 for Activity, becomes tabIndex. The result comes back
	 * through onActivityResult under REQUEST_CODE_ADD_FOOD.
	 */
	public void openFoodQuestionnaireScreen() {
		DialogUtil.showActionDialog(getActivity(), "Add Food/Activity",

		new CharSequence[] { "Food", "Activity" },

		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(),
						FoodQuestionnaireActivity.class);
				intent.putExtras(getActivity().getIntent());
				int mTabIndex = which;
				intent.putExtra("tabIndex", mTabIndex);
				intent.putExtra("ralbelor.PatientId",
						UserInfo.getUsername());
				if (currentDate != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(
							Constants.DATE_TIME_FORMAT);
					String text = sdf.format(currentDate);
					intent.putExtra("date", text);
				}
				startActivityForResult(intent, REQUEST_CODE_ADD_FOOD);
			}
		});
	}
	private void saveQuestionnaire(String result, int caseId, int facilityId,
			String patientId, String answers) {
		new ContentValues();
	}

	/**
	 * Fetches the server cases for currentDate and mirrors them into the local store before
	 * redrawing.
	 */
	class RefreshTask extends DetachableProgressTask<Void, JSONRequest.Response> {
		public RefreshTask() {
			super(mActivity, R.string.sync_popup_title,
					R.string.sync_initiated);
			detach();
		}

		@Override
		protected JSONRequest.Response doInBackground(Void... args) {
			// When offline it returns null, so onPostExecute skips the store update but still
			// redraws and ends the pull-to-refresh animation.
			if (!NetworkUtil.hasNetConnectivity(mActivity))
				return null;

			Uri url = Uri.withAppendedPath(ActivityUtil.getBaseUri(mActivity),
					"api/arogya/list_food_cases");

			ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();

			// The range covers the whole day of currentDate as read when the background work runs,
			// so a date change in between shifts the range.
			postValues.add(new BasicNameValuePair("from_date",
					getFirstSecondDayTime(currentDate)));
			postValues.add(new BasicNameValuePair("to_date",
					getLastSecondDayTime(currentDate)));
			postValues.add(new BasicNameValuePair("email", mCurrentUsername));
			postValues.add(new BasicNameValuePair("password", mCurrentPassword));

			JSONRequest req = new JSONRequest(url, postValues);
			JSONRequest.Response resp = req.go(mActivity);

			return resp;
		}

		@Override
		protected void onPostExecute(JSONRequest.Response resp) {
	        super.onPostExecute(resp);
	        
	        if (resp != null) {
	            if (resp.json != null) {
	                JSONObject data = resp.json.optJSONObject("data");

	                JSONArray cases = null;
	                try
	                {
	                    // optInt keeps the current goal when expected_calorie is absent. If "data" is missing,
	                    // the exception is swallowed, cases stays null, and local rows are kept.
	                    expectedCalories = data.optInt("expected_calorie", expectedCalories);
	                    cases = data.optJSONArray("cases");
	                }
	                catch (Exception x)
	                { }

	                if (cases != null)
	                {
	                    // Local rows for this procedure and user are replaced only when the
	                    // response has a cases array; an empty array clears them.
	                    Questionnaire.delete(procedureId, mCurrentUsername);

	                    for (int indx = 0; indx < cases.length(); indx++)
	                    {
	                        try
	                        {
	                            JSONObject aCase = cases.getJSONObject(indx);
	                            
	                        	Questionnaire questionnaire = new Questionnaire();
	        					questionnaire.caseId = aCase.optInt("case_id");
	        					questionnaire.caseUUid = aCase.optString("case_uuid");
	        					questionnaire.facilityId = aCase.optInt("facility_id");
	        					questionnaire.procedureId = aCase.optInt("procedure_id");
	        					// The whole case JSON is kept as answers, and initView later reads
	        					// its "questions" array from it.
	        					questionnaire.answers = aCase.toString();
	        					questionnaire.userName = mCurrentUsername;
	        					questionnaire.patientId = aCase.optString("patient_id");
	        					questionnaire.save();
	                        }
	                        catch (JSONException e)
	                        {
	                            e.printStackTrace();
	                        }
	                    }
	                }
	            }
	        }

	        // Redraw and refresh completion run whatever the response was, and any exception from
	        // them is swallowed.
	        try
	        {
	            initView();
	            mRefreshScrollView.onRefreshComplete();
	        }
	        catch (Exception x)
	        { }
	    }
	}
	/**
	 * Removes one entry locally and redraws at once in its constructor, then posts the deletion to
	 * the server in the background.
	 */
	class DeleteTask extends DetachableProgressTask<Void, JSONRequest.Response> {
		private Activity mActivity;
		private int caseId;

		public DeleteTask(Activity activity, int caseId) {
			super(activity, R.string.sync_popup_title,
					R.string.sync_initiated);
			detach();

			mActivity = activity;
			this.caseId = caseId;
			// delete and reload...
			Questionnaire.deleteByCaseId(caseId);
			initView();
		}

		@Override
		protected JSONRequest.Response doInBackground(Void... args) {
			// When offline, the local deletion has already happened and no server call is made.
			if (!NetworkUtil.hasNetConnectivity(mActivity))
				return null;

			Uri url = Uri.withAppendedPath(ActivityUtil.getBaseUri(mActivity),
					"api/arogya/delete_food");

			ArrayList<NameValuePair> postValues = new ArrayList<NameValuePair>();

			postValues.add(new BasicNameValuePair("email", mCurrentUsername));
			postValues.add(new BasicNameValuePair("password", mCurrentPassword));
			postValues.add(new BasicNameValuePair("case_id", "" + caseId));

			JSONRequest req = new JSONRequest(url, postValues);
			JSONRequest.Response resp = req.go(mActivity);

			return resp;
		}

	}
}
