/*
 * Lists the files stored for this question as tappable rows, records newly received content as
 * file entries, and writes them to JSON. createView builds the containers and calls updateView,
 * which reloads the entries from FileModel, rebuilds every row and recomputes the flag that
 * isAnswered returns. A row tap opens ImageAnnotation, and its result makes onActivityResult
 * refresh the list. An image-review result is saved through saveFile instead. contentsToJSON emits
 * the stored entries followed by the raw entries read in contentsFromJSON.
 */
package com.ralbelor.procedure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.ralbelor.ClickApplication;
import com.ralbelor.R;
import com.ralbelor.activity.ImageAnnotation;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.model.Procedure;
import com.ralbelor.util.IOUtil;
import com.dalverex.OnActivityResultListener;
import com.dalverex.OnNewIntentListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileElement extends ProcedureElement implements OnNewIntentListener, OnActivityResultListener {
    /**
     * Request code for the annotation screen; onActivityResult matches it to know that an opened
     * row's editor has returned.
     */
    private static final int RC_ANNOTATION = 100;
    private LinearLayout fileContainer;
    /**
     * Entries taken as-is from the incoming "files" array; they are never shown in the list, only
     * appended after the stored entries when serializing.
     */
    private JSONArray preFiles;
    /**
     * Reassigned on every updateView, so isAnswered reflects the rows last drawn and stays false
     * before the first updateView.
     */
    private boolean hasFile;

    public FileElement(Context context, Procedure procedure, JSONObject jsonQuestion) throws JSONException {
        super(context, procedure, jsonQuestion);
    }

    @Override
    protected View createView() {
        LinearLayout lcontainer = new LinearLayout(mContext);
        lcontainer.setOrientation(LinearLayout.VERTICAL);

        fileContainer = new LinearLayout(mContext);
        fileContainer.setOrientation(LinearLayout.VERTICAL);

        // Must run after fileContainer is created, because updateView clears and fills that
        // container.
        updateView();

        lcontainer.addView(fileContainer);

        // The base createActionIcon returns null, so the icon and its margins are only added when
        // an override supplies a view.
        View iconView = createActionIcon();
        if (iconView != null) {
            int iconSize = mContext.getResources().getDimensionPixelSize(R.dimen.doc_app_icon);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconSize, iconSize);
            llp.gravity = Gravity.CENTER;
            llp.topMargin = mContext.getResources().getDimensionPixelSize(R.dimen.margin16);
            lcontainer.addView(iconView, llp);
        }
        return encapsulateQuestion(lcontainer);
    }

    /**
     * Override point for an extra action view placed centered below the file list; a null return
     * adds nothing.
     */
    protected View createActionIcon() {
        return null;
    }

    @Override
    public void updateView() {
        // Clearing first lets updateView be called repeatedly (after annotation or save) without
        // duplicating rows.
        fileContainer.removeAllViews();
        List<FileModel> allFiles = FileModel.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
        hasFile = !allFiles.isEmpty();
        for (FileModel file : allFiles) {
            // Casts mContext to Activity for its inflater, so this element only works when built
            // with an Activity context.
            View itemView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.file_question_row, fileContainer, false);
            ((TextView) itemView.findViewById(com.ralbelor.clickdermplus.R.id.tvTitle)).setText(file.filename);
            ((TextView) itemView.findViewById(R.id.tvTags)).setText(file.description);
            // Image files get a thumbnail loaded from the local copy of the file; every other type
            // gets a text glyph chosen by iconByFile.
            if (file.isImageFile()) {
                ImageView iconView = itemView.findViewById(R.id.imgIcon);
                iconView.setVisibility(View.VISIBLE);
                String url = Uri.fromFile(IOUtil.getFile(mContext, file.filename)).toString();
                ImageLoader.getInstance().displayImage(url, iconView);
            } else {
                TextView iconView = itemView.findViewById(R.id.tvIcon);
                iconView.setVisibility(View.VISIBLE);
                iconView.setText(iconByFile(file));
            }

            // The intent carries the file id and question id; the result returns through
            // procedureManager with RC_ANNOTATION and triggers a rebuild.
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(mContext, ImageAnnotation.class);
                intent.putExtra(ImageAnnotation.FILE_ID, file.getId());
                intent.putExtra("questionId", id);
                procedureManager.startActivityForResult(intent, RC_ANNOTATION);
            });

            fileContainer.addView(itemView);
        }
    }

    @Override
    protected int getLayoutOrientation() {
        return LinearLayout.VERTICAL;
    }

    /**
     * Checks run in order PDF, image, audio, and the first match wins; anything else gets the
     * generic file glyph.
     */
    protected @StringRes int iconByFile(FileModel file) {
        if (file.isPDFFile()) return R.string.fa_file_pdf_solid;
        if (file.isImageFile()) return R.string.fa_file_image_solid;
        if (file.isAudioFile()) return R.string.fa_file_audio_solid;
        return R.string.fa_file_solid;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Never consumes a new intent.
        return false;
    }

    @Override
    public boolean onActivityResult(Activity parent, int requestCode, int resultCode, Intent data) {
        // Only the annotation result is reported as handled; an image-review result is saved but
        // the method still returns false.
        if (requestCode == RC_ANNOTATION) {
            updateView();
            return true;
        }
        // The reviewed image arrives as a Uri under "EXTRA_BITMAP" and is saved with copying
        // enabled.
        if (requestCode == PictureElement.IMAGE_REVIEW && data != null) {
            saveFile((Uri) data.getParcelableExtra("EXTRA_BITMAP"), "image", true);
        }
        return false;
    }

    @Override
    public void contentsFromJSON(JSONObject jsonQuestion, int seqNo) throws JSONException {
        // Only the id and the raw files array are read; seqNo is not used.
        id = jsonQuestion.optInt("id");
        preFiles = jsonQuestion.optJSONArray("files");
    }

    @Override
    public JSONObject contentsToJSON() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("id", id);
        JSONArray fileArray = new JSONArray();
        // Each stored entry is marked locked; "x" and "y" are written only when both are
        // non-negative, e.g. x=-1, y=5 omits both keys.
        List<FileModel> files = FileModel.getByQuestion(id, procedureManager.getQuestionnaireId(), true);
        if (files != null) {
            for (FileModel file : files) {
                String filename = file.filename;
                String description = file.description;
                String location = file.bodyLocation;
                float x = file.bodyLocationX;
                float y = file.bodyLocationY;
                // save object
                JSONObject obj = new JSONObject();
                obj.put("filename", filename);
                obj.put("description", description);
                obj.put("locked", true);
                if (!"".equals(location)) {
                    obj.put("location", location);
                }
                if (x >= 0 && y >= 0) {
                    obj.put("x", x);
                    obj.put("y", y);
                }
                fileArray.put(obj);
            }
        }
        // Preloaded entries go after the stored ones, unchanged.
        if (preFiles != null) {
            for (int i = 0; i < preFiles.length(); i++) {
                fileArray.put(preFiles.getJSONObject(i));
            }
        }
        jso.put("files", fileArray);
        return jso;
    }

    /**
     * Builds the file name from the URI. When it has no extension, the name gets ".jpg" for a type
     * starting "image" or ".pdf" for one starting "pdf", e.g. ".../photo" with "image" becomes
     * "photo.jpg". The record is saved before the copy and saved again as valid afterwards.
     */
    protected void saveFile(Uri uri, String type, boolean cropImage) {
        FileModel file = new FileModel(id, procedureManager.getQuestionnaireId(),
                IOUtil.fileNameFromURL(uri.toString()), "");
        file.extension = IOUtil.getFileExtension(uri.toString());
        if (file.extension.trim().isEmpty()) {
            if (type != null && type.startsWith("image")) {
                file.extension = "jpg";
                file.filename = file.filename + "." + file.extension;
            } else if (type != null && type.startsWith("pdf")) {
                file.extension = "pdf";
                file.filename = file.filename + "." + file.extension;
            }
        }
        file.save();

        try {
            // With cropImage false nothing is copied and the record is marked valid straight away.
            if (cropImage) {
                File locFile = IOUtil.getFile(mContext, file.filename);
                try (FileOutputStream outStream = new FileOutputStream(locFile);
                     InputStream inputStream = mContext.getContentResolver().openInputStream(uri)) {
                    IOUtil.copyAll(inputStream, outStream);
                }
            }

            file.fileValid = true;
            file.save();
        } catch (Exception | OutOfMemoryError ex) {
            file.delete();
            Toast.makeText(ClickApplication.getInstance(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // The list is refreshed whether the save succeeded or was rolled back.
        updateView();
    }

    @Override
    public boolean isAnswered() {
        return hasFile;
    }

}
