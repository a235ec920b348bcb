/*
 * Captures a drawn signature and returns it to the caller as a file URI. At start, if external
 * storage write permission is not granted, it asks for it and closes the screen when the user
 * refuses. Done saves the drawing view's cache as a PNG in the external cache directory and
 * returns its URI under signature_bitmap with RESULT_OK; cancel returns RESULT_CANCELED.
 */
package com.ralbelor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.ralbelor.R;
import com.ralbelor.view.DrawingView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private DrawingView mDrawingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        findViewById(R.id.signature_cancel).setOnClickListener(this);
        findViewById(R.id.signature_done).setOnClickListener(this);

        mDrawingView = findViewById(R.id.signature_drawing_view);

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            TedPermission.with(this)
                    .setPermissionListener(new PermissionListener() {
                        // Nothing more is needed when permission is granted; the user simply goes
                        // on drawing.
                        @Override
                        public void onPermissionGranted() {
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            finish();
                        }

                    })
                    .setDeniedMessage(R.string.signature_write_file_permission_denied_message)
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check();
        }
    }

    @Override
    protected int getActionBarLayout() {
        return R.layout.actionbar_empty;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signature_done:
                // The drawing cache must be enabled before getDrawingCache can return the rendered
                // bitmap.
                mDrawingView.setDrawingCacheEnabled(true);
                Uri bitmapUri = getImageUri(this, mDrawingView.getDrawingCache());

                Intent intent = new Intent();
                // If saving failed, this extra holds null while the result is still RESULT_OK.
                intent.putExtra("signature_bitmap", bitmapUri);
                setResult(RESULT_OK, intent);
                break;
            case R.id.signature_cancel:
                setResult(RESULT_CANCELED);
                break;
        }
        // Either button, and any other id, closes the screen after its result is set.
        finish();
    }

    private Uri getImageUri(Context context, Bitmap inImage) {
        try {
            // A fixed file name means each saved signature overwrites the one before.
            File pngFile = new File(context.getExternalCacheDir(), "signature.png");
            pngFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(pngFile);
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                inImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                // The stream is closed even when compress or flush throws.
                out.close();
            }
            return Uri.fromFile(pngFile);
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
}
