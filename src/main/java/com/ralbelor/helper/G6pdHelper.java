/*
 * Opens the ClassicBluetoothActivity screen from a questionnaire and turns the G6PD and hemoglobin
 * readings it returns into answer strings for questionnaire questions. handleUri stores the
 * incoming URI and, based on its host, launches the screen for a single record or for the full
 * history. handleResult later routes the returned data by request code. The stored URI supplies
 * the question ids as query parameters, so handleUri must run before the matching handleResult.
 * Shared helpers format the readings and mark out-of-range values, and results reach the
 * G6pdListener as id and answer pairs, or as one row of pairs per record.
 */
package com.ralbelor.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.fragment.questionnaire.BaseQuestionnaireFragment;
import com.ralbelor.util.NumberUtil;
import com.dalverex.g6pdlibrary.ClassicBluetoothActivity;
import com.dalverex.g6pdlibrary.model.DeviceModel;
import com.dalverex.g6pdlibrary.model.G6PDModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class G6pdHelper {
    /**
     * The two request codes let handleResult tell which launch a result belongs to.
     */
    private static final int G6PD_REQUEST_CODE = 805;
    private static final int G6PD_HISTORY_REQUEST_CODE = 806;
    /**
     * Set by handleUri and read by both result handlers for their question id parameters; each new
     * handleUri call replaces it.
     */
    private Uri processingUri;
    private G6pdListener listener;
    private BaseQuestionnaireFragment questionnaireFragment;

    public G6pdHelper(G6pdListener listener, BaseQuestionnaireFragment questionnaireFragment) {
        this.listener = listener;
        this.questionnaireFragment = questionnaireFragment;
    }

    public void handleUri(Uri uri) {
        this.processingUri = uri;
        try {
            // A URI without a host makes the switch throw, and the catch turns that into the
            // unknown-error toast; any other host does nothing.
            switch (uri.getHost()) {
                case "g6pd":
                    openG6pd(questionnaireFragment);
                    break;
                case "g6pd_all":
                    openG6pdHistory(questionnaireFragment);
                    break;
            }
        } catch (Exception ignored) {
            Toast.makeText(questionnaireFragment.getActivity(), questionnaireFragment.getActivity().getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }
    }

    private void openG6pd(Fragment fragment) {
        Intent glucometerIntent = new Intent(fragment.getActivity(), ClassicBluetoothActivity.class);
        // allRecords is false here and true in openG6pdHistory; the two kinds of result are read
        // from the record and records extras respectively.
        glucometerIntent.putExtra("allRecords", false);
        // Started from the fragment, so the result comes back to that fragment tagged with this
        // request code.
        fragment.startActivityForResult(glucometerIntent, G6PD_REQUEST_CODE);
    }

    private void openG6pdHistory(Fragment fragment) {
        Intent glucometerIntent = new Intent(fragment.getActivity(), ClassicBluetoothActivity.class);
        glucometerIntent.putExtra("allRecords", true);
        fragment.startActivityForResult(glucometerIntent, G6PD_HISTORY_REQUEST_CODE);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, results without data, and unknown request codes are all ignored.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        switch (requestCode) {
            case G6PD_REQUEST_CODE:
                handleG6pdIntent(data);
                break;
            case G6PD_HISTORY_REQUEST_CODE:
                handleG6pdHistoryIntent(data);
                break;
        }
    }

    private String getG6pdValue(double g6pdUghbValue, double hemoglobinTHbgdlValue) {
        // The G6PD ceiling is checked first, so a reading above 20 gives [HI] even when hemoglobin
        // is out of range; otherwise hemoglobin outside 4 to 25 gives [NA]. Example: 25 with
        // hemoglobin 30 gives [HI], 10 with hemoglobin 3 gives [NA], and 9.126 with hemoglobin 14
        // gives 9.13.
        if (g6pdUghbValue > 20) {
            return "[HI]";
        } else if (hemoglobinTHbgdlValue < 4 || hemoglobinTHbgdlValue > 25) {
            return "[NA]";
        } else {
            return new DecimalFormat("#.##").format(g6pdUghbValue);
        }
    }


    private String getHemoglobinValue(double hemoglobinTHbgdlValue) {
        // The bounds 4 and 25 count as in range and are formatted, so 4 gives "4" and 13.5 gives
        // "13.5"; only values beyond them become [LO] or [HI].
        if (hemoglobinTHbgdlValue < 4) {
            return "[LO]";
        } else if (hemoglobinTHbgdlValue > 25) {
            return "[HI]";
        } else {
            return new DecimalFormat("#.##").format(hemoglobinTHbgdlValue);
        }
    }

    private String convertDateFormat(String timeString) {
        try {
            // Device times arrive as year-month-day with 24-hour time; the output uses the app's
            // date pattern followed by 12-hour time, so 21:35:40 becomes 09:35 PM.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = inputFormat.parse(timeString);
            String outFormat = String.format("%s %s", ClickApplication.getDateFormat(), "hh:mm a");
            SimpleDateFormat dateFormat = new SimpleDateFormat(outFormat, Locale.US);
            return dateFormat.format(date);
        } catch (Exception ignored) {
        }
        // If parsing or formatting fails, the device string is returned unchanged rather than
        // dropped.
        return timeString;
    }

    private void handleG6pdIntent(Intent data) {
        String g6pdRecord = data.getStringExtra("record");
        // The record and the device come back as JSON strings in the result extras and are parsed
        // with Gson.
        G6PDModel g6PDModel = new Gson().fromJson(g6pdRecord, G6PDModel.class);

        String deviceRecord = data.getStringExtra("device");
        DeviceModel deviceModel = new Gson().fromJson(deviceRecord, DeviceModel.class);
        String deviceId = deviceModel.getId();
        double g6pdUghbValue = g6PDModel.getG6pdUghbValue();
        double hemoglobinTHbgdlValue = g6PDModel.getHemoglobinTHbgdlValue();
        int temperature = g6PDModel.getTemperature();
        String time = convertDateFormat(g6PDModel.getUpdatedTime());
        // Each target question id comes from the URI stored by handleUri, with one query parameter
        // per value.
        Integer g6pdQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("g6pdQuestionId"));
        Integer hemoglobinQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("hemoglobinQuestionId"));
        Integer temperatureQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("temperatureQuestionId"));
        Integer timeQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("timeQuestionId"));
        Integer deviceQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("deviceQuestionId"));

        if (listener != null) {
            // Each answer is paired with its question id; the temperature is passed as its integer
            // text and the device by its id.
            listener.onSetG6pdResult(g6pdQuestionId,
                    getG6pdValue(g6pdUghbValue, hemoglobinTHbgdlValue),
                    hemoglobinQuestionId,
                    getHemoglobinValue(hemoglobinTHbgdlValue),
                    temperatureQuestionId,
                    String.valueOf(temperature),
                    timeQuestionId, time,
                    deviceQuestionId, deviceId);
        }
    }


    private void handleG6pdHistoryIntent(Intent data) {
        String g6pdRecords = data.getStringExtra("records");
        // A TypeToken keeps the element type, so Gson builds a list of G6PDModel from the records
        // JSON array.
        Type listType = new TypeToken<ArrayList<G6PDModel>>() {
        }.getType();
        List<G6PDModel> g6PDModels = new Gson().fromJson(g6pdRecords, listType);

        String deviceRecord = data.getStringExtra("device");
        DeviceModel deviceModel = new Gson().fromJson(deviceRecord, DeviceModel.class);
        String deviceId = deviceModel.getId();

        Integer tableQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("tableQuestionId"));
        Integer idSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("idSubQuestionId"));
        Integer g6pdSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("g6pdSubQuestionId"));
        Integer hemoglobinSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("hemoglobinSubQuestionId"));
        Integer timeSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("timeSubQuestionId"));
        Integer temperatureSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("temperatureSubQuestionId"));
        Integer deviceSubQuestionId = NumberUtil.parseInt(processingUri.getQueryParameter("deviceSubQuestionId"));
        // Holds one entry per record, in the order the records were returned.
        List<Pair<List<Integer>, List<String>>> sequenceList = new ArrayList<>();
        for (G6PDModel g6PDModel : g6PDModels) {
            List<Integer> subQuestionIds = new ArrayList<>();
            List<String> answers = new ArrayList<>();

            // Sub-questions whose parameter yields null are left out of both lists. The rest are
            // added in a fixed order: id, G6PD, hemoglobin, time, temperature, device. This keeps
            // the two lists index-aligned; for example, with only the G6PD and time ids present,
            // each pair is [g6pdId, timeId] with [value, formatted time].
            if (idSubQuestionId != null) {
                subQuestionIds.add(idSubQuestionId);
                // The id column holds the record's sequence number as text.
                answers.add(String.valueOf(g6PDModel.getSequenceNumber()));
            }

            if (g6pdSubQuestionId != null) {
                subQuestionIds.add(g6pdSubQuestionId);
                answers.add(getG6pdValue(g6PDModel.getG6pdUghbValue(), g6PDModel.getHemoglobinTHbgdlValue()));
            }

            if (hemoglobinSubQuestionId != null) {
                subQuestionIds.add(hemoglobinSubQuestionId);
                answers.add(getHemoglobinValue(g6PDModel.getHemoglobinTHbgdlValue()));
            }

            if (timeSubQuestionId != null) {
                subQuestionIds.add(timeSubQuestionId);
                answers.add(convertDateFormat(g6PDModel.getUpdatedTime()));
            }

            if (temperatureSubQuestionId != null) {
                subQuestionIds.add(temperatureSubQuestionId);
                answers.add(String.valueOf(g6PDModel.getTemperature()));
            }

            if (deviceSubQuestionId != null) {
                subQuestionIds.add(deviceSubQuestionId);
                answers.add(deviceId);
            }

            sequenceList.add(new Pair<>(subQuestionIds, answers));
        }

        if (listener != null) {
            // Delivers all rows at once, together with the table question id.
            listener.onSetGlucometerResults(tableQuestionId, sequenceList);
        }
    }

    /**
     * Receives the formatted readings; each Integer is a question id taken from the URI, and the
     * String after it is that question's answer.
     */
    public interface G6pdListener {
        void onSetG6pdResult(Integer g6pdQuestionId,
                             String g6pd,
                             Integer hemoglobinQuestionId,
                             String hemoglobin,
                             Integer temperatureQuestionId,
                             String temperature,
                             Integer timeQuestionId,
                             String time,
                             Integer deviceQuestionId,
                             String device);

        void onSetGlucometerResults(Integer tableQuestionId, List<Pair<List<Integer>, List<String>>> sequenceList);
    }

    private List<G6PDModel> fakeRecords() {
        List<G6PDModel> g6PDModels = new ArrayList<>();
        G6PDModel g6PDModel;
        for (int i = 0; i < 2; i++) {
            g6PDModel = new G6PDModel();
            g6PDModel.setUpdatedTime("2019-05-29 21:35:40");
            g6PDModel.setG6pdUghbValue(50 + i);
            g6PDModel.setHemoglobinTHbgdlValue(100);
            g6PDModels.add(g6PDModel);
        }
        return g6PDModels;
    }

    private DeviceModel fakeDevice() {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setId("1234");
        deviceModel.setName("G6PD");
        return deviceModel;
    }
}
