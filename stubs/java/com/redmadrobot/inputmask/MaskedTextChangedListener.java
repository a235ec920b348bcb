// Stand-in for input-mask-android (com.redmadrobot:input-mask-android), which no registry here
// serves. Written from the app's calls only: installOn(editText, "[000]-[000]-[0000]", listener)
// and installOn(editText, "[0000]", listener), later removed as a text watcher.
package com.redmadrobot.inputmask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an EditText's text in the shape of a mask. Inside square brackets {@code 0} is a digit
 * that must be typed and {@code 9} one that may be; every character outside brackets is a literal
 * that is put in by itself before the next typed digit. Other typed characters and digits past
 * the end of the mask are dropped. After each change the {@link ValueListener} gets whether every
 * required digit is there, the typed digits alone, and the text as shown.
 */
public class MaskedTextChangedListener implements TextWatcher, View.OnFocusChangeListener {

    /** Told the outcome of every change of the text. */
    public interface ValueListener {
        void onTextChanged(boolean maskFilled, String extractedValue, String formattedValue);
    }

    private final EditText field;
    private final ValueListener valueListener;
    /** The mask, one character a slot; a digit slot is marked by {@link #slotIsDigit}. */
    private final List<Character> slots = new ArrayList<>();
    private final List<Boolean> slotIsDigit = new ArrayList<>();
    private boolean editing;

    public MaskedTextChangedListener(String format, EditText field, ValueListener valueListener) {
        this.field = field;
        this.valueListener = valueListener;
        boolean inBrackets = false;
        for (char c : format.toCharArray()) {
            if (!inBrackets && c == '[') {
                inBrackets = true;
            } else if (inBrackets && c == ']') {
                inBrackets = false;
            } else {
                slots.add(c);
                slotIsDigit.add(inBrackets && (c == '0' || c == '9'));
            }
        }
    }

    /** Makes a listener for the mask and sets it on the field as text watcher and focus listener. */
    public static MaskedTextChangedListener installOn(EditText editText, String primaryFormat,
            ValueListener valueListener) {
        MaskedTextChangedListener listener =
                new MaskedTextChangedListener(primaryFormat, editText, valueListener);
        editText.addTextChangedListener(listener);
        editText.setOnFocusChangeListener(listener);
        return listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!editing) {
            int cursor = Selection.getSelectionEnd(s);
            apply(s, cursor < 0 ? s.length() : cursor);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            Editable text = field.getText();
            apply(text, text.length());
        }
    }

    /** Reshapes the text, keeps the cursor after the same number of digits, and tells the listener. */
    private void apply(Editable s, int cursor) {
        String input = s.toString();
        StringBuilder formatted = new StringBuilder();
        StringBuilder extracted = new StringBuilder();
        StringBuilder pendingLiterals = new StringBuilder();
        int digitsBeforeCursor = 0;
        int slot = 0;
        for (int i = 0; i < input.length() && slot < slots.size(); i++) {
            char c = input.charAt(i);
            while (slot < slots.size() && !slotIsDigit.get(slot)) {
                char literal = slots.get(slot++);
                pendingLiterals.append(literal);
                if (c == literal) {
                    break;
                }
            }
            if (slot < slots.size() && slotIsDigit.get(slot) && Character.isDigit(c)) {
                formatted.append(pendingLiterals).append(c);
                pendingLiterals.setLength(0);
                extracted.append(c);
                slot++;
                if (i < cursor) {
                    digitsBeforeCursor++;
                }
            }
        }
        boolean filled = true;
        for (int i = slot; i < slots.size(); i++) {
            if (slotIsDigit.get(i) && slots.get(i) == '0') {
                filled = false;
            }
        }
        String result = formatted.toString();
        if (!result.equals(input)) {
            editing = true;
            s.replace(0, s.length(), result);
            editing = false;
            Selection.setSelection(s, cursorAfterDigits(result, digitsBeforeCursor));
        }
        if (valueListener != null) {
            valueListener.onTextChanged(filled, extracted.toString(), result);
        }
    }

    /** The position just after the given number of digits, or 0 for none. */
    private static int cursorAfterDigits(String text, int digits) {
        if (digits == 0) {
            return 0;
        }
        int seen = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i)) && ++seen == digits) {
                return i + 1;
            }
        }
        return text.length();
    }
}
