/*
 * Questionnaire tab fragment that changes only the layout of its parent; newInstance puts the tab
 * key, position, navigation flag and hide-submit flag into the arguments bundle.
 */
package com.ralbelor.fragment;

import android.os.Bundle;

import com.ralbelor.R;

public class CreatingQuestionnaireTabFragment extends QuestionnaireTabFragment {

    /**
     * The argument keys are plain strings, so any code reading them back has to use the same
     * spelling, including the upper-case key for the submit flag.
     */
    public static CreatingQuestionnaireTabFragment newInstance(String tabKey, int position, boolean isShowNavigation, boolean isHideSubmitButton) {
        CreatingQuestionnaireTabFragment creatingQuestionnaireTabFragment = new CreatingQuestionnaireTabFragment();
        Bundle args = new Bundle();
        args.putString("questionnaire_tab_key", tabKey);
        args.putInt("questionnaire_tab_position", position);
        args.putBoolean("questionnaire_tab_show_navigation", isShowNavigation);
        args.putBoolean("QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON", isHideSubmitButton);
        creatingQuestionnaireTabFragment.setArguments(args);
        return creatingQuestionnaireTabFragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_medication_questionnaire_tab;
    }
}
