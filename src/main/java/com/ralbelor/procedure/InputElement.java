/*
 * Base for text-input questions that share an EditText field. It picks vertical or horizontal
 * layout from the column count and UI mode. When a field gains focus, it scrolls the nearest
 * enclosing ScrollView to this element.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralbelor.model.Procedure;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InputElement extends ProcedureElement implements View.OnFocusChangeListener {
    public EditText et;
    protected int column;
    protected boolean isMultipleLine;

    protected InputElement(Context context, Procedure procedure, JSONObject jsonQuestion) throws JSONException {
        super(context, procedure, jsonQuestion);
        // The mere presence of a "subtype" key selects two columns, whatever its value.
        column = jsonQuestion.has("subtype") ? 2 : 1;
    }

    @Override
    protected int getLayoutOrientation() {
        // The new UI is always vertical; otherwise one column stacks vertically and two sit side
        // by side.
        if (procedureManager.isNewUI()) {
            return LinearLayout.VERTICAL;
        }
        return column == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
    }

    public boolean isMultipleLine() {
        return isMultipleLine;
    }

    /**
     * et must already be assigned, normally by the subclass's view creation, before this is
     * called.
     */
    public void setDoneImeOption() {
        et.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Walks up the parents to the first ScrollView; with none, nothing scrolls. The target
            // is the top of this element's view, not of the field.
            ViewParent parent = v.getParent();
            while (parent != null && !(parent instanceof ScrollView)) {
                parent = parent.getParent();
            }
            if (parent != null) {
                ((ScrollView)parent).smoothScrollTo(0, getViewWithoutUpdate().getTop());
            }
        }
    }

    @Override
    public boolean isInputQuestion() {
        return true;
    }
}
