/*
 * Shows a procedure element as a button that opens a link read from the element's JSON "url". When
 * the link type is "pdf", the target is first downloaded to a cache file under the external cache
 * directory. A horizontal progress bar then drives the button's label and enabled state, and once
 * the file exists the button opens it through a content URI. Links that start with the customer
 * URL are fetched with a form POST carrying an email and password from the activity's intent;
 * other links use a plain GET. Downloading, or opening a non-content link, needs connectivity;
 * otherwise a dialog asks the user to go online.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.NetworkUtil;
import com.dalverex.AutoIntent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class LinkElement extends ProcedureElement {
  ProgressBar downloadBar;
  Uri uri;
  boolean downloading;
  File dirname;
  File cachedFile;
  String type;

  /**
   * Only the "pdf" link type is downloaded and cached; any other type, including the default
   * "url", is opened directly.
   */
  private boolean needsCachedFile() {
    return type.equals("pdf");
  }

  /**
   * This is a plain string prefix test, so any URL that begins with the customer URL, whatever
   * path follows, is fetched with credentials.
   */
  private boolean needsAuth(Context context) {
    return uri.toString().startsWith(ActivityUtil.getCustomerUrl(context));
  }

  protected View createView() {
    Resources resources = mContext.getResources();

    // This converts 16 dp to pixels, e.g. 32 px at density 2.0. The value is used both as the
    // button's bottom margin and as the layout's top padding.
    final int padding = (int) (16 * resources.getDisplayMetrics().density);
    LinearLayout layout = new LinearLayout(mContext);
    layout.setOrientation(LinearLayout.VERTICAL);

    final Button open = new Button(mContext);
    open.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // For cached types, a missing file starts a download. An existing file, or a plain link,
        // is opened instead.
        if (needsCachedFile() && !cachedFile.exists()){
          download((Activity) view.getContext());
        }else {
          open((Activity) view.getContext());
        }
      }
    });
    open.setText(R.string.link_question_open_link);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.bottomMargin = padding;
    layout.addView(open, params);

    if (needsCachedFile()) {
      // The overridden setProgress keeps the button in step with the download. A full bar enables
      // "open file", zero enables "download", and any value in between disables the button while
      // it shows "downloading".
      downloadBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal) {
        @Override public void setProgress(int progress) {
          super.setProgress(progress);
          if (progress == getMax()) {
            open.setText(R.string.link_qQuestion_open_file);
            open.setEnabled(true);
          } else {
            if (progress == 0) {
              open.setText(R.string.link_question_download);
              open.setEnabled(true);
            } else {
              open.setText(R.string.link_question_downloading);
              open.setEnabled(false);
            }
          }
        }
      };
      downloadBar.setIndeterminate(false);
      // Setting the progress here runs the override above, so the first label already reflects
      // whether the file is cached.
      downloadBar.setProgress(cachedFile.exists() ? downloadBar.getMax() : 0);
      layout.addView(downloadBar, params);
      if (!cachedFile.exists()){
        // This hands the file and bar to the procedure manager with no request and false. The
        // tap-triggered call in download passes a built request and true.
        procedureManager.downloadForFile(cachedFile, null, downloadBar, false);
      }
    }

    layout.setPadding(0, padding, 0, 0);
    layout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    return encapsulateQuestion(layout);
  }

  private void mustBeOnlineDialog(Context context) {
    new AlertDialog.Builder(context) //
        .setMessage(R.string.link_question_must_be_online) //
        .setNeutralButton(android.R.string.ok, null) //
        .create() //
        .show();
  }

  private void download(Activity activity) {
    if (NetworkUtil.hasNetConnectivity(activity)) {
      // Creates the cache directory and any missing parents before the download writes into it.
      dirname.mkdirs();
      try {
        HttpUriRequest httpRequest;
        if (needsAuth(activity)) {
          // Credentials come from the launching intent's extras and are sent as url-encoded form
          // fields named "email" and "password".
          String userName = activity.getIntent().getStringExtra("ralbelor.Username");
          String password = activity.getIntent().getStringExtra("ralbelor.Password");
          List<NameValuePair> nvps = new ArrayList<>(2);
          nvps.add(new BasicNameValuePair("email", userName));
          nvps.add(new BasicNameValuePair("password", password));
          HttpEntity entity = new UrlEncodedFormEntity(nvps);
          HttpPost httpPost = new HttpPost(uri.toString());
          // Copies the entity's form content type onto the request as a header.
          httpPost.addHeader(entity.getContentType());
          httpPost.setEntity(entity);
          httpRequest = httpPost;
        } else {
          httpRequest = new HttpGet(uri.toString());
        }
        // The same bar is passed again, so download progress updates the button through the
        // setProgress override.
        procedureManager.downloadForFile(cachedFile, httpRequest, downloadBar, true);
      } catch (UnsupportedEncodingException e) {
      }
    } else {
      mustBeOnlineDialog(activity);
    }
  }

  private void open(Activity activity) {
    // Cached types open the local file through a content URI from IOUtil; other types open the
    // original link.
    Uri uri_temp = needsCachedFile() ? IOUtil.getContentUri(activity, cachedFile) : uri;
    // Content URIs point at local data, so only other schemes require connectivity.
    if ("content".equals(uri_temp.getScheme()) || NetworkUtil.hasNetConnectivity(activity)) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri_temp);
      // Lets the receiving app read the cached file's content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // AutoIntent receives a prompt string about installing an app and runs the view intent with
      // request code 0.
      new AutoIntent(activity, null, activity.getString(R.string.link_question_app_install_prompt)).run(intent, 0);
    } else {
      mustBeOnlineDialog(activity);
    }
  }

  /**
   * A link collects no input, so this element always counts as answered.
   */
  @Override public boolean isAnswered() {
    return true;
  }

  @Override public void updateView() {}

  public LinkElement(Context context, Procedure procedure, JSONObject jsonObject)
      throws JSONException {
    super(context, procedure, jsonObject);
    // getString throws JSONException when "url" is absent, so that key is required; "link_type"
    // defaults to "url".
    uri = Uri.parse(jsonObject.getString("url"));
    type = jsonObject.optString("link_type", "url");
    dirname = new File(context.getExternalCacheDir(), "Link Question Cache");
    // The name joins procedure id, element id and type, e.g. procedure 12, element 5 and type pdf
    // give "12_5.pdf", so each link element has its own cache file.
    cachedFile = new File(dirname, getProcedure().getId() + "_" + id + "." + type);
  }
}
