/*
 * Web-backed visits screen that always opens the fixed page home/index and reports a screen view
 * on each resume.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class VisitsFragment extends BaseWebFragment {
    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Visits", VisitsFragment.class);
    }

    @Override
    protected String getRelativeUrl() {
        return "home/index";
    }
}
