/*
 * Shows each sub-questionnaire as one row with a text cell per column. The cells are created once
 * per row view, and each bind fills them from the questionnaire's answers JSON. The columns list
 * links the two steps: cell i belongs to column i, and only answers to questions that have a
 * column are kept. A tap on delete passes the bound questionnaire to the listener, which does the
 * actual removal.
 */
package com.ralbelor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.db.model.Questionnaire;
import com.ralbelor.model.Column;
import com.ralbelor.util.NumberUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of sub-questionnaires of a table questionnaire: one cell per column, weighted like the
 * header row, holding that column's answer, and a delete action that is handed to the listener.
 */
public class MedicationAdapter extends BaseAdapter<Questionnaire, MedicationAdapter.ViewHolder> {

    public interface OnDeletedItemListener {
        void onDeletedItem(Questionnaire questionnaire);
    }

    private List<Column> columns;
    private OnDeletedItemListener onDeletedItemListener;

    public MedicationAdapter(Context context, List<Questionnaire> questionnaires, List<Column> columns) {
        super(context, questionnaires);
        this.columns = columns;
    }

    public void setOnDeletedItemListener(OnDeletedItemListener listener) {
        this.onDeletedItemListener = listener;
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder(view);
        // The cells are made once per row view, in column order.
        if (columns != null) {
            for (Column column : columns) {
                TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.question_text_size));
                holder.llColumns.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, column.getWeight()));
            }
        }
        return holder;
    }

    @Override
    protected int getLayout() {
        return R.layout.item_medication;
    }

    @Override
    protected void onBindData(ViewHolder holder, final Questionnaire questionnaire, int position) {
        // The answers are parsed again on every bind, and unanswered columns get no entry in the
        // map.
        HashMap<Integer, String> data = parseData(questionnaire);
        for (int i = 0; columns != null && i < columns.size(); i++) {
            // This relies on createViewHolder having added exactly one child per column.
            TextView textView = (TextView) holder.llColumns.getChildAt(i);
            // A column with no answer gets null, which TextView shows as empty text, so a recycled
            // cell does not keep an old value.
            textView.setText(data.get(columns.get(i).getQuestionId()));
        }
        // The listener is set again on every bind, so a recycled row deletes the questionnaire it
        // currently shows.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeletedItemListener != null) {
                    onDeletedItemListener.onDeletedItem(questionnaire);
                }
            }
        });
    }

    /**
     * Answers of the questionnaire by question id, for the questions that have a column.
     */
    private HashMap<Integer, String> parseData(Questionnaire questionnaire) {
        HashMap<Integer, String> map = new HashMap<>();
        // No columns, or no answers, gives an empty map.
        if (columns == null || TextUtils.isEmpty(questionnaire.answers)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(questionnaire.answers);
            JSONArray questions = json.getJSONArray("questions");
            for (int i = 0; i < questions.length(); i++) {
                json = questions.getJSONObject(i);
                // An id that optInt cannot read is tried as a string with NumberUtil, and -1 still
                // means the entry is skipped.
                int id = json.optInt("id", -1);
                if (id == -1) {
                    id = NumberUtil.parseInt(json.optString("id"), -1);
                }
                String value = json.optString("answer");
                if (id != -1 && !TextUtils.isEmpty(value)) {
                    // For example, {"questions":[{"id":7,"answer":"10 mg"}]} with a column for
                    // question 7 gives {7:"10 mg"}. A later entry with the same id overwrites the
                    // earlier one.
                    for (Column column : columns) {
                        if (id == column.getQuestionId()) {
                            map.put(id, value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error keeps the answers read so far. A missing "questions" array gives an
            // empty map.
            e.printStackTrace();
        }
        return map;
    }

    static class ViewHolder extends BaseViewHolder {
        LinearLayout llColumns;
        View btnDelete;

        ViewHolder(View view) {
            llColumns = view.findViewById(R.id.llColumns);
            btnDelete = view.findViewById(com.ralbelor.clickdermplus.R.id.btnDelete);
        }
    }
}
