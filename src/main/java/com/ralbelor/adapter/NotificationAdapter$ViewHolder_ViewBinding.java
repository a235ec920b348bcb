/*
 * Fills a notification row holder's icon, time, content and button container fields from the row
 * view. Unbind clears those fields again, so the holder no longer refers to the views.
 */
package com.ralbelor.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class NotificationAdapter$ViewHolder_ViewBinding<T extends NotificationAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public NotificationAdapter$ViewHolder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup fails when the view is missing or of another type, so the row layout must define
    // all four ids.
    target.imgIcon = finder.findRequiredViewAsType(source, R.id.imgIcon, "field 'imgIcon'", ImageView.class);
    target.tvTime = finder.findRequiredViewAsType(source, com.ralbelor.clickdermplus.R.id.tvTime, "field 'tvTime'", TextView.class);
    target.tvContent = finder.findRequiredViewAsType(source, R.id.tvContent, "field 'tvContent'", TextView.class);
    target.buttonContainer = finder.findRequiredViewAsType(source, R.id.buttonContainer, "field 'buttonContainer'", LinearLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // Unbinding twice throws, because target is set to null at the end of the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgIcon = null;
    target.tvTime = null;
    target.tvContent = null;
    target.buttonContainer = null;

    this.target = null;
  }
}
