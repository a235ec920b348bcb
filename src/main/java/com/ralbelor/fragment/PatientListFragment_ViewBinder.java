/*
 * Connects PatientListFragment to Butter Knife by creating a PatientListFragment_ViewBinding for
 * each bind call's finder and source.
 */
package com.ralbelor.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class PatientListFragment_ViewBinder implements ViewBinder<PatientListFragment> {
  @Override
  public Unbinder bind(Finder finder, PatientListFragment target, Object source) {
    return new PatientListFragment_ViewBinding<>(target, finder, source);
  }
}
