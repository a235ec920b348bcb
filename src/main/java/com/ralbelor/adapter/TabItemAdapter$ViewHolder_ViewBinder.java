/*
 * Butter Knife binder entry point that builds a new view binding for each bind request, which
 * fills the view holder's fields from the given source.
 */
package com.ralbelor.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TabItemAdapter$ViewHolder_ViewBinder implements ViewBinder<TabItemAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, TabItemAdapter.ViewHolder target, Object source) {
    return new TabItemAdapter$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
