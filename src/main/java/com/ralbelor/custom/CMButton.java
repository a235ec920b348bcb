/*
 * Gives the button a flat colour background that changes with its state: the primary colour when
 * pressed or enabled, and gray when disabled. The background is built once the view has been
 * inflated, and it replaces any background set in the layout.
 */
package com.ralbelor.custom;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.ralbelor.R;
import com.ralbelor.util.ResourceUtil;

/**
 * CMButton is a customized button.
 * It sets a default state list drawable for pressed, disabled and default states.
 * */
public class CMButton extends AppCompatButton {

    public CMButton(Context context) {
        super(context);
    }

    public CMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CMButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // States are matched in the order they are added, and the first match wins. The empty
        // catch-all set must therefore stay last, or it would hide the pressed and disabled
        // entries.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ResourceUtil.getPrimaryColor()));
        states.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(ContextCompat.getColor(getContext(), R.color.gray)));
        states.addState(new int[]{}, new ColorDrawable(ResourceUtil.getPrimaryColor()));
        setBackground(states);

    }
}
