/*
 * Web page fragment for one case: newInstance stores the URL in the arguments, and getRelativeUrl
 * reads it back for BaseWebFragment without its leading slash.
 */
package com.ralbelor.fragment;

import android.os.Bundle;

public class ViewCaseFragment extends BaseWebFragment {
    private static final String BUNDLE_KEY_URL = "url";

    /**
     * Create the fragment through this method, since getRelativeUrl reads the URL from the
     * arguments.
     */
    public static ViewCaseFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_URL, url);

        ViewCaseFragment fragment = new ViewCaseFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected String getRelativeUrl() {
        String url = getArguments().getString(BUNDLE_KEY_URL);

        // Strip the leading slash
        if (url.startsWith("/")) {
            // Only one slash is removed, so "/a/b" becomes "a/b" and "//a" becomes "/a".
            url = url.substring(1);
        }

        return url;
    }
}
