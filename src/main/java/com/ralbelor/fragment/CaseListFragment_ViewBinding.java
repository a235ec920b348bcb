/*
 * Assigns the fragment's list view and progress bar from the source when constructed, and sets
 * both back to null on unbind.
 */
package com.ralbelor.fragment;

import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class CaseListFragment_ViewBinding<T extends CaseListFragment> implements Unbinder {
  protected T target;

  public CaseListFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Both lookups are made through findRequiredViewAsType, which requires the view to be present
    // and of the given type.
    target.lvCases = finder.findRequiredViewAsType(source, R.id.lvCases, "field 'lvCases'", ListView.class);
    // This id is taken from com.ralbelor.clickdermplus.R, not com.ralbelor.R.
    target.pgbLoading = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.pgbLoading, "field 'pgbLoading'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is cleared at the end of unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.lvCases = null;
    target.pgbLoading = null;

    this.target = null;
  }
}
