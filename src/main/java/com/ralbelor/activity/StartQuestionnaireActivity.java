/*
 * Lets the user pick a patient ID and facility and then opens the questionnaire for the procedure
 * named in the launching intent. Depending on a stored patient ID and the procedure's
 * patientIdOption, onCreate may skip this screen and forward at once. Otherwise the ID comes from
 * typing, barcode scan, local generation or the patient search screen, and the facility comes from
 * the spinner or from the procedure itself. Every path ends in startQuestionnaireForm, which
 * merges the launching intent's extras with the chosen ID and facility. In view-only mode it opens
 * a web page instead.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.adapter.FacilityAdapter;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Facility;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.db.model.User;
import com.ralbelor.db.model.UserFacility;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.net.ApiTask;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class StartQuestionnaireActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Distinct request codes let onActivityResult tell questionnaire and search results apart from
	 * the barcode scanner's code.
	 */
	private static final int REQUEST_CODE_QUESTIONNAIRE = 0x4324;
	private static final int REQUEST_CODE_SEARCH = 0x4325;
	private EditText edtId;

	/**
	 * Zero means no facility chosen; the begin button, the search link and the spinner callbacks
	 * all treat zero as that state.
	 */
	private int mFacilityId;

	private ProcedureModel procedureModel;
	private CheckIdTask checkIdTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_id);

		long procId = getIntent().getLongExtra("procedure_id", -1);
		procedureModel = ProcedureModel.getById((int) procId);
		if (procedureModel == null) {
			Toast.makeText(this, "Questionnaire not found", Toast.LENGTH_SHORT).show();
			FirebaseCrashlytics.getInstance()
					.recordException(new RuntimeException("Questionnaire not found: " + procId + ", user: " + UserInfo.getUsername()));
			finish();
			return;
		}

		// A patient ID already stored by ActivityUtil skips this screen and goes straight to the
		// form with the stored ID and facility.
		if (!TextUtils.isEmpty(ActivityUtil.getPatientId(this))) {
			Bundle bundle = new Bundle();
			bundle.putString("ralbelor.PatientId", ActivityUtil.getPatientId(this));
			bundle.putInt("ralbelor.FacilityId", ActivityUtil.getFacilityId(this));
			startQuestionnaireForm(bundle);
			finish();
			return;
		}

		edtId = (EditText) findViewById(R.id.edtPhoneNumber);
		TextView edtSearch = (TextView) findViewById(R.id.edtSearch);
		final Spinner spnFacility = (Spinner) findViewById(R.id.spnFacility);
		final Button btnStart = (Button) findViewById(R.id.procedure_begin);

		edtSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mFacilityId > 0) {
					Intent intent = new Intent(StartQuestionnaireActivity.this, SearchPatientActivity.class);
					intent.putExtra("ralbelor.FacilityId", mFacilityId);
					startActivityForResult(intent, REQUEST_CODE_SEARCH);
				} else {
					Toast.makeText(StartQuestionnaireActivity.this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
				}
			}
		});
		btnStart.setOnClickListener(this);

		if (!TextUtils.isEmpty(procedureModel.idPlaceHolder)) {
			edtId.setHint(procedureModel.idPlaceHolder);
		}
		if (!TextUtils.isEmpty(procedureModel.searchPlaceholder)) {
			edtSearch.setText(procedureModel.searchPlaceholder);
		}

		String idOption = procedureModel.patientIdOption;
		// An empty option or "helper_text" hides only the search link, and "search_only" hides the
		// typed-ID row. "auto_populate" never shows the screen at all.
		if (TextUtils.isEmpty(idOption) || idOption.equals("helper_text")) {
			edtSearch.setVisibility(View.GONE);
		} else if (procedureModel.patientIdOption.equals("auto_populate")) {
			// Fallback order for the ID: the intent's PatientId, then the logged-in patient's "id"
			// field, then the intent's Username.
			String uniqueId = getIntent().getStringExtra("ralbelor.PatientId");
			if (TextUtils.isEmpty(uniqueId)) {
				uniqueId = UserInfo.getPatientField("id");
				if (TextUtils.isEmpty(uniqueId)) {
					uniqueId = getIntent().getStringExtra("ralbelor.Username");
				}
			}
			Bundle bundle = new Bundle();
			bundle.putString("ralbelor.PatientId", uniqueId);
			// Without an auto-selected facility, no FacilityId is added here, so the form receives
			// whatever FacilityId the launching intent carried.
			if (UserInfo.getUserLoggedIn().isAutoSelectFacility() && procedureModel.facilityId > 0) {
				bundle.putInt("ralbelor.FacilityId", procedureModel.facilityId);
			}
			startQuestionnaireForm(bundle);
			finish();
			return;
		} else if (procedureModel.patientIdOption.equals("search_only")) {
			((View) edtId.getParent()).setVisibility(View.GONE);
		}

		// With auto-select and a facility on the procedure, that facility is fixed and the spinner
		// row is hidden.
		if (UserInfo.getUserLoggedIn().isAutoSelectFacility() && procedureModel.facilityId > 0) {
			mFacilityId = procedureModel.facilityId;
			((View) spnFacility.getParent()).setVisibility(View.GONE);
		} else {
			List<Facility> listFacility = new ArrayList<>();
			// The placeholder entry has ID 0, so selecting it counts as no facility.
			listFacility.add(new Facility(0, getString(R.string.procedure_runner_no_facility_selected)));
			listFacility.addAll(UserFacility.getFacilities(getIntent().getIntExtra("ralbelor.UserId", 0)));
			int facilityId = getIntent().getIntExtra("ralbelor.FacilityId", -1);
			if (facilityId <= 0) {
				facilityId = ActivityUtil.getFacilityId(this);
			}
			int idx = 0;
			if (facilityId > 0) {
				mFacilityId = facilityId;
				for (int i = 0; i < listFacility.size(); i++) {
					if (listFacility.get(i).getFacilityId() == facilityId) {
						idx = i;
						break;
					}
				}
			}
			// When no preferred facility matched, the first real facility is preselected. For
			// example, with no preferred ID and the list [placeholder, A(7), B(9)], idx becomes 1
			// and mFacilityId becomes 7. The value set inside the loop is always replaced by the
			// one read here.
			if (idx == 0 && listFacility.size() > 1) {
				idx = 1;
			}
			mFacilityId = listFacility.get(idx).getFacilityId();
			spnFacility.setAdapter(new FacilityAdapter(this, listFacility));
			spnFacility.setSelection(idx);
			spnFacility.setOnItemSelectedListener(this);
		}

		findViewById(R.id.imgScan).setOnClickListener(this);
		findViewById(R.id.imgGenerateId).setOnClickListener(this);

		setActionBarTitle(procedureModel.getTitle());
		edtId.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking keeps only the action bits of the IME options, so the GO key triggers
				// the begin button.
				if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO) {
					onClick(btnStart);
					return true;
				}
				return false;
			}
		});
		String patientId = getIntent().getStringExtra("ralbelor.PatientId");
		if (patientId != null) {
			edtId.setText(patientId);
		}
		// A non-empty preset ID hides the search link.
		if (!TextUtils.isEmpty(patientId)) {
			edtSearch.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		TrackingHelper.trackScreen("Facility Select", StartQuestionnaireActivity.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running ID check when the screen is destroyed and drops the reference.
		if (checkIdTask != null) {
			checkIdTask.cancel(true);
			checkIdTask = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_SEARCH) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The search result's extras are forwarded with the currently selected facility
				// added.
				bundle.putInt("ralbelor.FacilityId", mFacilityId);
				startQuestionnaireForm(bundle);
			}
		} else if (requestCode == REQUEST_CODE_QUESTIONNAIRE) {
			// The OK result is passed up only when data came back, but this screen closes after
			// any questionnaire result.
			if (resultCode == RESULT_OK && data != null) {
				setResult(RESULT_OK);
			}
			finish();
		} else if (requestCode == IntentIntegrator.REQUEST_CODE) {
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (result != null) {
				String contents = result.getContents();
				if (contents != null) {
					// The scanned text replaces the ID and the cursor moves to its end.
					edtId.setText(contents);
					edtId.setSelection(contents.length());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgGenerateId: {
				edtId.setText(ActivityUtil.getLocalPatientId2(this).toUpperCase(Locale.ENGLISH));
				// Generated IDs are uppercased and the field stops taking focus, so the generated
				// value is not edited by typing.
				edtId.setFocusable(false);
				break;
			}
			case R.id.imgScan: {
				IntentIntegrator intentIntegrator = new IntentIntegrator(StartQuestionnaireActivity.this);
				intentIntegrator.setButtonNoByID(R.string.cancel);
				intentIntegrator.setButtonYesByID(R.string.install_zxing_ok);
				intentIntegrator.setTitle(null);
				intentIntegrator.setMessageByID(R.string.install_zxing_prompt);
				intentIntegrator.initiateScan();
				break;
			}
			case R.id.procedure_begin: {
				String id = edtId.getText().toString().trim();
				if (id.isEmpty()) {
					Toast.makeText(this, R.string.procedure_runner_patient_id_toast, Toast.LENGTH_SHORT).show();
				} else if (mFacilityId == 0) {
					Toast.makeText(this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
				} else if (isNeedCheckId() && NetworkUtil.hasNetConnectivity(this)) {
					checkIdTask = new CheckIdTask(this, id);
					checkIdTask.executeInParallel();
				} else {
					ActivityUtil.hideKeyboard(this, edtId);
					onStartQuestionnaire();
				}
				break;
			}
		}
	}

	private void onStartQuestionnaire() {
		// Normalizes the ID before starting. For example, " ab 12 " becomes "AB12" after trim,
		// space removal and uppercasing.
		String id = edtId.getText().toString().trim().replace(" ", "").toUpperCase(Locale.ENGLISH);
		Bundle bundle = new Bundle();
		bundle.putString("ralbelor.PatientId", id);
		bundle.putInt("ralbelor.FacilityId", mFacilityId);
		startQuestionnaireForm(bundle);
	}

	private boolean isNeedCheckId() {
		return false;
	}

	private void startQuestionnaireForm(Bundle bundle) {
		if (procedureModel.viewOnly) {
			User user = UserInfo.getUserLoggedIn();
			// Facility precedence: the bundle's value, then the launching intent's value, then the
			// spinner selection.
			int facilityId = bundle.getInt("ralbelor.FacilityId", getIntent().getIntExtra("ralbelor.FacilityId", mFacilityId));
			// Picks the URL layout by whether the user has an org identifier. For example, with
			// facility 7 and internalId 42, the path ends in "patients/view/7/42". A missing
			// internalId reads as 0.
			String url = TextUtils.isEmpty(user.orgIdentifier) ?
					String.format("%sm/home/mobileLogin/patients/view/%s/%s", ActivityUtil.getCustomerUrl(this), facilityId, bundle.getInt("ralbelor.internalId")) :
					String.format("%sm/%s/home/mobileLogin/patients/view/%s/%s", ActivityUtil.getCustomerUrl(this), user.orgIdentifier, facilityId, bundle.getInt("ralbelor.internalId"));
			Intent intent = new Intent(this, ExternalQuestionnaireActivity.class);
			intent.putExtra("external_link", url);
			intent.putExtra("title", procedureModel.title);
			startActivity(intent);
			finish();
			return;
		}
		Intent intent = new Intent(this, QuestionnaireActivity.class);
		// The launching intent's extras are copied first, so matching keys in the given bundle
		// override them.
		Bundle extraBundle = getIntent().getExtras();
		if (extraBundle != null) {
			intent.putExtras(extraBundle);
		}
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivityForResult(intent, REQUEST_CODE_QUESTIONNAIRE);
	}

	/**
	 * Sends the typed ID to "api/check_id_unique". When the response's data object reports
	 * is_valid, the form opens. Otherwise an ID-exists dialog appears, or a generic error when
	 * success is false.
	 */
	private class CheckIdTask extends ApiTask {
		private String id;

		public CheckIdTask(Activity context, String id) {
			super(context, context.getString(R.string.checking_id));
			this.id = id;
		}

		@Override
		protected ArrayList<NameValuePair> getParams() {
			ArrayList<NameValuePair> params = super.getParams();

			params.add(new BasicNameValuePair("id", id));

			return params;
		}

		@Override
		protected void onSuccess(JSONObject response) {
			if (response.optBoolean("success")) {
				JSONObject data = response.optJSONObject("data");
				if (data != null && data.optBoolean("is_valid")) {
					onStartQuestionnaire();
				} else {
					showNotifyIdExist();
				}
			} else {
				showError();
			}
		}

		@Override
		protected String getApiLink() {
			return "api/check_id_unique";
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The toast appears only when the selection moves from a real facility to the placeholder,
		// not when the selection starts at the placeholder.
		boolean hasPrevSelected = mFacilityId != 0;
		mFacilityId = ((Facility) parent.getItemAtPosition(position)).getFacilityId();
		if (hasPrevSelected && mFacilityId == 0) {
			Toast.makeText(this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (mFacilityId != 0) {
			Toast.makeText(this, R.string.procedure_runner_facility_toast, Toast.LENGTH_SHORT).show();
		}
		mFacilityId = 0;
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.actionbar_questionnaire;
	}

	private void showError() {
		new AlertDialog.Builder(this).setPositiveButton(R.string.ok, null).setMessage(R.string.unknown_error)
				.setCancelable(true).create().show();
	}

	private void showNotifyIdExist() {
		// Not cancelable, so the user must dismiss it with OK.
		new AlertDialog.Builder(this).setPositiveButton(R.string.ok, null).setMessage(R.string.id_exist)
				.setCancelable(false).create().show();
	}

}
