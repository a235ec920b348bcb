/*
 * Web fragment for chat that takes its full address from ClickApplication.getChatUrl and uses no
 * relative path. It needs no login, does not load by itself, and clearSession can blank the page
 * that is showing.
 */
package com.ralbelor.fragment;

import android.os.Build;
import android.util.Log;

import com.ralbelor.ClickApplication;
import com.ralbelor.helper.TrackingHelper;

public class ChatFragment extends BaseWebFragment {

	@Override
	protected String getRelativeUrl() {
		return null;
	}

	@Override
	protected String getUrl() {
		return ClickApplication.getChatUrl();
	}

	@Override
	protected boolean isLoginRequired() {
		return false;
	}

	@Override
	protected boolean autoLoad() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		TrackingHelper.trackScreen("Chat", ChatFragment.class);
	}

	public void clearSession() {
		Log.i("ChatFragment", "clearSession");
		try {
			if (mWebView == null) {
				return;
			}

			// evaluateJavascript exists only from KitKat on, so older versions run the same script
			// through a javascript: URL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mWebView.evaluateJavascript("document.documentElement.remove();"
						, null);
			} else {
				mWebView.loadUrl("javascript:document.documentElement.remove();");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
