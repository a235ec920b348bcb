/*
 * Web screen for relative path home/patient that logs a Schools screen view to tracking each time
 * it resumes.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class SchoolsFragment extends BaseWebFragment {

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Schools", SchoolsFragment.class);
    }

    @Override
    protected String getRelativeUrl() {
        return "home/patient";
    }
}
