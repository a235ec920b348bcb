// Stand-in for Android-PullToRefresh (com.github.chrisbanes.pulltorefresh), served here only as an
// apklib of sources and resources. Written from the app's calls only (arogya/FoodFragment).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A layout with a hidden header above a scrolling view of type T. Child views given in the layout
 * XML go into that view. Dragging down while it is scrolled to the top pulls the header out;
 * letting go once it is pulled far enough keeps it showing "Loading…" and calls the
 * {@link OnRefreshListener}, until {@link #onRefreshComplete()} hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Told when the user has pulled to refresh. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2f;

    private final LinearLayout header;
    private final ProgressBar progress;
    private final TextView label;
    private final T refreshableView;
    private final int touchSlop;
    private final int threshold;
    private OnRefreshListener<T> listener;
    private boolean pulling;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = context.getResources().getDisplayMetrics().density;
        threshold = Math.round(64 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progress.setVisibility(GONE);
        label = new TextView(context);
        label.setPadding(Math.round(8 * density), 0, 0, 0);
        header.addView(progress);
        header.addView(label);
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        refreshableView = createRefreshableView(context, attrs);
        super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Makes the scrolling view; called once, from the constructor. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the scrolling view is at its top, so a drag down should pull the header. */
    protected abstract boolean isReadyForPull();

    protected final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    /** Ends the refresh: hides the header again. */
    public final void onRefreshComplete() {
        refreshing = false;
        progress.setVisibility(GONE);
        setHeaderHeight(0);
    }

    /** Children from the layout XML go into the scrolling view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startPullIfDraggedDown(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Nothing inside took the touch; follow it only if a pull could start.
                downY = ev.getY();
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                startPullIfDraggedDown(ev);
                if (pulling) {
                    int height = Math.max(0, Math.round((ev.getY() - downY) / FRICTION));
                    setHeaderHeight(height);
                    label.setText(height >= threshold ? "Release to refresh…" : "Pull to refresh…");
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP
                            && header.getLayoutParams().height >= threshold && listener != null) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                return true;
            default:
                return pulling;
        }
    }

    private void startPullIfDraggedDown(MotionEvent ev) {
        if (!pulling && ev.getY() - downY > touchSlop && isReadyForPull()) {
            pulling = true;
        }
    }

    private void startRefresh() {
        refreshing = true;
        setHeaderHeight(threshold);
        progress.setVisibility(VISIBLE);
        label.setText("Loading…");
        listener.onRefresh(this);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = header.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            header.setLayoutParams(params);
        }
    }
}
