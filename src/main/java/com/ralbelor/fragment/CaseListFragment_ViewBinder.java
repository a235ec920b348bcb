/*
 * Butter Knife binder that gives each CaseListFragment a new CaseListFragment_ViewBinding, which
 * assigns the fragment's views.
 */
package com.ralbelor.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CaseListFragment_ViewBinder
    implements ViewBinder<CaseListFragment> {
  @Override
  public Unbinder bind(Finder finder, CaseListFragment target, Object source) {
    return new CaseListFragment_ViewBinding<>(target, finder, source);
  }
}
