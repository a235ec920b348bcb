/*
 * Contract for elements exposing a text field and a range-check result.
 */
package com.ralbelor.procedure;

import android.widget.EditText;

public interface ITextEntryElement {
    String validateRange();
    EditText getEditText();
}
