/*
 * Web fragment for a URL passed in its arguments. An http or https URL, with newtab: removed, is
 * loaded as given; any other value goes to the parent's URL handling.
 */
package com.ralbelor.fragment;

import android.os.Bundle;

public class ExternalQuestionnaireFragment extends BaseWebFragment {

	@Override
	protected String getUrl() {
		String url = getArguments().getString("URL");
		if (url != null) {
			if (url.startsWith("newtab:")) {
				// replaceAll removes every newtab: in the string, not only the one at the start.
				url = url.replaceAll("newtab:", "");
			}
			if (url.startsWith("http")) {
				return url;
			}
		}

		return super.getUrl();
	}

	@Override
	protected String getRelativeUrl() {
		// Returns the raw argument unchanged, including any newtab: prefix.
		return getArguments().getString("URL");
	}

	public static ExternalQuestionnaireFragment newInstance(String url) {
		// Both shorter overloads set the flags they omit to false.
		return newInstance(url, false, false);
	}

	public static ExternalQuestionnaireFragment newInstance(String url,
			boolean keepUserAgent) {
		return newInstance(url, keepUserAgent, false);
	}

	public static ExternalQuestionnaireFragment newInstance(String url,
			boolean keepUserAgent, boolean cacheWebView) {
		Bundle args = new Bundle();
		args.putString("URL", url);
		args.putBoolean("KEEP_USER_AGENT", keepUserAgent);
		args.putBoolean("ENABLE_CACHE", cacheWebView);
		ExternalQuestionnaireFragment fragment = new ExternalQuestionnaireFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected long refreshTime() {
		return Long.MAX_VALUE;
	}
}
