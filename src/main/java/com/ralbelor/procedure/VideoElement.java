/*
 * Manages one video answer inside a procedure: it shows a caption field, record and delete buttons
 * and a preview, and keeps the answer in two fields, the video file name and the caption. Tapping
 * record launches the system video capture intent. When the result comes back, onActivityResult
 * copies the clip into the external cache directory, writes a JPEG thumbnail next to it, and then
 * deletes the source clip. updateView derives every widget's visibility and the preview image from
 * those two fields, so createView must run before it. The answer is written to JSON and bundled as
 * a resource only while a video file is set.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralbelor.R;
import com.ralbelor.activity.ResourceViewerActivity;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.BitmapUtil;
import com.ralbelor.util.ContextUtil;
import com.ralbelor.util.IOUtil;
import com.dalverex.OnActivityResultListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as the caption watcher, the handler for buttons and preview taps, the
 * activity-result listener and the discard dialog's button listener.
 */
public class VideoElement extends ProcedureElement implements TextWatcher, View.OnClickListener, OnActivityResultListener, DialogInterface.OnClickListener {
    private static final String DURATION_LIMIT = "android.intent.extra.durationLimit";
    private String caption;
    private EditText captionEntry;
    private Button deleteButton;
    private Button recordButton;
    public static final int RECORD_VIDEO = 1;
    /**
     * File name relative to dirname, or null when there is no recording; its thumbnail uses the
     * same name plus ".jpg".
     */
    private String video;
    private File dirname;
    private ImageView videoPreview;

    public VideoElement(Context context, Procedure q, JSONObject json) throws JSONException {
        super(context, q, json);
        // Every video and thumbnail path is resolved against this cache directory.
        dirname = context.getExternalCacheDir();
    }

    protected View createView() {
        View element = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.question_video, null);
        element.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        captionEntry = (EditText) element.findViewById(R.id.question_video_caption);
        deleteButton = (Button) element.findViewById(R.id.question_video_delete);
        recordButton = (Button) element.findViewById(R.id.question_video_record);
        videoPreview = (ImageView) element.findViewById(R.id.question_video_preview);

        // Each of the three clickable views is routed to onClick(View), which tells them apart by
        // view id.
        captionEntry.addTextChangedListener(this);
        recordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        videoPreview.setOnClickListener(this);

