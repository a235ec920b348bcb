/*
 * Shows a web page in a WebView, loaded from the intent's data URI or from the EXTERNAL_LINK
 * extra. When no data URI is given and IS_AUTHORIZATION is set, the page is requested with a POST
 * carrying the stored username and password instead of a GET. LoadingWebViewClient shows the
 * progress bar while a page loads and intercepts some links. An autologin link returns credentials
 * to the caller, several login, logout and app-scheme links open LoginActivity, and video chat
 * links go to Util.openVideoChat.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralbelor.R;
import com.ralbelor.helper.TrackingHelper;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.Util;

import java.util.List;

public class ExternalLinkActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTERNAL_LINK = "external_link";
	public static final String IS_AUTHORIZATION = "is_authorization";
	public static final String TITLE = "external_link_title";

	private WebView mWebView;
    private ProgressBar mProgressBar;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_link);

        mProgressBar = findViewById(R.id.external_link_progress);
        mWebView = findViewById(R.id.external_link_webview);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new LoadingWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());

		boolean newUI = false;
		String url = null;
		// A data URI takes precedence, and in that case the authorization flag is ignored.
		if (getIntent().getData() != null) {
			url = getIntent().getData().toString();
		} else {
			newUI = getIntent().getBooleanExtra(ExternalLinkActivity.IS_AUTHORIZATION, false);
			url = getIntent().getStringExtra(EXTERNAL_LINK);
		}

		if (newUI) {
			StringBuilder postData = new StringBuilder();
			// Builds the form body "email=...&password=..." with both values percent-encoded by
			// Uri.encode; postUrl sends it as the request body.
			postData.append("email=")
					.append( Uri.encode(ContextUtil.getPrefsString(this, "ralbelor.Preferences.username", "prefs_username")))
					.append("&password=")
					.append( Uri.encode(ContextUtil.getPrefsString(this, "ralbelor.Preferences.password", "prefs_password")));
			mWebView.postUrl(url, postData.toString().getBytes());
		} else {
			mWebView.loadUrl(url);
		}

		// A missing or empty title falls back to the app name; the same title is the screen name
		// tracked in onResume.
		title = getIntent().getStringExtra(TITLE);
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.app_name);
		}

		setActionBarTitle(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TrackingHelper.trackScreen(title, ExternalLinkActivity.class);
	}

	@Override
	public void onClick(View v) {
		// Only the back area of the action bar layout is handled, and it closes the page.
		switch (v.getId()) {
			case R.id.action_bar_back_layout:
				finish();
			break;
		}
	}

	@Override
	protected int getActionBarLayout() {
		return R.layout.actionbar_questionnaire;
	}

	class LoadingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL; false lets it load normally.
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if (scheme.equalsIgnoreCase("ralbelor")) {
				List<String> segments = uri.getPathSegments();
				// Path segments of an autologin link are read as username then password. For
				// example, path "/autologin/u1/p1" returns "u1" and "p1" as extras with RESULT_OK
				// and closes the page.
				if (!segments.isEmpty() && segments.get(0).equals("autologin")) {
					String username = segments.get(1);
					String password = segments.get(2);
					Intent intent = new Intent();
					intent.putExtra("username", username);
					intent.putExtra("password", password);
					setResult(RESULT_OK, intent);
					finish();
					return true;
				} else if (uri.toString().contains("logout")) {
					Intent intent = new Intent(ExternalLinkActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			} else if(scheme.equalsIgnoreCase("intent") || scheme.equalsIgnoreCase(getString(R.string.app_scheme))){
				Intent intent = new Intent(ExternalLinkActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			} else if(url.contains("home/login")) {
				Intent intent = new Intent(ExternalLinkActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				return true;
			} else if (uri.getPath() != null && uri.getPath().contains("videochat")) {
				Util.openVideoChat(view.getContext(), url);
				return true;
			} else if (uri.getHost() != null && uri.getHost().contains("videochat")) {
				Util.openVideoChat(view.getContext(), url);
				return true;
			}
			return false;
		}
	}
}
