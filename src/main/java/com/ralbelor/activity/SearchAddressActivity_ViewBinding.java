/*
 * Fills SearchAddressActivity's edtSearch field and wires the reset image so that a click clears
 * the search text through resetSearch. unbind undoes both steps.
 */
package com.ralbelor.activity;

import android.view.View;
import android.widget.AutoCompleteTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class SearchAddressActivity_ViewBinding<T extends SearchAddressActivity> implements Unbinder {
  protected T target;

  private View imgResetView;

  public SearchAddressActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    target.edtSearch = finder.findRequiredViewAsType(source, R.id.edtSearch, "field 'edtSearch'", AutoCompleteTextView.class);
    imgResetView = finder.findRequiredView(source, R.id.imgReset, "method 'resetSearch'");
    // ButterKnife's debouncing listener drops a click that follows another in quick succession.
    imgResetView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetSearch();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one set target to null below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.edtSearch = null;

    imgResetView.setOnClickListener(null);
    imgResetView = null;

    this.target = null;
  }
}
