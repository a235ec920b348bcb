/*
 * Web fragment that records a Dashboard screen view on resume and takes its path from the
 * logged-in user's dashboard_url setting.
 */
package com.ralbelor.fragment;

import android.net.Uri;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.helper.TrackingHelper;

public class DashboardFragment extends BaseWebFragment {

	@Override
	protected String getRelativeUrl() {
		// Only the path of dashboard_url is used, with one leading slash removed: a path of
		// /reports/main gives reports/main. When there is no user, no URL or an empty path, the
		// result is dashboard/index.
		if (UserInfo.getUserLoggedIn() != null) {
			String url = UserInfo.getUserLoggedIn().getOrgConfigField("dashboard_url");
			if (!TextUtils.isEmpty(url)) {
				String path = Uri.parse(url).getPath();
				if (!TextUtils.isEmpty(path)) {
					if (path.startsWith("/")) {
						return path.substring(1);
					}
					return path;
				}
			}
		}

		return "dashboard/index";
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.trackScreen("Dashboard", DashboardFragment.class);
	}
}
