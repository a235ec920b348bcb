// Stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer), which no registry here
// serves. Written from the app's calls only: pdfView.fromFile(file).onError(listener).load().
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;

import java.io.File;
import java.io.IOException;

/**
 * Shows a PDF file as a vertical list of its pages, each drawn with {@link PdfRenderer} at the
 * view's width when it scrolls into sight. Opening errors and page errors go to the
 * {@link OnErrorListener} given to the {@link Configurator}, or to the log when there is none.
 */
public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private final ListView list;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private OnErrorListener onErrorListener;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        list.setDividerHeight((int) (8 * context.getResources().getDisplayMetrics().density));
        list.setBackgroundColor(Color.LTGRAY);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Collects the options of one load; {@link #load()} opens the file. */
    public class Configurator {
        private final File file;
        private OnErrorListener onErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(file, onErrorListener);
        }
    }

    private void load(File file, OnErrorListener listener) {
        close();
        onErrorListener = listener;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException | LinkageError e) {
            close();
            error(e);
            return;
        }
        list.setAdapter(new PageAdapter());
    }

    private void error(Throwable t) {
        if (onErrorListener != null) {
            onErrorListener.onError(t);
        } else {
            Log.e(TAG, "cannot show the PDF", t);
        }
    }

    private void close() {
        list.setAdapter(null);
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    private class PageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return renderer == null ? 0 : renderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = convertView instanceof ImageView
                    ? (ImageView) convertView : new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(renderPage(position, parent.getWidth()));
            return image;
        }
    }

    /** Draws one page on white at the given width, keeping its shape; null if that fails. */
    private Bitmap renderPage(int index, int width) {
        if (renderer == null) {
            return null;
        }
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            int w = width > 0 ? width : page.getWidth();
            int h = Math.max(1, Math.round((float) w * page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } catch (RuntimeException e) {
            // Told after the list's layout pass, so a listener may load again.
            post(() -> error(e));
            return null;
        }
    }
}
