/*
 * Adds view helpers that recolour a view's background and load an image URL into an ImageView
 * through ImageUtil.
 */
package com.ralbelor.extension

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView

import com.ralbelor.util.ImageUtil

fun View.setShapeBackgroundColor(color: Int) {
    // Only shape, gradient and plain colour backgrounds are recoloured. Any other background, or
    // none, is left unchanged.
    when (val shape = this.background) {
        is ShapeDrawable -> shape.paint?.color = color
        is GradientDrawable -> shape.setColor(color)
        is ColorDrawable -> shape.color = color
    }
}

fun ImageView.loadUrl(url: String?) {
    ImageUtil.loadImage(this, url)
}
