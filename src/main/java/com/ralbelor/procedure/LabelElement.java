/*
 * Shows the question text as a padded banner whose background and text colors come from optional
 * JSON color strings, falling back to resource defaults. It takes no input and always reports
 * itself answered.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelElement extends ProcedureElement {
    private String backgroundColor;
    private String textColor;

    public LabelElement(Context context, Procedure procedure, JSONObject jsonQuestion) throws JSONException {
        super(context, procedure, jsonQuestion);
        backgroundColor = jsonQuestion.optString("background_color");
        textColor = jsonQuestion.optString("text_color");
    }

    @Override
    protected View createView() {
        TextView tv = new TextView(mContext);
        // This background is overwritten below by the configured or default color.
        tv.setBackgroundColor(mContext.getResources().getColor(R.color.procedure_section_background));
        setTextSize(tv);
        tv.setPadding(30, 4, 30, 4);
        tv.setText(question);
        int defBackground = mContext.getResources().getColor(R.color.procedure_section_background);
        int defTextColor = mContext.getResources().getColor(R.color.procedure_text_color);
        // Color.parseColor accepts forms like "#RRGGBB" or "#AARRGGBB"; any other non-empty value
        // throws IllegalArgumentException out of createView.
        int viewBackground = !TextUtils.isEmpty(backgroundColor) ? Color.parseColor(backgroundColor) : defBackground;
        int viewTextColor = !TextUtils.isEmpty(textColor) ? Color.parseColor(textColor) : defTextColor;
        tv.setBackgroundColor(viewBackground);
        tv.setTextColor(viewTextColor);
        // The TextView is returned as is, without encapsulateQuestion wrapping.
        return tv;
    }

    @Override
    public void updateView() {

    }

    @Override
    public boolean isAnswered() {
        return true;
    }
}
