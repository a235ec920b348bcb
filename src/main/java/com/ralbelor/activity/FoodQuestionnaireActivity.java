/*
 * Questionnaire-creating screen that differs from its parent only by supplying a food
 * questionnaire fragment built from the launching intent's extras.
 */
package com.ralbelor.activity;

import android.os.Bundle;

import com.ralbelor.fragment.questionnaire.FoodQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;

public class FoodQuestionnaireActivity extends CreatingQuestionnaireActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return FoodQuestionnaireFragment.newInstance(getIntent().getExtras());
    }
}
