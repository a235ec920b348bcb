/*
 * A read-only field opens a TimePickerDialog on click. The picked time is stored as the answer in
 * the "hh:mma" form and shown in the spaced "hh:mm a" form. parse reads stored answers in either
 * 12-hour or 24-hour form, so updateView and the dialog's start time also work for answers saved
 * as "HH:mm".
 */
package com.ralbelor.procedure;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Time of day picked from a dialog. The answer is 12-hour "hh:mma", e.g. "09:30AM", the form
 * Event reads for event times.
 */
public class TimeElement extends InputElement implements View.OnClickListener {

    public static final String TIME_FORMAT = "hh:mma";
    /**
     * Locale.US keeps the AM/PM marker in English on any device language, so stored answers read
     * the same everywhere.
     */
    private final DateFormat answerFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
    private final DateFormat humanFormat = new SimpleDateFormat("hh:mm a", Locale.US);

    public TimeElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
    }

    @Override
    protected View createView() {
        et = new EditText(mContext);
        int pad = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
        et.setPadding(pad, et.getPaddingTop(), pad, et.getPaddingBottom());
        et.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        // Not focusable, so no keyboard opens; a tap goes to onClick instead.
        et.setFocusable(false);
        et.setClickable(true);
        et.setHint("hh:mm");
        et.setOnClickListener(this);
        et.setEnabled(!viewOnly);
        setTextSize(et);
        return encapsulateQuestion(et);
    }

    @Override
    public void updateView() {
        Calendar time = parse(answer.getAnswer());
        et.setText(time != null ? humanFormat.format(time.getTime()) : "");
    }

    /**
     * Accepts "hh:mma" and 24-hour "HH:mm". Anything else gives null.
     */
    private Calendar parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // Only the hour and minute are used; the date part of the parsed value is not read.
        Calendar calendar = Calendar.getInstance();
        try {
            // "09:30AM" parses here; "14:05" fails because the marker is missing, and goes to the
            // 24-hour fallback.
            calendar.setTime(answerFormat.parse(text.trim()));
            return calendar;
        } catch (ParseException e) {
            try {
                calendar.setTime(new SimpleDateFormat("HH:mm", Locale.US).parse(text.trim()));
                return calendar;
            } catch (ParseException ignored) {
                return null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Calendar time = parse(answer.getAnswer());
        if (time == null) {
            // With no readable answer the dialog opens at the current time.
            time = Calendar.getInstance();
        }
        new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar picked = Calendar.getInstance();
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
                picked.set(Calendar.MINUTE, minute);
                isUserInput = true;
                // Picking 14:05 stores "02:05PM", and updateView then shows "02:05 PM".
                answer.setAnswer(answerFormat.format(picked.getTime()));
                // The field is refreshed before listeners hear of the change.
                updateView();
                onAnswerChanged();
            }
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), false).show();
    }
}
