/*
 * Defines the questionnaire screen used when creating a new entry. It builds tabs of the creating
 * kind and uses its own exit prompt. When the upload is made, it returns the new questionnaire's
 * id to the caller and closes the screens involved.
 */
package com.ralbelor.fragment.questionnaire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.fragment.CreatingQuestionnaireTabFragment;
import com.ralbelor.fragment.QuestionnaireTabFragment;
import com.ralbelor.model.CommonModelClass;

public class CreatingQuestionnaireFragment extends QuestionnaireFragment {

    public static CreatingQuestionnaireFragment newInstance(Bundle args) {
        CreatingQuestionnaireFragment fragment = new CreatingQuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected QuestionnaireTabFragment getTabFragment(String section, int page, boolean canNext) {
        return CreatingQuestionnaireTabFragment.newInstance(section, page, canNext, isUploadOnly);
    }

    @Override
    protected void onUploadCreated() {
        Intent intent = new Intent();
        // The id is put in the result only when a questionnaire exists and a parent procedure
        // model id above zero is set; otherwise the result carries an empty intent.
        if (mQuestionnaire != null && parentProcedureModelId > 0) {
            intent.putExtra("QUESTIONNAIRE_ID_EXTRA_KEY", mQuestionnaire.getId().longValue());
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        // Besides the host activity, the activity kept in the shared singleton is also finished,
        // unless it is null or a home activity.
        Activity currentActivity = CommonModelClass.getSingletonObject().getbaseActivity();
        if (currentActivity != null && !(currentActivity instanceof BaseHomeActivity)) {
            currentActivity.finish();
        }
    }

    @Override
    protected int getExitMessage() {
        return R.string.notify_exit_medication_form;
    }
}
