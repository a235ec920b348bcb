package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for a question type this app does not know. It shows only the question text, takes no
 * answer and never blocks validation.
 */
public class UnsupportElement extends ProcedureElement {

    public UnsupportElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
    }

    @Override
    protected View createView() {
        TextView textView = new TextView(mContext);
        setTextSize(textView);
        textView.setText(question);
        return textView;
    }

    @Override
    public void updateView() {
    }

    @Override
    public boolean isAnswered() {
        return true;
    }
}
