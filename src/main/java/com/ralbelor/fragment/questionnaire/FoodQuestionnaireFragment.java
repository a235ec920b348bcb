/*
 * Extends the creating questionnaire to add a food search panel, and opens on a tab and date taken
 * from the arguments. When a food is picked, its fields are copied into fixed question ids and the
 * panel is hidden.
 */
package com.ralbelor.fragment.questionnaire;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.ralbelor.R;
import com.ralbelor.model.Food;

public class FoodQuestionnaireFragment extends CreatingQuestionnaireFragment {

    public static final String DATE = "date";
    public static final String TAB_INDEX = "tabIndex";
    public static final String IS_UPDATE = "isUpdate";
    private int tabIndex;
    private String date;

    private FrameLayout fltSearchFood;

    public static FoodQuestionnaireFragment newInstance(Bundle args) {
        FoodQuestionnaireFragment fragment = new FoodQuestionnaireFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.fltSearchFood = view.findViewById(R.id.fltSearchFoodContainer);

        tabIndex = getArguments().getInt(TAB_INDEX, 0);
        date = getArguments().getString(DATE);
        // The search panel opens only on the first tab and only when the arguments do not mark an
        // update.
        if (tabIndex == 0 && !getArguments().getBoolean(IS_UPDATE, false)) {
            showSearchFoodFragment();
        }
    }

    @Override
    public boolean onTabClicked(int position) {
        // Any tab click hides the search panel and allows the switch, so this override skips the
        // parent's check on forward moves.
        this.fltSearchFood.setVisibility(View.GONE);
        return true;
    }

    @Override
    protected void initView() {
        super.initView();
        // This runs after the parent has built the pager, so the tab index from the arguments can
        // be selected here.
        mViewPager.setCurrentItem(tabIndex);
        if (!TextUtils.isEmpty(date)) {
            populateAnswer(116, date);
        }
    }

    private void showSearchFoodFragment() {
        // Committing while allowing state loss avoids an exception if the view is created after
        // state was saved, but the panel may then be lost on restore.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fltSearchFoodContainer, new SearchFoodFragment()).commitAllowingStateLoss();
    }

    public void setFood(Food food) {
        // Copies the picked food's name, size and nutrient values into the questions with these
        // fixed ids.
        populateAnswer(57, food.name);
        populateAnswer(121, food.size);
        populateAnswer(60, food.carb);
        populateAnswer(61, food.prot);
        populateAnswer(62, food.fat);
        populateAnswer(59, food.cal);
        this.fltSearchFood.setVisibility(View.GONE);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_questionnaire_food;
    }
}
