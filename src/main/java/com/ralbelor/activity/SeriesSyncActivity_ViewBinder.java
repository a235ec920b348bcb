package com.ralbelor.activity;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Creates the view binding for SeriesSyncActivity, passing the target, finder and source to
 * SeriesSyncActivity_ViewBinding.
 */
public final class SeriesSyncActivity_ViewBinder implements ViewBinder<SeriesSyncActivity> {
  @Override
  public Unbinder bind(Finder finder, SeriesSyncActivity target, Object source) {
    return new SeriesSyncActivity_ViewBinding<>(target, finder, source);
  }
}
