package com.ralbelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.ralbelor.R;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.ImageUtil;
import com.ralbelor.view.ScaleVideoView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Shows a local or remote resource chosen by its file extension. PDFs go to PDFViewerActivity,
 * images and videos are added to the layout, and audio plays with no view until the screen is
 * closed.
 */
public class ResourceViewerActivity extends Activity {

    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resource_view);
        LinearLayout root = (LinearLayout) findViewById(R.id.resource_view_layout);
        Intent intent = getIntent();
        String fileName = "";
        File file;

        Uri uri;

        // A VIEW intent names the file by its URI path. fileName stays empty unless that file
        // exists, so a missing file matches no extension below.
        if ("android.intent.action.VIEW".equalsIgnoreCase(intent.getAction())) {
            uri = intent.getData();

            file = new File(uri.getPath());
            if (file.exists()) {
                fileName = file.getName();
            }
        } else {
            fileName = intent.getStringExtra("INTENT_ACTION_RESOURCE_URL");
            File resourceDir = new File(Environment.getExternalStorageDirectory(), "ralbelor/resources");
            if (!resourceDir.exists()) {
                resourceDir.mkdirs();
            }

            file = new File(resourceDir, fileName);
            // A plain name must resolve inside resourceDir. An http or https name skips this check
            // because it is opened as a URL, not read from disk.
            if (!fileName.startsWith("http://") && !fileName.startsWith("https://")
                    && !isInsideDirectory(resourceDir, file)) {
                finish();
                return;
            }
        }

        // Lowercased here because the list lookups below use equals and so compare
        // case-sensitively.
        String ext = IOUtil.getFileExtension(fileName).toLowerCase(Locale.getDefault());
        boolean remote = fileName.startsWith("http://") || fileName.startsWith("https://");
        if (ext.equalsIgnoreCase("pdf")) {
            Intent i = new Intent(this, PDFViewerActivity.class);
            // A remote name goes as the URL, which the PDF viewer downloads.
            if (remote) {
                i.putExtra("url", fileName);
            } else {
                i.putExtra("file_path", file.getAbsolutePath());
            }
            startActivity(i);
            finish();
        }

        if (Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(ext)) {
            ImageView imv = new ImageView(this);
            // Remote names load from the URL. The file built from resourceDir is decoded only for
            // local names.
            if (remote) {
                ImageUtil.loadImage(imv, fileName);
            } else {
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                imv.setImageBitmap(bmp);
            }
            root.addView(imv);
        }

        if (Arrays.asList(IOUtil.VIDEO_EXTENSIONS).contains(ext)) {
            VideoView vv = new ScaleVideoView(this);
            MediaController vc = new MediaController(this);
            vv.setMediaController(vc);
            vc.setAnchorView(vv);

            // Remote names stream from the URL. The file built from resourceDir is used only for
            // local names.
            if (remote) {
                vv.setVideoURI(Uri.parse(fileName));
            } else {
                vv.setVideoPath(file.getAbsolutePath());
            }

            vv.start();

            root.setBackgroundColor(Color.BLACK);
            root.setGravity(Gravity.CENTER);

            root.addView(vv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        if (Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(ext)) {
            try {
                // MediaPlayer.create returns an already prepared player. Remote names stream from
                // the URL.
                player = MediaPlayer.create(this, Uri.parse(remote ? fileName : file.getAbsolutePath()));
                player.start();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is null when the screen shows no audio or MediaPlayer.create failed.
        if (player != null) {
            player.release();
        }
    }

    /**
     * True only when file's canonical path lies below dir. Canonical paths resolve ".." and
     * symlinks, so /x/resources/../a.mp4 becomes /x/a.mp4 and fails. The appended separator stops
     * a sibling "/x/resources2/a" from matching. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
