package com.ralbelor.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Creates the view binding for SearchPatientActivity, passing the target, finder and source
 * straight to SearchPatientActivity_ViewBinding.
 */
public final class SearchPatientActivity_ViewBinder implements ViewBinder<SearchPatientActivity> {
  @Override
  public Unbinder bind(Finder finder, SearchPatientActivity target, Object source) {
    return new SearchPatientActivity_ViewBinding<>(target, finder, source);
  }
}
