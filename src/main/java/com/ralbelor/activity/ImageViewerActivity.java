/*
 * Full-screen viewer for the image at the "url" extra, loaded with Glide into a pinch-to-zoom
 * ImageView. A loading indicator stays visible until the load succeeds or fails. Both listener
 * callbacks hide it and return false, so Glide still applies its normal handling of the target,
 * setting the image or its error state. The empty action bar layout leaves the image as the only
 * content.
 */
package com.ralbelor.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralbelor.R;
import com.pinchtozoom.ImageMatrixTouchHandler;

public class ImageViewerActivity extends BaseActivity {

    View pgbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        pgbLoading = findViewById(com.ralbelor.clickdermplus.R.id.pgbLoading);

        String url = getIntent().getStringExtra("url");

        ImageView imageView = (ImageView) findViewById(R.id.photoView);
        // The touch handler applies pinch and drag gestures as zoom and pan to the view's image
        // matrix.
        imageView.setOnTouchListener(new ImageMatrixTouchHandler(this));
        Glide.with(imageView.getContext()).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                pgbLoading.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                pgbLoading.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
    }

    /**
     * An empty action bar layout is used, so no title or buttons are shown above the image.
     */
    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }
}
