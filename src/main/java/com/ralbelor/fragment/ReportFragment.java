/*
 * Web screen showing the page at relative path export/index through the base web screen.
 */
package com.ralbelor.fragment;

public class ReportFragment extends BaseWebFragment {

    @Override
    protected String getRelativeUrl() {
        return "export/index";
    }
}
