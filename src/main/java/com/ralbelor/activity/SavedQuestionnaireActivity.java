/*
 * Reuses the questionnaire-creation screen, but supplies a SavedQuestionnaireFragment built from
 * this activity's intent extras as its questionnaire fragment.
 */
package com.ralbelor.activity;

import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.SavedQuestionnaireFragment;

/**
 * A questionnaire activity for viewing saved questionnaire
 */
public class SavedQuestionnaireActivity extends CreatingQuestionnaireActivity {

    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return SavedQuestionnaireFragment.newInstance(getIntent().getExtras());
    }

}
