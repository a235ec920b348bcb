/*
 * Holds one selectable choice with its id, plain text, HTML and optional tooltips. The constructor
 * picks a translated text for the user's language from a JSON languages array, keeping the plain
 * text when no entry matches. It also decides whether the HTML is kept as rich text or reduced to
 * trimmed styled text.
 */
package com.ralbelor.model;

import android.text.Html;
import android.text.TextUtils;

import com.ralbelor.app.UserInfo;
import com.ralbelor.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class HtmlChoice {

    private int id;
    /**
     * Holds either the raw HTML string or, for plain markup, the trimmed result of Html.fromHtml;
     * setHtml stores its argument as given, without the rich-text check.
     */
    private CharSequence html;
    private String text;
    private String translatedText;
    private String tooltips;
    private boolean isRichText;

    public HtmlChoice(int id, String html, String text, JSONArray languages) {
        this(id, html, text, null, languages);
    }

    public HtmlChoice(int id, String html, String text, String tooltips, JSONArray languages) {
        this.id = id;
        this.text = text;
        this.translatedText = text;
        this.tooltips = tooltips;
        this.html = html;

        if (languages != null) {
            for (int i = 0; i < languages.length(); i++) {
                JSONObject object = languages.optJSONObject(i);
                // The first entry whose lang matches, ignoring case, wins and the loop stops;
                // non-object entries are skipped.
                if (object != null && UserInfo.getLanguage().equalsIgnoreCase(object.optString("lang"))) {
                    this.translatedText = object.optString("text");
                    break;
                }
            }
        }

        if (!TextUtils.isEmpty(html)) {
            // Markup that mentions color or contains an <img or <video tag is kept verbatim and
            // flagged as rich text. Anything else, such as <b>Yes</b>, becomes a styled
            // CharSequence with surrounding whitespace trimmed.
            if (html.contains("color") || html.contains("<img") || html.contains("<video")) {
                this.isRichText = true;
            } else {
                this.html = Util.trim(Html.fromHtml(html));
            }
        }
    }

    public int getId() {
        return this.id;
    }

    public CharSequence getHtml() {
        return this.html;
    }

    public String getText() {
        return this.text;
    }

    public String getTranslatedText() {
        return this.translatedText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTooltips() {
        return tooltips;
    }

    public void setTooltips(String tooltips) {
        this.tooltips = tooltips;
    }

    public boolean isRichText() {
        return isRichText;
    }
}
