package com.ralbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.activity.base.BaseHomeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom tab bar of the home screen: one icon and title per tab, side by side with equal width.
 * The selected tab's views are in the selected state, so the tab icons' selectors show it. Each
 * tab can show a badge with a count.
 */
public class TabLayout extends LinearLayout {

    public interface OnTabChangedListener {
        void onTabChanged(int index);
    }

    private List<View> tabViews = new ArrayList<>();
    private OnTabChangedListener onTabChangedListener;
    private int selectedTab = -1;

    public TabLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds one tab view per TabInfo, replacing any tabs shown before.
     */
    public void init(List<BaseHomeActivity.TabInfo> tabs) {
        removeAllViews();
        tabViews.clear();
        selectedTab = -1;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tabs.size(); i++) {
            BaseHomeActivity.TabInfo tab = tabs.get(i);
            View tabView = inflater.inflate(R.layout.item_bottom_tab, this, false);
            ImageView imgIcon = tabView.findViewById(R.id.imgTabIcon);
            TextView tvTitle = tabView.findViewById(R.id.tvTabTitle);
            imgIcon.setImageResource(tab.icon);
            tvTitle.setText(tab.title);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            final int index = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedTab(index);
                }
            });
            addView(tabView, params);
            tabViews.add(tabView);
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.onTabChangedListener = listener;
    }

    /**
     * Marks the tab as selected and tells the listener, also when it was selected already (a tap
     * on the current tab lets the listener refresh it).
     */
    public void setSelectedTab(int index) {
        if (index < 0 || index >= tabViews.size()) {
            return;
        }
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == index);
        }
        selectedTab = index;
        if (onTabChangedListener != null) {
            onTabChangedListener.onTabChanged(index);
        }
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Shows count on the tab's badge; a count of 0 or less hides the badge.
     */
    public void setBadgeCount(int index, int count) {
        if (index < 0 || index >= tabViews.size()) {
            return;
        }
        TextView tvBadge = tabViews.get(index).findViewById(R.id.tvTabBadge);
        if (count > 0) {
            tvBadge.setText(count > 99 ? "99+" : String.valueOf(count));
            tvBadge.setVisibility(View.VISIBLE);
        } else {
            tvBadge.setVisibility(View.GONE);
        }
    }

    public int getTabCount() {
        return tabViews.size();
    }
}
