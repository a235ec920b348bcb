/*
 * Shows one URL, passed in through the fragment arguments, in an embedded WebView with a loading
 * spinner and an error view with a retry button. newInstance stores the URL. onViewCreated binds
 * the views with ButterKnife, enables JavaScript and starts the load. The inner client then
 * switches the four views as the page starts, finishes or fails. The hasError flag, shared between
 * the fragment and the client, stops a finished load from hiding the error view once a failure was
 * seen, and loadUrl clears it before each attempt.
 */
package com.ralbelor.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ralbelor.R;

public class WebViewFragment extends BaseFragment {

    /**
     * Build the fragment through this method, because loadUrl reads the "url" argument and a
     * fragment made without arguments has none to read.
     */
    public static WebViewFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Filled in by WebViewFragment_ViewBinding when ButterKnife.bind runs, and null before that.
     */
    WebView webView;
    ProgressBar pgbLoading;
    TextView tvError;
    Button btnRetry;

    /**
     * Set by the client's onError, cleared by loadUrl, and read in onPageFinished.
     */
    private boolean hasError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding has to come before the setup below, because the view fields are null until then.
        ButterKnife.bind(this, view);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoadingWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        loadUrl();
        // Retry repeats the same load, and loadUrl resets the error state first.
        btnRetry.setOnClickListener(v -> {
            loadUrl();
        });
    }

    private void loadUrl() {
        hasError = false;
        pgbLoading.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        webView.loadUrl(getArguments().getString("url"));
    }

    class LoadingWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pgbLoading.setVisibility(View.VISIBLE);
            tvError.setVisibility(View.GONE);
            btnRetry.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished can also fire after a failed load, so the page is shown only when no
            // error was recorded for this attempt.
            if (!hasError) {
                webView.setVisibility(View.VISIBLE);
                pgbLoading.setVisibility(View.GONE);
                tvError.setVisibility(View.GONE);
                btnRetry.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onError();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Only main-frame HTTP errors count, so a failing subresource such as an image leaves
            // the page shown.
            if (request.isForMainFrame()) {
                onError();
            }
        }

        private void onError() {
            hasError = true;
            webView.setVisibility(View.GONE);
            pgbLoading.setVisibility(View.GONE);
            tvError.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
        }
    }

}
