/*
 * Shows one title view per adapter page in a horizontally scrolling strip and keeps the selection
 * in step with a ViewPager. setViewPager rebuilds the tabs and registers the inner page-change
 * listener. Each later page selection runs setSelected, which marks the matching child selected,
 * tells the strip which child to underline, and posts a scroll that centers it. The selected flag
 * drives each title's text color through its ColorStateList. Tab clicks pass through the optional
 * OnTabClickListener before the pager moves. selectedColor is read both when the tabs' color lists
 * are built and by the strip on every draw.
 */
package com.ralbelor.view.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralbelor.util.ResourceUtil;

/**
 * Scrolling strip of page titles over a ViewPager, with a line under the selected title. A click
 * on a title asks the OnTabClickListener first; the page changes only when it returns true (or
 * when there is no listener). Tabs can be hidden one by one; a hidden tab takes no space.
 */
public class SmartTabLayout extends HorizontalScrollView {

    public interface OnTabClickListener {
        /**
         * Returns whether the pager may move to the clicked tab.
         */
        boolean onTabClicked(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * One instance for the layout's whole life, so setViewPager can remove exactly this object
     * from the previous pager.
     */
    private final InternalViewPagerListener pageChangeListener = new InternalViewPagerListener();
    private OnTabClickListener onTabClickListener;
    private int selectedColor;
    private int defaultColor = Color.GRAY;
    private final int tabPadding;

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets the strip stretch to the scroll view's width when the tabs are narrower, so the
        // weights given in populateTabStrip spread them across it.
        setFillViewport(true);
        float density = getResources().getDisplayMetrics().density;
        // 16 dp on each side of every title; at density 2.0 that is 32 px.
        tabPadding = (int) (16 * density);
        // If reading the primary color throws, dark gray is used instead, so construction still
        // succeeds.
        try {
            selectedColor = ResourceUtil.getPrimaryColor();
        } catch (Exception e) {
            selectedColor = Color.DKGRAY;
        }
        // The indicator line is 2 dp thick, which is 4 px at density 2.0.
        tabStrip = new TabStrip(context, (int) (2 * density));
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter, titled with its page title, and follows the
     * pager's page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are cleared first, so a null pager or a pager without an adapter leaves an
        // empty strip.
        tabStrip.removeAllViews();
        if (this.viewPager != null) {
            // Detaching from the previous pager stops its page selections from moving this
            // layout's selection.
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null && viewPager.getAdapter() != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = viewPager.getAdapter();
        // Tabs follow the adapter's count at this moment; nothing here observes the adapter, so
        // later changes show only after setViewPager runs again.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tabView = new TextView(getContext());
            tabView.setGravity(Gravity.CENTER);
            tabView.setSingleLine(true);
            tabView.setAllCaps(true);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tabView.setPadding(tabPadding, 0, tabPadding, 0);
            tabView.setText(adapter.getPageTitle(i));
            // The first matching state set wins: a selected tab uses selectedColor, and any other
            // tab falls through to the empty set and uses defaultColor.
            tabView.setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                    new int[]{selectedColor, defaultColor}));
            // A copy of the loop index for the click handler, because the anonymous class can
            // capture only an effectively final value.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener every click moves the pager; with a listener, returning
                    // false keeps the current page.
                    if (onTabClickListener == null || onTabClickListener.onTabClicked(position)) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // WRAP_CONTENT with weight 1 gives each tab its text width plus an equal share of
            // leftover space; a GONE tab takes no width and no share.
            tabStrip.addView(tabView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the page already showing, since onPageSelected reports only later changes.
        setSelected(viewPager.getCurrentItem());
    }

    private void setSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Only the child at position ends up selected; a position outside the range leaves
            // every tab unselected.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.setSelectedPosition(position);
        scrollToTab(position);
    }

    private void scrollToTab(final int position) {
        final View selectedTab = tabStrip.getChildAt(position);
        // An empty strip or an out-of-range position has no tab to scroll to.
        if (selectedTab == null) {
            return;
        }
        // Posted so the geometry is read after the pending layout pass, once a newly added tab has
        // its real left edge and width.
        post(new Runnable() {
            @Override
            public void run() {
                // Keeps the selected tab in the middle of the strip where possible.
                int target = selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2;
                // Math.max stops at 0 for tabs near the left edge. For example, left 500, tab
                // width 100 and view width 400 give 500 - (400 - 100) / 2 = 350.
                smoothScrollTo(Math.max(0, target), 0);
            }
        });
    }

    public int getTabCount() {
        return tabStrip.getChildCount();
    }

    public View getTabAt(int position) {
        return tabStrip.getChildAt(position);
    }

    /**
     * Visibility of the tab at position; View.GONE for a position with no tab.
     */
    public int getTabVisibility(int position) {
        View tab = tabStrip.getChildAt(position);
        return tab != null ? tab.getVisibility() : View.GONE;
    }

    public void setTabVisibility(int position, int visibility) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            tab.setVisibility(visibility);
            // Redraws the strip so the indicator disappears or returns along with the selected
            // tab.
            tabStrip.invalidate();
        }
    }

    /**
     * Only page selection acts; scroll progress is ignored, so the indicator jumps to the new tab
     * instead of sliding.
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            setSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Row of tab views that draws the indicator line under the selected one.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorThickness;
        /**
         * Index of the underlined child. It starts at 0 and draws nothing until that child exists.
         */
        private int selectedPosition;

        TabStrip(Context context, int indicatorThickness) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the indicator would never be
            // drawn.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            this.indicatorThickness = indicatorThickness;
        }

        void setSelectedPosition(int position) {
            selectedPosition = position;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(selectedPosition);
            // A selected tab that is invisible or gone gets no line.
            if (selected != null && selected.getVisibility() == View.VISIBLE) {
                indicatorPaint.setColor(selectedColor);
                // The rectangle runs from the child's left edge to its right edge and fills the
                // bottom indicatorThickness pixels of the strip.
                canvas.drawRect(selected.getLeft(), getHeight() - indicatorThickness, selected.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
