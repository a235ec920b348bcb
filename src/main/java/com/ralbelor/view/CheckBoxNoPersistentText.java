/*
 * A CheckBox that keeps its current label when saved state is restored, so only the rest of the
 * restored state takes effect.
 */
package com.ralbelor.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckBoxNoPersistentText  extends CheckBox {

    public CheckBoxNoPersistentText(Context context) {
        super(context);
    }

    public CheckBoxNoPersistentText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxNoPersistentText(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The text is captured before super runs because TextView restoration can replace the
        // current text with the saved one.
        CharSequence text = getText();
        super.onRestoreInstanceState(state);
        setText(text);
    }

}
