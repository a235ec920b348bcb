/*
 * Computes a size for a view that keeps the video's aspect ratio inside the parent's measure
 * specs. The owning view sets the video size, calls doMeasure with its specs and reads the result
 * through the getters. Each branch fixes the side that is given EXACTLY and derives the other from
 * the ratio, shrinking both when an AT_MOST limit is exceeded. Integer division rounds each
 * derived side down.
 */
package com.ralbelor.view;

import android.view.View;

/**
 * Works out a view's measured size that keeps the video's aspect ratio inside the space the
 * parent offers. Until the video size is known the view takes the offered size.
 */
public class MeasureHelper {

    private View view;
    private int videoWidth;
    private int videoHeight;
    private int measuredWidth;
    private int measuredHeight;

    public MeasureHelper(View view) {
        this.view = view;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no video size known, getDefaultSize gives the spec's size for AT_MOST and EXACTLY,
        // and 0 for UNSPECIFIED.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
                height = heightSize;
                // The box is fixed: shrink one side so the video fits inside it.
                if (videoWidth * height < width * videoHeight) {
                    width = height * videoWidth / videoHeight;
                } else if (videoWidth * height > width * videoHeight) {
                    height = width * videoHeight / videoWidth;
                }
            } else if (widthMode == View.MeasureSpec.EXACTLY) {
                width = widthSize;
                // Width is fixed and height follows the ratio; if that exceeds an AT_MOST height,
                // height is capped and width shrinks. For example, a 1080x1920 video with an exact
                // width of 1080 and at most 1500 high gives height 1920, which is capped to 1500,
                // and width becomes 843.
                height = width * videoHeight / videoWidth;
                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                    width = height * videoWidth / videoHeight;
                }
            } else if (heightMode == View.MeasureSpec.EXACTLY) {
                height = heightSize;
                width = height * videoWidth / videoHeight;
                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                    height = width * videoHeight / videoWidth;
                }
            } else {
                // Neither side is fixed, so the video's own size is the start. Height is capped
                // first, and the width check afterwards can only shrink both further.
                width = videoWidth;
                height = videoHeight;
                if (heightMode == View.MeasureSpec.AT_MOST && height > heightSize) {
                    height = heightSize;
                    width = height * videoWidth / videoHeight;
                }
                if (widthMode == View.MeasureSpec.AT_MOST && width > widthSize) {
                    width = widthSize;
                    height = width * videoHeight / videoWidth;
                }
            }
        }
        // Stored for the getters; with no video size, these are the defaults from getDefaultSize.
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public View getView() {
        return view;
    }
}
