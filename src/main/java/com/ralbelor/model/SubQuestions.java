package com.ralbelor.model;

import org.json.JSONObject;

/**
 * A question shown under one option of its parent question: the option's id and the question's
 * JSON.
 */
public class SubQuestions {
    private int id;
    private JSONObject data;

    public SubQuestions(int optionId, JSONObject data) {
        this.id = optionId;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public JSONObject getData() {
        return data;
    }
}
