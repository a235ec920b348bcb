/*
 * Tells ButterKnife how to bind a NotificationAdapter.ViewHolder, returning a binding built from
 * the finder and the source view.
 */
package com.ralbelor.adapter;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class NotificationAdapter$ViewHolder_ViewBinder implements ViewBinder<NotificationAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, NotificationAdapter.ViewHolder target, Object source) {
    return new NotificationAdapter$ViewHolder_ViewBinding<>(target, finder, source);
  }
}
