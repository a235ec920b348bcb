/*
 * Hosts one food fragment in the fltContainer layout slot and connects the action bar's add icon
 * to it. On creation the activity looks for a fragment already registered under its tag and reuses
 * it. Otherwise it builds a new one from the launching intent's extras and adds it under that tag.
 * The title comes from the "questionnaire_name" extra, and a tap on the add icon asks the fragment
 * to open the food questionnaire screen.
 */
package com.ralbelor.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ralbelor.R;
import com.ralbelor.arogya.FoodFragment;

public class FoodActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag used both to register the fragment and to find it again when the activity is recreated.
     */
    private static final String FOOD_FRAGMENT_TAG = "foodFragment";

    private FoodFragment foodFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FOOD_FRAGMENT_TAG);

        // A fragment restored by the fragment manager is reused as is, so its state survives
        // instead of being replaced by a fresh instance.
        if (fragment != null && fragment instanceof FoodFragment) {
            foodFragment = (FoodFragment) fragment;
        } else {
            foodFragment = FoodFragment.newInstance(getIntent().getExtras());
            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // at the cost of possibly losing this transaction on restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fltContainer, foodFragment, FOOD_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        setActionBarTitle(getIntent().getStringExtra("questionnaire_name"));
        // The custom view comes from the layout returned by getActionBarLayout; the add icon is
        // only wired when that layout contains it.
        View imgAdd = actionBar.getCustomView().findViewById(R.id.imgAdd);
        if (imgAdd != null) {
            imgAdd.setOnClickListener(this);
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_medication_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAdd: {
                if (foodFragment != null) {
                    foodFragment.openFoodQuestionnaireScreen();
                }
            }
            break;
        }
    }
}
