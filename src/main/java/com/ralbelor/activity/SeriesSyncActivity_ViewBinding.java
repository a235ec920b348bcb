/*
 * Binds the activity's container layout to its field when constructed and sets the field back to
 * null on unbind. The target is held only until then, so a second unbind finds it null and throws.
 */
package com.ralbelor.activity;

import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class SeriesSyncActivity_ViewBinding<T extends SeriesSyncActivity> implements Unbinder {
  protected T target;

  /**
   * container is a required lookup, so a layout without it fails here.
   */
  public SeriesSyncActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.container = finder.findRequiredViewAsType(source, R.id.container, "field 'container'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.container = null;

    // Clearing the target releases the activity and makes a repeated unbind fail above.
    this.target = null;
  }
}
