// Stand-in for AndroidPdfViewer (com.github.barteksc:android-pdf-viewer), which no registry here
// serves. Written from the app's calls only.
package com.github.barteksc.pdfviewer.listener;

/** Told when a PDF cannot be opened or a page cannot be drawn. */
public interface OnErrorListener {
    void onError(Throwable t);
}
