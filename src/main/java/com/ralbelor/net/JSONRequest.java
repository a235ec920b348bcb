/*
 * Performs one HTTP request and wraps the outcome in a Response holding parsed JSON, error text,
 * or an exception. With a parameter list it sends a form-encoded POST, and without one a GET. go
 * uses an Apache HttpClient obtained from NetworkUtil, chosen by customer id, and adds an
 * x-access-token header to POSTs when a token exists. okHttpGo sends the same request through
 * OkHttp. Both methods record the failures they catch (I/O, out of memory, illegal argument) to
 * Crashlytics and return them as a Response instead of throwing.
 */
package com.ralbelor.net;

import android.content.Context;
import android.net.Uri;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.app.UserInfo;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.util.NetworkUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONRequest {

    public int SERVER_TIMEOUT = 10000;
    public String mUrl;
    public ArrayList<NameValuePair> mParams;

    /**
     * A non-null json marks success; ApiTask treats any Response with json as a success even if
     * error is also set, as the two-argument constructor allows.
     */
    public static class Response {

        public String error;
        public JSONObject json;
        public Exception exc;

        /**
         * The error text joins the class simple name and the localized message, for example
         * "SocketTimeoutException: " plus the message; the exception must not be null.
         */
        public Response(Exception exception) {
            this.exc = exception;
            error = exception.getClass().getSimpleName() + ": "
                    + exception.getLocalizedMessage();
        }

        public Response(String error) {
            this.error = error;
        }

        public Response(JSONObject json) {
            this.json = json;
        }

        public Response(JSONObject json, String error) {
            this.json = json;
            this.error = error;
        }

    }

    public JSONRequest(Uri baseUri, ArrayList<NameValuePair> params) {
        this.mUrl = baseUri.toString();

        if (!mUrl.startsWith("https://") && !mUrl.startsWith("http://"))
            mUrl = "https://" + mUrl;

        this.mParams = params;
    }

    public Response go(Context context) {
        // Uses the same default timeout of 60 as ApiTask.getTimeOut.
        return go(context, 60);
    }

    public Response go(Context context, int timeOut) {
        InputStream is = null;
        String result = null;
        try {
            HttpClient httpClient;
            // Customer id "dev1" gets its client from httpClientWithoutPin, and every other id
            // gets one from httpClient; both receive the timeout.
            if (ActivityUtil.getCustomerId(ClickApplication.getInstance()).equalsIgnoreCase("dev1")) {
                httpClient = NetworkUtil.httpClientWithoutPin(context, timeOut);
            } else {
                httpClient = NetworkUtil.httpClient(context, timeOut);
            }
            HttpUriRequest httpUriRequest;
            // Any non-null list, even an empty one, makes a POST; null makes a GET with no token
            // header.
            if (mParams != null) {
                UrlEncodedFormEntity entity = null;
                try {
                    entity = new UrlEncodedFormEntity(mParams);
                } catch (UnsupportedEncodingException e1) {
                    return new Response(e1);
                }

                HttpPost post = new HttpPost(mUrl);
                httpUriRequest = post;
                // The Content-Type header is taken from the form entity itself.
                post.addHeader(entity.getContentType());
                String token = UserInfo.getAccessToken();
                if (token != null) {
                    post.addHeader("x-access-token", token);
                }
                post.setEntity(entity);
            } else {
                HttpGet get = new HttpGet(mUrl);
                httpUriRequest = get;
            }
            // Making HTTP request
            HttpResponse response = httpClient.execute(httpUriRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // The initial capacity is Content-Length plus one, so an unknown length reported as -1
            // gives a capacity of 0.
            StringBuilder stringBuilder = new StringBuilder((int) response.getEntity().getContentLength() + 1);
            // Read data from inputstream response
            is = response.getEntity().getContent();
            // The body is read in 64 KiB chunks; bytes.toString decodes it with the platform
            // default charset.
            byte[] buffer = new byte[65536];
            int numRead;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((numRead = is.read(buffer)) != -1) {
                bytes.write(buffer, 0, numRead);
            }
            stringBuilder.append(bytes.toString());

            System.gc();

            result = stringBuilder.toString();

            System.gc();

            // Any status other than exactly 200, including other 2xx codes, returns the raw body
            // as error text with no json.
            if (statusCode != 200) {
                return new Response(result);
            }

            // Parse JSONObject from result string
            JSONObject response_json_object;
            try {
                response_json_object = new JSONObject(result);
                // A 200 response whose JSON has an "error" key is still a failure, with that value
                // as the error text.
                if (response_json_object.has("error")) {
                    return new Response(response_json_object.getString("error"));
                }
                return new Response(response_json_object);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().log("Parsing expected JSON response failed.");
                return new Response(context.getString(R.string.sync_invalid_json));
            } finally {
                System.gc();
            }

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Response(e);
        } catch (OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Response(
                    context.getString(R.string.out_of_memory_generic));
        } catch (IllegalArgumentException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new Response("Invalid customer ID");
        } finally {
            // The stream is closed on every exit, including early returns, and close errors are
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public Response okHttpGo(Context context) {
        return okHttpGo(context, 60);
    }

    /**
     * Unlike go, this sends no access-token header, does not choose the client by customer id,
     * accepts any 2xx status through isSuccessful, does not check for an "error" key, and returns
     * a JSON parse failure as an exception Response.
     */
    public Response okHttpGo(Context context, int timeOut) {
        try {
            OkHttpClient okClient = NetworkUtil.okHttpClient(timeOut);
            Request.Builder builder = new Request.Builder().url(mUrl);

            if (mParams != null) {
                FormBody.Builder fbbuilder = new FormBody.Builder();
                for (NameValuePair nvp : mParams) {
                    fbbuilder.add(nvp.getName(), nvp.getValue());
                }

                builder.post(fbbuilder.build());
            } else {
                builder.get();
            }

            Call call = okClient.newCall(builder.build());
            okhttp3.Response response = call.execute();
            // The whole body is read before the status check, so a failed response's body becomes
            // its error text.
            String result = response.body().string();
            if (!response.isSuccessful()) {
                return new Response(result);
            }
            JSONObject response_json_object = new JSONObject(result);
            return new Response(response_json_object);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Response(e);
        } catch (OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Response(
                    context.getString(R.string.out_of_memory_generic));
        } catch (IllegalArgumentException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return new Response("Invalid customer ID");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new Response(e);
        }
    }
}
