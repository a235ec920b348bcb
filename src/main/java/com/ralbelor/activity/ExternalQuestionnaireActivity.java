/*
 * Hosts an ExternalQuestionnaireFragment for the link in the EXTERNAL_LINK extra, titles the
 * action bar from the TITLE extra and tracks the screen on each resume.
 */
package com.ralbelor.activity;

import android.os.Bundle;

import com.ralbelor.R;
import com.ralbelor.fragment.ExternalQuestionnaireFragment;
import com.ralbelor.helper.TrackingHelper;

public class ExternalQuestionnaireActivity extends BaseActivity {
	public static final String EXTERNAL_LINK = "external_link";
	public static final String TITLE = "title";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_questionnaire);
		// On recreation the fragment manager restores the existing fragment, so the fragment is
		// added only when there is no saved state, which avoids a duplicate.
		if (savedInstanceState == null) {
			initFragment();
		}
	}

	@Override
	protected void initActionBar() {
		super.initActionBar();
		setActionBarTitle(getIntent().getStringExtra(TITLE));
	}

	protected void initFragment() {
        // KEEP_USER_AGENT defaults to false when the extra is absent.
        getSupportFragmentManager().beginTransaction().add(R.id.container, ExternalQuestionnaireFragment.newInstance(getIntent().getStringExtra(EXTERNAL_LINK), getIntent().getBooleanExtra("KEEP_USER_AGENT", false))).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingHelper.trackScreen("External Link", ExternalQuestionnaireActivity.class);
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.actionbar_questionnaire;
	}
}
