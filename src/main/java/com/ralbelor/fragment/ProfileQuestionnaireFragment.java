/*
 * Questionnaire screen for the user's own profile. When the base class finishes loading data, this
 * fragment builds the view and runs GetProfileTask against "api/get_profile". A non-empty data
 * object is saved as the local Questionnaire and its answers are filled into the form; an empty
 * one falls back to the inherited patient-info loader. getProfileTask is shared, so a newer
 * request cancels an older one and onDestroyView stops a pending one. After an upload, the saved
 * id is recorded as the profile id and the home activity returns to its first tab.
 */
package com.ralbelor.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.activity.HomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.net.ApiTask;

import org.json.JSONObject;

public class ProfileQuestionnaireFragment extends QuestionnaireFragment {

    public static ProfileQuestionnaireFragment newInstance(final Bundle bundle) {
        final ProfileQuestionnaireFragment questionnaireFragment = new ProfileQuestionnaireFragment();
        questionnaireFragment.setArguments(bundle);
        return questionnaireFragment;
    }

    @Override
    protected QuestionnaireTabFragment getTabFragment(String tab, int posititon, boolean hasNext) {
        // hasNext becomes the tab's navigation flag, and isUploadOnly hides the tab's submit
        // button.
        final QuestionnaireTabFragment fragment = ProfileQuestionnaireTabFragment.newInstance(tab, posititon, hasNext, isUploadOnly);
        return fragment;
    }

    @Override
    protected void onLoadDataCompleted() {
        // A detached fragment has no activity for the view or the task, so nothing is done.
        if (getActivity() == null) {
            return;
        }

        initView();

        // A negative facility id, for example -1, is replaced by 0.
        if (mFacilityId < 0) {
            mFacilityId = 0;
        }
        // Any earlier request is cancelled first, so two profile responses cannot both write
        // mQuestionnaire.
        if (getProfileTask != null) getProfileTask.cancel(true);
        getProfileTask = new GetProfileTask(getActivity());
        getProfileTask.execute();

    }

    @Override
    protected void onUploadCreated() {
        if (mQuestionnaire != null) {
            UserInfo.setProfileId(mQuestionnaire.getId());
        }
        Toast.makeText(getActivity(), R.string.updated, Toast.LENGTH_SHORT).show();
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).switchTab(0);
        }
    }

    private GetProfileTask getProfileTask;
    private class GetProfileTask extends ApiTask {

        public GetProfileTask(Activity activity) {
            super(activity, activity.getString(R.string.loading));
        }

        @Override
        protected String getApiLink() {
            return "api/get_profile";
        }

        @Override
        protected void onSuccess(JSONObject result) {
            // A missing response, a false "success" flag or a missing "data" object leaves the
            // form as it is.
            if (result == null) return;
            JSONObject data = result.optJSONObject("data");
            boolean success = result.optBoolean("success");

            if (!success || data == null){
                return;
            }

            // A data object with at least one key is treated as a stored profile; an empty one,
            // such as {}, sends the flow to the patient-info loader instead.
            if (data.keys().hasNext()) {
                final int localCaseId = data.optInt("case_id");
                if (mQuestionnaire == null) {
                    mQuestionnaire = new Questionnaire();
                }
                mQuestionnaire.caseId = localCaseId;
                mQuestionnaire.caseUUid = data.optString("case_uuid");
                mQuestionnaire.facilityId = data.optInt("facility_id");
                mQuestionnaire.procedureId = data.optInt("procedure_id");
                // The whole data object is kept as the answers JSON, which is why it is parsed
                // back below.
                mQuestionnaire.answers = data.toString();
                mQuestionnaire.userName = UserInfo.getUsername();
                mQuestionnaire.patientId = data.optString("patient_id");
                mQuestionnaire.save();
                UserInfo.setProfileId(mQuestionnaire.getId());
                populateAnswer(data);
                // Parse errors only print a stack trace; the saved questionnaire and the populated
                // answers remain.
                try {
                    JSONObject answers = new JSONObject(mQuestionnaire.answers);
                    mProcedure.contentsFromJSON(answers, (int) mProcedureModelId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                loadPatientInfo();
            }

        }
    }

    private void loadPatientInfo() {
        loadPatientTask = new BaseQuestionnaireFragment.LoadPatientTask(getActivity());
        loadPatientTask.executeInParallel();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getProfileTask != null) getProfileTask.cancel(true);

    }
}
