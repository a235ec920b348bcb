/*
 * Gives ButterKnife a ListFragment_ViewBinding that fills ListFragment's four view fields from the
 * source.
 */
package com.ralbelor.fragment.base;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ListFragment_ViewBinder implements ViewBinder<ListFragment> {
  @Override public Unbinder bind(Finder finder, ListFragment target, Object source) {
    return new ListFragment_ViewBinding<>(target, finder, source);
  }
}
