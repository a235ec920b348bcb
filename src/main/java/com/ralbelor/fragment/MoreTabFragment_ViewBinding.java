/*
 * Assigns lvItems and fltContainer from the source view by id when created, and unbind sets both
 * back to null.
 */
package com.ralbelor.fragment;

import android.widget.FrameLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class MoreTabFragment_ViewBinding<T extends MoreTabFragment> implements Unbinder {
  protected T target;

  public MoreTabFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of the wrong type makes the lookup fail,
    // with the field name in its message.
    target.lvItems = finder.findRequiredViewAsType(source, R.id.lvItems, "field 'lvItems'", ListView.class);
    target.fltContainer = finder.findRequiredViewAsType(source, R.id.fltContainer, "field 'fltContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared after the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.lvItems = null;
    target.fltContainer = null;

    this.target = null;
  }
}
