/*
 * Tells ButterKnife how to bind a TableQuestionnaireActivity by creating its view binding for the
 * given finder and source.
 */
package com.ralbelor.activity.base;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TableQuestionnaireActivity_ViewBinder implements ViewBinder<TableQuestionnaireActivity> {
  @Override
  public Unbinder bind(Finder finder, TableQuestionnaireActivity target, Object source) {
    return new TableQuestionnaireActivity_ViewBinding<>(target, finder, source);
  }
}
