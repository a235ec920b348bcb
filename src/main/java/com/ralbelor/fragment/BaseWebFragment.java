/*
 * Hosts a WebView that loads a portal page built from the signed-in user's organisation, language
 * and credentials, wraps it in a loading and retry panel, and routes links inside the page to
 * native screens. onCreateView sets up the WebView and, when autoLoad allows, calls loadBaseUrl,
 * which loads the subclass's relative URL after getUrl expands it. RalbeLorUrlHandler then
 * switches the panels using the shared flags isStartLoad and mHasError. It also intercepts
 * app-scheme, phone, mail, login, video-chat and media links. Downloads go through
 * onDownloadStart, which either reuses a file already in the external cache folder or runs
 * DownloadOpenFileTask to fetch it; both paths open the file with an ACTION_VIEW intent. onPause
 * and onResume measure how long the fragment was away, so a stale page is reloaded after
 * refreshTime.
 */
package com.ralbelor.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.activity.BaseActivity;
import com.ralbelor.activity.ExternalQuestionnaireActivity;
import com.ralbelor.activity.ImageViewerActivity;
import com.ralbelor.activity.QuestionnairesActivity;
import com.ralbelor.activity.ResourceViewerActivity;
import com.ralbelor.activity.base.BaseHomeActivity;
import com.ralbelor.app.UserInfo;
import com.ralbelor.db.model.ProcedureModel;
import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.model.Download;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NetworkUtil;
import com.ralbelor.util.NumberUtil;
import com.ralbelor.util.Util;
import com.dalverex.AutoIntent;
import com.dalverex.DetachableProgressTask;
import com.dalverex.SimpleJsChrome;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public abstract class BaseWebFragment extends BaseFragment implements View.OnClickListener, DownloadListener {
  /**
   * Subfolder of the external cache dir that holds downloaded files; onDownloadStart looks here
   * for an existing copy, and onDestroy empties it, apart from .nomedia, once the activity is
   * finishing.
   */
  private static final String DIRNAME = "Download Cache";
  /**
   * Set in onAttach, and loadBaseUrl falls back to getActivity() if it is still null; onCreateView
   * uses it for the user agent and the JS bridge, so the fragment must be attached before its view
   * is built.
   */
  private Activity mActivity;
  private View mView;
  private LinearLayout mWebViewContainer;
  protected WebView mWebView;
  private LinearLayout mLoadingContainer;
  private TextView mLoadingLabel;
  private ProgressBar mProgress;
  private Button mRetryButton;
  /**
   * loadBaseUrl sets isStartLoad when it shows the loading panel, and the next onPageStarted
   * clears it; the other two flags come from the fragment arguments and are read once, in
   * onCreateView.
   */
  private boolean isStartLoad, isKeepUserAgent, isEnableCached;
  private SimpleJsChrome mChrome;
  /**
   * Set by onReceivedError and cleared at each new load or back step; while it is true,
   * onPageFinished leaves the error panel up instead of revealing the WebView.
   */
  private boolean mHasError;
  /**
   * Wall-clock time of the last onPause; zero means the fragment has not paused yet, so onResume
   * skips its stale-page check.
   */
  private long pausedTime = 0L;

  /**
   * Argument keys: ENABLE_CACHE selects cache-first loading, token-header login and the shorter
   * "m/" path, while KEEP_USER_AGENT keeps the WebView's default agent string.
   */
  public static final String ENABLE_CACHE = "ENABLE_CACHE";
  public static final String KEEP_USER_AGENT = "KEEP_USER_AGENT";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Read first because the cache mode, the user agent and later URL building all depend on these
    // two flags; with no arguments both stay false.
    if (getArguments() != null) {
      isKeepUserAgent = getArguments().getBoolean(KEEP_USER_AGENT, false);
      isEnableCached = getArguments().getBoolean(ENABLE_CACHE, false);
    }

    // Retaining the instance keeps the pause timestamp and flags across configuration changes.
    setRetainInstance(true);

    mView = inflater.inflate(R.layout.view_cases, container, false);
    mLoadingContainer = mView.findViewById(R.id.view_cases_loading_view);
    mLoadingLabel = mView.findViewById(R.id.view_cases_loading_label);
    mProgress = mView.findViewById(R.id.view_cases_loading_progress);

    mChrome = new SimpleJsChrome(this);
    mWebViewContainer = mView.findViewById(R.id.view_cases_web_view_container);
    mWebView = mWebViewContainer.findViewById(R.id.webView);
    // Forgets remembered certificate-error decisions; the next two lines stop the WebView from
    // storing passwords and form entries.
    mWebView.clearSslPreferences();
    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    mWebView.getSettings().setSavePassword(false);
    mWebView.getSettings().setSaveFormData(false);
    // With caching on, the WebView serves any cached copy, even a stale one, and goes to the
    // network only when none exists.
    mWebView.getSettings().setCacheMode(isEnableCached ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);

    if (!isKeepUserAgent) {
      // Replaces the default agent string with the app's identifier unless the caller asked to
      // keep it.
      mWebView.getSettings().setUserAgentString(ContextUtil.getFullIdentifier(mActivity));
    }

    mWebView.setWebViewClient(new RalbeLorUrlHandler());
    mWebView.setDownloadListener(this);
    mWebView.setWebChromeClient(mChrome);
    // Exposes sendSMS to page scripts as smsInterface.sendSMS, bound to the activity captured
    // here.
    JavaScriptInterface jsi = new JavaScriptInterface(mActivity);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.addJavascriptInterface(jsi, "smsInterface");
    mWebView.getSettings().setDomStorageEnabled(true);
    mRetryButton = mView.findViewById(R.id.view_cases_retry_button);
    mRetryButton.setOnClickListener(this);

    // Loads at once only when the subclass allows it; otherwise something else must call
    // loadBaseUrl or refresh.
    if (autoLoad())
      loadBaseUrl(false);

    // Routes the chrome client's activity launches through this fragment, so their results arrive
    // in onActivityResult below.
    mChrome.setOnListener(new SimpleJsChrome.OnListener() {
      @Override
      public void startActivityForResult(Intent intent, int requestCode) {
        BaseWebFragment.this.startActivityForResult(intent, requestCode);
      }
    });
    return mView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mActivity = activity;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof Activity)
      mActivity = (Activity) context;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Every result is passed to the chrome client, so requests it launched through the listener
    // above can complete.
    if (mChrome != null && mChrome.onActivityResult(requestCode, resultCode, data)) {

    }
  }

  @Override
  public void onClick(View v) {
    // Puts the panel back into its waiting state, then performs a full, non-refresh load.
    if (v.getId() == R.id.view_cases_retry_button) {
      mWebViewContainer.setVisibility(View.INVISIBLE);
      mLoadingContainer.setVisibility(View.VISIBLE);
      mProgress.setVisibility(View.VISIBLE);
      mRetryButton.setVisibility(View.GONE);
      mLoadingLabel.setText(R.string.view_cases_loading_wait);

      loadBaseUrl(false);
    }
  }

  /**
   * Subclass hook; when it returns false, portal URLs are loaded with a plain GET that carries no
   * credentials or token.
   */
  protected boolean isLoginRequired() {
    return true;
  }

  /**
   * Subclass hook read by onCreateView for the first load and by onResume for the stale-page
   * reload.
   */
  protected boolean autoLoad() {
    return true;
  }

  /**
   * Milliseconds a paused fragment must stay away before onResume reloads it; 300000 ms is five
   * minutes.
   */
  protected long refreshTime() {
    return 300000;
  }

  /**
   * Picks how to load getUrl: a plain loadUrl for non-portal hosts or when no login is needed; for
   * portal hosts, either a GET with the access-token header (cache mode) or a form POST of the
   * stored email and password.
   */
  public void loadBaseUrl(boolean isRefresh) {
    if (mActivity == null) {
      mActivity = getActivity();
    }

    // Does nothing before the view exists or while the fragment is detached.
    if (mActivity == null || mWebViewContainer == null)
      return;

    mHasError = false;

    // The host intent's extras act as a gate: with no extras, nothing is loaded and the retry
    // panel shows the no-connectivity text.
    Bundle extras = mActivity.getIntent().getExtras();
    if (extras != null) {
      // On a refresh while the page is visible, the old content stays on screen; otherwise the
      // loading panel appears and isStartLoad tells onPageStarted to keep it up.
      if (!isRefresh || mWebViewContainer.getVisibility() != View.VISIBLE) {

        mWebViewContainer.setVisibility(View.INVISIBLE);
        mLoadingContainer.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mLoadingLabel.setText(R.string.view_cases_loading_wait);
        isStartLoad = true;
      }

      String url = getUrl();
      Uri uri = Uri.parse(url);
      if (!isLoginRequired() || !isPortalHost(uri.getHost())) {
        mWebView.loadUrl(url);
      } else {
        if (isEnableCached) {
          Map<String, String> extraHeaders = new HashMap<>();
          extraHeaders.put("x-access-token", UserInfo.getAccessToken());
          mWebView.loadUrl(url, extraHeaders);
        } else {
          String postData = "email=" + Uri.encode(UserInfo.getUsername()) + "&password=" + Uri.encode(UserInfo.getPassword());
          mWebView.postUrl(getUrl(), postData.getBytes());
        }
      }
    } else {
      mWebViewContainer.setVisibility(View.INVISIBLE);
      mLoadingContainer.setVisibility(View.VISIBLE);
      // The progress spinner is hidden and the retry button shown, so onClick can start another
      // attempt.
      mProgress.setVisibility(View.GONE);
      mRetryButton.setVisibility(View.VISIBLE);
      mLoadingLabel.setText(R.string.view_cases_no_connectivity);
    }
  }

  public void refresh() {
    loadBaseUrl(true);
  }

  private static boolean isPortalHost(String host) {
    if (host == null)
      return false;
    // Locale.US keeps locale-specific case rules, such as the Turkish dotless i, from changing the
    // comparison.
    String lower = host.toLowerCase(java.util.Locale.US);
    for (String domain : new String[]{"medportal.example", "medportal-dev.example"}) {
      if (lower.equals(domain) || lower.endsWith("." + domain))
        return true;
    }
    return false;
  }

  public static class JavaScriptInterface {

    private Activity activity;

    public JavaScriptInterface(Activity activity) {
      this.activity = activity;
    }

    @JavascriptInterface
    public void sendSMS(String phoneNumber, String smsBody) {
      Intent itent = new Intent(Intent.ACTION_VIEW);
      itent.setData(Uri.parse("sms:" + phoneNumber));
      itent.putExtra("sms_body", smsBody);

      try {
        activity.startActivity(itent);
      } catch (Exception e) {
        Toast.makeText(activity, "This feature is not available on your device", Toast.LENGTH_LONG).show();
      }
    }
  }


  /**
   * Wipes web storage, cookies (API 21 and up), form data, history, certificate decisions and the
   * HTTP cache, then reloads getUrl through refresh; any failure is printed and reported to
   * Crashlytics instead of being thrown.
   */
  public void clearCacheAndReload() {
    try {
      WebStorage.getInstance().deleteAllData();

      // removeAllCookies and flush exist only from API 21, so older devices keep their cookies.
      if (Build.VERSION.SDK_INT >= 21) {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
      }
      mWebView.clearFormData();
      mWebView.clearHistory();
      mWebView.clearSslPreferences();

      // AppCache is off while the cache is cleared and switched back on before the fresh load.
      mWebView.getSettings().setAppCacheEnabled(false);
      mWebView.clearCache(true);
      // Replaces the current page with a blank one before refresh() loads the real URL.
      mWebView.loadUrl("about:blank");
      mWebView.reload();

      mWebView.getSettings().setAppCacheEnabled(true);
      refresh();
    } catch (Exception e) {
      e.printStackTrace();
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Lets the host handle Back: returns true after stepping the WebView back one page, or false
   * when there is no history so the activity can do its default action; clearing the error flag
   * lets the previous page be shown once it finishes.
   */
  public boolean back() {
    if (mWebView != null && mWebView.canGoBack()) {
      mHasError = false;
      mProgress.setVisibility(View.VISIBLE);
      mRetryButton.setVisibility(View.GONE);
      mLoadingLabel.setText("");
      mWebView.goBack();
      return true;
    }
    return false;
  }

  /**
   * Subclasses return either an absolute URL starting with "http", which getUrl returns unchanged,
   * or a path relative to the customer site.
   */
  protected abstract String getRelativeUrl();

  /**
   * With org id "42" and relative "/cases", the non-cache path is the customer URL for
   * "42/m/home/mobileLogin/cases" and the cache path is "42/m/cases", followed by lang=<language>;
   * an empty org id drops the leading segment.
   */
  protected String getUrl() {
    String url = getRelativeUrl();
    if (url.startsWith("http"))
      return url;

    String path = UserInfo.getOrgId();
    if (!TextUtils.isEmpty(path)) {
      path += '/';
    }
    String customerUrl = ActivityUtil.getCustomerUrl(mActivity, path + (isEnableCached ? "m/" : "m/home/mobileLogin/") + (url.startsWith("/")
      ? url.substring(1)
      : url));

    return Util.appendUri(customerUrl, "lang=" + UserInfo.getLanguage());
  }

  @Override
  public void onPause() {
    super.onPause();
    // The chrome client is detached while paused and reattached in onResume; the timestamp
    // recorded here drives the refresh check.
    mChrome.doPause();
    mWebView.setWebChromeClient(null);
    pausedTime = System.currentTimeMillis();
  }

  @Override
  public void onResume() {
    super.onResume();
    mChrome.doResume();
    mWebView.setWebChromeClient(mChrome);

    // Reloads only when auto-loading and after at least one pause: paused at t and resumed at
    // t+299999 ms does nothing, while t+300000 reloads as a refresh that keeps the current page
    // visible.
    if (autoLoad() && pausedTime > 0) {
      if ((System.currentTimeMillis() - pausedTime) >= refreshTime()) {
        loadBaseUrl(true);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mChrome != null)
      mChrome.doDestroy();

    // Cleans the cache only when the activity is finishing, not on rotation; the .nomedia marker
    // is kept so media scanners go on skipping the folder.
    if (mActivity.isFinishing()) {
      File dirname = new File(mActivity.getExternalCacheDir(), DIRNAME);
      if (dirname.isDirectory()) {
        String[] children = dirname.list();
        for (String aChildren : children) {
          if (!aChildren.equals(".nomedia")) {
            new File(dirname, aChildren).delete();
          }
        }
      }
    }
  }

  @Override
  public void onLowMemory() {
    // Passing false drops only the in-memory cache and keeps files on disk; freeMemory then asks
    // the WebView to release more.
    if (mWebView != null) {
      mWebView.clearCache(false);
      mWebView.freeMemory();
    }
    super.onLowMemory();
  }

  /**
   * WebView client that switches the loading and error panels and decides which URLs the WebView
   * loads itself.
   */
  private class RalbeLorUrlHandler extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Shows the loading panel only for loads started by loadBaseUrl; link navigations inside the
      // page leave the current view as it is.
      if (isStartLoad) {
        mWebViewContainer.setVisibility(View.INVISIBLE);
        mLoadingContainer.setVisibility(View.VISIBLE);
        mLoadingLabel.setText(R.string.view_cases_loading_wait);
        isStartLoad = false;
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // After an error, the error panel stays until a retry or back step clears mHasError.
      if (!mHasError) {
        mWebViewContainer.setVisibility(View.VISIBLE);
        mLoadingContainer.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      mHasError = true;

      mWebViewContainer.setVisibility(View.GONE);
      mLoadingContainer.setVisibility(View.VISIBLE);
      mProgress.setVisibility(View.GONE);
      mRetryButton.setVisibility(View.VISIBLE);

      // Shows the WebView's own error description when the network is up or there is no context to
      // check; otherwise it shows the no-connectivity text.
      if (getContext() == null || NetworkUtil.hasNetConnectivity(getContext()))
        mLoadingLabel.setText(description);
      else
        mLoadingLabel.setText(R.string.view_cases_no_connectivity);
    }


    private WebResourceResponse getNewResponse(String url) {
      try {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
          .url(url.trim())
          .addHeader("x-access-token", UserInfo.getAccessToken())
          .build();
        Response response = client.newCall(request).execute();
        return new WebResourceResponse(response.header("content-type", response.body().contentType().type()), // You can set something other as default content-type
          response.header("content-encoding", "utf-8"),  // Again, you can set another encoding as default
          response.body().byteStream()
        );
      } catch (Exception ex) {
        return null;
      }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      String url = request.getUrl().toString();
      if (shouldOverrideUrlLoading(view, url)) {
        return true;
      } else if (isPortalHost(request.getUrl().getHost())) {
        if (request.getRequestHeaders() != null && request.getRequestHeaders().containsKey("x-access-token")) {
          return false;
        }
        Map<String, String> extraHeaders;
        if (request.getRequestHeaders() != null) {
          extraHeaders = request.getRequestHeaders();
        } else {
          extraHeaders = new HashMap<>();
        }
        extraHeaders.put("x-access-token", UserInfo.getAccessToken());
        view.loadUrl(url, extraHeaders);
        return true;
      }

      return false;
    }

    /**
     * Opens the questionnaire screen for a follow-up case after clearing stored case data; the
     * host intent's extras are copied in last, so any key they share overwrites the values set
     * above, and the result comes back to the activity under request code 2.
     */
    private void followup(String followupId, String patientId, String facilityId) {
      ActivityUtil.forgetCaseData(mActivity);

      Intent intent = new Intent(mActivity, QuestionnairesActivity.class);
      intent.putExtra("ralbelor.PatientId", patientId);
      intent.putExtra("ralbelor.CaseId", followupId);
      intent.putExtra("ralbelor.FacilityId", Integer.parseInt(facilityId));
      intent.putExtras(mActivity.getIntent());

      mActivity.startActivityForResult(intent, 2);
    }

    /**
     * The questionnaire id must parse as a long; -1 is passed to NumberUtil.parseInt as the
     * fallback for the facility id.
     */
    private void openQuestionnaire(String questionnaireId, String patientId, String facilityId, HashMap<String, String> params) {
      QuestionnaireHelper.openQuestionnaire(mActivity, Long.parseLong(questionnaireId), patientId,
        NumberUtil.parseInt(facilityId, -1), params);
    }

    private boolean checkPermission(long formId) {
      String facility = ContextUtil.getPrefsString(mActivity, "ralbelor.Preferences.username", "prefs_username");

      if (!ProcedureModel.canAccess(facility, (int) formId)) {
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
          .setPositiveButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .setMessage(R.string.permission_denied).create();
        dialog.show();

        return false;
      }
      return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      Uri uri = Uri.parse(url);
      if (uri.getScheme().equalsIgnoreCase("ralbelor")) {
        List<String> segments = uri.getPathSegments();
        // An empty path gives "", which matches no command, but the URL is still consumed because
        // this branch returns true.
        String type = segments.isEmpty() ? "" : segments.get(0);
        if (type.equals("logout")) {
          if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).logout();
          } else mActivity.finish();
        } else if (type.equals("followup")) {
          // followup needs three more segments; with fewer, the index exception is reported and a
          // toast is shown.
          try {
            followup(segments.get(1), segments.get(2), segments.get(3));
          } catch (IndexOutOfBoundsException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(mActivity, "This URL is malformed", Toast.LENGTH_SHORT).show();
          }

        } else if (type.equals("sms")) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", segments.get(1), null)));
        } else if (type.equals("scan_qrcode")) {
          IntentIntegrator scanIntegrator = new IntentIntegrator(mActivity);
          scanIntegrator.setButtonNoByID(R.string.cancel);
          scanIntegrator.setButtonYesByID(R.string.install_zxing_ok);
          scanIntegrator.setTitle(null); // Clear the default title
          scanIntegrator.setMessageByID(R.string.install_zxing_prompt);
          scanIntegrator.initiateScan();
        } else if (type.equalsIgnoreCase("print")) {
          createWebPrintJob(view);
        } else if (type.equalsIgnoreCase("openquestionnaire")) {
          HashMap<String, String> params = new HashMap<>();
          for (String parameter : uri.getQueryParameterNames()) {
            params.put(parameter, uri.getQueryParameter(parameter));
          }

          String[] pass = uri.getPath().split("/");
          String patientId = pass.length > 3 ? pass[3] : null;
          String facilityId = pass.length > 4 ? pass[4] : null;

          openQuestionnaire(pass[2], patientId, facilityId, params);
        }
        return true;
      } else if (uri.getScheme().equalsIgnoreCase("dermutopiarx")) {

        // This scheme opens next_url in ExternalQuestionnaireActivity with the default user agent
        // kept.
        String next_url = uri.getQueryParameter("next_url");
        Intent intent = new Intent(getActivity(), ExternalQuestionnaireActivity.class);
        intent.putExtra("external_link", next_url);
        intent.putExtra("KEEP_USER_AGENT", true);
        startActivity(intent);
        return true;
      } else if (uri.getScheme().startsWith("tel")) {
        try {
          Intent intent = new Intent(Intent.ACTION_DIAL, uri);
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return true;
      } else if (uri.getScheme().startsWith("mailto")) {
        try {
          Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }

        return true;
      } else if (uri.getPath() != null && uri.getPath().contains("home/login")) {
        if (UserInfo.isUserLoggedIn()) {
          if (mActivity instanceof BaseHomeActivity)
            return false;
          mActivity.finish();
        } else if (mActivity instanceof BaseActivity) {
          ((BaseActivity) mActivity).logout();
        } else
          mActivity.finish();
        return true;
      } else if (uri.getPath() != null && uri.getPath().contains("videochat")) {
        Util.openVideoChat(view.getContext(), url);
        mWebView.reload();
        return true;
      } else if (uri.getHost() != null && uri.getHost().contains("videochat")) {
        Util.openVideoChat(view.getContext(), url);
        return true;
      } else {
        // Media links are sorted by file extension: videos go to ResourceViewerActivity and images
        // to ImageViewerActivity, and any other link falls through to false and loads in the
        // WebView.
        String extension = IOUtil.getFileExtension(url);
        if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(extension)) {

          File resourceFile = IOUtil.getResourceFileByUrl(url);
          // When a local copy exists, the URL is replaced by the name from createNameFromURL
          // before being handed to the viewer.
          if (resourceFile.exists()) {
            url = IOUtil.createNameFromURL(url);
          }

          Intent intent = new Intent(view.getContext(), ResourceViewerActivity.class);
          intent.putExtra("INTENT_ACTION_RESOURCE_URL", url);
          intent.setData(Uri.parse(url));
          startActivity(intent);
          return true;
        }

        if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(extension)) {
          Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
          intent.putExtra("url", url);
          startActivity(intent);
          return true;
        }
      }

      return false;
    }
  }

  /**
   * True for URLs under the customer site root; getRequest then builds a login POST instead of a
   * plain GET.
   */
  private boolean needsAuth(String url) {
    return url.startsWith(ActivityUtil.getCustomerUrl(mActivity));
  }

  private HttpUriRequest getRequest(String url) {
    if (needsAuth(url)) {
      String username = mActivity.getIntent().getStringExtra("ralbelor.Username");
      String password = mActivity.getIntent().getStringExtra("ralbelor.Password");

      List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
      pairs.add(new BasicNameValuePair("email", username));
      pairs.add(new BasicNameValuePair("password", password));
      pairs.add(new BasicNameValuePair("x-access-token", UserInfo.getAccessToken()));
      String customerUrl = ActivityUtil.getCustomerUrl(mActivity);
      // A customer root R and a url R+"files/a.pdf" become R+"m/home/mobileLogin/files/a.pdf"; the
      // form carries email and password from the host intent plus the access token.
      url = String.format("%sm/home/mobileLogin/%s", customerUrl, url.replace(customerUrl, ""));
      HttpPost post = new HttpPost(url);
      try {
        HttpEntity entity = new UrlEncodedFormEntity(pairs);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
      } catch (UnsupportedEncodingException e) {
      }
      return post;
    } else {
      return new HttpGet(url);
    }
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    // A video extension served with a non-video type gets a type built from the extension, so
    // "clip.mp4" sent as application/octet-stream becomes video/mp4 and a video player is offered.
    String extension = IOUtil.getFileExtension(Uri.parse(url).getPath());
    // Fix non standard mimetypes don't have the video type that we need
    if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(extension) && !mimetype.contains("video"))
      mimetype = "video/" + extension;
    File dirname = new File(mActivity.getExternalCacheDir(), DIRNAME);
    dirname.mkdirs();
    // The file name is derived from the URL, so later downloads of the same URL find this copy and
    // skip the network.
    File dst = Download.deterministicFilenameFromUri(Uri.parse(url), dirname);
    if (!dst.exists()) {
      HttpUriRequest request = getRequest(url);
      new DownloadOpenFileTask(mActivity, 0, R.string.link_question_downloading, mimetype)
        .executeInParallel(new HttpUriRequest[]{request});
    } else {
      // The cached copy is opened through a content URI with read permission granted to the
      // receiving app.
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(IOUtil.getContentUri(mActivity, dst), mimetype);
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      new AutoIntent(mActivity, 0, R.string.link_question_app_install_prompt).run(i, 0);
    }
  }

  /**
   * Downloads on a background thread; doInBackground returns any exception instead of throwing it,
   * so onPostExecute can report it on the UI thread, and on success the file is opened.
   */
  private static class DownloadOpenFileTask extends DetachableProgressTask<HttpUriRequest, Exception> {
    private HttpClient client;
    private File dirname;
    private Download download;
    private String mineType;

    public DownloadOpenFileTask(Activity owner, int progressFlag, int description) {
      this(owner, progressFlag, description, null);
    }

    public DownloadOpenFileTask(Activity owner, int progressFlag, int description, String mimetype) {
      super(owner, progressFlag, description);
      client = NetworkUtil.httpClientWithoutPin(owner);
      dirname = new File(owner.getExternalCacheDir(), DIRNAME);
      mineType = mimetype;
    }

    @Override
    protected Exception doInBackground(HttpUriRequest... params) {
      // Creates the folder again in case it was removed after the task was built.
      dirname.mkdirs();
      try {
        download = new Download(params[0], dirname, mineType);
        download.start(client);
        // start opens the transfer and each step moves it forward until it is finished, all on the
        // background thread.
        while (!download.isFinished())
          download.step();
        return null;
      } catch (Exception e) {
        return e;
      }
    }

    @Override
    protected void onPostExecute(Exception result) {
      super.onPostExecute(result);
      // Skips all UI work if the owning activity detached while the download ran.
      if (isAttached()) {
        if (result == null) {
          Intent it = new Intent(Intent.ACTION_VIEW);
          // Uses the file and type that Download settled on, which may differ from the mimetype
          // passed in.
          it.setDataAndType(IOUtil.getContentUri(owner, download.getFile()), download.getMimeType());
          it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          new AutoIntent(owner, null, ctx.getString(R.string.link_question_app_install_prompt)).run(it, 0);
        } else {
          ContextUtil.popupMessage(owner, null, result.getLocalizedMessage());
        }
      }
    }
  }

  private boolean openBrowser(Uri uri) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(uri);
      intent.setPackage("com.android.chrome");
      startActivity(intent);
      return true;
    } catch (Exception e) {
      try {
        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(uri);
        startActivity(browser);
        return true;
      } catch (Exception ee) {
        FirebaseCrashlytics.getInstance().recordException(ee);
      }
    }
    return false;
  }

  @SuppressWarnings("NewApi")
  private void createWebPrintJob(WebView webView) {

    // The print adapter and PrintManager exist only from API 19; earlier devices get a toast
    // instead, and the job is named after the app and uses default attributes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Get a PrintManager instance
      PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

      // Get a print adapter instance
      PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

      // Create a print job with name and adapter instance
      printManager.print(getString(R.string.app_name), printAdapter, new PrintAttributes.Builder().build());

    } else {
      Toast.makeText(getActivity(), "This feature is not available on your device", Toast.LENGTH_LONG).show();
    }
  }
}
