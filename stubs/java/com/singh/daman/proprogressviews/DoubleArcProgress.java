// Stand-in for ProProgressViews (com.github.DamanSingh4321:ProProgressViews), which no registry here
// serves. Written from the app's calls only: the view is found in a layout and shown or hidden.
package com.singh.daman.proprogressviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * An indeterminate progress indicator: two arcs in the theme's accent colour, the outer one
 * turning clockwise and the inner one anticlockwise. It keeps redrawing while it is shown.
 */
public class DoubleArcProgress extends View {

    /** Degrees turned per second. */
    private static final float SPEED = 360f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public DoubleArcProgress(Context context) {
        this(context, null);
    }

    public DoubleArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue value = new TypedValue();
        int color = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : 0xFF2196F3;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 12f;
        paint.setStrokeWidth(stroke);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float angle = (SystemClock.uptimeMillis() % 1000L) * SPEED / 1000f;

        float outer = size / 2f - stroke;
        oval.set(cx - outer, cy - outer, cx + outer, cy + outer);
        canvas.drawArc(oval, angle, 270f, false, paint);

        float inner = outer / 2f;
        oval.set(cx - inner, cy - inner, cx + inner, cy + inner);
        canvas.drawArc(oval, -angle, 270f, false, paint);

        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
