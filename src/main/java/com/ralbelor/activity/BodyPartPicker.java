/*
 * Lets the user touch a front or back body image and returns the touched point as fractions of the
 * image size. onTouch maps the touch back into drawable pixels and stores x and y in the range 0
 * to 1, or -1 when outside. updateMarker reads the pixel at that point from the colormap of the
 * current side and logs it. The flip button swaps the side and reloads the image, clear resets the
 * point, and done returns x, y and name extras with RESULT_OK.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralbelor.R;

public class BodyPartPicker extends Activity implements View.OnClickListener,
        View.OnTouchListener {

    private ImageView image;
    private Bitmap backColormap;
    private Bitmap frontColormap;
    /**
     * Either "front" or "back"; it chooses both the displayed picture and the colormap that is
     * sampled.
     */
    private String side = "front";

    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);
        setContentView(R.layout.body_part_picker);
        image = (ImageView) findViewById(R.id.BodyPartPicker_image);
        image.setOnTouchListener(this);
        ((Button) findViewById(R.id.BodyPartPicker_clear))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.BodyPartPicker_done))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.BodyPartPicker_flip))
                .setOnClickListener(this);
        this.backColormap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.body_back_colormap);
        this.frontColormap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.body_front_colormap);
    }

    /**
     * A value of -1 means nothing is picked; otherwise it is a fraction of the image width or
     * height.
     */
    float x = -1;
    float y = -1;
    String partName = "";

    private void updateMarker() {
        // Nothing picked yet
        if (x < 0 || y < 0) {
            return;
        }
        int color = 0;
        if (this.side.equals("front")) {
            // For example, x 0.5 on a colormap 400 pixels wide samples column 200.
            color = this.frontColormap.getPixel((int) (this.x * this.frontColormap.getWidth()),
                    (int) (this.y * this.frontColormap.getHeight()));
        } else {
            color = this.backColormap.getPixel((int) (this.x * this.backColormap.getWidth()),
                    (int) (this.y * this.backColormap.getHeight()));
        }
        Log.i("BodyPartPicker",
                "color picked is "
                        + color);
    }

    private void updateImage() {
        int res = this.side.equals("back") ? R.drawable.body_back
                : R.drawable.body_front;

        Drawable d = this.image.getDrawable();
        // The previous bitmap is recycled before being replaced, to release its pixel memory.
        if (d != null && d instanceof BitmapDrawable) {
            ((BitmapDrawable) d).getBitmap().recycle();
        }

        this.image.setImageBitmap(BitmapFactory.decodeResource(this
                .getResources(), res));
        this.updateMarker();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BodyPartPicker_flip:
                this.side = this.side.equals("front") ? "back" : "front";
                this.updateImage();
                break;
            case R.id.BodyPartPicker_clear:
                x = y = -1;
                partName = null;
                break;
            case R.id.BodyPartPicker_done:
                Intent i = new Intent();
                i.putExtra("x", x);
                i.putExtra("y", y);
                i.putExtra("name", "");
                this.setResult(RESULT_OK, i);
                this.finish();
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent evt) {
        Matrix toImage = new Matrix();
        // The inverted image matrix undoes the ImageView's scaling and translation, turning view
        // coordinates into drawable pixels.
        this.image.getImageMatrix().invert(toImage);

        float[] pt = new float[]{evt.getX(), evt.getY()};
        toImage.mapPoints(pt);

        float width = this.image.getDrawable().getIntrinsicWidth();
        float height = this.image.getDrawable().getIntrinsicHeight();
        // For example, pt[0] of 150 with width 300 gives x 0.5, while -3 gives -1. Each axis is
        // checked on its own, so one can be -1 while the other is valid, and updateMarker then
        // skips sampling.
        x = pt[0] < 0 || pt[0] > width ? -1 : pt[0] / width;
        y = pt[1] < 0 || pt[1] > height ? -1 : pt[1] / height;
        Log.d("BodyPartPicker", "touched " + x + "," + y);
        this.updateMarker();
        // Returning true consumes the touch.
        return true;
    }
}
