/*
 * Looks up the four views of WebViewFragment in the source by id and assigns them to the
 * fragment's fields. unbind nulls those fields and drops the target, so a second unbind throws
 * IllegalStateException.
 */
package com.ralbelor.fragment;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class WebViewFragment_ViewBinding<T extends WebViewFragment> implements Unbinder {
  protected T target;

  public WebViewFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequiredViewAsType fails when a view with that id is missing or has another type, and
    // the description string names the field in that error. The last three ids come from a
    // different R class than the first.
    target.webView = finder.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
    target.pgbLoading = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.pgbLoading, "field 'pgbLoading'", ProgressBar.class);
    target.tvError = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.tvError, "field 'tvError'", TextView.class);
    target.btnRetry = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.btnRetry, "field 'btnRetry'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.webView = null;
    target.pgbLoading = null;
    target.tvError = null;
    target.btnRetry = null;

    this.target = null;
  }
}
