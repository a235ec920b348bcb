/*
 * Callback contract for refreshing a view from a given ProcedurePage.
 */
package com.dalverex;

import com.ralbelor.procedure.ProcedurePage;

public interface OnUpdateBranchingView {
    public void updateBranchingView(ProcedurePage page);
}
