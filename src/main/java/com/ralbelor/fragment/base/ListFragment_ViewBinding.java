/*
 * Assigns ListFragment's swipe layout, list, spinner and no-data text from the source by id. On
 * unbind it nulls those fields and drops the target, so a second unbind throws
 * IllegalStateException.
 */
package com.ralbelor.fragment.base;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class ListFragment_ViewBinding<T extends ListFragment> implements Unbinder {
  protected T target;

  public ListFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the view is missing or has another
    // type, so the inflated layout must contain all four ids.
    target.swipeRefreshLayout = finder.findRequiredViewAsType(source, R.id.listFragment_swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.listView = finder.findRequiredViewAsType(source, R.id.listFragment_listView, "field 'listView'", ListView.class);
    target.pgbLoading = finder.findRequiredViewAsType(source, R.id.listFragment_pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    target.tvNoData = finder.findRequiredViewAsType(source, R.id.listFragment_tvNoData, "field 'tvNoData'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Stops a second unbind, since the code below clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.swipeRefreshLayout = null;
    target.listView = null;
    target.pgbLoading = null;
    target.tvNoData = null;

    this.target = null;
  }
}
