/*
 * Records finger strokes into an off-screen bitmap. The stroke in progress lives in a Path that
 * onDraw paints over the bitmap. When the finger lifts, the path is painted into the bitmap
 * through mCanvas and then reset. onSizeChanged creates the bitmap and copies the old contents
 * into it; until a size is known, mCanvas is null and a finished stroke is dropped. clear erases
 * the bitmap and the current path.
 */
package com.ralbelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Canvas for a finger-drawn signature: each touch stroke is added to the drawing as a line. The
 * background is white so that the drawing cache gives an opaque picture.
 */
public class DrawingView extends View {

    /**
     * The smallest move in pixels, on either axis, that adds a segment, so small jitter does not
     * bend the curve. For example, from (10,10) a move to (12,13) adds nothing, while a move to
     * (14,11) adds a segment because dx is 4.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private Path mPath;
    private Paint mPaint;
    private Paint mBitmapPaint;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * The last point added to the path; it is the control point of the next curve.
     */
    private float mX, mY;

    public DrawingView(Context context) {
        super(context);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // A 6 dp stroke, which is 18 px wide at a density of 3.
        mPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bitmap.createBitmap throws for a zero width or height, so a zero size keeps the old
        // bitmap.
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Strokes drawn before a resize are kept.
        if (mBitmap != null) {
            // When the view shrinks, the part of the old drawing outside the new size is cut off.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
        mBitmap = bitmap;
        mCanvas = canvas;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
        // The unfinished stroke is drawn on top each frame; it reaches the bitmap only when the
        // finger lifts.
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking the gesture over while the user draws.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    // Curves to the midpoint, using the last point as control, which smooths the
                    // line. For example, with the last point at (10,0) and a touch at (20,10), the
                    // curve goes through control (10,0) to (15,5).
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    mX = x;
                    mY = y;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            // A cancel is treated like a finish, so a stroke cut off by the system is still kept.
            case MotionEvent.ACTION_CANCEL:
                // Closes the gap from the last midpoint to the last recorded point.
                mPath.lineTo(mX, mY);
                if (mCanvas != null) {
                    mCanvas.drawPath(mPath, mPaint);
                }
                mPath.reset();
                invalidate();
                break;
            default:
                // Other actions, second-finger ones included, are left unconsumed.
                return false;
        }
        return true;
    }

    /**
     * Removes everything drawn so far.
     */
    public void clear() {
        if (mBitmap != null) {
            // Erased to transparent, so the white view background shows through; the bitmap keeps
            // its size.
            mBitmap.eraseColor(Color.TRANSPARENT);
        }
        mPath.reset();
        invalidate();
    }
}
