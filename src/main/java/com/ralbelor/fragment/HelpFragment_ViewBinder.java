/*
 * Hands ButterKnife a new HelpFragment_ViewBinding for the target; the Unbinder it returns clears
 * the fields again.
 */
package com.ralbelor.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HelpFragment_ViewBinder implements ViewBinder<HelpFragment> {
  @Override
  public Unbinder bind(Finder finder, HelpFragment target, Object source) {
    return new HelpFragment_ViewBinding<>(target, finder, source);
  }
}
