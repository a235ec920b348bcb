// Stand-in for Android-PullToRefresh (com.github.chrisbanes.pulltorefresh), served here only as an
// apklib of sources and resources. Written from the app's calls only (arogya/FoodFragment).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** Pull-to-refresh around a ScrollView; the child given in the layout XML goes into it. */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        return getRefreshableView().getScrollY() == 0;
    }
}
