/*
 * Looks up the icon and title views in the source through the finder and assigns them to the
 * holder's fields at construction. Unbind nulls those fields and drops the target, so a binding
 * can be cleared only once.
 */
package com.ralbelor.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class TabItemAdapter$ViewHolder_ViewBinding<T extends TabItemAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public TabItemAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.imgIcon = finder.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
    target.tvTitle = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.tvTitle, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call finds the target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgIcon = null;
    target.tvTitle = null;

    this.target = null;
  }
}
