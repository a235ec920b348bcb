/*
 * Lets the user review an image and crop it to a bounding box. onCreate reads an id and tag from
 * the intent, binds the views, then loads the image from the EXTRA_URI content URI, downsamples it
 * toward the screen's shorter side, rotates it according to its EXIF orientation and shows it in a
 * zoomable TouchImageView. When the image view reports its measurement, the bound view is resized
 * to the image's aspect ratio at the layout's full width. OK cuts the region under that bound view
 * out of the image view's drawing cache, writes it to a JPEG in the external cache and returns
 * that file URI together with the id and tag. Cancel just finishes.
 */
package com.ralbelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralbelor.R;
import com.ralbelor.util.ActivityUtil;
import com.ralbelor.view.TouchImageView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureReviewActivity extends Activity {

    private Button btnOk, btnCancel;
    private View mResultView;
    private Bitmap mBitmap;
    private ViewGroup mDisplayLayout;
    private TouchImageView mImageView;
    /**
     * Echoed back unchanged in the result along with mTag; -1 when the intent has no EXTRA_ID.
     */
    private int mId;
    private String mTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_review);

        mId = getIntent().getIntExtra("EXTRA_ID", -1);
        mTag = getIntent().getStringExtra("EXTRA_TAG");

        initView();

        // Must run after initView because it sets the decoded bitmap on mImageView.
        runResizeImage();
    }

    private void initView() {
        mDisplayLayout = findViewById(R.id.display_layout);
        mImageView = findViewById(R.id.image);
        mResultView = findViewById(R.id.view_bound);

        btnOk = findViewById(R.id.ok);
        btnCancel = findViewById(R.id.cancel);

        // TouchImageView calls this after measuring. actW and actH give the displayed image size,
        // and the bound view takes the layout's width with a height that keeps that ratio: a
        // 1080-wide layout and an 800x600 image give rh = 1080*600/800 = 810. actW must be
        // non-zero for the division.
        mImageView.setMeasure(new Measure() {
            @Override
            public void doneMeasure() {
                int actw = mImageView.actW;
                int acth = mImageView.actH;

                int rw = mDisplayLayout.getMeasuredWidth();
                int rh = rw * acth / actw;
                
                FrameLayout.LayoutParams reparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rh, Gravity.CENTER);
                mResultView.setLayoutParams(reparam);
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // The drawing cache is a bitmap of the image view as it is currently drawn, so
                    // the crop follows the user's zoom and pan.
                    mImageView.setDrawingCacheEnabled(true);

                    Bitmap bitmap = mImageView.getDrawingCache();

                    // A negative left or top edge of the bound view is clamped to 0, so the crop
                    // never starts outside the bitmap.
                    final int ltoffSet = (mResultView.getLeft() < 0 ? 0 : mResultView.getLeft());
                    final int rtoffSet = (mResultView.getTop() < 0 ? 0 : mResultView.getTop());
                    Rect crop = new Rect(ltoffSet, rtoffSet, mResultView.getRight(), mResultView.getBottom());
                    
                    int w = crop.width();
                    int h = crop.height();
                    
                    // When the crop runs past the bitmap's right edge, the width falls back to the
                    // whole bitmap width; for example, left 0 with width 1200 on a 1080-wide cache
                    // gives w = 1080. Height is handled the same way below.
                    if (crop.left + crop.width() > bitmap.getWidth()) {
                        w = bitmap.getWidth();
                    }
                    
                    if (crop.top + crop.height() > bitmap.getHeight()) {
                        h = bitmap.getHeight();
                    }
                    
                    Bitmap bitmapCorped = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                    
                    RectF rectf = new RectF(crop.left, crop.top, w, w);
                    Canvas canvas = new Canvas(bitmapCorped);
                    
                    Path path = new Path(); 
                    path.addRect(rectf, Path.Direction.CW);
                    canvas.clipPath(path);
                    
                    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect rect2 = new Rect(0, 0, w, h);

                    canvas.drawBitmap(bitmap, rect, rect2, new Paint());
                    
                    Matrix matrix = new Matrix();
                    matrix.postScale(1, 1);
                    // The result is cut from the drawing cache at the crop's top-left corner with
                    // size w by h; the 1:1 scale keeps pixels unchanged.
                    Bitmap resizedSource = Bitmap.createBitmap(bitmap, crop.left, crop.top, w, h, matrix, true);
                    
                    // getImageUri returns null on any write failure, and then the result carries a
                    // null EXTRA_BITMAP.
                    final Uri uri = getImageUri(PictureReviewActivity.this, resizedSource);
                   
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_BITMAP", uri);
                    intent.putExtra("EXTRA_ID", mId);
                    intent.putExtra("EXTRA_TAG", mTag);
                    setResult(RESULT_OK, intent);
                } catch(Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Runs on both the success and the error path.
                finish();
            }
            
            
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * Reads the whole stream into memory first because the bytes are decoded twice: once for the
     * bounds only, then for pixels at the chosen sample size.
     */
    private void runResizeImage() {
        BufferedInputStream reader = null;
        try {
            final Uri imageUri = getIntent().getParcelableExtra("EXTRA_URI");

            reader = new BufferedInputStream(getContentResolver().openInputStream(imageUri));

            byte[] imageBuffer = new byte[0];
            byte[] tempBuffer = new byte[1024];

            int bytesRead, imageLength = 0;

            // read returns -1 at the end of the stream; a read of 0 bytes adds nothing and the
            // loop continues.
            while ((bytesRead = reader.read(tempBuffer)) > -1) {

                if (bytesRead != 0) {

                    // When the next chunk doesn't fit, the buffer grows to twice the needed size.
                    // Starting empty, the first 1024-byte chunk allocates 2048 bytes, the second
                    // fits, and the third (3072 needed) grows the buffer to 6144.
                    if ((imageLength + bytesRead) > imageBuffer.length) {
                        final byte[] p = new byte[(imageLength + bytesRead) * 2];

                        System.arraycopy(imageBuffer, 0, p, 0, imageLength);

                        imageBuffer = p;
                    }

                    System.arraycopy(tempBuffer, 0, imageBuffer, imageLength, bytesRead);

                    imageLength += bytesRead;

                }

            }

            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, only the image's dimensions are filled into bounds; no
            // pixels are allocated.
            BitmapFactory.decodeByteArray(imageBuffer, 0, imageLength, bounds);

            // On a 1080x2340 screen, both targets become 1080 after the squaring below.
            int requiredWidth = ActivityUtil.getScreenWidth(this);
            int requiredHeight = ActivityUtil.getScreenHeight(this);

            // Make width/height square
            requiredWidth = requiredHeight = (requiredWidth < requiredHeight ? requiredWidth : requiredHeight);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ActivityUtil.calculateInSampleSize(bounds, requiredWidth, requiredHeight);

            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The second decode uses the sample size computed from the bounds, giving a bitmap
            // that is subsampled toward the square target.
            mBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageLength, options);
            // rotate bitmap image to match with original
            try {
                // If reading EXIF or rotating fails, the error is logged and the unrotated bitmap
                // is still shown.
                mBitmap = rotateImageIfRequired(this, mBitmap, imageUri);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }

			mImageView.setImageBitmap(mBitmap);
			mImageView.setMaxZoom(4f);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // The input stream is closed on every path; a failure to close is only printed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Writes the bitmap as a quality-100 JPEG to a file named by the current time in the external
     * cache directory and returns a file URI; any exception makes it return null.
     */
    private Uri getImageUri(Context context, Bitmap inImage) {
        try {
            File file = new File(context.getExternalCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
            // Creates the cache directory if it doesn't exist yet.
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * On API levels above 23 EXIF is read from the content stream, otherwise from the URI's path.
     * ExifInterface parses the attributes in its constructor, so the stream can be closed before
     * the tag is queried.
     */
    private Bitmap rotateImageIfRequired(Context context, Bitmap bitmap, Uri selectedImage) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(selectedImage);
        ExifInterface ei = null;
        try {
            if (Build.VERSION.SDK_INT > 23)
                ei = new ExifInterface(input);
            else
                ei = new ExifInterface(selectedImage.getPath());
        } finally {
            if (input != null) {
                input.close();
            }
        }

        // A missing orientation tag counts as normal, leaving the bitmap as it is.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);

            // Flip and transpose values also fall through to here and are returned unrotated.
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return bitmap;
        }
    }

    /**
     * Recycles the source bitmap, so callers must use only the returned one; a 90-degree turn of a
     * 4000x3000 bitmap gives 3000x4000.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }

    /**
     * Callback handed to TouchImageView through setMeasure; the implementation in initView resizes
     * the bound view.
     */
    public interface Measure {
        void doneMeasure();
    }
}