        return encapsulateQuestion(element);
    }

    public void updateView() {
        captionEntry.setText(caption);

        // The caption and preview show only when a video exists, while record and delete swap
        // places, so exactly one of those two buttons is visible.
        captionEntry.setVisibility(video != null ? View.VISIBLE : View.INVISIBLE);
        videoPreview.setVisibility(video != null ? View.VISIBLE : View.INVISIBLE);
        recordButton.setVisibility(video == null ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(video != null ? View.VISIBLE : View.GONE);

        // The default icon is set first, so a missing or undecodable thumbnail still leaves a
        // valid image.
        videoPreview.setImageResource(R.drawable.icon);
        if (video != null) {
            Bitmap previewImage = BitmapFactory.decodeFile(new File(dirname, video + ".jpg").toString());

            if (previewImage != null) {
                BitmapDrawable drawable = new BitmapDrawable(previewImage);
                videoPreview.setImageDrawable(drawable);
            }
        }
    }

    public JSONObject contentsToJSON() throws JSONException {
        JSONObject json = null;

        // Returns null when no video is set, so an empty answer produces no JSON at all.
        if (!TextUtils.isEmpty(video)) {
            json = new JSONObject();
            json.put("id", id);
            json.put("video", video);
            if (!TextUtils.isEmpty(caption))
                json.put("caption", caption);
        }

        return json;
    }

    public void contentsFromJSON(JSONObject json, int version) throws JSONException {
        video = json.optString("video");
        caption = json.optString("caption");
        // A stored name whose file is no longer a regular file in the cache directory is dropped,
        // and the element then shows the record button again.
        if (!new File(dirname, video).isFile()) {
            video = null;
        }
        // The element's own fields are filled first, then the superclass reads its part of the
        // same object.
        super.contentsFromJSON(json, version);
    }

    private void deleteVideo() {
        if (video != null) {
            // The clip and its thumbnail are removed together; the caption is cleared too, because
            // it belongs to the deleted recording.
            new File(dirname, video).delete();
            new File(dirname, video + ".jpg").delete();
            video = null;
            caption = null;
            updateView();
        }
    }

    private void recordVideo(Activity activity) {
        Intent recordVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        recordVideo.putExtra("questionId", id);
        // The capture app is asked to stop after 60 seconds, the unit this extra uses.
        recordVideo.putExtra(DURATION_LIMIT, 60);
        // The request code is matched in onActivityResult to recognise this element's result.
        procedureManager.startActivityForResult(recordVideo, RECORD_VIDEO);
    }

    private void previewVideo(Context context) {
        Uri videoFile = Uri.fromFile(new File(dirname, video));

        Intent chooserIntent = new Intent(Intent.ACTION_VIEW);
        // An explicit class means the in-app viewer always opens the file instead of an app
        // chooser.
        chooserIntent.setClass(context, ResourceViewerActivity.class);
        chooserIntent.setDataAndType(videoFile, "video/mp4");
        context.startActivity(chooserIntent);
    }

    private void discardVideoPrompt(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.video_element_discard_confirm)
                .setPositiveButton(R.string.discard_image, this)
                .setNeutralButton(R.string.cancel, this)
                .show();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.question_video_delete:
                // Both the delete and record branches cast the view's context, so the view must be
                // hosted in an Activity.
                discardVideoPrompt((Activity) view.getContext());
                break;
            case R.id.question_video_preview:
                previewVideo(view.getContext());
                break;
            case R.id.question_video_record:
                recordVideo((Activity) view.getContext());
                break;
        }
    }

    private void createVideoCopy(Activity activity, Uri from) throws IOException {

        try {

            // The name is derived from the element id, so recording again for the same element
            // reuses the path: for id 7 the files are "Video_7.mp4" and "Video_7.mp4.jpg".
            String file = "Video_" + id + ".mp4";

            //Prepare the Video
            ContentResolver resolver = activity.getContentResolver();
            try (InputStream input = resolver.openInputStream(from);
                 OutputStream output = new FileOutputStream(new File(dirname, file))) {
                IOUtil.copyAll(input, output);
            }

            //Prepare the thumbnail
            String lastSegment = from.getLastPathSegment();
            Bitmap videoThumb = null;
            try {
                // A content URI whose last segment is numeric is treated as a media store id for
                // the thumbnail lookup.
                long videoId = Integer.parseInt(lastSegment);
                videoThumb = MediaStore.Video.Thumbnails.getThumbnail(resolver, videoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (NumberFormatException e) {
                // No numeric media id, so the video is kept without a thumbnail.
            }

            if (videoThumb != null) {
                File thumbFile = new File(dirname, file + ".jpg");
                FileOutputStream thumbOutput = new FileOutputStream(thumbFile);
                Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                // The square bound is the smaller of the screen width and a third of its height,
                // at least 64 px: 1080x1920 gives min(1080, 640) = 640, and 300x150 gives 50,
                // raised to 64.
                int maxThumbSize = Math.min(defaultDisplay.getWidth(), defaultDisplay.getHeight() / 3);
                maxThumbSize = Math.max(maxThumbSize, 64);
                Bitmap scaledBitmap = BitmapUtil.extractThumbnail(videoThumb, maxThumbSize, maxThumbSize);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, thumbOutput);
                thumbOutput.close();
                scaledBitmap.recycle();
            }

            // Reached only after the copy succeeds; an IOException from the copy leaves the
            // previous value unchanged.
            video = file;

        } finally {
            // The source clip is deleted even when copying fails, so nothing is left behind in the
            // media store.
            activity.getContentResolver().delete(from, null, null);
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RECORD_VIDEO:
                // A cancelled capture copies nothing, but the view is still refreshed below.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        createVideoCopy(activity, data.getData());
                    } catch (IOException e) {
                        ContextUtil.popupMessage(activity, null, e.getLocalizedMessage());
                    }
                }
                updateView();
                // The record result is consumed whether or not it succeeded; other request codes
                // return false so other listeners can handle them.
                return true;
        }
        return false;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    public void afterTextChanged(Editable s) {
        // The caption is re-read from the field after every edit, so it always matches what is
        // displayed.
        caption = captionEntry.getText().toString();
    }

    @Override
    public BundledResource[] getBundledResources() {
        // A single resource, the clip's file URI paired with its name, is bundled; the thumbnail
        // is not bundled.
        if (video != null) {
            Uri fileUri = Uri.fromFile(new File(dirname, video));
            return new BundledResource[]{
                    new BundledResource(fileUri, video)
            };
        } else
            return null;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteVideo();
        }
        dialog.dismiss();
    }

}
