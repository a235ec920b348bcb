/*
 * Builds one EditText whose keyboard depends on the question: numeric for NumericElement, several
 * lines for "entry", one line otherwise. The text watcher copies each edit into the answer and
 * calls onAnswerChanged, while updateView copies the answer back into the field. validate adds
 * validateRange to the parent's checks, so subclasses only override validateRange.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Free text question. Type "entry" takes several lines, "input" one line. The typed text is the
 * answer.
 */
public class TextEntryElement extends InputElement implements ITextEntryElement {

    public TextEntryElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
        // optString gives "" when "type" is absent, so such questions get a single line.
        isMultipleLine = "entry".equals(questionJson.optString("type"));
    }

    @Override
    protected View createView() {
        et = new EditText(mContext);
        int pad = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
        et.setPadding(pad, et.getPaddingTop(), pad, et.getPaddingBottom());
        et.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        et.setMinWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_min_width));
        // Checked before isMultipleLine, so a numeric question always gets the number keyboard,
        // with decimals and a sign allowed.
        if (this instanceof NumericElement) {
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (isMultipleLine) {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            et.setMinLines(3);
        } else {
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        setTextSize(et);
        // The text is set before the watcher is added, so loading the stored answer does not count
        // as user input.
        et.setText(answer.getAnswer());
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Text put back by updateView is not user input.
                if (!text.equals(answer.getAnswer())) {
                    isUserInput = true;
                    answer.setAnswer(text);
                    onAnswerChanged();
                }
            }
        });
        et.setOnFocusChangeListener(this);
        et.setEnabled(!viewOnly);
        return encapsulateQuestion(et);
    }

    @Override
    public void updateView() {
        // Only writes when the text differs, since setText would also move the cursor and fire the
        // watcher. Before createView, et is null and nothing happens.
        if (et != null && answer != null && !et.getText().toString().equals(answer.getAnswer())) {
            et.setText(answer.getAnswer());
        }
    }

    /**
     * Plain text has no range. NumericElement checks its bounds here.
     */
    @Override
    public String validateRange() {
        return null;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean validate() {
        boolean result = super.validate();
        // When the view was never built, only the parent's check counts, since validateRange is
        // skipped.
        return result && (et == null || validateRange() == null);
    }
}
