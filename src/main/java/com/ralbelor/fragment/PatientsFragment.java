/*
 * Web-page fragment that loads the relative URL "home/patient" and reports a "Members" screen view
 * on every resume.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class PatientsFragment extends BaseWebFragment {

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("Members", PatientsFragment.class);
    }

    @Override
    protected String getRelativeUrl() {
        return "home/patient";
    }
}
