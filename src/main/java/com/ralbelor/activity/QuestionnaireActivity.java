/*
 * Hosts a questionnaire fragment in fltContainer under a fixed tag. The fragment comes from the
 * overridable onCreateQuestionnaireFragment only when the manager doesn't already hold one, so a
 * recreated activity reuses the restored fragment. New intents and back presses are forwarded to
 * that fragment, and onResume tracks the screen with the procedure_id extra. An incoming share
 * intent (ACTION_SEND or ACTION_SEND_MULTIPLE) closes the activity straight away.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.QuestionnaireFragment;
import com.ralbelor.helper.TrackingHelper;

public class QuestionnaireActivity extends BaseActivity {

    /**
     * The tag lets onCreate find a fragment the manager restored after recreation.
     */
    private static final String QUESTIONNAIRE_FRAGMENT_TAG = "questionnaire_fragment";
    QuestionnaireFragment questionnaireFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);

        // This check runs before any fragment is added, so a share intent never creates one.
        if (getIntent() != null && (Intent.ACTION_SEND.equalsIgnoreCase(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(getIntent().getAction()))) {
            finish();
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(QUESTIONNAIRE_FRAGMENT_TAG);
        // A fragment found under the tag that isn't a QuestionnaireFragment is replaced by a new
        // one.
        if (fragment == null || !(fragment instanceof QuestionnaireFragment)) {
            questionnaireFragment = onCreateQuestionnaireFragment();
            // commitAllowingStateLoss lets the transaction run even after the state has been
            // saved; the cost is that such a change may be lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fltContainer, questionnaireFragment, QUESTIONNAIRE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        } else {
            questionnaireFragment = (QuestionnaireFragment) fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null) {
            // Without the extra the id is -1, and it is tracked as the string "-1".
            long questionnaireId = getIntent().getLongExtra("procedure_id", -1);
            TrackingHelper.trackScreen("Questionnaire Form", QuestionnaireActivity.class,
                    new Pair<>("questionnaireId", String.valueOf(questionnaireId)));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Still null if onCreate returned early for a share intent.
        if (questionnaireFragment != null) {
            questionnaireFragment.onNewIntent(intent);
        }
    }

    /**
     * Subclasses override this to supply another fragment type; the default passes on the intent's
     * extras.
     */
    protected QuestionnaireFragment onCreateQuestionnaireFragment() {
        return QuestionnaireFragment.newInstance(getIntent().getExtras());
    }


    @Override
    protected void initActionBar() {
        super.initActionBar();
        // The title comes from the questionnaire_name extra.
        setActionBarTitle(getIntent().getStringExtra("questionnaire_name"));
        View imgDummy = actionBar.getCustomView().findViewById(R.id.imgDummy);
        if (imgDummy != null) {
            imgDummy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QuestionnaireActivity.this, SeriesSyncActivity.class);
                    // putExtras(Intent) copies every extra of this activity's intent into the new
                    // one.
                    intent.putExtras(QuestionnaireActivity.this.getIntent());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity doesn't finish here; without a
        // fragment the key does nothing.
        if (questionnaireFragment != null) {
            questionnaireFragment.onBackPressed();
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
