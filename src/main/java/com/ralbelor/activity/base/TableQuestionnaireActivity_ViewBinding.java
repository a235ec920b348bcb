/*
 * Connects the activity's Done button to onDoneClicked through a debouncing click listener. It
 * keeps the button so that unbind can detach the listener and drop the reference.
 */
package com.ralbelor.activity.base;

import android.view.View;

import androidx.annotation.CallSuper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.ralbelor.R;

public class TableQuestionnaireActivity_ViewBinding<T extends TableQuestionnaireActivity> implements Unbinder {
  protected T target;

  private View btnDone;

  public TableQuestionnaireActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView fails when btnDone is absent from the source, so the layout must contain
    // that id.
    view = finder.findRequiredView(source, R.id.btnDone, "method 'onDoneClicked'");
    btnDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClicked();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    btnDone.setOnClickListener(null);
    btnDone = null;

    this.target = null;
  }
}
