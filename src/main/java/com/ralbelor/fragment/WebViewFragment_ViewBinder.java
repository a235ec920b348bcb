/*
 * Gives ButterKnife a binding object for WebViewFragment, which fills the fragment's view fields
 * from the given source and can later clear them.
 */
package com.ralbelor.fragment;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class WebViewFragment_ViewBinder implements ViewBinder<WebViewFragment> {
  @Override public Unbinder bind(Finder finder, WebViewFragment target, Object source) {
    return new WebViewFragment_ViewBinding<>(target, finder, source);
  }
}
