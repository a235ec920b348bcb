/*
 * Reopens a saved questionnaire in the creating screen. Before data loads, it fetches the stored
 * questionnaire by procedure id if none is set yet.
 */
package com.ralbelor.fragment.questionnaire;

import android.os.Bundle;

import com.ralbelor.db.model.Questionnaire;

public class SavedQuestionnaireFragment extends CreatingQuestionnaireFragment {
    public static SavedQuestionnaireFragment newInstance(Bundle args) {
        SavedQuestionnaireFragment fragment = new SavedQuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPreLoadData() {
        // A questionnaire already set is kept, and the lookup narrows the procedure model id to
        // int.
        if (mQuestionnaire == null) {
            mQuestionnaire = Questionnaire.getByProcedureId((int) mProcedureModelId);
        }
    }
}
