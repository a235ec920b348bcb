/*
 * Collects a date for a procedure question through a numeric text field that keeps a two-slash
 * mask with greyed placeholder letters. createView picks month-first or day-first order from the
 * application's date format and attaches the matching watcher. Each keystroke is stripped to
 * digits, checked field by field, padded with the hint text and written back. Once eight valid
 * digits are present, the watcher parses them into date, and onDateSet stores the answer in the
 * application format and runs the configured date validators. updateView goes the other way,
 * parsing a stored answer and showing it as digits; losing focus with an error pulls focus back.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.model.Procedure;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDateElement extends InputElement implements ITextEntryElement {

    /**
     * Parsed value of the current entry; the watchers set it only when eight digits pass all
     * checks and null otherwise, and validateDate reads it for the validators.
     */
    private Date date;
    /**
     * Format the stored answer uses, built from the application date format; also the fallback
     * parser in updateView.
     */
    private DateFormat answerFormat;
    /**
     * Digit-only pattern (MMddyyyy or ddMMyyyy) matching the eight digits the watchers assemble,
     * used both to parse typed input and to display a stored date.
     */
    private DateFormat humanFormat;
    /**
     * Holds either MM_FORMAT or DD_FORMAT once createView has run.
     */
    private String dateFormat;

    /**
     * Validators taken from question entries tagged "date", checked against date in validateDate.
     */
    private List<DateTimeElement.DateValidator> dateValidators;

    private static final String MM_FORMAT = "MMddyyyy";
    private static final String DD_FORMAT = "ddMMyyyy";
    /**
     * Inclusive year bounds checked once all eight digits are typed; a year outside them marks the
     * entry invalid.
     */
    private static final int    MAX_YEAR = 2999;
    private static final int    MIN_YEAR = 1900;

    public NewDateElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);
    }

    @Override
    protected void checkValidators(JSONArray v) {
        // Runs the base handling first, then collects date validators from the same array.
        super.checkValidators(v);
        dateValidators = new ArrayList<>();

        for (int i = 0; i < v.length(); i++) {
            // Entries that are not arrays are skipped.
            JSONArray inner = v.optJSONArray(i);

            if (inner != null) {
                for (int j = 0; j < inner.length(); j++) {
                    // An inner array with "date" at any position becomes one validator built from
                    // the whole array; the break keeps a second "date" in the same array from
                    // adding it twice.
                    if (inner.optString(j).equals("date")) {
                        dateValidators.add(new DateTimeElement.DateValidator(inner, ClickApplication.getDateFormat()));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected View createView() {
        String dateFormal = ClickApplication.getDateFormat();
        answerFormat = new SimpleDateFormat(dateFormal, Locale.US);

        // Month-first order is used only when the format's letters, with '-' and '/' removed,
        // equal MMddyyyy ignoring case, e.g. "MM/dd/yyyy". Every other format, including
        // "yyyy-MM-dd", falls to day-first.
        if (dateFormal.replace("-", "").replace("/","").equalsIgnoreCase(MM_FORMAT))
            dateFormat = MM_FORMAT;
        else
            dateFormat = DD_FORMAT;
        humanFormat = new SimpleDateFormat(dateFormat, Locale.US);

        et = new EditText(mContext);
        int pad = mContext.getResources().getDimensionPixelOffset(R.dimen.edit_text_padding);
        // Replaces only the horizontal padding, keeping the vertical padding.
        et.setPadding(pad, et.getPaddingTop(), pad, et.getPaddingBottom());
        et.setBackgroundResource(R.drawable.rounded_corner_edit_text);
        // Set before a watcher is attached, so this text reaches the field unformatted.
        et.setText(answer.getAnswer());
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        setTextSize(et);

        if(dateFormat.equals(DD_FORMAT)) {
            et.addTextChangedListener(new DDTextWatcher());
        }else {
            et.addTextChangedListener(new MMTextWatcher());
        }

        if (answer == null || TextUtils.isEmpty(answer.getAnswer()))
            et.setText(dateFormat.toUpperCase());

        et.setOnFocusChangeListener(this);
        et.setEnabled(!viewOnly);

        return encapsulateQuestion(et);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        super.onFocusChange(v, hasFocus);
        if (!hasFocus) {
            String error = validateDate();
            et.setError(error);
            // The refocus is posted so it runs after the current focus change has finished,
            // keeping the user on the field until the date is fixed.
            if (error != null)
                et.post(new Runnable() {
                    @Override
                    public void run() {
                        et.requestFocus();
                    }
                });
        }
    }

    @Override
    public void updateView() {
        if (answer != null && answerFormat != null) {
            try {
                String field = answer.getAnswer().trim();
                if (!TextUtils.isEmpty(field)) {
                    // A hyphen after the fourth character marks an ISO answer. "2024-02-29" has it
                    // at index 4 and uses the yyyy-MM-dd parser, while "02-29-2024" has it at 2
                    // and goes to answerFormat.
                    if (field.indexOf('-') > 3 ) {
                        date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(field);
                    } else {
                        date = answerFormat.parse(field);
                    }
                }
            } catch (ParseException ex) {
                // text is invalid, reset date
                date = null;
            }
        }

        if (answer == null) {
            date = null;
        }

        // Writing the digits fires the watcher, which re-adds the slashes; e.g. 29 Feb 2024 in
        // month-first order shows as 02292024 and becomes 02/29/2024.
        if (date != null)
            et.setText(humanFormat.format(date));
    }

    /**
     * Called by the watchers after each processed change. It stores the date in answerFormat and
     * refreshes the error, or clears the answer while the entry is incomplete or invalid.
     */
    private void onDateSet() {
        if (date != null) {
            answer.setAnswer(answerFormat.format(date));
            String error = validateDate();
            et.setError(error);
        } else
            answer.setAnswer("");
    }

    /**
     * Returns an error message or null. Text with no digits, such as the bare placeholder, counts
     * as empty and passes, and one to seven digits fail. With a parsed date, the first failing
     * validator's message is returned.
     */
    public String validateDate() {
        String raw = et.getText().toString().trim();
        raw = raw.replaceAll("[^\\d.]", "");
        if (raw.length() > 0) {
            if (raw.length() < 8)
                return "Date is invalid";
            else if (date != null && dateValidators != null && !dateValidators.isEmpty()) {
                for (DateTimeElement.DateValidator validator : dateValidators) {
                    if (!validator.isValidate(date))
                        return validator.getErrorMessage();
                }
                // All validators passed, so the question label goes back to its normal colour.
                tvQuestion.setTextColor(mContext.getResources().getColor(R.color.procedure_text_color));
            }
        }

        return null;
    }

    @Override
    public String validateRange() {
        // Range checking for this element is the date check.
        return validateDate();
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean validate() {
        // The date check runs only when the base checks pass, and a failure turns the question
        // label red.
        boolean result = super.validate();
        if (result && validateDate() != null) {
            tvQuestion.setTextColor(mContext.getResources().getColor(R.color.red));
            result = false;
        }

        return result;
    }

    /**
     * Month-first watcher that rebuilds the field as MM/DD/YYYY from whatever digits remain after
     * each change.
     */
    private class MMTextWatcher implements TextWatcher {
        /**
         * Last text this watcher wrote. The change its own setText triggers matches it and is
         * skipped, which stops the recursion.
         */
        private String current = "";
        /**
         * Placeholder text padded after the typed digits. The later 2/2/4 split needs at least
         * eight characters after padding.
         */
        private String mmddyyyy = ClickApplication.getInstance().getString(R.string.date_hint_format);
        /**
         * Reused to find the number of days in the typed month and year.
         */
        private Calendar cal = Calendar.getInstance();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                // The cursor goes after the digits plus one slash for each completed field before
                // the year: 3 digits give 4, 5 digits give 7, and 8 give 10.
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Digits unchanged: step the cursor back
                if (clean.equals(cleanC)) sel--;

                String month;
                String day;
                String year;
                boolean invalid = false;

                // Each branch checks only the newest complete field: the year, and the day against
                // its month, at eight digits; the day at four; the month at two.
                if (clean.length() >= 8) {
                    year = clean.substring(4, 8);
                    int iyear = Integer.parseInt(year);

                    if (iyear < MIN_YEAR || iyear > MAX_YEAR) {
                        et.setError("Please enter a valid date");
                        invalid = true;
                        // On an error the digits are cut back to the checked length, dropping
                        // anything typed past it, and the cursor is put after that field's text.
                        clean = clean.substring(0, 8);
                        sel = clean.length() + 2;
                    }

                    if (!invalid) {

                        //Get day and month
                        month = clean.substring(0, 2);
                        day = clean.substring(2, 4);

                        int imonth = Integer.parseInt(month);
                        int iday = Integer.parseInt(day);

                        //Check if day and month are valid
                        //Set month to December if month is greater than 12
                        if (imonth > 12) imonth = 12;
                        if (imonth < 1) imonth = 1;
                        // The day is set to 1 first so a current day such as 31 cannot roll the
                        // calendar into the next month when the month changes.
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, imonth - 1);
                        cal.set(Calendar.YEAR, iyear);
                        //Reject a day beyond the last day of the month
                        if (iday > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                            et.setError("Please enter a valid date");
                            invalid = true;
                            clean = clean.substring(0, 8);
                            sel = clean.length() + 2;
                        }
                    }
                } else if (clean.length() >= 4) {
                    day = clean.substring(2, 4);
                    int iday = Integer.parseInt(day);
                    if (iday < 1 || iday > 31) {
                        et.setError("Please enter a valid date");
                        invalid = true;
                        clean = clean.substring(0, 4);
                        // Position 5 is just after "MM/DD".
                        sel = clean.length() + 1;
                    }
                } else if (clean.length() >= 2) {
                    month = clean.substring(0, 2);
                    int imonth = Integer.parseInt(month);
                    if (imonth < 1 || imonth > 12) {
                        et.setError("Please enter a valid date");
                        invalid = true;
                        clean = clean.substring(0, 2);
                        sel = clean.length();
                    }
                }

                if (clean.length() >= 8 && !invalid) {
                    //Get month, day and year
                    month = clean.substring(0, 2);
                    day = clean.substring(2, 4);
                    year = clean.substring(4, 8);
                    // Rebuilds the eight digits from their parsed values in the order humanFormat
                    // expects.
                    clean = String.format("%02d%02d%02d", Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(year));
                    et.setError(null);
                    try {
                        date = humanFormat.parse(clean);
                        // Only reached with a full, checked date; onDateSet stores it and applies
                        // the configured validators.
                        onDateSet();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Fills the positions not yet typed with hint characters, so the text keeps
                    // its full length; e.g. with 3 typed digits, hint positions 3 onwards are
                    // appended.
                    clean = clean + mmddyyyy.substring(clean.length());
                    date = null;
                    // Clears the stored answer until the date is complete and valid.
                    onDateSet();
                }

                //Set the cursor to the right value
                sel = sel < 0 ? 0 : sel;
                clean = String.format("%s/%s/%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));
                // Recorded before setText so the change that call triggers is recognised as this
                // watcher's own and ignored.
                current = clean;

                Spannable mySpannable = new SpannableString(current);
                for (int i = 0; i < current.length(); i++) {
                    ForegroundColorSpan fontColor = null;
                    // Only hint characters can be these letters, so this greys the placeholder and
                    // leaves typed digits in the normal colour.
                    if (current.charAt(i) == 'D' || current.charAt(i) == 'M' || current.charAt(i) == 'Y' || current.charAt(i) == 'A') {
                        int color = Color.LTGRAY;
                        fontColor = new ForegroundColorSpan(color);
                        mySpannable.setSpan(fontColor, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                et.setText(mySpannable);
                // Clamped to the text length, so a cursor past the end lands at the end.
                et.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clears any error once every digit has been deleted.
            if (TextUtils.isEmpty(s.toString().replaceAll("[^\\d.]", "")))
                et.setError(null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * Day-first counterpart of MMTextWatcher, with the day in the first two digits and the month
     * in the next two; the checks and cursor handling are the same.
     */
    private class DDTextWatcher implements TextWatcher {
        private String current = "";
        private String ddmmyyyy = ClickApplication.getInstance().getString(R.string.date_hint_format);
        private Calendar cal = Calendar.getInstance();

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Digits unchanged: step the cursor back
                if (clean.equals(cleanC)) sel--;

                String month;
                String day;
                String year;
                boolean invalid = false;

                if (clean.length() >= 8) {
                    year = clean.substring(4, 8);
                    int iyear = Integer.parseInt(year);

                    if (iyear < MIN_YEAR || iyear > MAX_YEAR) {
                        et.setError("Please enter a valid date");
                        invalid = true;
                        clean = clean.substring(0, 8);
                        sel = clean.length() + 2;
                    }

                    if (!invalid) {

                        //Get day and month
                        day = clean.substring(0, 2);
                        month = clean.substring(2, 4);

                        int imonth = Integer.parseInt(month);
                        int iday = Integer.parseInt(day);

                        //Check if day and month are valid
                        //Set month to December if month is greater than 12
                        if (imonth > 12) imonth = 12;
                        if (imonth < 1) imonth = 1;
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.MONTH, imonth - 1);
                        cal.set(Calendar.YEAR, iyear);
                        //Reject a day beyond the last day of the month
                        if (iday > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                            et.setError("Please enter a valid date");
                            invalid = true;
                            clean = clean.substring(0, 8);
                            sel = clean.length() + 2;
                        }
                    }
                } else if (clean.length() >= 4) {
                    // At four digits the month is the newest field here, so it is checked instead
                    // of the day.
                    month = clean.substring(2, 4);
                    int imonth = Integer.parseInt(month);
                    if (imonth < 1 || imonth > 12) {
                        et.setError("Please enter a valid date");
                        invalid = true;
                        clean = clean.substring(0, 4);
                        sel = clean.length() + 1;
                    }
                } else if (clean.length() >= 2) {
                    day = clean.substring(0, 2);
                    int iday = Integer.parseInt(day);
                    if (iday < 1 || iday > 31) {
                        et.setError("Please enter a valid date");
                        invalid = true;
                        clean = clean.substring(0, 2);
                        sel = clean.length();
                    }
                }

                if (clean.length() >= 8 && !invalid) {
                    //Get day, month and year
                    day = clean.substring(0, 2);
                    month = clean.substring(2, 4);
                    year = clean.substring(4, 8);
                    // Rebuilds the digits in ddMMyyyy order for humanFormat.
                    clean = String.format(Locale.getDefault(), "%02d%02d%02d", Integer.parseInt(day), Integer.parseInt(month), Integer.parseInt(year));
                    et.setError(null);
                    try {
                        date = humanFormat.parse(clean);
                        onDateSet();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    clean = clean + ddmmyyyy.substring(clean.length());
                    date = null;
                    onDateSet();
                }

                //Set the cursor to the right value
                sel = sel < 0 ? 0 : sel;
                clean = String.format("%s/%s/%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));
                current = clean;

                Spannable mySpannable = new SpannableString(current);
                for (int i = 0; i < current.length(); i++) {
                    ForegroundColorSpan fontColor = null;
                    if (current.charAt(i) == 'D' || current.charAt(i) == 'M' || current.charAt(i) == 'Y' || current.charAt(i) == 'A') {
                        int color = Color.LTGRAY;
                        fontColor = new ForegroundColorSpan(color);
                        mySpannable.setSpan(fontColor, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                et.setText(mySpannable);
                et.setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString().replaceAll("[^\\d.]", "")))
                et.setError(null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
