/*
 * Lists every time-zone id the device reports in a spinner and mirrors the selection to and from
 * the answer. The constructor sets the answer to the device's current zone before any view exists.
 * updateView moves the spinner only when the stored id is in the list and not already selected,
 * and a pick that equals the answer changes nothing.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralbelor.model.Procedure;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time-zone id picked from the zones the device knows, e.g. "Europe/Paris". It starts at the
 * device's own zone.
 */
public class TimeZoneElement extends ProcedureElement implements AdapterView.OnItemSelectedListener {

    private Spinner spinner;
    private List<String> zones;

    public TimeZoneElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
        // Arrays.asList gives a fixed-size list over the id array, which the adapter only reads.
        zones = Arrays.asList(TimeZone.getAvailableIDs());
        answer.setAnswer(TimeZone.getDefault().getID(), false);
    }

    @Override
    protected View createView() {
        spinner = new Spinner(mContext);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, zones);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setEnabled(!viewOnly);
        updateView();
        spinner.setOnItemSelectedListener(this);
        return encapsulateQuestion(spinner);
    }

    @Override
    public void updateView() {
        // An id the device does not know gives -1 and leaves the spinner where it is.
        int index = zones.indexOf(answer.getAnswer());
        if (index >= 0 && spinner.getSelectedItemPosition() != index) {
            spinner.setSelection(index);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String zone = zones.get(position);
        // TextUtils.equals also handles a null answer, so the first real pick is always stored.
        if (!TextUtils.equals(zone, answer.getAnswer())) {
            isUserInput = true;
            answer.setAnswer(zone);
            onAnswerChanged();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
