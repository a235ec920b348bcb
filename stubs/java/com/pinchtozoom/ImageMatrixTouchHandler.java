// Stand-in for PinchToZoom (com.bogdwellers:pinchtozoom), which no registry here serves. Written
// from the app's calls only: imageView.setOnTouchListener(new ImageMatrixTouchHandler(context)).
package com.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zooms an ImageView's picture with two fingers and drags it with one or more, by changing the
 * image matrix. On the first touch of a picture the view is switched to a MATRIX scale type that
 * starts at the picture fitted and centred; zoom stays between that and {@link #MAX_ZOOM} times
 * it, and a picture smaller than the view stays centred while a larger one keeps its edges
 * outside the view.
 */
public class ImageMatrixTouchHandler implements View.OnTouchListener {

    private static final float MAX_ZOOM = 5f;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private final RectF bounds = new RectF();
    private ImageView imageView;
    private Drawable drawable;
    private float fitScale;
    private float lastX;
    private float lastY;

    public ImageMatrixTouchHandler(Context context) {
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = currentScale();
                        float target = Math.max(fitScale,
                                Math.min(scale * detector.getScaleFactor(), fitScale * MAX_ZOOM));
                        float factor = target / scale;
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        ImageView image = (ImageView) view;
        Drawable current = image.getDrawable();
        if (current == null || current.getIntrinsicWidth() <= 0 || current.getIntrinsicHeight() <= 0
                || image.getWidth() == 0 || image.getHeight() == 0) {
            return false;
        }
        if (image != imageView || current != drawable
                || image.getScaleType() != ImageView.ScaleType.MATRIX) {
            start(image, current);
        }

        scaleDetector.onTouchEvent(event);

        // The drag follows the centre of the fingers still down.
        int action = event.getActionMasked();
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
        }
        x /= Math.max(1, count);
        y /= Math.max(1, count);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        keepInView();
        image.setImageMatrix(matrix);
        return true;
    }

    /** Fits and centres the picture in the view, and takes the view over. */
    private void start(ImageView image, Drawable current) {
        imageView = image;
        drawable = current;
        float width = viewWidth();
        float height = viewHeight();
        int dw = current.getIntrinsicWidth();
        int dh = current.getIntrinsicHeight();
        fitScale = Math.min(width / dw, height / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((width - dw * fitScale) / 2f, (height - dh * fitScale) / 2f);
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageMatrix(matrix);
    }

    private float currentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void keepInView() {
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float width = viewWidth();
        float height = viewHeight();
        float dx;
        if (bounds.width() <= width) {
            dx = (width - bounds.width()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else {
            dx = Math.max(0, width - bounds.right);
        }
        float dy;
        if (bounds.height() <= height) {
            dy = (height - bounds.height()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else {
            dy = Math.max(0, height - bounds.bottom);
        }
        matrix.postTranslate(dx, dy);
    }

    private float viewWidth() {
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private float viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }
}
