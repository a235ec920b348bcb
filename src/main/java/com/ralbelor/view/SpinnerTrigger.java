/*
 * A Spinner whose setSelection calls reset the remembered previous position to INVALID_POSITION
 * before selecting, so reselecting the current item still notifies the item-selected listener.
 */
package com.ralbelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.lang.reflect.Field;

public class SpinnerTrigger extends Spinner {
    public SpinnerTrigger(Context context) {
        super(context);
    }

    public SpinnerTrigger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerTrigger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        ignoreOldSelectionByReflection();
        super.setSelection(position, animate);
    }

    private void ignoreOldSelectionByReflection() {
        // If the field lookup or write fails, the exception is swallowed and the call behaves like
        // a plain Spinner, which skips the listener for an unchanged position.
        try {
            // Three levels up is AdapterView only when this exact class is instantiated. A further
            // subclass shifts the lookup to a different class.
            Class<?> c = getClass().getSuperclass().getSuperclass().getSuperclass();
            Field reqField = c.getDeclaredField("mOldSelectedPosition");
            reqField.setAccessible(true);
            reqField.setInt(this, AdapterView.INVALID_POSITION);
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void setSelection(int position) {
        ignoreOldSelectionByReflection();
        super.setSelection(position);
    }
}
