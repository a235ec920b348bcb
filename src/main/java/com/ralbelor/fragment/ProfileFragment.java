/*
 * Web-page fragment that loads the relative URL "users/profile" and reports a "Profile" screen
 * view on each resume.
 */
package com.ralbelor.fragment;

import com.ralbelor.helper.TrackingHelper;

public class ProfileFragment extends BaseWebFragment{
	
	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.trackScreen("Profile", ProfileFragment.class);
	}

	@Override
	protected String getRelativeUrl() {
		return "users/profile";
	}

}
