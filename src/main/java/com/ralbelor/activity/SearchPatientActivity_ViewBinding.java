package com.ralbelor.activity;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

/**
 * Assigns SearchPatientActivity's view fields from the source when constructed and sets each one
 * back to null when unbound.
 */
public class SearchPatientActivity_ViewBinding<T extends SearchPatientActivity> implements Unbinder {
  protected T target;

  /**
   * All four views are required lookups. pgbLoading takes its id from
   * com.ralbelor.clickdermplus.R, not com.ralbelor.R.
   */
  public SearchPatientActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.searchView = finder.findRequiredViewAsType(source, R.id.searchView, "field 'searchView'", SearchView.class);
    target.lvPatients = finder.findRequiredViewAsType(source, R.id.lvPatients, "field 'lvPatients'", ListView.class);
    target.pgbLoading = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    target.tvNoResult = finder.findRequiredViewAsType(source, R.id.tvNoResult, "field 'tvNoResult'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind works only once: the first call sets target to null at its end, so any later call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.searchView = null;
    target.lvPatients = null;
    target.pgbLoading = null;
    target.tvNoResult = null;

    this.target = null;
  }
}
