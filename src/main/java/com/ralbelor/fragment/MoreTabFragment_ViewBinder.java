/*
 * Creates a MoreTabFragment_ViewBinding, which finds and assigns the fragment's bound views when
 * ButterKnife binds it.
 */
package com.ralbelor.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MoreTabFragment_ViewBinder implements ViewBinder<MoreTabFragment> {
  @Override
  public Unbinder bind(Finder finder, MoreTabFragment target, Object source) {
    return new MoreTabFragment_ViewBinding<>(target, finder, source);
  }
}
