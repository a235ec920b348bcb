/*
 * A VideoView whose measured size comes entirely from a MeasureHelper that is given the video's
 * own dimensions. Once the player is prepared, the width and height go to the helper and a new
 * layout pass is requested, so onMeasure runs again with the real size.
 */
package com.ralbelor.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ScaleVideoView extends VideoView {

    private MeasureHelper measureHelper;

    public ScaleVideoView(Context context) {
        super(context);
        init();
    }

    public ScaleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        measureHelper = new MeasureHelper(this);
        // VideoView keeps a single prepared listener, so a later setOnPreparedListener call
        // replaces this one and the helper no longer gets the size.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                measureHelper.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

}
