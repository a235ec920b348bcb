/*
 * Shows the cases for one patient. A CaseListFragment is built from the patient_id extra,
 * defaulting to 0, and the patient_identifier extra. The title joins the patient name and
 * identifier.
 */
package com.ralbelor.activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.ralbelor.R;
import com.ralbelor.fragment.CaseListFragment;

public class CaseListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_list);

        // commitAllowingStateLoss does not throw if the activity's state has already been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fltContainer, CaseListFragment.newInstance(getIntent().getLongExtra("patient_id", 0), getIntent().getStringExtra("patient_identifier")))
                .commitAllowingStateLoss();

        // With both values the title is "name - identifier"; with only one it is that value alone;
        // with neither it stays empty.
        String title = "";
        String patientName = getIntent().getStringExtra("patient_name");
        String patientIdentifier = getIntent().getStringExtra("patient_identifier");
        if (!TextUtils.isEmpty(patientName)) {
            title += patientName;
        }
        if (!TextUtils.isEmpty(patientIdentifier)) {
            if (!title.isEmpty())
                title += " - ";
            title += patientIdentifier;
        }
        setActionBarTitle(title);
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
