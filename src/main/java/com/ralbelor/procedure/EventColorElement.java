/*
 * Lets the user pick a colour for a question through SelectColorDialog and shows it as a filled
 * circle. A pick or a stored value goes into answer, and answers becomes a one-element array
 * holding it. answers starts empty, so updateView leaves the circle white until a value arrives.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ralbelor.R;
import com.ralbelor.model.Answer;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.ViewUtils;
import com.ralbelor.v2.dialog.SelectColorDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class EventColorElement extends ProcedureElement{
    private View view;

    protected EventColorElement(Context context, Procedure pro, JSONObject questionJSON) throws JSONException {
        super(context, pro, questionJSON);
        answers = new Answer[0];
    }

    @Override
    protected View createView() {
        view = new View(mContext);
        view.setBackgroundResource(R.drawable.background_circle_border);
        ViewUtils.setBackgroundShape(view, Color.WHITE);
        // The circle is a 30dp square, converted to pixels.
        int widthHeight = Math.round(ViewUtils.convertDpToPixel(30, mContext));
        view.setOnClickListener(view -> {
            new SelectColorDialog(mContext, question, color -> {
                answer.setAnswer(color);
                answers = new Answer[1];
                answers[0] = answer;
                isUserInput = true;
                updateView();
                return null;
            }).show();
        });
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.END);
        linearLayout.setPadding(0, 20, 0 , 20);
        linearLayout.addView(view, new LinearLayout.LayoutParams(widthHeight, widthHeight));
        return encapsulateQuestion(linearLayout);
    }

    @Override
    public void updateView() {
        // The answer holds hex digits without a leading #; for example, FF0000 becomes #FF0000 for
        // Color.parseColor.
        if(answers != null && answers.length > 0 && !TextUtils.isEmpty(answers[0].getAnswer())){
            ViewUtils.setBackgroundShape(view, Color.parseColor(String.format("#%s", answers[0].getAnswer())));
        }
    }

    @Override
    public void populateAnswer(String answerStr) {
        // Stored values apply only until the user picks; when several values are joined by ";",
        // only the first is kept.
        if(!TextUtils.isEmpty(answerStr) && !this.isUserInput){
            if(answerStr.contains(";")){
                answerStr = answerStr.split(";")[0];
            }
            answer.setAnswer(answerStr);
            answers = new Answer[1];
            answers[0] = answer;

            // Repaints only when the view is active.
            if(isViewActive()){
                updateView();
            }
        }
    }
}
