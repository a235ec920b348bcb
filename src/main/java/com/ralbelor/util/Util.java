/*
 * Static helpers for launching links in other apps, editing URL and text strings, pulling URLs and
 * colours out of text, checking installed apps and running services, and evaluating answer
 * formulas. evaluateJsExpression first substitutes the q<id> variables from replacements or the
 * ProcedureManager answers. It then hands the text to the private ArithmeticParser, a
 * recursive-descent evaluator. If parsing fails, it returns either an empty string or the filled
 * text.
 */
package com.ralbelor.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.ralbelor.ClickApplication;
import com.ralbelor.procedure.ProcedureManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by screens, questionnaire elements and adapters.
 */
public class Util {

    /**
     * Stops at whitespace, quotes and angle brackets, so a URL inside a src attribute ends at its
     * closing quote.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(https?://[^\\s\"'<>]+)");
    /**
     * The six-digit form is tried first, so "#a1b2c3" is not cut to "#a1b". The trailing \b
     * rejects "#1234", because no word boundary follows "#123".
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})\\b");
    /**
     * Whole words only: q12 in "q12+q3" matches, but "aq12" and "q12a" do not; group 1 is the
     * number.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\bq(\\d+)\\b");

    /**
     * Opens a video call page outside the app: in Chrome when it is installed, else in any
     * browser.
     */
    public static void openVideoChat(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without Chrome, startActivity throws, and the catch retries with the package cleared so
        // any browser can answer.
        intent.setPackage("com.android.chrome");
        // Starting an activity from a non-activity context, such as a service or the application,
        // needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            intent.setPackage(null);
            try {
                context.startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Opens a link from a text in the app that handles it (browser, dialer, mail).
     */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a query ("name=value") to a URL, after its existing query if it has one.
     */
    public static String appendUri(String uri, String query) {
        if (uri == null) {
            return null;
        }
        int fragmentPos = uri.indexOf('#');
        // The fragment is cut off and re-added last, so "a?x=1#f" with "y=2" gives "a?x=1&y=2#f".
        String fragment = fragmentPos >= 0 ? uri.substring(fragmentPos) : "";
        String base = fragmentPos >= 0 ? uri.substring(0, fragmentPos) : uri;
        // No separator is added after a trailing ? or &, so "a?" gives "a?y=2", and "a" also gives
        // "a?y=2".
        String separator = base.contains("?") ? (base.endsWith("?") || base.endsWith("&") ? "" : "&") : "?";
        return base + separator + query + fragment;
    }

    /**
     * Drops trailing whitespace and line breaks, e.g. those Html.fromHtml leaves after a paragraph.
     */
    public static CharSequence trim(CharSequence text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        // subSequence keeps any spans of styled text; an all-whitespace input gives an empty
        // sequence.
        return text.subSequence(0, end);
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ClickApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service the system reports, matched by fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first http(s) URL in a text (e.g. the src of a video tag), or null.
     */
    public static String extractUrlInText(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The first hex colour ("#RRGGBB" or "#RGB") in a text, or null.
     */
    public static String extractHexColorInText(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = HEX_COLOR_PATTERN.matcher(text);
        // group() includes the '#', so "color: #fff;" gives "#fff".
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * Evaluates a formula over answers: each "q<id>" takes its value from replacements, else from
     * the questionnaire's answers. Arithmetic (+ - * /, parentheses) is computed, or "" when its
     * values are missing; any other text is returned with its values filled in.
     */
    public static String evaluateJsExpression(ProcedureManager procedureManager, String formula,
                                              HashMap<String, String> replacements) throws IOException {
        if (TextUtils.isEmpty(formula)) {
            return "";
        }
        Map<String, Object> answers = procedureManager != null ? procedureManager.getAnswers() : null;
        StringBuffer sb = new StringBuffer();
        Matcher matcher = VARIABLE_PATTERN.matcher(formula);
        while (matcher.find()) {
            String name = matcher.group();
            // A replacement mapped to null falls through to the answers.
            Object value = replacements != null && replacements.containsKey(name) ? replacements.get(name) : null;
            if (value == null && answers != null) {
                // Answers are looked up by the full name "q12" first, then by the bare id "12".
                value = answers.containsKey(name) ? answers.get(name) : answers.get(matcher.group(1));
            }
            // A missing value becomes "". quoteReplacement keeps a '$' or '\' in an answer literal
            // instead of letting it be read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : ""));
        }
        matcher.appendTail(sb);
        String expression = sb.toString();
        try {
            // For example, "q1*2" with q1 = 3.5 becomes "3.5*2" and evaluates to 7.0.
            double result = new ArithmeticParser(expression).parse();
            // Division by zero gives Infinity or NaN, which is returned as "".
            if (Double.isNaN(result) || Double.isInfinite(result)) {
                return "";
            }
            // Whole results drop the fraction, so 7.0 becomes "7"; other results get two decimals,
            // so 1/3 becomes "0.33".
            if (result == Math.rint(result)) {
                return String.valueOf((long) result);
            }
            // Locale.US keeps '.' as the decimal mark whatever the device language.
            return String.format(java.util.Locale.US, "%.2f", result);
        } catch (IllegalArgumentException e) {
            // If the formula minus its variables holds only digits, spaces and arithmetic, the
            // failure came from a missing value: "q1+q2" with q2 unknown gives "3+", so "" is
            // returned. By contrast, "Total: q1" gives "Total: 3".
            return VARIABLE_PATTERN.matcher(formula).replaceAll("").matches("[\\d .+\\-*/()]*") ? "" : expression;
        }
    }

    /**
     * The device's id for the current customer (see ActivityUtil.getDeviceId).
     */
    public static String getDeviceId(Context context) {
        return ActivityUtil.getDeviceId(context);
    }

    /**
     * The calorie goal FoodFragment saves (file "", key EXPECTED_CALORIE); 0 when none.
     */
    public static int getSavedGoal(Context context) {
        return ContextUtil.getPrefsInt(context, "", "EXPECTED_CALORIE");
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            ClickApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Numbers, + - * /, unary minus and parentheses; anything else is an IllegalArgumentException.
     */
    private static class ArithmeticParser {
        private final String text;
        /**
         * Starts before the text, so the first next() loads character 0.
         */
        private int pos = -1;
        /**
         * Holds the current character, or -1 once past the end.
         */
        private int ch;

        ArithmeticParser(String text) {
            this.text = text;
        }

        private void next() {
            ch = ++pos < text.length() ? text.charAt(pos) : -1;
        }

        /**
         * Skips only spaces, not tabs or line breaks, so a tab before an operator makes the parse
         * fail.
         */
        private boolean eat(int c) {
            while (ch == ' ') next();
            if (ch == c) {
                next();
                return true;
            }
            return false;
        }

        double parse() {
            next();
            double x = parseExpression();
            // Input left over after a full expression, such as "2 3", is rejected.
            if (pos < text.length()) throw new IllegalArgumentException("Unexpected: " + (char) ch);
            return x;
        }

        /**
         * Folds terms left to right, so "8-3-2" is (8-3)-2 = 3; * and / bind tighter because
         * parseTerm consumes them first.
         */
        private double parseExpression() {
            double x = parseTerm();
            for (;;) {
                if (eat('+')) x += parseTerm();
                else if (eat('-')) x -= parseTerm();
                else return x;
            }
        }

        private double parseTerm() {
            double x = parseFactor();
            for (;;) {
                if (eat('*')) x *= parseFactor();
                else if (eat('/')) x /= parseFactor();
                else return x;
            }
        }

        private double parseFactor() {
            // Signs nest, so "--2" is 2 and "-(1+2)" is -3.
            if (eat('+')) return parseFactor();
            if (eat('-')) return -parseFactor();
            double x;
            int start = pos;
            if (eat('(')) {
                x = parseExpression();
                if (!eat(')')) throw new IllegalArgumentException("Missing )");
            } else if ((ch >= '0' && ch <= '9') || ch == '.') {
                while ((ch >= '0' && ch <= '9') || ch == '.') next();
                // The digits and dots were read greedily, so a run like "1.2.3" fails here and is
                // rethrown as IllegalArgumentException, the one type the caller catches.
                try {
                    x = Double.parseDouble(text.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(e);
                }
            } else {
                // Also reached at the end of input, such as for "" or "3+".
                throw new IllegalArgumentException("Unexpected: " + (char) ch);
            }
            return x;
        }
    }
}
