/*
 * Keeps a spinner and the answer in step in both directions: updateView selects the row that holds
 * the stored answer, and a pick writes that row's name back and calls onAnswerChanged. createView
 * must run before updateView, which uses the spinner it creates.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dropdown of states. The first row is the "choose" placeholder and leaves the answer empty;
 * the answer is the state's name.
 */
public class StateListElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {

    private Spinner spinner;
    private List<String> states = new ArrayList<String>();

    public StateListElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
        // The placeholder takes position 0, so each state name sits one position after its place
        // in the resource array.
        states.add(context.getString(R.string.choose_option));
        states.addAll(Arrays.asList(context.getResources().getStringArray(R.array.state_list_names)));
    }

    @Override
    protected View createView() {
        spinner = new Spinner(mContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, states);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(!viewOnly);
        updateView();
        spinner.setOnItemSelectedListener(this);
        return encapsulateQuestion(spinner);
    }

    @Override
    public void updateView() {
        // indexOf gives -1 for an empty or unlisted answer, and both cases fall to row 0.
        int index = states.indexOf(answer.getAnswer());
        // Abbreviations such as "CA" are not listed, so they show the placeholder.
        spinner.setSelection(index > 0 ? index : 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 maps to "", so picking the placeholder clears an earlier answer.
        String state = position == 0 ? "" : states.get(position);
        // A selection that matches the current answer, such as one made by updateView, changes
        // nothing and fires no change.
        if (!state.equals(answer.getAnswer())) {
            isUserInput = true;
            answer.setAnswer(state);
            onAnswerChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
