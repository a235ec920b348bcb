/*
 * Keeps one Matrix for the image. onMeasure fits the drawable into the view and centres it while
 * no zoom is active. ScaleListener scales the matrix around the view centre or the pinch focus,
 * and the touch listener moves it with one-finger drags. After each change, fixTrans shifts the
 * matrix back into range: a side smaller than the view stays inside the view, and a larger side
 * covers it. saveScale is the zoom relative to the fitted size origWidth and origHeight, clamped
 * between minScale and maxScale. setImageDrawable resets the zoom, so the next measure fits the
 * new image.
 */
package com.ralbelor.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralbelor.activity.PictureReviewActivity;

/**
 * ImageView that fits its image to the view, then lets it be zoomed with two fingers (up to the
 * max zoom) and moved with one. actW and actH hold the size the image takes on screen once fitted;
 * the Measure callback is told each time they are worked out.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Gesture mode. Only DRAG lets moves pan the image; the scale detector sets ZOOM, and lifting
     * a finger clears it.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private Matrix matrix = new Matrix();
    private int mode = NONE;

    /**
     * The last drag point, updated after each move.
     */
    private PointF last = new PointF();
    /**
     * The down point, used on up to tell a tap from a drag.
     */
    private PointF start = new PointF();
    private float minScale = 1f;
    private float maxScale = 3f;
    /**
     * A scratch array for reading the matrix values in fixTrans.
     */
    private float[] m = new float[9];

    private int viewWidth, viewHeight;
    /**
     * A tap is an up that lands less than 3 px from the down point on both axes. The (int) cast
     * truncates, so a 2.9 px move still counts as a tap.
     */
    private static final int CLICK = 3;
    private float saveScale = 1f;
    // Size of the fitted image at zoom 1.
    private float origWidth, origHeight;
    /**
     * The last size the image was fitted for, so onMeasure fits again only when the size changes.
     */
    private int oldMeasuredWidth, oldMeasuredHeight;

    // The image's displayed size once fitted into the view.
    public int actW;
    public int actH;

    private ScaleGestureDetector mScaleDetector;
    private PictureReviewActivity.Measure measure;

    public TouchImageView(Context context) {
        super(context);
        sharedConstructing(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // This translate holds only until the first fit, because setScale there replaces the whole
        // matrix.
        matrix.setTranslate(1f, 1f);
        setImageMatrix(matrix);
        // With the MATRIX scale type, the view draws with the image matrix as set and does no
        // fitting of its own.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event first; the switch below handles the same
                // events for dragging and tapping.
                mScaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());

                // ACTION_MASK strips the pointer index, so second-finger up events match
                // ACTION_POINTER_UP.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        start.set(last);
                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            // A side that fits inside the view does not move when dragged. A
                            // larger side moves by the finger's delta, and fixTrans then clamps
                            // it.
                            float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * saveScale);
                            float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * saveScale);
                            matrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            // last is updated even when the move was clamped, so the next delta
                            // starts from the finger's position.
                            last.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        if (xDiff < CLICK && yDiff < CLICK) {
                            performClick();
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting one of two fingers ends the pinch but does not start a drag, so
                        // the remaining finger does nothing until a new down.
                        mode = NONE;
                        break;
                }

                // The matrix is applied after every event, including events that did not change
                // it.
                setImageMatrix(matrix);
                invalidate();
                // Consuming every event keeps the rest of the gesture coming to this view.
                return true;
            }
        });
    }

    /**
     * This limits only later pinches; a current zoom above the new maximum is not reduced.
     */
    public void setMaxZoom(float x) {
        maxScale = x;
    }

    public void setMeasure(PictureReviewActivity.Measure measure) {
        this.measure = measure;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            // The factor is recomputed against the clamp so that the matrix lands exactly on the
            // limit. For example, saveScale 2.5 with factor 1.5 would give 3.75, so saveScale
            // becomes 3 and the factor 3 / 2.5 = 1.2.
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While either side still fits in the view, zooming goes around the view centre so the
            // image stays centred; once both sides overflow, it goes around the pinch focus.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight) {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2f, viewHeight / 2f);
            } else {
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            fixTrans();
            return true;
        }
    }

    private void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, origWidth * saveScale);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * saveScale);

        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the shift that brings trans back into range. A side smaller than the view may sit
     * anywhere from 0 to viewSize - contentSize, and a larger side must lie between viewSize -
     * contentSize and 0. For example, with view 1000, content 1500 and trans 100, the range is
     * -500..0, so the method returns -100.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    /**
     * Drags are ignored on an axis where the image fits.
     */
    private float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The specs' sizes are taken as the view size, whatever their modes.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A change of size (rotation) fits the image again; zoom is kept otherwise.
        if (oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // The size is recorded before the fit, so when no drawable is set yet this size still
        // counts as handled until setImageDrawable clears it.
        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;

        // Only an unzoomed image is fitted again; a zoomed image keeps its matrix, and fixTrans
        // below only clamps it.
        if (saveScale == 1) {
            // Fit to screen.
            float scale;

            Drawable drawable = getDrawable();
            if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                return;
            }
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();

            float scaleX = (float) viewWidth / bmWidth;
            float scaleY = (float) viewHeight / bmHeight;
            // The smaller ratio makes the whole image fit. For example, a 2000x1000 image in a
            // 1000x1000 view gives 0.5, which is 1000x500 on screen with 250 px free above and
            // below.
            scale = Math.min(scaleX, scaleY);
            matrix.setScale(scale, scale);

            // Center the image
            float redundantYSpace = viewHeight - scale * bmHeight;
            float redundantXSpace = viewWidth - scale * bmWidth;
            redundantYSpace /= 2;
            redundantXSpace /= 2;

            matrix.postTranslate(redundantXSpace, redundantYSpace);

            // This equals scale times the image size, which is 1000 by 500 in the case above.
            origWidth = viewWidth - 2 * redundantXSpace;
            origHeight = viewHeight - 2 * redundantYSpace;
            actW = Math.round(origWidth);
            actH = Math.round(origHeight);
            setImageMatrix(matrix);
            if (measure != null && actW > 0) {
                post(measure::doneMeasure); // after this pass, once the parent has its measured size
            }
        }
        // This also runs when the size changed while zoomed, pulling the image back within the new
        // bounds.
        fixTrans();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image is fitted again on the next layout.
        saveScale = 1f;
        // Zeroed so that the next onMeasure sees a change and fits again even if the view size
        // stays the same.
        oldMeasuredWidth = 0;
        oldMeasuredHeight = 0;
        requestLayout();
    }
}
