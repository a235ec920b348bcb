/*
 * Loads an image URL into an ImageView with Glide, with rounded corners of the given radius when
 * one is passed.
 */
package com.ralbelor.util;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

public class ImageUtil {

    public static void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, null);
    }

    public static void loadImage(ImageView imageView, String url, Integer cornerRadius) {

        // A null or empty URL cancels any pending load for the view and clears it, so a reused
        // view does not keep its old picture.
        if (TextUtils.isEmpty(url)) {
            Glide.with(imageView.getContext()).clear(imageView);
            imageView.setImageBitmap(null);
            return;
        }

        RequestOptions options = new RequestOptions();

        if (cornerRadius != null) {
            options = options.transform(new RoundedCorners(cornerRadius));
        }
        Glide.with(imageView.getContext())
                .load(url)
                .apply(options)
                .into(imageView);
    }

}
