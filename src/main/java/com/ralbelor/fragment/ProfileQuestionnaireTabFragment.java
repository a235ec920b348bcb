/*
 * Profile variant of the questionnaire tab that only swaps in its own layout; that layout must
 * hold the view ids the base onCreateView and setupControlButton look up.
 */
package com.ralbelor.fragment;

import android.os.Bundle;

import com.ralbelor.R;

public class ProfileQuestionnaireTabFragment extends QuestionnaireTabFragment {


    /**
     * Builds the same arguments as the base factory except the hide-bottom-buttons flag, which
     * therefore reads as false and leaves the bottom bar shown.
     */
    public static ProfileQuestionnaireTabFragment newInstance(String tab, int position,
                                                              boolean showNavigation, boolean isHideSubmitButton) {
        ProfileQuestionnaireTabFragment fragment = new ProfileQuestionnaireTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString(QUESTIONNAIRE_TAB_KEY, tab);
        bundle.putInt(QUESTIONNAIRE_TAB_POSITION, position);
        bundle.putBoolean(QUESTIONNAIRE_TAB_SHOW_NAVIGATION, showNavigation);
        bundle.putBoolean(QUESTIONNAIRE_TAB_IS_HIDE_SUBMIT_BUTTON, isHideSubmitButton);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile_questionnaire_tab;
    }

}
