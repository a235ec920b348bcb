/*
 * Shows a procedure step as read-only text. The constructor replaces each video tag in the
 * question with a link to that video's URL. createView then shows rich text in an OfflineWebView
 * that loads a bundled stylesheet, or plain text in a centred TextView. The element always reports
 * itself as answered.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.model.Procedure;
import com.ralbelor.util.Util;
import com.ralbelor.view.OfflineWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class TextElement extends ProcedureElement {

    public TextElement(Context context, Procedure parentElement, JSONObject json) throws JSONException {
        super(context, parentElement, json);

        try {
            // Replace every <video> tag with a link to its url
            int videoTagStartPos = question.indexOf("<video");
            while (videoTagStartPos >= 0) {
                int videoTagEndPos = question.indexOf("</video>", videoTagStartPos);
                // The +8 is the length of "</video>", so the closing tag is included; if a closing
                // tag is missing, indexOf gives -1, substring throws, and the catch leaves the
                // rest of the text unchanged.
                String existingVideoTag = question.substring(videoTagStartPos, videoTagEndPos + 8);
                String videoUrl = Util.extractUrlInText(existingVideoTag);
                String newVideoTag = String.format("<a class='video-link' href='%s'></a>", videoUrl);
                question = question.replace(existingVideoTag, newVideoTag);
                // The search starts again from the beginning, because the inserted anchor contains
                // no "<video" and replace has already swapped every identical copy of that tag.
                videoTagStartPos = question.indexOf("<video");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected View createView() {
        if (isRichText) {
            question = "<html><head><link rel='stylesheet' href='file:///android_asset/style.css'></head>" +
                    "<body><p style='text-align: center;'>" + question + "</p></body></html>";
            OfflineWebView offlineWebView = new OfflineWebView(mContext);
            offlineWebView.procedureManager = procedureManager;
            offlineWebView.getSettings().setJavaScriptEnabled(true);
            offlineWebView.setFullUrl(question);
            offlineWebView.loadDataWithBaseURL("file:///android_asset/", question, "text/html", "utf-8", null);

            return offlineWebView;
        } else {
            TextView tvQuestion = new TextView(mContext);
            tvQuestion.setText(question);
            tvQuestion.setGravity(Gravity.CENTER_HORIZONTAL);
            setTextSize(tvQuestion);
            return tvQuestion;
        }
    }

    @Override
    public boolean isAnswered() {
        return true;
    }

    @Override
    public void updateView() {

    }
}
