/*
 * Shows the uploads layout with the uploads title in the questionnaire-style action bar.
 */
package com.ralbelor.activity;

import android.os.Bundle;

import com.ralbelor.R;

public class UploadActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		setActionBarTitle(getString(R.string.main_uploads));
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.actionbar_questionnaire;
	}
}
