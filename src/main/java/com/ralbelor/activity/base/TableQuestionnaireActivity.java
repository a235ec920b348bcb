/*
 * Shows a questionnaire screen that hosts a medication list fragment. The action-bar title comes
 * from the launching intent, the action bar's add icon asks the fragment to create a new entry,
 * and the Done button closes the screen.
 */
package com.ralbelor.activity.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralbelor.R;
import com.ralbelor.activity.BaseActivity;
import com.ralbelor.fragment.MedicationFragment;

public class TableQuestionnaireActivity extends BaseActivity implements View.OnClickListener {

    private MedicationFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_table_questionnaire);

        // This lookup runs after setContentView so that the layout holding the medicationFragment
        // id exists. The result can be null, which is why onClick checks it.
        fragment = (MedicationFragment) getSupportFragmentManager().findFragmentById(R.id.medicationFragment);
        ButterKnife.bind(this);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        String title = getIntent().getStringExtra("questionnaire_name");
        setActionBarTitle(title);

        // The add icon is optional in the custom action-bar view; when it is absent, no listener
        // is set.
        View imgAdd = actionBar.getCustomView().findViewById(R.id.imgAdd);
        if (imgAdd != null) {
            imgAdd.setOnClickListener(this);
        }
    }

    @OnClick(R.id.btnDone)
    void onDoneClicked() {
        finish();
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_medication_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.imgAdd:
                if (fragment != null) {
                    fragment.onAddNew(null);
                }
                break;

        }
    }
}
