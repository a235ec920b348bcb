/*
 * Web-backed screen whose start page can open on a tab named in the logged-in user's organisation
 * config. It receives barcode scan results and pushes the scanned text into the page's search box
 * through a JavaScript call. It also reports a screen view on each resume and gives the base class
 * its refresh interval.
 */
package com.ralbelor.fragment;

import android.content.Intent;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.User;
import com.ralbelor.helper.TrackingHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class ViewCasesFragment extends BaseWebFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner's request code is handled here; every other result goes to the base
        // class.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String contents = result.getContents();
                if (contents != null) {
                    // Quote the scanned text so it stays a single JavaScript string literal
                    mWebView.loadUrl("javascript:mobileInterface.updateSearchBox(" + JSONObject.quote(contents) + ")");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected String getRelativeUrl() {
        String firstTab = getFirstTab();
        if (!TextUtils.isEmpty(firstTab)) {
            // Example: a first_tab of "cases" gives "home/index?tab=cases".
            return String.format("home/index?tab=%s", firstTab);
        }
        return "home/index";
    }

    private String getFirstTab() {
        User user = UserInfo.getUserLoggedIn();
        if (!TextUtils.isEmpty(user.orgConfig)) {
            try {
                JSONObject object = new JSONObject(user.orgConfig);
                // When the key is absent, optString gives an empty value, which getRelativeUrl
                // treats like null and so falls back to the plain path.
                return object.optString("first_tab");
            } catch (Exception e) {
                // Malformed config is reported to Crashlytics and the method falls through to
                // null, so the default page loads.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        TrackingHelper.trackScreen("View Case", ViewCasesFragment.class);
    }

    @Override
    protected long refreshTime() {
        // Gives the base class 10 * 1000 = 10000 as its refresh interval.
        return 10 * 1000;
    }
}
