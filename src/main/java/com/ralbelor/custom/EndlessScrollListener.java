package com.ralbelor.custom;

import android.widget.AbsListView;

/**
 * Scroll listener that asks for the next page when the list comes near its end. onLoadMore
 * returns whether a load was started; while one is running no further page is asked for, and the
 * page count moves on once the list has grown.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // How many rows before the end the next page is asked for.
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    public EndlessScrollListener() {
    }

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shorter list than before means it was cleared or replaced: start again from page 0.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // The list grew, so the load that was running has finished.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    /**
     * Loads the given page. Returns true when more data is being loaded, false when there is
     * nothing more (or a load could not start).
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
