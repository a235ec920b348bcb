/*
 * An EditText that drops its own focus when the keyboard's Done action fires or when the back key
 * is released before the input method handles it. Every constructor calls init, so the Done
 * handling applies however the view is created.
 */
package com.ralbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

//this class will help keyboard action done to auto clear focus so hide keyboard
public class AutoClearFocusEditText extends EditText {

    private void init() {
        setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Clearing focus is posted to the view's message queue, so it runs after the
                    // editor action callback has returned.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            clearFocus();
                        }
                    });

                }
                // Returning false leaves the action unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });
    }

    public AutoClearFocusEditText(Context context) {
        super(context);
        init();
    }

    public AutoClearFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoClearFocusEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction()== KeyEvent.ACTION_UP &&
                keyCode==KeyEvent.KEYCODE_BACK) {
            clearFocus();
            // Returning false after clearing focus lets the back key continue to the input method,
            // which can still close the keyboard.
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
