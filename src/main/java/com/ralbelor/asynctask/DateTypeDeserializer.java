/*
 * Turns a JSON date value into a Date for Gson. A number is taken as epoch milliseconds. A string
 * is trimmed and tried against each pattern in FORMATS until one consumes the whole text. A value
 * that is not a primitive, or that no pattern matches, gives null rather than an exception.
 */
package com.ralbelor.asynctask;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ralbelor.util.DateUtil;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the server's dates: "yyyy-MM-dd'T'HH:mm:ssZ" with a zone, "yyyy-MM-dd'T'HH:mm:ss" (UTC),
 * optionally with milliseconds or a "Z" suffix, "yyyy-MM-dd", or epoch milliseconds. Anything
 * else gives null.
 */
public class DateTypeDeserializer implements JsonDeserializer<Date> {

    /**
     * Order matters only where two patterns could both consume the whole text; the first such
     * pattern wins.
     */
    private static final String[] FORMATS = {
            DateUtil.DATE_TIME_FORMAT_Z,
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            DateUtil.DATE_TIME_FORMAT,
            "yyyy-MM-dd HH:mm:ss",
            DateUtil.DATE_FORMAT
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull() || !json.isJsonPrimitive()) {
            return null;
        }
        if (json.getAsJsonPrimitive().isNumber()) {
            return new Date(json.getAsLong());
        }
        String text = json.getAsString().trim();
        for (String format : FORMATS) {
            // A new formatter for each attempt, because SimpleDateFormat keeps mutable parse
            // state; no formatter is shared between calls.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // UTC applies only to patterns without a zone; patterns with Z or X take the zone from
            // the text.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            try {
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = sdf.parse(text, position);
                // The index check rejects a partial parse; without it, a date-time string could
                // match a date-only pattern on its leading part.
                if (date != null && position.getIndex() == text.length()) {
                    return date;
                }
            } catch (Exception e) {
                // try the next format
            }
        }
        return null;
    }
}
