/*
 * Sets up the about screen: a title from resources, the app version shown with a "v" in front (for
 * example "v2.3"), and the action bar layout returned below.
 */
package com.ralbelor.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;

/**
 * About the app and how to contact the organisation (from the sign-in screen).
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setActionBarTitle(getString(R.string.about_title));

        ((TextView) findViewById(R.id.about_version)).setText(String.format("v%s", ActivityUtil.getVersion(this)));
    }

    /**
     * The questionnaire screens' action bar layout is reused for this screen.
     */
    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
