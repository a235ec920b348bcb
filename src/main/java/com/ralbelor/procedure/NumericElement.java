/*
 * Validates a numeric text answer against optional bounds and an exact length read from the
 * question JSON. The constructor stores range_min, range_max and digits when present.
 * validateRange parses the entry and returns the first error message, or null when the entry
 * passes.
 */
package com.ralbelor.procedure;

import android.content.Context;
import android.text.TextUtils;

import com.ralbelor.model.Procedure;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NumericElement extends TextEntryElement {

    private Integer digits;
    private Integer min;
    private Integer max;

    public NumericElement(Context context, Procedure procedure, JSONObject questionJson) throws JSONException {
        super(context, procedure, questionJson);

        // A key that is absent or JSON null leaves its field null, which switches that check off.
        if (questionJson.has("digits") && !questionJson.isNull("digits"))
            digits = questionJson.getInt("digits");
        if (questionJson.has("range_min") && !questionJson.isNull("range_min"))
            min = questionJson.getInt("range_min");
        if (questionJson.has("range_max") && !questionJson.isNull("range_max"))
            max = questionJson.getInt("range_max");
    }

    @Override
    public String validateRange() {
        String raw = et.getText().toString();
        // An empty field is not range-checked.
        if (TextUtils.isEmpty(raw)) return null;

        Double value = tryParse(raw);
        if (value == null)
            return "Value is invalid";

        // Both bounds are inclusive; e.g. with 1 and 10, an entry of 12 gives "Value must be 1 -
        // 10".
        if (min != null && max != null) {
            if (value < min || value > max)
                return String.format(Locale.ENGLISH, "Value must be %s - %s", min, max);
        } else if (min != null && max == null) {
            if (value < min)
                return String.format(Locale.ENGLISH, "Value must be larger than %s", min);
        } else if (min == null && max != null) {
            if (value > max)
                return String.format(Locale.ENGLISH, "Value must be smaller than %s", max);
        }

        // Checked after the range and on the trimmed text, so every character counts; e.g. with
        // digits 3, both "-12" and "1.5" pass the length test.
        if (digits != null && raw.trim().length() != digits) {
            String error = digits <= 1 ? "Value must have %s digit" : "Value must have %s digits";
            return String.format(Locale.ENGLISH, error, digits);
        }

        return null;
    }

    /**
     * Returns null instead of throwing for text that is not a number; Double.parseDouble ignores
     * leading and trailing whitespace.
     */
    private Double tryParse(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return null;
        }
    }
}
