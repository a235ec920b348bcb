/*
 * Shows a call page in a WebView, taking its address from the URL extra and its title from the
 * TITLE extra. Page permission requests are granted only when they come from the same scheme, host
 * and effective port as that call URL. Navigations are intercepted: a "ralbelor" scheme URL whose
 * first path segment is "logout" closes the screen, and a host containing "videochat" is handed to
 * Util.openVideoChat before closing. On stop, the page is asked to stop its local stream.
 */
package com.ralbelor.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralbelor.R;
import com.ralbelor.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CallingActivity extends BaseActivity {

    /**
     * This ProgressBar is separate from the ProgressDialog field of the same name in BaseActivity,
     * which it hides inside this class.
     */
    private ProgressBar pgbLoading;

    private WebView webView;

    public static final String URL = "url";
    public static final String TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);

        webView = findViewById(R.id.webView);
        pgbLoading = findViewById(com.ralbelor.clickdermplus.R.id.pgbLoading);

        // On API levels below 21 the defaults, including JavaScript, are not applied.
        if (Build.VERSION.SDK_INT >= 21) {
            setUpWebViewDefaults(webView);
        }

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onPermissionRequest(final PermissionRequest request) {

                // The grant-or-deny decision is made on the UI thread; a matching origin gets
                // every resource it requested, and any other origin is denied.
                CallingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCallOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });

            }
        });
        // This client is set after setUpWebViewDefaults, so it replaces the plain WebViewClient
        // installed there.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (pgbLoading != null)
                    pgbLoading.setVisibility(View.GONE);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("ralbelor")) {
                    if (!uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).equals("logout")) {
                        finish();
                        return true;
                    }
                } else if (uri.getHost() != null && uri.getHost().contains("videochat")) {
                    Util.openVideoChat(CallingActivity.this, url);
                    finish();
                    return true;
                }
                // Returning false lets the WebView load every other URL itself.
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(URL));
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        setActionBarTitle(getIntent().getStringExtra(TITLE));

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (Build.VERSION.SDK_INT >= 19) {
            // Stops the page's window.localStream, if the page defines one, whenever the screen
            // stops.
            webView.evaluateJavascript("if(window.localStream){window.localStream.stop();}", null);
        }
    }

    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Enable pinch to zoom without the zoom buttons
        settings.setBuiltInZoomControls(true);

        // Allow use of Local Storage
        settings.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT > 11) {
            // Hide the zoom controls for HONEYCOMB+
            settings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= 19) {
            // Remote debugging of web contents follows the app's debuggable flag.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        webView.setWebViewClient(new WebViewClient());

        // Third-party cookies are accepted for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    /**
     * @param origin origin of the page asking for a permission
     * @return true if the origin is the one of the call page this activity was opened for
     */
    private boolean isCallOrigin(Uri origin) {
        String url = getIntent().getStringExtra(URL);
        if (origin == null || url == null) {
            return false;
        }
        Uri callUri = Uri.parse(url);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(callUri.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(callUri.getHost())
                && effectivePort(origin) == effectivePort(callUri);
    }

    /**
     * Fills in 443 for https and 80 for http when no port is given; other schemes without a port
     * return -1.
     */
    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                return 443;
            } else if ("http".equalsIgnoreCase(uri.getScheme())) {
                return 80;
            }
        }
        return port;
    }

    /**
     * @param uri
     * @return false if can not open browser
     */
    private boolean openBrowser(Uri uri) {
        // Tries Chrome first; if that fails, any app that can view the URI is used, and a second
        // failure is recorded to Crashlytics and returns false.
        try {
            // First try with Chrome
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.setPackage("com.android.chrome");
            startActivity(intent);
            return true;
        } catch (Exception e1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                return true;
            } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
            }
        }
        return false;
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_questionnaire;
    }
}
