/*
 * Holds a computed result string for a formula question, shows it, stores it as the answer and
 * pushes it to other questions. setResult only stores the value. updateResult then acts on it: a
 * "HIDE_TAB=n" result hides tab n and stops. Otherwise the text is displayed, recorded and copied
 * to the target questions. When the formula mentions preset_table, the result is also split to
 * fill a table.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralbelor.helper.QuestionnaireHelper;
import com.ralbelor.model.Procedure;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormulaElement extends ProcedureElement {
    private String result;
    private String formula;
    private TextView tv;
    /**
     * Question ids from the comma-separated "populated_ids" value; stays null when that value is
     * empty or the text "null".
     */
    private int[] populatedIds;
    private boolean isPresetTable;

    @Override
    protected View createView() {
        tv = new TextView(mContext);
        setTextSize(tv);
        return encapsulateQuestion(tv);
    }

    /**
     * Returns null whenever the result does not parse as a JSON array, which makes updateResult
     * copy the whole result to every populated id.
     */
    private JSONArray getPopulateData(String result) {
        try {
            return new JSONArray(result);
        } catch (Exception ex) {
            return null;
        }
    }

    public void updateResult() {
        if (result != null) {
            try {
                // For example "HIDE_TAB=2" calls showTab(false, 2) and returns, so that result is
                // neither displayed nor recorded; a malformed value is logged and falls through to
                // normal handling.
                if (result.startsWith("HIDE_TAB")) {
                    int index = Integer.parseInt(result.split("=")[1]);
                    procedureManager.showTab(false, index);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // tv exists only after createView, so results computed before that are recorded but not
        // shown.
        if (tv != null) {
            setText(result);
        }
        answer.setAnswer(result, false);

        if (populatedIds != null) {
            JSONArray populates =getPopulateData(result);
            // A result such as [{"id":5,"value":"x"}] sets question 5 to "x"; any non-array result
            // goes unchanged to each id in populatedIds.
            if (populates != null) {
                for (int i = 0; i < populates.length(); i++) {
                    JSONObject data = populates.optJSONObject(i);
                    procedureManager.populateAnswer(data.optInt("id"), data.optString("value"));
                }
            } else {
                for (int id : populatedIds) {
                    procedureManager.populateAnswer(id, result);
                }
            }
        }
        // Example: preset_table("q12","q3;q4") yields table 12 and inputs [3, 4], and a result
        // "a;b" is passed as ["a", "b"]. The offset 13 is the length of "preset_table(". Parse
        // failures are only printed.
        if (isPresetTable) {
            try {
                int beginIndex = formula.indexOf("preset_table(");
                int endIndex = formula.indexOf(")", beginIndex);
                String presetFormula = formula.substring(beginIndex + 13, endIndex);
                String[] items = presetFormula.split(",");
                int tableId = Integer.parseInt(items[0].replace("q","").replace("\"","").trim());
                String[] inputIdItems = items[1].split(";");
                int[] inputIds = new int[inputIdItems.length];
                for (int i = 0; i < inputIdItems.length; i ++) {
                    inputIds[i] = Integer.parseInt(inputIdItems[i].replace("q", "").replace("\"", "").trim());
                }
                String results[] = result.split(";");
                procedureManager.presetTable(tableId, inputIds, results);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    /**
     * Stores and records the value without touching the display, populated questions or preset
     * tables; call updateResult for those.
     */
    public void setResult(String result) {
        this.result = result;
        answer.setAnswer(result, false);
    }

    public String getResult() {
        return result;
    }

    public String getFormula() {
        return formula;
    }

    public FormulaElement(Context context, Procedure procedure, JSONObject jsonQuestion) throws JSONException {
        super(context, procedure, jsonQuestion);
        formula = jsonQuestion.optString("formula");
        String ppi = jsonQuestion.optString("populated_ids");
        if (!TextUtils.isEmpty(ppi) && !ppi.equalsIgnoreCase("null")) {
            String[] ids = ppi.split(",");
            if (ids != null && ids.length > 0) {
                populatedIds = new int[ids.length];
                for (int i = 0; i < ids.length; i ++) {
                    populatedIds[i] = Integer.parseInt(ids[i].trim());
                }
            }
        }
        // Decided once from the formula text; any occurrence of "preset_table" enables the table
        // step in updateResult.
        isPresetTable = formula.contains("preset_table");
    }

    /**
     * Text before "[[link]]" is kept as a prefix, and the part up to "[[text]]" is the URL.
     * Whatever follows "[[text]]" is the label, which defaults to the URL. For example, "See
     * [[link]]abc[[text]]here" shows "See here" with "here" opening abc.
     */
    private void setText(String result) {
        if (result == null) return;
        if ( !result.contains("[[link]]")) {
            tv.setText(result);
            return;
        }
        String link = null;
        String text  = "";
        String displayText = null;
        int start = result.indexOf("[[link]]");
        if (start > 0) {
            text = result.substring(0, start);
        }
        int end = result.indexOf("[[text]]");
        if (end > 0) {
            link = result.substring(start, end).replace("[[link]]", "");
            displayText = result.substring(end).replace("[[text]]", "");
        } else {
            link = result.substring(start).replace("[[link]]", "");
        }

        if (displayText == null) {
            displayText = link;
        }
        text += displayText;
        final String url = link;
        SpannableString spString = new SpannableString(text);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                QuestionnaireHelper.openQuestionnaire((Activity) mContext, url);
            }
        };
        int displayPos = text.indexOf(displayText);
        spString.setSpan(clickableSpan, displayPos, displayPos + displayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is required for the ClickableSpan to receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(spString, TextView.BufferType.SPANNABLE);
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }
    
    @Override
    public boolean isInputQuestion() {
        return true;
    }

    @Override
    public void updateView() {
    }
}
