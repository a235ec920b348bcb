/*
 * Shows HTML in a WebView and sends taps on links to other activities. Custom-scheme links go to
 * an attached ProcedureManager. Web links to PDFs, videos and other pages open in dedicated
 * activities, and tel: and mailto: links open the dialer or an email intent. As remote resources
 * load, the stored page markup is rewritten to point at local copies that already exist, and the
 * page is reloaded. setFullUrl must supply that markup before resources load.
 */
package com.ralbelor.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralbelor.R;
import com.ralbelor.activity.ExternalLinkActivity;
import com.ralbelor.activity.PDFViewerActivity;
import com.ralbelor.activity.ResourceViewerActivity;
import com.ralbelor.db.model.Resource;
import com.ralbelor.procedure.ProcedureManager;
import com.ralbelor.util.IOUtil;

import java.io.File;
import java.util.Arrays;

public class OfflineWebView extends WebView {

    /**
     * Public and set from outside. While it is null, custom-scheme links fall through to the
     * ordinary link handling.
     */
    public ProcedureManager procedureManager;
    /**
     * Used as HTML content: onLoadResource edits it and passes it to loadDataWithBaseURL as
     * text/html.
     */
    private String mFullUrl;

    public OfflineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OfflineWebView(Context context) {
        super(context);
        init();
    }

    public void setFullUrl(String fullUrl) {
        mFullUrl = fullUrl;
    }

    /**
     * Does nothing without a context and shows a toast instead of crashing when no activity can
     * handle the intent.
     */
    private void startActivity(final Intent intent) {
        Context context = getContext();
        if (context != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.feature_unavailable, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void init() {
        float scale = this.getResources().getDisplayMetrics().scaledDensity;
        // Divides a pixel dimension by the scaled density to get the size in font units the
        // WebView expects, so a 32px dimension at scale 2.0 gives 16.
        this.getSettings().setDefaultFontSize((int) (this.getResources().getDimension(R.dimen.question_text_size) / scale));
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setBuiltInZoomControls(true);
        this.setWebChromeClient(new WebChromeClient());
        this.setWebViewClient(
                new WebViewClient() {

                    // Swaps remote resources for their downloaded copies and reloads the page.
                    @Override
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);
                        try {
                            File file = IOUtil.getResourceFileByUrl(url);
                            // Only http(s) URLs with an existing local file are swapped.
                            if (url.startsWith("http") && file.exists()) {
                                String localUrl = "file://" + file.getPath();
                                String replaced = mFullUrl.replace(url, localUrl);
                                // Reloading only when the markup actually changed stops the reload
                                // from triggering itself again for an already swapped URL.
                                if (!replaced.equals(mFullUrl)) {
                                    mFullUrl = replaced;
                                    view.loadDataWithBaseURL("", mFullUrl, "text/html", "utf-8", "");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Because && binds tighter than ||, custom-scheme URLs go to
                        // procedureManager only when one is attached; all other URLs take this
                        // branch.
                        if (!url.startsWith("remedinova") && !url.startsWith("roche") && !url.startsWith("g6pd")
                                || procedureManager == null) {
                            if (url.startsWith("http") && url.endsWith(".pdf")) {
                                File file = IOUtil.getResourceFileByUrl(url);
                                Intent intent = new Intent(view.getContext(), PDFViewerActivity.class);
                                // Prefers a downloaded copy and passes the remote URL only when
                                // there is none.
                                if (file.exists()) {
                                    intent.putExtra("file_path", file.getAbsolutePath());
                                } else {
                                    intent.putExtra("url", url);
                                }
                                startActivity(intent);
                                return true;
                            } else if (url.startsWith("http")) {
                                String ext = IOUtil.getFileExtension(url);
                                if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(ext)) {
                                    Resource resource = Resource.getByName(IOUtil.createNameFromURL(url));
                                    // A video is passed by its resource name only when its record
                                    // has the status "50_finished" and the file exists; otherwise
                                    // the remote URL is passed.
                                    if (resource != null && "50_finished".equals(resource.status) && IOUtil.getResourceFileByUrl(url).exists()) {
                                        url = IOUtil.createNameFromURL(url);
                                    }
                                    Intent intent = new Intent(view.getContext(), ResourceViewerActivity.class);
                                    intent.putExtra("INTENT_ACTION_RESOURCE_URL", url);
                                    intent.setData(Uri.parse(url));
                                    startActivity(intent);

                                    return true;
                                }
                            }
                            // Web links that are neither PDFs nor recognised videos open in
                            // ExternalLinkActivity with an empty title.
                            if (url.startsWith("http")) {
                                Intent intent = new Intent(view.getContext(), ExternalLinkActivity.class);
                                intent.putExtra("external_link_title", "");
                                intent.putExtra("external_link", url);
                                startActivity(intent);
                                return true;
                            } else if (url.startsWith("tel:")) {
                                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(dial);
                                return true;
                            } else if (url.startsWith("mailto:")) {
                                MailTo mailTo = MailTo.parse(url);
                                Intent i = new Intent(Intent.ACTION_SEND);
                                // The recipient and CC are each sent as one-element arrays, as
                                // EXTRA_EMAIL and EXTRA_CC expect; CC is left out when the link
                                // has none.
                                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                                i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                                i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                                if (mailTo.getCc() != null) {
                                    i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                                }
                                i.setType("message/rfc822");
                                startActivity(i);
                                return true;
                            } else {
                                // Any other scheme is left to the default WebViewClient behaviour.
                                return super.shouldOverrideUrlLoading(view, url);
                            }
                        } else {
                            procedureManager.handleCustomUrl(url);
                            return true;
                        }
                    }
                });
    }
}
