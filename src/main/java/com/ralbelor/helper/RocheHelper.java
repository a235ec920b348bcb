/*
 * Starts the glucometer connection screen from the questionnaire fragment, asking for either one
 * reading or the full history depending on the URI host. It keeps that URI for later. When the
 * fragment forwards its activity result to handleResult, the helper parses the JSON extra with
 * Gson, maps the readings onto question ids taken from the URI's query parameters, and hands them
 * to the listener. handleUri must run on the same instance before handleResult, because
 * processingUri is only set there.
 */
package com.ralbelor.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.util.DateUtil;
import com.ralbelor.util.NumberUtil;
import com.dalverex.rocheblelibrary.activity.ConnectActivity;
import com.dalverex.rocheblelibrary.model.GlucoseRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RocheHelper {

    /**
     * The two request codes tell the launches apart; handleResult switches on them, so the
     * fragment must pass the request code through unchanged.
     */
    private static final int GLUCOSE_REQUEST_CODE = 805;
    private static final int GLUCOSE_HISTORY_REQUEST_CODE = 806;

    /**
     * Set by handleUri and read by both result handlers to find the question ids; it is never
     * cleared, so a later result is mapped with the most recent URI.
     */
    private Uri processingUri;

    private BaseQuestionnaireFragment questionnaireFragment;
    private RocheListener listener;

    public RocheHelper(RocheListener listener, BaseQuestionnaireFragment questionnaireFragment) {
        this.listener = listener;
        this.questionnaireFragment = questionnaireFragment;
    }

    /**
     * The host picks the flow: "glucometer" asks for one reading and "glucometer_all" for the
     * history. Any other host starts nothing, but processingUri is still replaced. A null host
     * makes the string switch throw, and the catch turns that into the unknown-error toast, as it
     * does for any failure to start the activity.
     */
    public void handleUri(Uri uri) {
        processingUri = uri;

        try {
            switch (uri.getHost()) {
                case "glucometer":
                    openGlucometer(questionnaireFragment);
                    break;
                case "glucometer_all":
                    openGlucometerHistory(questionnaireFragment);
                    break;
            }
        } catch (Exception e) {
            Toast.makeText(questionnaireFragment.getActivity(), questionnaireFragment.getActivity().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starting through the fragment routes the result back to the fragment's onActivityResult; the
     * "allRecords" extra chooses between one record and all records.
     */
    private void openGlucometer(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ConnectActivity.class);
        intent.putExtra("allRecords", false);
        fragment.startActivityForResult(intent, GLUCOSE_REQUEST_CODE);
    }

    private void openGlucometerHistory(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), ConnectActivity.class);
        intent.putExtra("allRecords", true);
        fragment.startActivityForResult(intent, GLUCOSE_HISTORY_REQUEST_CODE);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, results without data and results with no request URI (as after the
        // helper is recreated) are dropped without telling the listener.
        if (resultCode == Activity.RESULT_OK && data != null && processingUri != null) {
            // Request codes other than these two are ignored, so a caller may forward every
            // activity result here.
            switch (requestCode) {
                case GLUCOSE_REQUEST_CODE:
                    handleGlucometerIntent(data);
                    break;
                case GLUCOSE_HISTORY_REQUEST_CODE:
                    handleGlucometerHistoryIntent(data);
                    break;
            }
        }
    }

    /**
     * Reads one GlucoseRecord as JSON from the "record" extra; a missing or empty extra returns
     * without calling the listener.
     */
    private void handleGlucometerIntent(Intent data) {
        String json = data.getStringExtra("record");

        if (TextUtils.isEmpty(json)) return;

        final Gson gson = new Gson();
        GlucoseRecord record = gson.fromJson(json, GlucoseRecord.class);
        Log.d("DEBUG", String.valueOf(record.getGlucoseConcentration()));

        float glucoseConcentration = record.getGlucoseConcentration();
        String unit = record.getUnitName();

        // Question ids come from the URI that launched this flow, not from the result intent.
        Integer glucoseQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("glucoseQuestionId"));
        Integer unitQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("unitQuestionId"));

        // A concentration of zero or below is reported as the text "LO". Positive values are
        // formatted with "#.##", so 5.678 becomes "5.68" and 6.0 becomes "6".
        if (listener != null)
            listener.onSetGlucometerResult(glucoseQuestionId, glucoseConcentration > 0 ? new DecimalFormat("#.##").format(glucoseConcentration) : "LO", unitQuestionId, unit);
    }

    /**
     * Reads the "records" extra as a JSON array; the TypeToken carries the
     * ArrayList<GlucoseRecord> element type that Gson cannot get from the erased List.
     */
    private void handleGlucometerHistoryIntent(Intent data) {
        String json = data.getStringExtra("records");

        if (TextUtils.isEmpty(json)) return;

        final Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<GlucoseRecord>>(){}.getType();
        List<GlucoseRecord> records = gson.fromJson(json, listType);

        Integer tableQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("tableQuestionId"));
        Integer dateSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("dateSubQuestionId"));
        Integer glucoseSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("glucoseSubQuestionId"));
        Integer unitSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("unitSubQuestionId"));

        // Each row is a pair of parallel lists in which ids[i] is the sub-question answered by
        // values[i]. A sub-question whose id is null is left out of every row; with only date and
        // glucose ids, a row looks like ([dateId, glucoseId], [date, "5.6"]).
        List<Pair<List<Integer>, List<String>>> results = new ArrayList<>();

        DecimalFormat df = new DecimalFormat("#.##");

        for (GlucoseRecord record: records) {
            Log.d("DEBUG", String.valueOf(record.getGlucoseConcentration()));

            List<Integer> ids = new ArrayList<>();
            List<String> values = new ArrayList<>();

            if (dateSubQuestionId != null) {
                ids.add(dateSubQuestionId);
                // A record without a time gets an empty date string, so the row keeps its shape.
                values.add(record.getTime() != null ? DateUtil.dateToString(record.getTime().getTime(), ClickApplication.getDateFormat()) : "");
            }

            if (glucoseSubQuestionId != null) {
                ids.add(glucoseSubQuestionId);
                float gConcentration = record.getGlucoseConcentration();
                values.add(gConcentration > 0 ? df.format(gConcentration) : "LO");
            }

            if (unitSubQuestionId != null) {
                ids.add(unitSubQuestionId);
                // String.valueOf turns a null unit name into the text "null" instead of throwing.
                values.add(String.valueOf(record.getUnitName()));
            }

            results.add(new Pair<>(ids, values));
        }

        // The listener gets one row per record in input order; an empty array still delivers an
        // empty list.
        if (listener != null)
            listener.onSetGlucometerResults(tableQuestionId, results);
    }

    private List<GlucoseRecord> fakeRecords() {
        List<GlucoseRecord> res = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            GlucoseRecord record = new GlucoseRecord();
            record.setTime(Calendar.getInstance());
            record.setGlucoseConcentration(50 + i);
            record.setUnit(1);
            res.add(record);
        }

        return res;
    }

    /**
     * Single readings arrive through onSetGlucometerResult, and history rows through
     * onSetGlucometerResults with the table question id.
     */
    public interface RocheListener {
        void onSetGlucometerResult(Integer glucoseQuestionId, String glucoseConcentration, Integer unitQuestionId, String unit);
        void onSetGlucometerResults(Integer tableQuestionId, List<Pair<List<Integer>, List<String>>> results);
    }
}
