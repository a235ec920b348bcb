/*
 * A ListView that catches IndexOutOfBoundsException while drawing its children, so such an error
 * ends that draw call instead of propagating.
 */
package com.ralbelor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ListView;

public class FixedListView extends ListView {

    public FixedListView(Context context) {
        super(context);
    }

    public FixedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only IndexOutOfBoundsException is caught; any other exception from drawing still
        // propagates.
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            // Ignore occasional index errors while drawing children.
        }
    }

}
