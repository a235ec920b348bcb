/*
 * Static help screen that inflates its layout and sets the action bar title from a string
 * resource, using the questionnaire action bar layout.
 */
package com.ralbelor.activity;

import android.os.Bundle;

import com.ralbelor.R;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setActionBarTitle(getString(R.string.login_learn_more));
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
