/*
 * A questionnaire screen for a new user's profile. It supplies a
 * NewUserProfileQuestionnaireFragment built from the intent extras, hides the action bar's back
 * icon, and makes the back key simply finish instead of passing it to the fragment.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.ImageView;

import com.ralbelor.clickdermplus.R;
import com.ralbelor.fragment.NewUserProfileQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;

public class ProfileQuestionnaireActivity extends QuestionnaireActivity {

    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return NewUserProfileQuestionnaireFragment.newInstance(getIntent().getExtras());
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        ImageView imgBack = actionBar.getCustomView().findViewById(R.id.imgBack);
        if (imgBack != null) {
            // INVISIBLE keeps the icon's space in the bar, so the layout doesn't shift.
            imgBack.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
