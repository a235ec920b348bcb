package com.ralbelor.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Creates the view binding for SearchAddressActivity, passing the target, finder and source
 * straight to SearchAddressActivity_ViewBinding.
 */
public final class SearchAddressActivity_ViewBinder implements ViewBinder<SearchAddressActivity> {
  @Override
  public Unbinder bind(Finder finder, SearchAddressActivity target, Object source) {
    return new SearchAddressActivity_ViewBinding<>(target, finder, source);
  }
}
