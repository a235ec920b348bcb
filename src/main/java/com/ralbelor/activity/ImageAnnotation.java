/*
 * Annotation screen for a stored image record or an attached file. It shows the content, lets the
 * user edit a description and body locations, then saves it or deletes it. An IMAGE_ID extra
 * selects an Image; otherwise FILE_ID loads a FileModel, and every later method branches on
 * whether image is set. onCreate must run showContent first, then buildBodyParts reads the
 * record's tags, then setSelection applies the stored location and description. Images and PDFs
 * are displayed directly, while audio files get a play/stop button backed by an Rx audio player.
 * Done saves and finishes; discard asks for confirmation before deleting both the disk file and
 * the record.
 */
package com.ralbelor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralbelor.R;
import com.ralbelor.db.model.FileModel;
import com.ralbelor.db.model.Image;
import com.ralbelor.util.IOUtil;
import com.ralbelor.util.rxandroidaudio.PlayConfig;
import com.ralbelor.util.rxandroidaudio.RxAudioPlayer;
import com.ralbelor.view.MultiSelectSpinner;
import com.github.barteksc.pdfviewer.PDFView;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ImageAnnotation extends ActionBarActivity implements View.OnClickListener {
    /**
     * Intent extra keys, read as longs; a non-negative IMAGE_ID takes priority over FILE_ID.
     */
    public static String IMAGE_ID = "image_id";
    public static String FILE_ID = "file_id";

    public static String BODY_PARTS = "BODY_PARTS";
    /**
     * The first entry is always the "no location specified" label, followed by the record's tags
     * in order.
     */
    private List<String> mDefaultPartsList;
    private FileModel file;
    private Image image;
    private EditText mDescription;
    private MultiSelectSpinner mBodyPart;
    /**
     * Set true only once playback emits in playAudio, and cleared by stop, completion or error.
     */
    private boolean isPlayingAudio = false;
    private RxAudioPlayer audioPlayer;
    private Disposable audioDisposable;
    private TextView btnPlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_annotation);
        mDescription = (EditText) findViewById(R.id.ImageAnnotation_caption);
        mBodyPart = (MultiSelectSpinner) findViewById(R.id.ImageAnnotation_body_part);
        ((Button) findViewById(R.id.ImageAnnotation_discard)).setOnClickListener(this);
        ((Button) findViewById(R.id.ImageAnnotation_done)).setOnClickListener(this);
        // the image or file has to be loaded before its tags can be read
        showContent();
        // The same list becomes both the current and the original items, and index 0 (the
        // placeholder) is selected before setSelection applies the stored location.
        buildBodyParts();
        mBodyPart.setItems(mDefaultPartsList);
        mBodyPart.setOriginalItems(mDefaultPartsList);
        mBodyPart.setSelection(0);
        setSelection();
        getSupportActionBar().hide();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped and its subscription disposed only when audio is playing.
        if (isPlayingAudio) {
            stopAudio();
            if (audioDisposable != null && !audioDisposable.isDisposed()) {
                audioDisposable.dispose();
            }
        }
    }

    private void showContent() {
        Intent intent = getIntent();
        // The long extra is narrowed to int; a missing extra gives -1 and falls to the file
        // branch, while id 0 still counts as an image.
        int imageId = (int) intent.getLongExtra(IMAGE_ID, -1);
        if (imageId >= 0) {
            image = Image.load(Image.class, imageId);
            ImageView imageview = (ImageView) findViewById(R.id.ImageAnnotation_image);
            imageview.setVisibility(View.VISIBLE);
            IOUtil.loadImageToImageView(this, "" + image.getId(), imageview);
        } else {
            file = FileModel.load(FileModel.class, (int) intent.getLongExtra(FILE_ID, -1));
            if (file.isImageFile()) {
                ImageView imgView = findViewById(R.id.ImageAnnotation_image);
                imgView.setVisibility(View.VISIBLE);
                // Image files are shown from a file URI of their location on disk, built through
                // IOUtil.getFile from the stored filename.
                String uri = Uri.fromFile(IOUtil.getFile(this, file.filename)).toString();
                ImageLoader.getInstance().displayImage(uri, imgView);
            } else if (file.isPDFFile()) {
                PDFView pdfView = findViewById(R.id.ImageAnnotation_pdf);
                pdfView.setVisibility(View.VISIBLE);
                pdfView.fromFile(IOUtil.getFile(this, file.filename)).load();
            } else if (file.isAudioFile()) {
                View audioContainer = findViewById(R.id.ImageAnnotation_audio);
                audioContainer.setVisibility(View.VISIBLE);
                ((TextView) audioContainer.findViewById(com.ralbelor.clickdermplus.R.id.tvName)).setText(file.filename);
                btnPlay = audioContainer.findViewById(com.ralbelor.clickdermplus.R.id.btnPlay);
                // The single button toggles between play and stop based on isPlayingAudio.
                btnPlay.setOnClickListener(v -> {
                    if (isPlayingAudio) {
                        stopAudio();
                    } else {
                        playAudio();
                    }
                });
            }
        }
    }

    /**
     * Tags are stored as a JSON array string, so '["Arm","Leg"]' yields [placeholder, Arm, Leg].
     * Null or blank tags leave only the placeholder. On a parse error the trace is printed and the
     * list keeps the entries added before the failure.
     */
    private void buildBodyParts() {
        mDefaultPartsList = new ArrayList<>();
        mDefaultPartsList.add(getString(R.string.image_annotation_row_no_location_specified));

        try {
            String bodyPartsString = null;
            JSONArray partsArray;
            if (image != null) {
                bodyPartsString = image.tags;
            } else {
                bodyPartsString = file.tags;
            }

            if (bodyPartsString != null &&
                    bodyPartsString.trim().length() > 0) {
                partsArray = new JSONArray(bodyPartsString);
                for (int i = 0; i < partsArray.length(); i++) {
                    mDefaultPartsList.add(partsArray.optString(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * bodyLocation is a comma-separated string, so "Arm,Leg" selects two items; an empty value
     * selects the placeholder label instead.
     */
    private void setSelection() {
        mBodyPart.setItems(mDefaultPartsList);
        String selectedParts;
        if (image != null) {
            selectedParts = image.bodyLocation;
        } else {
            selectedParts = file.bodyLocation;
        }

        if (TextUtils.isEmpty(selectedParts)) {
            selectedParts = mDefaultPartsList.get(0);
        }
        mDescription.setText(image != null ? image.description : file.description);

        mBodyPart.setSelection(selectedParts.split(","));
    }

    /**
     * The message depends on whether an image or a file is open; only the positive button deletes
     * and closes, while cancel just dismisses.
     */
    public void showConfirmDialog() {
        new AlertDialog.Builder(this)
                .setMessage(image != null ? R.string.image_annotation_discard_prompt : R.string.file_annotation_discard_prompt)
                .setPositiveButton(R.string.discard_image, (DialogInterface.OnClickListener) (dialog, which) -> {
                    deleteFile();
                    finish();
                }).setNegativeButton(R.string.cancel, null).show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ImageAnnotation_discard:
                showConfirmDialog();
                break;
            case R.id.ImageAnnotation_body_part:
                startActivity(new Intent(this, BodyPartPicker.class));
                break;
            case R.id.ImageAnnotation_done:
                saveFile();
                finish();
                break;
        }
    }

    /**
     * The disk file is removed first if present, then the database record.
     */
    private void deleteFile() {
        if (image != null) {
            File file = IOUtil.getImageFile(this, "" + image.getId());
            if (file.exists())
                file.delete();
            image.delete();
        } else {
            File oldFile = IOUtil.getFile(this, file.filename);
            if (oldFile.exists()) oldFile.delete();
            file.delete();
        }
    }

    /**
     * Both branches store the trimmed description, the trimmed comma-joined selection and the
     * spinner's shrink flag before saving the record.
     */
    private void saveFile() {
        if (image != null) {
            image.description = mDescription.getText().toString().trim();
            image.bodyLocation = mBodyPart.buildSelectedItemString().trim();
            image.isShrink = mBodyPart.isShrink();
            image.save();
        } else {
            file.description = mDescription.getText().toString().trim();
            file.bodyLocation = mBodyPart.buildSelectedItemString().trim();
            file.isShrink = mBodyPart.isShrink();
            file.save();
        }
    }

    /**
     * The player is obtained lazily and results are observed on the main thread. Each emission
     * sets the stop icon and marks playback as active, and completion restores the play icon. This
     * path reads file.filename, so it is reached only from the audio branch.
     */
    private void playAudio() {
        if (audioPlayer == null) {
            audioPlayer = RxAudioPlayer.getInstance();
        }

        audioDisposable = audioPlayer.play(PlayConfig.file(IOUtil.getFile(this, file.filename)).build())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    isPlayingAudio = false;
                    btnPlay.setText(R.string.fa_play_solid);
                })
                .subscribe(playing -> {
                    btnPlay.setText(R.string.fa_stop_solid);
                    isPlayingAudio = true;
                }, throwable -> {
                    isPlayingAudio = false;
                    throwable.printStackTrace();
                });
    }

    /**
     * audioPlayer is non-null here because isPlayingAudio only becomes true after playAudio has
     * created it.
     */
    private void stopAudio() {
        audioPlayer.stopPlay();
        isPlayingAudio = false;
        btnPlay.setText(R.string.fa_play_solid);
    }
}
