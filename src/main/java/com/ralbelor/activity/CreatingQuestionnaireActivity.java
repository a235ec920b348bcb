/*
 * Questionnaire screen that builds a CreatingQuestionnaireFragment from all of the intent extras
 * and uses the medication action bar. Its save view, when the layout has one, hides the keyboard
 * and asks the current questionnaire fragment for a password, passing false.
 */
package com.ralbelor.activity;

import android.view.View;

import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.CreatingQuestionnaireFragment;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.util.ActivityUtil;

public class CreatingQuestionnaireActivity extends QuestionnaireActivity {

    @Override
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        QuestionnaireFragment questionnaireFragment = CreatingQuestionnaireFragment.newInstance(this.getIntent().getExtras());
        return questionnaireFragment;
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        View tvSave = actionBar.getCustomView().findViewById(R.id.tvSave);
        if(tvSave != null){
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // A failure to dismiss the keyboard is ignored so that saving still goes
                        // ahead.
                        ActivityUtil.dismissVirtualKeyboard(v);
                    } catch (Exception e) {

                    }

                    // The fragment field is checked at click time, so a tap before it exists does
                    // nothing.
                    if (questionnaireFragment != null) {
                        questionnaireFragment.requestPassword(false);
                    }
                }
            });
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_medication;
    }
}
