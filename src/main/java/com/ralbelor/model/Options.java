/*
 * Flattens a JSON array of option objects into one list of SubQuestions, pairing each entry of an
 * option's questions array with that option's id.
 */
package com.ralbelor.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Options {

    private List<SubQuestions> subQuestions = new ArrayList<>();

    /**
     * Options without a questions array add nothing. A missing id on an option that has questions
     * throws JSONException, and so does any non-object entry.
     */
    public Options(JSONArray opts) throws JSONException {

        for (int x = 0; x < opts.length(); x++) {

            JSONObject obj = opts.getJSONObject(x);

            JSONArray questions = obj.optJSONArray("questions");

            if (questions != null) {
                for (int y = 0; y < questions.length(); y++) {
                    JSONObject subOpt = questions.getJSONObject(y);

                    subQuestions.add(new SubQuestions(obj.getInt("id"), subOpt));

                }
            }
        }
    }

    public List<SubQuestions> getSubQuestions() {
        return subQuestions;
    }

}
