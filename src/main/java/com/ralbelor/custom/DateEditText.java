/*
 * Turns an edit field into a masked MM/DD/YYYY date entry that reformats itself after every
 * keystroke. A text watcher strips the input to digits and pads the missing positions with gray
 * placeholder letters. It checks the month, day and year, shows an error on bad parts, and moves
 * the cursor past the inserted slashes. Each pass stores the parsed date, or null while the entry
 * is incomplete or invalid, and passes it to the registered listener.
 */
package com.ralbelor.custom;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * DateEditText has fixed length of "MM/DD/YYYY" and using a text watcher it validates the date format against
 * given range and make sure the date is correct
 * */
public class DateEditText extends AppCompatEditText {

    /**
     * Inclusive bounds for a full four-digit year; a year outside them marks the field invalid.
     */
    private static final int MAX_YEAR = 2999;
    private static final int MIN_YEAR = 1900;

    private OnDateChangedListener listener;
    /**
     * Last validated date; it is null whenever the digits do not yet form a complete valid date.
     */
    private Date date;

    public DateEditText(Context context) {
        super(context);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new MMTextWatcher());
    }

    private class MMTextWatcher implements TextWatcher {

        /**
         * Last text this watcher wrote. It is used to recognise the watcher's own setText call and
         * to compare the digits before and after an edit.
         */
        private String current = "";
        /**
         * Placeholder letters appended after the typed digits, so the mask always has eight
         * positions.
         */
        private String mmddyyyy = "MMDDYYYY";
        private String format = "MMddyyyy";
        private Calendar cal;

        public MMTextWatcher() {
            cal = Calendar.getInstance();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The setText call below re-enters this method, and this equality check stops that
            // nested call from reformatting again.
            if (!s.toString().equals(current)) {
                String clean = s.toString().replaceAll("[^\\d.]", "");
                String cleanC = current.replaceAll("[^\\d.]", "");

                int cl = clean.length();
                // The cursor position is the digit count plus one for each slash already passed.
                // For example, three digits give 3 plus 1 for the slash after the month, so the
                // cursor lands at position 4, after "12/3".
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }
                //Fix for pressing delete next to a forward slash
                if (clean.equals(cleanC)) sel--;

                if (clean.length() < 8) {
                    if (clean.length() >= 4) {
                        // Digits three and four are the day part. Only the 1 to 31 range is
                        // checked here, because the exact month length is known only once the year
                        // is typed.
                        int mm = Integer.parseInt(clean.substring(2, 4));
                        if ((mm < 1 || mm > 31)) {
                            clean = clean.substring(0, 4);
                            setError("Please enter a valid date");
                            sel = clean.length() + 1;
                            clean += mmddyyyy.substring(clean.length());
                            date = null;
                            onDateSet();
                        } else {
                            clean += mmddyyyy.substring(clean.length());
                            date = null;
                            onDateSet();
                        }
                    } else if (clean.length() >= 2) {
                        int mm = Integer.parseInt(clean.substring(0, 2));
                        // A month outside 1 to 12 drops any later digits and leaves the cursor
                        // right after the month.
                        if (mm < 1 || mm > 12) {
                            clean = clean.substring(0, 2);
                            setError("Please enter a valid date");
                            sel = clean.length();
                            clean += mmddyyyy.substring(clean.length());
                            date = null;
                            onDateSet();
                        } else {
                            clean += mmddyyyy.substring(clean.length());
                            date = null;
                            onDateSet();
                        }
                    } else {
                        clean += mmddyyyy.substring(clean.length());
                        date = null;
                        onDateSet();
                    }
                } else {
                    // With eight or more digits, positions five to eight are read as the year. Any
                    // further digits are cut off when the text is rebuilt.
                    int year = Integer.parseInt(clean.substring(4, 8));
                    if (year < MIN_YEAR || year > MAX_YEAR) {
                        setError("Please enter a valid date");
                        clean = clean.substring(0, 8);
                        sel = clean.length() + 2;
                        date = null;
                        onDateSet();
                    } else {
                        int mon = Integer.parseInt(clean.substring(0, 2));
                        int day = Integer.parseInt(clean.substring(2, 4));

                        // The month is clamped to 1..12 only to set up the calendar. The unclamped
                        // value is still checked below, so month 13 still fails.
                        int calMon = mon;
                        if (calMon > 12) calMon = 12;
                        if (calMon < 1) calMon = 1;

                        // The day is set to 1 first so that setting the month cannot roll over,
                        // for example from a 31st into a shorter month.
                        cal.set(Calendar.DATE, 1);
                        cal.set(Calendar.MONTH, calMon - 1);
                        cal.set(Calendar.YEAR, year);
                        // the year is set so that the maximum day below accounts for leap years

                        if (mon >= 1 && mon <= 12 && day >= 1 && day <= cal.getActualMaximum(Calendar.DATE)) {
                            // Reached only when the day fits the month. For example, 02/29/2024
                            // passes because February 2024 has 29 days, while 02/29/2023 takes the
                            // error branch.
                            setError(null);
                            clean = String.format("%02d%02d%02d", mon, day, year);
                            try {
                                // Parsing the rebuilt eight digits with the MMddyyyy pattern
                                // produces the Date sent to the listener.
                                date = new SimpleDateFormat(format, Locale.ENGLISH).parse(clean);
                                onDateSet();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setError("Please enter a valid date");
                            clean = clean.substring(0, 8);
                            sel = clean.length() + 2;
                            date = null;
                            onDateSet();
                        }
                    }
                }

                // Every branch leaves at least eight characters, digits or placeholders, so these
                // substrings exist and the result is ten characters long.
                clean = String.format("%s/%s/%s", clean.substring(0, 2), clean.substring(2, 4), clean.substring(4, 8));

                sel = sel < 0 ? 0 : sel;
                current = clean;
                Spannable spannable = new SpannableString(current);
                for (int i = 0; i < current.length(); i++) {
                    if (current.charAt(i) == 'D' || current.charAt(i) == 'M' || current.charAt(i) == 'Y' || current.charAt(i) == 'A') {
                        spannable.setSpan(new ForegroundColorSpan(Color.LTGRAY), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                setText(spannable);
                // Keeps the cursor inside the text. For example, twelve pasted digits give a
                // computed position of 12 plus 2 slashes, which is 14, against a ten-character
                // text.
                setSelection(sel < current.length() ? sel : current.length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The mask itself contains no digits, so a field showing only placeholders counts as
            // empty and its error is cleared.
            if (TextUtils.isEmpty(s.toString().replaceAll("[^\\d.]", ""))) { // allow empty field
                setError(null);
            }
        }

    }

    /**
     * Called on most reformats, so the listener also receives null while the entry is incomplete
     * or invalid.
     */
    private void onDateSet() {
        if (listener != null) {
            listener.onDateChanged(date);
        }
    }

    public void setListener(OnDateChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Notifies users when date is validated and set
     */
    public interface OnDateChangedListener {
        /**
         * Receives null when the current text is not a complete valid date.
         */
        void onDateChanged(Date date);
    }

}
