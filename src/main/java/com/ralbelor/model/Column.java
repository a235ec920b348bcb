/*
 * Describes a column with a title, a question id and a weight, filled from JSON through Gson's
 * field mapping. getTitle picks the translated title that matches the user's language from the
 * languages array and falls back to the plain title, and getQuestionId accepts either a numeric or
 * a text question_id.
 */
package com.ralbelor.model;

import com.ralbelor.app.UserInfo;
import com.ralbelor.util.NumberUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class Column {
    public String title;

    /**
     * Held as Object so that question_id may arrive as a JSON number or a string; getQuestionId
     * turns either one into an int.
     */
    @SerializedName("question_id")
    private Object questionId;
    /**
     * Stays 1 when the JSON has no weight, because Gson runs the no-argument constructor and so
     * keeps this initialiser.
     */
    private int weight = 1;
    private JsonArray languages;

    public Column() {
    }

    public Column(String title, int questionId, int weight) {
        this.title = title;
        this.questionId = questionId;
        this.weight = weight;
    }

    public String getTitle() {
        // Returns the text of the first languages entry whose lang matches UserInfo.getLanguage(),
        // ignoring case. Any exception while reading the entries, such as a missing lang key, is
        // printed and the plain title is returned.
        try {
            if (languages != null) {
                for (int i = 0; i < languages.size(); i++) {
                    JsonObject object = languages.get(i).getAsJsonObject();
                    if (object != null && UserInfo.getLanguage().equalsIgnoreCase(object.get("lang").getAsString())) {
                        return object.get("text").getAsString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A number (Gson reads a JSON number as a Double) gives its int value. Any other value is
     * parsed from its string form, with -1 given as the fallback.
     */
    public int getQuestionId() {
        if (questionId instanceof Number) {
            return ((Number) questionId).intValue();
        }
        return NumberUtil.parseInt(String.valueOf(questionId), -1);
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

}
